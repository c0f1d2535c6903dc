package com.dalrafen.weatherofpakistan.gcmhelper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.dalrafen.weatherofpakistan.R;
import com.dalrafen.weatherofpakistan.design.MainActivity;

import java.util.Random;

/**
 * Listens for incoming GCM messages and turns them into notifications.
 * <p/>
 * Image notifications are handed to {@link ImageNotificationTask}, which downloads the picture first; all other
 * messages are shown right away by <code>postNotification</code>.
 */
public class MyGcmListenerService extends GcmListenerService {

    /**
     * Builds and posts a notification whose tap opens either the main activity or the given URL,
     * with the default sound and auto-cancel.
     */
    private void postNotification(String messageBody, String postTitle, String postUrl) {

        Intent intent;
        // The payload's "action" field arrives here as postUrl; when it is absent the tap opens
        // the app instead of a link.
        if (postUrl == null) {
            // We intend to open the main activity
            intent = new Intent(this, MainActivity.class);
        } else {
            // We intend to open the browser
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(postUrl));
        }

        // Clear any activities on top of the target activity
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // What happens when the user taps on the notification; not one-shot, since notifications
        // with equal intents share this PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Default notification sound
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The object that actually builds the notification, as the name suggests
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_woi_cloud)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(messageBody))
                .setContentTitle(postTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // Post the notification under a random id
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Random generator = new Random();
        // nextInt(8999) yields 0..8998, so ids fall in 1000..9998; ids are random, so two messages
        // can collide and the later one replaces the earlier notification.
        int notificationId = generator.nextInt(8999) + 1000;
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(String from, Bundle bundle) {

        // Any of these keys may be missing from the payload, in which case the value is null and
        // is passed on as is.
        String msg = bundle.getString("message");
        String title = bundle.getString("name");
        String action = bundle.getString("action");
        String type = bundle.getString("type");
        String imgUrl = bundle.getString("imgUrl");


        // Image notifications need their picture downloaded first
        if ("Image Notification".equalsIgnoreCase(type)) {
            // Runs on a background thread so the image download does not block message handling;
            // the notification is posted when the download finishes.
            new ImageNotificationTask(this, title, msg, imgUrl, action).execute(new String[0]);
            Log.i("MyGcmListenerService", "onMessageReceived: ImageNotification invoked");

        } else {
            // Every type other than "Image Notification", including a missing type, ends up here
            // as a plain text notification.
            postNotification(msg, title, action);
        }

    }
}
