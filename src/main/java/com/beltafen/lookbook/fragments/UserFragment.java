/*
 * Shows one user's profile: a header with photo, cover image, name, location, counts and a fan
 * button, above a staggered grid that shows one of four tabs. The tabs are the user's looks, the
 * looks they hyped, their fans, and the users they follow. onStart fetches the profile, and
 * setUserData fills the header; on a fresh view it also builds the current tab through onLooks,
 * onHypes, onFans or onFollowing with bInitContent true. Each tab keeps the server's json pages in
 * a buffer and moves entries into the adapter's list a few at a time, asking for the next page
 * when the buffer runs low. All tabs share one page counter and one cancel counter, which let a
 * response that arrives after a tab switch be dropped. Menu and header actions open other screens,
 * share the profile, send a message, or fan and unfan the user.
 */
package com.beltafen.lookbook.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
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
import com.beltafen.lookbook.EditUserActivity;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.LooksGridAdapter;
import com.beltafen.lookbook.components.RoundedAvatarDrawable;
import com.beltafen.lookbook.components.UserCardAdapter;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.net.SocketTimeoutException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shown user is chosen through setUserID and setUserName. These must run before the fragment's
 * view is created, because onCreateView and onCreateOptionsMenu read m_bViewingSelf to hide the
 * fan button and to keep the edit item.
 */
public class UserFragment extends LBFragment
{
	/**
	 * Passed to startActivityForResult when opening the profile editor; onActivityResult matches
	 * it before refetching the profile.
	 */
	private static final int					REQ_CODE_EDIT_USER_PROFILE		= 9999;
	
	/**
	 * Background drawable of the activity's action bar, kept here so scroll handlers can fade it
	 * with setAlpha and onStop can make it opaque again.
	 */
	private Drawable							m_dToolbarBackground			= null;
	
	/**
	 * Inflated from its own layout and added to the grid as a header view. Grid position 0 is
	 * therefore this header, and every item position is one past its list index.
	 */
	private View								m_vHeader						= null;
	private RelativeLayout						m_lUserCoverPhoto				= null;
	private ImageView							m_ivUserPhoto					= null;
	private ImageView							m_ivMoreInfoBtn					= null;
	private ImageView							m_ivFanUserBtn					= null;
	private ProgressBar							m_vFanUserProgress				= null;
	private TextView							m_tvUserName					= null;
	private TextView							m_tvLocation					= null;
	private RelativeLayout						m_lLooksTab						= null;
	private TextView							m_tvLooksCount					= null;	
	private View								m_vLooksSelected				= null;
	private RelativeLayout						m_lHypesTab						= null;
	private TextView							m_tvHypesCount					= null;
	private View								m_vHypesSelected				= null;
	private RelativeLayout						m_lFansTab						= null;
	private TextView							m_tvFansCount					= null;	
	private View								m_vFansSelected					= null;
	private RelativeLayout						m_lFollowingTab					= null;
	private TextView							m_tvFollowingCount				= null;	
	private View								m_vFollowingSelected			= null;
	private ImageView							m_ivCoverPhoto					= null;
	private ProgressBar							m_vGetContentProgress			= null;
	private StaggeredGridView					m_gvUserContent					= null;
	private LooksGridAdapter					m_adapterLooks					= null;
	/**
	 * Both adapters wrap the lists declared below and are swapped into the grid when the tab
	 * changes. onDestroyView drops them and onCreateView builds new ones over the same surviving
	 * lists.
	 */
	private UserCardAdapter						m_adapterUsers					= null;
	
	/**
	 * Tab ids kept in m_nCurrentTab. The looks and hypes tabs share the looks adapter and buffer,
	 * and the fans and following tabs share the users adapter and buffer.
	 */
	private final static int					TAB_LOOKS						= 0;
	private final static int					TAB_HYPES						= 1;
	private final static int					TAB_FANS						= 2;
	private final static int					TAB_FOLLOWING					= 3;
	/**
	 * Starts on the looks tab. When the grid has no adapter, setUserData rebuilds whichever tab
	 * this holds, so a recreated view returns to the tab last shown.
	 */
	private int									m_nCurrentTab					= TAB_LOOKS;
	
	/**
	 * Set by setUserID. The looks tabs skip building a URL when it is null or empty; the users
	 * tabs format it into their URL whatever it holds.
	 */
	private String 								m_sUserID						= null;
	private String 								m_sUserName						= null;
	/**
	 * Base URL of the current tab, set by each tab method. getLooks and getUsers append the page
	 * number to it when they send a request.
	 */
	private String 								m_sURL							= null;
	/**
	 * Paging is shared by all four tabs. Each tab switch resets it to 1. A forced re-init keeps
	 * the stored data, and with it the page to request next.
	 */
	private int 								m_nPageNumber 					= 1;
	/**
	 * Raw look json for the current looks tab, in the order pages arrived. Entries below
	 * m_adapterLooks.getCount() have been shown, and the rest wait for addLook.
	 */
	private ArrayList< JSONObject >		 		m_zLooksData 					= new ArrayList< JSONObject >();
	/**
	 * Raw user json for the current users tab. addUser reads the entry at the adapter's count, and
	 * reloadUsers can rebuild the whole shown list from it.
	 */
	private ArrayList< JSONObject >		 		m_zUserData 					= new ArrayList< JSONObject >();
	/**
	 * Looks the looks adapter displays, grown one entry at a time by addLook and emptied by
	 * clearLooks.
	 */
	private ArrayList< LBLook >					m_zLooks 						= new ArrayList< LBLook >();
	/**
	 * Used as a set of look ids already in m_zLooks. Only the keys matter, and every value is an
	 * empty string.
	 */
	private HashMap< String, String > 			m_mapLookIDs 					= new HashMap< String, String >();
	/**
	 * Profile of the shown user. It stays null until UserDataResponseHandler parses a response,
	 * and most actions here return without effect while it is null.
	 */
	private LBUser								m_user							= null;
	private ArrayList< LBUser >					m_zUsers 						= new ArrayList< LBUser >();
	/**
	 * True when the logged-in user's id equals m_sUserID. setUserID leaves it unchanged when
	 * nobody is logged in, so it keeps its default of false in that case.
	 */
	private boolean 							m_bViewingSelf					= false;
	/**
	 * Cleared when a looks page comes back empty, which stops addLook and the scroll listener from
	 * asking for more. clearLooks sets it back to true.
	 */
	private boolean 							m_bMoreLooks 					= true;
	/**
	 * Keeps getLooks to one request at a time. The looks response handlers clear it, and so does a
	 * tab switch that abandons the request.
	 */
	private boolean 							m_bGettingLooks 				= false;
	/**
	 * Cleared when a users page comes back empty; clearUsers sets it back to true so a new list
	 * can page again.
	 */
	private boolean 							m_bMoreUsers 					= true;
	/**
	 * Keeps getUsers to one request at a time. It is cleared by addUsers, by the users failure
	 * handler, or by a tab switch.
	 */
	private boolean 							m_bGettingUsers 				= false;
	/**
	 * This count goes up when a tab switch abandons a running request. A looks or users handler
	 * keeps the count from when its request was sent and drops its response once it has moved on.
	 */
	private int 								m_nRequestsCancelled			= 0;
	/**
	 * Whether the title currently shows the user's name. Scroll handlers call setTitle only when
	 * this state changes, not on every scroll event.
	 */
	private boolean 							m_bShowTitle 					= false;
	
	/**
	 * Kept in fields so each dialog's click listener reads the same array it showed, indexed by
	 * the tapped position.
	 */
	private String [] 							m_szUserOptions 				= null;
	private String [] 							m_szShareOptions 				= null;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when the fragment is created.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
		// invoked by the host activity.
		setHasOptionsMenu( true );
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called to save current instance state.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		// Stores a key and a value, both read from string resources, before the superclass saves
		// its own state into the bundle.
		outState.putString( Utilities.getStringFromResource( R.string.save_state_bug_fix_key ), 
							Utilities.getStringFromResource( R.string.save_state_bug_fix_val ) );
		
		super.onSaveInstanceState( outState );
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called to have the fragment instantiate its user interface view.
	 */
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		//////////
		//
		
		setTitle( "" );
		
		//
		//////////
		
		//////////
		//
		
		m_dToolbarBackground = getResources().getDrawable( R.drawable.bg_lb_stream_toolbar );
		// The action bar belongs to the activity, so this background stays in place after the
		// screen leaves; onStop restores its alpha for that reason.
		getSupportActionBar().setBackgroundDrawable( m_dToolbarBackground );
		
		//
		//////////
		
		//////////
		//
		
		View v = inflater.inflate( R.layout.user, container, false );
		
		//
		//////////

		//////////
		//
		
		m_gvUserContent				= (StaggeredGridView)v.findViewById( R.id.gvUserLooksGrid );
		// The header gets its own inflation with the container as parent for layout params only,
		// and the grid receives it through addHeaderView further down.
		m_vHeader					= inflater.inflate( R.layout.user_header, container, false );
		m_lUserCoverPhoto			= (RelativeLayout)m_vHeader.findViewById( R.id.lUserCoverPhoto );
		m_ivCoverPhoto				= (ImageView)m_vHeader.findViewById( R.id.ivUserCoverPhoto );
		m_ivUserPhoto			 	= (ImageView)m_vHeader.findViewById( R.id.ivUserPhoto );
		m_ivMoreInfoBtn				= (ImageView)m_vHeader.findViewById( R.id.ivUserMoreInfoBtn );
		m_ivFanUserBtn 				= (ImageView)m_vHeader.findViewById( R.id.ivUserFanBtn );
		m_vFanUserProgress			= (ProgressBar)m_vHeader.findViewById( R.id.vUserFanProgress );
		m_tvUserName				= (TextView)m_vHeader.findViewById( R.id.tvUserName );
		m_tvLocation				= (TextView)m_vHeader.findViewById( R.id.tvUserLocation );
		m_lLooksTab					= (RelativeLayout)m_vHeader.findViewById( R.id.lUserLooksTab );
		m_tvLooksCount				= (TextView)m_vHeader.findViewById( R.id.tvUserLooksCount );
		m_vLooksSelected			= m_vHeader.findViewById( R.id.vUserLooksSelected );
		m_lHypesTab					= (RelativeLayout)m_vHeader.findViewById( R.id.lUserHypesTab );
		m_tvHypesCount				= (TextView)m_vHeader.findViewById( R.id.tvUserHypesCount );
		m_vHypesSelected			= m_vHeader.findViewById( R.id.vUserHypesSelected );
		m_lFansTab					= (RelativeLayout)m_vHeader.findViewById( R.id.lUserFansTab );
		m_tvFansCount				= (TextView)m_vHeader.findViewById( R.id.tvUserFansCount );
		m_vFansSelected				= m_vHeader.findViewById( R.id.vUserFansSelected );
		m_lFollowingTab				= (RelativeLayout)m_vHeader.findViewById( R.id.lUserFollowingTab );
		m_tvFollowingCount			= (TextView)m_vHeader.findViewById( R.id.tvUserFollowingCount );
		m_vFollowingSelected		= m_vHeader.findViewById( R.id.vUserFollowingSelected );
		m_vGetContentProgress		= (ProgressBar)m_vHeader.findViewById( R.id.vUserGetContentProgress );
		
