package com.beltafen.lookbook.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.CommentTab;
import com.beltafen.lookbook.components.ExpandableLayout;
import com.beltafen.lookbook.components.LBLookView;
import com.beltafen.lookbook.components.LBTouchableImageView;
import com.beltafen.lookbook.components.RoundedAvatarDrawable;
import com.beltafen.lookbook.components.UserTab;
import com.beltafen.lookbook.model.LBComment;
import com.beltafen.lookbook.model.LBItem;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * A fragment representing the details for a single {@link LBLook}.
 * </p>
 */
public class ShowScreenFragment extends LBFragment
{
	//{{{ ShowScreenFragment variables
	// Standard view references used to display details about the looke
	private LBLookView m_vLook = null;
	private UserTab m_vUser = null;
	private ExpandableLayout m_lItems = null;
	private View m_vTagsListDivider = null;
	private RelativeLayout m_lComments = null;
	private RelativeLayout m_lCommentsTab = null;
	private CommentTab m_vLatestComment = null;
	private RelativeLayout m_lNoComments = null;
	private ImageViewAware m_ivNoCommentsUserPhoto = null;
	
	// ProgressDialog shown when deleting a look
	private ProgressDialog m_dlgDeleteProgress = null;
	
	// The ID of the look to display the details of.
	private String m_sLookID;
	
	// Holds the data represented by this fragment
	private LBLook m_look = null;
	
	// Indicates whether the details loaded in this fragment should include
	// tags already visible
	private boolean m_bInitWithTags = false;
	
	// Indicates whether this fragment is displaying a look created by the 
	// user viewing it
	private boolean m_bCreatedByUser = false;
	
	// Array of strings containing options a user could select in the set
	// of share options 
	private String[] m_szShareOptions;
	
	// Interface used to notify interested parties that a look was deleted
	private OnLookDeletedListener m_listenerLookDeleted;
	
	//}}}
	
	//{{{ Standard fragment overrides: onAttach(), onCreate(), onCreateView(),
	//					onSaveInstanceState(), onCreateOptionsMenu(), 
	//					onOptionsItemSelected(), onStart(), onPause(), 
	//					onDestroyView()
	
