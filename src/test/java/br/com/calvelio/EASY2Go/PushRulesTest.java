/*
 * Checks PushNotificationManager's record of the last token sent, an MD5 kept under lastTokenMd5
 * in the "notification" preferences, by counting portal calls and reading that preference between
 * steps. A second test answers GetBadge from a Scripted script for one refresh.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.Browser;
import stubs.Device;
import stubs.Portal;

/** PushNotificationManager's rules: the MD5 kept only on success, cleared on revoke; a badge that is no integer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browser.class)
public class PushRulesTest {
    static final String API = "/Wkp.Portal.WebApi/api/v1/Easy2GoPushNotification/";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE; this is the preference file the manager is checked against.
     */
    final SharedPreferences prefs = app.getSharedPreferences("notification", 0);
    Device d;

    @Before public void loginAsAna() throws Exception {
        d = new Device().start();
        d.login("ana", "ana123");
    }

    /**
     * Matches whole entries, so the test can tell a call repeated twice from one made once.
     */
    static long count(String call) { synchronized (Portal.log) { return new ArrayList<>(Portal.log).stream().filter(l -> l.equals("POST " + API + call)).count(); } }

    @Test public void md5IsKeptOnlyOnSuccessAndClearedOnRevoke() throws Exception {
        assertEquals(StringHelper.md5(FirebaseMessaging.currentToken()), prefs.getString("lastTokenMd5", null));
        prefs.edit().putString("lastTokenMd5", "ffffffffffffffffffffffffffffffff").commit(); // a registration the portal lacks
        // Each round adds one Atualizar, 1 and then 2, while the stored value stays unchanged, so
        // a failed update neither saves the new hash nor blocks the next attempt.
        for (int i = 1; i <= 2; i++) {
            PushNotificationManager.sendTokenToServer(app, "outro-token");
            d.settle();
            assertEquals(i, count("Atualizar")); // refused: the same request again
            assertEquals("ffffffffffffffffffffffffffffffff", prefs.getString("lastTokenMd5", null));
        }
        List<Object> revoked = new ArrayList<>();
        // The listener records true on success or the exception on error; a list of exactly one
        // true means onSuccess ran once and onError never ran.
        PushNotificationManager.revokeTokenFromServer(app, FirebaseMessaging.currentToken(), new PushNotificationManager.ITokenRevokeListener() {
            public void onSuccess() { revoked.add(true); }
            public void onError(Exception e) { revoked.add(e); }
        });
        d.settle();
        assertEquals(List.of(true), revoked);
        // Revoking leaves an empty string; a removed key would read as the null default instead.
        assertEquals("", prefs.getString("lastTokenMd5", null));
        // With the hash cleared the manager registers again: the second Registrar after the
        // login's, and the new token's MD5 is stored.
        PushNotificationManager.sendTokenToServer(app, "outro-token");
        d.settle();
        assertEquals(2, count("Registrar"));
        assertEquals(StringHelper.md5("outro-token"), prefs.getString("lastTokenMd5", null));
    }

    @Test public void badgeThatIsNoIntegerClearsTheLauncherBadge() throws Exception {
        d.badge = 5;
        // try-with-resources removes the scripted path on close, so only this one refresh sees the
        // non-numeric badge.
        try (Scripted s = new Scripted(API + "GetBadge", 200, "{\"badge\":\"muitos\"}")) {
            PushNotificationManager.refreshBadge(app);
            d.settle();
        }
        assertEquals(Integer.valueOf(0), d.badge);
    }
}
