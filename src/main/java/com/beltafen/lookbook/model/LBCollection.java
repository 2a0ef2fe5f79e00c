/*
 * Builds one collection (ID, name, description and an ordered list of looks) from a JSON object,
 * then lets callers edit that list in place. The constructor reads the plain fields through
 * Utilities using resource-string keys, then turns each element of the optional looks array into
 * an LBLook. The add, insert, remove and lookup methods all work on the same list object that
 * getLooks hands out.
 */
package com.beltafen.lookbook.model;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * LBCollection.java
 * 
 * Holds and manages data pertaining to a single collection.
 */
public class LBCollection
{
	/**
	 * Stays -1 when the JSON carries no readable ID.
	 */
	private int m_nID;
	private String m_sName;
	private String m_sDescription;
	/**
	 * Order follows the JSON array and later insertLook positions; duplicate IDs are not
	 * prevented.
	 */
	private ArrayList<LBLook> m_zLooks;

	public LBCollection(JSONObject jsonObj)
	{
		// Defaults are set before parsing, so a JSONException partway through leaves unread fields
		// at -1 or null and keeps any looks already added.
		m_nID = -1;
		m_sName = null;
		m_sDescription = null;
		m_zLooks = new ArrayList<LBLook>();

		try
		{
			m_nID = Utilities.getIntFromJSONObj(jsonObj, R.string.collection_param_id);
			m_sName = Utilities.getStringFromJSONObj(jsonObj, R.string.collection_param_name);
			m_sDescription = Utilities.getStringFromJSONObj(jsonObj, R.string.collection_param_description);

			// parse the list of looks
			final String sLooks = Utilities.getStringFromResource(R.string.collection_param_looks);
			// A missing looks key is not an error: the list just stays empty.
			if (jsonObj.has(sLooks) == true)
			{
				final JSONArray jzLooks = jsonObj.getJSONArray(sLooks);
				for (int i = 0; i < jzLooks.length(); i++)
				{
					// Each array element is an object that wraps the look under the look_key name,
					// so two getJSONObject steps are needed to reach the look data.
					final LBLook look = new LBLook( jzLooks.getJSONObject(i).getJSONObject(Utilities.getStringFromResource(R.string.look_key)) );
					m_zLooks.add(look);
				}
			}
		}


		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}
	
	public int getID()
	{
		return m_nID;
	}

	public String getName()
	{
		return m_sName;
	}

	public String getDescription()
	{
		return m_sDescription;
	}

	/**
	 * Returns the live list, not a copy, so changes made by the caller change this collection.
	 */
	public ArrayList<LBLook> getLooks()
	{
		return m_zLooks;
	}

	public void addLook(int nID)
	{
		// The new look carries only its ID; its other fields keep whatever the empty LBLook
		// constructor gives them.
		LBLook look = new LBLook();
		look.setID(nID);
		m_zLooks.add(look);
	}

	public void insertLook(int nIndex, LBLook look)
	{
		// nIndex must be between 0 and the current size inclusive, or ArrayList throws
		// IndexOutOfBoundsException.
		m_zLooks.add(nIndex, look);
	}

	/**
	 * Removes only the first look with this ID; if none matches, nothing happens.
	 */
	public void removeLook(int nID)
	{
		int nIndexToRemove = -1;
		for (int i = 0; i < m_zLooks.size(); i++)
		{
			LBLook look = m_zLooks.get(i);
			if (look.getID() == nID)
			{
				nIndexToRemove = i;
				break;
			}
		}

		if (nIndexToRemove >= 0)
		{
			m_zLooks.remove(nIndexToRemove);
		}
	}

	public boolean hasLook(int nID)
	{
		for (LBLook look : m_zLooks)
		{
			if (look.getID() == nID)
			{
				return true;
			}
		}

		return false;
	}

	public boolean hasDescription()
	{
		// A null description and an empty one both count as having none.
		return (m_sDescription != null && m_sDescription.length() > 0);
	}
}
