// Stand-in for the Pinterest PinIt SDK (not served by any registry): hands the pin on in an ACTION_VIEW Intent for Pinterest's pin-create page.
package com.pinterest.pinit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PinIt {
    public static final String PIN_CREATE_URL = "https://www.pinterest.com/pin/create/button/";
    public static final String EXTRA_PARTNER_ID = "com.pinterest.EXTRA_PARTNER_ID";
    public static final String EXTRA_PARTNER_PACKAGE = "com.pinterest.EXTRA_PARTNER_PACKAGE";
    public static final String EXTRA_URL = "com.pinterest.EXTRA_URL";
    public static final String EXTRA_IMAGE = "com.pinterest.EXTRA_IMAGE";
    public static final String EXTRA_DESCRIPTION = "com.pinterest.EXTRA_DESCRIPTION";

    private static String partnerId;
    private String url;
    private String imageUrl;
    private String description;
    private PinItListener listener;

    public static void setPartnerId(String id) {
        partnerId = id;
    }

    public static String getPartnerId() {
        return partnerId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setListener(PinItListener listener) {
        this.listener = listener;
    }

    /** Reports onStart, then starts the Intent and reports onComplete(true), or onException. */
    public void doPinIt(Context context) {
        PinItListener l = listener != null ? listener : new PinItListener();
        l.onStart();
        if (imageUrl == null || imageUrl.length() == 0) {
            l.onException(new IllegalArgumentException("An image URL is required to pin"));
            return;
        }
        Uri.Builder uri = Uri.parse(PIN_CREATE_URL).buildUpon().appendQueryParameter("media", imageUrl);
        if (url != null) uri.appendQueryParameter("url", url);
        if (description != null) uri.appendQueryParameter("description", description);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        intent.putExtra(EXTRA_PARTNER_ID, partnerId);
        intent.putExtra(EXTRA_PARTNER_PACKAGE, context.getPackageName());
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_IMAGE, imageUrl);
        intent.putExtra(EXTRA_DESCRIPTION, description);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            l.onException(e);
            return;
        }
        l.onComplete(true);
    }
}
