/*
 * Drives the login, saved-session and logoff flows end to end. Each test starts a Device, which
 * must land on the identity server's authorize page, then taps and restarts it. It then checks
 * three things: the requests the portal logged, the address and status the Browser shadow last
 * saw, and the tokens AuthorizationHandler has stored. The handler is a singleton and the Portal
 * fields are static, so tests share that state and set tokenLifetime or clear the log themselves
 * before relying on it.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import providers.HttpCallback;
import providers.HttpRequestRevokeToken;
import stubs.Browser;
import stubs.Device;
import stubs.Portal;

/** Jobs 2, 3 and 6: login, saved session, logoff, through the real MainActivity and the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browser.class)
public class AuthJobsTest {
    static final String LOGIN = "https://portal.example/Wkp.IdentityServer/connect/authorize?";
    static final String PAINEL = "https://portal.example/Portal/MeuPainel?inapp=true";
    final Application app = RuntimeEnvironment.getApplication();
    final AuthorizationHandler auth = AuthorizationHandler.getInstance();
    Device d;

    @Before public void launch() throws Exception {
        d = new Device().start();
        assertTrue(Browser.url, Browser.url.startsWith(LOGIN));
    }

    /**
     * Copies the request log while holding its lock, so assertions work on a snapshot rather than
     * on a list that other threads may still be adding to.
     */
    static List<String> log() { synchronized (Portal.log) { return new ArrayList<>(Portal.log); } }

    @Test public void loginExchangesCodeBuildsMenuAndOpensPrincipalPage() throws Exception {
        d.login("ana", "ana123");
        assertTrue(log().contains("POST /Wkp.IdentityServer/connect/token"));
        assertTrue(log().contains("GET /Wkp.Portal.WebApi/api/v1/Easy2GoShellMenu?inAndroid=true"));
        assertEquals(PAINEL, Browser.url);
        assertEquals(200, Browser.status);
        // The page must be loaded with an Authorization header holding a bearer token, not only
        // the bare URL.
        assertTrue(shadowOf(Browser.view).getLastAdditionalHttpHeaders().get("Authorization").startsWith("Bearer ey"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, d.drawer().getDrawerLockMode(GravityCompat.START));
        String refresh = auth.getRefreshToken(app);
        assertNotNull(refresh);
        Intent service = null;
        // Drains the queue of started services and keeps the last intent, which must carry the
        // stored refresh token as its REFRESHTOKEN extra.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) service = i;
        assertEquals(refresh, service.getStringExtra("REFRESHTOKEN"));
        assertEquals(List.of(FirebaseMessaging.currentToken()), Portal.devicesOf("ana"));
    }

    @Test public void reusedCodeShowsGenericErrorPage() throws Exception {
        d.login("ana", "ana123");
        String redirect = Browser.news.stream().filter(n -> n.startsWith("redirecionado: offline://")).findFirst().get().substring(15);
        d.tap("inapp://logoff");
        // Replaying the redirect after logoff reuses an authorization code that has already been
        // exchanged, and the app must show its generic error page rather than log in again.
        d.tap(redirect);
        assertEquals("file:///android_asset/genericerror.html", Browser.url);
        assertFalse(auth.isLogged(app));
    }

    @Test public void savedSessionReusesUnexpiredTokenAndRefreshesExpiredOne() throws Exception {
        Portal.tokenLifetime = 3;
        d.login("ana", "ana123");
        String first = auth.getAccessToken(app);
        // Clearing the log here means the check below sees only the requests made by the first
        // restart.
        synchronized (Portal.log) { Portal.log.clear(); }
        d.restart();
        assertFalse(log().contains("POST /Wkp.IdentityServer/connect/token"));
        assertEquals(PAINEL, Browser.url);
        // Sleeping 3.1 s passes the 3-second lifetime set above, so this restart finds the access
        // token expired and must post a refresh to the token endpoint.
        Thread.sleep(3100);
        d.restart();
        assertTrue(log().contains("POST /Wkp.IdentityServer/connect/token"));
        assertNotEquals(first, auth.getAccessToken(app));
        assertEquals(PAINEL, Browser.url);
        assertEquals(200, Browser.status);
    }

    /** Revokes a token at the identity server, as another device's logoff would. */
    void revokeAtServer(String refresh) throws Exception {
        List<Object> done = new ArrayList<>();
        new HttpRequestRevokeToken().getRequest("connect/revocation", "refresh_token", refresh, new HttpCallback<String>() {
            public void onSuccess(String r) { done.add(r); }
            public void onError(Exception e) { done.add(e); }
        });
        while (done.isEmpty()) Thread.sleep(10);
        assertTrue(Portal.revoked(refresh));
    }

    @Test public void refusedRefreshTokenClearsTokensAndShowsLogin() throws Exception {
        Portal.tokenLifetime = 3;
        d.login("ana", "ana123");
        revokeAtServer(auth.getRefreshToken(app));
        Thread.sleep(3100);
        // With the refresh token revoked and the access token expired, the restart's refresh is
        // refused, and that must clear both stored tokens and return to the login page.
        d.restart();
        assertTrue(log().contains("POST /Wkp.IdentityServer/connect/token"));
        assertTrue(Browser.url, Browser.url.startsWith(LOGIN));
        assertFalse(auth.isLogged(app));
        assertNull(app.getSharedPreferences("accesstoken", 0).getString("token", null));
    }

    @Test public void refusedMenuClearsTokensAndShowsLogin() throws Exception {
        d.login("ana", "ana123");
        revokeAtServer(auth.getRefreshToken(app)); // the unexpired access token is reused, and refused
        d.restart();
        assertTrue(Browser.url, Browser.url.startsWith(LOGIN));
        assertFalse(auth.isLogged(app));
    }

    @Test public void logoffUnregistersPushRevokesAndShowsLogin() throws Exception {
        d.login("ana", "ana123");
        String refresh = auth.getRefreshToken(app);
        d.tap("inapp://logoff");
        assertTrue(log().contains("POST /Wkp.Portal.WebApi/api/v1/Easy2GoPushNotification/Desregistrar"));
        assertTrue(Portal.revoked(refresh));
        // Unregistering removes this device's push token from the user's list, leaving the list
        // empty.
        assertEquals(List.of(), Portal.devicesOf("ana"));
        assertFalse(auth.isLogged(app));
        assertTrue(Browser.url, Browser.url.startsWith(LOGIN));
        // After logoff the drawer is locked closed again, as it is on a logged-out launch.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, d.drawer().getDrawerLockMode(GravityCompat.START));
    }

    @Test public void failedLogoffStillCleansUpWithToast() throws Exception {
        d.login("ana", "ana123");
        revokeAtServer(auth.getRefreshToken(app)); // the portal now refuses Desregistrar
        d.tap("inapp://logoff");
        assertEquals("Falha no logout", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isLogged(app));
        assertTrue(Browser.url, Browser.url.startsWith(LOGIN));
    }
}
