// Stand-in for Google Analytics v3 MapBuilder (not served by any registry): builds hit parameter maps.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public MapBuilder() {
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action)
                .set("&el", label).set("&ev", value == null ? null : Long.toString(value));
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    /** A null value leaves the parameter out. */
    public MapBuilder set(String name, String value) {
        if (name != null) {
            if (value == null) map.remove(name); else map.put(name, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }
}
