package com.beltafen.lookbook.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Adapter for lists whose rows are ListItems. Each row builds its own view; the row's view type
 * keeps the list from recycling one kind of row (e.g. an ad) as another (e.g. a look).
 */
public class ListItemAdapter extends ArrayAdapter<ListItem>
{
	// All row-type enums used with this adapter have two values
	private static final int	VIEW_TYPE_COUNT = 2;
	
	private LayoutInflater		m_inflater = null;
	
	public ListItemAdapter(Context context, ArrayList<ListItem> zItems)
	{
		// Resource 0 is never inflated, because getView is overridden and each row builds its own
		// view.
		super(context, 0, zItems);
		
		m_inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getViewTypeCount()
	{
		// Must grow if a row-type enum gains a third value.
		return VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int nPos)
	{
		return getItem(nPos).getViewType();
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		// False makes the list ask isEnabled for each row, which is what keeps headers
		// unclickable.
		return false;
	}
	
	/**
	 * Section headers are not clickable.
	 */
	@Override
	public boolean isEnabled(int nPos)
	{
		return !(getItem(nPos) instanceof ListHeaderItem);
	}
	
	@Override
	public View getView(int nPos, View convertView, ViewGroup parent)
	{
		// The real list position is passed on: look rows map it back to a look index.
		return getItem(nPos).getView(nPos, m_inflater, convertView, parent);
	}
}
