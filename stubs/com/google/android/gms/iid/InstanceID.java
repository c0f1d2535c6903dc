// Stand-in for Google Play services' GCM, which no registry serves: only what the app calls.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Issues tokens itself, each made from this instance's random id and the sender id it is given.
 */
public class InstanceID {
    private static InstanceID instance;

    private final String id = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    /**
     * Never fails here; the real one fetches over the network.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