		//
		//////////

		/////////////////////////////////////////////////////////////
		// Set up button handlers
		        
		m_ivMoreInfoBtn.setOnClickListener( new View.OnClickListener()
        {
			////////////////////////////////////////////////////////////////////////////////////////////////////
			
            @Override
            public void onClick( View v )
            {
            	onMoreInfo();
            }
        });
		
		m_ivFanUserBtn.setOnClickListener( new View.OnClickListener()
        {
			////////////////////////////////////////////////////////////////////////////////////////////////////
			
            @Override
            public void onClick( View v )
            {
            	onFanUser();
            }
        });
		
		// Tab clicks pass false, so tapping the tab that is already shown does nothing at all.
		m_lLooksTab.setOnClickListener( new View.OnClickListener()
        {
			////////////////////////////////////////////////////////////////////////////////////////////////////
			
            @Override
            public void onClick( View v )
            {
            	onLooks( false );
            }
        });
		
		m_lHypesTab.setOnClickListener( new View.OnClickListener()
        {
			////////////////////////////////////////////////////////////////////////////////////////////////////
			
            @Override
            public void onClick( View v )
            {
            	onHypes( false );
            }
        });
		
		m_lFansTab.setOnClickListener( new View.OnClickListener()
        {
			////////////////////////////////////////////////////////////////////////////////////////////////////
			
            @Override
            public void onClick( View v )
            {
            	onFans( false );
            }
        });
		
		m_lFollowingTab.setOnClickListener( new View.OnClickListener()
        {
			////////////////////////////////////////////////////////////////////////////////////////////////////
			
            @Override
            public void onClick( View v )
            {
            	onFollowing( false );
            }
        });

		//
		/////////////////////////////////////////////////////////////
		
		//////////
		//
		
		m_gvUserContent.addHeaderView( m_vHeader );

		//
		//////////
		
		//////////
		//
		
		if( m_adapterLooks == null ) m_adapterLooks = new LooksGridAdapter( getActivity(), m_zLooks );
		// The adapters are made only when missing. A view recreated after onDestroyView therefore
		// gets new adapters over the same lists, and the looks or users shown before come back.
		if( m_adapterUsers == null ) m_adapterUsers = new UserCardAdapter( getActivity(), m_zUsers );
		
		//
		//////////
		
		//////////
		//
		
		if( m_bViewingSelf )
		{
			// The fan button is hidden on one's own profile. This depends on setUserID having run
			// before the view was created.
			m_ivFanUserBtn.setVisibility( View.GONE );
		}
		
		//
		//////////
		
		return v;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called to initialize the contents of the options menu.
	 */
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu( menu, inflater );
		
		/////////////////////////////////////////////////////////////
		// Inflate the menu; this adds items to the action bar if it is present.
		
		inflater.inflate( R.menu.user, menu );
		
