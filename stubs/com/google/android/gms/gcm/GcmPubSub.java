// Stand-in for the push SDK's topic subscriptions: a plain stand-in, no push service; it remembers the topics.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final GcmPubSub _instance = new GcmPubSub();

    private final Set<String> _topics = Collections.synchronizedSet(new HashSet<String>());

    public static GcmPubSub getInstance(Context context) {
        return _instance;
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        // Takes any topic, unlike the SDK's /topics/ check.
        _topics.add(topic);
        Log.d("GcmPubSub", "Subscribed to " + topic);
    }
}
