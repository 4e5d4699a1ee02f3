// Stand-in for the push SDK's instance id: a plain stand-in, no push service; the token is a random id kept per app.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFERENCES = "InstanceID";

    private final Context _context;

    private InstanceID(Context context) {
        _context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** Gives the same token for a sender and scope on every call until the app data is cleared. */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        // Never blocks on the network or throws IOException, unlike the SDK.
        SharedPreferences preferences = _context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String key = authorizedEntity + "|" + scope;
        String token = preferences.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(key, token).apply();
        }
        return token;
    }
}
