/*
 * Turns each data message into a notification. alertTitle and alertBody become its title and text,
 * and a key missing from the data leaves that field null. The whole data map travels as a JSON
 * string in the PUSH_DATA extra of the PendingIntent that opens PushActivity on tap.
 */
package com.weldabex.glst.maplestamp.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weldabex.glst.maplestamp.R;
import com.weldabex.glst.maplestamp.activity.PushActivity;

import org.json.JSONObject;

import java.util.Map;

/** Push messages: a notification whose tap opens PushActivity with the message's data.
 */
public class FireBaseMessagingService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "push";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        Intent intent = new Intent(this, PushActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PUSH_DATA", new JSONObject(data).toString());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by the latest message's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose ID already exists only updates its name, so doing this for
        // every message still leaves one channel.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.intro)
                .setContentTitle(data.get("alertTitle"))
                .setContentText(data.get("alertBody"))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // With the fixed ID 0, a newer push replaces the notification already shown instead of
        // adding another.
        manager.notify(0, builder.build());
    }
}
