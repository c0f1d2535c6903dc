/*
 * Checks that a message delivered to MyGcmListenerService posts exactly one notification with the
 * expected title, text, style, sound, auto-cancel flag, picture and tap action. Each test feeds
 * extras through deliver, which starts the service, waits out any image download, runs pending
 * main-thread work and returns the single posted notification. The assert helpers then read its
 * extras and the intent saved in its content PendingIntent. The image test serves a generated PNG
 * from a local HttpServer so that a download can succeed, or fail for a path that isn't served.
 */
package com.dalrafen.weatherofpakistan.gcmhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.dalrafen.weatherofpakistan.design.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Delivers a message as the GCM host does and returns the one notification it posts. */
    private Notification deliver(String... extras) throws InterruptedException {
        // The GcmListenerService base takes "from" out of the extras and passes it as the sender,
        // so only the remaining extras arrive as message data.
        Intent message = new Intent(app, MyGcmListenerService.class).putExtra("from", "123456789012");
        // Extras come as name, value pairs; an odd count makes extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            message.putExtra(extras[i], extras[i + 1]);
        }
        // startCommand calls onStartCommand, which calls onMessageReceived on this thread before
        // returning.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        // An image download runs on AsyncTask's serial executor: wait for it, then run its result.
        CountDownLatch downloaded = new CountDownLatch(1);
        // The serial executor runs its tasks one at a time in order, so this countDown runs only
        // after a download queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(downloaded::countDown);
        // The ten-second bound makes a stuck download fail the test instead of hanging it.
        assertTrue(downloaded.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
        // Exactly one is expected because the previous call's cancelAll cleared every earlier
        // notification.
        assertEquals(1, posted.size());
        // Clearing here lets the next deliver count only what its own message posts.
        notificationManager.cancelAll();
        return posted.get(0);
    }

    private void assertPosted(Notification notification, String title, String text) {
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_AUTO_CANCEL is one bit in the flags mask, so it is tested with a bitwise and.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notification.sound);
    }

    private void assertTapOpensMainActivity(Notification notification) {
        // Robolectric's PendingIntent shadow keeps the intent the PendingIntent was built from.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    private void assertTapOpens(Notification notification, String url) {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(url, tap.getDataString());
    }

    @Test
    public void textMessagesPostBigTextNotifications() throws Exception {
        Notification plain = deliver("message", "Rain in Lahore", "name", "Forecast");
        assertPosted(plain, "Forecast", "Rain in Lahore");
        // The big-text style repeats the message, so a plain-text notification passes this check
        // only if it uses that style.
        assertEquals("Rain in Lahore", plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertTapOpensMainActivity(plain);
        Notification again = deliver("message", "Rain in Multan", "name", "Forecast");
        // send throws CanceledException for a cancelled PendingIntent, so both taps must stay
        // usable after a second notification is posted.
        plain.contentIntent.send();
        again.contentIntent.send();

        // A "Text" message with an "action" URL must open that URL with ACTION_VIEW instead of
        // MainActivity.
        Notification linked = deliver("message", "Heat wave", "name", "Alert", "type", "Text",
                "action", "http://news.example/heat");
        assertPosted(linked, "Alert", "Heat wave");
        assertTapOpens(linked, "http://news.example/heat");
    }

    @Test
    public void imageMessagesPostBigPictureNotifications() throws Exception {
        // Width 8 and height 6 differ, so swapped dimensions in the decoded bitmap would fail the
        // checks below.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sky.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // The base URL uses the port actually bound, read back from the server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Notification pictured = deliver("message", "Clouds", "name", "Satellite",
                    "type", "Image Notification", "imgUrl", base + "/sky.png");
            assertPosted(pictured, "Satellite", "Clouds");
            Bitmap picture = pictured.extras.getParcelable(Notification.EXTRA_PICTURE);
            assertEquals(8, picture.getWidth());
            assertEquals(6, picture.getHeight());
            assertEquals(8, pictured.getLargeIcon().loadDrawable(app).getIntrinsicWidth());
            assertTapOpensMainActivity(pictured);
            // With no "message" extra, this only requires that a notification is posted and that
            // its tap can be sent.
            Notification again = deliver("name", "Satellite", "type", "Image Notification", "imgUrl", base + "/sky.png");
            pictured.contentIntent.send();
            again.contentIntent.send();

            // No context matches /missing.png, so HttpServer answers 404; the notification must
            // still post its text, without a picture or large icon, and use the action URL.
            Notification unpictured = deliver("message", "Fog", "name", "Satellite",
                    "type", "Image Notification", "imgUrl", base + "/missing.png",
                    "action", "http://news.example/fog");
            assertPosted(unpictured, "Satellite", "Fog");
            assertNull(unpictured.extras.getParcelable(Notification.EXTRA_PICTURE));
            assertNull(unpictured.getLargeIcon());
            assertTapOpens(unpictured, "http://news.example/fog");
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
