/*
 * Binds one notification to a row view. It shows the first user's round avatar, the notification
 * text, a relative creation time and an optional look thumbnail. Images load through the shared
 * ImageLoader. Each image view's tag records the URL that finished loading, so binding the same
 * data again skips the fetch. Once an image has loaded, tapping the avatar or the thumbnail
 * replaces the main content area of the host FragmentActivity with a user or look screen and adds
 * it to the back stack.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.model.LBNotification;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.Utilities;

import java.text.ParseException;
import java.util.Date;

public class NotificationTab extends RelativeLayout {
	/**
	 * Wrapped so the avatar's ImageView and its tag are reached through getWrappedView; the bitmap
	 * is set here by hand, because loadImage is not bound to a view.
	 */
	private ImageViewAware 	m_ivUserPhoto			= null;
	private	TextView		m_tvText				= null;
	private TextView		m_tvCreatedAt			= null;
	private	ImageView		m_ivLook				= null;
	/**
	 * Last notification bound; read by both image callbacks, hasUserPhotoLoaded and both click
	 * handlers.
	 */
	private	LBNotification	m_notification			= null;
	
	public NotificationTab(Context context) {
		super(context);
		initViews(context);
	}

	public NotificationTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public NotificationTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}	

	/**
	 * Inflates tab_notification straight into this layout with attach set to true and caches the
	 * child views; every constructor runs it.
	 */
	private void initViews(Context context) {  
		LayoutInflater.from(context).inflate(R.layout.tab_notification, this, true);

		m_ivUserPhoto = new ImageViewAware((ImageView)findViewById(R.id.ivNotificationUserPhoto));
		m_tvText = (TextView)findViewById(R.id.tvNotificationText);
		m_tvCreatedAt = (TextView)findViewById(R.id.tvNotificationLastMsgAt);
		m_ivLook = (ImageView)findViewById(R.id.ivNotificationLook);
	}

	/**
	 * A null notification is ignored and the row keeps its previous content. When bLoadImages is
	 * false, a mismatched avatar is still cleared but nothing is fetched, so it stays blank until
	 * a later bind passes true.
	 */
	public void setNotification(LBNotification notification, boolean bLoadImages) {
		if(notification != null) {

			m_notification = notification;

			LBUser user = notification.getFirstUser();
			// Skipping a reload when the tag already matches the user's photo URL keeps recycled
			// rows from flashing. The photo and its tag are cleared first so a reused row never
			// shows the previous sender, and loads that sender again when bound back to them.
			if(user != null && !hasUserPhotoLoaded()) {
				m_ivUserPhoto.setImageDrawable(null);
				m_ivUserPhoto.getWrappedView().setTag(null);
				
				if(bLoadImages) {
					final String sURL = user.getUserPhotoURL();
					// getDimension returns pixels as a float and the cast truncates them; the
					// square target lets the loader decode a reduced bitmap.
					int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
					ImageSize size = new ImageSize(nUserPhotoSize, nUserPhotoSize);
						ImageLoader.getInstance().loadImage(sURL, size, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if(loadedImage != null && !loadedImage.isRecycled() && m_notification.getFirstUser() == user) {
							m_ivUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
							// The tag is set only after a successful load, so a failed load is
							// retried on the next bind. A row rebound to another notification
							// meanwhile keeps its own sender's photo.
							m_ivUserPhoto.getWrappedView().setTag(sURL);
							m_ivUserPhoto.getWrappedView().setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									pushUserFragment();
								}
							});
						}
					}});
				}
			}

			m_tvText.setText(notification.getText(getContext()));
			
			// On a parse failure the stack trace is printed and the time label keeps whatever text
			// the recycled row last had.
			try {
				Date date = Utilities.parseDateFromString(m_notification.getCreatedAt());			
				m_tvCreatedAt.setText(Utilities.convertDateToTimeSince(date));
			} catch (ParseException e) {				
				e.printStackTrace();
			}			
			
			LBLook look = notification.getLook();
			
			if(look != null) {
				// Reset to VISIBLE because a recycled row may last have been bound to a
				// notification without a look, which hid it with GONE.
				m_ivLook.setVisibility(View.VISIBLE);				
				
				final String sPhotoURL = look.getPhotoSmallURL();
				
				// The thumbnail tag is the small photo URL, set only on success, so the same look
				// is not refetched when rebound; it is cleared with the image.
				if(m_ivLook.getTag() == null || !m_ivLook.getTag().equals(sPhotoURL)) {
					m_ivLook.setImageDrawable(null);
					m_ivLook.setTag(null);
					// Unlike the avatar, displayImage is bound to m_ivLook, so the loader itself
					// drops an older request when the view is given a new URL.
					ImageLoader.getInstance().displayImage(sPhotoURL, m_ivLook, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							if(loadedImage != null && m_ivLook != null) {
								m_ivLook.setTag(sPhotoURL);
								FadeInBitmapDisplayer.animate(view, 500);
								m_ivLook.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										pushShowScreenFragment();
									}
								});
							}
						}});
				}					
			} else
				m_ivLook.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when the avatar tag equals the current first user's photo URL; a null tag
	 * or a null first user gives false. It relies on m_notification already holding the
	 * notification being bound.
	 */
	private boolean hasUserPhotoLoaded() {
		String sTag = (String)m_ivUserPhoto.getWrappedView().getTag();
		
		return sTag != null && m_notification.getFirstUser() != null && sTag.equals(m_notification.getFirstUser().getUserPhotoURL());
	}
	
	/**
	 * isShown stops a push from a row that is hidden or detached. The context is cast to
	 * FragmentActivity. commitAllowingStateLoss lets the transaction run even after state was
	 * saved, but then it is not restored.
	 */
	private void pushUserFragment() {
		if(isShown() && m_notification != null && m_notification.getFirstUser() != null) {
			
			UserFragment frag = new UserFragment();
			frag.setUserID(m_notification.getFirstUser().getUserID());
			frag.setUserName(m_notification.getFirstUser().getFirstName());
			
				
				((FragmentActivity)getContext()).getSupportFragmentManager().beginTransaction()
					.replace(R.id.lMainContent, frag)
					.addToBackStack(null)
					.commitAllowingStateLoss();
		}	
	}
	
	/**
	 * Same transaction as pushUserFragment, opening the look screen for the current notification.
	 */
	private void pushShowScreenFragment() {
		if(isShown()) {
			ShowScreenFragment frag = new ShowScreenFragment();

			frag.setLook(m_notification.getLook());
			
			((FragmentActivity)getContext()).getSupportFragmentManager().beginTransaction()
				.replace(R.id.lMainContent, frag)
				.addToBackStack(null)
				.commitAllowingStateLoss();
		}
	}
}
