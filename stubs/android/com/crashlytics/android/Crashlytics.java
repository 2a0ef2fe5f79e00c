// Stand-in for Crashlytics 1.x (not served by any registry): keeps log breadcrumbs in memory and echoes them to android.util.Log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Crashlytics {
    private static final int MAX_LOGS = 500;
    private static final List<String> LOGS = new ArrayList<String>();

    private Crashlytics() {
    }

    /**
     * This sets up nothing, whereas Crashlytics starts crash reporting here.
     */
    public static void start(Context context) {
    }

    public static void log(String msg) {
        synchronized (LOGS) {
            if (LOGS.size() == MAX_LOGS) LOGS.remove(0);
            LOGS.add(msg);
        }
        Log.d("Crashlytics", String.valueOf(msg));
    }

    /** The breadcrumbs logged so far, oldest first (at most the last 500). */
    public static List<String> getLogs() {
        synchronized (LOGS) {
            return new ArrayList<String>(LOGS);
        }
    }
}
