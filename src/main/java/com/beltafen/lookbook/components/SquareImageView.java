/*
 * Forces a square ImageView by copying the measured width into the height.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height always equals its measured width, e.g. one cell of a grid.
 */
public class SquareImageView extends ImageView
{
	public SquareImageView(Context context)
	{
		super(context);
	}
	
	public SquareImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public SquareImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width from the normal measure is kept and the height spec ignored: a cell measured
		// 120 px wide becomes 120×120.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int		nWidth = getMeasuredWidth();
		setMeasuredDimension(nWidth, nWidth);
	}
}
