/*
 * Shows one user's profile and lets the viewer fan, message, share or browse that user. The host
 * must call setUser before the fragment starts, and setAsViewingSelf before its view is built,
 * because onCreateView and onStart read those fields. onCreateView binds the views and makes the
 * toolbar transparent, and onStart fills them from the stored user through setData. The fan button
 * and the options dialog both lead to onFanUser, which sends a POST or DELETE.
 * FanUserResponseHandler then reads the server's status and updates both the session user and the
 * button icon.
 */
package com.beltafen.lookbook.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.LBTextView;
import com.beltafen.lookbook.components.RoundedAvatarDrawable;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.LinkMovementCheckerMethod;
import com.beltafen.lookbook.util.Utilities;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends LBFragment {
	
	/**
	 * Set only by setUser; passed to the collections screen so it can load this user's
	 * collections.
	 */
	private String 		m_sUserID;
	/**
	 * Kept as a field so the dialog listener can map the tapped position back to its label;
	 * refilled each time the dialog opens.
	 */
	private String[]	m_szUserOptions;
	private String[] 	m_szShareOptions;
	
	/**
	 * Same drawable instance is given to the action bar, so changing its alpha here changes the
	 * toolbar; 0 while this screen is shown, 255 after onStop.
	 */
	private Drawable 	m_dToolbarBackground = null;
	private ImageView	m_ivCoverPhoto = null;
	private ImageView	m_ivUserPhoto = null;
	private ImageView	m_ivBackBtn = null;
	private ImageView	m_ivFanUserBtn = null;
	private ProgressBar m_vFanUserProgress = null;
	private TextView	m_tvUserName = null;
	private TextView	m_tvLocation = null;
	private TextView	m_tvByLine = null;
	private View 		m_vAboutDivider = null;
	private TextView	m_tvAbout = null;
	private TextView	m_tvLBLink = null;
	private TableRow	m_trBlog = null;
	private TextView	m_tvBlog = null;
	private TableRow	m_trSite = null;
	private TextView	m_tvSite = null;
	private TableRow	m_trInstagram = null;
	private ImageView	m_ivInstagramLogo = null;
	private TextView	m_tvInstagram = null;
	
	/**
	 * Read only in onCreateView, so setting it after the view exists has no effect until the view
	 * is rebuilt.
	 */
	private boolean		m_bViewingSelf = false;
	/**
	 * Null until setUser is called; most handlers check it before doing anything.
	 */
	private LBUser		m_user = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this the menu callbacks below would never be invoked for this fragment.
	    setHasOptionsMenu(true);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    // Adds one entry, whose key and value both come from string resources, before the
	    // superclass writes its own state.
	    outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), 
	    				   Utilities.getStringFromResource(R.string.save_state_bug_fix_val)	);
	    
	    super.onSaveInstanceState(outState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// Update Title
		setTitle("");
		
		// Update Toolbar Background
		m_dToolbarBackground = getResources().getDrawable(R.drawable.bg_lb_stream_toolbar);
		// Alpha is set after the drawable is installed, so the toolbar starts fully transparent
		// over the cover photo.
		getSupportActionBar().setBackgroundDrawable(m_dToolbarBackground);
		m_dToolbarBackground.setAlpha(0);
		
		// Get Views
		View v = inflater.inflate(R.layout.user_info, container, false);
		m_ivCoverPhoto = (ImageView) v.findViewById(R.id.ivUserInfoCoverPhoto);
		m_ivUserPhoto = (ImageView) v.findViewById(R.id.ivUserInfoPhoto);
		m_ivBackBtn = (ImageView) v.findViewById(R.id.ivUserInfoBackBtn);
		m_ivFanUserBtn = (ImageView) v.findViewById(R.id.ivUserInfoFanBtn);
		m_vFanUserProgress = (ProgressBar) v.findViewById(R.id.vUserInfoFanProgress);
		m_tvUserName = (TextView) v.findViewById(R.id.tvUserInfoName);
		m_tvLocation = (TextView) v.findViewById(R.id.tvUserInfoLocation);
		m_tvByLine = (TextView) v.findViewById(R.id.tvUserInfoByLine);
		m_vAboutDivider = v.findViewById(R.id.vUserInfoAboutMeDivider);
		m_tvAbout = (TextView) v.findViewById(R.id.tvUserInfoAboutMe);
		m_tvLBLink = (TextView) v.findViewById(R.id.tvUserInfoLBLink);
		m_trBlog = (TableRow) v.findViewById(R.id.trUserInfoBlog);
		m_tvBlog = (TextView) v.findViewById(R.id.tvUserInfoBlog);
		m_trSite = (TableRow) v.findViewById(R.id.trUserInfoSite);
		m_tvSite = (TextView) v.findViewById(R.id.tvUserInfoSite);
		m_trInstagram = (TableRow) v.findViewById(R.id.trUserInfoInstagram);
		m_ivInstagramLogo = (ImageView) v.findViewById(R.id.ivUserInfoInstagramLbl);
		m_tvInstagram = (TextView) v.findViewById(R.id.tvUserInfoInstagram);
		
		// These three label views are cast to the app's own text view type so setAsBold can be
		// called; the layout must declare them as that type or the cast throws.
		LBTextView lbv = (LBTextView) v.findViewById(R.id.tvUserInfoLBLinkLbl);
		lbv.setAsBold();
		lbv = (LBTextView) v.findViewById(R.id.tvUserInfoBlogLbl);
		lbv.setAsBold();
		lbv = (LBTextView) v.findViewById(R.id.tvUserInfoSiteLbl);
		lbv.setAsBold();
		
		// Instagram Logo Alpha
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
		m_ivInstagramLogo.setAlpha(.65f);
		
		// Add Listeners
		m_ivBackBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The guard skips the pop when the fragment is hidden or detached, where the
				// fragment manager call could act on the wrong stack.
				if(isVisible()){
					// Simply Pop Back Stack
				    getFragmentManager().popBackStackImmediate();
				}
			}
		});
		
		// Taps go through the same path as the "fan" entry in the options dialog.
		m_ivFanUserBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				onFanUser();
			}	
		});
		
		// Make Adjustments if Viewing Self
		if(m_bViewingSelf){
			// Remove Fan User Button
			m_ivFanUserBtn.setVisibility(View.GONE);
		}
		
		return v;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    
	    // Inflate Menu
	    inflater.inflate(R.menu.user, menu);
	    
	    // Remove Edit Menu Item
	    menu.removeItem(R.id.miUserEdit);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean bReturn = true;
	    
	    switch (item.getItemId()){
	        case R.id.miUserOptions:
	        	onOptions();
	        	break;
	        default:
	            // Any other item id falls through to the superclass, and its return value is
	            // passed back unchanged.
	            bReturn = super.onOptionsItemSelected(item);
	            break;
	    }

	    return bReturn;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Screen tracking runs on every start, so returning to this screen from the back stack is
		// counted again.
		Utilities.trackScreen(getActivity(), R.string.ga_screen_user_info);

		// setData runs on every start, not once, so views are refilled after the user comes back
		// from another fragment; with no user set, the layout's defaults remain.
		if(m_user != null){
			setData();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		
		// Set Toolbar Background Back
		m_dToolbarBackground.setAlpha(255);
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		
		// Destroy Class Resources
		m_dToolbarBackground = null;
		// Clearing these references lets the asynchronous image callbacks in setData detect that
		// the view is gone and skip their update.
		m_ivCoverPhoto = null;
		m_ivUserPhoto = null;
		m_ivBackBtn = null;
		m_ivFanUserBtn = null;
		m_vFanUserProgress = null;
		m_tvUserName = null;
		m_tvLocation = null;
		m_tvByLine = null;
		m_vAboutDivider = null;
		m_tvAbout = null;
		m_tvLBLink = null;
		m_trBlog = null;
		m_tvBlog = null;
		m_trSite = null;
		m_tvSite = null;
		m_trInstagram = null;
		m_tvInstagram = null;
	}
	
	/**
	 * Only stores the user and its ID. The views are filled in onStart, not here.
	 */
	public void setUser(LBUser user){
		m_user = user;
		// Calls a method on the argument, so passing null throws here.
		m_sUserID = user.getUserID();
	}
	
	/**
	 * Must be called before onCreateView to hide the fan button.
	 */
	public void setAsViewingSelf(){
		m_bViewingSelf = true;
	}

	/*
	 * Method to Set User Data on Screen
	 */
	private void setData(){
		// Get User Photo
		if(m_ivUserPhoto != null){
			// Clears any earlier avatar so the previous image does not show while the new one
			// loads.
			m_ivUserPhoto.setImageDrawable(null);
			String sUserPhotoURL = m_user.getUserPhotoURL();
			// The pixel dimension is truncated by the int cast, for example 96.7 becomes 96, and
			// is used for both sides of a square target size.
			int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
			ImageSize size = new ImageSize(nUserPhotoSize, nUserPhotoSize);
			ImageLoader.getInstance().loadImage(sUserPhotoURL, 
												size,
												new SimpleImageLoadingListener() {
													@Override
													public void onLoadingComplete(String imageUri, View view,
						                                  Bitmap loadedImage) {
														// Only a live bitmap is wrapped in the rounded
														// drawable; a null or recycled result leaves the
														// avatar empty.
														if(loadedImage != null && !loadedImage.isRecycled()){
															Drawable d = new RoundedAvatarDrawable(loadedImage);
															// The view may have been destroyed while the image
															// loaded, in which case the field is null and the
															// result is dropped.
															if(m_ivUserPhoto != null){
																m_ivUserPhoto.setImageDrawable(d);
															}		
														}
					                                }
												});
		}
		
		// Get Cover Photo
		String sCoverPhotoURL = m_user.getLatestLookURL();
		// No request is made for a null or empty URL, so the cover keeps whatever image the layout
		// gives it.
		if(sCoverPhotoURL != null && sCoverPhotoURL.length() > 0){
			// Load Image Off-Thread
			ImageLoader.getInstance().loadImage(sCoverPhotoURL, 
												new SimpleImageLoadingListener() {
													@Override
													public void onLoadingComplete(String imageUri, View view,
						                                  Bitmap loadedImage) {
														// Same destroyed-view check as for the avatar; the
														// full decoded bitmap is shown with no target size.
														if(m_ivCoverPhoto != null){
															m_ivCoverPhoto.setImageBitmap(loadedImage);
														}
					                                }
												});
		}
				
		// Check if User is Fanned Appropriately
		if(LBSession.getSession().isLoggedIn() && LBSession.getSession().getUser().hasUserFanned(m_user.getUserID())){
			m_ivFanUserBtn.setImageResource(R.drawable.btn_icon_following_large);
		}
		else{
			m_ivFanUserBtn.setImageResource(R.drawable.btn_icon_fan_large);
		}
				
		// Set Name
		m_tvUserName.setText(m_user.getFirstName() + " " + m_user.getLastName());
		
		// Set Location
		String sLocation = m_user.getLocation();
		// Calls length() without a null check, so the user model must return an empty string, not
		// null, when there is no location.
		if(sLocation.length() > 0){
			m_tvLocation.setText(sLocation);
			m_tvLocation.setVisibility(View.VISIBLE);
		}
		else{
			m_tvLocation.setVisibility(View.GONE);
		}
				
		// Set By Line
		m_tvByLine.setText(m_user.getByLine());
		
		// Set About Me
		String sAbout = m_user.getAbout();
		// About text is parsed as HTML so its links render, and the movement method makes those
		// links respond to taps.
		if(sAbout != null && sAbout.length() > 0){
			m_vAboutDivider.setVisibility(View.VISIBLE);
			m_tvAbout.setVisibility(View.VISIBLE);
			m_tvAbout.setText(Html.fromHtml(sAbout));
			m_tvAbout.setMovementMethod(LinkMovementCheckerMethod.getInstance());
		}
		else{
			m_tvAbout.setVisibility(View.GONE);
			m_vAboutDivider.setVisibility(View.GONE);
		}

		// Set LB Link
		m_tvLBLink.setText("http://fashionsite.example/" + m_user.getUsername());
				
		// Set Blog
		String sBlog = m_user.getBlogURL();
		// Blog, site and Instagram follow one rule: a non-empty value fills the text, and an empty
		// one hides the whole table row, label included. Each getter must return non-null.
		if(sBlog.length() > 0){
			m_tvBlog.setText(sBlog);
		}
		else{
			m_trBlog.setVisibility(View.GONE);
		}
				
		// Set Site
		String sSite = m_user.getWebsiteURL();
		if(sSite.length() > 0){
			m_tvSite.setText(sSite);
		}
		else{
			m_trSite.setVisibility(View.GONE);
		}
				
		// Set Instagram
		String sInstagram = m_user.getInstagram();
		if(sInstagram.length() > 0){
			m_tvInstagram.setText(sInstagram);
		}
		else{
			m_trInstagram.setVisibility(View.GONE);
		}
	}
	
	/*
	 * Handle for Fan User Button
	 */
	private void onFanUser(){
		if(m_user != null){
			String sUserID = m_user.getUserID();
			// Continues only when checkLogin reports a logged-in session; otherwise nothing
			// changes on screen.
			if(LBSession.getSession().checkLogin(getActivity())){
				// The button is swapped for a spinner until the response handler swaps them back,
				// which blocks repeat taps while the request runs.
				m_ivFanUserBtn.setVisibility(View.INVISIBLE);
				m_vFanUserProgress.setVisibility(View.VISIBLE);
				
		    	// Make API Call
		    	String sURL = String.format(Utilities.getStringFromResource(R.string.api_fan_user), sUserID);
		    	// The HTTP method depends on the local fanned set: DELETE if already fanned, POST
		    	// with no parameters otherwise. The final state still comes from the server's
		    	// reply.
		    	if(LBSession.getSession().getUser().hasUserFanned(sUserID)){
		    		LBClient.delete(getActivity(), sURL, new FanUserResponseHandler());
		    	}
		    	else{
		    		LBClient.post(sURL, null, new FanUserResponseHandler());
		    	}
			}
		}
	}
	
	/*
	 * Method to Handle Actual Fan User Logic
	 */
	private void handleFanUser(){
		if(m_user != null){
			String sUserID = m_user.getUserID();
			// An empty or null ID skips the whole update, so neither the session, the icon nor
			// analytics change.
			if(sUserID!=null && sUserID.length()>0){
				// Fan User
				LBSession.getSession().getUser().fanUser(sUserID);
				
				// Update UI
				m_ivFanUserBtn.setImageResource(R.drawable.btn_icon_following_large);
				
				// Send Fan User Event
				EasyTracker tracker = EasyTracker.getInstance(getActivity());
				if(tracker != null){
					// The event carries only a category and an action, both from resources, with
					// no label or value.
					tracker.send(MapBuilder.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_fan),
					        							getString(R.string.ga_event_action_fan_user_profile),
					        							null,
					        							null)
					        						.build());
				}
			}
		}		
	}
	
	/*
	 * Method to Handle Actual Unfan User Logic
	 */
	private void handleUnfanUser(){
		if(m_user != null){
			// Unfan User
			LBSession.getSession().getUser().unfanUser(m_user.getUserID());
					
			// Update UI
			m_ivFanUserBtn.setImageResource(R.drawable.btn_icon_fan_large);
		}
	}
	
	/*
	 * More Options Handler
	 */
	private void onOptions(){
		if(isVisible()){
			// Build Dialog of List of Options
	    	m_szUserOptions = LookbookApplication.getInstance().getResources().getStringArray(R.array.user_options);
	        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity()); 
	        dlgBuilder.setItems(m_szUserOptions, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dlg, int nPos) {
	            	// Launch Corresponding Class for Selected Option
	                String sSelectedOption = m_szUserOptions[nPos];
	                // Choices are matched by comparing label text with separate string resources.
	                // A label in the array that matches none of them does nothing, so the array
	                // and these strings must stay identical.
	                if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.user_options_view_collections)))
	                	onViewCollections();
	                else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.user_options_message_user)))
	                	onMessageUser();
	                else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.user_options_share_user)))
	                	onShareUser();
	                else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.user_options_fan_user)))
	                	onFanUser();
	            }});
	        
	    	// Set Title of Dialog and Show
	        AlertDialog dlgMoreOptions = dlgBuilder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_user_options)).create();
	    	// Tapping outside dismisses the dialog without choosing anything.
	    	dlgMoreOptions.setCanceledOnTouchOutside(true); // Tap out to get rid of dialog
	    	dlgMoreOptions.show();
	    	
	    	// Disable Cancel Button
	    	Button btnCancel = dlgMoreOptions.getButton(DialogInterface.BUTTON_NEGATIVE);
	    	btnCancel.setEnabled(false);
    	}
	}
	
	/*
	 * Method to Handle Share User Options
	 */
	private void onShareUser(){
		if(isVisible()){
			// Build Dialog of List of Options
			m_szShareOptions = LookbookApplication.getInstance().getResources().getStringArray(R.array.share_user_options);
	    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
	    	dlgBuilder.setItems(m_szShareOptions, new DialogInterface.OnClickListener() {
	    	   public void onClick(DialogInterface dlg, int nPos) {
	    		   // Launch Corresponding Class for Selected Option
	    		   String sSelectedOption = m_szShareOptions[nPos];
	               if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_facebook)))
	            	   onShareWithFacebook();
	               else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_email)))
	            	   onShareWithEmail();
	               else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_message)))
	            	   onMessage();
	           }});
	    	
	    	// Set Title of Dialog and Show
		    AlertDialog dlgMoreOptions = dlgBuilder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_share_user)).create();
	    	dlgMoreOptions.setCanceledOnTouchOutside(true); // Tap out to get rid of dialog
	    	dlgMoreOptions.show();
	    	
	    	// Disable Cancel Button
	    	Button btnCancel = dlgMoreOptions.getButton(DialogInterface.BUTTON_NEGATIVE);
	    	btnCancel.setEnabled(false);
    	}
	}
	
	/*
	 * Method to Handle Share with Facebook Logic
	 */
	private void onShareWithFacebook(){
		// Check Session Status
		if(LBSession.getSession().isLoggedIn() && LBSession.getSession().isLoggedInWithFacebook()){
			// Determine URL
			String sURL = Utilities.getStringFromResource(R.string.user_url) + m_user.getUserID();
			
			// Uses the native share dialog when the Facebook app supports it, and falls back to a
			// web feed dialog that uses the SDK's active session.
			if (FacebookDialog.canPresentShareDialog(LookbookApplication.getInstance(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)){
				FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(getActivity());
				builder.setName(m_user.getName());
				builder.setCaption(m_user.getByLine());
				builder.setPicture(m_user.getUserPhotoURL());
				builder.setLink(sURL);
				// Name, byline, avatar URL and the profile link built from the user ID fill the
				// native dialog.
				builder.setApplicationName("FASHIONSITE.EXAMPLE");
				FacebookDialog shareDialog = builder.build();
				shareDialog.present();
				
			}
			else {
			    // Fallback: publish the post using the Feed Dialog
				Bundle params = new Bundle();
			    params.putString("name", m_user.getName());
			    params.putString("caption", m_user.getByLine());
			    params.putString("description", m_user.getByLine());
			    params.putString("link", sURL);
			    params.putString("picture", m_user.getUserPhotoURL());

			    WebDialog feedDialog = (
			        new WebDialog.FeedDialogBuilder(getActivity(),
			            Session.getActiveSession(),
			            params))
			        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

			            @Override
			            public void onComplete(Bundle values,
			                FacebookException error) {
			                // Outcomes map as follows: no error with a post_id means posted; no
			                // error without one means the user cancelled; a cancel exception means
			                // the dialog was closed; any other error is reported as a failure.
			                if (error == null) {
			                    // Check whether the story was posted
			                    String postId = values.getString("post_id");
			                    if (postId != null) {
			                        Utilities.displayMsg("Posted story!");
			                    } else {
			                        // User clicked the Cancel button
			                        Utilities.displayMsg("Publish cancelled");
			                    }
			                } else if (error instanceof FacebookOperationCanceledException) {
			                    // User clicked the "x" button
			                    Utilities.displayMsg("Publish cancelled");
			                } else {
			                    // Generic, ex: network error
			                    Utilities.displayMsg("Error posting story");
			                }
			            }

			        })
			        .build();
			    feedDialog.show();
			}
		}
		else{
			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_not_logged_in_with_facebook));
		}
	}
	
	/*
	 * Method to Handle View User Collections Logic
	 */
	private void onViewCollections(){
		if(isVisible()){
			CollectionsFragment frag = new CollectionsFragment();
			// Passes the stored ID rather than the user object; the new fragment replaces this one
			// in the main content area and is added to the back stack, so Back returns here.
			frag.setUserID(m_sUserID);
			// commitAllowingStateLoss lets the transaction run even after state was saved, at the
			// cost of losing it if the activity is later restored.
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.lMainContent, frag).addToBackStack(null).commitAllowingStateLoss();
		}
	}
	
	/*
	 * Method to Handle Share on Email Logic
	 */
	private void onShareWithEmail(){
		// Unlike the other share paths, this one does not check visibility, only that a user is
		// set.
		if(m_user != null){		
			// Determine URL
			String sURL = Utilities.getStringFromResource(R.string.user_url) + m_user.getUserID();
			
			// The name heading and the avatar image are each wrapped in their own link to the
			// profile URL, which is the resource prefix plus the user ID.
			String sLinkStart = "<a href='"+sURL+"' style='border:none;margin:0 auto;'>";
			String sNameTag = "<h2 style='style='margin:0 0 0 0;padding:0;font-size:14px;'>"+m_user.getName()+"</h2>";
			String sByLineTag = "<p style='margin:-8px 0 12px 0;padding:0 0 8px 0;font-size:12px;font-weight:bold;'>"+m_user.getByLine()+"</p>";
			String sLinkStartAgain = "<a href='"+sURL+"' style='border:none;margin:0 auto;'>";
			String sImageTag = "<img src='"+m_user.getUserPhotoURL()+"' width='300' />";
			
			// The subject comes from a resource string; the body is an HTML page built from the
			// pieces above, followed by a fixed site footer.
			Utilities.sendEmail(getActivity(), 
								Utilities.getStringFromResource(R.string.email_subject_share_look), 
			        			"<html>" +
			        				"<head>" +
			        					"<meta content='width=device-width, user-scalable=no' name='viewport' />" +
			        				"</head>" +
			        				"<body style='margin:0 auto;" +
			        							 "font-family:helvetica,arial,sans-serif;" +
			        							 "color:#000;'>" +
			        					sLinkStart +
			        					sNameTag +
			        					"</a>" + 
			        					sByLineTag +
			        					sLinkStartAgain +
			        					sImageTag +
			        					"</a>" +
			        					"<h4 style='font-size:13px;'>" +
			        						"<a href=\"http://fashionsite.example\" style=color:black;text-decoration:none;'>http://FASHIONSITE.example</a>" +
			        					"</h4>" +
			        					"<p style='margin:-8px 0 11px 0;padding:0 0 8px 0;font-size:12px;'>Fashion inspiration from real people around the world.</p>" +
			        				"</body>" +
			        			"</html>");	
		}
	}
	
	/*
	 * Method to Handle Send Message Logic
	 */
	private void onMessage(){
		// Ensure that fragment is visible and user is set
		if(isVisible() && m_user != null){
			// Launch as Implicit Message Intent
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			// The message body is a resource string with the user ID appended; both the extra's
			// key and the MIME type come from resources.
			sendIntent.putExtra(Utilities.getStringFromResource(R.string.message_intent_sms_body_key), 
								Utilities.getStringFromResource(R.string.share_user_with_message_body) + m_user.getUserID());
			sendIntent.setType(Utilities.getStringFromResource(R.string.message_intent_msg_type));
			// startActivity throws when no installed app handles this intent, and that case is
			// shown to the user as a message instead.
			try{
				startActivity(sendIntent);
			}
			catch(ActivityNotFoundException e){
				Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_messaging_app));
			}
		}
	}
	
	/*
	 * Method to Handle Message User Logic
	 */
	private void onMessageUser(){
		// Ensure that fragment is visible and user is set
		if(isVisible() && m_user != null){
			// Create Message Thread Fragment
			MessageThreadFragment frag = new MessageThreadFragment();
			// Hands over the full user object, unlike the collections screen, which takes only the
			// ID.
			frag.setUser(m_user);
			
			// Replace Current Fragment
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.lMainContent, frag, null).addToBackStack(null).commitAllowingStateLoss();
		}
	}
	
	//-----------------------------------------------------------------------------------------
	// Classes
	//-----------------------------------------------------------------------------------------
	
	/*
	 * Response Handler for Fan User Action
	 */
	private class FanUserResponseHandler extends LBHttpResponseHandler{

		/**
		 * Shared by the POST and DELETE requests from onFanUser; the reply alone decides whether
		 * the user ends up fanned or unfanned.
		 */
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
			// When the fragment is not visible, the response is dropped entirely: the spinner
			// stays and the session user is not updated.
			if(isVisible()){
	    		try{
	    			// Revert UI
	    			m_vFanUserProgress.setVisibility(View.INVISIBLE);
	    			m_ivFanUserBtn.setVisibility(View.VISIBLE);
	    			
	    			// Determine Response
	    			String sStatus = jsonObj.getString(Utilities.getStringFromResource(R.string.response_key_status));
	    			// Only an exact match with the "fanned" status string counts as fanned; any
	    			// other status value is treated as unfanned.
	    			if(sStatus.equals(Utilities.getStringFromResource(R.string.status_fanned))){
	    				handleFanUser();
	    			}
	    			else{
		    			handleUnfanUser();
	    			}
	    		}
	    		catch(JSONException e){
	    			// Generic Error Message
	    			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_fan_user));
	    			e.printStackTrace();
	    		}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable e, JSONObject jsonObj) {		
			// Same visibility rule as onSuccess: a failure that arrives while hidden changes
			// nothing.
			if(isVisible()){
				// Revert UI
    			m_vFanUserProgress.setVisibility(View.INVISIBLE);
    			m_ivFanUserBtn.setVisibility(View.VISIBLE);
    			
    			// Handle Based on Status Code
    			switch(statusCode){
    				// If Session is No Longer Valid, Log Out and Prompt a New Login
					case HttpStatus.SC_UNAUTHORIZED:
						// An unauthorized reply ends the local session, then the login check runs
						// again so the user is prompted to sign in; every other status shows the
						// generic fan error.
						LBSession.getSession().logout(false);
						LBSession.getSession().checkLogin(UserInfoFragment.this.getActivity());
						break;
					default:
		    			// Generic Error Message
		    			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_fan_user));
						break;
				}
			}
		}
	}
}
