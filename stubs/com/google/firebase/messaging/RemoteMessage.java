/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging), which needs Google
 * Play services and Google's servers: one push message with its data map.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A received push message.
 */
public final class RemoteMessage {
    private final Map<String, String> data;

    /**
     * A message whose data are the string values of the bundle (as the push intent carries them).
     */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> map = new HashMap<String, String>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String) {
                    map.put(key, (String) value);
                }
            }
        }
        this.data = Collections.unmodifiableMap(map);
    }

    /** The message's data, key to value; empty when it has none. */
    public Map<String, String> getData() {
        return data;
    }
}
