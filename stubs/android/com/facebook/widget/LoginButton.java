// Stand-in for Facebook SDK 3.x LoginButton (the app builds without the SDK): a Button whose default click opens (or closes) the active Session.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;

import java.util.Collections;
import java.util.List;

/**
 * Opens a read session on click, or closes an open one; unlike the real SDK button, it never
 * switches its label to a log-out text when the session opens, and it closes the session on click
 * without a confirmation dialog.
 */
public class LoginButton extends Button {
    private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
    private List<String> readPermissions = Collections.emptyList();
    private Session.StatusCallback statusCallback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (getText() == null || getText().length() == 0) setText("Log in with Facebook");
        // Replaced by any listener the app sets, as with the real button.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClick();
            }
        });
    }

    public void setLoginBehavior(SessionLoginBehavior loginBehavior) {
        if (loginBehavior != null) this.loginBehavior = loginBehavior;
    }

    public SessionLoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions == null ? Collections.<String>emptyList() : permissions;
    }

    public void setSessionStatusCallback(Session.StatusCallback callback) {
        statusCallback = callback;
    }

    private void onLoginClick() {
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
            return;
        }
        if (session != null && session.getState() == SessionState.OPENING) return; // a login is under way
        if (session == null || session.isClosed()) {
            session = new Session(getContext());
            Session.setActiveSession(session);
        }
        session.openForRead(new Session.OpenRequest(activity()).setCallback(statusCallback)
                .setLoginBehavior(loginBehavior).setPermissions(readPermissions));
    }

    private Activity activity() {
        Context c = getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }
}
