/*
 * Builds a message thread from JSON: seen flag and ID, then an optional last message and an
 * optional full message list, each entry parsed as an LBMessage. A JSONException ends parsing and
 * keeps whatever was read before it.
 */
package com.beltafen.lookbook.model;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBMessageThread {

	private boolean 		  	 m_bSeen = false;
	private int 			   	 m_nID = -1;
	private LBMessage		   	 m_msgLast = null;
	/**
	 * Starts empty and stays empty when the messages key is absent; getMessages hands out this
	 * same list, so changes by callers show up in the thread.
	 */
	private ArrayList<LBMessage> m_zMessages = new ArrayList<LBMessage>();

	public LBMessageThread( JSONObject jsonObj ) {
		try {
			m_bSeen = Utilities.getBoolFromJSONObj( jsonObj, R.string.message_threads_param_seen );
			m_nID = Utilities.getIntFromJSONObj( jsonObj, R.string.message_threads_param_id );
			if ( jsonObj.has( Utilities.getStringFromResource( R.string.message_threads_param_last_message ) ) ) {
				m_msgLast = new LBMessage( jsonObj.getJSONObject( Utilities.getStringFromResource( R.string.message_threads_param_last_message ) ) );
			}
			if ( jsonObj.has( Utilities.getStringFromResource( R.string.message_thread_param_messages ) ) ) {
				JSONArray jzMessages = jsonObj.getJSONArray( Utilities.getStringFromResource( R.string.message_thread_param_messages ) );
				// If one entry fails, the messages added before it are kept and the rest are
				// dropped.
				for ( int i = 0; i < jzMessages.length(); i++ ) {
					LBMessage msg = new LBMessage( jzMessages.getJSONObject( i ) );
					m_zMessages.add( msg );
				}
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}

	public boolean wasSeen() { return m_bSeen; }
	public int getMsgThreadID() { return m_nID; }
	public LBMessage getLastMessage() { return m_msgLast; }
	public ArrayList<LBMessage> getMessages() { return m_zMessages; }
	/**
	 * Standard ArrayList access, so an index outside 0 to size minus 1 throws
	 * IndexOutOfBoundsException.
	 */
	public LBMessage getMessageAt( int nIndex ) { return m_zMessages.get( nIndex ); }

}
