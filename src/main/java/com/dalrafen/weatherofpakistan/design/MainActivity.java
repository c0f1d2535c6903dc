package com.dalrafen.weatherofpakistan.design;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrafen.weatherofpakistan.gcmhelper.RegistrationIntentService;

/**
 * The launcher: registers the app for push notifications when it is created.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation; the service posts to the server only until the token is marked
        // sent.
        startService(new Intent(this, RegistrationIntentService.class));
    }
}
