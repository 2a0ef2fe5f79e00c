/*
 * Turns one JSON comment into an object that can only be read, and orders comments by creation
 * date. convertFromJSON is the only way to build one: it needs a non-null user entry, reads ID,
 * body, raw date text and love flag, then tries to parse the date. The raw text is kept even when
 * parsing fails, and compareTo looks only at the parsed date.
 */
package com.beltafen.lookbook.model;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * LBComment.java
 * 
 * Holds and manages data pertaining to a single comment.
 */
public class LBComment implements Comparable<LBComment>
{
	private LBUser m_user;
	private int m_nID;
	private String m_sBody;
	/**
	 * Raw date text exactly as received.
	 */
	private String m_sCreatedAt;
	/**
	 * Parsed form of m_sCreatedAt; null when parsing failed.
	 */
	private Date m_dateCreatedAt;
	private boolean m_bHasLove;

	public static LBComment convertFromJSON(JSONObject jsonData)
	{
		LBComment comment = null;
		try
		{
			final String sUser = Utilities.getStringFromResource(R.string.comment_key_user);

			// Without a user object the method returns null instead of a partly filled comment.
			if (jsonData.has(sUser) && jsonData.isNull(sUser) == false)
			{
				comment = new LBComment();
				comment.m_user = new LBUser(jsonData.getJSONObject(sUser));
				// The ID arrives as text; Integer.valueOf throws NumberFormatException on
				// non-numeric text, and this method does not catch that.
				comment.m_nID = Integer.valueOf(Utilities.getStringFromJSONObj(jsonData, R.string.comment_key_id));
				comment.m_sBody = Utilities.getStringFromJSONObj(jsonData, R.string.comment_key_body);
				comment.m_sCreatedAt = Utilities.getStringFromJSONObj(jsonData, R.string.comment_key_created_at);
				comment.m_bHasLove = Utilities.getBoolFromJSONObj(jsonData, R.string.comment_key_has_love);
			}

			if (comment != null)
			{
				Date date = null;
				try
				{
					date = Utilities.parseDateFromString(comment.m_sCreatedAt);
				}

				catch (ParseException e)
				{
					e.printStackTrace();
				}

				// On a parse failure the comment is still returned, with a null date that
				// compareTo sorts last.
				if (date != null)
				{
					comment.m_dateCreatedAt = date;
				}
			}
		}

		catch (JSONException e)
		{
			e.printStackTrace();
			// Any JSON failure throws away the partly filled comment, so callers see null.
			comment = null;
		}

		return comment;
	}

	public int getID()
	{
		return m_nID;
	}

	public String getBody()
	{
		return m_sBody;
	}

	public String getCreatedAt()
	{
		return m_sCreatedAt;
	}

	public Date getDateCreated()
	{
		return m_dateCreatedAt;
	}

	public LBUser getUser()
	{
		return m_user;
	}

	public boolean hasLove()
	{
		return m_bHasLove;
	}

	/**
	 * Arguments are reversed, so sorting puts the newest comments first. Comments without a
	 * creation date go last.
	 */
	@Override
	public int compareTo(LBComment commentCompare)
	{
		Date dateCompare = commentCompare.getDateCreated();
		// Worked case: this comment undated and the other dated gives 1 - 0 = 1, so this one sorts
		// after; both undated gives 1 - 1 = 0.
		if (dateCompare == null || m_dateCreatedAt == null)
			return (m_dateCreatedAt == null ? 1 : 0) - (dateCompare == null ? 1 : 0);
		// If the other comment is newer, the result is positive and this one sorts after it.
		return dateCompare.compareTo(m_dateCreatedAt);
	}
}
