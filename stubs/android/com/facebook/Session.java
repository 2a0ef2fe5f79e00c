// Stand-in for Facebook SDK 3.x Session (the SDK can't reach Facebook here): logging in opens at once for the test account set by the facebook.* system properties.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {
    /** SharedPreferences file holding the cached token, as the real SDK's token cache. */
    public static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;
        List<String> permissions = Collections.emptyList();
        SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions == null ? Collections.<String>emptyList() : permissions;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            if (loginBehavior != null) this.loginBehavior = loginBehavior;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final Activity activity;
        final List<String> permissions;
        StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.activity = activity;
            this.permissions = permissions == null ? Collections.<String>emptyList() : permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static final Object STATIC_LOCK = new Object();
    private static Session activeSession;

    private final Object lock = new Object();
    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String accessToken;
    private List<String> permissions = Collections.emptyList();

    /** A new session; CREATED_TOKEN_LOADED when a token is cached from an earlier login, else CREATED. */
    public Session(Context context) {
        // No application id is read or required here, unlike the SDK's Session(Context), which
        // throws without one.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        SharedPreferences cache = cache();
        // The stub reads its own "token" and "permissions" keys in the SDK's cache file, not the
        // SDK's key layout. A token cached by the SDK therefore loads as no token here.
        accessToken = cache.getString("token", null);
        if (accessToken != null) {
            permissions = split(cache.getString("permissions", ""));
            state = SessionState.CREATED_TOKEN_LOADED;
        } else {
            state = SessionState.CREATED;
        }
    }

    /** A setting of the test account: system property "facebook." + key, else the default. */
    static String setting(String key, String def) {
        String v = System.getProperty("facebook." + key);
        return v == null || v.length() == 0 ? def : v;
    }

    static String userId() {
        return setting("id", "100001");
    }

    public static Session getActiveSession() {
        synchronized (STATIC_LOCK) {
            return activeSession;
        }
    }

    /** Makes the session active; the previous active session is closed. */
    public static void setActiveSession(Session session) {
        Session old;
        synchronized (STATIC_LOCK) {
            if (session == activeSession) return;
            old = activeSession;
            if (old != null) old.close();
            activeSession = session;
        }
        // The SDK announces a new active session with local broadcasts. This stub sends none and
        // tells UiLifecycleHelper directly, so only helpers resumed at this moment move their
        // callbacks.
        UiLifecycleHelper.onActiveSessionChanged(old, session);
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (session.getState() == SessionState.CREATED_TOKEN_LOADED || allowLoginUI) {
            setActiveSession(session);
            session.openForRead(new OpenRequest(activity).setCallback(callback));
            return session;
        }
        return null;
    }

    /** Opens an active session from the cached token, or returns null when none is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.getState() != SessionState.CREATED_TOKEN_LOADED) return null;
        setActiveSession(session);
        session.openForRead(null);
        return session;
    }

    public final void openForRead(OpenRequest request) {
        if (request != null) {
            for (String p : request.permissions) {
                if (p != null && (p.startsWith("publish") || p.startsWith("manage") || p.equals("ads_management")
                        || p.equals("create_event") || p.equals("rsvp_event")))
                    throw new FacebookException("Cannot pass a publish or manage permission (" + p
                            + ") to a request for read authorization");
            }
        }
        open(request);
    }

    public final void openForPublish(OpenRequest request) {
        open(request);
    }

    private void open(OpenRequest request) {
        SessionState old;
        boolean login;
        synchronized (lock) {
            old = state;
            if (state == SessionState.CREATED) {
                if (request == null)
                    throw new IllegalArgumentException("openRequest cannot be null when opening a new Session");
                login = true;
            } else if (state == SessionState.CREATED_TOKEN_LOADED) {
                login = request != null && !permissions.containsAll(request.permissions);
            } else if (state == SessionState.OPENING) {
                throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
            } else if (state.isOpened()) {
                throw new UnsupportedOperationException("Session: an attempt was made to open an already opened session.");
            } else {
                throw new UnsupportedOperationException("Session: an attempt was made to open a previously-closed session.");
            }
            if (request != null) addCallback(request.callback);
            state = login ? SessionState.OPENING : SessionState.OPENED;
            postStateChange(old, state, null);
        }
        if (login) logIn(request.permissions, SessionState.OPENED);
    }

    /** Needs an open session; grants the permissions and moves to OPENED_TOKEN_UPDATED. */
    public final void requestNewPublishPermissions(NewPermissionsRequest request) {
        synchronized (lock) {
            if (state.isClosed())
                throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that has been closed.");
            if (!state.isOpened())
                throw new UnsupportedOperationException("Session: an attempt was made to request new permissions for a session that is not currently open.");
            addCallback(request.callback);
        }
        logIn(request.permissions, SessionState.OPENED_TOKEN_UPDATED);
    }

    /** The stand-in's login dialog: grants what was asked (or cancels when facebook.cancel_login=true). */
    private void logIn(List<String> requested, SessionState success) {
        synchronized (lock) {
            SessionState old = state;
            if (!state.isOpened() && state != SessionState.OPENING) return; // closed meanwhile
            if (Boolean.parseBoolean(setting("cancel_login", "false"))) {
                if (state.isOpened()) {
                    postStateChange(old, state, new FacebookOperationCanceledException("User canceled log in."));
                } else {
                    state = SessionState.CLOSED_LOGIN_FAILED;
                    postStateChange(old, state, new FacebookOperationCanceledException("User canceled log in."));
                }
                return;
            }
            List<String> granted = new ArrayList<String>(permissions);
            if (!granted.contains("public_profile")) granted.add("public_profile");
            for (String p : requested) if (p != null && !granted.contains(p)) granted.add(p);
            permissions = Collections.unmodifiableList(granted);
            // The token is fixed per test account rather than issued by Facebook, so every login
            // with the same facebook.id yields the same token.
            accessToken = "fb-token-" + userId();
            cache().edit().putString("token", accessToken)
                    .putString("permissions", TextUtils.join(",", permissions)).commit();
            state = success;
            postStateChange(old, state, null);
        }
    }

    /** Logins finish without another activity here, so no result is ever the session's. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final void close() {
        synchronized (lock) {
            SessionState old = state;
            if (state == SessionState.CREATED || state == SessionState.OPENING) {
                state = SessionState.CLOSED_LOGIN_FAILED;
                postStateChange(old, state, new FacebookException("Log in attempt aborted."));
            } else if (state == SessionState.CREATED_TOKEN_LOADED || state.isOpened()) {
                state = SessionState.CLOSED;
                postStateChange(old, state, null);
            }
        }
    }

    /** Closes the session and forgets the token, also in the cache. */
    public final void closeAndClearTokenInformation() {
        // Only this preferences file is cleared, whereas the SDK's closeAndClearTokenInformation
        // also clears Facebook cookies.
        cache().edit().clear().commit();
        synchronized (lock) {
            accessToken = null;
            permissions = Collections.emptyList();
        }
        close();
    }

    public final SessionState getState() {
        synchronized (lock) {
            return state;
        }
    }

    public final boolean isOpened() {
        return getState().isOpened();
    }

    public final boolean isClosed() {
        return getState().isClosed();
    }

    public final String getAccessToken() {
        synchronized (lock) {
            return accessToken;
        }
    }

    public final List<String> getPermissions() {
        synchronized (lock) {
            return permissions;
        }
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
        }
    }

    public final void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** Calls the callbacks later on the main thread, as the real SDK does. */
    private void postStateChange(SessionState oldState, final SessionState newState, final Exception exception) {
        if (oldState == newState && newState != SessionState.OPENED_TOKEN_UPDATED && exception == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<StatusCallback> copy;
                synchronized (callbacks) {
                    copy = new ArrayList<StatusCallback>(callbacks);
                }
                for (StatusCallback cb : copy) cb.call(Session.this, newState, exception);
            }
        });
    }

    private SharedPreferences cache() {
        return context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
    }

    private static List<String> split(String s) {
        if (s == null || s.length() == 0) return Collections.emptyList();
        return Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(s.split(","))));
    }

    @Override
    public String toString() {
        return "{Session state:" + getState() + ", token:" + getAccessToken() + ", permissions:" + getPermissions() + "}";
    }
}
