/*
 * Holds one item placed in a look: its X/Y position, name, brand, links and category ID. It is
 * filled from JSON or from a Parcel, and written back out as JSON or to a Parcel. The Skimlinks
 * URL is read only from JSON; neither toJSONObject nor the Parcel pair carries it, so a copy made
 * either way reports hasSkimlinksURL false. After the empty constructor, the setters build an item
 * by hand.
 */
package com.beltafen.lookbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * LBItem.java
 * 
 * Holds and manages (MVC architecture) data pertaining to a single item.
 */
public class LBItem implements Parcelable
{
	/**
	 * Position of the item, stored as whole numbers taken as-is from JSON.
	 */
	private int m_nX;
	private int m_nY;
	private String m_sName;
	private String m_sBrand;
	private String m_sURL;
	private String m_sSkimlinksURL;
	/**
	 * Numeric ID that LBItemCategory turns into a display name.
	 */
	private int m_nCategoryID;

	/**
	 * Leaves both coordinates and the category at 0 and every string at null.
	 */
	public LBItem()
	{
	}

	public LBItem(JSONObject jsonObj)
	{
		// If a read fails partway, fields read before it keep their values and the rest stay at
		// defaults.
		try
		{
			m_nX = Utilities.getIntFromJSONObj(jsonObj, R.string.item_param_x);
			m_nY = Utilities.getIntFromJSONObj(jsonObj, R.string.item_param_y);
			m_sName = Utilities.getStringFromJSONObj(jsonObj, R.string.item_param_name);
			m_sBrand = Utilities.getStringFromJSONObj(jsonObj, R.string.item_param_brand_name);
			m_sURL = Utilities.getStringFromJSONObj(jsonObj, R.string.item_param_url);
			m_sSkimlinksURL = Utilities.getStringFromJSONObj(jsonObj, R.string.item_param_skimlinks_url);
			m_nCategoryID = Utilities.getIntFromJSONObj(jsonObj, R.string.item_param_category_id);
		}

		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getX()
	{
		return m_nX;
	}

	public int getY()
	{
		return m_nY;
	}

	public String getName()
	{
		return m_sName;
	}

	public String getBrand()
	{
		return m_sBrand;
	}

	public String getURL()
	{
		return m_sURL;
	}

	public String getSkimlinksURL()
	{
		return m_sSkimlinksURL;
	}

	public int getCategory()
	{
		return m_nCategoryID;
	}

	/**
	 * A null value and an empty string both count as absent here and in the two URL checks below.
	 */
	public boolean hasBrand()
	{
		return (m_sBrand != null && m_sBrand.length() > 0);
	}

	public boolean hasURL()
	{
		return (m_sURL != null && m_sURL.length() > 0);
	}

	public boolean hasSkimlinksURL()
	{
		return (m_sSkimlinksURL != null && m_sSkimlinksURL.length() > 0);
	}

	public void setX(int x)
	{
		m_nX = x;
	}

	public void setY(int y)
	{
		m_nY = y;
	}

	public void setName(String sName)
	{
		m_sName = sName;
	}

	public void setBrand(String sBrand)
	{
		m_sBrand = sBrand;
	}

	public void setURL(String sURL)
	{
		m_sURL = sURL;
	}

	public void setCategory(int nCategory)
	{
		m_nCategoryID = nCategory;
	}

	/**
	 * Builds a new object on every call; with org.json, putting a null string removes that key, so
	 * unset strings are simply left out.
	 */
	public JSONObject toJSONObject()
	{
		final JSONObject jsonData = new JSONObject();
		try
		{
			jsonData.put(Utilities.getStringFromResource(R.string.item_param_x), m_nX);
			jsonData.put(Utilities.getStringFromResource(R.string.item_param_y), m_nY);
			jsonData.put(Utilities.getStringFromResource(R.string.item_param_name), m_sName);
			jsonData.put(Utilities.getStringFromResource(R.string.item_param_brand_name), m_sBrand);
			jsonData.put(Utilities.getStringFromResource(R.string.item_param_url), m_sURL);
			jsonData.put(Utilities.getStringFromResource(R.string.item_param_category_id), m_nCategoryID);
		}

		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return jsonData;
	}

	/**
	 * 0 tells Android the flattened form holds no file descriptors.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The write order must match the read order in LBItem(Parcel) exactly; reordering one side
	 * shifts every later field.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(m_nX);
		dest.writeInt(m_nY);
		dest.writeString(m_sName);
		dest.writeString(m_sBrand);
		dest.writeString(m_sURL);
		dest.writeInt(m_nCategoryID);
	}

	/**
	 * Android finds this static field by name when it rebuilds items from a Parcel.
	 */
	public static final Parcelable.Creator<LBItem> CREATOR = new Parcelable.Creator<LBItem>()
	{
		public LBItem createFromParcel(Parcel in)
		{
			return new LBItem(in);
		}

		public LBItem[] newArray(int size)
		{
			return new LBItem[size];
		}
	};

	/**
	 * Reads fields in the order writeToParcel wrote them; m_sSkimlinksURL is not written, so it
	 * stays null.
	 */
	public LBItem(Parcel in)
	{
		m_nX = in.readInt();
		m_nY = in.readInt();
		m_sName = in.readString();
		m_sBrand = in.readString();
		m_sURL = in.readString();
		m_nCategoryID = in.readInt();
	}
}