		// The edit item is removed unless the profile belongs to the logged-in user, as decided in
		// setUserID.
		if( !m_bViewingSelf )
		{
			menu.removeItem( R.id.miUserEdit );
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when the user selects an option from the action bar or the options menu.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean bSuccess = true;
		
		switch ( item.getItemId() )
		{
			case R.id.miUserOptions:
			{
				onOptions();
				
				break;
			}
			
			case R.id.miUserEdit:
			{
				onEditUserProfile();
				
				break;
			}
			
			default:
			{
				// Items not handled here go to the superclass, and its result is returned
				// unchanged.
				bSuccess = super.onOptionsItemSelected( item );
				
				break;
			}
		}
		
		return bSuccess;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when the fragment is visible to the user and actively running.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		Utilities.trackScreen( getActivity(), R.string.ga_screen_user );
		
		// After the screen view is recorded and m_listenerVisible, inherited from LBFragment, is
		// told this screen shows, a first start fetches the profile. Later starts redraw the
		// header from the cached m_user and then refetch it through setUserData(true). The
		// response calls setUserData(false), so the two never loop.
		m_listenerVisible.onFragmentVisible( getString( R.string.fragment_user ) );
		
		/////////////////////////////////////////////////////////////
		// Update
		
		if( m_user == null ) getUserData();
		else setUserData( true );
		
		/////////////////////////////////////////////////////////////
		// Update title
		
		boolean bShouldShowTitle = !m_lUserCoverPhoto.isShown();
		
		// isShown() on the cover layout turns false once it or an ancestor is hidden or it leaves
		// the window's view tree. The title then shows the user's name in place of the cover.
		if( bShouldShowTitle )
		{
			m_bShowTitle = true;
			
			setTitle( m_sUserName + "'s Profile" );
		}
		else if( !bShouldShowTitle )
		{
			m_bShowTitle = false;
			
			setTitle( "" );
		}
		
		/////////////////////////////////////////////////////////////
		// Update toolbar background
		
		int nTop 				= m_vHeader.getTop();
		// The fade spans the header's measured height minus the action bar height. Example: a 600
		// px header and a 100 px bar give 500. A header top of -250 gives dDelta 250, dPercent
		// 0.5, dConstant 127.5 and alpha 127, while a top of 0 gives alpha 0, a fully clear bar.
		int nHeaderHeight 		= (int)( m_vHeader.getMeasuredHeight() - getResources().getDimension( R.dimen.lb_action_bar_height ) );
		double dDelta 			= (double)nHeaderHeight + (double)nTop;
		
		// Once the header has moved up by the whole span or more, dDelta is zero or negative and
		// the alpha keeps the last value set.
		if( dDelta > 0 )
		{
			double dPercent 	= dDelta / (double)nHeaderHeight;
			double dConstant 	= 255.0 * dPercent; 
			int nAlpha 			= (int)( 255.0 - dConstant );
			
			m_dToolbarBackground.setAlpha( nAlpha );
		}
		
		//
		/////////////////////////////////////////////////////////////
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when the fragment is no longer started.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Leaves the activity's action bar background fully opaque for whatever screen shows next.
		m_dToolbarBackground.setAlpha( 255 );
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when the the view for the fragment is being removed.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Every view reference and both adapters are dropped. The data lists, m_user, the tab and
		// the paging state are kept, so a recreated view refills from memory without refetching.
		m_dToolbarBackground		= null;
		
		m_vHeader 					= null;
		m_lUserCoverPhoto			= null;
		m_ivUserPhoto 				= null;
		m_ivMoreInfoBtn 			= null;
		m_ivFanUserBtn 				= null;
		m_vFanUserProgress			= null;
		m_tvUserName 				= null;
		m_tvLocation				= null;
		m_lLooksTab					= null;
		m_tvLooksCount 				= null;
		m_vLooksSelected			= null;
		m_lHypesTab					= null;
		m_tvHypesCount 				= null;	
		m_vHypesSelected			= null;
		m_lFansTab					= null;
		m_tvFansCount 				= null;	
		m_vFansSelected				= null;
		m_lFollowingTab				= null;
		m_tvFollowingCount 			= null;	
		m_vFollowingSelected		= null;
		m_ivCoverPhoto 				= null;
		m_vGetContentProgress		= null;
		m_gvUserContent 			= null;
		m_adapterLooks 				= null;
		m_adapterUsers 				= null;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Called when an activity you launched exits.
	 */
	@Override
	public void onActivityResult( int nRequestCode, int nResultCode, Intent data )
	{
		super.onActivityResult( nRequestCode, nResultCode, data );
		
		switch( nRequestCode )
		{
			case REQ_CODE_EDIT_USER_PROFILE:
			{
				// The profile is refetched only when the editor reports RESULT_OK. Any other
				// result leaves the header as it was.
				if( nResultCode == Activity.RESULT_OK )
				{
					getUserData();
				}
				
				break;
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onLooks( boolean bInitContent )
	{
		// Runs on a real change of tab, or when bInitContent asks to rebuild the tab on a grid
		// with no adapter. Tapping the looks tab while it is shown returns without doing anything.
		if( bInitContent ||  m_nCurrentTab != TAB_LOOKS )
		{
			// Coming from a users tab, or rebuilding, means the grid needs the looks adapter and
			// the looks listeners. Any users data and any running users request are discarded
			// first, so the users side starts empty next time.
			if( bInitContent ||  m_nCurrentTab == TAB_FANS || m_nCurrentTab == TAB_FOLLOWING )
			{
				m_zUserData.clear();
				clearUsers();
				
				// Ignore the users request still running for the previous tab
				if( m_bGettingUsers )
				{
					m_bGettingUsers = false;
					m_nRequestsCancelled++;
				}
				
				/////////////////////////////////////////////////////////////
				// Set up looks
				
				m_gvUserContent.setAdapter( m_adapterLooks );
				
				// A fresh click listener is installed with each adapter swap, so while the looks
				// adapter is set a tap opens a look and not a profile.
				m_gvUserContent.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					public void onItemClick( AdapterView< ? > parent, View view, int nPosition, long id )
					{
						// Position 0 is the header
						if( nPosition != 0 )
						{
							pushShowScreenFragment( nPosition );
						}
					}
				} );
				
				// One listener drives both the header fade and the paging of looks. Its fade math
				// matches onStart, so the bar looks the same after a restart as after a scroll.
				m_gvUserContent.setOnScrollListener( new AbsListView.OnScrollListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					@Override
					public void onScroll( AbsListView v, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount )
					{
						// With no visible items, the title and fade are left as they are.
						if( nVisibleItemCount != 0 )
						{
							/////////////////////////////////////////////////////////////
							// Update title
							
							boolean bShouldShowTitle = !m_lUserCoverPhoto.isShown();
							
							// setTitle runs only when the wanted state differs from m_bShowTitle,
							// which then records the new state.
							if( bShouldShowTitle && !m_bShowTitle )
							{
								m_bShowTitle = true;
								
								setTitle( m_sUserName + "'s Profile" );
							}
							else if( !bShouldShowTitle && m_bShowTitle )
							{
								m_bShowTitle = false;
								
								setTitle( "" );
							}
							
							/////////////////////////////////////////////////////////////
							// Update toolbar background
							
							int nTop 					= m_vHeader.getTop();
							int nHeaderHeight 			= (int)( m_vHeader.getMeasuredHeight() - getResources().getDimension( R.dimen.lb_action_bar_height ) );
							double dDelta 				= (double)nHeaderHeight + (double)nTop;
							
							if( dDelta > 0 )
							{
								double dPercent 		= dDelta / (double)nHeaderHeight;
								double dConstant 		= 255.0 * dPercent; 
								int nAlpha 				= (int)( 255.0 - dConstant );
								
								m_dToolbarBackground.setAlpha( nAlpha );
							}
				
							//
							/////////////////////////////////////////////////////////////
						}
					}
					
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					public void onScrollStateChanged( AbsListView v, int enScrollState )
					{
						// Idle and touch scrolling fall through to the same check. Fling is not
						// listed, so paging waits until a fling settles into the idle state.
						switch( enScrollState )
						{
							// We're not scrolling
							case( AbsListView.OnScrollListener.SCROLL_STATE_IDLE ):
							
							// We're scrolling
							case( AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ):
							{
								// m_gvUserContent is null after onDestroyView, and isVisible() is
								// false while the screen is hidden, so late scroll events cannot
								// add looks then.
								if( isVisible() && ( m_gvUserContent != null ) )
								{
									int nPos = m_gvUserContent.getLastVisiblePosition();
									
									// One buffered look moves into the grid when the last visible
									// position is within four of the grid's count. Example: a
									// count of 20 and a last visible position of 16 give 20 >= 20,
									// so addLook runs; 15 would not trigger it.
									if( m_bMoreLooks && nPos + 4 >= m_gvUserContent.getCount() )
									{
										addLook();
									}
								}
							}
						}
					}
				} );
			}
			else if( m_nCurrentTab == TAB_HYPES )
			{
				// Switching between the two looks tabs keeps the adapter and listeners. It only
				// empties the shown looks, the buffer and the page count, and abandons a running
				// looks request.
				clearLooks();
				m_zLooksData.clear();
				m_nPageNumber = 1;
				
				// Ignore the request still running for the previous tab
				if( m_bGettingLooks )
				{
					m_bGettingLooks = false;
					m_nRequestsCancelled++;
				}
			}
			
			/////////////////////////////////////////////////////////////
			// Get looks for the correct category
			
			if( !bInitContent ) m_nPageNumber = 1;
			// A rebuild keeps the page counter so the next request continues where the buffer
			// ended. A real tab switch starts again at page 1.
			m_nCurrentTab = TAB_LOOKS;
			
			/////////////////////////////////////////////////////////////
			// Show 'selected' bar under correct category
			
			m_vLooksSelected.setVisibility( View.VISIBLE );
			m_vHypesSelected.setVisibility( View.INVISIBLE );
			m_vFansSelected.setVisibility( View.INVISIBLE );
			m_vFollowingSelected.setVisibility( View.INVISIBLE );
			
			/////////////////////////////////////////////////////////////
			// Get looks for the correct category
			
			if( m_sUserID != null )
			{
				if( m_sUserID.length() > 0 )
				{
					// String.format puts the user id into the looks URL. getLooks later appends
					// the page number to this base.
					m_sURL = String.format( Utilities.getStringFromResource( R.string.api_user_looks ), m_sUserID );
					
					// Nothing is fetched when the buffer already holds looks, as after a rebuild
					// from data kept across a destroyed view.
					if( ( m_zLooksData == null ) || ( m_zLooksData.size() == 0 ) ) getLooks();
				}
			}
			

			/////////////////////////////////////////////////////////////
			// Tracking
			
			EasyTracker tracker = EasyTracker.getInstance( getActivity() );
			
			if( tracker != null )
			{
				// One analytics event is sent per tab change or rebuild, with the tab named in the
				// action.
				tracker.send( MapBuilder
								.createEvent( Utilities.getStringFromResource( R.string.ga_event_category_user_tab ),
												getString( R.string.ga_event_action_user_tab_looks ), null, null )
								.build() );
			}

			//
			/////////////////////////////////////////////////////////////
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onHypes( boolean bInitContent )
	{
		// Same steps as onLooks, differing only in the URL resource, the tab id and the analytics
		// action.
		if( bInitContent || m_nCurrentTab != TAB_HYPES )
		{
			if( bInitContent ||  m_nCurrentTab == TAB_FANS || m_nCurrentTab == TAB_FOLLOWING )
			{
				m_zUserData.clear();
				clearUsers();
				
				// Ignore the users request still running for the previous tab
				if( m_bGettingUsers )
				{
					m_bGettingUsers = false;
					m_nRequestsCancelled++;
				}
				
				/////////////////////////////////////////////////////////////
				// Set up looks
				
				m_gvUserContent.setAdapter( m_adapterLooks );
				
				m_gvUserContent.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					public void onItemClick( AdapterView< ? > parent, View view, int nPosition, long id )
					{
						// Position 0 is the header
						if( nPosition != 0 )
						{
							pushShowScreenFragment( nPosition );
						}
					}
				} );
				
				m_gvUserContent.setOnScrollListener( new AbsListView.OnScrollListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					@Override
					public void onScroll( AbsListView v, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount )
					{
						if( nVisibleItemCount != 0 )
						{
							/////////////////////////////////////////////////////////////
							// Update title
							
							boolean bShouldShowTitle = !m_lUserCoverPhoto.isShown();
							
							if( bShouldShowTitle && !m_bShowTitle )
							{
								m_bShowTitle = true;
								
								setTitle( m_sUserName + "'s Profile" );
							}
							else if( !bShouldShowTitle && m_bShowTitle )
							{
								m_bShowTitle = false;
								
								setTitle( "" );
							}
							
							/////////////////////////////////////////////////////////////
							// Update toolbar background
							
							int nTop 					= m_vHeader.getTop();
							int nHeaderHeight 			= (int)( m_vHeader.getMeasuredHeight() - getResources().getDimension( R.dimen.lb_action_bar_height ) );
							double dDelta 				= (double)nHeaderHeight + (double)nTop;
							
							if( dDelta > 0 )
							{
								double dPercent 		= dDelta / (double)nHeaderHeight;
								double dConstant 		= 255.0 * dPercent; 
								int nAlpha 				= (int)( 255.0 - dConstant );
								
								m_dToolbarBackground.setAlpha( nAlpha );
							}
				
							//
							/////////////////////////////////////////////////////////////
						}
					}
					
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					public void onScrollStateChanged( AbsListView v, int enScrollState )
					{
						switch( enScrollState )
						{
							// We're not scrolling
							case( AbsListView.OnScrollListener.SCROLL_STATE_IDLE ):
							
							// We're scrolling
							case( AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ):
							{
								if( isVisible() && ( m_gvUserContent != null ) )
								{
									int nPos = m_gvUserContent.getLastVisiblePosition();
									
									if( m_bMoreLooks && nPos + 4 >= m_gvUserContent.getCount() )
									{
										addLook();
									}
								}
							}
						}
					}
				} );
			}
			else if( m_nCurrentTab == TAB_LOOKS )
			{
				// bInitContent is always false on this branch, so the common reset below also
				// returns m_nPageNumber to 1.
				m_zLooksData.clear();
				clearLooks();
				
				// Ignore the request still running for the previous tab
				if( m_bGettingLooks )
				{
					m_bGettingLooks = false;
					m_nRequestsCancelled++;
				}
			}
			
			/////////////////////////////////////////////////////////////
			// Get looks for the correct category
			
			if( !bInitContent ) m_nPageNumber = 1;
			m_nCurrentTab = TAB_HYPES;
			
			/////////////////////////////////////////////////////////////
			// Show 'selected' bar under correct category
			
			m_vLooksSelected.setVisibility( View.INVISIBLE );
			m_vHypesSelected.setVisibility( View.VISIBLE );
			m_vFansSelected.setVisibility( View.INVISIBLE );
			m_vFollowingSelected.setVisibility( View.INVISIBLE );
			
			/////////////////////////////////////////////////////////////
			// Get looks for the correct category
			
			if( m_sUserID != null )
			{
				if( m_sUserID.length() > 0 )
				{
					// The hyped-looks URL takes the user id the same way the looks URL does.
					m_sURL = String.format( Utilities.getStringFromResource( R.string.api_user_hyped_looks ), m_sUserID );
					
					if( ( m_zLooksData == null ) || ( m_zLooksData.size() == 0 ) ) getLooks();
				}
			}
			

			/////////////////////////////////////////////////////////////
			// Tracking
			
			EasyTracker tracker = EasyTracker.getInstance( getActivity() );
			
			if( tracker != null )
			{
				tracker.send( MapBuilder
								.createEvent( Utilities.getStringFromResource( R.string.ga_event_category_user_tab ),
												getString( R.string.ga_event_action_user_tab_hypes ), null, null )
								.build() );
			}

			//
			/////////////////////////////////////////////////////////////
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onFans( boolean bInitContent )
	{
		// Mirrors onLooks for the users list. Leaving a looks tab swaps in the users adapter and
		// listeners and drops looks data, while moving over from following only empties the users
		// side.
		if( bInitContent || m_nCurrentTab != TAB_FANS )
		{
			// Clearing the looks data and shown looks here means a later return to a looks tab
			// fetches from page 1 again.
			if( bInitContent ||  m_nCurrentTab == TAB_LOOKS || m_nCurrentTab == TAB_HYPES )
			{
				m_zLooksData.clear();
				clearLooks();
				
				// Ignore the looks request still running for the previous tab
				if( m_bGettingLooks )
				{
					m_bGettingLooks = false;
					m_nRequestsCancelled++;
				}
				
				/////////////////////////////////////////////////////////////
				// Set up users
				
				m_gvUserContent.setAdapter( m_adapterUsers );
				
				m_gvUserContent.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					public void onItemClick( AdapterView< ? > parent, View view, int nPosition, long id )
					{
						// Position 0 is the header
						if( nPosition != 0 )
						{
							pushUserFragment( nPosition );
						}
					}
				} );
				
				m_gvUserContent.setOnScrollListener( new AbsListView.OnScrollListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					@Override
					public void onScroll( AbsListView v, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount )
					{
						if( nVisibleItemCount != 0 )
						{
							/////////////////////////////////////////////////////////////
							// Update title
							
							boolean bShouldShowTitle = !m_lUserCoverPhoto.isShown();
							
							if( bShouldShowTitle && !m_bShowTitle )
							{
								m_bShowTitle = true;
								
								setTitle( m_sUserName + "'s Profile" );
							}
							else if( !bShouldShowTitle && m_bShowTitle )
							{
								m_bShowTitle = false;
								
								setTitle( "" );
							}
							
							/////////////////////////////////////////////////////////////
							// Update toolbar background
							
							int nTop 					= m_vHeader.getTop();
							int nHeaderHeight 			= (int)( m_vHeader.getMeasuredHeight() - getResources().getDimension( R.dimen.lb_action_bar_height ) );
							double dDelta 				= (double)nHeaderHeight + (double)nTop;
							
							if( dDelta > 0 )
							{
								double dPercent 		= dDelta / (double)nHeaderHeight;
								double dConstant 		= 255.0 * dPercent; 
								int nAlpha 				= (int)( 255.0 - dConstant );
								
								m_dToolbarBackground.setAlpha( nAlpha );
							}
				
							//
							/////////////////////////////////////////////////////////////
						}
					}
					
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					public void onScrollStateChanged( AbsListView v, int enScrollState )
					{
						switch( enScrollState )
						{
							// We're not scrolling
							case( AbsListView.OnScrollListener.SCROLL_STATE_IDLE ):
							
							// We're scrolling
							case( AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ):
							{
								// This check tests only that the grid still exists before paging
								// users.
								if( m_gvUserContent != null )
								{
									int nPos = m_gvUserContent.getLastVisiblePosition();
									
									// Crossing the same four-item threshold as the looks tabs adds
									// up to twelve buffered users at once through loadMoreUsers.
									if( m_bMoreUsers && nPos + 4 >= m_gvUserContent.getCount() )
									{
										loadMoreUsers();
									}
								}
							}
						}
					}
				} );
			}
			else if( m_nCurrentTab == TAB_FOLLOWING )
			{
				m_zUserData.clear();
				clearUsers();
				
				// Ignore the request still running for the previous tab
				if( m_bGettingUsers )
				{
					m_bGettingUsers = false;
					m_nRequestsCancelled++;
				}
			}
			
			/////////////////////////////////////////////////////////////
			// Get users for the correct category
			
			if( !bInitContent ) m_nPageNumber = 1;
			// The fans URL takes the user id through String.format. getUsers later appends the
			// page number and a previews parameter.
			m_sURL = String.format( getString( R.string.api_user_fans ), m_sUserID );
			m_nCurrentTab = TAB_FANS;
			
			/////////////////////////////////////////////////////////////
			// Show 'selected' bar under correct category
			
			m_vLooksSelected.setVisibility( View.INVISIBLE );
			m_vHypesSelected.setVisibility( View.INVISIBLE );
			m_vFansSelected.setVisibility( View.VISIBLE );
			m_vFollowingSelected.setVisibility( View.INVISIBLE );
			
			/////////////////////////////////////////////////////////////
			// Fetch if we need to
			
			if( ( m_zUserData == null ) ||
				( m_zUserData.size() == 0 ) ) getUsers();

			/////////////////////////////////////////////////////////////
			// Tracking
			
			EasyTracker tracker = EasyTracker.getInstance( getActivity() );
			
			if( tracker != null )
			{
				tracker.send( MapBuilder
								.createEvent( Utilities.getStringFromResource( R.string.ga_event_category_user_tab ),
												getString( R.string.ga_event_action_user_tab_fans ), null, null )
								.build() );
			}

			//
			/////////////////////////////////////////////////////////////
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void onFollowing( boolean bInitContent )
	{
		// Same steps as onFans, with the following URL and tab id. Its scroll listener differs in
		// how it sets the title.
		if( bInitContent || m_nCurrentTab != TAB_FOLLOWING )
		{
			if( bInitContent ||  m_nCurrentTab == TAB_LOOKS || m_nCurrentTab == TAB_HYPES )
			{
				m_zLooksData.clear();
				clearLooks();
				
				// Ignore the looks request still running for the previous tab
				if( m_bGettingLooks )
				{
					m_bGettingLooks = false;
					m_nRequestsCancelled++;
				}
				
				/////////////////////////////////////////////////////////////
				// Set up users
				
				m_gvUserContent.setAdapter( m_adapterUsers );
				
				m_gvUserContent.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					public void onItemClick( AdapterView< ? > parent, View view, int nPosition, long id )
					{
						// Position 0 is the header
						if( nPosition != 0 )
						{
							pushUserFragment( nPosition );
						}
					}
				} );
				
				m_gvUserContent.setOnScrollListener( new AbsListView.OnScrollListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					@Override
					public void onScroll( AbsListView v, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount )
					{
						if( nVisibleItemCount != 0 )
						{
							/////////////////////////////////////////////////////////////
							// Update toolbar background
							
							int nTop 					= m_vHeader.getTop();
							int nHeaderHeight 			= (int)( m_vHeader.getMeasuredHeight() - getResources().getDimension( R.dimen.lb_action_bar_height ) );
							double dDelta 				= (double)nHeaderHeight + (double)nTop;
							
							if( dDelta > 0 )
							{
								double dPercent 		= dDelta / (double)nHeaderHeight;
								double dConstant 		= 255.0 * dPercent; 
								int nAlpha 				= (int)( 255.0 - dConstant );
								
								m_dToolbarBackground.setAlpha( nAlpha );
								
								// In this tab the title follows the computed alpha, not the
								// cover's visibility. The name is set when nAlpha equals 255 and
								// cleared otherwise, on each scroll event that reaches this
								// branch.
								if( nAlpha == 255 )
								{
									setTitle( m_sUserName + "'s Profile" );
								}
								else
								{
									setTitle( "" );
								}
							}
				
							//
							/////////////////////////////////////////////////////////////
						}
					}
					
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					public void onScrollStateChanged( AbsListView v, int enScrollState )
					{
						switch( enScrollState )
						{
							// We're not scrolling
							case( AbsListView.OnScrollListener.SCROLL_STATE_IDLE ):
							
							// We're scrolling
							case( AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL ):
							{
								if( m_gvUserContent != null )
								{
									int nPos = m_gvUserContent.getLastVisiblePosition();
									
									if( m_bMoreUsers && nPos + 4 >= m_gvUserContent.getCount() )
									{
										loadMoreUsers();
									}
								}
							}
						}
					}
				} );
			}
			else if( m_nCurrentTab == TAB_FANS )
			{
				m_zUserData.clear();
				clearUsers();
				
				// Ignore the request still running for the previous tab
				if( m_bGettingUsers )
				{
					m_bGettingUsers = false;
					m_nRequestsCancelled++;
				}
			}
			
