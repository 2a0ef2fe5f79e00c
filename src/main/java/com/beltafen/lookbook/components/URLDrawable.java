package com.beltafen.lookbook.components;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Placeholder handed to Html.fromHtml for an <img>. It draws nothing until URLImageGetter has
 * downloaded the image, set the bounds and put the image into drawable.
 */
public class URLDrawable extends BitmapDrawable
{
	/**
	 * The downloaded image, or null while it loads
	 */
	public Drawable		drawable = null;
	
	@SuppressWarnings("deprecation")
	public URLDrawable()
	{
		super();
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		// Until the image is set, nothing is drawn, though the bounds still reserve space in the
		// text.
		if (drawable != null)
		{
			drawable.draw(canvas);
		}
	}
}
