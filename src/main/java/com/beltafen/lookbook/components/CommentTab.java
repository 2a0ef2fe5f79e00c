package com.beltafen.lookbook.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import com.beltafen.lookbook.FlagCommentActivity;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.model.LBComment;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.Utilities;

/**
 * One comment row: author photo, name, body, age and a love marker. Tapping the photo opens the
 * author; a long press opens options.
 */
public class CommentTab extends RelativeLayout 
{
	private ImageViewAware		m_ivUserPhoto = null;
	private TextView			m_tvUserName = null;
	private TextView			m_tvBody = null;
	private TextView			m_tvDateCreated = null;
	private ImageView			m_ivHasLove = null;
	
	private LBComment			m_comment = null;
	
	public CommentTab(Context context) 
	{
		super(context);
		
		initViews(context);
	}

	public CommentTab(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		initViews(context);
	}

	public CommentTab(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		initViews(context);
	}
	
	private void initViews(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.tab_comment, this, true);
		
		// Wrapped in ImageViewAware so the loaded avatar can be set as a rounded drawable and the
		// URL stored as a tag on the wrapped view.
		m_ivUserPhoto = new ImageViewAware((ImageView) findViewById(R.id.ivCommentUserPhoto));
		m_tvUserName = (TextView) findViewById(R.id.tvCommentUserName);
		m_tvBody = (TextView) findViewById(R.id.tvCommentBody);
		m_tvDateCreated = (TextView) findViewById(R.id.tvCommentDateCreated);
		m_ivHasLove = (ImageView) findViewById(R.id.ivCommentHasLove);
		
		m_tvUserName.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
		
		m_ivUserPhoto.getWrappedView().setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				pushUserFragment();
			}
		});
		
		setOnLongClickListener(new OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View view) 
			{
				onOptions();
				return true;
			}
		});
	}
	
	public void setData(LBComment comment, boolean bLoadUserPhoto)
	{
		if (comment != null)
		{
			m_comment = comment;
			
			// Only update user photo if the new comment has a different user photo than the current
			LBUser			user = comment.getUser();
			// The photo is refreshed only when the view's tag differs from the new user's photo
			// URL, so reusing the row for the same author keeps the avatar without flicker.
			if (user != null &&
				hasUserPhotoLoaded() == false)
			{
				// Clears the old avatar and its tag before the load so a recycled row does not show
				// the previous user while waiting, and loads it again when bound back to them.
				m_ivUserPhoto.setImageDrawable(null);
				m_ivUserPhoto.getWrappedView().setTag(null);
				if (bLoadUserPhoto)
				{
					final String 	sURL = m_comment.getUser().getUserPhotoURL();
	
					int nUserPhotoSize = (int) LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
					ImageSize 		targetSize = new ImageSize(nUserPhotoSize, nUserPhotoSize); // result Bitmap will be fit to this size
					ImageLoader.getInstance().loadImage(sURL, targetSize, new SimpleImageLoadingListener() 
					{
					    @Override
					    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
					    {
					    	if (loadedImage != null && 
					    		loadedImage.isRecycled() == false &&
					    		m_comment.getUser() == user)
							{
								m_ivUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
								// The tag is set only after a successful load, so a failed load is
								// retried on the next setData. A row rebound to another user
								// meanwhile keeps that user's avatar.
								m_ivUserPhoto.getWrappedView().setTag(sURL);
							}
					    }
					});
					
				}
			}
			
			if (user != null)
			{
				m_tvUserName.setText(user.getName());
			}
			
			m_tvBody.setText(comment.getBody());
			
			// Time elapsed since the comment was created
			m_tvDateCreated.setText(Utilities.convertDateToTimeSince(comment.getDateCreated()));
			
			if (comment.hasLove())
			{
				m_ivHasLove.setVisibility(View.VISIBLE);
			}
			else
			{
				m_ivHasLove.setVisibility(View.GONE);
			}
		}
	}
	
	private boolean hasUserPhotoLoaded()
	{
		boolean		bHasUserPhotoLoaded = false;
		
		// Expects m_comment and its user to be non-null; setData checks the user first.
		final String sTag = (String) m_ivUserPhoto.getWrappedView().getTag();
		if (sTag != null &&
			sTag.equals(m_comment.getUser().getUserPhotoURL()))
		{
			bHasUserPhotoLoaded = true;
		}
		
		return bHasUserPhotoLoaded;
	}
	
	private void pushUserFragment()
	{
		// Guards against taps before any comment was set or after the row left the screen.
		if (isShown() && m_comment != null)
	        {
			UserFragment 	frag = new UserFragment();
			frag.setUserID(m_comment.getUser().getUserID());
			frag.setUserName(m_comment.getUser().getFirstName());

			FragmentManager 		fragmentManager = ((FragmentActivity)getContext()).getSupportFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.lMainContent, frag).addToBackStack(null).commitAllowingStateLoss();
		}
	}
	
	private void onOptions()
	{
		final String[] szOptions = getResources().getStringArray(R.array.comment_options);
		
		AlertDialog.Builder 	dlgBuilder = new AlertDialog.Builder(getContext());
		dlgBuilder.setItems(szOptions,  new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dlg, int nPos) 
			{
				String 		sOption = szOptions[nPos];
				// Options are matched by their text, so the flag entry in the array must equal
				// this string resource exactly.
				if (sOption.equals(Utilities.getStringFromResource(R.string.comment_options_flag)))
				{
					onFlagComment();
				}
			}
		});
		
		AlertDialog 	dlgMoreOptions = dlgBuilder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_comment_options)).create();
		dlgMoreOptions.setCanceledOnTouchOutside(true);
		dlgMoreOptions.show();
		// Called after show() because getButton returns only buttons that already exist; no
		// negative button is set, so this may get null and throw.
		dlgMoreOptions.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
	}
	
	private void onFlagComment()
	{
		if (isShown() && m_comment != null)
	        {
			Intent		intent = new Intent(getContext(), FlagCommentActivity.class);
			// The ID is sent as a string, so the receiving activity must read it with
			// getStringExtra.
			intent.putExtra(Utilities.getStringFromResource(R.string.comment_key_id), String.valueOf(m_comment.getID()));		// NOTE:  As string
			getContext().startActivity(intent);
		}
	}

	public LBComment getComment()
	{
		return m_comment;
	}
}
