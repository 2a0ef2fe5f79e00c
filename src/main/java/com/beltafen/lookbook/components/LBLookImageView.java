package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for a look photo. The photo is stretched over the whole view (FIT_XY), and unless the
 * layout fixes the height, the view takes the photo's aspect ratio, so the photo is not distorted.
 * Callers rely on the drawn photo filling the measured box: TagsActivity turns tap coordinates
 * into photo pixels by measured size / intrinsic size.
 */
public class LBLookImageView extends ImageView
{
	public LBLookImageView(Context context)
	{
		super(context);
		
		initView();
	}
	
	public LBLookImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initView();
	}
	
	public LBLookImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initView();
	}
	
	private void initView()
	{
		// The photo is stretched to the view; onMeasure keeps the view at the photo's ratio so it
		// is not distorted.
		setScaleType(ScaleType.FIT_XY);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		Drawable	d = getDrawable();
		int			nHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// Without a photo, or with a height fixed by the layout (e.g. the grid cells), the normal
		// measurement stands.
		if (d == null || 
			d.getIntrinsicWidth() <= 0 || 
			d.getIntrinsicHeight() <= 0 || 
			nHeightMode == MeasureSpec.EXACTLY)
		{
			return;
		}
		
		int			nWidth = getMeasuredWidth();
		// A width of 600 with an 800 x 1200 photo gives a height of 900.
		int			nHeight = (int) Math.ceil((float) nWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth());
		
		// Too tall for the space given: keep the aspect ratio by narrowing the view instead, where
		// the width is not fixed.
		if (nHeightMode == MeasureSpec.AT_MOST && nHeight > MeasureSpec.getSize(heightMeasureSpec))
		{
			// With a limit of 600 the height becomes 600, and a free width becomes 600 x 800 /
			// 1200 = 400.
			nHeight = MeasureSpec.getSize(heightMeasureSpec);
			
			// An exact width stays as given, so the ratio holds only when the width can change.
			if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
			{
				nWidth = (int) Math.ceil((float) nHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight());
			}
		}
		
		setMeasuredDimension(nWidth, nHeight);
	}
}
