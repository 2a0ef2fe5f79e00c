// Stand-in for Facebook SDK 3.x FacebookDialog (the SDK can't reach Facebook here): present() records the share in a static list.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FacebookDialog {
    /** Request code of the (real) share dialog's activity result. */
    public static final int REQUEST_CODE = 0xface;
    public static final String RESULT_ARGS_DIALOG_COMPLETE_KEY = "didComplete";
    public static final String RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY = "completionGesture";
    public static final String RESULT_ARGS_DIALOG_COMPLETION_ID_KEY = "postId";

    private static final List<Bundle> SHARES = new ArrayList<Bundle>();
    private static int postCount = 0;

    public enum ShareDialogFeature {
        SHARE_DIALOG, PHOTOS, VIDEO
    }

    public interface Callback {
        void onComplete(PendingCall pendingCall, Bundle data);

        void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
        private final UUID callId = UUID.randomUUID();
        private final int requestCode;

        PendingCall(int requestCode) {
            this.requestCode = requestCode;
        }

        public UUID getCallId() {
            return callId;
        }

        public int getRequestCode() {
            return requestCode;
        }
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Bundle params = new Bundle();

        public ShareDialogBuilder(Activity activity) {
            if (activity == null) throw new IllegalArgumentException("activity cannot be null");
            this.activity = activity;
        }

        public ShareDialogBuilder setName(String name) {
            params.putString("name", name);
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            params.putString("caption", caption);
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            params.putString("description", description);
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            params.putString("picture", picture);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            params.putString("link", link);
            return this;
        }

        public ShareDialogBuilder setApplicationName(String applicationName) {
            params.putString("applicationName", applicationName);
            return this;
        }

        /** Like the real one, fails when the share dialog can't be presented. */
        public FacebookDialog build() {
            if (!canPresentShareDialog(activity, ShareDialogFeature.SHARE_DIALOG))
                throw new FacebookException("Unable to create Intent; this likely means the Facebook app is not installed.");
            return new FacebookDialog(new Bundle(params));
        }
    }

    private final Bundle params;

    private FacebookDialog(Bundle params) {
        this.params = params;
    }

    /** The native share dialog needs the Facebook app: true only with system property facebook.app_installed=true. */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        // Context and features are ignored here; the real SDK checks whether the installed
        // Facebook app supports them.
        return Boolean.parseBoolean(System.getProperty("facebook.app_installed", "false"));
    }

    /** Records the share (see {@link #getShares()}); the post always succeeds. */
    public PendingCall present() {
        // No activity is started here, unlike the real dialog, which launches the Facebook app for
        // a result.
        Bundle share = new Bundle(params);
        share.putString("dialog", "share");
        record(share);
        return new PendingCall(REQUEST_CODE);
    }

    /** Reports a tracked call's result to the callback when the request code is the call's. */
    public static boolean handleActivityResult(Context context, PendingCall appCall, int requestCode, Intent data,
            Callback callback) {
        // The Intent is ignored and every matching call reports a completed post; the real SDK
        // reads the outcome from the Intent.
        if (appCall == null || requestCode != appCall.getRequestCode()) return false;
        if (callback != null) {
            Bundle result = new Bundle();
            result.putBoolean(RESULT_ARGS_DIALOG_COMPLETE_KEY, true);
            result.putString(RESULT_ARGS_DIALOG_COMPLETION_GESTURE_KEY, "post");
            callback.onComplete(appCall, result);
        }
        return true;
    }

    /** Adds a share (also the WebDialog feed posts) and returns its post id. */
    static String record(Bundle share) {
        synchronized (SHARES) {
            String postId = System.getProperty("facebook.id", "100001") + "_" + (++postCount);
            share.putString("post_id", postId);
            SHARES.add(share);
            return postId;
        }
    }

    /** Everything shared so far, oldest first: the builder's fields plus "dialog" ("share" or "feed") and "post_id". */
    public static List<Bundle> getShares() {
        synchronized (SHARES) {
            return new ArrayList<Bundle>(SHARES);
        }
    }

    public static void clearShares() {
        synchronized (SHARES) {
            SHARES.clear();
        }
    }
}
