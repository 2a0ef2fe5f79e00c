/*
 * Parses an activity notification from JSON: seen flag, time, text, an optional look and the users
 * involved. getText turns these into one styled line: the first one or two first names, a "+ N
 * more" count for the rest, a space, then the text. Each name part gets both a TextAppearanceSpan
 * and a bold CustomTypefaceSpan over the same offsets, and for hype texts the look title at the
 * end is styled too.
 */
package com.beltafen.lookbook.model;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBNotification {

	private boolean				 	 m_bSeen = false;
	private String					 m_sCreatedAt = null;
	private String					 m_sText = null;
	private LBLook					 m_look = null;
	private ArrayList<LBUser>		 m_zUsers = new ArrayList<LBUser>();

	public LBNotification( JSONObject jsonObj ) {
		try {
			m_bSeen = Utilities.getBoolFromJSONObj( jsonObj, R.string.notification_param_seen );
			m_sCreatedAt = Utilities.getStringFromJSONObj( jsonObj, R.string.notification_param_created_at );
			m_sText = Utilities.getStringFromJSONObj( jsonObj, R.string.notification_param_text );
			if ( jsonObj.has( Utilities.getStringFromResource( R.string.notification_param_look ) ) ) {
				JSONObject jsonLook = jsonObj.getJSONObject( Utilities.getStringFromResource( R.string.notification_param_look ) );
				m_look = new LBLook( jsonLook );
			}
			// getJSONArray throws when the users key is missing; the catch leaves the list empty,
			// so getText then returns an empty string.
			JSONArray jzUsers = jsonObj.getJSONArray( Utilities.getStringFromResource( R.string.notification_param_users ) );
			for ( int i = 0; i < jzUsers.length(); i++ ) {
				JSONObject jsonUser = jzUsers.getJSONObject( i );
				LBUser user = new LBUser( jsonUser );
				m_zUsers.add( user );
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}

	public boolean wasSeen() { return m_bSeen; }
	public String getCreatedAt() { return m_sCreatedAt; }
	public SpannableString getText( Context context ) {
		SpannableString sRet = null;
        String sNames = "";
        
        // One user: e.g. "Ann" gives "Ann " plus the text, with both spans over 0 to 3.
        if ( m_zUsers.size() == 1 ) {
        	sNames += getFirstUser().getFirstName();
        	sRet = new SpannableString( sNames + " " + m_sText );
	        sRet.setSpan( new TextAppearanceSpan( context, R.style.NotificationTabUserStyle ), 0, sNames.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE ); 
	        sRet.setSpan( new CustomTypefaceSpan( "", LookbookApplication.getInstance().getLBTypefaceBold() ), 0, sNames.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else if ( m_zUsers.size() == 2 ) {
        	sNames += getFirstUser().getFirstName() + " and " + getSecondUser().getFirstName();
        	sRet = new SpannableString( sNames + " " + m_sText );
	        // Two users: "Ann and Bo" styles 0 to 3 and, since the second name starts after the
	        // five characters of " and ", 8 to 10.
	        int nFirstNameEnd = getFirstUser().getFirstName().length();
	        sRet.setSpan( new TextAppearanceSpan( context, R.style.NotificationTabUserStyle ), 0, nFirstNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        sRet.setSpan( new CustomTypefaceSpan( "", LookbookApplication.getInstance().getLBTypefaceBold() ), 0, nFirstNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        int nSecondNameStart = nFirstNameEnd + " and ".length();
	        int nSecondNameEnd = nSecondNameStart + getSecondUser().getFirstName().length();
	        sRet.setSpan( new TextAppearanceSpan( context, R.style.NotificationTabUserStyle ), nSecondNameStart, nSecondNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        sRet.setSpan( new CustomTypefaceSpan( "", LookbookApplication.getInstance().getLBTypefaceBold() ), nSecondNameStart, nSecondNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else if ( m_zUsers.size() > 2 ) {
        	// More than two users, e.g. five: "Ann, Bo, + 3 more" styles 0 to 3, 5 to 7, and 9 to
        	// 17 for the count part, which is 2 for "+ " plus the digits of the count plus 5 for "
        	// more".
        	sNames += getFirstUser().getFirstName() + ", " + getSecondUser().getFirstName() + ", " + "+ " + ( m_zUsers.size() - 2 ) + " more";
        	sRet = new SpannableString( sNames + " " + m_sText );
            int nFirstNameEnd = getFirstUser().getFirstName().length();
    		sRet.setSpan( new TextAppearanceSpan( context, R.style.NotificationTabUserStyle ), 0, nFirstNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
    		sRet.setSpan( new CustomTypefaceSpan( "", LookbookApplication.getInstance().getLBTypefaceBold() ), 0, nFirstNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        int nSecondNameStart = nFirstNameEnd + ", ".length();
	        int nSecondNameEnd = nSecondNameStart + getSecondUser().getFirstName().length();
	        sRet.setSpan( new TextAppearanceSpan( context, R.style.NotificationTabUserStyle ), nSecondNameStart, nSecondNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        sRet.setSpan( new CustomTypefaceSpan( "", LookbookApplication.getInstance().getLBTypefaceBold() ), nSecondNameStart, nSecondNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        int nThirdNameStart = nSecondNameEnd + ", ".length();
	        int nThirdNameEnd = nThirdNameStart + "+ ".length() + ( String.valueOf( m_zUsers.size() - 2 ).length() + " more".length() );
	        sRet.setSpan( new TextAppearanceSpan( context, R.style.NotificationTabUserStyle ), nThirdNameStart, nThirdNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
	        sRet.setSpan( new CustomTypefaceSpan( "", LookbookApplication.getInstance().getLBTypefaceBold() ), nThirdNameStart, nThirdNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        else {
        	// With no users the notification text itself is dropped and no spans are set.
        	sRet = new SpannableString( "" );
        	return sRet;
        }
        
        // sRet.length() minus the text length is where the text starts, i.e. names plus one space;
        // the offset takes the text to begin with the hype phrase and one character after it, e.g.
        // text start 4 and a 10-character phrase put the title at 15 and style it to the end.
        if ( m_sText.contains( Utilities.getStringFromResource( R.string.notifications_text_look_hype ) ) ) {
			int nLookTitleStart = sRet.length() - m_sText.length() + Utilities.getStringFromResource( R.string.notifications_text_look_hype ).length() + 1;
			sRet.setSpan( new TextAppearanceSpan( context, R.style.NotificationTabUserStyle ), nLookTitleStart, sRet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE ); 
	        sRet.setSpan( new CustomTypefaceSpan( "", LookbookApplication.getInstance().getLBTypefaceBold() ), nLookTitleStart, sRet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        return sRet;
    }
	public LBLook getLook() { return m_look; }
	/**
	 * Returns null when there are no users, while getSecondUser has no such check and throws
	 * unless there are at least two.
	 */
	public LBUser getFirstUser() { return ( m_zUsers.size() == 0 ? null : m_zUsers.get( 0 ) ); }
	public LBUser getSecondUser() { return m_zUsers.get( 1 ); }

}
