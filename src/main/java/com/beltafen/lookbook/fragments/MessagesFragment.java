/*
 * Hosts two message boxes, inbox and other, as the two pages of a ViewPager. Each page is a
 * MessageInboxFragment pointed at its own API URL. A multi-state toggle and the pager are kept in
 * step in both directions, and both use index 0 for inbox and 1 for other. onStart restores the
 * toggle to the remembered page and reloads both boxes. The boxes report unread counts back
 * through onUnreadMessagesReceived, which shows them on the toggle items.
 */
package com.beltafen.lookbook.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.MultiStateToggle;
import com.beltafen.lookbook.components.ScreenSlidePagerAdapter;
import com.beltafen.lookbook.util.Utilities;

public class MessagesFragment extends LBFragment implements MessageInboxFragment.OnUnreadMessagesReceivedListener {
	
	private static final int		TOGGLE_STATE_INBOX = 0;
	private static final int		TOGGLE_STATE_OTHER = 1;
	
	private MultiStateToggle 		m_tglMessageBox = null;
	private ViewPager				m_vpMessages = null;
	
	/**
	 * Kept across view recreation, since onDestroyView does not clear it, so the same child
	 * fragments are reused.
	 */
	private ScreenSlidePagerAdapter	m_adapterMessageBox = null;
	/**
	 * Remembered page index, which onStart copies back into the toggle.
	 */
	private int						m_nCurrentPage = 0;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), 
				Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setTitle(getString(R.string.title_messages));
		
		View v = inflater.inflate(R.layout.messages, container, false);
		
		m_tglMessageBox = (MultiStateToggle)v.findViewById(R.id.vMessagesToggle);
		
		String[] szMessageBoxes = getResources().getStringArray(R.array.message_box);
		m_tglMessageBox.setItems(szMessageBoxes);
		
		m_vpMessages = (ViewPager)v.findViewById(R.id.vpMessagesBoxContentsContainer);
		
		// Child fragments are built only when no filled adapter exists yet, so recreating the view
		// does not create duplicate boxes.
		if (m_adapterMessageBox == null || m_adapterMessageBox.getCount() == 0) {
			m_adapterMessageBox = new ScreenSlidePagerAdapter(getChildFragmentManager());
			
			// Add Sub Fragments
			MessageInboxFragment fragInbox = new MessageInboxFragment();
			MessageInboxFragment fragOther = new MessageInboxFragment();
			
			fragInbox.setInboxURL(getString(R.string.api_messages));
			fragOther.setInboxURL(getString(R.string.api_messages_other));
			
			fragInbox.setOnUnreadMessagesReceivedListener(this);
			fragOther.setOnUnreadMessagesReceivedListener(this);

			m_adapterMessageBox.addItem(fragInbox);
			m_adapterMessageBox.addItem(fragOther);

			m_adapterMessageBox.notifyDataSetChanged();
		}
		
		m_vpMessages.setAdapter(m_adapterMessageBox);
		
		m_tglMessageBox.setOnStateChangedListener(new MultiStateToggle.MultiStateToggleListener(){

			@Override
			public void onToggleStateChanged() {
				// Toggle indices match pager positions. An index other than 0 or 1 leaves the page
				// unchanged.
				switch (m_tglMessageBox.getSelectedItemIndex()) {
				case TOGGLE_STATE_INBOX:
					m_vpMessages.setCurrentItem(0);
					m_nCurrentPage = 0;
	    			break;
	    		case TOGGLE_STATE_OTHER:
	    			m_vpMessages.setCurrentItem(1);
	    			m_nCurrentPage = 1;
	    			break;
				}
			}
		});
		
		m_vpMessages.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int nState) {
			}

			@Override
			public void onPageScrolled(int nPos, float fPosOffset, int nPosOffsetPixels) {
			}

			@Override
			public void onPageSelected(int nPos) {
				// Swiping updates the toggle and the remembered page, so the toggle tracks the
				// pager.
				m_nCurrentPage = nPos;
				m_tglMessageBox.setSelectedItem(nPos, false);
			}
		});
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Utilities.trackScreen(getActivity(), R.string.ga_screen_messages);
		
		m_listenerVisible.onFragmentVisible(getString(R.string.fragment_messages));
		
		m_tglMessageBox.setSelectedItem(m_nCurrentPage, false);
		
		// Both boxes reload on every start, not only the one shown, so both unread counts come
		// back up to date.
		MessageInboxFragment fragInbox = (MessageInboxFragment)m_adapterMessageBox.getItem(TOGGLE_STATE_INBOX);
		fragInbox.reloadMessages();
		
		MessageInboxFragment fragOther = (MessageInboxFragment)m_adapterMessageBox.getItem(TOGGLE_STATE_OTHER);
		fragOther.reloadMessages();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		m_tglMessageBox = null;
	}
	
	@Override
	public void onUnreadMessagesReceived(int nCount, String sInbox) {
		// The box is named by a string from its child fragment. A name matching neither resource
		// string is ignored.
		if (sInbox.equals(getString(R.string.unread_counts_param_inbox)) == true) {
			m_tglMessageBox.setItemCount(TOGGLE_STATE_INBOX, nCount);
		}
		else if (sInbox.equals(getString(R.string.unread_counts_param_other)) == true) {
			m_tglMessageBox.setItemCount(TOGGLE_STATE_OTHER, nCount);
		}
	}
}
