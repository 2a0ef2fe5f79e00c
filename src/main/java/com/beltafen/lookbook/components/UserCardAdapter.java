/*
 * Builds list rows for users: a round avatar, name, byline, optional location and up to two look
 * previews. Rows are recycled through a view holder kept in the row's tag. Each image view's
 * default tag holds the URL that finished loading. hasImageLoaded compares it with the wanted URL,
 * so binding the same user again skips the fetch and a different user clears the view first.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.model.LBUser;

import java.util.ArrayList;

public class UserCardAdapter extends ArrayAdapter<LBUser> {
	private LayoutInflater m_inflater = null;
	
	/**
	 * View holder that caches a row's child views, so recycled rows skip findViewById.
	 */
	public class LBUserWrapper {
		public ImageView		ivUserPhoto;
		public TextView			tvName;
		public TextView			tvText;
		public TextView			tvLocation;		
		public LinearLayout		lLookPreviews;
		public ImageView		ivLookPreview1;
		public ImageView		ivLookPreview2;
	}	
	
	public UserCardAdapter(Context context, ArrayList<LBUser> zUsers) {
		// Passes 0 as the layout resource because getView inflates user_card itself.
		super(context, 0, zUsers);
		
		m_inflater = LayoutInflater.from(context); 
	}
	
	@Override
	public View getView(int nPos, View convertView, ViewGroup parent) {
		LBUserWrapper wrapper = null;		
        
        if(convertView == null) {
        	convertView = m_inflater.inflate(R.layout.user_card, parent, false);
        	
        	wrapper = new LBUserWrapper();
        	wrapper.ivUserPhoto = (ImageView)convertView.findViewById(R.id.ivUserCardPhoto);
        	wrapper.tvName = (TextView)convertView.findViewById(R.id.tvUserCardName);
        	wrapper.tvText = (TextView)convertView.findViewById(R.id.tvUserCardText);
			wrapper.tvLocation = (TextView)convertView.findViewById(R.id.tvUserCardLocation);			
        	wrapper.lLookPreviews = (LinearLayout)convertView.findViewById(R.id.lUserCardLookPreviews);
        	wrapper.ivLookPreview1 = (ImageView)convertView.findViewById(R.id.ivUserCardLookPreview1);
        	wrapper.ivLookPreview2 = (ImageView)convertView.findViewById(R.id.ivUserCardLookPreview2);
        	
			convertView.setTag(wrapper);
        } else {
			wrapper = (LBUserWrapper)convertView.getTag();
		}
        
        LBUser user = getItem(nPos);
        
        if(user != null) {
            final String sUserPhotoURL = user.getUserPhotoURL();
            final ImageView ivUserPhoto = wrapper.ivUserPhoto;
            
        	// Clearing the image and tag before fetching keeps a recycled row from showing the
        	// previous user's photo.
        	if(!hasImageLoaded(wrapper.ivUserPhoto, sUserPhotoURL)) {
        		wrapper.ivUserPhoto.setImageDrawable(null);
        		wrapper.ivUserPhoto.setTag(null);
        		
                int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_user_card_size);
                ImageSize size = new ImageSize(nUserPhotoSize, nUserPhotoSize);
                
	            // loadImage is not tied to the view, so the photo the row waits for is kept under
	            // its own key and a photo requested for an earlier position is dropped.
	            wrapper.ivUserPhoto.setTag(R.id.ivUserCardPhoto, sUserPhotoURL);
	            ImageLoader.getInstance().loadImage(sUserPhotoURL, size, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// For example, a row bound to user A is recycled for user B before A's
						// photo arrives. The keyed tag now holds B's URL, so A's bitmap is
						// dropped.
						if(loadedImage != null && !loadedImage.isRecycled() && sUserPhotoURL.equals(ivUserPhoto.getTag(R.id.ivUserCardPhoto))) {
							ivUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
							// The default tag marks the photo as loaded only on success, so a
							// failed load is retried on the next bind.
							ivUserPhoto.setTag(sUserPhotoURL);
						}
					}
	            });
        	}
        	
        	wrapper.tvName.setText(user.getName());
        	wrapper.tvText.setText(user.getByLine());
        	
        	String sLocation = user.getLocation();
        	
        	// An empty location hides the label with INVISIBLE, keeping its space so the card
        	// layout does not move.
        	if(sLocation.length() > 0) {
                wrapper.tvLocation.setText(sLocation);
                wrapper.tvLocation.setVisibility(View.VISIBLE);
        	} else
                wrapper.tvLocation.setVisibility(View.INVISIBLE);
        	
        	ArrayList<String> szLookPreviews = user.getLookPreviews();
        	
        	// An empty preview list hides the whole preview strip. With only one preview, the
        	// second view is emptied.
        	if(szLookPreviews.size() > 0) {
        		wrapper.lLookPreviews.setVisibility(View.VISIBLE);
        		
        		if(!hasImageLoaded(wrapper.ivLookPreview1, szLookPreviews.get(0))) {
        			wrapper.ivLookPreview1.setImageDrawable(null);
        			wrapper.ivLookPreview1.setTag(null);
        			
        			final ImageView ivLookPreview = wrapper.ivLookPreview1;			
                	// displayImage is bound to the view, so the loader cancels an older request
                	// for this view itself; the tag is set from imageUri when loading completes.
                	ImageLoader.getInstance().displayImage(szLookPreviews.get(0), wrapper.ivLookPreview1, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, android.view.View view, android.graphics.Bitmap loadedImage) {
                        	FadeInBitmapDisplayer.animate(view, 250);
                			ivLookPreview.setTag(imageUri);                                            
                        }
                    });	        			
        		}
        		
        		if(szLookPreviews.size() > 1 && !hasImageLoaded(wrapper.ivLookPreview2, szLookPreviews.get(1))) {
        			wrapper.ivLookPreview2.setImageDrawable(null);
        			wrapper.ivLookPreview2.setTag(null);

        			final ImageView ivLookPreview = wrapper.ivLookPreview2;                    			
                	ImageLoader.getInstance().displayImage(szLookPreviews.get(1), wrapper.ivLookPreview2, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, android.view.View view, android.graphics.Bitmap loadedImage) {
                        	FadeInBitmapDisplayer.animate(view, 250);
                			ivLookPreview.setTag(imageUri);                                            
                        }
                    });     	        			
        		} else if(szLookPreviews.size() == 1) {
        			// Cancels any pending second-preview load from the row's previous user, so it
        			// cannot fill the slot this user leaves empty.
        			ImageLoader.getInstance().cancelDisplayTask(wrapper.ivLookPreview2);
        			wrapper.ivLookPreview2.setImageDrawable(null);
        			wrapper.ivLookPreview2.setTag(null);
        		}
        	} else
        		wrapper.lLookPreviews.setVisibility(View.GONE);           	
        }
        
        return convertView;
    }
	
	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Returns true only for a non-null tag equal to sURL, so a null sURL gives false. The cast
	 * assumes the default tag is a String, as this adapter sets it.
	 */
	public boolean hasImageLoaded(ImageView ivImage, String sURL) {
		String sTag = (String)ivImage.getTag();
		
		return sTag != null && sTag.equals(sURL);
	}	
}
