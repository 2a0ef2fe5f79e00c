/*
 * Shows a spotlight card for one user: the photo, full name, upper-cased byline and karma count.
 * Binding happens once, inside initViews, during construction. Nothing binds later, so a card
 * built without a user stays empty.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.model.LBUser;

import java.util.Locale;

/**
 * Spotlight card for one user. Only the constructor that takes a user sets m_user; the other
 * constructors leave the card empty.
 */
public class SpotlightUserView extends RelativeLayout {
	private ImageViewAware 	m_ivUser 				= null;
	private	TextView		m_tvName				= null;
	private	TextView		m_tvAbout				= null;
	private	TextView		m_tvKarmaCount			= null;

	private	LBUser			m_user;

	public SpotlightUserView(Context context) {
		super(context);
		
		initViews(context);
	}

	public SpotlightUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context);
	}
	
	public SpotlightUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initViews(context);
	}	
	
	public SpotlightUserView(Context context, LBUser user) {
		super(context);
		
		// Assigned before initViews, which checks it to decide whether to call setData.
		m_user = user;
		
		initViews(context);
	}

	private void initViews(Context context) {  
		LayoutInflater.from(context).inflate(R.layout.spotlight_user, this, true);

		m_ivUser = new ImageViewAware((ImageView)findViewById(R.id.ivSpotlightUserPhoto));
		m_tvName = (TextView)findViewById(R.id.tvSpotlightUserName);
		m_tvAbout = (TextView)findViewById(R.id.tvSpotlightUserAbout);
		m_tvKarmaCount = (TextView)findViewById(R.id.tvSpotlightUserKarmaCount);
		
		if(m_user != null)
			setData();
	}
	
	private void setData() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
    
        // Turns off memory and disk caching for this photo and decodes it downsampled by a power
        // of two, trading reload cost for memory.
        options.cacheInMemory(false);
        options.cacheOnDisk(false);
        options.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);

        imageLoader.displayImage(m_user.getUserPhotoURL(), m_ivUser, options.build(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// The fade runs only for a usable bitmap and lasts 500 ms.
				if(loadedImage != null && !loadedImage.isRecycled()) {
					FadeInBitmapDisplayer.animate(view, 500);				
				}
			}
		});
        
        m_tvName.setText(m_user.getFirstName() + " " + m_user.getLastName());
        
        // Locale.US keeps upper-casing independent of the device locale, for example of Turkish
        // dotted and dotless i rules.
        m_tvAbout.setText(m_user.getByLine().toUpperCase(Locale.US).toString());
        // For example, a count of 42 shows "42 Karma".
        m_tvKarmaCount.setText(m_user.getKarmaCount() + " Karma");
	}
}
