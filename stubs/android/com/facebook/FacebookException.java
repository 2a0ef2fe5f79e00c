// Stand-in for Facebook SDK 3.x FacebookException (the app builds without the SDK).
package com.facebook;

public class FacebookException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookException() {
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable cause) {
        super(message, cause);
    }

    public FacebookException(Throwable cause) {
        super(cause);
    }
}
