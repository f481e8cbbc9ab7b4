/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is forwarded to
 * PushNotificationManager. A data message becomes a notification that opens MainActivity with the
 * message url, and it can also set the launcher badge count. All values come from the message's
 * data map.
 */
package br.com.calvelio.EASY2Go;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Easy2goFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        PushNotificationManager.sendTokenToServer(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // Any of these keys may be missing, in which case get returns null.
        String channelId = message.getData().get("channelId");
        String title = message.getData().get("title");
        String body = message.getData().get("body");
        String url = message.getData().get("url");
        String badge = message.getData().get("badge");

        // Without both a title and a body no notification is shown, but the badge below is still
        // applied.
        if (title != null && body != null) {

            Intent intent = new Intent(this, MainActivity.class);
            // The url goes under the key named by the notification_data_url string resource, so
            // MainActivity must read that same key.
            intent.putExtra(this.getString(R.string.notification_data_url), url);
            // The id is the current time truncated to int, so each message gets its own
            // notification instead of replacing the previous one, and its own PendingIntent
            // (request code), which opens that message's url. Android 12+ requires a mutability flag.
            int notificationId = (int) System.currentTimeMillis();
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.wk_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setGroup("br.com.calvelio.EASY2Go.default")
                    .build();

            NotificationManagerCompat.from(this).notify(notificationId, notification);
        }

        // The badge text is parsed as a decimal int and set as the launcher icon count.
        if(badge != null){
            ShortcutBadger.applyCount(this, Integer.parseInt(badge));
        }
    }
}
