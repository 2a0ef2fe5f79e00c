/*
 * Shows one user as a row with a round photo, name, byline and a fan button that follows or
 * unfollows that user. Every constructor runs initViews, which inflates the layout and wires the
 * two click handlers. setUser must be called before any click or photo check, since those read
 * m_user. setUser binds the user and reloads the photo only when the photo view's tag does not
 * already hold that user's photo URL. A fan tap sends POST or DELETE to the same URL, swapping the
 * button for a spinner. FanUserResponseHandler then restores the button and updates the session's
 * fan list and icon from the status the server returns.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTab extends RelativeLayout {


	// User photo
	private ImageViewAware m_ivUserPhoto		 = null;
	
	// User name
	private TextView m_tvUserName				 = null;
	
	// Text label
	private TextView m_tvText					 = null;

	// Fan user button
	private ImageButton m_btnFanUser			 = null;
	
	// Fan user progress animation
	private ProgressBar m_vFanUserProgress		 = null;
	
	// User
	private LBUser m_user						 = null;
	
	// Current screen
	private String m_sScreen					 = null;
	

    public UserTab(Context context) {
        super(context);
        initViews(context);
    }

    public UserTab(Context context, AttributeSet attrs) {
        super(context, attrs);       
        initViews(context);
    }

    public UserTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    
    /**
     * Inflating with this as root and attachToRoot true puts the layout's children inside this
     * view, so the findViewById calls below find them.
     */
    private void initViews(Context context) {
    	
    	LayoutInflater.from(context).inflate(R.layout.tab_user, this, true); 
    	    	
    	m_ivUserPhoto = new ImageViewAware((ImageView) findViewById(R.id.ivUserTabPhoto));
		m_tvUserName = (TextView) findViewById(R.id.tvUserTabName);
		m_tvText = (TextView) findViewById(R.id.tvUserTabText);
		m_btnFanUser = (ImageButton) findViewById(R.id.btnUserTabFan);
		m_vFanUserProgress = (ProgressBar) findViewById(R.id.vUserTabFanProgress);
		m_tvUserName.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());

		// If the user photo was clicked, push the user fragment
		m_ivUserPhoto.getWrappedView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pushUserFragment();
			}
		});
		
		// If the fan user button was clicked, toggle the fan state for that user
		m_btnFanUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onFanUser();
			}
		});
    }
    
    
    /**
     * Rebinding to the same photo URL keeps the drawn photo; otherwise the photo is cleared. With
     * bLoadUserPhoto false it stays blank until a later call passes true. user must not be null,
     * since its URL, name and byline are read.
     */
    public void setUser(LBUser user, String sScreen, boolean bLoadUserPhoto) {

    	m_user = user;
    	
		if (!hasUserPhotoLoaded()) {
			m_ivUserPhoto.setImageDrawable(null);
			m_ivUserPhoto.getWrappedView().setTag(null);
			
			if(bLoadUserPhoto) {
				// The tag is set only when a usable bitmap arrives, so a failed or recycled load
				// leaves the photo marked as not loaded and the next setUser tries again. A tab
				// rebound to another user meanwhile keeps that user's photo.
				final String sURL = m_user.getUserPhotoURL();
				// A square target of the header dimension lets the loader decode the bitmap near
				// the size it is drawn at rather than at full resolution.
				int nUserPhotoSize = (int) LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size); 
				ImageSize targetSize = new ImageSize(nUserPhotoSize, nUserPhotoSize);		
				ImageLoader.getInstance().loadImage(sURL, targetSize, new SimpleImageLoadingListener() {
					@Override
				 	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						if (loadedImage != null && !loadedImage.isRecycled() && m_user == user) {
							m_ivUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));			
							m_ivUserPhoto.getWrappedView().setTag(sURL);
						}
				 	}

				});

			}
		}


		m_tvUserName.setText(user.getName());
		m_tvText.setText(user.getByLine());
		
		// A logged-out session always gets the fan icon; otherwise the icon follows the session
		// user's fan list.
		if (LBSession.getSession().isLoggedIn() && LBSession.getSession().getUser().hasUserFanned(user.getUserID())) {
			m_btnFanUser.setBackgroundResource(R.drawable.btn_icon_following);
		}
		else{
			m_btnFanUser.setBackgroundResource(R.drawable.btn_icon_fan);
		}

		

		m_sScreen = sScreen;
    }
    
	
	/**
	 * Example: a tab showing user A has tag A's URL; after m_user becomes B, the tag no longer
	 * matches, so this returns false and setUser clears and reloads. A null tag always gives
	 * false.
	 */
	private boolean hasUserPhotoLoaded() {
		String sTag = (String) m_ivUserPhoto.getWrappedView().getTag();
		return (sTag != null && sTag.equals(m_user.getUserPhotoURL()));
	}
	
	
	private void pushUserFragment() {
		    
    	// Taps on a tab that is not on screen are ignored. The cast requires the view to be
    	// created with a FragmentActivity context, whose lMainContent container the new fragment
    	// replaces.
    	if (isShown() && m_user != null) {
    		UserFragment frag = new UserFragment(); 
    		frag.setUserID(m_user.getUserID());
    		frag.setUserName(m_user.getFirstName());
    		
			((FragmentActivity) getContext())
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.lMainContent, frag)
    	    	.addToBackStack(null)
    	    	.commitAllowingStateLoss();
    	}
	}
	
	
	private void onFanUser() {
		
		if (m_user != null) {
			String sUserID = m_user.getUserID();
			
			// Nothing is sent unless checkLogin returns true.
			if (LBSession.getSession().checkLogin(getContext())){
				
				// Make sure we are not fanning ourselves.
				if (sUserID.equals(LBSession.getSession().getUser().getUserID())){
					Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_fan_self));
					return;
				}
				
				// Hiding the button while the request runs blocks a second tap; each response
				// handler branch that runs while shown makes it visible again.
				m_btnFanUser.setVisibility(INVISIBLE);
				m_vFanUserProgress.setVisibility(VISIBLE);
				
				String sURL = String.format(Utilities.getStringFromResource(R.string.api_fan_user), sUserID);
				// The same URL serves both actions: DELETE when the session already fans this
				// user, POST otherwise.
				if (LBSession.getSession().getUser().hasUserFanned(sUserID)) {
					
					LBClient.delete(getContext(), sURL, new FanUserResponseHandler());
				}
				else {
					
					LBClient.post(sURL, null, new FanUserResponseHandler());
				}
			}
		}
	}
	
	
	/**
	 * Runs when the server reports the fanned status; an empty or null user ID skips both the
	 * session update and the analytics event.
	 */
	private void handleFanUser() {

		if (m_user != null) {
			String sUserID = m_user.getUserID();
			
			if (sUserID != null && sUserID.length() > 0) {
				LBSession.getSession().getUser().fanUser(sUserID);
				m_btnFanUser.setBackgroundResource(R.drawable.btn_icon_following);
							
				// Send event to Google Analytics
		        EasyTracker tracker = EasyTracker.getInstance(getContext());
				if (tracker != null) {
	
		            tracker.send(MapBuilder
		                .createEvent(
		                		Utilities.getStringFromResource(R.string.ga_event_category_fan),
				                m_sScreen, // Event action (required)
				                null,   // Event label                            
				                null)   // Event value                          
				                
				                 .build()
				            ); 
				}
			}
		}
	}
	
	/**
	 * Counterpart for any other status: removes the user from the session's fan list and restores
	 * the fan icon.
	 */
	private void handleUnfanUser() {
		
		if (m_user != null) {
			LBSession.getSession().getUser().unfanUser(m_user.getUserID());
			m_btnFanUser.setBackgroundResource(R.drawable.btn_icon_fan);
		}
	}
	
	
	/**
	 * Both callbacks do nothing when the tab is no longer shown.
	 */
	private class FanUserResponseHandler extends LBHttpResponseHandler {
		
		@Override
		public void onSuccess (int statusCode, Header[] headers, JSONObject jsonObj) {
		
			if (isShown()) {
				try {
					m_vFanUserProgress.setVisibility(INVISIBLE);
					m_btnFanUser.setVisibility(VISIBLE);
					String sStatus = jsonObj.getString(Utilities.getStringFromResource(R.string.response_key_status));
					// Only the exact fanned status counts as fanned; any other string is treated
					// as unfanned.
					if (sStatus.equals(Utilities.getStringFromResource(R.string.status_fanned))) {
						handleFanUser();
					}
					else {
						handleUnfanUser();
					}
				} catch (JSONException e) {
					Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_fan_user));
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure (int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) {
			
			if (isShown()) {
				m_vFanUserProgress.setVisibility(INVISIBLE);
				m_btnFanUser.setVisibility(VISIBLE);
				
				switch (statusCode) {
					// A 401 ends the local session and runs the login check again; any other
					// failure code only shows an error message.
					case HttpStatus.SC_UNAUTHORIZED:
						LBSession.getSession().logout(false);
						LBSession.getSession().checkLogin(UserTab.this.getContext());
						break;
					default:
						Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_fan_user));
						break;
				}
			}
		}
	}
}
