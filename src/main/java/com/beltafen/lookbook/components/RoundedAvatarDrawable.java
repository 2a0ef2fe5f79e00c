/*
 * onBoundsChange works out the circle's centre and radius and a shader matrix that scales and
 * centres the bitmap; draw then only fills that circle with the shader's paint. Until bounds are
 * set the radius is 0, so nothing is drawn. Alpha and colour filter act on the same paint, and the
 * intrinsic size is the bitmap's own size.
 */
package com.beltafen.lookbook.components;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap (a user photo) clipped to a circle. The bitmap is centre-cropped to fill the
 * largest circle that fits the bounds; the corners outside the circle stay transparent.
 */
public class RoundedAvatarDrawable extends Drawable
{
	private final Bitmap		m_bitmap;
	private final Paint			m_paint;
	private final BitmapShader	m_shader;
	private final Matrix		m_matrix = new Matrix();
	
	private float				m_fCenterX = 0;
	private float				m_fCenterY = 0;
	private float				m_fRadius = 0;
	
	public RoundedAvatarDrawable(Bitmap bitmap)
	{
		m_bitmap = bitmap;
		
		// CLAMP repeats edge pixels past the bitmap; with the centre-crop matrix the circle stays
		// inside the scaled bitmap anyway.
		m_shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		
		m_paint = new Paint();
		m_paint.setAntiAlias(true);
		m_paint.setDither(true);
		m_paint.setFilterBitmap(true);
		m_paint.setShader(m_shader);
	}
	
	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		
		int			nBitmapWidth = m_bitmap.getWidth();
		int			nBitmapHeight = m_bitmap.getHeight();
		
		m_fCenterX = bounds.exactCenterX();
		m_fCenterY = bounds.exactCenterY();
		// For bounds 0,0 to 100×80 the centre is (50, 40) and the radius 40.
		m_fRadius = Math.min(bounds.width(), bounds.height()) / 2f;
		
		// Scale the bitmap so its shorter side covers the circle, centred on the bounds
		m_matrix.reset();
		// A bitmap with a zero side would divide by zero, so the matrix stays the identity.
		if (nBitmapWidth > 0 && nBitmapHeight > 0)
		{
			// Example: a 200×300 bitmap with radius 40 gives scale 80/200 = 0.4, i.e. 80×120; the
			// translation (50−40, 40−60) = (10, −20) centres it, so the circle (x 10–90, y 0–80)
			// lies inside it.
			float	fScale = (2 * m_fRadius) / Math.min(nBitmapWidth, nBitmapHeight);
			m_matrix.setScale(fScale, fScale);
			m_matrix.postTranslate(m_fCenterX - nBitmapWidth * fScale / 2f, m_fCenterY - nBitmapHeight * fScale / 2f);
		}
		m_shader.setLocalMatrix(m_matrix);
	}
	
	@Override
	public void draw(Canvas canvas)
	{
		canvas.drawCircle(m_fCenterX, m_fCenterY, m_fRadius, m_paint);
	}
	
	@Override
	public int getIntrinsicWidth()
	{
		return m_bitmap.getWidth();
	}
	
	@Override
	public int getIntrinsicHeight()
	{
		return m_bitmap.getHeight();
	}
	
	@Override
	public void setAlpha(int nAlpha)
	{
		// An unchanged alpha causes no redraw.
		if (m_paint.getAlpha() != nAlpha)
		{
			m_paint.setAlpha(nAlpha);
			invalidateSelf();
		}
	}
	
	@Override
	public void setColorFilter(ColorFilter colorFilter)
	{
		m_paint.setColorFilter(colorFilter);
		invalidateSelf();
	}
	
	@Override
	public int getOpacity()
	{
		// Translucent because the corners are transparent and the circle's edge is anti-aliased.
		return PixelFormat.TRANSLUCENT;
	}
}
