/*
 * Tests AuthorizationHandler against Scripted token-endpoint answers. It covers taking the code
 * from a redirect's fragment, and reusing an unexpired access token or refreshing one that has
 * expired or can't be parsed. It also covers which parts of a refresh answer get stored. Each test
 * starts logged out, and callbacks land in the shared result through listener, which await polls
 * while idling the main looper.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AuthorizationHandler's rules: the code taken from the redirect, reuse or refresh, what a refresh answer may change. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationHandlerTest {
    static final String TOKEN = "/Wkp.IdentityServer/connect/token";
    final Application app = RuntimeEnvironment.getApplication();
    final AuthorizationHandler auth = AuthorizationHandler.getInstance();
    final AtomicReference<Object> result = new AtomicReference<>();
    final AuthorizationHandler.IAccessTokenListener listener = new AuthorizationHandler.IAccessTokenListener() {
        public void onSuccess(String token) { result.set(token); }
        public void onError(Exception e) { result.set(e); }
    };

    /**
     * The handler is a singleton, so tokens left by an earlier test are wiped before each test.
     */
    @Before public void loggedOut() { auth.cleanAuthorization(app); }

    Object await() throws InterruptedException {
        // Polls for up to 20 seconds, running queued main-looper tasks on each 10 ms round so that
        // a callback posted to the main thread can fire.
        for (long end = System.currentTimeMillis() + 20000; result.get() == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }

    /** A JWT whose exp is secondsFromNow away; the handler does not check signatures. */
    static String jwt(long secondsFromNow) {
        java.util.Base64.Encoder b = java.util.Base64.getUrlEncoder().withoutPadding();
        // For jwt(60) at a clock of 1000 s, the payload is {"exp":1060}. Both parts are base64url
        // without padding, and ".sig" is an arbitrary third part.
        return b.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b.encodeToString(
                ("{\"exp\":" + (System.currentTimeMillis() / 1000 + secondsFromNow) + "}").getBytes()) + ".sig";
    }

    @Test public void codeIsTheFirstFragmentParameterAndMalformedRedirectFailsWithoutRequest() throws Exception {
        try (Scripted s = new Scripted(TOKEN, 200, "{\"access_token\":\"at\",\"refresh_token\":\"rt\"}")) {
            auth.exchangeRefreshTokenFromCode(app, "offline://easy2go#code=abc&state=1", listener);
            assertEquals("at", await());
            // From "#code=abc&state=1", only the value of the first fragment parameter, abc, must
            // reach the form body.
            assertTrue(s.bodies.get(0), s.bodies.get(0).contains("&code=abc&"));
            assertEquals("rt", app.getSharedPreferences("refreshtoken", 0).getString("token", null));
            // Emptying result lets the next await wait for the second call's callback instead of
            // returning the first one.
            result.set(null);
            auth.exchangeRefreshTokenFromCode(app, "offline://easy2go?code=abc", listener);
            // With the code in a query string instead of a fragment, the exchange fails with this
            // exception and, as the next check shows, sends no request.
            assertTrue(await() instanceof ArrayIndexOutOfBoundsException);
            assertEquals(1, s.bodies.size());
        }
    }

    @Test public void unexpiredTokenIsReusedExpiredOrUnparseableOneRefreshed() throws Exception {
        try (Scripted s = new Scripted(TOKEN, 200, "{\"access_token\":\"novo\"}")) {
            auth.setRefreshToken(app, "rt");
            String fresh = jwt(60);
            auth.setAccessToken(app, fresh);
            auth.getAccessToken(app, listener);
            assertEquals(fresh, await());
            // An expired token and a string that isn't a JWT must both trigger a refresh, which
            // gives the two request bodies counted after the loop.
            for (String old : new String[]{jwt(-1), "não-é-jwt"}) {
                result.set(null);
                auth.setAccessToken(app, old);
                auth.getAccessToken(app, listener);
                assertEquals("novo", await());
            }
            assertEquals(2, s.bodies.size());
            assertEquals("rt", auth.getRefreshToken(app)); // the answer had no refresh_token: the old one stays
        }
    }

    @Test public void refreshAnswerWithoutAccessTokenIsRefused() throws Exception {
        try (Scripted s = new Scripted(TOKEN, 200, "{\"access_token\":\"\",\"refresh_token\":\"outro\"}")) {
            auth.setRefreshToken(app, "rt");
            auth.getAccessToken(app, listener);
            // An empty access_token counts as invalid, and the answer's other refresh token is not
            // stored either.
            assertEquals("Token inválido", ((Exception) await()).getMessage());
            assertEquals("rt", auth.getRefreshToken(app));
        }
    }

    @Test public void cleanAuthorizationClearsMemoryAndStorage() {
        auth.setRefreshToken(app, "rt");
        auth.setAccessToken(app, "at");
        auth.cleanAuthorization(app);
        assertFalse(auth.isLogged(app));
        assertNull(auth.getAccessToken(app));
        assertNull(app.getSharedPreferences("refreshtoken", 0).getString("token", null));
    }
}
