/*
 * Shows a scrolling list of looks with ad rows mixed in, building rows one at a time from JSON
 * pages handed in from outside. addLooks appends a page to m_zLooksData and calls addLook, which
 * turns the next unbuilt entry into an LBLook plus a LookViewItem row, skips IDs already shown,
 * and calls notifyListenersListEnd when few unbuilt entries remain. Scrolling near the end calls
 * addLook again, so rows grow with scrolling rather than a page at a time. Ad rows sit at list
 * positions 3, 10, 17 and 24, and LookViewItem.getView removes that offset to find its look. Ads
 * are paused, resumed and destroyed along with the fragment.
 */
package com.beltafen.lookbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.ListAdItem;
import com.beltafen.lookbook.components.ListItem;
import com.beltafen.lookbook.components.ListItemAdapter;
import com.beltafen.lookbook.components.ListLookItem;
import com.beltafen.lookbook.components.ListWithAdsView;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LooksListFragment extends LooksViewFragment {

	/*****************
	 * INSTANCE DATA *
	 *****************/
	// VIEWS
	private ListView m_lvLooks = null;
	/**
	 * Nulled in onDestroyView, so the next onCreateView starts with an empty adapter and the rows
	 * come back only through reloadLooks.
	 */
	private ListItemAdapter m_adapterLooks = null;

	// DATA
	private int m_nPageNumber = 1;
	/**
	 * Set false by an empty page and back to true by clearLooks; while false, addLook stops asking
	 * for more pages.
	 */
	private boolean m_bMoreLooks = true;
	/**
	 * Passed to each look row's setLook; null until setScreen is called.
	 */
	private String m_sScreen = null;
	/**
	 * Raw entries from every page received; entries below m_zLooks.size() have rows, the rest wait
	 * for addLook.
	 */
	private ArrayList<JSONObject> m_zLooksData = new ArrayList<JSONObject>();
	/**
	 * Looks in row order with no ads; LookViewItem.getView indexes into this list.
	 */
	private ArrayList<LBLook> m_zLooks = new ArrayList<LBLook>();
	/**
	 * Every ad row added since the last reloadLooks, so the lifecycle helpers can reach each ad
	 * view.
	 */
	private ArrayList<ListAdItem> m_zAds = new ArrayList<ListAdItem>();
	/**
	 * Used as a set of look IDs already shown; every value stored is an empty string.
	 */
	private HashMap<String, String> m_mapLookIDs = new HashMap<String, String>();

	/**************
	 * LIFECYCLE  *
	 **************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.looks_list, container, false);
		m_lvLooks = (ListView)v.findViewById(R.id.lvLooksList);
		if(m_adapterLooks == null) {
			ArrayList<ListItem> zLooks = new ArrayList<ListItem>();
			m_adapterLooks = new ListItemAdapter(
					LooksListFragment.this.getActivity(), zLooks);
		}
		m_lvLooks.setAdapter(m_adapterLooks);
		m_lvLooks.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int enScrollState) {
				switch(enScrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// The null check covers a scroll callback that arrives after onDestroyView.
					if(isVisible()) {
						if(m_lvLooks != null) {
							int nPos = m_lvLooks.getLastVisiblePosition();
							// Loads another row once the last visible position is within four rows
							// of the end, e.g. 10 rows with position 6 showing; loaded looks are still
							// shown after the last page came back empty.
							if(nPos+4>=m_lvLooks.getCount()) {
								addLook();
							}
						}
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView v, int nFirstVisibleItem,
					int nVisibleItemCount, int nTotalItemCount) {}
		});

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter is null once the view is destroyed.
		if(m_adapterLooks != null) {
			m_adapterLooks.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		// Ads pause before the fragment's own pause and resume after its resume.
		pauseAds();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeAds();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Ad views are destroyed before the base teardown; then both view fields are nulled, while
		// m_zAds, m_zLooks and the data stay.
		destroyAds();
		super.onDestroyView();
		m_lvLooks = null;
		m_adapterLooks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save state bug fix
		outState.putString(
				Utilities.getStringFromResource(R.string.save_state_bug_fix_key),
				Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
		super.onSaveInstanceState(outState);
	}

	/*******************
	 * LOOK LIST STUFF *
	 *******************/
	public void addLooks(JSONArray jzNewLooks) throws JSONException {
		// Pages that arrive while the fragment is not visible are dropped entirely, including the
		// empty-page end signal.
		if(this.isVisible()) {
			int nNumNewLooks = jzNewLooks.length();
			if(nNumNewLooks == 0) {
				m_bMoreLooks = false;
			}
			if(m_zLooksData == null) {
				m_zLooksData = new ArrayList<JSONObject>();
			}
			for(int i=0; i<nNumNewLooks; i++) {
				m_zLooksData.add(jzNewLooks.getJSONObject(i));
			}
			// The first page seeds two rows; later pages add one, and the scroll listener adds the
			// rest.
			if(m_zLooksData.size() != 0) {
				if(m_adapterLooks.getCount() == 0) {
					addLook();
					addLook();
				}
				else {
					addLook();
				}
			}
		}
	}

	public void addLook() {
		int nIndex = m_lvLooks.getCount();
		// Positions 3, 10, 17 and 24 qualify, e.g. (3+4)%7==0, and 31 is excluded, so this adds at
		// most four ads, each placed before the look of the same call.
		if((nIndex<31)&&(nIndex>0)&&((nIndex+4)%7==0)) {	// Insert ad
			ListAdItem itemAd = new ListAdItem();
			m_zAds.add(itemAd);
			m_adapterLooks.add(itemAd);
			m_adapterLooks.notifyDataSetChanged();
		}
		if(m_zLooksData != null) {
			try {
				// The next entry to build is at the count of looks built so far, e.g. 5 built
				// looks read entry 5.
				nIndex = m_zLooks.size();
				if(nIndex < m_zLooksData.size()) {
					JSONObject jsonObj = m_zLooksData.get(nIndex);
					JSONObject jsonLook = jsonObj.getJSONObject(
							Utilities.getStringFromResource(R.string.look_key));
					LBLook look = new LBLook(jsonLook);
					// A look whose ID was seen before uses up no row and is taken out of the
					// data, so the next call reads the entry after it.
					if(!m_mapLookIDs.containsKey(String.valueOf(look.getID()))) {
						m_mapLookIDs.put(String.valueOf(look.getID()), "");
						m_zLooks.add(look);
						m_adapterLooks.add(new LookViewItem());
						m_adapterLooks.notifyDataSetChanged();
					}
					else {
						m_zLooksData.remove(nIndex);
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
			// If close to end of list, notify listener so it can load more
			if(m_bMoreLooks&&(m_lvLooks.getCount()+3>m_zLooksData.size())) {
				notifyListenersListEnd();
			}
		}
	}

	/**
	 * Rebuilds every row from m_zLooksData with ads at the same positions as addLook; unlike
	 * addLook it turns every stored entry into a row and neither checks nor records IDs.
	 */
	public void reloadLooks() {
		// Old ad views are destroyed before their list is emptied.
		destroyAds();
		m_zAds.clear();
		clearLooks();
		for(int i=0; i<m_zLooksData.size(); i++) {
			// Insert ad
			int n = i + m_zAds.size();
			if((n<31)&&(n>0)&&((n+4)%7==0)) {
				ListAdItem itemAd = new ListAdItem();
				m_zAds.add(itemAd);
				m_adapterLooks.add(itemAd);
			}
			try {
				JSONObject jsonObj = m_zLooksData.get(i);
				JSONObject jsonLook = jsonObj.getJSONObject(
						Utilities.getStringFromResource(R.string.look_key));
				LBLook look = new LBLook(jsonLook);
				m_zLooks.add(look);
				m_adapterLooks.add(new LookViewItem());
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		m_adapterLooks.notifyDataSetChanged();
	}

	/**
	 * Empties rows, looks and the ID set and reopens paging, but keeps m_zLooksData;
	 * clearLooksData resets the data and page number separately.
	 */
	public void clearLooks() {
		m_bMoreLooks = true;
		m_zLooks.clear();
		m_mapLookIDs.clear();
		if(m_adapterLooks != null) {
			m_adapterLooks.clear();
			m_adapterLooks.notifyDataSetChanged();
		}
	}

	public void clearLooksData() {
		m_zLooksData = new ArrayList<JSONObject>();
		m_nPageNumber = 1;
	}

	/************
	 * GETTERS  *
	 ************/
	public int getPageNumber() {
		return m_nPageNumber;
	}

	/************
	 * SETTERS  *
	 ************/
	public void incrementPageNumber() {
		m_nPageNumber++;
	}

	/************
	 * HELPER METHODS *
	 ************/
	public ArrayList<JSONObject> getData(){
		// Returns the live list, not a copy, so callers see and can change the stored pages.
		return m_zLooksData!=null? m_zLooksData : null;
	}

	public void setScreen(String sScreen) {
		m_sScreen = sScreen;
	}

	/**
	 * Ads whose view was never created (vAd null) are skipped; pauseAds and resumeAds do the same.
	 */
	private void destroyAds() {
		for(ListAdItem itemAd : m_zAds) {
			if(itemAd.vAd != null) {
				itemAd.vAd.destroy();
			}
		}
	}

	private void pauseAds() {
		for(ListAdItem itemAd : m_zAds) {
			if(itemAd.vAd != null) {
				itemAd.vAd.pause();
			}
		}
	}

	private void resumeAds() {
		for(ListAdItem itemAd : m_zAds) {
			if(itemAd.vAd != null) {
				itemAd.vAd.resume();
			}
		}
	}

	/************************
	 * LOOK VIEW ITEM CLASS *
	 ************************/
	public class LookViewItem implements ListItem {

		/**
		 * Holder kept in the row view's tag so a recycled row needs no findViewById.
		 */
		public class LBLookWrapper {
			public ListLookItem look;
		}

		@Override
		public int getViewType() {
			// Lets the adapter keep look rows apart from ad rows when recycling views.
			return ListWithAdsView.RowType.LOOK_ROW.ordinal();
		}

		@Override
		public View getView(int nPos, LayoutInflater inflater, View convertView,
				ViewGroup parent) {
			LBLookWrapper wrapper = null;
			if(convertView == null) {
				convertView = inflater.inflate(
						R.layout.looks_list_look_item, parent, false);
				wrapper = new LBLookWrapper();
				wrapper.look = (ListLookItem)convertView.findViewById(R.id.lLook);
				convertView.setTag(wrapper);
			}
			else if(convertView.getTag() instanceof LBLookWrapper){
				wrapper = (LBLookWrapper)convertView.getTag();
			}
			// Removes the ad rows above nPos: below 32 one ad per 7 rows from row 3, e.g. row 11
			// gives 11-(14/7)=9; from row 32 all four ads lie above, e.g. row 35 gives 31.
			int i = nPos>31? nPos-4 : nPos-((nPos+3)/7);
			LBLook look = m_zLooks.get(i);
			if((look != null) && (wrapper != null)) {
				wrapper.look.setLook(look, m_sScreen, true);
			}
			return convertView;
		}
	}
}
