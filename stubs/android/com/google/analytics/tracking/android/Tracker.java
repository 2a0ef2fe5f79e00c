// Stand-in for Google Analytics v3 Tracker (not served by any registry): records hits in memory.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> fields = new HashMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    protected Tracker() {
    }

    /** Records a hit: the fields set with {@link #set} plus the given parameters (these win). */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>(fields);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) hit.put(e.getKey(), e.getValue());
            }
        }
        hits.add(hit);
    }

    /** Sets a field that is sent with every later hit; a null value removes it. */
    public synchronized void set(String key, String value) {
        if (key == null) return;
        if (value == null) fields.remove(key); else fields.put(key, value);
    }

    public synchronized String get(String key) {
        return fields.get(key);
    }

    /** The hits sent so far, oldest first (a copy). */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<Map<String, String>>(hits);
    }

    public synchronized void clearSentHits() {
        hits.clear();
    }
}
