/*
 * Runs as a started service that holds the refresh token passed in its start intent. When the user
 * removes the app's task, it asks the server to revoke that token. It returns no binder, so it can
 * only be started, not bound.
 */
package br.com.calvelio.EASY2Go;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadger;

import providers.HttpCallback;
import providers.HttpRequestRevokeToken;

public class OnDestroyLogoutService extends Service {
    /**
     * The token to revoke. It keeps its initial value if no start intent delivered one.
     */
    public String ACTUAL_REFRESH_TOKEN="";
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null) {
            Bundle b = intent.getExtras();
            if (b!=null){
                // A missing REFRESHTOKEN extra sets the field to null.
                ACTUAL_REFRESH_TOKEN = (String) b.get("REFRESHTOKEN");
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing its
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called when the user removes the app's task. It revokes the stored refresh token, clears the
     * launcher badge and stops the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("ClearFromRecentService", "END");
        HttpRequestRevokeToken request = new HttpRequestRevokeToken();
        // Success is ignored and failures are only printed, so the badge is cleared and the
        // service stops whatever the result.
        request.getRequest("connect/revocation", "refresh_token", ACTUAL_REFRESH_TOKEN, new HttpCallback<String>() {
            @Override
            public void onSuccess(String response) { }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });

        try {
            ShortcutBadger.removeCount(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopSelf();
    }
}
