// Stand-in for Google Analytics' HitBuilders: event and screen-view hits as parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        /** setCategory */
        public EventBuilder a(String category) {
            hit.put("&ec", category);
            return this;
        }

        /** setAction */
        public EventBuilder b(String action) {
            hit.put("&ea", action);
            return this;
        }

        /** setLabel */
        public EventBuilder c(String label) {
            hit.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            hit.put("&ev", Long.toString(value));
            return this;
        }

        /** build */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }

    /** ScreenViewBuilder */
    public static class f_2 {
        private final Map<String, String> hit = new HashMap<>();

        public f_2() {
            hit.put("&t", "screenview");
        }

        /** setCustomDimension */
        public f_2 a(int index, String dimension) {
            hit.put("&cd" + index, dimension);
            return this;
        }

        /** build */
        public Map<String, String> a() {
            return new HashMap<>(hit);
        }
    }
}
