package stubs;

import android.os.Handler;
import android.os.Looper;

import br.com.calvelio.EASY2Go.Easy2goFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Stand-in for Google's push service on this device: it hands a message sent to this install's
 * token, or a new token, to the app's messaging service on the main thread, as the real service does.
 */
public class Push {
    /** Delivers data to the device that holds token; false when no device here holds it. */
    public static boolean send(String token, Map<String, String> data) {
        if (!token.equals(FirebaseMessaging.currentToken())) return false;
        new Handler(Looper.getMainLooper()).post(() -> service().onMessageReceived(new RemoteMessage(data)));
        return true;
    }

    /** The push service issues this install a new token and tells the app. */
    public static String newToken() {
        String token = FirebaseMessaging.newToken();
        service().onNewToken(token);
        return token;
    }

    static Easy2goFirebaseMessagingService service() {
        return Robolectric.buildService(Easy2goFirebaseMessagingService.class).create().get();
    }
}
