/*
 * Shows a JPEG from the downloads directory full screen in a web view with pinch zoom, then
 * deletes that file on destroy and broadcasts its file URI through Utilities.
 */
package com.beltafen.lookbook;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

import com.beltafen.lookbook.util.Utilities;

import java.io.File;

public class ZoomImageActivity extends Activity
{
    public static final String ZOOM_IMAGE_NAME_KEY = "zoom_image_key";

/**
 * Member variables.
 **/
    private String m_sImagePath;


/**
 * Lifecycle methods.
 **/
	@Override
	public void onCreate (Bundle savedInstanceState)
    {
		super.onCreate (savedInstanceState);

        // Setup the UI
        initViews ();
	}

    @Override
    public void onStart ()
    {
        super.onStart ();

        Utilities.trackScreen (this, R.string.ga_screen_zoom_image);
    }

    @Override
    public void onStop ()
    {
        super.onStop ();
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy ();

        // Delete the temp file
        File fileImage = new File (m_sImagePath);
        String sPath = fileImage.getAbsolutePath ();
        // The delete result is ignored, so the broadcast goes out whether or not a file was
        // removed.
        fileImage.delete ();

        // Notify the media scanner
        Utilities.broadcastImageSaved (Uri.parse ("file://" + sPath));
    }


/**
 * UI utility methods.
 **/
    private void initViews ()
    {
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView (R.layout.zoom_image);

        WebView wvZoomImage = (WebView) findViewById (R.id.wvZoomImage);
        String sImageName = getIntent ().getStringExtra (ZOOM_IMAGE_NAME_KEY);
        // The extra holds a bare file name; ".jpg" is appended, and onDestroy deletes this same
        // path.
        m_sImagePath = Utilities.getDownloadsDirectory () + sImageName + ".jpg";

        wvZoomImage.loadUrl ("file://" + m_sImagePath);

        wvZoomImage.getSettings ().setBuiltInZoomControls (true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Pinch zoom stays on while the on-screen buttons are hidden; this setter needs
            // Honeycomb or later.
            wvZoomImage.getSettings ().setDisplayZoomControls (false);
        }
        wvZoomImage.getSettings ().setUseWideViewPort (false);
        // The scale is a percentage, so 200 opens the image at twice its size.
        wvZoomImage.setInitialScale (200);
    }
}
