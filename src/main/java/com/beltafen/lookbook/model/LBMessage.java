/*
 * Builds a direct message from JSON: sender and recipient become LBUser objects, each also given
 * the photo URL from its own nested object, then the ID, timestamp, body and seen flag are read.
 * After construction only setAsSeen changes state.
 */
package com.beltafen.lookbook.model;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class LBMessage {

	private LBUser m_userFrom = null;
	private LBUser m_userTo = null;
	private int    m_nID = -1;
	/**
	 * These defaults remain for every field the parse did not reach.
	 */
	private String m_sMsgAt = "";
	private String m_sBody = "";
	private boolean m_bSeen = false;

	public LBMessage( JSONObject jsonObj ) {
		try {
			// getJSONObject and getString throw when a key is missing; the catch then leaves the
			// rest unset, e.g. a missing recipient keeps m_userTo null and the ID at -1 even
			// though the sender was filled.
			JSONObject jsonUserFrom = jsonObj.getJSONObject( Utilities.getStringFromResource( R.string.message_param_from_user ) );
			m_userFrom = new LBUser( jsonUserFrom );
			m_userFrom.setUserPhotoURL( jsonUserFrom.getString( Utilities.getStringFromResource( R.string.user_param_photo_url ) ) );
			JSONObject jsonUserTo = jsonObj.getJSONObject( Utilities.getStringFromResource( R.string.message_param_to_user ) );
			m_userTo = new LBUser( jsonUserTo );
			m_userTo.setUserPhotoURL( jsonUserTo.getString( Utilities.getStringFromResource( R.string.user_param_photo_url ) ) );
			m_nID = Utilities.getIntFromJSONObj( jsonObj, R.string.message_param_id );
			m_sMsgAt = Utilities.getStringFromJSONObj( jsonObj, R.string.message_param_created_at );
			m_sBody = Utilities.getStringFromJSONObj( jsonObj, R.string.message_param_body );
			m_bSeen = Utilities.getBoolFromJSONObj( jsonObj, R.string.message_param_seen );
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}

	public LBUser getUserFrom() { return m_userFrom; }
	public LBUser getUserTo() { return m_userTo; }
	public int getMessageID() { return m_nID; }
	public String getMsgAt() { return m_sMsgAt; }
	public String getBody() { return m_sBody; }
	public boolean wasSeen() { return m_bSeen; }
	public void setAsSeen() { m_bSeen = true; }

}
