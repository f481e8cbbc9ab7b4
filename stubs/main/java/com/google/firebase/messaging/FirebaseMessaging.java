package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Google's push service client (Firebase Cloud Messaging), which needs Google Play
 * services on a device and Google's servers. This install's token is made once and kept;
 * the device's push service (stubs/host) may issue a new one.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(currentToken());
    }

    /** The token of this install, made on first use. */
    public static synchronized String currentToken() {
        if (token == null) {
            token = newToken();
        }
        return token;
    }

    /** The push service issues this install a new token, as after a reinstall or a key rotation. */
    public static synchronized String newToken() {
        token = UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
        return token;
    }
}
