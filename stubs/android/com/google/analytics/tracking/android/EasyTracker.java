// Stand-in for Google Analytics v3 EasyTracker (not served by any registry): one in-memory Tracker for the app.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    private EasyTracker() {
    }

    /** The app's single tracker; never null, callable from any thread. */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    /** The real one sends an automatic screen view when configured to; nothing is configured here. */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
