/*
 * Lists one user's collections page by page and, in add mode, also lets the user create
 * collections and add a given look to one. getCollections asks for page m_nPageNumber and advances
 * it. GetCollectionsResponseHandler passes each page to addCollections, or steps the page back
 * when the request fails or the fragment is hidden. m_zCollections and m_nzScrollPositions outlive
 * the view, so onStart refills the adapter from them instead of refetching. setUserID and, for add
 * mode, setLookToAdd must be called before the view is created, because onCreateView reads the
 * mode and the first request uses the user ID.
 */
package com.beltafen.lookbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.CollectionsListItem;
import com.beltafen.lookbook.model.LBCollection;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsFragment extends LBFragment {

	
	// Contains the controls for creating a new collection
	private ImageButton m_btnNewCollection						 = null;
	/**
	 * Create controls; their container is hidden in viewing mode, so onCreateNewCollection can
	 * only be reached in add mode.
	 */
	private EditText m_edtNewCollectionName						 = null;
	
	// No collections
	private TextView m_tvNoCollections					 		 = null;
	
	// The list of collections
	private ListView m_lvCollections							 = null;
	
	// The adapter that takes the LBCollection items and creates views
	private CollectionsListAdapter m_adapterCollectionsList		 = null;
	
	// Loading spinner
	private ProgressBar m_progGettingCollections				 = null;
	
	// Used for loading collections page by page
	private int m_nPageNumber							 		 = 1;
	
	// Set to false if we are loading collections for the purpose of adding a look to one of them
	private boolean m_bInViewingMode							 = true;
	
	// Set to false once all collections have been loaded
	private boolean m_bMoreCollections							 = true;
	
	// The user whose collections are loaded
	private String m_sUserID									 = null;

	// Set when we are adding a look to a collection
	private LBLook m_lookToAdd  								 = null;
	
	// List of collections in it's default order
	private ArrayList<LBCollection> m_zCollections 		 		 = new ArrayList<LBCollection>();

	// The scroll position of each collection in the list (this should always match m_zCollections)
	private ArrayList<Integer> m_nzScrollPositions		 		 = new ArrayList<Integer>();
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Workaround for a fragment state-saving bug
		outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
		
		super.onSaveInstanceState(outState);		
	}
	
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setTitle(getString(R.string.title_collections));
	
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View v = inflater.inflate(R.layout.collections, container, false);
		
		m_btnNewCollection = (ImageButton) v.findViewById(R.id.btnAddToCollectionNewCollection);
		m_edtNewCollectionName = (EditText) v.findViewById(R.id.edtAddToCollectionNewCollection);
		m_btnNewCollection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onCreateNewCollection();
			}
		});
		
		m_edtNewCollectionName.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		
		// setLookToAdd must already have cleared this flag for the create controls to appear.
		if (m_bInViewingMode) {
			v.findViewById(R.id.lAddToCollectionNewCollection).setVisibility(View.GONE);
		}
		
		m_tvNoCollections = (TextView) v.findViewById(R.id.tvCollectionsListEmptyView);
		m_tvNoCollections.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		m_progGettingCollections = (ProgressBar) v.findViewById(R.id.vCollectionsProgress);
		
		m_lvCollections = (ListView) v.findViewById(R.id.lvCollectionsList);
		// Starts empty; onStart fills it through getCollections or reloadCollections.
		m_adapterCollectionsList = new CollectionsListAdapter(getActivity(), new ArrayList<LBCollection>());
		m_lvCollections.setAdapter(m_adapterCollectionsList);
		
		m_lvCollections.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// When scrolling stops, load more collections if needed.
				if (scrollState == SCROLL_STATE_IDLE && isVisible()) {
		
					int nPos = m_lvCollections.getLastVisiblePosition();
						
					// Load the next page when close to the end of the list
					if (m_bMoreCollections && nPos + 2 >= m_lvCollections.getCount()) {
						getCollections();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});

		return v;
	}
	
	
	@Override 
	public void onStart() {
		
		super.onStart();
        Utilities.trackScreen(getActivity(), R.string.ga_screen_collections);
		m_listenerVisible.onFragmentVisible(getString(R.string.fragment_collections));
		
		// Fetches from the network only when nothing is cached. Otherwise the adapter is refilled
		// from the cached list, and earlier scroll positions are kept.
		if (m_zCollections.size() == 0) {
			getCollections();
		}
		else {
			reloadCollections();
		}
	}
	
	
	@Override
	public void onStop() {
		
		super.onStop();

	}

	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		
		// Hide Keyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Runs before the field is nulled below, while the edit text still holds its window token.
		imm.hideSoftInputFromWindow(m_edtNewCollectionName.getWindowToken(), 0);
		
		// Views are released so the detached fragment holds no view references; the collection
		// lists are kept for the next onStart.
		if (m_progGettingCollections != null) {
			if (m_progGettingCollections.isShown()) {
				m_progGettingCollections.setVisibility(View.GONE);
			}
			m_progGettingCollections = null;
		}
		
		m_tvNoCollections = null;
		m_lvCollections = null;
		m_adapterCollectionsList = null;
		m_btnNewCollection = null;
		m_edtNewCollectionName = null;
	}
	

	public void setUserID(String sID) {    
    	m_sUserID = sID;
    }
	
	
	/**
	 * Switches to add mode. Each row then gets the look, and added or removed looks update the
	 * cached collection.
	 */
	public void setLookToAdd(LBLook look) {
		
		m_bInViewingMode = false;
		m_lookToAdd = look;
	}
	
	
	/**
	 * Does nothing unless checkLogin returns true. The page number is appended to the formatted
	 * user URL: on page 1 the request ends in 1 and the field becomes 2.
	 */
	private void getCollections() {
		
		if (LBSession.getSession().checkLogin(getActivity())) {

			// Display the progress icon only for the first page.
			if (m_nPageNumber == 1 && m_progGettingCollections != null) {
				m_progGettingCollections.setVisibility(View.VISIBLE);
			}

			String sURL = getString(R.string.api_user_collections, m_sUserID) + m_nPageNumber++;
			LBClient.get(getActivity(), sURL, null, new GetCollectionsResponseHandler());		
		}
	}
	
	
	/**
	 * Takes one page of collection objects. Each is appended to the cache, the scroll list (at 0)
	 * and the adapter, keeping the three in the same order. A zero-length page clears
	 * m_bMoreCollections, which stops the scroll listener from asking for more.
	 */
	private void addCollections(JSONArray jzCollections) throws JSONException {
		
		// An empty page means all collections are loaded; show the empty view if there are none
		if (jzCollections.length() == 0)
		{
			m_bMoreCollections = false;
			
			if (m_zCollections.size() == 0) { 
				m_tvNoCollections.setVisibility(View.VISIBLE);
			}
		
		}
		else {

			for (int i = 0; i < jzCollections.length(); i++) {
				LBCollection collection = new LBCollection(jzCollections.getJSONObject(i));
				
				m_zCollections.add(collection);
				m_nzScrollPositions.add(0);
				m_adapterCollectionsList.add(collection);
			}
			
			m_adapterCollectionsList.notifyDataSetChanged();		
		}
	}
	
	
	/**
	 * Refills the adapter from the cache. Scroll positions are kept when both lists have the same
	 * length. Otherwise they are rebuilt as all zeros, e.g. 5 collections with 3 positions become
	 * 5 zeros.
	 */
	private void reloadCollections() {
		
		boolean bResetScrollPositions = false;
		if (m_zCollections.size() != m_nzScrollPositions.size()) {
			bResetScrollPositions = true;
		}
		
		if (bResetScrollPositions) {
			m_nzScrollPositions = new ArrayList<Integer>();
		}
		
		// A start without a new view finds the adapter still filled
		m_adapterCollectionsList.clear();
		for (int i = 0; i < m_zCollections.size(); i++) {		
			m_adapterCollectionsList.add(m_zCollections.get(i));
			if (bResetScrollPositions) {
				m_nzScrollPositions.add(0);
			}
		}
		
		m_adapterCollectionsList.notifyDataSetChanged();
	}
	
	
	private void onCreateNewCollection() {
		
		String sName = m_edtNewCollectionName.getText().toString();
		// Only an empty field is rejected; the text is not trimmed, so a name of spaces is sent.
		if (sName.length() == 0) {
			Utilities.displayMsg(getString(R.string.error_msg_no_collection_name));
			return;
		}
		
		RequestParams requestParams = new RequestParams();
		requestParams.put(getString(R.string.new_collection_param_name), sName);
		
		LBClient.post(getString(R.string.api_collections_create), requestParams, new CreateCollectionResponseHandler());
	}
	
	
	/**
	 * Takes the created collection returned by the server and appends it after all loaded
	 * collections, with a scroll position of 0. The empty view is hidden now that a collection
	 * exists.
	 */
	private void handleNewCollection(JSONObject jsonObj) throws JSONException {
		
		// Send event to Google Analytics
        EasyTracker tracker = EasyTracker.getInstance(getActivity());
		if (tracker != null) {

            tracker.send(MapBuilder
                .createEvent(
                		getString(R.string.ga_event_category_collection),
		                getString(R.string.ga_event_action_new_collection), // Event action (required)
		                null,   // Event label                            
		                null)   // Event value                          
		                 .build()
		            ); 	
		}

		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(m_edtNewCollectionName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	
		// Change visuals
		m_edtNewCollectionName.setText("");
		
		LBCollection collection = new LBCollection(jsonObj);	
		m_zCollections.add(collection);
		m_nzScrollPositions.add(0);
		m_adapterCollectionsList.add(collection);
		m_adapterCollectionsList.notifyDataSetChanged();
		
		if (m_tvNoCollections.isShown()) {
			m_tvNoCollections.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Binds each cached collection to a CollectionsListItem row and keeps that row's scroll
	 * position in m_nzScrollPositions.
	 */
	private class CollectionsListAdapter extends ArrayAdapter<LBCollection> {
		
		private LayoutInflater m_inflater = null;
		
		public CollectionsListAdapter(Context context, ArrayList<LBCollection> zItems) {
			super(context, 0, zItems);
			
			m_inflater = LayoutInflater.from(context);
		}
		
		/**
		 * View holder kept in the row's tag so a recycled row skips findViewById.
		 */
		public class LBCollectionWrapper {
			public CollectionsListItem item;
		}
		
		@Override
	    public boolean hasStableIds() {
	        return true;
	    }
		
		@Override
		public View getView(final int nPos, View convertView, ViewGroup parent) {
			
			LBCollectionWrapper wrapper;
			
			if (convertView == null) {
				wrapper = new LBCollectionWrapper();
				convertView = m_inflater.inflate(R.layout.collections_list_item_wrapper, parent, false);
				wrapper.item = (CollectionsListItem) convertView.findViewById(R.id.lCollection);
				convertView.setTag(wrapper);
			}
			else {
				wrapper = (LBCollectionWrapper) convertView.getTag();
			}
			
			// Guards against a position past the adapter's current count; such a row is returned
			// unbound.
			if (getCount() > 0 && nPos < getCount()) {
				
				LBCollection collection = getItem(nPos);
				if (collection != null) {
					// Fill out the information for the widget
					wrapper.item.setCollection(collection, m_bInViewingMode);

					// Pass the look that is being added to a collection
					if (!m_bInViewingMode) {
						wrapper.item.setLookToAdd(m_lookToAdd);
					}
					
					// A new listener is set on every bind. It looks the collection up by ID, not
					// by nPos, so it edits the right collection whichever row it came from.
					wrapper.item.setOnCollectionChangedListener(new CollectionsListItem.OnCollectionChangedListener() {
						
						@Override
						public void onLookAddedToCollection(boolean bLookAdded, int nCollectionID) {
							
							// Find the collection by ID
							for (int i = 0; i < getCount(); i++) {
								LBCollection collection = getItem(i);
								
								if (collection.getID() == nCollectionID) {
									
									// Remove the temporary look
									int nPlaceholderIndex = -1;
									// A look with no small photo URL marks the placeholder; only
									// the first one found is removed before the real change is
									// applied.
									for (int j = 0; j < collection.getLooks().size(); j++) {
										LBLook look = collection.getLooks().get(j);
										if (look.getPhotoSmallURL() == null) {
											nPlaceholderIndex = j;
											break;
										}
									}
									if (nPlaceholderIndex >= 0) {
										collection.removeLook(collection.getLooks().get(nPlaceholderIndex).getID());
									}
									
									// Toggle the adding / unadding of this collection
									if (bLookAdded) {
										collection.insertLook(0, m_lookToAdd);
									}
									else {
										collection.removeLook(m_lookToAdd.getID());
										m_nzScrollPositions.set(i, 0);
									}
									
									notifyDataSetChanged();
									break;
								}
							}
						}
					});

					// Restores the row's stored scroll position; an index beyond the list leaves
					// the row where it is.
					if (nPos < m_nzScrollPositions.size()) {
						wrapper.item.setSelection(m_nzScrollPositions.get(nPos));
					}

					// nPos is captured per bind, so each selection is stored under the collection
					// this row was last bound to.
					wrapper.item.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							if (nPos < m_nzScrollPositions.size()) {
								m_nzScrollPositions.set(nPos, position);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}

					});

				}
			}
			return convertView;
		}

	}
	
	
	/**
	 * Parses the raw text as a JSON array of collections itself, rather than receiving a parsed
	 * object.
	 */
	private class GetCollectionsResponseHandler extends TextHttpResponseHandler {
		
		@Override
		public void onSuccess (int statusCode, Header[] headers, String sResponse) {
			
			// Responses that arrive after the fragment is hidden are dropped, including the page
			// data; the page number goes back, so the next request asks for that page again.
			if (isVisible()) {
				
				// Hide the progress bar
				if (m_progGettingCollections != null && m_progGettingCollections.isShown()) {
					m_progGettingCollections.setVisibility(View.GONE);
				}

				try {
					// A response that is not a JSON array is only logged; the page number stays
					// advanced and nothing is added.
					addCollections(new JSONArray(sResponse));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				m_nPageNumber--;
			}
		}
		
		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			
		}
		
		@Override
		public void onFailure (int statusCode, Header[] headers, String sResponse, Throwable e) {

			// The failed page is asked for again by the next request
			m_nPageNumber--;
			
			if (isVisible()) {
				
				if (m_progGettingCollections != null && m_progGettingCollections.isShown()) {
					m_progGettingCollections.setVisibility(View.GONE);
				}
				
				// A 401 ends the session and prompts for login. Other failures show the
				// collections error, and the scroll listener can retry the same page.
				switch (statusCode) {
					case HttpStatus.SC_UNAUTHORIZED:
						LBSession.getSession().logout(false);
						LBSession.getSession().checkLogin(getActivity());
						break;
					default:
						Utilities.displayMsg(getString(R.string.error_msg_collections));
						break;
				}
			}
		}
	}
	
	
	/**
	 * On success the new collection is added only while the fragment is visible. Failures are
	 * handled like the list request, with the create-collection error message.
	 */
	private class CreateCollectionResponseHandler extends LBHttpResponseHandler {
		
		@Override
		public void onSuccess (int statusCode, Header[] headers, JSONObject jsonObj) {
			
			if (isVisible()) { 
				try {
					handleNewCollection(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure (int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) {
			
			if (isVisible()) {
				
				switch (statusCode) {
					case HttpStatus.SC_UNAUTHORIZED:
						LBSession.getSession().logout(false);
						LBSession.getSession().checkLogin(getActivity());
						break;
					default:
						Utilities.displayMsg(getString(R.string.error_msg_new_collection));
						break;
				}
			}
		}
	}
}
