package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.beltafen.LookbookApplication;

/**
 * TextView drawn in the app's typeface; setAsBold() switches it to the bold cut.
 */
public class LBTextView extends TextView
{
	public LBTextView(Context context)
	{
		super(context);
		
		initTypeface();
	}
	
	public LBTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initTypeface();
	}
	
	public LBTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initTypeface();
	}
	
	private void initTypeface()
	{
		// The layout editor runs without the application object, so it keeps the default font.
		if (isInEditMode() == false)
		{
			// Applied in every constructor, so views inflated from XML get the app typeface too.
			// It replaces any typeface set in XML.
			setTypeface(LookbookApplication.getInstance().getLBTypeface());
		}
	}
	
	public void setAsBold()
	{
		setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
	}
}
