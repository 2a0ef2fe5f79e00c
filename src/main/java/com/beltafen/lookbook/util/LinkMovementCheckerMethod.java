/*
 * A link movement method that catches the error raised when opening a tapped link finds no
 * activity and shows a message instead. It is shared as a single lazily made instance.
 */
package com.beltafen.lookbook.util;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkMovementCheckerMethod extends LinkMovementMethod {
	private static LinkMovementCheckerMethod INSTANCE = null;

	/**
	 * Hides LinkMovementMethod.getInstance(), which would hand out the framework's plain
	 * singleton without the guard below.
	 */
	public static MovementMethod getInstance() {
		if (INSTANCE == null)
			INSTANCE = new LinkMovementCheckerMethod();

		return INSTANCE;
	}

	@Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Utilities.displayMsg("No activity found to view item");
        }
        // Also returns true after a caught failure, so the touch counts as handled.
        return true;
    }		
}
