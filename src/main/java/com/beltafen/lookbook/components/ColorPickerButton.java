/*
 * Image button that keeps its own selected flag and swaps between the normal and selected
 * colour-picker drawables to match it.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beltafen.lookbook.R;

public class ColorPickerButton extends ImageView
{
	private boolean		m_bIsSelected = false;
	
	public ColorPickerButton(Context context) 
	{
		super(context);
		
		init(context);
	}
	
	public ColorPickerButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		init(context);
	}
	
	public ColorPickerButton(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		init(context);
	}
	
	private void init(Context context)
	{
		// Starts with the unselected drawable, matching the initial false flag.
		setImageResource(R.drawable.btn_bg_color_picker);
	}
	
	/**
	 * Overrides View.isSelected with this flag, which only setAsSelected changes.
	 */
	public boolean isSelected()
	{
		return m_bIsSelected;
	}
	
	public void setAsSelected(boolean bSelected)
	{
		m_bIsSelected = bSelected;
		
		if (bSelected)
		{
			setImageResource(R.drawable.btn_bg_color_picker_selected);
		}
		else
		{
			setImageResource(R.drawable.btn_bg_color_picker);
		}
	}
}
