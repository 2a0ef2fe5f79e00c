/*
 * Builds or reuses the row's TextView, then sets this item's title on it. Padding, text size and
 * typeface are set only when a new view is made; a recycled view already carries them, so only the
 * text changes per row. Recycled views come from rows of the same view type, so a header row's
 * view is never used for another kind of row.
 */
package com.beltafen.lookbook.components;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.beltafen.LookbookApplication;

/**
 * Section header row of a list with headers: a single bold line of text. Header rows are not
 * clickable (ListItemAdapter.isEnabled).
 */
public class ListHeaderItem implements ListItem
{
	/**
	 * Sizes are in dp and sp and become pixels when the view is created.
	 */
	private static final int	PADDING_HORIZONTAL_DP = 10;
	private static final int	PADDING_VERTICAL_DP = 6;
	private static final float	TEXT_SIZE_SP = 16;
	
	private String				m_sTitle = "";
	
	public ListHeaderItem(String sTitle)
	{
		m_sTitle = sTitle;
	}
	
	@Override
	public int getViewType()
	{
		return ListWithHeadersView.RowType.HEADER_ROW.ordinal();
	}
	
	@Override
	public View getView(int nPos, LayoutInflater inflater, View convertView, ViewGroup parent)
	{
		TextView		tvTitle = null;
		
		// Also false when convertView is null, so the first header row always creates its own
		// view.
		if (convertView instanceof TextView)
		{
			tvTitle = (TextView) convertView;
		}
		else
		{
			tvTitle = new TextView(inflater.getContext());
			tvTitle.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			
			float		fDensity = inflater.getContext().getResources().getDisplayMetrics().density;
			// The cast truncates: at density 1.5 the padding is 15 px sideways and 9 px (from 9.0)
			// vertically; at 2.0 it is 20 and 12.
			int			nPadH = (int) (PADDING_HORIZONTAL_DP * fDensity);
			int			nPadV = (int) (PADDING_VERTICAL_DP * fDensity);
			tvTitle.setPadding(nPadH, nPadV, nPadH, nPadV);
			// Given in sp, so the text follows the user's font-size setting.
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
			tvTitle.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		}
		
		tvTitle.setText(m_sTitle);
		
		return tvTitle;
	}
}
