package com.beltafen.lookbook.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.etsy.android.grid.StaggeredGridView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.LBLookImageView;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays looks results corresponding to a search
 */
public class SearchLooksFragment extends Fragment
{
	/** Result grid view */
	private StaggeredGridView m_gvResults = null;
	/** Search progress */
	private ProgressBar m_vSearchProgress = null;
	/** Top search queries */
	private ListView m_lvTopQueries = null;
	/** Adapter for top search queries */
	private ArrayAdapter<String> m_adapterTopQueries = null;
	/** More looks to get? */
	private boolean m_bMoreLooks = true;
	/** Flag for whether we are getting looks right now */
	private boolean m_bGettingLooks = false;
	/** Current looks page number */
	private int m_nPageNumber = 1;
	/** Search url */
	private String m_sSearchURL = null;
	/** Results adapter */
	private SearchLookResultsAdapter m_adapter = null;
	/** Looks JSON array data list - used for getting the look data */
	private ArrayList<JSONObject>m_zLooksData = new ArrayList<JSONObject>();
	/** Looks data - used for the adapter */
	private ArrayList<LBLook>m_zLooks = new ArrayList<LBLook>();
	/** Look IDs */
	private HashMap<String, String>m_mapLookIDs = new HashMap<String, String>();
	/** Top search queries */
	private ArrayList<String>m_szTopQueries = new ArrayList<String>();
	/** On top search query listener */
	private OnTopSearchQuerySelectedListener m_lOnTopSearchQuerySelectedListener = null;
	/** Handler of the latest page request; a response to any other is from an earlier search */
	private GetLooksResponseHandler m_handlerLooks = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.search_looks, container, false);

		// get grid view
		m_gvResults = (StaggeredGridView)v.findViewById(R.id.gvSearchLooksGrid);
		// setup adapter
		if(m_adapter == null)
			m_adapter = new SearchLookResultsAdapter(getActivity());
		// set adapter
		m_gvResults.setAdapter(m_adapter);
		// set on scroll listener
		m_gvResults.setOnScrollListener(new AbsListView.OnScrollListener() {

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
				{
					// m_bGettingLooks keeps a second page request from starting while one is in
					// flight, so page numbers are not skipped or fetched twice.
					if(isVisible() && m_gvResults != null && !m_bGettingLooks)
					{
						// Loads the next page once the last visible position is within four items
						// of the end; e.g. with 20 items, reaching position 16 or later triggers
						// it.
						int nPos = m_gvResults.getLastVisiblePosition();

						// load the next page when close to the end of the grid
						if(m_bMoreLooks && nPos+4 > m_gvResults.getCount())
							getLooks();
					}
					break;
				}
				}
			}
		});
		// set on item click listener
		m_gvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int nPos, long id)
			{
				pushShowScreenFragment(nPos);
			}
		});
		// set other ref's
		m_vSearchProgress = (ProgressBar)v.findViewById(R.id.vSearchLooksProgress);
		// get list view for top search queries
		m_lvTopQueries = (ListView)v.findViewById(R.id.lvSearchLooksTopQueries);
		// set adapter for list view
		if(m_adapterTopQueries == null)
			m_adapterTopQueries = new ArrayAdapter<String>(getActivity(), R.layout.search_looks_top_query_item, m_szTopQueries);
		m_lvTopQueries.setAdapter(m_adapterTopQueries);
		m_lvTopQueries.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int nPos, long id)
			{
				// The adapter is built on m_szTopQueries, so positions map directly into that
				// list.
				notifyListenersTopSearchQuerySelected(m_szTopQueries.get(nPos));
			}
		});

		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// send view to analytics
		Utilities.trackScreen(this.getActivity(), R.string.ga_screen_search);

		// When returning with results already loaded, the grid is refreshed instead of fetching
		// again; top queries are fetched only once while the list is empty.
		if(m_zLooksData.size() > 0)
		{
			if(m_adapter != null)
			{
				// hide list view for top search
				if(m_adapter.getCount() > 0)
					m_lvTopQueries.setVisibility(View.GONE);

				// notify change
				m_adapter.notifyDataSetChanged();
			}
		}
		else if(m_szTopQueries.size() == 0)
			getTopSearchQueries();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// set references to null
		m_vSearchProgress = null;
		m_gvResults = null;
		// The adapters hold the view inflater, so they are dropped with the views and rebuilt in
		// onCreateView; the data lists stay on the fragment.
		m_adapter = null;
		m_lvTopQueries = null;
		m_adapterTopQueries = null;
	}

	/**
	 * Set search url
	 * 
	 * @param sSearchURL search url to query across
	 */
	public void setSearchURL(String sSearchURL)
	{
		// The views only exist while visible; when hidden, the URL is not stored and the call is
		// ignored.
		if(this.isVisible())
		{
			// hide list view for top items
			m_lvTopQueries.setVisibility(View.GONE);
			// show grid view
			m_gvResults.setVisibility(View.VISIBLE);
			// show progress
			m_vSearchProgress.setVisibility(View.VISIBLE);
			// store url
			m_sSearchURL = sSearchURL;
			// clear looks data array list
			m_zLooksData.clear();
			// clear looks list
			clearLooksList();
			// get look
			getLooks();
		}
	}

	/**
	 * Get top search queries
	 */
	private void getTopSearchQueries()
	{
		// create url for top search queries
		String sURL = this.getString(R.string.api_streams);
		// query server to get top search queries
		LBClient.get(this.getActivity(), sURL, null, new GetTopSearchQueriesResponseHandler());
	}

	/**
	 * Get looks for search
	 */
	public void getLooks()
	{
		if(!m_bGettingLooks)
		{
			// set flag
			m_bGettingLooks = true;
			// track next page
			trackPageNumber();
			// create url; the page number advances only when the page has come
			String sURL = m_sSearchURL + "&page=" + m_nPageNumber;
			// query server
			m_handlerLooks = new GetLooksResponseHandler();
			LBClient.get(this.getActivity(), sURL, null, m_handlerLooks);
		}
	}

	/**
	 * Add looks to adapter
	 * 
	 * @param jzNewLooks new looks to add
	 * 
	 * @throws JSONException
	 */
	private void addLooks(JSONArray jzNewLooks) throws JSONException
	{
		if(this.isVisible())
		{
			// get looks count
			int nNumNewLooks = jzNewLooks.length();
			// if no new looks then set more looks to false
			if(nNumNewLooks == 0)
				m_bMoreLooks = false;
			// loop through new looks and add new ones to array list
			try
			{
				for(int i=0;i<nNumNewLooks;++i)
				{
					// get json object
					JSONObject jsonObj = jzNewLooks.getJSONObject(i);
					// get json look object
					JSONObject jsonLook = jsonObj.getJSONObject(Utilities.getStringFromResource(R.string.look_key));
					// create look
					LBLook look = new LBLook(jsonLook);
					// if look hasn't been added yet then add it
					if(!m_mapLookIDs.containsKey(String.valueOf(look.getID())))
					{
						// add to map
						m_mapLookIDs.put(String.valueOf(look.getID()), "");
						// add data to list
						m_zLooksData.add(jsonObj);
						// add look to adapter's data list
						m_zLooks.add(look);
					}
				}
				// notify adapter of change
				m_adapter.notifyDataSetChanged();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// set flag
			m_bGettingLooks = false;
		}
	}

	/**
	 * Clear looks list
	 */
	public void clearLooksList()
	{
		// clear any instance variables
		m_nPageNumber = 1;
		m_bGettingLooks = false;
		m_bMoreLooks = true;
		// clear id map
		m_mapLookIDs.clear();
		// clear adapter
		if(m_adapter != null)
		{
			// m_zLooks is the adapter's backing list, so clearing it empties the grid.
			m_zLooks.clear();
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Push show screen fragment
	 * 
	 * @param nPos position inside adapter
	 */
	private void pushShowScreenFragment(int nPos)
	{
		if(this.isVisible())
		{
			// create fragment
			ShowScreenFragment frag = new ShowScreenFragment();
			frag.setLook(m_zLooks.get(nPos));
			// get transaction
			this.getActivity().getSupportFragmentManager().beginTransaction()
			// replace fragment
			.replace(R.id.lMainContent, frag, null)
			// add to back stack
			.addToBackStack(null)
			// commit transaction
			.commitAllowingStateLoss();
		}
	}

	/**
	 * Track page number via analytics
	 */
	private void trackPageNumber()
	{
		// get tracker
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		if(tracker != null)
		{
			// track action event
			tracker.send(MapBuilder
					.createEvent(
							Utilities.getStringFromResource(R.string.ga_event_category_next_page), 
							Utilities.getStringFromResource(R.string.ga_event_action_next_page_search), 
							String.valueOf(m_nPageNumber), 
							null).build());
		}
	}

	/**
	 * Set on top search query listener
	 * 
	 * @param listener new listener
	 */
	public void setOnTopSearchQuerySelectedListener(OnTopSearchQuerySelectedListener listener)
	{
		m_lOnTopSearchQuerySelectedListener = listener;
	}

	/**
	 * Notify listeners that a top search query has been selected
	 * 
	 * @param sQuery query selected
	 */
	public void notifyListenersTopSearchQuerySelected(String sQuery)
	{
		if(m_lOnTopSearchQuerySelectedListener != null)
			m_lOnTopSearchQuerySelectedListener.onTopSearchQuerySelected(sQuery);
	}

	/**
	 * On top search query selected listener
	 */
	public interface OnTopSearchQuerySelectedListener
	{
		/**
		 * On top search query selected
		 * 
		 * @param sQuery query
		 */
		public abstract void onTopSearchQuerySelected(String sQuery);
	}

	//////////////////////////////////////
	// Inner classes					//
	//////////////////////////////////////
	/**
	 * Handles get looks response for search
	 */
	private class GetLooksResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			// A response to an earlier search is dropped. One that arrives after the fragment is
			// hidden is dropped too, and clears m_bGettingLooks so the next scroll asks again.
			if(this != m_handlerLooks)
				return;
			if(isVisible())
			{
				// hide search progress
				if(m_vSearchProgress != null && m_vSearchProgress.isShown())
					m_vSearchProgress.setVisibility(View.GONE);

				try
				{
					// get json array of new looks
					JSONArray jzNewLooks = jsonObj.getJSONArray(Utilities.getStringFromResource(R.string.looks_key));
					// the page has come, so the next request asks for the one after it
					m_nPageNumber++;
					// add looks from array to adapter
					addLooks(jzNewLooks);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// set flag
					m_bGettingLooks = false;
				}
			}
			else
				m_bGettingLooks = false;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj)
		{
			// A failure of an earlier search's request is dropped; a failed page is asked for
			// again on the next scroll.
			if(this != m_handlerLooks)
				return;
			if(isVisible())
			{
				// hide search progress
				if(m_vSearchProgress != null && m_vSearchProgress.isShown())
					m_vSearchProgress.setVisibility(View.GONE);
				// set flag
				m_bGettingLooks = false;

				// error message to display
				String sErrorMsg = "";
				// check for timeout error
				if(e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException)
					sErrorMsg = SearchLooksFragment.this.getString(R.string.error_msg_looks_timeout);
				else
					sErrorMsg = SearchLooksFragment.this.getString(R.string.error_msg_looks);
				
				// display message
				Utilities.displayMsg(sErrorMsg);
			}
			else
				m_bGettingLooks = false;
		}
	}

	/**
	 * Handler to get top search queries
	 */
	private class GetTopSearchQueriesResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			if(SearchLooksFragment.this.isVisible())
			{
				try
				{
					// get array for search array
					JSONArray jzSearch = jsonObj.getJSONArray(Utilities.getStringFromResource(R.string.top_search_queries_key));
					// parse array elements
					for(int i=0;i<jzSearch.length();++i)
					{
						// add search string to adapter
						String sQuery = jzSearch.getString(i);
						// Queries are appended, so this relies on being called only while the list
						// is empty.
						m_szTopQueries.add(sQuery);
					}
					
					// notify adapter of change
					m_adapterTopQueries.notifyDataSetChanged();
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
			if(SearchLooksFragment.this.isVisible())
			{
				// do different actions depending on status code
				switch(statusCode)
				{
				// An unauthorised reply ends the session and sends the user back through the login
				// check instead of showing an error.
				case HttpURLConnection.HTTP_UNAUTHORIZED:
				{
					LBSession.getSession().logout(false);
					LBSession.getSession().checkLogin(getActivity());
					break;
				}
				default:
				{
					// display error message
					Utilities.displayMsg(SearchLooksFragment.this.getString(R.string.error_msg_streams));
				}
				}
			}
		}
	}

	/**
	 * Adapter to display results for the form in a grid
	 */
	public class SearchLookResultsAdapter extends BaseAdapter
	{
		/** Inflater */
		private LayoutInflater m_inflater = null;

		/**
		 * Constructor
		 * 
		 * @param context context
		 */
		public SearchLookResultsAdapter(Context context)
		{
			m_inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return m_zLooks.size();
		}

		@Override
		public Object getItem(int nPos)
		{
			return m_zLooks.get(nPos);
		}

		@Override
		public long getItemId(int nPos)
		{
			return nPos;
		}

		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			LookWrapper wrapper = null;

			// create or populate the view
			if(convertView == null)
			{
				// inflate the view
				convertView = m_inflater.inflate(R.layout.looks_list_grid_item, parent, false);

				// create view wrapper
				wrapper = new LookWrapper();
				wrapper.ivLook = (LBLookImageView)convertView.findViewById(R.id.ivUserLookItem);
				// set tag
				convertView.setTag(wrapper);
			}	
			else
				wrapper = (LookWrapper)convertView.getTag();

			// get look object
			final LBLook look = m_zLooks.get(nPos);
			// make sure wrapper isn't null
			if(look != null && wrapper != null)
			{
				final String sURL = look.getPhotoMediumURL();
				
				// The tag is set to the URL only after a bitmap finishes loading, so a recycled
				// cell that already shows this look skips the reset and reload and does not
				// flicker.
				if(!hasLookLoaded(wrapper.ivLook, sURL))
				{
					// set default as null
					wrapper.ivLook.setImageDrawable(null);
					// get dimensions
					int nLookWidth = (LookbookApplication.getInstance().getScreenWidth()/2)-10;
					// The height keeps the look's aspect ratio at the column width; e.g. width 350
					// for a look of 600x900 gives ceil(350*900/600) = 525. A look width of zero
					// would divide by zero here.
					int nLookHeight = (int)Math.ceil((float)nLookWidth*look.getHeight()/look.getWidth());
					wrapper.ivLook.setLayoutParams(new RelativeLayout.LayoutParams(nLookWidth, nLookHeight));
					// download image
					ImageLoader.getInstance().displayImage(sURL, wrapper.ivLook, new SimpleImageLoadingListener() {

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
							if(loadedImage != null && !loadedImage.isRecycled())
							{
								FadeInBitmapDisplayer.animate(view, 500);
								// Recording the URL on the view is what hasLookLoaded compares
								// against on later getView calls.
								view.setTag(sURL);
							}
						}
					});
				}
			}

			return convertView;
		}

		/**
		 * Determine if view has a look loaded already
		 * 
		 * @param ivLook look view
		 * @param sURL look URL
		 * 
		 * @return true if the image has been loaded and false otherwise
		 */
		public boolean hasLookLoaded(ImageView ivLook, String sURL)
		{
			// get URL from tag
			String sTag = (String)ivLook.getTag();
			// true if tag isn't null and is equal to the URL passed in
			return (sTag != null && sTag.equals(sURL));
		}

		/**
		 * Wrapper for view
		 */
		public class LookWrapper
		{
			/** Look */
			public LBLookImageView ivLook = null;

			/**
			 * Constructor
			 */
			public LookWrapper()
			{
				// nothing needed here
			}
		}
	}
}
