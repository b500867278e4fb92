// Stand-in for Google Analytics' Tracker: each hit sent is kept, with the tracker's fields, for reading back.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> sent = new ArrayList<>();

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    /** the hit's parameters over the tracker's fields */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(fields);
        h.putAll(hit);
        sent.add(Collections.unmodifiableMap(h));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sent);
    }
}
