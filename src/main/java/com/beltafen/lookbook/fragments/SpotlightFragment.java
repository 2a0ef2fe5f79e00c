package com.beltafen.lookbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.SpotlightGallery;
import com.beltafen.lookbook.components.SpotlightUserView;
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
 * Shows a horizontal gallery of spotlight users. More users are fetched as the selection nears the
 * end of the gallery, and the fetched users are cached so the gallery can be rebuilt when the
 * view is recreated.
 */
public class SpotlightFragment extends LBFragment
{
	private SpotlightGallery m_galUsers = null;
	private SpotlightUserGalleryAdapter m_adapter = null;
	private String m_sUserID = "-1";
	private String m_sUserName = "";
	/**
	 * Starts empty rather than null, so onStart fetches on first show. Each fetched array passed
	 * to addUsers is appended to it.
	 */
	private JSONArray m_jzSpotlightUsers = new JSONArray();
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Puts a key/value pair from resources into the bundle before the superclass saves its own
    	// state.
    	outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
    	super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	setTitle(Utilities.getStringFromResource(R.string.title_spotlight));
    	View v = inflater.inflate(R.layout.spotlight, container, false);
    	
    	m_galUsers = (SpotlightGallery) v.findViewById(R.id.galSpotlightUsers);
    	m_adapter = new SpotlightUserGalleryAdapter(getActivity());
    	m_galUsers.setAdapter(m_adapter);
    	
    	// Selection, not click, drives paging: each selection near the end of the gallery posts
    	// another spotlight request, and its users are appended.
    	m_galUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    	{
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int nPos, long id)
			{
				// The null check covers a selection callback arriving after onDestroyView has
				// cleared the field.
				if (m_galUsers != null && m_galUsers.isNearEnd())
				{
					LBClient.post(getString(R.string.api_user_spotlight), null, new SpotlightResponseHandler());
				}	
			}
	
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			
			}		
    	});
    	
    	m_galUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{	  
    		@Override  
    		public void onItemClick(AdapterView<?> adapterView, View view, int nPos, long id)
			{
    			// The tapped item is selected first, so the selection read below is the tapped user.
    			m_galUsers.setSelection(nPos);
    			m_sUserID = m_galUsers.getSelectedUserID();
    			m_sUserName = m_galUsers.getSelectedUserName();
    			
    			Log.v("Spotlight", "id:" + m_sUserID + ",name:" + m_sUserName);
    			pushUserFragment();
			}
    	});
    	
    	return v;
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	Utilities.trackScreen(getActivity(), R.string.ga_screen_spotlight);
    	m_listenerVisible.onFragmentVisible(getString(R.string.fragment_discover));
    	
    	// When the fragment returns from the back stack with a new view, the adapter is rebuilt
    	// from the cached array rather than refetched. A view kept across a stop still holds its
    	// users in both the gallery and the adapter, so it is left as it is.
    	if (m_jzSpotlightUsers != null && m_jzSpotlightUsers.length() != 0)
    	{
    		if (m_adapter.getCount() == 0)
    		{
    			addUsers(m_jzSpotlightUsers);
    		}
    	}
    	else
    	{
    		getSpotlightUsers();
    	}
    }
    
    @Override
	public void onStop()
	{
    	super.onStop();
    	
	
	}
    
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();

    	// Dropping the view and adapter lets the old view be collected. addUser must not run until
    	// onCreateView sets them again.
    	m_galUsers = null;
    	m_adapter = null;
    }
    
    private void getSpotlightUsers()
    {
    	LBClient.get(getActivity(), getString(R.string.api_user_spotlight), null, new SpotlightResponseHandler());
    }
    
    /**
     * Appends a fetched array to the cache, then adds its users in order. A JSONException stops at
     * the failing entry, so users before it stay added.
     */
    private void addUsers(JSONArray jzUsers)
    {
    	try
    	{
    		for (int i = 0; jzUsers != m_jzSpotlightUsers && i < jzUsers.length(); i++)
    		{
    			m_jzSpotlightUsers.put(jzUsers.get(i));
    		}
    		
	    	for (int i = 0; i < jzUsers.length(); i++)
	    	{
	    		// Each array entry wraps the user under the user_key key. LBUser is built from
	    		// that inner object.
	    		addUser(new LBUser(jzUsers.getJSONObject(i).getJSONObject(getString(R.string.user_key))));
	    	}
    	}
    	catch (JSONException e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * The gallery's user list and the adapter's view list are appended together, so index i in
     * each refers to the same user.
     */
    private void addUser(LBUser user)
    {
    	m_galUsers.addUser(user);
    	m_adapter.addView(new SpotlightUserView(getActivity(), user));
    }

    private void pushUserFragment()
    {
    	UserFragment frag = new UserFragment();
    	frag.setUserID(m_sUserID);
    	frag.setUserName(m_sUserName);
    	
    	FragmentManager fragmentManager = getFragmentManager();
    	fragmentManager.beginTransaction().replace(R.id.lMainContent, frag).addToBackStack(null).commit();
    }      
    
    /**
     * Holds one prebuilt view per user. getView hands out these views instead of inflating new
     * ones.
     */
    private class SpotlightUserGalleryAdapter extends BaseAdapter
    {
		private ArrayList<SpotlightUserView> m_zViews = new ArrayList<SpotlightUserView>();

		public SpotlightUserGalleryAdapter(Context context)
		{
		}
		
		@Override
		public int getCount()
		{
			return m_zViews.size();
		}

		@Override
		public Object getItem(int nPos)
		{
			return m_zViews.get(nPos);
		}

		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}

		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			return convertView == null ? m_zViews.get(nPos) : convertView;
		}
		
		/**
		 * notifyDataSetChanged runs on every add, so the gallery refreshes once per user.
		 */
		public void addView(SpotlightUserView vUser)
		{
			m_zViews.add(vUser);
			notifyDataSetChanged();
		}
		
		public void clear()
		{
			m_zViews.clear();
			notifyDataSetChanged();
		}
	}    

    /**************************
	 ***  Async Tasks
	 **************************
	 */   
    
    private class SpotlightResponseHandler extends LBHttpResponseHandler
    {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			// Results that arrive while the fragment is not visible are dropped, which also keeps
			// addUser away from the null gallery and adapter.
			if (isVisible())
			{
	    		try
	    		{
	    			addUsers(jsonObj.getJSONArray(getString(R.string.users_key)));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj)
		{
			if (isVisible())
			{
				Utilities.displayMsg(getString(R.string.error_msg_spotlight));
			}
		}
    }
}
