// Stand-in for Firebase's RemoteMessage: a push message, made from the extras of the intent that
// delivered it.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    /** "from" is the sender; every other extra, except "google.*" and "gcm.*" keys, is data. */
    public RemoteMessage(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        String from = null;
        if (extras != null) {
            from = extras.getString("from");
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (key.equals("from") || key.startsWith("google.") || key.startsWith("gcm.") || value == null) {
                    continue;
                }
                data.put(key, String.valueOf(value));
            }
        }
        this.from = from;
        this.data = Collections.unmodifiableMap(data);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