	/**
	 * Called when a fragment is first associated with an activity.
	 * 
	 * @param activity - Reference to the activity this fragment was attached to
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The hosting activity must implement OnLookDeletedListener. Checking at attach time
			// fails fast, rather than when a delete completes.
			m_listenerLookDeleted = (OnLookDeletedListener) activity;
		}
		catch(ClassCastException ex)
		{
			// The exception is rethrown with the activity's name so the misconfigured host can be
			// identified.
			throw new ClassCastException(activity.toString() + " must implement OnLookDeletedListener");
		}
	}
	
	/**
	 * Called when the fragment is created.
	 * 
	 * @param savedInstanceState State of fragment if re-created from a previous state;
	 * 							 Null if created from scratch
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Needed so onCreateOptionsMenu() is called and the edit and share entries appear.
		this.setHasOptionsMenu(true);
	}
	
	/**
	 * Called when the state of this fragment is being saved.
	 * 
	 * @param outState - Bundle the state is saved into
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Make sure the saved state is never empty
		outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), 
						   Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
		
		// The extra key is written before the superclass call so the bundle is never empty when
		// saved.
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Called when creating the views associated with this fragment.
	 * 
	 * @param inflater - Used to inflate the layout used with this fragment
	 * @param container - Root view that this fragment is attached to
	 * @param savedInstanceState - Contains data previously saved 
	 * 
	 * @return Root view associated with the views for this fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.show_screen, container, false);
		
		// Grab the references for the views
		m_vLook = (LBLookView) v.findViewById(R.id.vShowScreenLook);
		m_vUser = (UserTab) v.findViewById(R.id.vShowScreenUserTab);
		m_lItems = (ExpandableLayout) v.findViewById(R.id.lShowScreenTagsList);
		m_vTagsListDivider = v.findViewById(R.id.vShowScreenTagsListDivider);
		m_lComments = (RelativeLayout) v.findViewById(R.id.lShowScreenComments);	
		m_lCommentsTab = (RelativeLayout) v.findViewById(R.id.lShowScreenCommentsTab);
		m_vLatestComment = (CommentTab) v.findViewById(R.id.vLShowScreenLatestComment);
		m_lNoComments = (RelativeLayout) v.findViewById(R.id.lShowScreenNoComments);
		m_ivNoCommentsUserPhoto = new ImageViewAware((ImageView) v.findViewById(R.id.ivShowScreenNoCommentsUserPhoto));
		
		// Standardize the fonts used by the header in this fragment
		((TextView) v.findViewById(R.id.tvShowScreenCommentsHeader)).setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		((TextView) v.findViewById(R.id.tvShowScreenNoCommentsHeader)).setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		
		// Set the listeners so the screen reacts appropriately to the user's input
		m_vLook.setImageOnDoubleTapListener(new LBTouchableImageView.OnDoubleTapListener()
		{
			@Override
			public void onDoubleTap()
			{
				Utilities.onZoomImage(getActivity(), m_look, m_vLook.getDrawable());
			}
		});
		
		m_vLook.setOnStateChangedListener(new LBLookView.TagsStateListener()
		{
			@Override
			public void onTagsVisibilityChanged(boolean bIsContentVisible)
			{
				// The look view and the items list each report their visibility changes to the
				// other. Each side calls only the other's expand/collapse or show/hide, so tapping
				// either one keeps the tags overlay and the item list in step.
				if(bIsContentVisible)
					m_lItems.expandContent();
				else
					m_lItems.collapseContent();
			}
		});
		
		m_lItems.setOnStateChangedListener(new ExpandableLayout.ExpandableLayoutStateListener()
		{
			@Override
			public void onContentVisibilityChanged(boolean bIsContentVisible)
			{
				if(bIsContentVisible)
					m_vLook.onTags();
				else
					m_vLook.onHideTags();
			}
		});
		
		m_lCommentsTab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// m_look stays null until the details request succeeds, so taps before then are
				// ignored.
				if(m_look != null)
					pushCommentsFragment(String.valueOf(m_look.getID()));
			}
		});
		
		return v;
	}
	
	/**
	 * Called when the option menu for this fragment needs to be created.
	 * 
	 * @param menu - Reference to the root menu object
	 * @param inflater - Used to assist with the inflation of the options menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.show_screen, menu);
		
		// If the user doesn't own this look then don't include the edit option
		// since they don't own this look
		if(m_look == null || !(m_look.isOwnLook()))
			menu.findItem(R.id.miShowScreenEdit).setVisible(false);
	}
	
	/**
	 * Called when an item in the options menu has been selected.
	 * 
	 * @param item - Item selected from the menu
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bWasHandled = true;
		
		switch(item.getItemId())
		{
		case R.id.miShowScreenEdit:
			onEdit();
			break;
		case R.id.miShowScreenShare:
			onShareLook();
			break;
		default:
			bWasHandled = super.onOptionsItemSelected(item);
			break;
		}
		
		return(bWasHandled);
	}
	
	/**
	 * Called when the activity that is hosting this fragment starts.
	 */
	@Override
	public void onStart()
	{
		super.onStart();	
		
		Utilities.trackScreen(getActivity(), R.string.ga_screen_look_details);
		m_listenerVisible.onFragmentVisible(getString(R.string.fragment_show_screen));
		
		// If this fragment was created with a look ID then that 
		// means the look details still need to be loaded
		if(m_sLookID != null)
			LBClient.get(getActivity(), getString(R.string.api_look, m_sLookID), null, new GetLookDetailsResponseHandler());
		else if(m_look != null)	// Retrieve the comment information in real time
		{
			// This branch runs when a full look was handed in through setLook(). The cached look
			// is shown at once by setData(), and this request only refreshes the latest comment
			// when the reply arrives.
			LBClient.get(getActivity(), getString(R.string.api_look, String.valueOf(m_look.getID())), null, 
					 	 new VerifyDataResponseHandler());
			setData();
		}
	}
	
