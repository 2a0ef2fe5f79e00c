package com.beltafen.lookbook.components;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header rows above the items, after AOSP's HeaderGridView (Gallery2, Apache
 * License 2.0). Each header fills a whole row: it takes the row's first position and the other
 * columns get invisible placeholders. Item positions therefore start at (headers x columns); with
 * one header and 2 columns the first item is position 2. Headers must be added before setAdapter.
 */
public class HeaderGridView extends GridView
{
	/**
	 * view is the caller's header. viewContainer is its full-width wrapper, and that wrapper is
	 * what the adapter returns.
	 */
	private static class FixedViewInfo
	{
		public View			view;
		public ViewGroup	viewContainer;
		public Object		data;
		public boolean		isSelectable;
	}
	
	/**
	 * The wrapping adapter holds this same list. Headers added after setAdapter appear once it is
	 * notified.
	 */
	private ArrayList<FixedViewInfo>	m_zHeaderViewInfos = new ArrayList<FixedViewInfo>();
	
	public HeaderGridView(Context context)
	{
		super(context);
		
		initHeaderGridView();
	}
	
	public HeaderGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initHeaderGridView();
	}
	
	public HeaderGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initHeaderGridView();
	}
	
	private void initHeaderGridView()
	{
		// A header is laid out in the first column but is as wide as the grid, so it must not be
		// clipped to that column.
		super.setClipChildren(false);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// The column count is known only after measuring (it may be auto_fit)
		ListAdapter		adapter = getAdapter();
		// A plain adapter is set when there were no headers, so it has no columns to update.
		if (adapter instanceof HeaderViewGridAdapter)
		{
			((HeaderViewGridAdapter) adapter).setNumColumns(getNumColumns());
		}
	}
	
	@Override
	public void setClipChildren(boolean bClipChildren)
	{
		// Ignored, since the header rows depend on not being clipped
	}
	
	/**
	 * Adds a full-width row above the grid items.
	 * 
	 * @param v				The header view
	 * @param data			What the adapter's getItem returns for the header's position
	 * @param isSelectable	Whether the header row can be clicked as an item
	 */
	public void addHeaderView(View v, Object data, boolean isSelectable)
	{
		ListAdapter		adapter = getAdapter();
		// Headers may be added before setAdapter, or while the grid already holds a header
		// adapter. Otherwise the header positions could not be inserted.
		if (adapter != null && !(adapter instanceof HeaderViewGridAdapter))
		{
			throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
		}
		
		FixedViewInfo	info = new FixedViewInfo();
		FrameLayout		fl = new FullWidthFixedViewLayout(getContext());
		fl.addView(v);
		info.view = v;
		info.viewContainer = fl;
		info.data = data;
		info.isSelectable = isSelectable;
		m_zHeaderViewInfos.add(info);
		
		// The adapter shares the header list, so only the change notice is needed to recount
		// positions.
		if (adapter != null)
		{
			((HeaderViewGridAdapter) adapter).notifyDataSetChanged();
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Without headers the adapter is set unwrapped, and any later addHeaderView throws.
		if (m_zHeaderViewInfos.size() > 0)
		{
			HeaderViewGridAdapter	adapterHeaders = new HeaderViewGridAdapter(m_zHeaderViewInfos, adapter);
			int						nNumColumns = getNumColumns();
			// A count of 1 or less is left to onMeasure, which passes the measured count.
			// setNumColumns rejects values below 1.
			if (nNumColumns > 1)
			{
				adapterHeaders.setNumColumns(nNumColumns);
			}
			super.setAdapter(adapterHeaders);
		}
		else
		{
			super.setAdapter(adapter);
		}
	}
	
	/**
	 * Container of a header that measures its content to the grid's full inner width.
	 */
	private class FullWidthFixedViewLayout extends FrameLayout
	{
		public FullWidthFixedViewLayout(Context context)
		{
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The grid's measured width minus its horizontal padding: a 720 wide grid with 16 on
			// each side gives 688.
			int		nTargetWidth = HeaderGridView.this.getMeasuredWidth() - 
								   HeaderGridView.this.getPaddingLeft() - 
								   HeaderGridView.this.getPaddingRight();
			// Only the size is replaced; the parent's measure mode is kept.
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(nTargetWidth, MeasureSpec.getMode(widthMeasureSpec));
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Puts the header rows (a header plus a placeholder for every other column) in front of the
	 * wrapped adapter's items.
	 */
	private static class HeaderViewGridAdapter implements WrapperListAdapter
	{
		// Tells the grid about changes in the number of columns or headers, which change the
		// number of placeholders
		private final DataSetObservable		m_dataSetObservable = new DataSetObservable();
		
		private final ListAdapter			m_adapter;
		private final ArrayList<FixedViewInfo>	m_zHeaderViewInfos;
		private final boolean				m_bAreAllHeadersSelectable;
		/**
		 * Stays 1 until the grid has measured its columns.
		 */
		private int							m_nNumColumns = 1;
		
		public HeaderViewGridAdapter(ArrayList<FixedViewInfo> zHeaderViewInfos, ListAdapter adapter)
		{
			m_adapter = adapter;
			m_zHeaderViewInfos = zHeaderViewInfos;
			
			// Worked out once from the headers present at construction.
			boolean		bAllSelectable = true;
			for (FixedViewInfo info : zHeaderViewInfos)
			{
				if (!info.isSelectable)
				{
					bAllSelectable = false;
				}
			}
			m_bAreAllHeadersSelectable = bAllSelectable;
		}
		
		private int getHeadersCount()
		{
			return m_zHeaderViewInfos.size();
		}
		
		/**
		 * Positions taken by the header rows
		 */
		private int getHeaderPositionsCount()
		{
			// 2 headers with 3 columns take positions 0 to 5.
			return getHeadersCount() * m_nNumColumns;
		}
		
		public void setNumColumns(int nNumColumns)
		{
			// Below 1 the position arithmetic would divide by zero.
			if (nNumColumns < 1)
			{
				throw new IllegalArgumentException("Number of columns must be 1 or more");
			}
			
			// onMeasure calls this on every pass, so the change notice goes out only when the
			// count really changes.
			if (m_nNumColumns != nNumColumns)
			{
				m_nNumColumns = nNumColumns;
				notifyDataSetChanged();
			}
		}
		
		public void notifyDataSetChanged()
		{
			m_dataSetObservable.notifyChanged();
		}
		
		@Override
		public boolean isEmpty()
		{
			// A grid with headers is never empty, even when the wrapped adapter has no items.
			return (m_adapter == null || m_adapter.isEmpty()) && getHeadersCount() == 0;
		}
		
		@Override
		public int getCount()
		{
			return getHeaderPositionsCount() + (m_adapter != null ? m_adapter.getCount() : 0);
		}
		
		@Override
		public boolean areAllItemsEnabled()
		{
			if (m_adapter != null)
			{
				return m_bAreAllHeadersSelectable && m_adapter.areAllItemsEnabled();
			}
			
			return true;
		}
		
		@Override
		public boolean isEnabled(int nPos)
		{
			int		nHeaderPositions = getHeaderPositionsCount();
			if (nPos < nHeaderPositions)
			{
				// Only the header itself can be selectable, never a placeholder
				return (nPos % m_nNumColumns == 0) && m_zHeaderViewInfos.get(nPos / m_nNumColumns).isSelectable;
			}
			
			int		nAdjPos = nPos - nHeaderPositions;
			if (m_adapter != null && nAdjPos < m_adapter.getCount())
			{
				return m_adapter.isEnabled(nAdjPos);
			}
			
			// Positions past the last item throw with the grid position, not the adjusted one.
			throw new ArrayIndexOutOfBoundsException(nPos);
		}
		
		@Override
		public Object getItem(int nPos)
		{
			int		nHeaderPositions = getHeaderPositionsCount();
			if (nPos < nHeaderPositions)
			{
				if (nPos % m_nNumColumns == 0)
				{
					// With 3 columns, position 3 is header 1; positions 4 and 5 are its
					// placeholders and return null.
					return m_zHeaderViewInfos.get(nPos / m_nNumColumns).data;
				}
				
				return null;
			}
			
			int		nAdjPos = nPos - nHeaderPositions;
			if (m_adapter != null && nAdjPos < m_adapter.getCount())
			{
				return m_adapter.getItem(nAdjPos);
			}
			
			throw new ArrayIndexOutOfBoundsException(nPos);
		}
		
		@Override
		public long getItemId(int nPos)
		{
			int		nHeaderPositions = getHeaderPositionsCount();
			if (m_adapter != null && nPos >= nHeaderPositions)
			{
				int		nAdjPos = nPos - nHeaderPositions;
				if (nAdjPos < m_adapter.getCount())
				{
					return m_adapter.getItemId(nAdjPos);
				}
			}
			
			// Headers and placeholders have no id and report -1.
			return -1;
		}
		
		@Override
		public boolean hasStableIds()
		{
			return m_adapter != null && m_adapter.hasStableIds();
		}
		
		@Override
		public View getView(int nPos, View convertView, ViewGroup parent)
		{
			int		nHeaderPositions = getHeaderPositionsCount();
			if (nPos < nHeaderPositions)
			{
				View	vHeaderContainer = m_zHeaderViewInfos.get(nPos / m_nNumColumns).viewContainer;
				if (nPos % m_nNumColumns == 0)
				{
					// The same container is returned every time. Its header/footer view type keeps
					// it out of view recycling.
					return vHeaderContainer;
				}
				
				if (convertView == null)
				{
					convertView = new View(parent.getContext());
				}
				// GridView takes a row's height from its last cell, so the placeholder must be as
				// tall as the header.
				convertView.setVisibility(View.INVISIBLE);
				// getHeight is 0 until the header has been laid out once.
				convertView.setMinimumHeight(vHeaderContainer.getHeight());
				return convertView;
			}
			
			int		nAdjPos = nPos - nHeaderPositions;
			if (m_adapter != null && nAdjPos < m_adapter.getCount())
			{
				return m_adapter.getView(nAdjPos, convertView, parent);
			}
			
			throw new ArrayIndexOutOfBoundsException(nPos);
		}
		
		@Override
		public int getItemViewType(int nPos)
		{
			int		nHeaderPositions = getHeaderPositionsCount();
			if (nPos < nHeaderPositions && (nPos % m_nNumColumns != 0))
			{
				// Placeholders get the last view type
				return m_adapter != null ? m_adapter.getViewTypeCount() : 1;
			}
			
			if (m_adapter != null && nPos >= nHeaderPositions)
			{
				int		nAdjPos = nPos - nHeaderPositions;
				if (nAdjPos < m_adapter.getCount())
				{
					return m_adapter.getItemViewType(nAdjPos);
				}
			}
			
			// Headers are never recycled
			return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}
		
		@Override
		public int getViewTypeCount()
		{
			// The wrapped adapter's types plus one for the placeholders
			return m_adapter != null ? m_adapter.getViewTypeCount() + 1 : 2;
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			// The observer is registered on both adapters, so header or column changes and item
			// changes all reach the grid.
			m_dataSetObservable.registerObserver(observer);
			if (m_adapter != null)
			{
				m_adapter.registerDataSetObserver(observer);
			}
		}
		
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			m_dataSetObservable.unregisterObserver(observer);
			if (m_adapter != null)
			{
				m_adapter.unregisterDataSetObserver(observer);
			}
		}
		
		@Override
		public ListAdapter getWrappedAdapter()
		{
			return m_adapter;
		}
	}
}
