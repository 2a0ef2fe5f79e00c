// Stand-in for Facebook SDK 3.x FacebookOperationCanceledException (the app builds without the SDK).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException() {
    }

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
