/*
 * Shows a settings screen with four tappable rows: feedback and about open new fragments in the
 * main content container, while invite and logout are handed to the hosting activity through two
 * callback interfaces. The host must implement both interfaces, because onAttach casts it and
 * throws otherwise. This sets both listeners before onCreateView wires the click handlers. Row
 * references are filled in onCreateView and cleared in onDestroyView. The logout row is hidden
 * when the session has no logged-in user.
 */
package com.beltafen.lookbook.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

public class SettingsFragment extends LBFragment {

	//member variables
	
	//settings tab stuff
	private RelativeLayout m_lFeedbackTab;
	private RelativeLayout m_lAboutLookbookTab;
	private RelativeLayout m_lInviteTab;
	private RelativeLayout m_lLogoutTab;
	
	//listeners
	private OnLogoutListener m_listenerLogout;
	private OnInviteListener m_listenerInvite;
	
	//interfaces
	public interface OnLogoutListener{
		public void onLogout();
	}
	public interface OnInviteListener{
		public void onInvite();
	}
	
	//constructor
	public SettingsFragment(){
		m_lFeedbackTab = null;
		m_lAboutLookbookTab = null;
		m_lInviteTab = null;
		m_lLogoutTab = null;
	}
	
	// - listeners and call backs
	//attach
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
        	// The cast fails at attach time, not at the first tap on a row that calls through this
        	// listener.
        	m_listenerLogout = (OnLogoutListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLogoutListener");
        }
        try {
        	m_listenerInvite = (OnInviteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnInviteListener");
        }
    }
    
	//save state
	@Override
	public void onSaveInstanceState(Bundle outState){
		// Adds one string entry, with key and value both read from resources, before the
		// superclass writes its own state into the bundle.
		outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), Utilities.getStringFromResource(R.string.save_state_bug_fix_val));    		
		super.onSaveInstanceState(outState);
	}
	
	// - create and destroy
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // set header
        setTitle(Utilities.getStringFromResource(R.string.title_settings));
        
    	//inflate layout
    	View v = inflater.inflate(R.layout.settings, container, false);
    	
    	//get the tabs
    	m_lFeedbackTab = (RelativeLayout)v.findViewById(R.id.lFeedback);
    	m_lAboutLookbookTab = (RelativeLayout)v.findViewById(R.id.lAboutLookbook);
    	m_lInviteTab = (RelativeLayout)v.findViewById(R.id.lInvite);
    	m_lLogoutTab = (RelativeLayout)v.findViewById(R.id.lLogout);
    	
    	//setup tabs
    	m_lFeedbackTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onFeedback();
			}
    	});
    	m_lAboutLookbookTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onAboutLookbook();
			}
    	});
    	m_lInviteTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				m_listenerInvite.onInvite();
			}
    	});
    	m_lLogoutTab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				m_listenerLogout.onLogout();
			}
    	});
    	// GONE removes the row from layout so the other rows close up; its click listener stays
    	// set but the row cannot be tapped.
    	if(!LBSession.getSession().isLoggedIn()){
    		m_lLogoutTab.setVisibility(View.GONE);
    	}
    	
    	//return
    	return v;
	}

	@Override
	public void onStart() {
		
		super.onStart();
    	Utilities.trackScreen(getActivity(), R.string.ga_screen_settings);
		// Reports this screen's tag to the inherited visibility listener each time the fragment
		// starts, after the screen is tracked.
		m_listenerVisible.onFragmentVisible(getString(R.string.fragment_settings));
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	//destroy
	@Override
    public void onDestroyView(){
    	
    	super.onDestroyView();
    	
    	//null out layouts
    	m_lFeedbackTab = null;
    	m_lAboutLookbookTab = null;
    	m_lInviteTab = null;
    	m_lLogoutTab = null;
    }
	
	//private functions
	private void onFeedback(){
		
        //create the fragment
        FeedbackFragment frag = new FeedbackFragment();
        // The same string serves as fragment tag and back-stack name, so Back pops this entry and
        // shows settings again.
        String sTag = getString(R.string.fragment_feedback);
        
        //push the fragment
    	getFragmentManager().beginTransaction().replace(R.id.lMainContent, frag, sTag).addToBackStack(sTag).commit();
	}
	private void onAboutLookbook(){
		
    	//create
    	HelpFragment frag = new HelpFragment();
    	
    	//put fragment in container
    	String sTag = getString(R.string.fragment_help);
    	// Replace, not add, so the settings view is destroyed here and rebuilt by onCreateView
    	// when this entry is popped.
    	getFragmentManager().beginTransaction().replace(R.id.lMainContent, frag, sTag).addToBackStack(sTag).commit();
	}
}
