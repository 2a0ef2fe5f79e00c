package com.beltafen.lookbook.components;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One row of a ListItemAdapter. The row builds its own view, so one list can mix row kinds; the
 * view type is the ordinal of the owning list's row-type enum (ListWithHeadersView.RowType,
 * ListWithAdsView.RowType or LBMessageListView.MessageType), so it is 0 or 1.
 */
public interface ListItem
{
	/**
	 * Must be 0 or 1, because ListItemAdapter reports two view types. A larger value is outside
	 * the range the list accepts.
	 */
	public int getViewType();
	
	/**
	 * @param nPos			The row's position in the list
	 * @param inflater		Inflater for the row layout
	 * @param convertView	A recycled view of the same view type, or null
	 * @param parent		The list
	 */
	public View getView(int nPos, LayoutInflater inflater, View convertView, ViewGroup parent);
}
