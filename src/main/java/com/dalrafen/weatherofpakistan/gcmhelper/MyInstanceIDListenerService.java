package com.dalrafen.weatherofpakistan.gcmhelper;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Starts the registration service again whenever the instance ID token is refreshed.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token
        Intent i = new Intent(this, RegistrationIntentService.class);
        // Registration sends the token only while "sentTokenToServer" is false, so a refreshed
        // token is not sent again while that flag is still true.
        startService(i);
    }
}
