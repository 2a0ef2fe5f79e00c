package com.beltafen.lookbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.loopj.android.http.TextHttpResponseHandler;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.NotificationTab;
import com.beltafen.lookbook.model.LBNotification;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * NotificationsFragment:
 * 
 *    This displays all output related to notifications.
 * 
 */
public class NotificationsFragment extends LBFragment {

	private ListView m_lvNotifications = null;
	private ProgressBar m_vNotificationsProgress = null;
	private RelativeLayout m_lNoNotifications = null;
	private int m_nPageNumber = 1;
	@SuppressWarnings("deprecation")
	private LBNotificationsAdapter m_adapter = null;
	private ArrayList<LBNotification> m_zNotifications = new ArrayList<LBNotification>();
	private boolean m_bMoreNotifications = true;
	private boolean m_bGettingNotifications = false;
	private boolean m_bOnFlingActive = false;
	
	public NotificationsFragment() {
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A fixed key and value are written so the saved state is never empty.
		outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), 
				Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
	    super.onSaveInstanceState(outState);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(getString(R.string.title_notifications));		
		
		// Inflate the view for this fragment, based on the xml file.
		View v = inflater.inflate(R.layout.notifications, container, false);
		
		// Grab handles to views and activities.
		m_lvNotifications = (ListView)v.findViewById(R.id.lvNotificationsList);
		m_adapter = new LBNotificationsAdapter(getActivity());		
		m_lvNotifications.setAdapter(m_adapter);
		m_lvNotifications.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScroll(AbsListView listView, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount) {
		    }
		    @Override
		    public void onScrollStateChanged(AbsListView listView, int enScrollState) {		    	
		    	switch(enScrollState) {
		    	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
		    	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		    		m_bOnFlingActive = false;		    		
		    		// m_bGettingNotifications blocks a second request while one is in flight; it
		    		// is cleared only in the response handler.
		    		if (NotificationsFragment.this.isVisible() && !m_bGettingNotifications) {		    			
		    			int nPos = m_lvNotifications.getLastVisiblePosition();		    			
		    			// Prefetch the next page once the last visible row is within 4 of the end,
		    			// e.g. 20 loaded and last visible 16 triggers page 2. The page number
		    			// advances only when a page arrives, so a failed request is asked again.
		    			if (m_bMoreNotifications && nPos + 4 >= m_lvNotifications.getCount()) {
		    				getNotifications();
		    			}
		    		}
		    		
		    		// Refresh the visible items now that scrolling has slowed down.
		    		int start = listView.getFirstVisiblePosition();
		    		// Rebinding each visible row through getView with its existing view lets rows
		    		// skipped during a fling draw fully, since getView passes !m_bOnFlingActive.
		    		for(int i=start, j=listView.getLastVisiblePosition();i<=j;i++) {
		    			View view = listView.getChildAt(i-start);
		    			listView.getAdapter().getView(i, view, listView);
		    		}
		    		break;		    	
		    	// While flinging, rows are bound with the flag off so items are drawn lightly
		    	// until the list settles.
		    	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
		    		m_bOnFlingActive = true;
		    		break;
		    	}
		    }
		});
				
		m_vNotificationsProgress = (ProgressBar)v.findViewById(R.id.vNotificationsProgress);
		m_lNoNotifications = (RelativeLayout)v.findViewById(R.id.lNotificationsNoNotifications);

		// Return the new view that has been created.
		return v;
	}		
	
	@Override
	public void onStart() {		
		super.onStart();		
		Utilities.trackScreen(getActivity(), R.string.ga_screen_notifications);
		m_listenerVisible.onFragmentVisible(getString(R.string.fragment_notifications));
		
		// An empty cache starts from the current page; a returning fragment rebuilds the adapter
		// from the cached list instead of refetching, because the adapter is recreated along with
		// the view.
		if (m_zNotifications.size() == 0) {
			getNotifications();
		} else {
			reloadNotifications();
		}
	}
		
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Views are released with the fragment's view while the notification cache is kept for the
		// next onCreateView.
		m_lvNotifications = null;
		m_vNotificationsProgress = null;
		m_lNoNotifications = null;
	}

	/*
	 * 
	 * getNotifications():
	 * 
	 *    Makes an API call to get more user notifications.
	 * 
	 */
	private void getNotifications() {
		
		// Hide the empty message before loading so a retry does not leave it over the list.
		m_lNoNotifications.setVisibility(View.GONE);
		m_lvNotifications.setVisibility(View.VISIBLE);
		
		// Show a loading progress indicator.
		m_vNotificationsProgress.setVisibility(View.VISIBLE);
		
		m_bGettingNotifications = true;
		
		// Setup the url link and get a response.
		String sURL = getString(R.string.api_notifications) + m_nPageNumber;		
		LBClient.get(getActivity(), sURL, null, new GetNotificationsResponseHandler());		
	}		

	/*
	 * 
	 * GetNotificationsResponseHandler:
	 * 
	 *    This will handle the response from the API request to LookBook. If the 
	 *    request is successful, then it will pull the notifications data and display 
	 *    it in the list. Otherwise, the error message is displayed. 
	 * 
	 */
	private class GetNotificationsResponseHandler extends TextHttpResponseHandler {			    	
		public void onSuccess(int statusCode, Header[] headers, String sResponse) {

			m_bGettingNotifications = false;

			// The callback can arrive after the view is gone; the busy flag is still cleared first
			// so later scrolls can fetch again.
			if (!NotificationsFragment.this.isVisible()) {
				return;
			}
			
			// Hide the loading progress indicator.
			if (m_vNotificationsProgress != null && m_vNotificationsProgress.isShown()) {
				m_vNotificationsProgress.setVisibility(View.GONE);
			}
			
			// Load the notifications into the array and add to the adapter.
			try {
				addNotifications(new JSONArray(sResponse));
			} catch (JSONException e) {
				e.printStackTrace();				
			}
		}	    
	    public void onProgress(int bytesWritten, int totalSize) {		    
		}
	    public void onFailure(int statusCode, Header[] headers, String sResponse, Throwable e) {

	    	m_bGettingNotifications = false;

	    	// Clear the busy flag before returning so a hidden fragment does not stay locked out
	    	// of new requests.
	    	if (!NotificationsFragment.this.isVisible()) {
				return;
			}
	    	
	    	// Hide the loading progress indicator.
			if (m_vNotificationsProgress != null && m_vNotificationsProgress.isShown()) {
				m_vNotificationsProgress.setVisibility(View.GONE);
			}
	    	
	    	if (!NotificationsFragment.this.isVisible()) {
				return;
			}
	    	
	    	switch(statusCode) {
	    	// A 401 drops the session and routes the user back through the login check instead of
	    	// showing the generic error.
	    	case HttpStatus.SC_UNAUTHORIZED:
				LBSession.getSession().logout(false);
				LBSession.getSession().checkLogin(NotificationsFragment.this.getActivity());				
				break;
	    	default:
	    		Utilities.displayMsg(getString(R.string.error_msg_notifications));
	    		break;
	    	}
	    }			    
	}				

	/*
	 * 
	 * addNotifications():
	 * 
	 *    This will add the new received notifications to the adapter, so it can display
	 *    new data in the list. If there are no notifications that can be displayed,
	 *    then a message is displayed as such.
	 *   
	 * @param jzNotifications - The new notifications to add.
	 * 
	 */
	private void addNotifications(JSONArray jzNotifications) throws JSONException {
		
		// Get the number of notifications to add.
		int nNumNewNotifications = jzNotifications.length(); 
		
		// If there are no notifications to load, then there are no more available.
		if (nNumNewNotifications == 0) {
			// An empty page marks the end, so scrolling stops requesting further pages.
			m_bMoreNotifications = false;
		} else {
			m_nPageNumber++;
		}

		// Process each notification and add it to the adapter.
		for (int i = 0; i < nNumNewNotifications; i++) {
			JSONObject jsonNotification = jzNotifications.getJSONObject(i);
			LBNotification notification = new LBNotification(jsonNotification);
			// Items go into both the cache and the adapter; the cache outlives the view and feeds
			// reloadNotifications.
			m_zNotifications.add(notification);
			m_adapter.add(notification);
		}
		
		// If there are notifications to display, display them, otherwise show a message.
		if (m_zNotifications.size() > 0) {			
			m_adapter.notifyDataSetChanged();			
		} else {
			m_lNoNotifications.setVisibility(View.VISIBLE);
			m_lvNotifications.setVisibility(View.GONE);
		}
	}
	
	/*
	 * 
	 * reloadNotifications():
	 * 
	 *    Reloads all data from the notifications that is loaded.
	 *    
	 */
	private void reloadNotifications() {
		
		if (m_zNotifications.size() > 0) {
			m_lNoNotifications.setVisibility(View.GONE);
			m_lvNotifications.setVisibility(View.VISIBLE);
			
			// Update the adapter list with all the new items.
			m_adapter.clear();
			for (int i = 0; i < m_zNotifications.size(); i++) {
				// getCount() grows by one per add, so this walks m_zNotifications from index 0
				// upward in order, the same as using i.
				m_adapter.add(m_zNotifications.get(m_adapter.getCount()));
			}
			
			// Notify the list that we have new data, so it can be displayed.
			m_adapter.notifyDataSetChanged();
		}
	}
	
	/*
	 * 
	 * LBNotificationsAdapter:
	 * 
	 *    This adapter will hold all the notification items for ease of use
	 *    inside the above list.
	 * 
	 */
	private class LBNotificationsAdapter extends ArrayAdapter<LBNotification> {

	    private LayoutInflater m_inflater;

	    public LBNotificationsAdapter(Context context) {
	        // Resource id 0 is passed because getView inflates its own layout rather than using
	        // the default.
	        super(context, 0, new ArrayList<LBNotification>());
	        m_inflater = LayoutInflater.from(context);
	    }

	    @Override
	    public View getView(int nPos, View convertView, ViewGroup parent) {
	        
	    	LBNotificationWrapper wrapper;

	        if (convertView == null) {
	            convertView = m_inflater.inflate(R.layout.notification_list_item, parent, false);
	            
	            // Holds any handles to views in the notification item, for quickly accessing views.
	            wrapper = new LBNotificationWrapper();
	            wrapper.notification = (NotificationTab) convertView.findViewById(R.id.lNotification);	            
	            convertView.setTag(wrapper);
	        } else {
	        	// Recycled rows reuse the view handles stored in the tag instead of looking them
	        	// up again.
	        	wrapper = (LBNotificationWrapper) convertView.getTag();
	        }

	        // Grab the next notification from the list and display it.
	        LBNotification notification = getItem(nPos);
	        // getItem may return null; such a row keeps whatever the recycled view last showed.
	        if (notification != null) {	        	
	        	wrapper.notification.setNotification(notification, !m_bOnFlingActive);
		    }

	        return convertView;
	    }		
	    
	    @Override
	    public boolean hasStableIds() {
	        return true;
	    }
                			
	    /*
		 * 
		 * LBNotificationWrapper:
		 * 
		 *    This holds all the view handles for an item in LBNotificationsAdapter.
		 * 
		 */
	    public class LBNotificationWrapper {
	    	public NotificationTab notification;
	    }
	}

	
}
