package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.fragments.MessageThreadFragment;
import com.beltafen.lookbook.model.LBMessage;
import com.beltafen.lookbook.model.LBMessageThread;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.text.ParseException;
import java.util.Date;

/**
 * Inbox row for one message thread: the other user's photo and name, the last message and how long
 * ago it was sent. The last message is bold while the thread is unread. Tapping the row opens the
 * thread.
 */
public class LBMessageThreadTab extends RelativeLayout
{
	private ImageViewAware		m_ivUserPhoto = null;
	private TextView			m_tvUserName = null;
	private TextView			m_tvLastMsg = null;
	private TextView			m_tvLastMsgAt = null;
	
	// Loaded once; the last message switches between them with the unread state
	private Typeface			m_typeface = null;
	private Typeface			m_typefaceBold = null;
	
	private LBMessageThread		m_thread = null;
	
	// The other participant of the thread
	private LBUser				m_user = null;
	
	public LBMessageThreadTab(Context context)
	{
		super(context);
		
		initViews(context);
	}
	
	public LBMessageThreadTab(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initViews(context);
	}
	
	public LBMessageThreadTab(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.tab_message_thread, this, true);
		
		// Wrapped in ImageViewAware so the loaded avatar can be set as a rounded drawable; the
		// wrapped view's tag records the URL of the avatar shown.
		m_ivUserPhoto = new ImageViewAware((ImageView) findViewById(R.id.ivMessageThreadUserPhoto));
		m_tvUserName = (TextView) findViewById(R.id.tvMessageThreadUserName);
		m_tvLastMsg = (TextView) findViewById(R.id.tvMessageThreadLastMsg);
		m_tvLastMsgAt = (TextView) findViewById(R.id.tvMessageThreadLastMsgAt);
		
		m_typeface = LookbookApplication.getInstance().getLBTypeface();
		m_typefaceBold = LookbookApplication.getInstance().getLBTypefaceBold();
		m_tvUserName.setTypeface(m_typefaceBold);
		m_tvLastMsgAt.setTypeface(m_typeface);
		
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				pushMessageThreadFragment();
			}
		});
	}
	
	/**
	 * A null thread, or one without a last message, is ignored and the row keeps its content. With
	 * bLoadImages false (while the list flings) the photo is cleared but not fetched, so a later
	 * call with true loads it.
	 */
	public void setThread(LBMessageThread thread, boolean bLoadImages)
	{
		if (thread == null || thread.getLastMessage() == null)
		{
			return;
		}
		
		m_thread = thread;
		
		LBMessage		msgLast = thread.getLastMessage();
		// m_user is null when the other participant is missing. The name and photo then keep their
		// previous content.
		m_user = getOtherUser(msgLast);
		
		if (m_user != null)
		{
			// Reloading is skipped when the row already shows this user's photo, so rebinding
			// does not flicker; a different user's photo is cleared first.
			if (hasUserPhotoLoaded() == false)
			{
				m_ivUserPhoto.setImageDrawable(null);
				
				if (bLoadImages)
				{
					final String	sURL = m_user.getUserPhotoURL();
					// The avatar is loaded at the square size of the profile header photo.
					int				nUserPhotoSize = (int) LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
					ImageSize		targetSize = new ImageSize(nUserPhotoSize, nUserPhotoSize);
					ImageLoader.getInstance().loadImage(sURL, targetSize, new SimpleImageLoadingListener()
					{
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
						{
							// A recycled bitmap cannot be drawn, so it is not set.
							if (loadedImage != null && 
								loadedImage.isRecycled() == false)
							{
								m_ivUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
								// The tag is set only after a successful load, so a failed load
								// is retried on the next setThread.
								m_ivUserPhoto.getWrappedView().setTag(sURL);
							}
						}
					});
				}
			}
			
			m_tvUserName.setText(m_user.getName());
		}
		
		// Message bodies are HTML and are rendered as styled text.
		m_tvLastMsg.setText(Html.fromHtml(msgLast.getBody()));
		if (thread.wasSeen())
		{
			m_tvLastMsg.setTypeface(m_typeface);
		}
		else
		{
			m_tvLastMsg.setTypeface(m_typefaceBold);
		}
		
		try
		{
			// A date that cannot be parsed blanks the time, so the previous thread's time does not
			// remain.
			Date		date = Utilities.parseDateFromString(msgLast.getMsgAt());
			m_tvLastMsgAt.setText(Utilities.convertDateToTimeSinceLong(date));
		}
		catch (ParseException e)
		{
			m_tvLastMsgAt.setText("");
			e.printStackTrace();
		}
	}
	
	/**
	 * The participant who is not the logged-in user: the recipient of a message the user sent,
	 * else the sender.
	 */
	private LBUser getOtherUser(LBMessage msg)
	{
		LBUser		userSelf = LBSession.getSession().getUser();
		LBUser		userFrom = msg.getUserFrom();
		
		// With no logged-in user, no sender or no user id, the sender is taken as the other user.
		if (userSelf != null && 
			userFrom != null && 
			userSelf.getUserID() != null && 
			userSelf.getUserID().equals(userFrom.getUserID()))
		{
			return msg.getUserTo();
		}
		
		return userFrom;
	}
	
	private boolean hasUserPhotoLoaded()
	{
		String		sTag = (String) m_ivUserPhoto.getWrappedView().getTag();
		
		// A null tag means no avatar has loaded yet into this row.
		return sTag != null && sTag.equals(m_user.getUserPhotoURL());
	}
	
	private void pushMessageThreadFragment()
	{
		// Guards against taps before any thread was set or on rows off screen
		if (isShown() && m_thread != null && m_user != null)
		{
			MessageThreadFragment		frag = new MessageThreadFragment();
			frag.setUser(m_user);
			
			((FragmentActivity) getContext()).getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.lMainContent, frag)
				.addToBackStack(null)
				.commitAllowingStateLoss();
		}
	}
}
