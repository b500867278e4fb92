// Stand-in for the Flurry analytics SDK's FlurryAgent: events are kept in memory, in order, for reading back.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    /** One logged event: its name, its parameters and whether it is timed. */
    public static class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean timed;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = params == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(new HashMap<>(params));
            this.timed = timed;
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static String apiKey, userId;
    private static byte gender = -1;

    public static synchronized void init(Context context, String key) {
        apiKey = key;
    }

    public static synchronized void logEvent(String name) {
        events.add(new Event(name, null, false));
    }

    public static synchronized void logEvent(String name, Map<String, String> params) {
        events.add(new Event(name, params, false));
    }

    public static synchronized void logEvent(String name, boolean timed) {
        events.add(new Event(name, null, timed));
    }

    public static synchronized void onEvent(String name) {
        logEvent(name);
    }

    public static synchronized void setUserId(String id) {
        userId = id;
    }

    /** 1 male, 0 female */
    public static synchronized void setGender(byte g) {
        gender = g;
    }

    /** The events logged so far, oldest first. */
    public static synchronized List<Event> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
