package com.dalrafen.weatherofpakistan.gcmhelper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.dalrafen.weatherofpakistan.R;
import com.dalrafen.weatherofpakistan.design.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

/**
 * Downloads the image of a notification and posts it as a big picture notification.
 */
public class ImageNotificationTask extends AsyncTask {

    private Context context;
    private String title;
    private String text;
    private String imageUrl;
    private String actionUrl;

    /**
     * The image URL passed here is what is downloaded; the varargs given to execute are not used.
     */
    public ImageNotificationTask(Context context, String title, String text, String imageUrl, String actionUrl) {
        this.context = context;
        this.title = title;
        this.text = text;
        this.imageUrl = imageUrl;
        this.actionUrl = actionUrl;
    }

    protected Bitmap downloadBitmap(String... params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null if the data is not a decodable image; that null, like a
            // failed download, is passed on to showNotification.
            return BitmapFactory.decodeStream(input);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Releases the connection and its stream, whether or not the download worked
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Needs API 16 for BigPictureStyle and Notification.Builder.build.
     */
    @TargetApi(16)
    protected void showNotification(Bitmap bitmap) {
        // Calls the base onPostExecute, which leaves this task's state unchanged.
        super.onPostExecute(bitmap);

        Intent main;
        if (actionUrl == null) {
            // We intend to open the main activity
            main = new Intent(context, MainActivity.class);
        } else {
            // We intend to open the browser
            main = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl));
        }
        main.putExtra("key", "value");
        // Request code 100 is shared by every image notification. PendingIntents whose intents
        // compare equal are reused, and the link is part of that comparison, so two image
        // notifications with the same link share one; it is not one-shot, so each tap works.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 100, main, PendingIntent.FLAG_UPDATE_CURRENT);

        // Default notification sound
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationManager manager;
        Notification notification;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_woi_cloud);
        builder.setLargeIcon(bitmap);
        builder.setSound(defaultSoundUri);
        builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
        notification = builder.build();
        // Set after build so a tap dismisses the notification, matching setAutoCancel in the text
        // path.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Random generator = new Random();
        // Same 1000..9998 random id range as text notifications, so the two kinds can replace each
        // other on a collision.
        int notificationId = generator.nextInt(8999) + 1000;
        manager.notify(notificationId, notification);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadBitmap((String[]) params);
    }

    @Override
    @TargetApi(16)
    protected void onPostExecute(Object o) {
        // Runs on the main thread once doInBackground returns the bitmap, or null.
        showNotification((Bitmap) o);
    }
}
