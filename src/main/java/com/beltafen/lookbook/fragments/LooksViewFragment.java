/*
 * Base fragment for a look list that loads pages on demand: it holds one OnListEndListener, which
 * notifyListenersListEnd calls when set, and declares the paging and row operations a concrete
 * list must provide. A caller can hold any subclass and drive it through these methods, feeding
 * pages with addLooks and tracking pages with getPageNumber and incrementPageNumber.
 */
package com.beltafen.lookbook.fragments;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LooksViewFragment extends Fragment {

	/*****************************
	 * ON LOOKS LIST END LISTENER *
	 *****************************/
	public interface OnListEndListener {
		public void onListEnd();
	}

	/**
	 * Only one listener is kept; each set replaces the previous one, and null turns notification
	 * off.
	 */
	private OnListEndListener m_listenerListEnd = null;

	public void setOnListEndListener(OnListEndListener listener) {
		m_listenerListEnd = listener;
	}

	public void notifyListenersListEnd() {
		if(m_listenerListEnd != null) {
			m_listenerListEnd.onListEnd();
		}
	}

	/**************************
	 * ABSTRACT METHODS BELOW *
	 **************************/

	public abstract void addLooks(JSONArray jzNewLooks) throws JSONException;

	public abstract void addLook();

	public abstract void reloadLooks();

	public abstract void clearLooks();

	public abstract void clearLooksData();

	public abstract int getPageNumber();

	public abstract void incrementPageNumber();

	public abstract ArrayList<JSONObject> getData();
}
