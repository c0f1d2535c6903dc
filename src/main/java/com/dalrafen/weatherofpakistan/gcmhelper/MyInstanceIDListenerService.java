package com.dalrafen.weatherofpakistan.gcmhelper;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Starts the registration service again whenever the instance ID token is refreshed.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token
        Intent i = new Intent(this, RegistrationIntentService.class);
        // Registration sends the token only while "sentTokenToServer" is false, so clear it for the
        // refreshed token.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", false).apply();
        startService(i);
    }
}
