/*
 * Holds one user's profile, built from a server JSON object, together with a merged map of every
 * key that has been received. setUserData is the single path for parsed data. It first merges the
 * incoming keys into the stored JSON representation, then reads each field through the Utilities
 * helpers, keyed by string resources, with a few optional keys handled specially. The fanned-user
 * and hyped-look ID lists are never cleared here, so repeated calls add to the IDs already held;
 * local fan, unfan and hype methods also edit those lists. Getters return the fields directly,
 * including the live lists and the comment array.
 */
package com.beltafen.lookbook.model;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are mutable. setUserData can be called again on the same object to refresh it, and the
 * local edit methods change fields without touching the stored JSON representation.
 */
public class LBUser
{
    /**
     * Union of every key received through setUserData, built by updateJSONObj; a later call
     * overwrites keys with the same name and keeps the rest. It stays null until the first
     * setUserData call reaches updateJSONObj.
     */
    protected JSONObject                m_jsonObjRep;
    protected boolean                   m_bIsAdmin = false;
	protected String 					m_sUserID;
	protected String 					m_sFirstName;
	protected String 					m_sLastName;
	protected String 					m_sUsername;
	protected String 					m_sName;
	protected String 					m_sByline;
	protected String    				m_sUserPhotoURL;
	protected String 					m_sBirthday;
	protected String 					m_sOccupation;
	protected String 					m_sLocation;
	protected String 					m_sGender;
	protected boolean					m_bHideAge;
	protected int 						m_nCountryID;
	protected String 					m_sBlogURL;
	protected String 					m_sWebsiteURL;
	protected String 					m_sAbout;
	protected int 						m_nFansCount;
	protected int 						m_nFannedCount;
	protected int 						m_nLooksCount;
	protected int 						m_nHypedLooksCount;
	protected int 						m_nLovesLooksCount;
	protected int 						m_nLovedCount;
	protected int 						m_nKarmaCount;
	protected int 						m_nCollectionsCount;
	protected JSONArray 				m_zComments;
    /**
     * User IDs this user is a fan of, held as integers. addFannedUserIDs fills it from JSON, and
     * fanUser and unfanUser edit it by parsing string IDs.
     */
    protected ArrayList<Integer>        m_nzFannedUserIDs = new ArrayList<Integer>();
    /**
     * IDs of looks this user has hyped; addHypedLookIDs fills it from JSON, and addHypedLook and
     * removeHypedLook edit it.
     */
    protected ArrayList<Integer>        m_nzHypedLookIDs = new ArrayList<Integer>();
	protected int 						m_nKarmaGain;
	protected String 					m_sCreatedAt;
	protected String 					m_sLastLookAt;
	protected String 					m_sLatestLookURL;
	protected String 					m_sInstagram;
	/**
	 * Preview entries copied from the look previews array.
	 */
	protected ArrayList<String> 		m_szLookPreviews = new ArrayList<String>();

    /**
     * One connection flag and four auto-post preferences exist for each of Facebook, Twitter and
     * Tumblr, all read from the profile JSON; only the connection flags have setters.
     */
    protected boolean                   m_bIsConnectedToFacebook = false;
    protected boolean                   m_bAutoPostLooksToFacebook = false;
    protected boolean                   m_bAutoPostCommentsToFacebook = false;
    protected boolean                   m_bAutoPostHypesToFacebook = false;
    protected boolean                   m_bAutoPostFansToFacebook = false;

    protected boolean                   m_bIsConnectedToTwitter = false;
    protected boolean                   m_bAutoPostLooksToTwitter = false;
    protected boolean                   m_bAutoPostCommentsToTwitter = false;
    protected boolean                   m_bAutoPostHypesToTwitter = false;
    protected boolean                   m_bAutoPostFansToTwitter = false;

