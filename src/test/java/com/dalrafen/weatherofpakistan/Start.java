package com.dalrafen.weatherofpakistan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrafen.weatherofpakistan.design.MainActivity;
import com.dalrafen.weatherofpakistan.gcmhelper.RegistrationIntentService;

import example.registration.RegistrationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host, Robolectric, with the stand-in registration server up: launches
 * MainActivity and runs the registration that it starts. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        // Prints the app's log lines on the console.
        ShadowLog.stream = System.out;
        RegistrationServer.start();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric records a started service without running it, so the intent the activity
        // queued is taken here and handled.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
    }
}
