package com.beltafen.lookbook.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that tells a single tap from a double tap. A single tap goes to the listener set with
 * setOnSingleTapListener once it is sure no second tap follows; a double tap goes to the
 * OnDoubleTapListener; a long press goes to the usual OnLongClickListener.
 */
public class LBTouchableImageView extends ImageView
{
	public interface OnDoubleTapListener
	{
		public void onDoubleTap();
	}
	
	/**
	 * Fed every touch event by onTouchEvent.
	 */
	private GestureDetector			m_gestureDetector = null;
	private OnClickListener			m_listenerSingleTap = null;
	private OnDoubleTapListener		m_listenerDoubleTap = null;
	
	public LBTouchableImageView(Context context)
	{
		super(context);
		
		initGestures(context);
	}
	
	public LBTouchableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initGestures(context);
	}
	
	public LBTouchableImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initGestures(context);
	}
	
	private void initGestures(Context context)
	{
		m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Claims the gesture so the rest of it reaches this view
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e)
			{
				// Called only after the double-tap timeout passes with no second tap, so single
				// taps arrive with a delay. With no listener, the tap is dropped.
				if (m_listenerSingleTap != null)
				{
					m_listenerSingleTap.onClick(LBTouchableImageView.this);
					return true;
				}
				
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				if (m_listenerDoubleTap != null)
				{
					m_listenerDoubleTap.onDoubleTap();
					return true;
				}
				
				return false;
			}
			
			@Override
			public void onLongPress(MotionEvent e)
			{
				// The detector handles the long press itself, so no single tap follows it
				performLongClick();
			}
		});
	}
	
	/**
	 * A plain setOnClickListener never fires here, because onTouchEvent does not pass events to
	 * the base class.
	 */
	public void setOnSingleTapListener(OnClickListener listener)
	{
		m_listenerSingleTap = listener;
	}
	
	public void setOnDoubleTapListener(OnDoubleTapListener listener)
	{
		m_listenerDoubleTap = listener;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		m_gestureDetector.onTouchEvent(event);
		
		// Always true and the base class is never called: this view consumes every touch, so its
		// parents do not receive it.
		return true;
	}
}
