/*
 * Runs the app's main screen: a sliding left menu holds a control panel of rows, and each row
 * either makes a fragment the root of R.id.lMainContent or starts an action. m_showRoot remembers
 * how the current root was shown, so broadcasts, a deleted look, sign-up and session end can show
 * that screen again or switch it to the feed or hot looks. Rows with an unseen count are keyed by
 * the count's string resource id and read their numbers from shared preferences. A picked photo
 * leads on to TagsActivity.
 */
package com.beltafen.lookbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.UiLifecycleHelper;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.fragments.CollectionsFragment;
import com.beltafen.lookbook.fragments.LBFragment;
import com.beltafen.lookbook.fragments.LeadersFragment;
import com.beltafen.lookbook.fragments.LooksHandlerFragment;
import com.beltafen.lookbook.fragments.MessagesFragment;
import com.beltafen.lookbook.fragments.NotificationsFragment;
import com.beltafen.lookbook.fragments.SearchFragment;
import com.beltafen.lookbook.fragments.SettingsFragment;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.fragments.SpotlightFragment;
import com.beltafen.lookbook.fragments.StreamsFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the fragments in R.id.lMainContent, with the control panel as the side menu's left menu.
 */
public class MainActivity extends ActionBarActivity implements LBFragment.OnFragmentVisibleListener,
		ShowScreenFragment.OnLookDeletedListener, SettingsFragment.OnLogoutListener, SettingsFragment.OnInviteListener,
		LBSession.OnLBSessionEndedListener, LBSession.OnNotificationReceivedListener {
	
	/**
	 * Matched in onActivityResult to start tagging the chosen photo; the sign-up code is tested
	 * first there, so the two codes must differ.
	 */
	public static final int REQ_CODE_PICK_PHOTO = 1;
	
	/**
	 * Built in onCreate; the home button toggles it and showRoot closes it.
	 */
	private SlidingMenu m_menu = null;
	private UiLifecycleHelper m_uiHelper = null;
	/**
	 * Filled only by buildCtrlPanel, which empties it first.
	 */
	private LinearLayout m_lCtrlPanel = null;
	
	/**
	 * Control panel rows by the fragment name they highlight on, and by their unseen count key.
	 */
	private final Map<String, CtrlPanelItem> m_zRowsByFragment = new HashMap<String, CtrlPanelItem>();
	/**
	 * Keys are nonzero string resource ids, so the -1 of onNotificationReceived can never match a
	 * key.
	 */
	private final Map<Integer, CtrlPanelItem> m_zRowsByCountKey = new HashMap<Integer, CtrlPanelItem>();
	
	/**
	 * Shows the current root screen again; the receiver runs it to refresh that screen.
	 */
	private Runnable m_showRoot = null;
	/**
	 * Skips the login check, since it is only set where a user is saved or has just signed up or
	 * logged in.
	 */
	private final Runnable m_showFeed = new Runnable() {
		public void run() { showFeed(false); }
	};
	private final Runnable m_showLooks = new Runnable() {
		public void run() { showLooks(); }
	};
	
	private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilding recreates every row unselected and rereads all counts.
			buildCtrlPanel();
			// Only the two actions of the filter reach here: after a login the feed becomes the
			// root, while a created look keeps the current root and shows it fresh.
			if (intent.getAction().equals(getString(R.string.intent_filter_user_authenticated))) {
				m_showRoot = m_showFeed;
			}
			// Never null here: onCreate sets it before returning, and broadcasts are delivered
			// only after that.
			m_showRoot.run();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// The up button opens the side menu instead of navigating back.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		m_lCtrlPanel = new LinearLayout(this);
		m_lCtrlPanel.setOrientation(LinearLayout.VERTICAL);
		ScrollView vPanel = new ScrollView(this);
		vPanel.setBackgroundColor(0xFFFFFFFF);
		vPanel.addView(m_lCtrlPanel);
		
		m_menu = new SlidingMenu(this);
		m_menu.setMode(SlidingMenu.LEFT);
		m_menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		m_menu.setMenu(vPanel);
		// Needs m_lCtrlPanel to exist already, since it adds the rows to it.
		buildCtrlPanel();
		
		// The helper is forwarded every lifecycle call below.
		m_uiHelper = new UiLifecycleHelper(this, null);
		m_uiHelper.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter(getString(R.string.intent_filter_user_authenticated));
		filter.addAction(getString(R.string.intent_filter_look_created));
		// Unregistered in onDestroy.
		registerReceiver(m_receiver, filter);
		
		// The session restores a saved user in the background, so the saved copy itself tells
		// whether somebody is logged in.
		String sSavedUser = Utilities.getStringFromSharedPrefs(getString(R.string.saved_user_key));
		// A saved user equal to R.string.null_string counts as nobody logged in: hot looks become
		// the root and the splash screen asks to sign up.
		if (sSavedUser.equals(getString(R.string.null_string))) {
			m_showRoot = m_showLooks;
			startActivityForResult(new Intent(this, SplashScreenActivity.class), SplashScreenActivity.REQ_CODE_SIGN_UP);
		} else {
			m_showRoot = m_showFeed;
		}
		m_showRoot.run();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered again on every resume: the login screen clears the session-ended listener.
		LBSession.getSession().setOnLBSessionEndedListener(this);
		LBSession.getSession().setOnNotificationReceivedListener(this);
		// -1 rereads every count, catching changes made while the activity was paused.
		onNotificationReceived(-1);
		m_uiHelper.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		m_uiHelper.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(m_receiver);
		m_uiHelper.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		// super hands fragment results (the profile edit) on to their fragments
		super.onActivityResult(nRequestCode, nResultCode, data);
		m_uiHelper.onActivityResult(nRequestCode, nResultCode, data);
		
		// After a successful sign-up the panel is rebuilt and the feed shown without another login
		// check.
		if (nRequestCode == SplashScreenActivity.REQ_CODE_SIGN_UP && nResultCode == RESULT_OK) {
			buildCtrlPanel();
			m_showRoot = m_showFeed;
			m_showRoot.run();
		} else if (nRequestCode == REQ_CODE_PICK_PHOTO && nResultCode == RESULT_OK && data != null) {
			// A path that cannot be resolved ends the flow silently.
			String sPath = Utilities.getPath(this, data.getData());
			if (sPath != null) {
				Intent in = new Intent(this, TagsActivity.class);
				in.putExtra(getString(R.string.post_look_param_photo), sPath);
				startActivity(in);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			m_menu.toggle(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void buildCtrlPanel() {
		// The maps must be cleared with the views, or highlighting and counts would go to removed
		// rows.
		m_lCtrlPanel.removeAllViews();
		m_zRowsByFragment.clear();
		m_zRowsByCountKey.clear();
		
		// Unlike m_showFeed, a tap here checks the login first.
		addRow(R.string.title_feed, R.string.fragment_feed, R.string.unseen_feed_count_key_count, new Runnable() {
			public void run() { showFeed(true); }
		});
		addRow(R.string.ctrl_panel_looks, R.string.fragment_looks_list, 0, m_showLooks);
		addRow(R.string.title_streams, R.string.fragment_stream, 0, new Runnable() {
			public void run() { showRoot(new StreamsFragment()); }
		});
		addRow(R.string.title_spotlight, R.string.fragment_discover, 0, new Runnable() {
			public void run() { showRoot(new SpotlightFragment()); }
		});
		addRow(R.string.title_leaders, R.string.fragment_leaders, 0, new Runnable() {
			public void run() { showRoot(new LeadersFragment()); }
		});
		addRow(R.string.ctrl_panel_search, R.string.fragment_search, 0, new Runnable() {
			public void run() {
				SearchFragment frag = new SearchFragment();
				frag.setMenu(m_menu);
				showRoot(frag);
			}
		});
		// Rows that need a user show nothing if checkLogin fails.
		addRow(R.string.title_notifications, R.string.fragment_notifications, R.string.unseen_notifications_count_key, new Runnable() {
			public void run() { if (LBSession.getSession().checkLogin(MainActivity.this)) showRoot(new NotificationsFragment()); }
		});
		addRow(R.string.title_messages, R.string.fragment_messages, R.string.unseen_message_threads_count_key, new Runnable() {
			public void run() { if (LBSession.getSession().checkLogin(MainActivity.this)) showRoot(new MessagesFragment()); }
		});
		addRow(R.string.ctrl_panel_profile, R.string.fragment_user, 0, new Runnable() {
			public void run() {
				if (LBSession.getSession().checkLogin(MainActivity.this)) {
					LBUser user = LBSession.getSession().getUser();
					UserFragment frag = new UserFragment();
					frag.setUserID(user.getUserID());
					frag.setUserName(user.getFirstName());
					showRoot(frag);
				}
			}
		});
		addRow(R.string.title_collections, R.string.fragment_collections, 0, new Runnable() {
			public void run() {
				if (LBSession.getSession().checkLogin(MainActivity.this)) {
					CollectionsFragment frag = new CollectionsFragment();
					frag.setUserID(LBSession.getSession().getUser().getUserID());
					showRoot(frag);
				}
			}
		});
		// Fragment id 0: the row is never highlighted and tapping it leaves m_showRoot unchanged.
		addRow(R.string.title_upload_look, 0, 0, new Runnable() {
			public void run() {
				if (LBSession.getSession().checkLogin(MainActivity.this)) {
					Intent in = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
					startActivityForResult(Intent.createChooser(in, getString(R.string.dlg_title_select_img)), REQ_CODE_PICK_PHOTO);
				}
			}
		});
		addRow(R.string.title_settings, R.string.fragment_settings, 0, new Runnable() {
			public void run() { showRoot(new SettingsFragment()); }
		});
		// New rows start without counts, so all are filled in at once.
		onNotificationReceived(-1);
	}
	
	private void addRow(int nTitleRes, int nFragmentRes, int nCountKey, final Runnable action) {
		// Only rows that show a fragment become the root to rerun.
		final boolean bRoot = nFragmentRes != 0;
		CtrlPanelItem row = new CtrlPanelItem(this);
		row.setTitle(getString(nTitleRes));
		row.setIcons(R.drawable.ctrl_panel_icon, R.drawable.ctrl_panel_icon_selected);
		row.setSelected(false);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bRoot) {
					// Set before the action runs, so later reruns repeat this row's screen.
					m_showRoot = action;
				}
				action.run();
			}
		});
		m_lCtrlPanel.addView(row);
		if (nFragmentRes != 0) {
			// Looked up by the name fragments report to onFragmentVisible.
			m_zRowsByFragment.put(getString(nFragmentRes), row);
		}
		if (nCountKey != 0) {
			m_zRowsByCountKey.put(nCountKey, row);
		}
	}
	
	/**
	 * Replaces the whole back stack with a root screen and closes the side menu.
	 */
	private void showRoot(Fragment frag) {
		FragmentManager fm = getSupportFragmentManager();
		// Popping everything inclusively leaves the new root as the only screen, so Back from it
		// leaves the activity.
		fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Allows state loss because this runs from broadcasts and results, which can arrive after
		// the state is saved.
		fm.beginTransaction().replace(R.id.lMainContent, frag).commitAllowingStateLoss();
		m_menu.showContent(true);
	}
	
	private void showLooks() {
		LooksHandlerFragment frag = new LooksHandlerFragment();
		frag.setListType(LooksHandlerFragment.LOOKS_HOT);
		showRoot(frag);
	}
	
	/**
	 * bCheckLogin is false where the caller knows a user is saved or has just logged in.
	 */
	private void showFeed(boolean bCheckLogin) {
		// When bCheckLogin is false, checkLogin is not called at all.
		if (!bCheckLogin || LBSession.getSession().checkLogin(this)) {
			LooksHandlerFragment frag = new LooksHandlerFragment();
			frag.setListType(LooksHandlerFragment.LOOKS_FEED);
			showRoot(frag);
		}
	}
	
	@Override
	public void onFragmentVisible(String sFragmentName) {
		CtrlPanelItem selected = m_zRowsByFragment.get(sFragmentName);
		// Names without a row, such as pushed detail screens, keep the current highlight.
		if (selected != null) {
			for (CtrlPanelItem row : m_zRowsByFragment.values()) {
				row.setSelected(row == selected);
			}
		}
	}
	
	/**
	 * nKey is the count's string resource id, or -1 for all counts.
	 */
	@Override
	public void onNotificationReceived(int nKey) {
		for (Map.Entry<Integer, CtrlPanelItem> entry : m_zRowsByCountKey.entrySet()) {
			// For example, nKey set to R.string.unseen_message_threads_count_key updates only the
			// Messages row.
			if (nKey == -1 || nKey == entry.getKey()) {
				entry.getValue().setCount(Utilities.getIntFromSharedPrefs(entry.getKey()));
			}
		}
	}
	
	@Override
	public void onLBSessionEnded() {
		buildCtrlPanel();
		// With the user gone, the panel is rebuilt and hot looks become the root, as at a start
		// with nobody saved.
		m_showRoot = m_showLooks;
		m_showRoot.run();
	}
	
	@Override
	public void onLookDeleted() {
		// Rerunning the root builds a new fragment, so its list no longer holds the deleted look.
		m_showRoot.run();
	}
	
	@Override
	public void onLogout() {
		LBSession.getSession().logout(true);
	}
	
	@Override
	public void onInvite() {
		// Shares the invite text through whatever app the user chooses.
		Intent in = new Intent(Intent.ACTION_SEND).setType("text/plain");
		in.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_text));
		startActivity(Intent.createChooser(in, getString(R.string.ctrl_panel_invite)));
	}
}
