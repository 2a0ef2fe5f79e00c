/*
 * Shows the conversation between the logged-in user and the one user given to setUser, loads it
 * page by page from the server, and lets the user send new messages into it. setUser builds the
 * thread URL, and onStart resets paging and calls getMessages. GetThreadHandler then passes each
 * page to addMessages, which puts older pages above the rows already shown. Scrolling to the top
 * row asks for the next page. onSendMessage posts a message, and SendMessageResponseHandler hands
 * the reply to handleMessageSent, which appends the new row. Nothing loads until setUser has been
 * called, because getMessages does nothing while m_sURL is null.
 */
package com.beltafen.lookbook.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.LBMessageListView;
import com.beltafen.lookbook.components.ListItem;
import com.beltafen.lookbook.components.ListItemAdapter;
import com.beltafen.lookbook.components.RoundedAvatarDrawable;
import com.beltafen.lookbook.model.LBMessage;
import com.beltafen.lookbook.model.LBMessageThread;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.LinkMovementCheckerMethod;
import com.beltafen.lookbook.util.URLImageGetter;
import com.beltafen.lookbook.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageThreadFragment extends LBFragment {

	private RelativeLayout			m_lNoMessages = null;
	private ProgressBar				m_vMessagesProgress = null;
	private LBMessageListView		m_lvMessages = null;
	private ListItemAdapter			m_adapter = null;

	private ImageView				m_ivUserPhotoSelf = null;
	private EditText				m_edtNewMessageBody = null;
	private Button					m_btnSendNewMessage = null;
	
	/**
	 * Page to request next, starting at 1. It is raised only after a non-empty page has been
	 * added.
	 */
	private int						m_nPageNumber = 1;
	private String					m_sURL = null;
	private LBUser					m_user = null;
	private LBMessageThread			m_thread = null;
	
	/**
	 * Cleared once the server returns an empty page; after that, scrolling to the top no longer
	 * requests pages.
	 */
	private boolean					m_bMoreMsgs = true;
	/**
	 * Set by getMessages. It is cleared by addMessages after a non-empty page or by a failed
	 * request. While it is set, scrolling starts no new load.
	 */
	private boolean					m_bGettingMsgs = false;
	/**
	 * True while the list is flinging. Outgoing rows skip loading their avatar then, and the idle
	 * or touch-scroll branch below rebinds the visible rows so the skipped avatars get loaded.
	 */
	private boolean					m_bOnFlingActive = false;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores a fixed key and value, both read from resources, in the saved state before the
		// superclass saves its own.
		outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), 
				Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title can only be set here if setUser ran before the view was created.
		if (m_user != null) {
			setTitle(m_user.getName());
		}
		
		View v = inflater.inflate(R.layout.message_thread, container, false);
		
		m_lNoMessages = (RelativeLayout)v.findViewById(R.id.lMessageThreadNoMessages);
		m_vMessagesProgress = (ProgressBar)v.findViewById(R.id.vMessageThreadProgress);
		m_lvMessages = (LBMessageListView)v.findViewById(R.id.lvMessageThread);
		
		// Starts with an empty list; rows arrive only through addMessages and handleMessageSent.
		m_adapter = new ListItemAdapter(getActivity(), new ArrayList<ListItem>());
		m_lvMessages.setAdapter(m_adapter);
		
		m_lvMessages.setOnScrollListener(new AbsListView.OnScrollListener()
		{
		     @Override
		     public void onScroll(AbsListView v, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount)
		     {
		     }

		      @Override
		      public void onScrollStateChanged(AbsListView v, int enScrollState) {
		    	  switch (enScrollState) {
		    	  case SCROLL_STATE_IDLE:
		    	  // Touch scrolling and idle share this branch, so the list leaves fling mode as
		    	  // soon as it stops or the finger is down again.
		    	  case SCROLL_STATE_TOUCH_SCROLL:
		    		  m_bOnFlingActive = false;
		    		  
		    		  if (isVisible() == true && m_bGettingMsgs == false) {
		    			  int nPos = m_lvMessages.getFirstVisiblePosition();
		    			  // Reaching the top row while more pages may exist loads the next older
		    			  // page. The page number is raised when a page arrives, so a failed
		    			  // request is asked again.
		    			  if (m_bMoreMsgs == true && nPos == 0) {
		    				  getMessages();
		    			  }
		    		  }
		    		  
		    		  // Rebind every visible row.
		    		  int start = v.getFirstVisiblePosition();
		    		  for(int i = start, j = v.getLastVisiblePosition();i <= j;i++) {
		    			  // Children are indexed from the first visible row, so adapter position i
		    			  // maps to child i - start.
		    			  View view = v.getChildAt(i - start);
		    			  v.getAdapter().getView(i, view, v);        
		    		  }
		    		  
		    		  break;
		    	  case SCROLL_STATE_FLING:
		    		  m_bOnFlingActive = true;
		    		  break;
		    	  default:
		    		  break;
		    	  }
		     }
		});
		
		m_ivUserPhotoSelf = (ImageView)v.findViewById(R.id.ivMessageThreadUserPhotoSelf);
		
		// The user's own avatar is loaded only when a session user exists, because it comes from
		// that user's photo URL.
		if (LBSession.getSession().isLoggedIn() == true) {
			int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
			ImageSize size = new ImageSize(nUserPhotoSize, nUserPhotoSize);
			
			ImageLoader.getInstance().loadImage(LBSession.getSession().getUser().getUserPhotoURL(), size, new SimpleImageLoadingListener(){
				public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
	        		if (loadedImage != null && loadedImage.isRecycled() == false) {
	        			m_ivUserPhotoSelf.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
	        		}
				}
	        });
		}
		
		m_edtNewMessageBody = (EditText)v.findViewById(R.id.edtMessageThreadNewMessageBody);
		
		m_btnSendNewMessage = (Button)v.findViewById(R.id.btnMessageThreadNewMessageSend);
		m_btnSendNewMessage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onSendMessage();
			}
		});
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Utilities.trackScreen(getActivity(), R.string.ga_screen_message_thread);
		
		m_listenerVisible.onFragmentVisible(getString(R.string.fragment_message_thread));
				
		// Every start shows the thread afresh from its newest page, in a list that may still
		// hold the rows of the last start.
		m_nPageNumber = 1;
		m_bMoreMsgs = true;
		m_adapter.clear();
		getMessages();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Drops the views so they are not held once the view is gone. The response handlers check
		// isVisible before touching them.
		m_lNoMessages = null;
		m_vMessagesProgress = null;
		m_lvMessages = null;
		m_adapter = null;
		m_ivUserPhotoSelf = null;
		m_edtNewMessageBody = null;
		m_btnSendNewMessage = null;
	}
	
	/**
	 * A null user is ignored and the previous user and URL stay in place. The URL is the messages
	 * API resource with the user ID appended.
	 */
	public void setUser(LBUser user) {
		if (user != null) {
			m_user = user;
			m_sURL = Utilities.getStringFromResource(R.string.api_messages) + user.getUserID();
		}
	}
	
	/**
	 * Starts an asynchronous request for page m_nPageNumber. For page 2 the URL is m_sURL, then
	 * the page parameter string, then "2". The empty-thread view is hidden and the spinner shown
	 * until the handler answers.
	 */
	private void getMessages() {
		if (m_sURL != null) {
			m_bGettingMsgs = true;
			
			m_lNoMessages.setVisibility(View.GONE);
			m_vMessagesProgress.setVisibility(View.VISIBLE);
			
			String sURL = m_sURL + getString(R.string.get_messages_param_page) + m_nPageNumber;
			LBClient.get(getActivity(), sURL, null, new GetThreadHandler());
		}
	}
	
	/**
	 * Parses the thread under the message_thread_key entry of the response and adds its messages
	 * to the list.
	 */
	private void addMessages(JSONObject jsonObj) throws JSONException {
		m_thread = new LBMessageThread(jsonObj.getJSONObject(getString(R.string.message_thread_key)));
		
		// An empty page means there is nothing older to load. The "no messages" view appears only
		// if the list holds no rows at all.
		if (m_thread.getMessages().size() == 0) {
			m_bMoreMsgs = false;
			
			if (m_adapter.getCount() == 0) {
				m_lNoMessages.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Walks the page from its last message to its first, inserting each at row 0, so the
			// page keeps its order above older content. A page [a, b, c] over existing [d] inserts
			// c, then b, then a, giving [a, b, c, d].
			for (int i = m_thread.getMessages().size() - 1; i >= 0; i--) {
				LBMessage msg = m_thread.getMessageAt(i);
				// The sender decides the row type. Messages sent by neither the thread user nor
				// the session user are skipped.
				if (msg.getUserFrom().getUserID().equals(m_user.getUserID())) {
					m_adapter.insert(new IncomingLBMessageItem(msg), 0);
				}
				else if (msg.getUserFrom().getUserID().equals(LBSession.getSession().getUser().getUserID())) {
					m_adapter.insert(new OutgoingLBMessageItem(msg), 0);
				}
			}
			
			m_adapter.notifyDataSetChanged();
			
			m_bGettingMsgs = false;
			
			// Only the first page scrolls to the bottom, where the newest message is. Older pages
			// are added without moving the view to the end.
			if (m_nPageNumber == 1) {
				scrollMyListViewToBottom();
			}
			m_nPageNumber++;
		}
	}
	
	/**
	 * Formats a server date string as day/month/year with 24-hour time. If parsing fails or yields
	 * null, it returns an empty string.
	 */
	public String getMessageAtString(String sDate) {
		Date date = null;
		try {
			date = Utilities.parseDateFromString(sDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return date != null ? new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(date) : "";
	}
	
	private void onSendMessage() {
		String sBody = m_edtNewMessageBody.getText().toString();
		// An empty body is refused with a message and no request is sent.
		if (sBody == null || sBody.length() == 0) {
			Utilities.displayMsg("Please add a body to your message");
			return;
		}
		
		RequestParams params = new RequestParams();
		
		params.put(getString(R.string.post_message_param_body), sBody);
		params.put(getString(R.string.post_message_param_to_user_id), m_user.getUserID());
		
		// Posts the body and the recipient's user ID to the same messages API resource that
		// setUser uses as its base URL.
		LBClient.post(Utilities.getStringFromResource(R.string.api_messages), params, new SendMessageResponseHandler());
	}
	
	/**
	 * Called only after the server reported success. It records an analytics event, clears the
	 * input, and appends the message from the response's message_key entry as the last row.
	 */
	private void handleMessageSent(JSONObject jsonObj) throws JSONException {
		EasyTracker tracker = EasyTracker.getInstance(getActivity());
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_message_thread),
					Utilities.getStringFromResource(R.string.ga_event_action_post_message),
					null,
					null).build());
		}
		
		Utilities.displayMsg(getString(R.string.user_msg_message_sent));
		
		m_edtNewMessageBody.setText("");
		
		if (m_lNoMessages.isShown() == true) {
			m_lNoMessages.setVisibility(View.GONE);
		}
		
		LBMessage msgNew = new LBMessage(jsonObj.getJSONObject(getString(R.string.message_key)));
		m_adapter.add(new OutgoingLBMessageItem(msgNew));
		m_adapter.notifyDataSetChanged();
		scrollMyListViewToBottom();
	}
	
	/**
	 * Posted to the list so the selection runs after the list has taken in the changed data. The
	 * null check covers the view being destroyed before the post runs.
	 */
	private void scrollMyListViewToBottom() {
		m_lvMessages.post(new Runnable() {
	        @Override
	        public void run() {
	        	if (m_lvMessages != null && m_adapter != null) {
	        		m_lvMessages.setSelection(m_adapter.getCount() - 1);
	        	}
	        }
	    });
	}
	
	private void pushUserFragment(LBUser user) {
		if (isVisible() == true) {
			UserFragment frag = new UserFragment();
			frag.setUserID(user.getUserID());
			frag.setUserName(user.getFirstName());
			
			// commitAllowingStateLoss lets the transaction go through even after the activity has
			// saved its state. Back navigation returns to this thread.
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.lMainContent, frag).addToBackStack(null).commitAllowingStateLoss();
		}
	}
	
	private class SendMessageResponseHandler extends LBHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
			// Responses that arrive while the fragment is not visible are dropped, since its views
			// may already be null.
			if (isVisible() == true) {
				try {
					// A reply counts as sent only if it carries the success flag set to true. A
					// missing flag or false shows the send error.
					if (jsonObj.has(getString(R.string.status_success)) && jsonObj.getBoolean(getString(R.string.status_success)) == true) {
						handleMessageSent(jsonObj);
					}
					else {
						Utilities.displayMsg(getString(R.string.error_msg_send_message));
					}
				} catch (JSONException e) {
					Utilities.displayMsg(getString(R.string.error_msg_send_message));
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) {
			if (isVisible() == true) {
				switch (statusCode) {
				// An unauthorized reply ends the session and sends the user back through the login
				// check.
				case HttpStatus.SC_UNAUTHORIZED:
					LBSession.getSession().logout(false);
					LBSession.getSession().checkLogin(getActivity());
					break;
				default:
					Utilities.displayMsg(getString(R.string.error_msg_send_message));
					break;
				}
			}
		}
	}
	
	private class GetThreadHandler extends LBHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
			if (isVisible() == true) {
				m_vMessagesProgress.setVisibility(View.GONE);
				
				try {
					addMessages(jsonObj);
				} catch (JSONException e) {
					Utilities.displayMsg(getString(R.string.error_msg_messages));
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) {
			// Cleared before the visibility check so that a failed page can be requested again by
			// a later scroll.
			m_bGettingMsgs = false;
			if (isVisible() == true) {
				m_vMessagesProgress.setVisibility(View.GONE);
				Utilities.displayMsg(getString(R.string.error_msg_messages));
			}
		}
	}
	
	/**
	 * Row for a message from the thread user. Its view type ordinal lets the list keep incoming
	 * and outgoing layouts apart when recycling views.
	 */
	public class IncomingLBMessageItem implements ListItem {
		
		public class LBMessageWrapper {
			public ImageView	ivUserPhoto;
			public TextView		tvBody;
			public TextView		tvSentAt;
		}
		
		private LBMessage	m_msg = null;
		
		public IncomingLBMessageItem(LBMessage msg) {
			m_msg = msg;
		}
		
		@Override
		public int getViewType() {
			return LBMessageListView.MessageType.INCOMING_MESSAGE.ordinal();
		}
		
		@Override
		public View getView(int nPos, LayoutInflater inflater, View convertView, ViewGroup parent) {
			LBMessageWrapper wrapper = null;
			// A new view gets a holder with its child views stored in the tag. A recycled view
			// reuses that holder and skips the lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.message_incoming, parent, false);
				
				wrapper = this.new LBMessageWrapper();
				wrapper.ivUserPhoto = (ImageView)convertView.findViewById(R.id.ivMessageUserPhoto);
				wrapper.tvBody = (TextView)convertView.findViewById(R.id.tvMessageBody);
				wrapper.tvSentAt = (TextView)convertView.findViewById(R.id.tvMessageSentAt);
				
				convertView.setTag(wrapper);
			}
			else {
				wrapper = (LBMessageWrapper)convertView.getTag();
			}
			
			if (m_msg != null) {
				
				final String sURL = m_msg.getUserFrom().getUserPhotoURL();
				
				int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_default_size);
				ImageSize size = new ImageSize(nUserPhotoSize, nUserPhotoSize);
				
				final LBMessageWrapper wrapper1 = wrapper;
				// The avatar loads on every bind. Once it has loaded, tapping it opens the
				// sender's profile through pushUserFragment.
				ImageLoader.getInstance().loadImage(sURL, size, new SimpleImageLoadingListener(){
					public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
		        		if (loadedImage != null && loadedImage.isRecycled() == false) {
		        			wrapper1.ivUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
		        			wrapper1.ivUserPhoto.setTag(sURL);
		        			
		        			wrapper1.ivUserPhoto.setOnClickListener(new View.OnClickListener(){
		        				@Override
		        				public void onClick(View v) {
		        					pushUserFragment(m_msg.getUserFrom());
		        				}
		        			});
		        		}
					}
		        });
				
				URLImageGetter getter = new URLImageGetter(wrapper.tvBody);
				// The body is rendered as HTML. URLImageGetter supplies inline images into the
				// body view, and the movement method makes links tappable.
				Spanned htmlSpan = Html.fromHtml(m_msg.getBody(), getter, null);
				wrapper.tvBody.setText(htmlSpan);
				wrapper.tvBody.setMovementMethod(LinkMovementCheckerMethod.getInstance());
				
				wrapper.tvSentAt.setText(getMessageAtString(m_msg.getMsgAt()));
			}
			
			return convertView;
		}
	}
	
	/**
	 * Row for a message sent by the session user. Unlike incoming rows, its avatar has no click
	 * action and is sized with the profile-header dimension.
	 */
	public class OutgoingLBMessageItem implements ListItem {
		
		public class LBMessageWrapper {
			public ImageView	ivUserPhoto;
			public TextView		tvBody;
			public TextView		tvSentAt;
		}
		
		private LBMessage	m_msg = null;
		
		public OutgoingLBMessageItem(LBMessage msg) {
			m_msg = msg;
		}
		
		@Override
		public int getViewType() {
			return LBMessageListView.MessageType.OUTGOING_MESSAGE.ordinal();
		}
		
		@Override
		public View getView(int nPos, LayoutInflater inflater,
				View convertView, ViewGroup parent) {
			
			LBMessageWrapper wrapper = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.message_outgoing, parent, false);
				
				wrapper = this.new LBMessageWrapper();
				wrapper.ivUserPhoto = (ImageView)convertView.findViewById(R.id.ivMessageUserPhoto);
				wrapper.tvBody = (TextView)convertView.findViewById(R.id.tvMessageBody);
				wrapper.tvSentAt = (TextView)convertView.findViewById(R.id.tvMessageSentAt);
				
				convertView.setTag(wrapper);
			}
			else {
				wrapper = (LBMessageWrapper)convertView.getTag();
			}
			
			if (m_msg != null) {
				
				// Avatar loading is skipped during a fling. The rebind done when scrolling settles
				// loads it instead.
				if (m_bOnFlingActive == false) {
					final String sURL = m_msg.getUserFrom().getUserPhotoURL();
					
					int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
					ImageSize size = new ImageSize(nUserPhotoSize, nUserPhotoSize);
					
					final LBMessageWrapper wrapper1 = wrapper;
					ImageLoader.getInstance().loadImage(sURL, size, new SimpleImageLoadingListener(){
						public void onLoadingComplete(final String imageUri, View view, final Bitmap loadedImage) {
			        		if (loadedImage != null && loadedImage.isRecycled() == false) {
			        			wrapper1.ivUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
			        			wrapper1.ivUserPhoto.setTag(sURL);
			        		}
						}
			        });
				}
				
				URLImageGetter getter = new URLImageGetter(wrapper.tvBody);
				Spanned htmlSpan = Html.fromHtml(m_msg.getBody(), getter, null);
				wrapper.tvBody.setText(htmlSpan);
				wrapper.tvBody.setMovementMethod(LinkMovementCheckerMethod.getInstance());
				
				wrapper.tvSentAt.setText(getMessageAtString(m_msg.getMsgAt()));
			}
			
			return convertView;
		}
	}
}