			/////////////////////////////////////////////////////////////
			// Get users for the correct category
			
			if( !bInitContent ) m_nPageNumber = 1;
			// The following URL takes the user id the same way the fans URL does.
			m_sURL = String.format( getString( R.string.api_user_fanned ), m_sUserID );
			m_nCurrentTab = TAB_FOLLOWING;
			
			/////////////////////////////////////////////////////////////
			// Show 'selected' bar under correct category
			
			m_vLooksSelected.setVisibility( View.INVISIBLE );
			m_vHypesSelected.setVisibility( View.INVISIBLE );
			m_vFansSelected.setVisibility( View.INVISIBLE );
			m_vFollowingSelected.setVisibility( View.VISIBLE );
			
			/////////////////////////////////////////////////////////////
			// Fetch if we need to
			
			if( ( m_zUserData == null ) ||
				( m_zUserData.size() == 0 ) ) getUsers();

			/////////////////////////////////////////////////////////////
			// Tracking
			
			EasyTracker tracker = EasyTracker.getInstance( getActivity() );
			
			if( tracker != null )
			{
				tracker.send( MapBuilder
								.createEvent( Utilities.getStringFromResource( R.string.ga_event_category_user_tab ),
												getString( R.string.ga_event_action_user_tab_following ), null, null )
								.build() );
			}

