package com.dalrafen.weatherofpakistan.gcmhelper;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.dalrafen.weatherofpakistan.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gets a GCM token, posts it to the registration server once and always broadcasts
 * "registrationComplete" when it is done.
 */
public class RegistrationIntentService extends IntentService {
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    /**
     * Posts the app name, token and placeholder user details as a form. Failures are logged and
     * passed on to the caller.
     */
    private void registerWithServer(String token) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        Bundle userDetails = buildUserBundle();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("appname", getString(R.string.app_name)));
        nameValuePairs.add(new BasicNameValuePair("regId", token));
        nameValuePairs.add(new BasicNameValuePair("email", userDetails.getString("email")));
        nameValuePairs.add(new BasicNameValuePair("name", userDetails.getString("name")));

        try {
            HttpClient client = new DefaultHttpClient();
            String postURL = "http://registration.example/appdata/Global/GCMRegService.php";
            HttpPost post = new HttpPost(postURL);
            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs);
            post.setEntity(ent);

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler throws for status codes of 300 and above, so such a response is
            // logged and passed on as a failure.
            String responseBody = client.execute(post, responseHandler);
            Log.i("SERVERSTRING", responseBody);

        } catch (Exception e) {
            Log.i("SERVERSTRING FAILED", e.toString());
            throw e;
        }
    }


    /**
     * Fixed placeholder details; no real user data is collected.
     */
    public Bundle buildUserBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("email", "info@app.example");
        bundle.putString("name", getString(R.string.app_name) + " User");
        return bundle;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);

        // The flag is only set to true after registerWithServer returns; a failed POST throws and
        // leaves it false, so the token is sent again next time.
        if (sentToken == false) {

            try {
                // Get token
                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network, which is fine here because onHandleIntent runs
                // on a worker thread.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM",
                        null);

                Log.i("RegIntentService", "GCM Registration Token received");

                // Pass along this data
                registerWithServer(token);
                sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

            } catch (Exception e) {
                Log.d("RegIntentService", "Failed to complete token refresh", e);
                // If an exception happens while fetching the new token or updating our registration data
                // on a third-party server, this ensures that we'll attempt the update at a later time.
                sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            }

            // Notify that registration has completed.
            Intent registrationComplete = new Intent("registrationComplete");
            // Both branches broadcast the same action, so listeners are notified whether the token
            // was sent or already registered.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        } else {
            Log.i("REGGCM", "Already Registered");
            Intent registrationComplete = new Intent("registrationComplete");
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }

    }

}
