/*
 * Exercises portal pages after a real login, starting with the side menu built from the menu
 * answer and menu and in-app links that load with a fresh bearer. It also covers the access token
 * posted into portal pages, error pages, offline handling, permission grants, the logout service
 * and cleanup on destroy. Each test starts logged in on the MeuPainel page, then inspects the
 * activity's views, the Browser shadow's URL, status, scripts and HTML, and the Portal log.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Browser;
import stubs.Device;
import stubs.Portal;

/** Jobs 4, 5, 7, 8, 11, 16 and 17 through the real MainActivity and the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browser.class)
public class PortalPagesJobsTest {
    static final String PORTAL = "https://portal.example/Portal/";
    final Application app = RuntimeEnvironment.getApplication();
    final AuthorizationHandler auth = AuthorizationHandler.getInstance();
    Device d;

    @Before public void loginAsAna() throws Exception {
        d = new Device().start();
        d.login("ana", "ana123");
        assertEquals(PORTAL + "MeuPainel?inapp=true", Browser.url);
    }

    String bearer() { return shadowOf(Browser.view).getLastAdditionalHttpHeaders().get("Authorization"); }

    /**
     * Counts the page scripts that post the token, so tests can compare the count before and after
     * time passes.
     */
    long tokenMessages() { return Browser.scripts.stream().filter(s -> s.contains("app_token_injection")).count(); }

    @Test public void sideMenuShowsColourHeaderLogoAndItems() {
        int cor = Color.parseColor("#1AB394");
        Toolbar toolbar = d.activity().findViewById(R.id.toolbar);
        assertEquals(cor, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(cor, d.activity().getWindow().getStatusBarColor());
        assertEquals("Calvelio Engenharia", ((TextView) d.activity().findViewById(R.id.companyname)).getText().toString());
        assertEquals("Ana Souza", ((TextView) d.activity().findViewById(R.id.userlabel)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) d.activity().findViewById(R.id.logoimg)).getDrawable()).getBitmap());
        assertTrue(Portal.log.contains("GET /Portal/Content/logo.png"));
        // Each menu level is indented by five more spaces, so the list shows two levels of
        // children under Documentos.
        assertEquals(List.of("Meu Painel", "Documentos", "     Contratos", "     Relatórios", "          Financeiro", "          Obras", "Chamados"), d.items());
    }

    @Test public void menuItemsToggleOrOpenTheirUrlWithFreshBearer() throws Exception {
        d.drawer(true);
        d.item("Documentos");
        // Tapping a parent item hides its children, and tapping it again shows them.
        assertEquals(List.of("Meu Painel", "Documentos", "Chamados"), d.items());
        d.item("Documentos");
        assertEquals(List.of("Meu Painel", "Documentos", "     Contratos", "     Relatórios", "          Financeiro", "          Obras", "Chamados"), d.items());
        d.item("Contratos");
        assertEquals(PORTAL + "Contratos?inapp=true", Browser.url);
        assertEquals(200, Browser.status);
        // The page load must carry the access token stored at that moment.
        assertEquals("Bearer " + auth.getAccessToken(app), bearer());
        assertFalse(d.drawer().isDrawerOpen(GravityCompat.START));
        d.drawer(true);
        d.item("Financeiro");
        assertEquals(PORTAL + "Relatorios/Financeiro?inapp=true", Browser.url);
        d.drawer(true);
        // Pressing back with the drawer open closes the drawer rather than leaving the page.
        d.back();
        assertFalse(d.drawer().isDrawerOpen(GravityCompat.START));
    }

    @Test public void inAppLinksOpenPortalPagesAndLocalhostIsRewritten() throws Exception {
        d.tap("inapp://href=/Portal/Chamados?inapp=true");
        assertEquals(PORTAL + "Chamados?inapp=true&inAndroid=true", Browser.url);
        assertEquals(200, Browser.status);
        assertTrue(bearer().startsWith("Bearer "));
        d.tap("http://localhost:8080/Portal/Chamados");
        assertEquals("http://10.0.2.2:8080/Portal/Chamados", shadowOf(Browser.view).getLastLoadedUrl());
    }

    @Test public void tokenIsPostedIntoPortalPagesOnFinishAndEveryMinute() throws Exception {
        // Once the page finishes loading, the token is posted to it with the portal's origin as
        // the target.
        assertTrue(Browser.scripts.contains("javascript:parent.postMessage({key:\"app_token_injection\",token:\""
                + auth.getAccessToken(app) + "\"},\"https://portal.example\")"));
        assertTrue(Browser.scripts.stream().anyMatch(s -> s.contains("kendo-date-picker")));
        long before = tokenMessages();
        // A minute of looper time adds exactly one more token message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        d.settle();
        assertEquals(before + 1, tokenMessages());
        Browser.view.loadUrl("file:///android_asset/genericerror.html");
        d.settle();
        // While a local asset page is showing, the minute tick posts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        d.settle();
        assertEquals(before + 1, tokenMessages());
        Browser.view.loadDataWithBaseURL("https://portal.example.com.br/", "<p>Outro site</p>", "text/html", "UTF-8", null);
        d.settle(); // another host, though its name begins with the portal's address
        assertEquals(before + 1, tokenMessages());
    }

    @Test public void unauthorizedPageShowsErrorPageAndLogsOff() throws Exception {
        auth.setAccessToken(app, auth.getAccessToken(app) + "x"); // a token the portal refuses, still unexpired for the app
        d.tap("inapp://href=/Portal/Chamados?inapp=true");
        // The refused page is replaced by the generic error asset, which then loads with status
        // 200.
        assertTrue(Browser.news.contains("página: file:///android_asset/genericerror.html (200) Erro"));
        assertEquals("Falha no logout", ShadowToast.getTextOfLatestToast()); // Desregistrar is refused too
        assertFalse(auth.isLogged(app));
        assertTrue(Browser.url.startsWith("https://portal.example/Wkp.IdentityServer/connect/authorize?"));
    }

    @Test public void httpErrorWhileLoggedOutShowsInlinePageWithLoginButton() throws Exception {
        d.tap("inapp://logoff");
        d.tap("https://portal.example/Wkp.IdentityServer/connect/authorize"); // 400: no redirect_uri
        // The error is shown as inline HTML with the asset folder as its base URL, and its button
        // leads back to the authorize page.
        assertEquals("file:///android_asset/", Browser.url);
        assertTrue(Browser.html.contains("IR PARA LOGIN"));
        assertTrue(Browser.html.contains("location.href='https://portal.example/Wkp.IdentityServer/connect/authorize?"));
    }

    @Test public void offlineShowsNoConnectionDialogInsteadOfLoading() throws Exception {
        d.online(false);
        d.drawer(true);
        d.item("Chamados");
        // With no connection, the menu tap leaves the current page in place and shows a dialog
        // instead.
        assertEquals(PORTAL + "MeuPainel?inapp=true", Browser.url);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Sem conexão à internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void cameraAndLocationGrantedToPortalOriginOnly() {
        assertTrue(d.askCamera("https://portal.example"));
        assertTrue(d.askLocation("https://portal.example"));
        assertFalse(d.askCamera("https://evil.example"));
        // Grants match the exact origin, so another host, or the portal host over http, is denied.
        assertFalse(d.askLocation("http://portal.example"));
    }

    @Test public void logoutServiceKeepsRefreshTokenThenRevokesItAndClearsBadgeWhenTaskRemoved() throws Exception {
        OnDestroyLogoutService service = (OnDestroyLogoutService) d.services.get(OnDestroyLogoutService.class.getName()).get();
        String refresh = auth.getRefreshToken(app);
        assertEquals(refresh, service.ACTUAL_REFRESH_TOKEN);
        // Resetting the badge first shows that the 0 checked below comes from removing the task.
        d.badge = null;
        d.removeTask();
        assertTrue(Portal.revoked(refresh));
        assertEquals(Integer.valueOf(0), d.badge);
        // After revoking the token, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void destroyReleasesDialogsHandlersAndWebViews() throws Exception {
        WebView web = Browser.view;
        d.close();
        assertTrue(shadowOf(web).wasDestroyCalled());
        long before = tokenMessages();
        // 61 seconds pass the minute period, so an unchanged count shows the periodic token task
        // was removed on close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        d.settle();
        assertEquals(before, tokenMessages());
    }
}
