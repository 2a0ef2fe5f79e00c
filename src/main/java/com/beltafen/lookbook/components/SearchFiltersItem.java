/*
 * A selectable search filter row with an icon, a title and a selection indicator. setIcons stores
 * a normal and a selected icon resource. setSelected swaps between them while restyling the title
 * and showing or hiding the indicator. It never calls View's own setSelected, so isSelected
 * reports only the stored flag.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;

public class SearchFiltersItem extends RelativeLayout {
	private ImageView	m_ivIcon 				= null;
	private TextView	m_tvTitle 				= null;
	private ImageView	m_ivSelectedIndicator	= null;
	/**
	 * Holds -1 until setIcons runs; setSelected passes both values straight to setImageResource.
	 */
	private	int			m_nIconRes				= -1;
	private	int			m_nSelectedIconRes		= -1;
	private boolean		m_bIsSelected			= false;
	
	public SearchFiltersItem(Context context) {
		super(context);
		
		initViews(context);
	}
	
	public SearchFiltersItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initViews(context);
	}
	
	public SearchFiltersItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initViews(context);
	}
	
	private void initViews(Context context) {  
		LayoutInflater.from(context).inflate(R.layout.search_filters_item, this, true);
		
		m_ivIcon = (ImageView)findViewById(R.id.ivSearchFiltersItemIcon);
		m_tvTitle = (TextView)findViewById(R.id.tvSearchFiltersItemTitle);
		m_ivSelectedIndicator = (ImageView)findViewById(R.id.ivSearchFiltersItemSelectedIndicator);
	}

	public void setTitle(String sTitle) {
		m_tvTitle.setText(sTitle);
	}
	
	/**
	 * Shows the normal icon at once, whatever the current selection; call setSelected afterwards
	 * to show the selected icon.
	 */
	public void setIcons(int nIconRes, int nSelectedIconRes) {
		m_nIconRes = nIconRes;
		m_nSelectedIconRes = nSelectedIconRes;
		
		m_ivIcon.setImageResource(m_nIconRes);
	}
	
	@Override
	public void setSelected(boolean bIsSelected) {
		m_bIsSelected = bIsSelected;
		
		// The typeface is set after setTextAppearance, so the app's regular or bold typeface
		// replaces the style's. INVISIBLE keeps the indicator's space, so the title does not shift
		// when the selection changes.
		if(bIsSelected) {
			m_tvTitle.setTextAppearance(getContext(), R.style.SearchFiltersSelectedItemStyle);
			m_tvTitle.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
			m_ivSelectedIndicator.setVisibility(View.VISIBLE);
			m_ivIcon.setImageResource(m_nSelectedIconRes);
		} else {
			m_tvTitle.setTextAppearance(getContext(), R.style.SearchFiltersItemStyle);
			m_tvTitle.setTypeface(LookbookApplication.getInstance().getLBTypeface());
			m_ivSelectedIndicator.setVisibility(View.INVISIBLE);
			m_ivIcon.setImageResource(m_nIconRes);
		}
	}
	
	public String getTitle() {
		return m_tvTitle.getText().toString();
	}
	
	@Override
	public boolean isSelected() {
		return m_bIsSelected;
	}
}