    protected boolean                   m_bIsConnectedToTumblr = false;
    protected boolean                   m_bAutoPostLooksToTumblr = false;
    protected boolean                   m_bAutoPostCommentsToTumblr = false;
    protected boolean                   m_bAutoPostHypesToTumblr = false;
    protected boolean                   m_bAutoPostFansToTumblr = false;
	
	
    /**
     * Any JSONException from parsing is printed and swallowed, so a malformed object yields a
     * partly filled user. Fields set before the failing read keep their values, and the rest stay
     * at their defaults.
     */
    public LBUser( JSONObject jsonObj )
    {
        try
        {
            setUserData( jsonObj );
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public void setUserData( JSONObject jsonObj ) throws JSONException
    {
        // Merging happens before any field is read, so getJSONObj already holds the new keys even
        // if a later read throws.
        updateJSONObj( jsonObj );
        m_bIsAdmin = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_is_admin );
        m_sUserID = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_id );
        m_sFirstName = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_first_name );
        m_sLastName = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_last_name );
        m_sUsername = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_username );
        m_sName = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_name );
        m_sByline = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_byline );
        m_sUserPhotoURL = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_photo );
        m_sBirthday = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_birthday );
        m_sOccupation = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_occupation );
        m_sLocation = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_location );
        m_sGender = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_gender );
        m_bHideAge = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_hide_age );
        m_nCountryID = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_country_id );
        m_sBlogURL = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_blog );
        m_sWebsiteURL = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_website );
        m_nFansCount = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_fans_count );
        m_nFannedCount = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_fanned_count );
        m_nLooksCount = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_looks_count );
        m_nHypedLooksCount = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_hyped_looks_count );
        m_nLovesLooksCount = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_loves_count );
        m_nLovedCount = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_loved_looks_count );
        m_nKarmaCount = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_karma_count );
        m_nCollectionsCount = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_collections_count );
        // This is the array that addComment appends to and getCommentsAsList converts.
        m_zComments = Utilities.getArrayFromJSONObj( jsonObj, R.string.user_param_comments );
        m_sCreatedAt = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_created_at );
        m_sLastLookAt = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_last_look_at );
        m_sLatestLookURL = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_latest_look_photo_url );
        m_sInstagram = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_instagram );
        // Unlike the look previews below, the ID lists are not cleared first. Calling setUserData
        // again therefore adds to the IDs already held, including any added locally by fanUser or
        // addHypedLook.
        addFannedUserIDs( jsonObj );
        addHypedLookIDs( jsonObj );
        m_nKarmaGain = Utilities.getIntFromJSONObj( jsonObj, R.string.user_param_karma_gain );
        m_bIsConnectedToFacebook = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_is_linked_with_facebook );
        m_bAutoPostLooksToFacebook = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_looks_to_facebook );
        m_bAutoPostCommentsToFacebook = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_comments_to_facebook );
        m_bAutoPostHypesToFacebook = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_hypes_to_facebook );
        m_bAutoPostFansToFacebook = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_fan_to_facebook );
        m_bIsConnectedToTwitter = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_is_linked_with_twitter );
        m_bAutoPostLooksToTwitter = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_looks_to_twitter );
        m_bAutoPostCommentsToTwitter = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_comments_to_twitter );
        m_bAutoPostHypesToTwitter = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_hypes_to_twitter );
        m_bAutoPostFansToTwitter = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_fan_to_twitter );
        m_bIsConnectedToTumblr = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_is_linked_with_tumblr );
        m_bAutoPostLooksToTumblr = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_looks_to_tumblr );
        m_bAutoPostCommentsToTumblr = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_comments_to_tumblr);
        m_bAutoPostHypesToTumblr = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_hypes_to_tumblr);
        m_bAutoPostFansToTumblr = Utilities.getBoolFromJSONObj( jsonObj, R.string.user_param_autopost_fan_to_tumblr );

        // The byline_str and location_str values override the plain byline and location only when
        // they are non-empty. For example, a byline of A with an empty byline_str keeps A, while a
        // byline_str of B replaces it with B. length() is called on the result directly, so these
        // reads need a non-null string.
        String sByLineStr = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_byline_str );
        if ( sByLineStr.length() > 0)
        {
            m_sByline = sByLineStr;
        }

        String sLocStr = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_location_str );
        if ( sLocStr.length() > 0)
        {
            m_sLocation = sLocStr;
        }

        String sKey = Utilities.getStringFromResource( R.string.user_param_look_previews );
        // The look previews key is optional. When it is absent, the preview list is left as it is.
        // Each call replaces the list with the entries of the array.
        if ( jsonObj.has( sKey ) )
        {
            // getJSONArray throws JSONException when the key holds something other than an array.
            // That leaves the previews untouched and stops setUserData before m_sAbout is read.
            JSONArray jzLookPreviews = jsonObj.getJSONArray( sKey );
            m_szLookPreviews.clear();
            for (int i = 0; i < jzLookPreviews.length(); i++)
            {
                String sLookPreview = jzLookPreviews.getString( i );
                m_szLookPreviews.add( sLookPreview );
            }
        }

        m_sAbout = Utilities.getStringFromJSONObj( jsonObj, R.string.user_param_about );
    }

    /**
     * Returns the merged representation itself, so changes made through it alter this user's
     * stored state. Local setters such as setUserPhotoURL, setUserID and fanUser are not reflected
     * in it.
     */
    public JSONObject getJSONObj()
    {
        return m_jsonObjRep;
    }

    // Copies every key of jsonObj into the stored representation, creating it on first use
    private void updateJSONObj( JSONObject jsonObj ) throws JSONException
    {
        if ( m_jsonObjRep == null )
        {
            m_jsonObjRep = new JSONObject();
        }

        // For example, a first call with keys a=1 and b=2 followed by one with b=3 leaves a=1 and
        // b=3. Keys missing from the newer object are never removed.
        Iterator<?> keys = jsonObj.keys();
        while ( keys.hasNext() )
        {
            // keys() is typed as a wildcard iterator, so each key is cast to String before the
            // lookup.
            String sKey = (String) keys.next();
            Object o = jsonObj.get( sKey );
            m_jsonObjRep.put( sKey, o );
        }
    }

    public boolean isAdmin()
    {
        return m_bIsAdmin;
    }
	
	public String getLastName()
	{
		return m_sLastName;
	}
	
	public String getUserID()
	{
		return m_sUserID;
	}
	
	public String getFirstName()
	{
		return m_sFirstName;
	}
	
	public String getUsername()
	{
		return m_sUsername;
	}
	
	public String getName()
	{
		return m_sName;
	}
	
	public String getByLine()
	{
		return m_sByline;
	}
	
	public String getUserPhotoURL()
	{
		return m_sUserPhotoURL;
	}

    public void setUserPhotoURL( String sUserPhotoURL )
    {
        m_sUserPhotoURL = sUserPhotoURL;
    }

	
	public String getBirthday()
	{
		return m_sBirthday;
	}
	
	public String getOccupation()
	{
		return m_sOccupation;
	}
	
	public String getLocation()
	{
		return m_sLocation;
	}
	
	public String getGender()
	{
		return m_sGender;
	}
	
	public boolean isHidingAge()
	{
		return m_bHideAge;
	}
	
	public int getCountryID()
	{
		return m_nCountryID;
	}
	
	public String getBlogURL()
	{
		return m_sBlogURL;
	}
	
	public String getWebsiteURL()
	{
		return m_sWebsiteURL;
	}
	
	public String getAbout()
	{
		return m_sAbout;
	}
	
	public int getFansCount()
	{
		return m_nFansCount;
	}
	
	public int getFannedCount()
	{
		return m_nFannedCount;
	}
	
	public int getLooksCount()
	{
		return m_nLooksCount;
	}
	
	public int getHypedLooksCount()
	{
		return m_nHypedLooksCount;
	}
	
	public int getLovesLooksCount()
	{
		return m_nLovesLooksCount;
	}
	
	public int getLovedCount()
	{
		return m_nLovedCount;
	}
	
	public int getKarmaCount()
	{
		return m_nKarmaCount;
	}
	
	public int getCollectionsCount()
	{
		return m_nCollectionsCount;
	}
	
	public JSONArray getComments()
	{
		return m_zComments;
	}

    /**
     * Converts each stored comment through LBComment.convertFromJSON and skips any that come back
     * null. It returns them sorted by LBComment's natural ordering, which Collections.sort needs
     * LBComment to provide.
     */
    public ArrayList<LBComment> getCommentsAsList()
    {
        ArrayList<LBComment> zComments = new ArrayList<LBComment>();

        // A JSONException at index i ends the loop there: comments before i are still returned,
        // later ones are dropped, and the error is only printed.
        try
        {
            for (int i = 0; i < m_zComments.length(); i++)
            {
                JSONObject jsonObj = m_zComments.getJSONObject( i );
                LBComment comment = LBComment.convertFromJSON( jsonObj );
                if ( comment != null )
                {
                    zComments.add( comment );
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        Collections.sort( zComments );

        return zComments;
    }

    /**
     * Returns the live list, so a caller that modifies it changes this user's fan state directly.
     */
    public ArrayList<Integer> getFannedUserIDs()
    {
        return m_nzFannedUserIDs;
    }

    public ArrayList<Integer> getHypedLookIDs()
    {
        return m_nzHypedLookIDs;
    }

    /**
     * Appends to the same array that getComments returns, so the new comment shows up in the next
     * getCommentsAsList result.
     */
    public void addComment( JSONObject jsonComment ) throws JSONException
    {
        m_zComments.put( jsonComment );
    }

    /**
     * Can also be called on its own with any object that carries the fanned user IDs key. When the
     * key is absent, the list is left unchanged.
     */
    public void addFannedUserIDs( JSONObject jsonObj ) throws JSONException
    {
        String sKey = Utilities.getStringFromResource( R.string.user_param_fanned_user_ids );
        if ( jsonObj.has( sKey ) )
        {
            Utilities.addUniqueIDs( jsonObj.getJSONArray( sKey ), m_nzFannedUserIDs );
        }
    }

    /**
     * Null or empty IDs return false. Any other value goes through Integer.parseInt, so a
     * non-numeric ID throws NumberFormatException. The parsed int is boxed, so contains compares
     * by value.
     */
    public boolean hasUserFanned( String sUserID )
    {
        if ( sUserID == null || sUserID.length() == 0 )
        {
            return false;
        }

        return m_nzFannedUserIDs.contains( Integer.parseInt( sUserID ) );
    }

    /**
     * There is no duplicate check. Fanning the same ID twice stores it twice, and a single
     * unfanUser then removes only one copy, so hasUserFanned still returns true.
     */
    public void fanUser( String sUserID )
    {
        m_nzFannedUserIDs.add( Integer.parseInt( sUserID ) );
    }

    public void unfanUser( String sUserID )
    {
        // Integer.valueOf forces the remove(Object) overload; a bare int would pick remove(int
        // index). For example, with the list [7, 3], unfanUser("3") removes the value 3, whereas
        // remove(3) as an index would be out of range.
        m_nzFannedUserIDs.remove( Integer.valueOf( Integer.parseInt( sUserID ) ) );
    }

    public void addHypedLookIDs( JSONObject jsonObj ) throws JSONException
    {
        // Mirrors addFannedUserIDs: when the key is absent the hyped list is left as it is, and
        // nothing held is cleared.
        String sKey = Utilities.getStringFromResource( R.string.user_param_hyped_look_ids );
        if ( jsonObj.has( sKey ) )
        {
            Utilities.addUniqueIDs( jsonObj.getJSONArray( sKey ), m_nzHypedLookIDs );
        }
    }

    /**
     * The int is autoboxed, so contains matches by Integer value rather than by position.
     */
    public boolean hasLookHyped( int nID )
    {
        return m_nzHypedLookIDs.contains( nID );
    }

    /**
     * Like fanUser, this adds without a duplicate check.
     */
    public void addHypedLook( int nID )
    {
        m_nzHypedLookIDs.add( nID );
    }

    public void removeHypedLook( int nID )
    {
        // Boxing selects remove(Object), which removes the first matching value rather than the
        // element at index nID.
        m_nzHypedLookIDs.remove( Integer.valueOf( nID ) );
    }

    /**
     * Changes only the field; getJSONObj still carries the ID from the last setUserData.
     */
    public void setUserID( String sID )
    {
        m_sUserID = sID;
    }

    public int getKarmaGain()
    {
        return m_nKarmaGain;
    }

    public String getCreatedAtString()
    {
        return m_sCreatedAt;
    }

    public String getLastLookAtString()
    {
        return m_sLastLookAt;
    }

    public String getLatestLookURL()
    {
        return m_sLatestLookURL;
    }

    public String getInstagram()
    {
        return m_sInstagram;
    }

    /**
     * Returns the live list that setUserData clears and refills whenever the previews key is
     * present.
     */
    public ArrayList<String> getLookPreviews()
    {
        return m_szLookPreviews;
    }

    public boolean isConnectedToFacebook()
    {
        return m_bIsConnectedToFacebook;
    }

    public boolean autopostLooksToFacebook()
    {
        return m_bAutoPostLooksToFacebook;
    }

    public boolean autopostCommentsToFacebook()
    {
        return m_bAutoPostCommentsToFacebook;
    }

    public boolean autopostHypesToFacebook()
    {
        return m_bAutoPostHypesToFacebook;
    }

    public boolean autopostFansToFacebook()
    {
        return m_bAutoPostFansToFacebook;
    }

    public boolean isConnectedToTwitter()
    {
        return m_bIsConnectedToTwitter;
    }

    public boolean autopostLooksToTwitter()
    {
        return m_bAutoPostLooksToTwitter;
    }

    public boolean autopostCommentsToTwitter()
    {
        return m_bAutoPostCommentsToTwitter;
    }

    public boolean autopostHypesToTwitter()
    {
        return m_bAutoPostHypesToTwitter;
    }

    public boolean autopostFansToTwitter()
    {
        return m_bAutoPostFansToTwitter;
    }

    public boolean isConnectedToTumblr()
    {
        return m_bIsConnectedToTumblr;
    }

    public boolean autopostLooksToTumblr()
    {
        return m_bAutoPostLooksToTumblr;
    }

    public boolean autopostCommentsToTumblr()
    {
        return m_bAutoPostCommentsToTumblr;
    }

    public boolean autopostHypesToTumblr()
    {
        return m_bAutoPostHypesToTumblr;
    }

    public boolean autopostFansToTumblr()
    {
        return m_bAutoPostFansToTumblr;
    }

    /**
     * Sets the flag directly; the JSONObject overloads below derive it from a response instead.
     */
    public void setConnectedToFacebook( boolean bIsConnectedToFacebook )
    {
        m_bIsConnectedToFacebook = bIsConnectedToFacebook;
    }

    public void setConnectedToTwitter( boolean bIsConnectedToTwitter )
    {
        m_bIsConnectedToTwitter = bIsConnectedToTwitter;
    }

    public void setConnectedToTumblr( boolean bIsConnectedToTumblr )
    {
        m_bIsConnectedToTumblr = bIsConnectedToTumblr;
    }

    /**
     * A null object leaves the flag unchanged. Otherwise the flag takes the value that
     * getBoolFromJSONObj reads for the connected key: connected=true sets it true, and
     * connected=false sets it false.
     */
    public void setConnectedToFacebook( JSONObject jsonObj ) throws JSONException
    {
        if ( jsonObj == null )
        {
        }
        else if ( Utilities.getBoolFromJSONObj( jsonObj, R.string.connected_info_connected ) == false )
        {
            m_bIsConnectedToFacebook = false;
        }
        else
        {
            m_bIsConnectedToFacebook = true;
        }
    }

    /**
     * Same rule as the Facebook overload, applied to the Twitter flag.
     */
    public void setConnectedToTwitter( JSONObject jsonObj ) throws JSONException
    {
        if ( jsonObj == null )
        {
        }
        else if ( Utilities.getBoolFromJSONObj( jsonObj, R.string.connected_info_connected ) == false )
        {
            m_bIsConnectedToTwitter = false;
        }
        else
        {
            m_bIsConnectedToTwitter = true;
        }
    }

    /**
     * Same rule as the Facebook overload, applied to the Tumblr flag.
     */
    public void setConnectedToTumblr( JSONObject jsonObj ) throws JSONException
    {
        if ( jsonObj == null )
        {
        }
        else if ( Utilities.getBoolFromJSONObj( jsonObj, R.string.connected_info_connected ) == false )
        {
            m_bIsConnectedToTumblr = false;
        }
        else
        {
            m_bIsConnectedToTumblr = true;
        }
    }

    @Override
    public String toString()
    {
        // Needs m_jsonObjRep to be set, which happens in the first step of setUserData. String
        // concatenation shows a null name as the text null.
        return m_sName + " - " + m_jsonObjRep.toString();
    }
}