	/**
	 * Called when the hosting application is being paused.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Hide the delete progress dialog just in case it was showing
		if(m_dlgDeleteProgress != null && m_dlgDeleteProgress.isShowing())
		{
			m_dlgDeleteProgress.dismiss();
			// The reference is dropped after dismissing, so a later pause does not touch the dead
			// dialog.
			m_dlgDeleteProgress = null;
		}
	}
	
	/**
	 * Called when the view associated with this fragment is destroyed.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Stop tracking the views that make up the screen
		m_vLook = null;
		m_vUser = null;
		m_lItems = null;
		m_vTagsListDivider = null;
		m_lComments = null;
		m_lCommentsTab = null;
		m_vLatestComment = null;
		// m_ivNoCommentsUserPhoto is not cleared here, so an avatar load that completes late still
		// targets the old wrapper.
		m_lNoComments = null;
		
		// If the delete look progress dialog is still showing, clean it up
		if(m_dlgDeleteProgress != null && m_dlgDeleteProgress.isShowing())
			m_dlgDeleteProgress.dismiss();
	}
	
	//}}}
		
	//{{{ setLook(), setLookId(), initWithTags(), setData(), pushCommentsFragment(),
	//	  pushCollectionsFragment(), onShareLook(), onEdit(), onDelete(), 
	//	  handleDelete()
	
	/**
	 * Sets the look that is to be displayed by this fragment.
	 * 
	 * @param look - Look that is to be displayed by this fragment
	 */
	public void setLook(LBLook look)
	{
		m_look = look;
	}
	
	/**
	 * Sets the ID for the look that is to be displayed by this fragment.
	 * The retrieval of the look details from the backend will occur when
	 * this fragment is created.
	 * 
	 * @param sLookID - Look ID for the look that is to be displayed by this fragment
	 */
	public void setLookID(String sLookID)
	{
		m_sLookID = sLookID;
	}
	
	/**
	 * Sets if the look will be initially displayed with tags already visible.
	 * 
	 * @param bInitWithTags - Indicates whether the look details will
	 * 						  display tags immediately
	 */
	public void initWithTags(boolean bInitWithTags)
	{
		m_bInitWithTags = bInitWithTags;
	}
	
	/**
	 * Specifies whether the look being displayed by this fragment
	 * was posted by the user viewing this fragment.
	 * 
	 * @param bWasCreatedByUser - Indicates whether this fragment is displaying
	 * 							  a look created by the user viewing this fragment
	 */
	public void wasCreatedByUser(boolean bWasCreatedByUser)
	{
		m_bCreatedByUser = bWasCreatedByUser;
	}
	
