/*
 * Calls each provider directly against Scripted answers. It checks the request the server received
 * (method, headers and form body), how many attempts each failure causes, and which thread the
 * callback runs on. Scripted answers are used in the order given, and their recorded bodies count
 * attempts across every call in one test. Got records the result and the thread, and its await
 * idles the main looper so main-thread callbacks can run.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import providers.HttpCallback;
import providers.HttpRequestAPIMenu;
import providers.HttpRequestAccessToken;
import providers.HttpRequestRefreshToken;
import providers.HttpRequestRevokeToken;

/** The providers' requests as the portal receives them, their retry rules and their callback threads. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    static final String ID = "/Wkp.IdentityServer/test/";
    static final String MENU = "/Wkp.Portal.WebApi/api/v1/Easy2GoShellMenu";

    /** What a callback got, and whether on the main thread. */
    static class Got<T> implements HttpCallback<T> {
        final AtomicReference<Object> value = new AtomicReference<>();
        Boolean onMain;
        /**
         * Records whether the callback ran on the main looper before storing the value, so the
         * flag is set by the time await sees a result.
         */
        public void onSuccess(T r) { onMain = Looper.myLooper() == Looper.getMainLooper(); value.set(r); }
        public void onError(Exception e) { onMain = Looper.myLooper() == Looper.getMainLooper(); value.set(e); }
        Object await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 20000; value.get() == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            return value.get();
        }
    }

    @Test public void accessTokenPostsEncodedFormWithCodeAsGivenOffTheMainThread() throws Exception {
        try (Scripted s = new Scripted(ID, 200, "{\"ok\":1}")) {
            Got<String> got = new Got<>();
            // The grant type arrives without its surrounding spaces, while the code is sent as
            // given and only form-encoded, with + becoming %2B and / becoming %2F.
            new HttpRequestAccessToken().getRequest("test/ x;", " authorization_code ", "a+b/cDropd", got);
            assertEquals("{\"ok\":1}", got.await());
            assertFalse(got.onMain);
            assertEquals("POST", s.methods.get(0));
            assertEquals("application/x-www-form-urlencoded", s.header(0, "Content-Type"));
            assertEquals("client_id=YOUR_CLIENT_ID&grant_type=authorization_code&redirect_uri=offline%3A%2F%2Feasy2go"
                    + "&code=a%2Bb%2FcDropd&client_secret=YOUR_CLIENT_SECRET", s.bodies.get(0));
        }
    }

    @Test public void accessTokenRetriesHttpErrorsThreeTimes() throws Exception {
        try (Scripted s = new Scripted(ID, 500, "")) {
            Got<String> got = new Got<>();
            new HttpRequestAccessToken().getRequest("test/", "Refresh_Token", "c", got);
            // A 500 answer is retried until three attempts have been made, and is then reported as
            // an IOException.
            assertTrue(got.await() instanceof java.io.IOException);
            assertEquals(3, s.bodies.size());
            // A grant type the provider doesn't accept, such as Refresh_Token here, is sent as an
            // empty value.
            assertTrue(s.bodies.get(0), s.bodies.get(0).contains("grant_type=&"));
        }
    }

    @Test public void menuSendsBearerAsGivenAndDeliversJsonOnMainThread() throws Exception {
        try (Scripted s = new Scripted(MENU, 200, "{\"cor\":\"#000000\"}")) {
            Got<JSONObject> got = new Got<>();
            new HttpRequestAPIMenu().getRequest("ab.cUpdate+d/e=", got);
            assertEquals("#000000", ((JSONObject) got.await()).getString("cor"));
            assertTrue(got.onMain);
            assertEquals("GET", s.methods.get(0));
            assertEquals("Bearer ab.cUpdate+d/e=", s.header(0, "Authorization"));
        }
    }

    @Test public void menuReportsUnauthorizedAndBadJsonAtOnceButRetriesServerErrors() throws Exception {
        // Answers are used in order: a 401, then a 200 whose text isn't JSON, then three 500s.
        try (Scripted s = new Scripted(MENU, 401, "", 200, "não é json", 500, "", 500, "", 500, "")) {
            Got<JSONObject> unauthorized = new Got<>(), badJson = new Got<>(), serverError = new Got<>();
            new HttpRequestAPIMenu().getRequest("t", unauthorized);
            assertTrue(unauthorized.await() instanceof SecurityException);
            new HttpRequestAPIMenu().getRequest("t", badJson);
            assertTrue(((Exception) badJson.await()).getMessage().startsWith("Erro de parsing JSON"));
            // The 401 and the parse error each took a single attempt, which makes two bodies so
            // far.
            assertEquals(2, s.bodies.size());
            new HttpRequestAPIMenu().getRequest("t", serverError);
            assertTrue(serverError.await() instanceof java.io.IOException);
            // The server errors bring the total to five, since that one call used all three
            // attempts.
            assertEquals(5, s.bodies.size());
        }
    }

    @Test public void refreshPostsTokenAsGivenReportsHttpErrorsWithoutRetryOnMainThread() throws Exception {
        try (Scripted s = new Scripted(ID, 400, "{\"error\":\"invalid_grant\"}")) {
            Got<String> got = new Got<>();
            new HttpRequestRefreshToken().getRequest("test/", "refresh_token", " r+t ", got);
            Exception e = (Exception) got.await();
            assertTrue(e.getMessage(), e.getMessage().contains("invalid_grant"));
            assertTrue(got.onMain);
            // A 400 from the token endpoint is reported after a single attempt, with the server's
            // error text in the message.
            assertEquals(1, s.bodies.size());
            // The refresh token is trimmed before encoding, so " r+t " is sent as r%2Bt.
            assertTrue(s.bodies.get(0), s.bodies.get(0).contains("&refresh_token=r%2Bt&"));
            assertEquals("application/json", s.header(0, "Accept"));
        }
    }

    @Test public void revokePostsWholeTokenAndKnownHintOnceOffTheMainThread() throws Exception {
        try (Scripted s = new Scripted(ID, 503, "")) {
            Got<String> got = new Got<>();
            String token = "Exec+/=" + "a".repeat(600);
            new HttpRequestRevokeToken().getRequest("test/", "id_token", token, got);
            assertTrue(got.await() instanceof java.io.IOException);
            assertFalse(got.onMain);
            // The revoke provider makes a single attempt and does not retry the 503.
            assertEquals(1, s.bodies.size());
            // The 607-character token is sent whole, with +, / and = encoded, and the id_token
            // hint is sent empty.
            assertEquals("client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&token=Exec%2B%2F%3D" + "a".repeat(600)
                    + "&token_type_hint=", s.bodies.get(0));
        }
    }
}
