/*
 * Shows one folder of message threads, fetched page by page from the URL given to setInboxURL.
 * getMessageThreads sends a GET with the current page number; GetMessagesResponseHandler hands the
 * JSON to addThreads, which reports the folder's unread count, appends threads to m_zThreads and
 * the adapter, and advances the page. onStart fetches the first page when nothing is held, and the
 * scroll listener fetches the next near the end of the list, with m_bGettingMsgThreads keeping
 * scroll requests from overlapping. m_zThreads outlives the view, so reloadMessages can refill a
 * recreated adapter, and the fling flag is passed to each row's setThread.
 */
package com.beltafen.lookbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.LBMessageThreadTab;
import com.beltafen.lookbook.model.LBMessageThread;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageInboxFragment extends Fragment {

	/*****************
	 * INSTANCE DATA *
	 *****************/
	// VIEWS
	private ListView m_lvMessages = null;
	private ProgressBar m_vMessagesProgress = null;
	private RelativeLayout m_lNoMessages = null;

	// DATA
	private int m_nPageNumber = 1;
	/**
	 * Must be set before a fetch; getMessageThreads does nothing while it is null.
	 */
	private String m_sURL = null;
	private LBMessageThreadAdapter m_adapter = null;
	/**
	 * Every thread received so far, kept across view recreation unlike the adapter.
	 */
	private ArrayList<LBMessageThread> m_zThreads = new ArrayList<LBMessageThread>();
	/**
	 * Cleared by the first empty page; nothing in this class sets it back to true.
	 */
	private boolean m_bMoreThreads = true;
	/**
	 * True while a request is out; both handler callbacks clear it.
	 */
	private boolean m_bGettingMsgThreads = false;
	/**
	 * True during a fling; rows bound meanwhile get false as setThread's second argument.
	 */
	private boolean m_bOnFlingActive = false;
	private OnUnreadMessagesReceivedListener m_listener = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.message_inbox, container, false);
		m_lvMessages =
				(ListView)v.findViewById(R.id.lvMessagesInboxMessageList);
		// A new, empty adapter for each view; threads already held appear only after
		// reloadMessages.
		m_adapter = new LBMessageThreadAdapter(this.getActivity());
		m_lvMessages.setAdapter(m_adapter);
		m_lvMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView v, int enScrollState) {
				switch(enScrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					// Ends fling mode before the visible rows are rebound below.
					m_bOnFlingActive = false;
					if(isVisible() && !m_bGettingMsgThreads) {
						int nPos = m_lvMessages.getLastVisiblePosition();
						// The page number advances only when a page arrives, so a failed
						// request is asked again.
						if(m_bMoreThreads&&(nPos+4>=m_lvMessages.getCount())) {
							getMessageThreads();
						}
					}
					// Force all ListAdapter.getView operations to complete
					int start = v.getFirstVisiblePosition();
					// Rebinds each visible row with the fling flag now off; getChildAt counts from
					// the first visible position, e.g. position 12 with 10 first is child 2.
					for(int i=start, j=v.getLastVisiblePosition(); i<=j; i++) {
						View view = v.getChildAt(i-start);
						v.getAdapter().getView(i, view, v);
					}
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					m_bOnFlingActive = true;
					break;
				default:
					break;
				}
			}

			@Override
			public void onScroll(AbsListView v, int nFirstVisibleItem,
					int nVisibleItemCount, int nTotalItemCount) {}
		});
		m_vMessagesProgress = (ProgressBar)v.findViewById(
				R.id.vMessagesInboxProgress);
		m_lNoMessages = (RelativeLayout)v.findViewById(
				R.id.lMessagesInboxNoMsgs);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fragment that already holds threads does not refetch when it starts again.
		if(m_zThreads.size() == 0) {
			getMessageThreads();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Views are dropped, but m_zThreads and the page number stay, so paging resumes where it
		// stopped.
		m_lvMessages = null;
		m_vMessagesProgress = null;
		m_lNoMessages = null;
	}

	/************
	 * HELPERS  *
	 ************/
	public void setInboxURL(String sURL) {
		m_sURL = sURL;
	}

	private void getMessageThreads() {

		// The three views are used unchecked, so this needs the view to exist.
		if(m_sURL != null) {
			m_lNoMessages.setVisibility(View.GONE);
			m_lvMessages.setVisibility(View.VISIBLE);
			m_vMessagesProgress.setVisibility(View.VISIBLE);
			m_bGettingMsgThreads = true;
			// The page number follows the page parameter string, e.g. page 2 ends the URL with 2;
			// it is not advanced here.
			String sURL = m_sURL + this.getString(
					R.string.get_message_threads_param_page) + m_nPageNumber;
			LBClient.get(this.getActivity(), sURL, null,
					new GetMessagesResponseHandler());
		}
	}

	/**
	 * Reports the unread count for the inbox or other folder, chosen by which API URL this
	 * fragment uses, then appends the threads. An empty page ends paging, and shows the
	 * no-messages view when no threads are held.
	 */
	private void addThreads(JSONObject jsonObj) throws JSONException {

		// A response without the unread counts object throws before any thread is added.
		JSONObject jsonUnreadCounts = jsonObj.getJSONObject(
				this.getString(R.string.unread_counts_key));
		// Only the two known folder URLs report a count; any other URL reports nothing.
		if(m_listener != null) {
			if(m_sURL.equals(this.getString(R.string.api_messages))) {
				m_listener.onUnreadMessagesReceived(
						jsonUnreadCounts.getInt(
								this.getString(
										R.string.unread_counts_param_inbox)),
						this.getString(
								R.string.unread_counts_param_inbox));
			}
			else if(m_sURL.equals(this.getString(R.string.api_messages_other))) {
				m_listener.onUnreadMessagesReceived(
						jsonUnreadCounts.getInt(
								this.getString(
										R.string.unread_counts_param_other)),
						this.getString(
								R.string.unread_counts_param_other));
			}
		}
		JSONArray jzThreads = jsonObj.getJSONArray(
				this.getString(R.string.message_threads_key));
		int nNumNewThreads = jzThreads.length();
		if(nNumNewThreads == 0) {
			m_bMoreThreads = false;
			if(m_zThreads.size() == 0) {
				m_lNoMessages.setVisibility(View.VISIBLE);
			}
		}
		else {
			// The page advances only on a non-empty page, so after an empty page the number stays
			// put.
			m_nPageNumber++;
		}
		for(int i=0; i<nNumNewThreads; i++) {
			JSONObject jsonThread = jzThreads.getJSONObject(i);
			LBMessageThread thread = new LBMessageThread(jsonThread);
			m_zThreads.add(thread);
			m_adapter.add(thread);
		}

		m_adapter.notifyDataSetChanged();
	}

	public void reloadMessages() {

		// Does nothing while no threads are held, leaving the no-messages view as it is.
		if(m_zThreads.size() > 0) {
			m_lNoMessages.setVisibility(View.GONE);
			m_lvMessages.setVisibility(View.VISIBLE);
			m_adapter.clear();
			// After clear, the adapter count equals i on each pass, so get(m_adapter.getCount())
			// copies the threads in order.
			for(int i=0; i<m_zThreads.size(); i++) {
				m_adapter.add(m_zThreads.get(m_adapter.getCount()));
			}
			m_adapter.notifyDataSetChanged();
		}
	}

	/***********************************
	 * ON MESSAGES RECEIVED LISTENER   *
	 ***********************************/
	public interface OnUnreadMessagesReceivedListener {
		public void onUnreadMessagesReceived(int nUnreadCount, String sType);
	}

	public void setOnUnreadMessagesReceivedListener(
			OnUnreadMessagesReceivedListener listener) {
		m_listener = listener;
	}

	/*********************************************
	 * HTTP CLIENT GET MESSAGES RESPONSE HANDLER *
	 *********************************************/
	private class GetMessagesResponseHandler extends LBHttpResponseHandler {

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				JSONObject jsonObj) {
			// Cleared before the visibility check, so a response that arrives while hidden is
			// dropped without blocking later requests; the page did not advance, so it is fetched
			// again.
			m_bGettingMsgThreads = false;
			if(isVisible()) {
				// Hide messages progress bar
				if((m_vMessagesProgress != null) &&
						m_vMessagesProgress.isShown()) {
					m_vMessagesProgress.setVisibility(View.GONE);
				}
				// Tell threads to add themselves to the list
				try {
					addThreads(jsonObj);
				} catch(JSONException e) {
					// A response that fails to parse shows the generic messages error.
					Utilities.displayMsg(MessageInboxFragment.this.
							getString(R.string.error_msg_messages));
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				Throwable e, JSONObject jsonObj) {
			// As on success, clearing the busy flag lets scrolling retry the same page.
			m_bGettingMsgThreads = false;
			if(isVisible()) {
				if((m_vMessagesProgress != null) &&
						m_vMessagesProgress.isShown()) {
					m_vMessagesProgress.setVisibility(View.GONE);
				}
				if(isVisible()) {
					switch(statusCode) {
					// A 401 ends the session and runs the login check; any other status shows the
					// error message.
					case HttpStatus.SC_UNAUTHORIZED:
						LBSession.getSession().logout(false);
						LBSession.getSession().checkLogin(
								MessageInboxFragment.this.getActivity());
						break;
					default:
						Utilities.displayMsg(MessageInboxFragment.this.
								getString(R.string.error_msg_messages));
						break;
					}
				}
			}
		}
	}

	/********************************
	 * MESSAGE THREAD ADAPTER CLASS *
	 ********************************/
	private class LBMessageThreadAdapter extends ArrayAdapter<LBMessageThread> {

		private LayoutInflater m_inflater = null;

		@Override
		public boolean hasStableIds() {
			return true;
		}

		public LBMessageThreadAdapter(Context context) {
			// Resource 0 is passed because getView inflates its own layout.
			super(context, 0, new ArrayList<LBMessageThread>());
			m_inflater = LayoutInflater.from(context);
		}

		public class LBMessageThreadWrapper {
			public LBMessageThreadTab thread;
		}

		@Override
		public View getView(int nPos, View convertView, ViewGroup parent) {
			LBMessageThreadWrapper wrapper = null;
			if(convertView == null) {
				convertView = m_inflater.inflate(
						R.layout.msg_thread_list_item, parent, false);
				wrapper = new LBMessageThreadWrapper();
				wrapper.thread = (LBMessageThreadTab)convertView.findViewById(
						R.id.lThread);
				convertView.setTag(wrapper);
			}
			else {
				// Takes any recycled view as one from this adapter, carrying a wrapper tag.
				wrapper = (LBMessageThreadWrapper)convertView.getTag();
			}

			LBMessageThread thread = this.getItem(nPos);
			if(thread != null) {
				// Passes false while a fling is under way; the scroll listener rebinds visible
				// rows once it stops.
				wrapper.thread.setThread(thread, !m_bOnFlingActive);
			}
			return convertView;
		}
	}
}