	/**
	 * Sets up the look-specific information for this fragment,
	 * populating the various views with the appropriate data.
	 */
	private void setData()
	{
		if(m_look != null)
		{
			// Display data about the look, including 
			// title, items, user, etc.
			setTitle(m_look.getTitle());
			m_vUser.setUser(m_look.getUser(), getString(R.string.ga_event_action_fan_show_screen), true);
			m_lItems.setHeader(getString(R.string.lbl_item_list_header));
			
			ArrayList<LBItem> zItems = m_look.getItemsAsList();					
			
			// With no items, the whole list is hidden and the divider keeps its layout default.
			// With one or more items, the divider is hidden because the list header sits there
			// instead.
			if(zItems.size() > 0)
			{
				// Hide the divider between the title field and the items list
				m_vTagsListDivider.setVisibility(View.GONE);
				
				// Reset our reference to the items just to be safe
				m_lItems.removeAllContent();
				
				for(int i = 0; i < zItems.size(); i++)
				{
					final LBItem item = zItems.get(i);
									
					// Inflate the layout for the item
					View v = this.getActivity().getLayoutInflater().inflate(R.layout.tab_item, m_lItems, false);
					
					// Grab the references to various subviews used to display the root information of the item
					TextView tvIndex = (TextView) v.findViewById(R.id.tvItemTabIndex);
					TextView tvName = (TextView) v.findViewById(R.id.tvItemTabName);
					TextView tvBrand = (TextView) v.findViewById(R.id.tvItemTabBrand);
					ImageView ivArrow = (ImageView) v.findViewById(R.id.ivItemTabLinkIndicator);
					
					// Standardize the fonts used throughout the fragment
					tvIndex.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
					tvName.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
					
					// Set some of the subviews for the item.
					tvIndex.setVisibility(View.VISIBLE); // Show the index
					// The index is 1-based for display, so the first item shows "1".
					tvIndex.setText(String.valueOf(i + 1));
					tvName.setText(item.getName());
					
					String sBrand = item.getBrand();
					
					// If the brand is specified, then display it
					if(sBrand != null && sBrand.length() > 0)
					{
						tvBrand.setText(sBrand);
						tvBrand.setVisibility(View.VISIBLE);
					}
					
					// If the item has a URL, then show the link indicator and let the user open
					// a web browser with this item's page when they tap on it
					if(item.hasURL())
					{
						ivArrow.setVisibility(View.VISIBLE);
						
						v.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// If the item has a URL (preferably a skimlinks URL) then open the item
								// in a browser
								if(item.hasSkimlinksURL())
								{
									String sURL = item.getSkimlinksURL();
									
									// Add the protocol to the URL if it's missing
									if(!(sURL.startsWith("http://")) && !(sURL.startsWith("https://")))
										sURL = "http://" + sURL;
									
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(sURL));
									
									try
									{
										startActivity(i);
									}
									catch(ActivityNotFoundException ex)
									{
										Utilities.displayMsg("No activity found to view item");
									}
								}
								else if(item.hasURL())
								{
									String sURL = item.getURL();
									
									if(!(sURL.startsWith("http://")) && !(sURL.startsWith("https://")))
										sURL = "http://" + sURL;
									
									Intent i = new Intent(Intent.ACTION_VIEW);
									i.setData(Uri.parse(sURL));
									
									// Attempt to open an activity to view the item. If no applications
									// are available to do this, then display a message to the user
									try
									{
										startActivity(i);
									}
									catch(ActivityNotFoundException ex)
									{
										Utilities.displayMsg("No activity found to view item");
									}
								}
							}
						});
					}
					
					m_lItems.addContent(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
																		 LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				
				// Make tags visible to the user if desired
				if(m_bInitWithTags)
					m_lItems.expandContent();
			}
			else
				m_lItems.setVisibility(View.GONE);
			
			// Display the latest comment for this look if it has any comments. Otherwise hide
			// the comment section
			if(m_look.getCommentsAsList() != null && m_look.getCommentsAsList().size() > 0)
				m_vLatestComment.setData(m_look.getCommentsAsList().get(0), true);
			else
			{
				m_lComments.setVisibility(View.GONE);
				m_lNoComments.setVisibility(View.VISIBLE);
				// The previous avatar is cleared first. A guest therefore sees an empty
				// placeholder, and a signed-in user sees one until the asynchronous load
				// completes.
				m_ivNoCommentsUserPhoto.setImageDrawable(null);
				
				// Set the image of the user viewing this fragment in the view section
				// of the look. This will only made if the user is logged in.
				if(LBSession.getSession().isLoggedIn())
				{
					String sURL = LBSession.getSession().getUser().getUserPhotoURL();					
					int nUserPhotoSize = (int) LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
					ImageSize size = new ImageSize(nUserPhotoSize, nUserPhotoSize);
					
					ImageLoader.getInstance().loadImage(sURL, size, new SimpleImageLoadingListener()
					{
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
							// The loaded bitmap is used only if it is present and has not been
							// recycled, since wrapping a recycled bitmap in a drawable would fail
							// when drawn.
							if(loadedImage != null && !loadedImage.isRecycled())
								m_ivNoCommentsUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
						}
					});
				}
				
