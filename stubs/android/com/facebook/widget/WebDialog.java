// Stand-in for Facebook SDK 3.x WebDialog (the SDK can't reach Facebook here): show() records the feed post and reports success.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Bundle params;
        private OnCompleteListener listener;

        /** Like the real one, needs an open session. */
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            if (session == null) throw new NullPointerException("Argument 'session' cannot be null");
            if (!session.isOpened()) throw new FacebookException("Attempted to use a Session that was not open.");
            params = parameters != null ? new Bundle(parameters) : new Bundle();
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(params, listener);
        }
    }

    private final Bundle params;
    private final OnCompleteListener listener;

    private WebDialog(Bundle params, OnCompleteListener listener) {
        this.params = params;
        this.listener = listener;
    }

    /** Records the post (FacebookDialog.getShares(), dialog "feed"), then calls the listener with its post_id on the main thread. */
    public void show() {
        Bundle share = new Bundle(params);
        share.putString("dialog", "feed");
        final String postId = FacebookDialog.record(share);
        // Always succeeds; the real dialog can also report cancellation or an error to the
        // listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                Bundle values = new Bundle();
                values.putString("post_id", postId);
                listener.onComplete(values, null);
            }
        });
    }
}
