/*
 * Exercises the app's push handling end to end: each test starts a Device, logs in as ana, then
 * drives Push and the UI and checks three things, namely the portal's request log, the
 * notifications and launcher badge on the device, and the page the Browser shadow shows. The log
 * is always read through a copy taken under its lock, so each assertion compares a fixed snapshot
 * even if the portal appends to it meanwhile. Paths are compared as whole log entries, that is the
 * method, a space and then the path.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.service.notification.StatusBarNotification;
import com.android.volley.NetworkDispatcher;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.Browser;
import stubs.Device;
import stubs.Portal;
import stubs.Push;

/** Jobs 12 to 15: push token, push message, push test button, badge refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Browser.class)
public class PushJobsTest {
    /**
     * Prefix of a log entry, so API + "Registrar" equals the full entry for that call.
     */
    static final String API = "POST /Wkp.Portal.WebApi/api/v1/Easy2GoPushNotification/";
    final Application app = RuntimeEnvironment.getApplication();
    Device d;

    /**
     * Runs before every test, so each test begins logged in; the first test relies on this login
     * having produced the Registrar entry.
     */
    @Before public void loginAsAna() throws Exception {
        d = new Device().start();
        d.login("ana", "ana123");
    }

    /**
     * Synchronizes on the same list object the portal logs to; contains and equals then work on
     * the copy.
     */
    static List<String> log() { synchronized (Portal.log) { return new ArrayList<>(Portal.log); } }

    @Test public void newTokenReplacesRegistrationFoundByOldMd5AndSameTokenSendsNothing() throws Exception {
        assertTrue(log().contains(API + "Registrar"));
        // A fresh token must update the existing registration through Atualizar rather than
        // register again, leaving ana with only this token.
        String token = Push.newToken();
        d.settle();
        assertTrue(log().contains(API + "Atualizar"));
        assertEquals(List.of(token), Portal.devicesOf("ana"));
        // Snapshot taken before the same token is delivered again; an unchanged log afterwards
        // shows a repeated token sends nothing.
        List<String> before = log();
        // Builds the real service through Robolectric and calls onNewToken directly, so the repeat
        // skips Push.
        Robolectric.buildService(Easy2goFirebaseMessagingService.class).create().get().onNewToken(token);
        d.settle();
        assertEquals(before, log());
    }

    @Test public void messageShowsNotificationSetsBadgeAndTapOpensItsUrl() throws Exception {
        // Only this message carries a badge; the badge still reads 7 after the second message, so
        // a message without one leaves it unchanged.
        Push.send(FirebaseMessaging.currentToken(), Map.of("channelId", "easy2go_default", "title", "Aviso",
                "body", "Chamado 42 atualizado", "url", "https://portal.example/Portal/Contratos?inapp=true", "badge", "7"));
        d.settle(); // ids come from the clock: a later message
        Push.send(FirebaseMessaging.currentToken(), Map.of("channelId", "easy2go_default", "title", "Outro",
                "body", "Outro chamado", "url", "https://portal.example/Portal/Chamados?inapp=true"));
        d.settle();
        assertEquals(Integer.valueOf(7), d.badge);
        StatusBarNotification[] shown = d.notifications();
        assertEquals(2, shown.length);
        // The order of the shown array is not relied on, so the Aviso notification is picked by
        // its title.
        StatusBarNotification aviso = shown[0].getNotification().extras.getString("android.title").equals("Aviso") ? shown[0] : shown[1];
        Notification n = aviso.getNotification();
        assertEquals("Chamado 42 atualizado", n.extras.getCharSequence("android.bigText").toString());
        assertEquals("easy2go_default", n.getChannelId());
        // Auto cancel makes the tap remove the notification, which is why only one remains after
        // opening it.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        d.open(aviso);
        assertEquals("https://portal.example/Portal/Contratos?inapp=true", Browser.url);
        assertEquals(200, Browser.status);
        assertEquals(1, d.notifications().length);
        d.close(); // the app closed: the tap launches it at the message url
        d.open(d.notifications()[0]);
        assertEquals("https://portal.example/Portal/Chamados?inapp=true", Browser.url);
        assertEquals(200, Browser.status);
    }

    @Test public void pushButtonPostsTestarAndPortalMessageArrives() throws Exception {
        d.tapView(R.id.pushButton);
        assertTrue(log().contains(API + "Testar"));
        assertEquals("Notificação de teste", d.notifications()[0].getNotification().extras.getString("android.title"));
    }

    /**
     * Counts live Volley network dispatcher threads; a newly started RequestQueue would add more,
     * so an equal count shows refreshBadge reused the existing queue.
     */
    static long volleyThreads() { return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count(); }

    @Test public void refreshBadgeShowsPortalCountAndFailureRemovesItOnOneRequestQueue() throws Exception {
        // Two test pushes; the badge the portal then reports is 2.
        d.tapView(R.id.pushButton);
        d.tapView(R.id.pushButton);
        long threads = volleyThreads();
        // Cleared so that the 2 can only come from this refresh.
        d.badge = null;
        PushNotificationManager.refreshBadge(app);
        d.settle();
        assertEquals(Integer.valueOf(2), d.badge);
        assertEquals(threads, volleyThreads());
        // Appending a character spoils the stored access token, so the next badge request fails
        // and the badge must fall to 0 rather than stay at 2.
        AuthorizationHandler.getInstance().setAccessToken(app, AuthorizationHandler.getInstance().getAccessToken(app) + "x");
        PushNotificationManager.refreshBadge(app);
        d.settle();
        assertEquals(Integer.valueOf(0), d.badge);
    }
}