				m_lNoComments.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						pushCommentsFragment(String.valueOf(m_look.getID()));
					}
				});
			}
			
			// Grab the list of options that can be selected for a given look
			m_szShareOptions = LookbookApplication.getInstance().getResources().getStringArray(R.array.share_look_options);
				
			// Display the look
			m_vLook.setLook(m_look, getString(R.string.ga_screen_look_details));
			
			// If the user wants to initially see the tags as soon as possible then 
			// show them shortly after the look is done loading.
			if(m_bInitWithTags)
			{	
				// Disable the flag indicating the user wants to initially see the
				// tags since it is only intended to be applied once.
				m_bInitWithTags = false;
				
				m_vLook.setOnLookLoadedListener(new LBLookView.LookLoadedListener()
				{
					@Override
					public void onLookLoaded()
					{
						Handler handler = new Handler();
						
						// The 100 ms delay lets the freshly loaded bitmap settle before the tags
						// are overlaid. The null check covers a view destroyed during that delay,
						// because onDestroyView() clears m_vLook.
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if(m_vLook != null)
									m_vLook.onTags();
							}					
						}, 100);
					}
				});
			}
			
			m_vLook.loadLookBitmap(true);
		}
	}
	
	/**
	 * Pushes the comments view onto the backstack with a look ID specified.
	 * 
	 * @param sLookID - ID for the look the view is about to show
	 */
	private void pushCommentsFragment(String sLookID)
	{
		// If the fragment is still visible, then push it onto the
		// backstack so the user can start reading the comments
		if(isVisible())
		{
			CommentsFragment frag = new CommentsFragment();
			frag.setLookID(sLookID);
			
			FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
			FragmentTransaction trans = fragmentManager.beginTransaction();
			
			// commitAllowingStateLoss() lets the transaction go through even after state has been
			// saved. A tap arriving late would otherwise throw, and the cost is that the change
			// may be lost if the activity is recreated.
			trans.replace(R.id.lMainContent, frag).addToBackStack(null).commitAllowingStateLoss();
		}
	}
	
	/**
	 * Pushes the collections fragment onto the backstack if the
	 * user is logged in. Otherwise the logged-in dialog will be shown
	 * allowing the user to create an account.
	 */
	private void pushCollectionsFragment()
	{
		if(isVisible())
		{
			// checkLogin() decides whether the user may continue. When it returns false, nothing
			// is pushed here.
			if(LBSession.getSession().checkLogin(this.getActivity()))
			{
				// Present the collections fragment where the user can select a 
				// collection to send their look to or create a new one
				CollectionsFragment frag = new CollectionsFragment();
				frag.setUserID(LBSession.getSession().getUser().getUserID());
				frag.setLookToAdd(m_look);
				
				FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
				FragmentTransaction trans = fragmentManager.beginTransaction();
				
				trans.replace(R.id.lMainContent, frag, null).addToBackStack(null).commitAllowingStateLoss();
			}
		}
	}

	/**
	 * Called when the user wants to interact with an options menu for 
	 * a given look.
	 */
	private void onShareLook()
	{
		// m_vLook is null once the view has been destroyed. The share handlers below also rely on
		// its drawable.
		if(isVisible() && m_vLook != null)
		{
			// Display a dialog listing the options available for the look
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
			
			// Add an OnClickListener to the dialog so we actually know which option they
			// decided to go with.
			dlgBuilder.setItems(m_szShareOptions, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dlg, int nPos)
				{
					// The choice is matched by the option's text rather than its position, so the
					// order of the share_look_options array can change freely. However, each
					// string there must equal one of the resources compared below, or the tap does
					// nothing.
					String sSelectedOption = m_szShareOptions[nPos];
					
					// Zoom uses getString() while the other options use
					// Utilities.getStringFromResource(). Both read the same string resources.
					if(sSelectedOption.equals(getString(R.string.more_options_zoom_image)))
						Utilities.onZoomImage(getActivity(), m_look, m_vLook.getDrawable());
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_about)))
						Utilities.onAboutThisLook(getActivity(), m_look);
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_add_to_collection)))
						pushCollectionsFragment();
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_facebook)))
						Utilities.onShareWithFacebook(getActivity(), m_look);
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_twitter)))
						Utilities.onShareWithTwitter(getActivity(), m_vLook.getDrawable(), m_look);
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_tumblr)))
						Utilities.onShareWithTumblr(getActivity(), m_look);
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_pinterest)))
						Utilities.onShareWithPinterest(getActivity(), m_look);
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_save_image)))
						Utilities.onSaveImage(getActivity(), m_look, m_vLook);
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_email)))
						Utilities.onShareWithEmail(getActivity(), m_look);
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_message)))
						Utilities.onMessage(getActivity(), m_look);
					else if(sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_flag)))
						Utilities.onFlagLook(getActivity(), m_look);
				}		
			});
			
			AlertDialog dlgMoreOptions = dlgBuilder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_look_options)).create();
			dlgMoreOptions.setCanceledOnTouchOutside(true);
			dlgMoreOptions.show();
			
			// Disable the negative button since there won't be a cancel option
			Button btnNegative = dlgMoreOptions.getButton(Dialog.BUTTON_NEGATIVE);
			btnNegative.setEnabled(false);
		}
	}
	
	/**
	 * Called when the user wants to interact with an edit menu for 
	 * a given look.
	 */
	private void onEdit()
	{
		// Display the dialog which will allow the user to decide on the specifics
		// of how they want to modify their look
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
				
		// Add an OnClickListener to the dialog so we actually know which option they
		// decided to go with.
		final String[] szEditOptions = { "Delete" };
		
		// With only "Delete" in the list, any tap deletes the look, and the position is ignored.
		dlgBuilder.setItems(szEditOptions, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dlg, int nPosition)
			{
				// Delete is the only option
				onDelete();
			}		
		});
		
		AlertDialog dlgMoreOptions = dlgBuilder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_edit)).create();
		dlgMoreOptions.setCanceledOnTouchOutside(true);
		dlgMoreOptions.show();
		
		// Disable the negative button since there won't be a cancel option
		Button btnNegative = dlgMoreOptions.getButton(Dialog.BUTTON_NEGATIVE);
		btnNegative.setEnabled(false);
	}
	
	/**
	 * Deletes this fragment's look.
	 */
	private void onDelete()
	{
		// Show a dialog indicating that the look is getting deleted.
		m_dlgDeleteProgress = new ProgressDialog(this.getActivity());
		m_dlgDeleteProgress.setTitle(getString(R.string.dlg_title_delete_look));
		m_dlgDeleteProgress.setMessage(getString(R.string.dlg_msg_default_progress));
		m_dlgDeleteProgress.setCancelable(false);
		m_dlgDeleteProgress.setIndeterminate(true);
		m_dlgDeleteProgress.show();
		
		// Set up the request to delete the look. The only parameter required
		// is the look ID
		RequestParams params = new RequestParams();
		// The look ID is sent both as a POST parameter and inside the formatted URL.
		params.put(Utilities.getStringFromResource(R.string.delete_look_param_id), m_look.getID());
		
		// Retrieve the URL for the request and make the request
		String sURL = String.format(Utilities.getStringFromResource(R.string.api_delete_look), String.valueOf(m_look.getID()));
		// The progress dialog stays up, and cannot be cancelled, until a response handler
		// dismisses it or the fragment pauses or loses its view.
		LBClient.post(sURL, params, new DeleteLookResponseHandler());
	}
	
	/**
	 * Handles the response to the request to delete a look.
	 * 
	 * @param jsonObj JSON object representing the response to the delete request
	 */
	private void handleDelete(JSONObject jsonObj)
	{
		if(m_dlgDeleteProgress != null && m_dlgDeleteProgress.isShowing())
			m_dlgDeleteProgress.dismiss();
		
		try
		{
			// Check to make sure the deletion of the look was ok
			boolean bWasSuccess = jsonObj.getBoolean(Utilities.getStringFromResource(R.string.status_success));
						
			// A failure status, or a reply without it, shows the error and stops here, so the
			// fragment stays on screen.
			if(!bWasSuccess)
			{
				Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_delete_look));
				return;
			}
		}
		catch(JSONException ex)
		{
			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_delete_look));
			ex.printStackTrace();
			return;
		}
		
		// Remove this fragment immediately so the user can return to 
		// browsing
		if(isVisible())
		{
			// Remove this fragment immediately and notify the listener that
			// the look was deleted
			FragmentManager fragmentManager = getFragmentManager();
			// popBackStackImmediate() runs the pop synchronously, so the activity's listener is
			// told about the deletion after this screen is already gone.
			fragmentManager.popBackStackImmediate();
			
			m_listenerLookDeleted.onLookDeleted();
		}
	}
	
	//}}}
	
	//{{{ OnLookDeletedListener
	
	/**
	 * <p>
	 * Listener used to notify the parent activity that the look
	 * owned by this view was deleted.
	 * </p>
	 */
	public interface OnLookDeletedListener
	{
		/**
		 * Called by the fragment when the look it was representing
		 * was deleted.
		 */
		public void onLookDeleted();
	}
	
	//}}}
	
	//{{{ VerifyDataResponseHandler
	
	/**
	 * <p>
	 * Contains functionality used to handle the response
	 * to the request to retrieve updated data regarding a 
	 * look.
	 * </p>
	 */
	private class VerifyDataResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			// Responses that arrive after the fragment is no longer visible are dropped, so no
			// views are touched once they have been cleared.
			if(isVisible())
			{
				try
				{
					// Reset the look and display the most recent comment for the look
					m_look = new LBLook(jsonObj.getJSONObject(getString(R.string.look_key)));
					
					// Display the latest comment for the look, if it exists
					if(m_look.getCommentsAsList() != null && m_look.getCommentsAsList().size() > 0)
					{
						LBComment comment = m_look.getCommentsAsList().get(0);
						
						// Only update the latest comment if there was no
						// comments previously or if it's a different comment
						// than what's currently displayed
						if(m_vLatestComment.getComment() == null || comment.getID() != m_vLatestComment.getComment().getID())
						{
							m_vLatestComment.setData(comment, true);
							m_lComments.setVisibility(View.VISIBLE);
							m_lNoComments.setVisibility(View.GONE);
						}
					}
				}
				catch(JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable ex, JSONObject jsonObj)
		{
			if(isVisible())
			{
				
			}
		}
	}
	
	//}}}
	
	//{{{ GetLookDetailsResponseHandler
	
	/**
	 * <p>
	 * Contains functionality used to handle the response
	 * to the request to retrieve the details for a particular
	 * look.
	 * </p>
	 */
	private class GetLookDetailsResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			if(isVisible())
			{
				try
				{
					// Retrieve the look details
					m_look = new LBLook(jsonObj.getJSONObject(getString(R.string.look_key)));
					
					// The details endpoint alone does not mark ownership, so the flag passed in
					// through wasCreatedByUser() is applied before setData(). This keeps the edit
					// option in the options menu consistent with who posted the look.
					if(m_bCreatedByUser)
						m_look.setAsOwnLook();
					
					// Display the look details
					setData();
					
					// The options menu was built before the look arrived, so it is built again
					getActivity().supportInvalidateOptionsMenu();
				}
				catch(JSONException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable ex, JSONObject jsonObj)
		{
			if(isVisible())
			{
				
			}
		}
	}
	
	//}}}
	
	//{{{ DeleteLookResponseHandler
	
	/**
	 * <p>
	 * Contains functionality used to handle the response
	 * to the request to delete a look.
	 * </p>
	 */
	private class DeleteLookResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			// The dialog is dismissed on pause or view destruction, so nothing further runs when
			// the fragment is hidden.
			if(isVisible())
				handleDelete(jsonObj);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable ex, JSONObject jsonObj)
		{
			if(isVisible())
			{
				// The dialog may already have been dismissed and nulled by onPause(), hence the
				// null and isShowing checks.
				if(m_dlgDeleteProgress != null && m_dlgDeleteProgress.isShowing())
					m_dlgDeleteProgress.dismiss();
				
				Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_delete_look));
			}
		}
	}

	//}}}
}
