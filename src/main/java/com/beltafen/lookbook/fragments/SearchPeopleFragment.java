package com.beltafen.lookbook.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.etsy.android.grid.StaggeredGridView;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.UserCardAdapter;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays results for people search
 */
public class SearchPeopleFragment extends Fragment
{
	/** Result grid view */
	private StaggeredGridView m_gvUsers = null;
	/** Search progress */
	private ProgressBar m_vSearchProgress = null;
	/** Label for no search */
	private RelativeLayout m_lNoSearch = null;
	/** More users to get? */
	private boolean m_bMoreUsers = true;
	/** Flag for whether we are getting users right now */
	private boolean m_bGettingUsers = false;
	/** Current users page number */
	private int m_nPageNumber = 1;
	/** Search url */
	private String m_sSearchURL = null;
	/** Users JSON data */
	private ArrayList<JSONObject>m_zUserData = new ArrayList<JSONObject>();
	/** Users data - used for the adapter */
	private ArrayList<LBUser>m_zUsers = new ArrayList<LBUser>();
	/** Results adapter */
	private UserCardAdapter m_adapter = null;
	/** Handler of the latest users request; a response to any other is from an earlier search */
	private GetUsersResponseHandler m_handlerUsers = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.search_people, container, false);
		
		// get grid view to display search results
		m_gvUsers = (StaggeredGridView)v.findViewById(R.id.gvSearchPeopleResults);
		// setup user adapter
		if(m_adapter == null)
			m_adapter = new UserCardAdapter(getActivity(), m_zUsers);
		// set adapter to grid
		m_gvUsers.setAdapter(m_adapter);
		// set on scroll listener
		m_gvUsers.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView v, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount)
			{
				// nothing needed here
			}

			@Override
			public void onScrollStateChanged(AbsListView v, int enScrollState)
			{
				switch(enScrollState)
				{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				{
					// figure out if we need to load more items
					if(m_adapter != null && !m_bGettingUsers 
							&& m_adapter.getCount() > 0  && m_bMoreUsers 
							&& m_gvUsers.getLastVisiblePosition()+4 >= m_adapter.getCount())
						loadMoreUsers();
					break;
				}
				}
			}
		});
		// set item click listener
		m_gvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				pushUserFragment(m_zUsers.get(position));
			}
		});
		// setup progress bar ref
		m_vSearchProgress = (ProgressBar)v.findViewById(R.id.vSearchPeopleProgress);
		// setup label ref
		m_lNoSearch = (RelativeLayout)v.findViewById(R.id.lSearchPeopleNoSearch);

		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// send view to analytics
		Utilities.trackScreen(this.getActivity(), R.string.ga_screen_user_search);

		if(m_adapter != null)
		{
			// check if list is empty and if not then hide the label
			if(m_adapter.getCount() > 0)
				m_lNoSearch.setVisibility(View.GONE);
			
			// notify adapter of changes
			m_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// nullify references
		m_gvUsers = null;
		m_adapter = null;
		m_vSearchProgress = null;
		m_lNoSearch = null;
	}

	/**
	 * Set search url to do lookup
	 * 
	 * @param sURL search url
	 */
	public void setSearchURL(String sURL)
	{
		// hide label
		m_lNoSearch.setVisibility(View.GONE);
		// show grid
		m_gvUsers.setVisibility(View.VISIBLE);
		// show progress
		m_vSearchProgress.setVisibility(View.VISIBLE);
		// store the search url
		m_sSearchURL = sURL;
		// clear json data
		m_zUserData.clear();
		// clear grid
		clearUsers();
		// get users
		getUsers();
	}

	/**
	 * Get users
	 */
	private void getUsers()
	{
		// check flag before we get users
		if(!m_bGettingUsers)
		{
			// set flag
			m_bGettingUsers = true;
			// create url; the page number advances only when the page has come
			String sURL = m_sSearchURL + "&page=" + m_nPageNumber + "&previews=1";
			// query api
			m_handlerUsers = new GetUsersResponseHandler();
			LBClient.get(getActivity(), sURL, null, m_handlerUsers);
		}
	}

	/**
	 * Add users to grid
	 * 
	 * @param jzUsers json array of users to add
	 * 
	 * @throws JSONException
	 */
	private void addUsers(JSONArray jzUsers) throws JSONException
	{
		if(isVisible())
		{
			// if array length is 0 then turn flag off for more users
			if(jzUsers.length() == 0)
				m_bMoreUsers = false;

			// parse users
			try
			{
				for(int i=0;i<jzUsers.length();++i)
				{
					// get user json object
					JSONObject jsonUser = jzUsers.getJSONObject(i).getJSONObject(getString(R.string.user_key));
					// add to data
					m_zUserData.add(jsonUser);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// check to see if adapter is empty
			if(m_adapter.getCount() == 0)
			{
				// get 12 users so we have enough to fill out screen
				for(int i=0;i<12;++i)
					addUser();
			}

			// reset flag
			m_bGettingUsers = false;
		}
	}

	/**
	 * Add one user to the adapter
	 */
	private void addUser()
	{
		// get number of users we have in adapter
		int nIndex = m_adapter.getCount();
		// get new user
		if(nIndex < m_zUserData.size())
		{
			// get json object
			JSONObject jsonUser = m_zUserData.get(nIndex);
			// create user
			LBUser user = new LBUser(jsonUser);
			// add to adapter
			m_zUsers.add(user);
			
			// notify adapter of change
			m_adapter.notifyDataSetChanged();
		}

		// check if we have more users to get
		if(m_bMoreUsers && (m_adapter.getCount()+3) > m_zUserData.size())
			getUsers();
	}

	/**
	 * Load more users
	 */
	private void loadMoreUsers()
	{
		// get some more users from the data
		for(int i=0;i<12;++i)
			addUser();
	}

	/**
	 * Clear users grid
	 */
	private void clearUsers()
	{
		// clear any instance variables
		m_nPageNumber = 1;
		// Clearing the in-flight flag lets the new search start at once even if an older request
		// is still outstanding; that request's response is then dropped.
		m_bGettingUsers = false;
		m_bMoreUsers = true;
		// clear data
		m_zUsers.clear();
		// clear adapter
		if(m_adapter != null)
		{
			// The adapter was built on m_zUsers, and both are cleared here before the refresh.
			m_adapter.clear();
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Push user profile to stack
	 * 
	 * @param user user object for fragment
	 */
	private void pushUserFragment(LBUser user)
	{
		// create user fragment
		UserFragment frag = new UserFragment();
		frag.setUserID(user.getUserID());
		frag.setUserName(user.getFirstName());
		// get transaction
		this.getActivity().getSupportFragmentManager().beginTransaction()
		// replace fragment
		.replace(R.id.lMainContent, frag)
		// add to back stack
		.addToBackStack(null)
		// commit transaction
		.commitAllowingStateLoss();
	}

	//////////////////////////////////////
	// Inner classes					//
	//////////////////////////////////////
	/**
	 * Gets users from server and adds them to the grid
	 */
	private class GetUsersResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			// A response to an earlier search is dropped. One that arrives after the fragment is
			// hidden is dropped too, and clears m_bGettingUsers so the next scroll asks again.
			if(this != m_handlerUsers)
				return;
			if(isVisible())
			{
				// hide search progress
				if(m_vSearchProgress != null && m_vSearchProgress.isShown())
					m_vSearchProgress.setVisibility(View.GONE);

				try
				{
					// get json array of new users
					JSONArray jzUsers = jsonObj.getJSONArray(getString(R.string.users_key));
					// the page has come, so the next request asks for the one after it
					m_nPageNumber++;
					// add users from array to adapter
					addUsers(jzUsers);
				}
				catch (JSONException e)
				{
					// display error message
					Utilities.displayMsg(getString(R.string.error_msg_user_list));
					e.printStackTrace();
				}
			}
			else
				m_bGettingUsers = false;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj)
		{
			// A failure of an earlier search's request is dropped; a failed page is asked for
			// again on the next scroll.
			if(this != m_handlerUsers)
				return;
			if(isVisible())
			{
				// hide search progress
				if(m_vSearchProgress != null && m_vSearchProgress.isShown())
					m_vSearchProgress.setVisibility(View.GONE);
				// set flag
				m_bGettingUsers = false;

				// display error message
				if(isVisible())
					Utilities.displayMsg(getString(R.string.error_msg_user_list));
			}
			else
				m_bGettingUsers = false;
		}
	}
}
