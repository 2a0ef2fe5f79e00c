// Stand-in for Facebook SDK 3.x UiLifecycleHelper (the app builds without the SDK): keeps an activity's StatusCallback on the active Session while it is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

import java.util.ArrayList;
import java.util.List;

public class UiLifecycleHelper {
    private static final List<UiLifecycleHelper> RESUMED = new ArrayList<UiLifecycleHelper>();

    private final Activity activity;
    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        if (activity == null) throw new IllegalArgumentException("activity cannot be null");
        this.activity = activity;
        this.callback = callback;
    }

    /** Makes a new active Session when there is none. */
    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) Session.setActiveSession(new Session(activity));
    }

    /** Adds the callback to the active session (and to any later one) and opens a cached token. */
    public void onResume() {
        synchronized (RESUMED) {
            if (!RESUMED.contains(this)) RESUMED.add(this);
        }
        Session session = Session.getActiveSession();
        if (session != null) {
            if (callback != null) session.addCallback(callback);
            if (session.getState() == SessionState.CREATED_TOKEN_LOADED) session.openForRead(null);
        }
    }

    public void onPause() {
        synchronized (RESUMED) {
            RESUMED.remove(this);
        }
        Session session = Session.getActiveSession();
        if (session != null && callback != null) session.removeCallback(callback);
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /**
     * This saves nothing, unlike the SDK, which stores the active session and any pending dialog
     * call in the bundle.
     */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data, null);
    }

    /** Hands the result to the active session and, for a tracked share dialog call, to the dialog callback. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        Session session = Session.getActiveSession();
        if (session != null) session.onActivityResult(activity, requestCode, resultCode, data);
        if (pendingCall != null && FacebookDialog.handleActivityResult(activity, pendingCall, requestCode, data, dialogCallback))
            pendingCall = null;
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    /** Moves the callbacks of resumed helpers from the old active session to the new one. */
    static void onActiveSessionChanged(Session oldSession, Session newSession) {
        List<UiLifecycleHelper> helpers;
        synchronized (RESUMED) {
            helpers = new ArrayList<UiLifecycleHelper>(RESUMED);
        }
        for (UiLifecycleHelper h : helpers) {
            if (h.callback == null) continue;
            if (oldSession != null) oldSession.removeCallback(h.callback);
            if (newSession != null) newSession.addCallback(h.callback);
        }
    }
}
