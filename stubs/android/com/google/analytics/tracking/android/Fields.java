// Stand-in for Google Analytics v3 Fields (not served by any registry): hit parameter names.
package com.google.analytics.tracking.android;

public class Fields {
    private Fields() {
    }

    public static String customDimension(int index) {
        return "&cd" + index;
    }
}
