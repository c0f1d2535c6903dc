/*
 * Checks that launching MainActivity and refreshing the token both start
 * RegistrationIntentService. It also checks that the service posts the token to RegistrationServer
 * and sets sentTokenToServer only after a successful POST, after which it stops posting, and that
 * it broadcasts "registrationComplete" on every run. RegistrationServer and its registrations map
 * are static and shared across tests, so tests clear the map before counting. handleRegistration
 * runs the service on the test thread and then idles the main looper.
 */
package com.dalrafen.weatherofpakistan.gcmhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrafen.weatherofpakistan.R;
import com.dalrafen.weatherofpakistan.design.MainActivity;
import com.google.android.gms.iid.InstanceID;

import example.registration.RegistrationServer;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertRegistrationStarted() {
        // getNextStartedService removes the intent from the shadow's queue; if nothing was started
        // it returns null and the next line fails the test.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void launchStartsRegistration() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertRegistrationStarted();
    }

    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        RegistrationServer.start();
        RegistrationServer.registrations().clear();
        // The flag is set first, so the test shows that a token refresh posts again even when the
        // token is already marked as sent.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sentTokenToServer", true).apply();
        // The InstanceIDListenerService base calls onTokenRefresh from onStartCommand.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertRegistrationStarted();
        // Starting the service only records the intent; handleRegistration is what runs the
        // registration.
        handleRegistration();
        assertEquals(1, RegistrationServer.registrations().size());
    }

    @Test
    public void registrationPostsTheTokenUntilStoredAndAlwaysBroadcasts() throws Exception {
        // A one-element array lets the anonymous receiver increment a count from a captured final
        // variable.
        final int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("registrationComplete"));

        // With the server down the POST fails, so the token is not marked as sent.
        RegistrationServer.stop();
        handleRegistration();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        assertEquals(1, broadcasts[0]);

        RegistrationServer.start();
        RegistrationServer.registrations().clear();
        // With the server up, the POST succeeds and the form is stored under its regId.
        handleRegistration();
        // getInstance returns one shared instance whose token is built from its id, the scope and
        // the sender id, so this call returns the same string for the same sender and scope; the
        // lookup below finds the form only if the service registered under that token.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId), "GCM", null);
        Map<String, String> stored = RegistrationServer.registrations().get(token);
        assertEquals("Weather", stored.get("appname"));
        assertEquals("info@app.example", stored.get("email"));
        assertEquals("Weather User", stored.get("name"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        assertEquals(2, broadcasts[0]);

        RegistrationServer.registrations().clear();
        // Now that sentTokenToServer is true, this third run posts nothing, yet the broadcast
        // count still rises to 3.
        handleRegistration();
        assertTrue(RegistrationServer.registrations().isEmpty());
        assertEquals(3, broadcasts[0]);
    }

    private void handleRegistration() {
        Intent intent = new Intent(app, RegistrationIntentService.class);
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers broadcasts through the main looper, so idling is needed
        // before the counts are read.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
