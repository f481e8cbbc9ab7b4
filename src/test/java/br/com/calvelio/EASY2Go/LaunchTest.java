/*
 * Launches MainActivity with no stored tokens and checks what a logged-out start sets up. That is
 * the action bar, a drawer locked closed, the default notification channel, the logout service, a
 * download-complete receiver, a progress dialog, and the identity server's authorize page loaded
 * in the WebView.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchLoggedOutShowsLoginPage() {
        // Clearing the singleton's tokens first makes the launch take the logged-out path,
        // whatever earlier tests stored.
        AuthorizationHandler.getInstance().cleanAuthorization(org.robolectric.RuntimeEnvironment.getApplication());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(a.getSupportActionBar());
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(a.getString(R.string.notification_default_channel_id)));
        // Only the first service started is checked, and it must be OnDestroyLogoutService.
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(OnDestroyLogoutService.class.getName(), started.getComponent().getClassName());
        assertTrue(shadowOf(a.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        String url = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://portal.example/Wkp.IdentityServer/connect/authorize?client_id="));
        assertTrue(url, url.contains("redirect_uri=offline://easy2go"));
    }
}
