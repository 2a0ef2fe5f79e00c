package com.beltafen.lookbook.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * TypefaceSpan that applies a given Typeface (e.g. one loaded from assets) rather than a family
 * name. The family passed to the constructor is only kept for the base class.
 */
public class CustomTypefaceSpan extends TypefaceSpan
{
	private final Typeface	m_typeface;
	
	public CustomTypefaceSpan(String sFamily, Typeface typeface)
	{
		super(sFamily);
		
		m_typeface = typeface;
	}
	
	@Override
	public void updateDrawState(TextPaint ds)
	{
		// Set for both measuring and drawing, so the measured widths match the drawn glyphs.
		applyTypeface(ds, m_typeface);
	}
	
	@Override
	public void updateMeasureState(TextPaint paint)
	{
		applyTypeface(paint, m_typeface);
	}
	
	/**
	 * Bold or italic asked for by the text but missing from the typeface is faked, as the
	 * framework's own TypefaceSpan does.
	 */
	private static void applyTypeface(Paint paint, Typeface typeface)
	{
		if (typeface == null)
		{
			// A null typeface leaves the paint unchanged.
			return;
		}
		
		Typeface	oldTypeface = paint.getTypeface();
		int			nOldStyle = (oldTypeface == null) ? 0 : oldTypeface.getStyle();
		// These are the styles the current text has but the new typeface lacks. Example: old
		// bold-italic (3), new bold (1) gives 3 & ~1 = 2, so only italic is faked.
		int			nFake = nOldStyle & ~typeface.getStyle();
		
		if ((nFake & Typeface.BOLD) != 0)
		{
			paint.setFakeBoldText(true);
		}
		
		if ((nFake & Typeface.ITALIC) != 0)
		{
			paint.setTextSkewX(-0.25f);
		}
		
		paint.setTypeface(typeface);
	}
}
