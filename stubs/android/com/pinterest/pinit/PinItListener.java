// Stand-in for the Pinterest PinIt SDK listener (not served by any registry): overridable no-op callbacks.
package com.pinterest.pinit;

public class PinItListener {
    public PinItListener() {
    }

    public void onStart() {
    }

    public void onComplete(boolean completed) {
    }

    public void onException(Exception e) {
    }
}