			//
			/////////////////////////////////////////////////////////////
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setUserID( String sUserID )
	{
		m_sUserID = sUserID;
		
		if( LBSession.getSession().isLoggedIn() )
		{
			// getUser() and its id are read only when the session reports a login. The comparison
			// decides whether the fan button, the edit item and own-look marking apply.
			m_bViewingSelf = LBSession.getSession().getUser().getUserID().equals( m_sUserID );
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void setUserName( String sUserName )
	{
		// Used only in titles, as the name followed by "'s Profile".
		m_sUserName = sUserName;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setUserData( boolean bVerifyData )
	{
		/////////////////////////////////////////////////////////////
		// Set header info
		
		// Set profile photo
		
		m_ivUserPhoto.setImageDrawable( null );
		
		// Set profile image
		String sUserPhotoURL = m_user.getUserPhotoURL();
		
		// setUserData needs m_user to be non-null. The old photo is cleared first so it does not
		// linger while the new one loads, and the new photo is requested at a square size from a
		// dimension resource.
		int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension( R.dimen.user_photo_profile_header_size );
		ImageSize sizeUserPhoto = new ImageSize( nUserPhotoSize, nUserPhotoSize );

		// loadImage hands a bitmap to the listener without binding a view, so the bitmap is
		// wrapped in a RoundedAvatarDrawable here. The null check on m_ivUserPhoto covers a load
		// that finishes after onDestroyView.
		ImageLoader.getInstance().loadImage( sUserPhotoURL, sizeUserPhoto, new SimpleImageLoadingListener()
		{
			////////////////////////////////////////////////////////////////////////////////////////////////////
			
			@Override
			public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage )
			{
				if( loadedImage != null && !loadedImage.isRecycled() )
				{
					Drawable d = new RoundedAvatarDrawable( loadedImage );
					if( m_ivUserPhoto != null ) m_ivUserPhoto.setImageDrawable( d );
				}
			}
		} );

		// Set cover photo
		
		String sCoverPhotoURL = m_user.getLatestLookURL();
		
		if( sCoverPhotoURL != null )
		{
			if( sCoverPhotoURL.length() > 0 )
			{
				// The cover is requested at the cover layout's measured size, which is zero before
				// the first layout pass.
				ImageSize sizeCoverPhoto = new ImageSize( m_lUserCoverPhoto.getMeasuredWidth(), m_lUserCoverPhoto.getMeasuredHeight() );
				
				ImageLoader.getInstance().loadImage( sCoverPhotoURL, sizeCoverPhoto, new SimpleImageLoadingListener()
				{
					////////////////////////////////////////////////////////////////////////////////////////////////////
					
					@Override
					public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage )
					{
						// A load finishing after onDestroyView finds m_ivCoverPhoto null and is
						// ignored.
						if( m_ivCoverPhoto != null ) m_ivCoverPhoto.setImageBitmap( loadedImage );
					}
				} );
			}
		}

		// Set button
        
		if( LBSession.getSession().isLoggedIn() && LBSession.getSession().getUser().hasUserFanned( m_user.getUserID() ) )
        {
        	// The button shows the following icon only when a logged-in session's user already
        	// fans this user; otherwise it shows the fan icon.
        	m_ivFanUserBtn.setImageResource( R.drawable.btn_icon_following_large );
        }
        else
        {
        	m_ivFanUserBtn.setImageResource( R.drawable.btn_icon_fan_large );
        }
        
        // Set user name
		
		m_tvUserName.setText( m_user.getFirstName() + " " + m_user.getLastName() );
		
		// Set user's location, if it exists
		
		String sLocation = m_user.getLocation();
		
		// getLocation() must not return null here. An empty string hides the location line instead
		// of leaving a blank gap.
		if( sLocation.length() > 0 )
		{
			m_tvLocation.setText( sLocation );
			
			// Verify view is visible, just in case gone in xml
			m_tvLocation.setVisibility( View.VISIBLE );
		}
		else
		{
			// No location to show
			m_tvLocation.setVisibility( View.GONE );
		}
		
		// Set user's stats
		
		m_tvLooksCount.setText( NumberFormat.getNumberInstance( Locale.US ).format( m_user.getLooksCount() ) );
		// Counts are grouped with US separators, so for example 12345 shows as 12,345.
		m_tvHypesCount.setText( NumberFormat.getNumberInstance( Locale.US ).format( m_user.getHypedLooksCount() ) );
		m_tvFansCount.setText( NumberFormat.getNumberInstance( Locale.US ).format( m_user.getFansCount() ) );
		m_tvFollowingCount.setText( NumberFormat.getNumberInstance( Locale.US ).format( m_user.getFannedCount() ) );
		
		//
		/////////////////////////////////////////////////////////////

		/////////////////////////////////////////////////////////////
		// Load user info, if we haven't done it already
		
		if( m_gvUserContent.getAdapter() == null )
		{
			// The grid lacks an adapter on a newly created view until a tab method sets one. The
			// current tab is then built with bInitContent true, which keeps buffered data and the
			// page counter.
			switch( m_nCurrentTab )
			{
				case( TAB_LOOKS ):
				{
					onLooks( true );
					
					break;
				}
				
				case( TAB_HYPES ):
				{
					onHypes( true );
					
					break;
				}
				
				case( TAB_FANS ):
				{
					onFans( true );
					
					break;
				}
				
				case( TAB_FOLLOWING ):
				{
					onFollowing( true );
					
					break;
				}
			}
		}
		
		//
		/////////////////////////////////////////////////////////////
		
		if( bVerifyData ) getUserData();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void getUserData()
	{
		if( m_sUserID != null )
		{
			if( m_sUserID.length() > 0 )
			{
				// The URL is the user API base, then the id, then an about=1 query. Nothing is
				// sent when the id is null or empty.
				String sURL = getString( R.string.api_user ) +
								m_sUserID + "?about=1";
		
				// The answer goes to UserDataResponseHandler, which stores m_user and calls
				// setUserData(false).
				LBClient.get( getActivity(), sURL, null, new UserDataResponseHandler() );
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void getLooks()
	{
		// A call made while a looks request is still out does nothing. The response, a failure or
		// a tab switch clears the flag again.
		if( !m_bGettingLooks )
		{
			// Analytics records the page about to be requested, before the increment below moves
			// the counter.
			trackPageNumber();
			
			m_bGettingLooks = true;
			
			// The spinner appears only for the first page; later pages load quietly behind the
			// grid.
			if( m_nPageNumber == 1 ) if( m_vGetContentProgress != null ) m_vGetContentProgress.setVisibility( View.VISIBLE );
		
			// The page number is appended and then incremented. Example: with page 1 the URL ends
			// in 1 and the counter becomes 2; a failed or ignored response steps it back to 1.
			String sURL = m_sURL + m_nPageNumber++;
			
			// The handler is built in this statement, so it captures m_nRequestsCancelled as it
			// stands when the request is sent.
			LBClient.get( getActivity(), sURL, null, new GetLooksResponseHandler() );
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void addLooks( JSONArray jzNewLooks ) throws JSONException
	{
		if( isVisible() )
		{		
			/////////////////////////////////////////////////////////////
			// Loop through looks array and place json in the looks data array
	
			int i;
			int nNumNewLooks = jzNewLooks.length();
			
			// An empty page marks the end of the list, so addLook stops asking for further pages.
			if( nNumNewLooks == 0 ) m_bMoreLooks = false; 
			
			if( m_zLooksData == null ) m_zLooksData = new ArrayList<JSONObject>();
			
			for( i = 0; i < nNumNewLooks; i++ )
			{
				JSONObject jsonLook = jzNewLooks.getJSONObject( i );
				
				// Each new page goes at the end of the stored json, after the looks not shown yet
				m_zLooksData.add( jsonLook );
			}
					
			//
			/////////////////////////////////////////////////////////////
			
			/////////////////////////////////////////////////////////////
			// Add each look one at a time to the array
			
			if( m_zLooksData.size() != 0 )
			{
				// An empty grid gets a first batch of eight looks, and each later page adds four.
				// Scrolling then moves the rest out of the buffer one at a time.
				if( m_adapterLooks.getCount() == 0 )
				{
					// The handler clears m_bGettingLooks only after addLooks returns, so the
					// getLooks calls made inside addLook during this loop do nothing.
					for( i = 0; i < 8; i++ ) addLook();
				}
				else
				{
					for( i = 0; i < 4; i++ ) addLook();
				}
			}
			
			//
			/////////////////////////////////////////////////////////////
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void addLook()
	{
		// addLook moves the buffered json at index m_adapterLooks.getCount() into m_zLooks,
		// keeping buffer and list aligned by index. When fewer than four entries remain ahead, the
		// next page is requested; for example 16 shown and 19 buffered gives 20 > 19.
		if( m_zLooksData != null )
		{
			/////////////////////////////////////////////////////////////
			// Get json look object
			
			try
			{
				// Get the correct json object look from the array
				
				int nIndex = m_adapterLooks.getCount();
				
				// At the end of the buffer nothing is added, but the prefetch check below still
				// runs.
				if( nIndex < m_zLooksData.size() )
				{
					JSONObject jsonObj = m_zLooksData.get( nIndex );
					// Each buffer entry wraps its look under a key read from resources. A missing
					// key throws, and the exception is only logged.
					JSONObject jsonLook = jsonObj.getJSONObject( Utilities.getStringFromResource( R.string.look_key ) );
					LBLook look = new LBLook( jsonLook );
					// Looks on one's own profile are marked before they are shown.
					if( m_bViewingSelf ) look.setAsOwnLook();
					
					// And finally add the json look object to our looks array
					// but first check to make sure we don't have this look in our array already
					
					if( !m_mapLookIDs.containsKey( String.valueOf( look.getID() ) ) )
					{
						// Ids are compared as strings, and the first copy of a look is the one
						// kept.
						m_mapLookIDs.put( String.valueOf( look.getID() ), "" );
						
						m_zLooks.add( look );
	
						m_adapterLooks.notifyDataSetChanged();
					}
					else
					{
						// A look already shown is dropped from the stored json, so the next call
						// reads the look after it
						m_zLooksData.remove( nIndex );
					}
				}
			}
			catch( JSONException e )
			{
				// A parse error leaves the entry in the buffer at the same index, so the next call
				// tries it again.
				e.printStackTrace();
			}
	
			//
			/////////////////////////////////////////////////////////////
			
			/////////////////////////////////////////////////////////////
			// Check to see if we need to load more looks
			
			if( m_bMoreLooks )
			{
				// If the difference in our json data from the data used in the adapter is less than 4,
				// then we'll load more looks

				if( ( m_adapterLooks.getCount() + 4 ) > m_zLooksData.size() ) getLooks();
			}
			
			//
			/////////////////////////////////////////////////////////////
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void clearLooks()
	{
		// Empties the shown looks and the seen-id set and allows paging again. Callers clear the
		// json buffer separately.
		m_bMoreLooks = true;
		
		m_zLooks.clear();
		
		m_mapLookIDs.clear();

		// The adapter is null after onDestroyView, so notification is skipped then.
		if( m_adapterLooks != null ) m_adapterLooks.notifyDataSetChanged();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	public void clearLooksData()
	{
		// Empties only the json buffer, leaving the shown looks and paging state as they are.
		m_zLooksData.clear();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void getUsers()
	{
		// Same single-request guard as getLooks, but no analytics event is sent for user pages.
		if( !m_bGettingUsers )
		{
			m_bGettingUsers = true;
			
			if( m_nPageNumber == 1 ) if( m_vGetContentProgress != null ) m_vGetContentProgress.setVisibility( View.VISIBLE );
		
			// The page number goes straight after the formatted URL and is followed by a previews
			// query parameter. Example: page 3 is added as 3&previews=1, and the counter moves to
			// 4.
			String sURL = m_sURL + m_nPageNumber++ + "&previews=1";
			
			LBClient.get( getActivity(), sURL, null, new GetUsersResponseHandler() );
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void addUsers( JSONArray jzUsers ) throws JSONException
	{
		// The flag is cleared first, so the addUser calls below can already request the next page
		// if the buffer is short.
		m_bGettingUsers = false;
		
		if( isVisible() )
		{
			/////////////////////////////////////////////////////////////
			// Initialize
			
			int i;
			
			//
			/////////////////////////////////////////////////////////////
			
			/////////////////////////////////////////////////////////////
			// If the array is empty, there are no more pages to load
			
			if( jzUsers.length() == 0 ) m_bMoreUsers = false;
			
			//
			/////////////////////////////////////////////////////////////

			/////////////////////////////////////////////////////////////
			// Loop through users array and place json in the user data array
	
			try
			{
				// A malformed entry ends the loop, and the users parsed before it stay in the
				// buffer.
				for( i = 0; i < jzUsers.length(); i++ )
				{
					JSONObject json					= jzUsers.getJSONObject( i );
					// Each array element wraps its user under a key read from resources.
					JSONObject jsonUser 			= json.getJSONObject( getString( R.string.user_key ) );
					
					m_zUserData.add( jsonUser );
				}
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
					
			//
			/////////////////////////////////////////////////////////////
			
			/////////////////////////////////////////////////////////////
			// Add the first users one at a time to the array
			
			if( m_adapterUsers.getCount() == 0 )
			{
				// Only an empty grid gets users here. Example: a first page of 10 users and twelve
				// addUser calls; after the eighth, 8 + 3 > 10, so page 2 is requested. Later pages
				// only fill the buffer and wait for loadMoreUsers.
				for( i = 0; i < 12; i++ ) addUser();
			}
			
			//
			/////////////////////////////////////////////////////////////
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void addUser()
	{
		/////////////////////////////////////////////////////////////
		// Get json user object
				
		int nIndex = m_adapterUsers.getCount();
		
		// The user at index m_adapterUsers.getCount() is next, keeping m_zUserData and m_zUsers
		// aligned. When fewer than three buffered users remain ahead, the next page is requested.
		if( nIndex < m_zUserData.size() )
		{
			JSONObject jsonUser	= m_zUserData.get( nIndex );
			
			LBUser user = new LBUser( jsonUser );
			
			// And finally add the user to our users array
			
			m_zUsers.add( user );

			m_adapterUsers.notifyDataSetChanged();
		}

		//
		/////////////////////////////////////////////////////////////
		
		/////////////////////////////////////////////////////////////
		// Check to see if we need to load more users
		
		if( m_bMoreUsers )
		{
			// If the difference in our json data from the data used in the adapter is less than 3,
			// then we'll load more users

			if( ( m_adapterUsers.getCount() + 3 ) > m_zUserData.size() ) getUsers();
		}
		
		//
		/////////////////////////////////////////////////////////////
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void loadMoreUsers()
	{
		// Runs twelve addUser calls, each adding at most one user. A short buffer therefore adds
		// fewer and may request the next page.
		for( int i = 0; i < 12; i++ ) addUser();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Rebuilds the user list from the stored json data without fetching it again.
	 */
	public boolean reloadUsers()
	{
		// Returns false and changes nothing when no user json is stored. Otherwise every stored
		// entry becomes a shown user at once, not twelve at a time.
		boolean bSuccess = false;
		
		if( ( m_zUserData != null ) &&
			( m_zUserData.size() > 0 ) )
		{
			bSuccess = true;
			
			/////////////////////////////////////////////////////////////
			// Clear previous items
			
			clearUsers();
			
			//
			/////////////////////////////////////////////////////////////
			
			/////////////////////////////////////////////////////////////
			// Create a new user for each json object
			
			for( int i = 0; i < m_zUserData.size(); i++ )
			{
				JSONObject jsonUser				= m_zUserData.get( i );
				LBUser user						= new LBUser( jsonUser );
				
				m_zUsers.add( user );
			}
			
			m_adapterUsers.notifyDataSetChanged();
			
			//
			/////////////////////////////////////////////////////////////
		}
		
		return bSuccess;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void clearUsers()
	{
		// Also turns paging back on, since a new list may have more pages.
		m_bMoreUsers = true;
		
		m_zUsers.clear();
		
		if( m_adapterUsers != null ) m_adapterUsers.notifyDataSetChanged();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void pushShowScreenFragment( int nPos )
	{
		// Runs only on a looks tab while visible. The grid position is one past the list index
		// because of the header, so position 3 opens m_zLooks.get(2).
		if( isVisible()&&
			( m_nCurrentTab != TAB_FANS ) &&
			( m_nCurrentTab != TAB_FOLLOWING ) )
		{
			// Only if we were able to get look data
			LBLook look = m_zLooks.get( nPos - 1 );
			
			if( look != null )
			{
				String sEventType = "";
				
				// The tab picks the analytics action. With neither looks tab current the string
				// stays empty and the event is skipped.
				if( m_nCurrentTab == TAB_LOOKS ) sEventType = Utilities.getStringFromResource( R.string.ga_event_action_open_look_show_looks );
				if( m_nCurrentTab == TAB_HYPES ) sEventType = Utilities.getStringFromResource( R.string.ga_event_action_open_look_show_hypes );
				
				EasyTracker tracker = EasyTracker.getInstance( getActivity() );
			
				if( tracker != null && sEventType.length() > 0 )
				{
					tracker.send( MapBuilder.createEvent( Utilities.getStringFromResource( R.string.ga_event_category_open_look_show ),
														sEventType, null, null ).build() );
				}
			
				ShowScreenFragment frag = new ShowScreenFragment();
				frag.setLook( look );
				// The look screen replaces this one in the main content container and goes on the
				// back stack, so back returns here with the lists intact. commitAllowingStateLoss
				// lets the commit go through even after state has been saved.
				getActivity().getSupportFragmentManager().beginTransaction().replace( R.id.lMainContent, frag, null ).addToBackStack( null ).commitAllowingStateLoss();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void pushUserFragment( int nPos )
	{
		if( isVisible()&&
			( m_nCurrentTab != TAB_LOOKS ) &&
			( m_nCurrentTab != TAB_HYPES ) )
		{
			// Only if we were able to get user data
			LBUser user = m_zUsers.get( nPos - 1 );
			
			if( user != null )
			{
				String sEventType = "";
				
				if( m_nCurrentTab == TAB_FANS ) sEventType = Utilities.getStringFromResource( R.string.ga_event_action_open_user_profile_fans );
				if( m_nCurrentTab == TAB_FOLLOWING ) sEventType = Utilities.getStringFromResource( R.string.ga_event_action_open_user_profile_following );
				
				EasyTracker tracker = EasyTracker.getInstance( getActivity() );
			
				if( tracker != null && sEventType.length() > 0 )
				{
					tracker.send( MapBuilder.createEvent( Utilities.getStringFromResource( R.string.ga_event_category_open_user_profile ),
														sEventType, null, null ).build() );
				}
			
				// A new profile screen is opened for the chosen user. setUserID runs before the
				// commit, so that fragment knows whether it shows the viewer's own profile before
				// its view is made.
				UserFragment frag = new UserFragment();
				frag.setUserID( user.getUserID() );
				// Only the first name is passed, so the pushed screen's title uses the first name
				// alone.
				frag.setUserName( user.getFirstName() );
				getActivity().getSupportFragmentManager().beginTransaction().replace( R.id.lMainContent, frag ).addToBackStack( null ).commitAllowingStateLoss();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onEditUserProfile()
	{
		if( isVisible() && ( m_user != null ) )
		{
			// checkLogin decides whether to go on. When it returns false, no editor is launched.
			if( LBSession.getSession().checkLogin( getActivity() ) )
			{
				Intent intent = new Intent( getActivity(), EditUserActivity.class );
				// The editor's result comes back through onActivityResult under
				// REQ_CODE_EDIT_USER_PROFILE.
				startActivityForResult( intent, REQ_CODE_EDIT_USER_PROFILE );
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void onOptions()
	{
		if( isVisible() )
		{
			/////////////////////////////////////////////////////////////
			// Build the dialog
			
			m_szUserOptions = LookbookApplication.getInstance().getResources().getStringArray( R.array.user_options );
			
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
			
	    	dlgBuilder.setItems( m_szUserOptions,
	    					   new DialogInterface.OnClickListener()
	    					   {
	    						   ////////////////////////////////////////////////////////////////////////////////////////////////////
	    						   
					               public void onClick( DialogInterface dlg, int nPos )
					               {
					            	   // The tapped entry is matched by its text against string
					            	   // resources, so the array's order may change but its
					            	   // strings must equal those resources. A match on none of
					            	   // them does nothing.
					            	   String sSelectedOption = m_szUserOptions[ nPos ];
					            	   
					            	   if( sSelectedOption.equals( Utilities.getStringFromResource( R.string.user_options_view_collections ) ) )
					            	   {
					            		   onViewCollections();
					            	   }
					            	   else if( sSelectedOption.equals( Utilities.getStringFromResource( R.string.user_options_message_user ) ) )
					            	   {
					            		   onMessageUser();
					            	   }
					            	   else if( sSelectedOption.equals( Utilities.getStringFromResource( R.string.user_options_share_user ) ) )
					            	   {
					            		   onShareUser();
					            	   }
					            	   else if( sSelectedOption.equals( Utilities.getStringFromResource( R.string.user_options_fan_user ) ) )
					            	   {
					            		   onFanUser();
					            	   }
					               }
					    } );
	    	
	    	AlertDialog dlgMoreOptions = dlgBuilder.setTitle( Utilities.getStringFromResource( R.string.dlg_title_user_options ) )
											           .create();
	    	dlgMoreOptions.setCanceledOnTouchOutside( true );
	    	dlgMoreOptions.show();
			
			dlgMoreOptions.getButton( DialogInterface.BUTTON_NEGATIVE ).setEnabled( false );
	
			//
			/////////////////////////////////////////////////////////////	
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void onShareUser()
	{
		if( isVisible() )
		{
			/////////////////////////////////////////////////////////////
			// Build the dialog
			
			m_szShareOptions = LookbookApplication.getInstance().getResources().getStringArray( R.array.share_user_options );
			
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( getActivity() );
			
	    	dlgBuilder.setItems( m_szShareOptions,
	    					   new DialogInterface.OnClickListener()
	    					   {
	    						   ////////////////////////////////////////////////////////////////////////////////////////////////////
	    						   
					               public void onClick( DialogInterface dlg, int nPos )
					               {
					            	   // Matched by text the same way as the user options; an
					            	   // entry equal to no known share string is ignored.
					            	   String sSelectedOption = m_szShareOptions[ nPos ];
					            	   
					            	   if( sSelectedOption.equals( Utilities.getStringFromResource( R.string.more_options_share_with_facebook ) ) )
					            	   {
					            		   onShareWithFacebook();
					            	   }
					            	   else if( sSelectedOption.equals( Utilities.getStringFromResource( R.string.more_options_share_with_email ) ) )
					            	   {
					            		   onShareWithEmail();
					            	   }
					            	   else if( sSelectedOption.equals( Utilities.getStringFromResource( R.string.more_options_share_with_message ) ) )
					            	   {
					            		   onMessage();
					            	   }
					               }
					    } );
	    	
	    	AlertDialog dlgMoreOptions = dlgBuilder.setTitle( Utilities.getStringFromResource( R.string.dlg_title_share_user ) )
											           .create();
	    	dlgMoreOptions.setCanceledOnTouchOutside( true );
	    	dlgMoreOptions.show();

	    	dlgMoreOptions.getButton( DialogInterface.BUTTON_NEGATIVE ).setEnabled( false );
	
			//
			/////////////////////////////////////////////////////////////	
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onShareWithFacebook()
	{
		// Sharing needs the profile loaded and a session logged in through Facebook; otherwise
		// only a message is shown.
		if( m_user == null )
		{
			Utilities.displayMsg( "Error getting user data" );
		}
		else if( LBSession.getSession().isLoggedIn() &&
				 LBSession.getSession().isLoggedInWithFacebook() )
		{
			// The profile link is the user URL resource followed by the user id, and both dialogs
			// below use it.
			String sURL = Utilities.getStringFromResource( R.string.user_url ) + 
							m_user.getUserID();
			
			// The native share dialog is used when the installed Facebook app can present it.
			// Otherwise a web feed dialog is built on the active Facebook session with the same
			// name, by-line, link and photo.
			if( FacebookDialog.canPresentShareDialog( LookbookApplication.getInstance(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG ) )
			{
	    		FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder( getActivity() );
				builder.setName( m_user.getName() );
				builder.setCaption( m_user.getByLine() );
				builder.setPicture( m_user.getUserPhotoURL() );
				builder.setLink( sURL );
				builder.setApplicationName( "FASHIONSITE.EXAMPLE" );
				FacebookDialog shareDialog = builder.build();
				shareDialog.present();
			}
			else
			{
				Bundle params = new Bundle();
				params.putString( "name", m_user.getName() );
			    params.putString( "caption", m_user.getByLine() );
			    params.putString( "description", m_user.getByLine() );
			    params.putString( "link", sURL );
			    params.putString( "picture", m_user.getUserPhotoURL() );
	
			    WebDialog feedDialog = new WebDialog.FeedDialogBuilder( getActivity(), Session.getActiveSession(), params )
			    		.setOnCompleteListener( new WebDialog.OnCompleteListener()
			    		{
					        ////////////////////////////////////////////////////////////////////////////////////////////////////
					
					        public void onComplete( Bundle values, FacebookException error )
					        {
					            if( error == null )
					            {
					                // A post ID means the story was posted
					                final String postId = values.getString( "post_id" );
					                
					                if( postId != null )
					                {
					                	Utilities.displayMsg( "Posted story!" );
					                }
					                else
					                {
					                	Utilities.displayMsg( "Publish cancelled" );
					                }
					            }
					            else if( error instanceof FacebookOperationCanceledException )
					            {
					                // The user cancelled the dialog
					            	Utilities.displayMsg( "Publish cancelled" );
					            }
					            else
					            {
					                // Generic, ex: network error
					            	Utilities.displayMsg( "Error posting story" );
					            }
					        }
					    } )
					    .build();
				feedDialog.show();
			}
		}
		else
		{
			Utilities.displayMsg( Utilities.getStringFromResource( R.string.error_msg_not_logged_in_with_facebook ) );
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onViewCollections()
	{
		if( isVisible() )
		{
			CollectionsFragment frag = new CollectionsFragment();
			frag.setUserID( m_sUserID );
			getActivity().getSupportFragmentManager().beginTransaction().replace( R.id.lMainContent, frag ).addToBackStack( null ).commitAllowingStateLoss();
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onShareWithEmail()
	{
		if( m_user != null )
		{
			String sURL = Utilities.getStringFromResource( R.string.user_url ) + 
							m_user.getUserID();
			
			// The HTML message body links both the name and the photo to the profile URL, with the
			// by-line between them and a fixed footer after. Nothing is sent when m_user is null.
			String sLinkOpen = "<a href='" + sURL + "' style='border:none;margin:0 auto;'>";
			String sNameHtml = "<h2 style='style='margin:0 0 0 0;padding:0;font-size:14px;'>" + m_user.getName() + "</h2>";
			String sByLineHtml = "<p style='margin:-8px 0 12px 0;padding:0 0 8px 0;font-size:12px;font-weight:bold;'>" + m_user.getByLine() + "</p>";
			String sLinkOpenAgain = "<a href='" + sURL + "' style='border:none;margin:0 auto;'>";
			String sPhotoHtml = "<img src='" + m_user.getUserPhotoURL() + "' width='300' />";
			Utilities.sendEmail( getActivity(), Utilities.getStringFromResource( R.string.email_subject_share_look ),
								"<html><head><meta content='width=device-width, user-scalable=no' name='viewport' /></head>" +
								"<body style='margin:0 auto;font-family:helvetica,arial,sans-serif;color:#000;'>" + 
								sLinkOpen + sNameHtml + "</a>" +
								sByLineHtml + sLinkOpenAgain + sPhotoHtml + "</a>" +
								"<h4 style='font-size:13px;'><a href=\"http://fashionsite.example\" style=color:black;text-decoration:none;'>http://FASHIONSITE.example</a></h4>" +
								"<p style='margin:-8px 0 11px 0;padding:0 0 8px 0;font-size:12px;'>Fashion inspiration from real people around the world.</p>" +
								"</body></html>" );
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void onMessage()
	{
		if( isVisible() )
		{
			if( m_user != null )
			{
				// A VIEW intent, typed with a value from resources, carries a body made of a
				// resource text followed by the user id.
				Intent sendIntent = new Intent( "android.intent.action.VIEW" );
				sendIntent.putExtra( Utilities.getStringFromResource( R.string.message_intent_sms_body_key ), 
									Utilities.getStringFromResource( R.string.share_user_with_message_body ) + 
									m_user.getUserID() );  
				sendIntent.setType( Utilities.getStringFromResource( R.string.message_intent_msg_type ) ); 
				
				try
				{
					startActivity( sendIntent );
				}
				catch ( ActivityNotFoundException ex )
				{
					// When no app can take the intent, startActivity throws and a message is shown
					// instead of a crash.
					Utilities.displayMsg( Utilities.getStringFromResource( R.string.error_msg_no_messaging_app ) );
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void onMoreInfo()
	{
		if( isVisible() )
		{
			if( m_user != null )
			{
				UserInfoFragment frag = new UserInfoFragment();
				frag.setUser( m_user );
				// Passes the loaded profile and the own-profile flag to the info screen.
				if( m_bViewingSelf ) frag.setAsViewingSelf();
				getActivity().getSupportFragmentManager().beginTransaction().replace( R.id.lMainContent, frag, null ).addToBackStack( null ).commitAllowingStateLoss();
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void onMessageUser()
	{
		if( isVisible() )
		{
			if( m_user != null )
			{
				MessageThreadFragment frag = new MessageThreadFragment();
				frag.setUser( m_user );
				getActivity().getSupportFragmentManager().beginTransaction().replace( R.id.lMainContent, frag, null ).addToBackStack( null ).commitAllowingStateLoss();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void onFanUser()
	{
		if( m_user != null )
		{
			String sUserID = m_user.getUserID();
			
			// Fanning toggles. When the session's user already fans this user a DELETE is sent,
			// otherwise a POST, both to the same URL. The button is replaced by a spinner until
			// FanUserResponseHandler answers.
			if( LBSession.getSession().checkLogin( getActivity() ) )
			{
				// Show progress
				m_ivFanUserBtn.setVisibility( View.INVISIBLE );
				m_vFanUserProgress.setVisibility( View.VISIBLE );
				
				String sURL = String.format( Utilities.getStringFromResource( R.string.api_fan_user ),
											 sUserID );
				
				if( LBSession.getSession().getUser().hasUserFanned( sUserID ) )
				{
					// Both requests use the same handler, which reads the server's status and not
					// which request was sent.
					LBClient.delete( getActivity(), sURL, new FanUserResponseHandler() );
				}
				else
				{
					LBClient.post( sURL, null, new FanUserResponseHandler() );
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void handleFanUser()
	{
		if( m_user != null )
		{
			String sUserID = m_user.getUserID();
			
			// A null or empty id skips the session update, the icon change and the analytics
			// event.
			if( ( sUserID != null ) && ( sUserID.length() > 0 ) )
			{
				// Updates the session's copy of the user, so a later setUserData shows the
				// following icon without a refetch.
				LBSession.getSession().getUser().fanUser( sUserID );
	        	m_ivFanUserBtn.setImageResource( R.drawable.btn_icon_following_large );
				
				EasyTracker tracker = EasyTracker.getInstance( getActivity() );
				
				if( tracker != null )
				{
					// The fan event is sent only on fanning; handleUnfanUser sends no event.
					tracker.send( MapBuilder
									.createEvent( Utilities.getStringFromResource( R.string.ga_event_category_fan ),
													getString( R.string.ga_event_action_fan_user_profile ), null, null )
									.build() );
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private void handleUnfanUser()
	{
		if( m_user != null )
		{
			// Updates the session's copy and restores the fan icon.
			LBSession.getSession().getUser().unfanUser( m_user.getUserID() );
        	m_ivFanUserBtn.setImageResource( R.drawable.btn_icon_fan_large );
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////

	private void trackPageNumber()
	{
		// Called only from getLooks in this file, before the page counter moves, so the label is
		// the page about to be requested.
		if( isVisible() )
		{
			EasyTracker tracker = EasyTracker.getInstance( getActivity() );
			
			if( tracker != null )
			{
				// -1 stays when m_nCurrentTab holds none of the four ids, and then no event is
				// sent.
				int nEventActionType = -1;
				
				switch( m_nCurrentTab )
				{
					case( TAB_LOOKS ):
					{
						nEventActionType = R.string.ga_event_action_next_page_tab_looks;
						
						break; 
					}
					
					case( TAB_HYPES ):
					{
						nEventActionType = R.string.ga_event_action_next_page_tab_hypes;
						
						break; 
					}
					
					case( TAB_FANS ):
					{
						nEventActionType = R.string.ga_event_action_next_page_tab_fans;
						
						break; 
					}
					
					case( TAB_FOLLOWING ):
					{
						nEventActionType = R.string.ga_event_action_next_page_tab_following;
						
						break; 
					}
				}
				
				if( nEventActionType != -1 )
				{
					tracker.send( MapBuilder.createEvent( getString( R.string.ga_event_category_next_page ),
							  getString( nEventActionType ), String.valueOf( m_nPageNumber ), null ).build() );
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private class UserDataResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject jsonObj )
		{
			// A response for a hidden screen is dropped and m_user stays as it was, so the next
			// onStart fetches or refreshes again.
			if( isVisible() )
			{
				try
				{
					// The profile sits under a user key read from resources; a missing key is only
					// logged, and the header keeps its old data.
					m_user = new LBUser( jsonObj.getJSONObject( getString( R.string.user_key ) ) );
	
					// On one's own profile the whole response also refreshes the session's copy of
					// the user.
					if( m_bViewingSelf ) LBSession.getSession().updateUserInfo( jsonObj );
					
					// Passing false stops setUserData from requesting the profile again, which
					// would otherwise repeat for every response.
					setUserData( false );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
			}
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public void onFailure( int statusCode, Header[] headers, Throwable e, JSONObject jsonObj )
		{
			if( isVisible() ) Utilities.displayMsg( getString( R.string.error_msg_user ) );
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private class GetLooksResponseHandler extends LBHttpResponseHandler
	{
		/**
		 * This snapshot is taken when the handler is constructed, which getLooks does in the same
		 * statement that sends the request.
		 */
		private final int m_nCancelledAtSend = m_nRequestsCancelled;
		
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject jsonObj )
		{
			// When not visible, the response is ignored, the flag is cleared and the page number
			// stepped back, so that the page is requested again when the screen returns.
			if( m_nCancelledAtSend != m_nRequestsCancelled )
			{
				// The response of a looks request abandoned by a tab switch is dropped
			}
			else if( isVisible() )
			{
				if( m_vGetContentProgress != null )
				{
					// isShown() is checked so that only a spinner still on screen is hidden.
					if( m_vGetContentProgress.isShown() ) m_vGetContentProgress.setVisibility( View.GONE );
				}
				
				try
				{
					addLooks( jsonObj.getJSONArray( Utilities.getStringFromResource( R.string.looks_key ) ) );
				}
				catch( JSONException e )
				{
					e.printStackTrace();
				}
				finally
				{
					// Allow the next page to be requested
					m_bGettingLooks = false;
				}
			}
			else
			{
				m_bGettingLooks = false;
				m_nPageNumber--;
			}
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public void onFailure( int statusCode, Header[] headers, Throwable e, JSONObject jsonObj )
		{
			// The flag is cleared on failure, also when not visible, and the page number stepped
			// back, so that scrolling or the screen's return retries the same page. A request
			// abandoned by a tab switch leaves both to the request that replaced it.
			if( m_nCancelledAtSend == m_nRequestsCancelled )
			{
				m_bGettingLooks = false;
				m_nPageNumber--;
			}
			
			if( isVisible() )
			{
				if( m_vGetContentProgress != null )
				{
					if( m_vGetContentProgress.isShown() ) m_vGetContentProgress.setVisibility( View.GONE );
				}
				
				// Both a socket read timeout and a connect timeout get the timeout message; any
				// other failure gets the general looks error.
				if( e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException )
				{
					Utilities.displayMsg( Utilities.getStringFromResource( R.string.error_msg_looks_timeout ) );
				}
				else
				{
					Utilities.displayMsg( Utilities.getStringFromResource( R.string.error_msg_looks ) );
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private class GetUsersResponseHandler extends LBHttpResponseHandler
	{
		/**
		 * Snapshot of the cancel counter taken when getUsers builds this handler, compared on both
		 * success and failure.
		 */
		private final int m_nCancelledAtSend = m_nRequestsCancelled;
		
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject jsonObj )
		{
			if( isVisible() )
			{
				if( m_vGetContentProgress != null )
				{
					if( m_vGetContentProgress.isShown() ) m_vGetContentProgress.setVisibility( View.GONE );
				}
				
				// The response of a users request abandoned by a tab switch is dropped
				if( m_nCancelledAtSend == m_nRequestsCancelled )
				{
					try
					{
						addUsers( jsonObj.getJSONArray( getString( R.string.users_key ) ) );
					}
					catch( JSONException e )
					{
						Utilities.displayMsg( getString( R.string.error_msg_user_list ) );
						
						e.printStackTrace();
					}
				}
			}
			else if( m_nCancelledAtSend == m_nRequestsCancelled )
			{
				// When not visible, the flag is cleared and the page number stepped back, so that
				// the page is requested again when the screen returns.
				m_bGettingUsers = false;
				m_nPageNumber--;
			}
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public void onFailure( int statusCode, Header[] headers, Throwable e, JSONObject jsonObj )
		{
			// The flag is reset even when the fragment is no longer visible, so a later getUsers()
			// is not blocked forever, and the page number is stepped back to retry the same page.
			// A request abandoned by a tab switch leaves both to the request that replaced it.
			if( m_nCancelledAtSend == m_nRequestsCancelled )
			{
				m_bGettingUsers = false;
				m_nPageNumber--;
			}
			
			if( m_vGetContentProgress != null )
			{
				if( m_vGetContentProgress.isShown() ) m_vGetContentProgress.setVisibility( View.GONE );
			}
			
			if( isVisible() ) Utilities.displayMsg( getString( R.string.error_msg_user_list ) );
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private class FanUserResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess( int statusCode, Header[] headers, JSONObject jsonObj )
		{
			// The spinner and button are restored only while visible. A hidden screen gets neither
			// the icon change nor the session update below.
			if( isVisible() )
			{
				try
				{
					// Hide progress
					m_vFanUserProgress.setVisibility( View.INVISIBLE );
					m_ivFanUserBtn.setVisibility( View.VISIBLE );
					
					// The server's status string decides the result: a status equal to the fanned
					// resource means fanned, and any other value is handled as unfanned.
					String sStatus = jsonObj.getString( Utilities.getStringFromResource( R.string.response_key_status ) );
					
					if( sStatus.equals( Utilities.getStringFromResource( R.string.status_fanned ) ) )
					{
						handleFanUser();
					}
					else
					{
						handleUnfanUser();
					}
				}
				catch( JSONException e )
				{
					Utilities.displayMsg( Utilities.getStringFromResource( R.string.error_msg_fan_user ) );
					
					e.printStackTrace();
				}
			}
		}
			
		////////////////////////////////////////////////////////////////////////////////////////////////////
		
		@Override
		public void onFailure( int statusCode, Header[] headers, Throwable e, JSONObject jsonObj )
		{
			if( isVisible() )
			{
				// Hide progress
				m_vFanUserProgress.setVisibility( View.INVISIBLE );
				m_ivFanUserBtn.setVisibility( View.VISIBLE );
				
				switch( statusCode )
				{
					// 401: invalid access token
					case( HttpStatus.SC_UNAUTHORIZED ):
					{
						// The session is logged out first and checkLogin runs afterwards, so the
						// login check sees a cleared session.
						LBSession.getSession().logout( false );
						LBSession.getSession().checkLogin( getActivity() );
						
						break;
					}
					
					default:
					{
						Utilities.displayMsg( Utilities.getStringFromResource( R.string.error_msg_fan_user ) );
						
						break;
					}
				}
			}
		}
	}
}
