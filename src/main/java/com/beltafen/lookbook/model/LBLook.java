/*
 * Builds a look from a JSON object, taking photo URLs either from a nested photos object (small,
 * medium, large) or from a single photo URL field, plus counts, title, author, items, colors,
 * comments and size. Items, colors and comments stay as JSON arrays. getItemsAsList and
 * getCommentsAsList turn them into LBItem and LBComment lists anew on each call, and setItems and
 * setColors rebuild the arrays from lists. The hype count changes only in memory through hypeLook
 * and unhypeLook. Equality and hashing use the ID alone.
 */
package com.beltafen.lookbook.model;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLook {

    private String       m_sPhotoSmallURL;
    private String       m_sPhotoMediumURL;
    private String       m_sPhotoLargeURL;
    private String       m_sPhotoURL;
    /**
     * Stays -1 for looks made with the empty constructor, or when parsing fails before the ID is
     * read.
     */
    private int          m_nID = -1;
    private String       m_sCommentsCount;
    private String       m_sTitle;
    private int 		 m_nHypesCount;
    private String       m_sCreatedAt;
    private LBUser       m_user;
    private int          m_nLovesCount;
    private JSONArray    m_zItems;
    private int          m_nItemsCount;
    private JSONArray    m_zColors;
    private JSONArray    m_zComments;
    private String       m_sDescription;
    /**
     * Never read from JSON; only setAsOwnLook turns it on.
     */
    private boolean      m_bIsOwnLook = false;
    private int          m_nWidth;
    private int          m_nHeight;

    /**
     * Leaves every field at its default, so getItemsAsList and getCommentsAsList expect setItems
     * or a filled comments array before they are called.
     */
    public LBLook() { }
    public LBLook( JSONObject jsonObj ) {
        // One try covers the whole parse, so a JSONException stops at that step and leaves every
        // later field at its default; the exception is printed, not thrown, and the caller gets a
        // partly filled look.
        try {
            // The photos object wins over the single URL, so only one of the two photo forms is
            // ever stored and the other getters return null.
            if ( jsonObj.has( Utilities.getStringFromResource( R.string.look_param_photos_key ) ) ) {
                JSONObject jsonPhotos = jsonObj.getJSONObject( Utilities.getStringFromResource( R.string.look_param_photos_key ) );
                m_sPhotoSmallURL = Utilities.getStringFromJSONObj( jsonPhotos, R.string.look_param_photos_small );
                m_sPhotoMediumURL = Utilities.getStringFromJSONObj( jsonPhotos, R.string.look_param_photos_medium );
                m_sPhotoLargeURL = Utilities.getStringFromJSONObj( jsonPhotos, R.string.look_param_photos_large );
            }
            else if ( jsonObj.has( Utilities.getStringFromResource( R.string.look_param_photo_url ) ) ) {
                m_sPhotoURL = Utilities.getStringFromJSONObj( jsonObj, R.string.look_param_photo_url );
            }
            m_nID = Utilities.getIntFromJSONObj( jsonObj, R.string.look_param_id );
            m_sCommentsCount = Utilities.getStringFromJSONObj( jsonObj, R.string.look_param_comments_count );
            m_sTitle = Utilities.getStringFromJSONObj( jsonObj, R.string.look_param_title );
            m_nHypesCount = Utilities.getIntFromJSONObj( jsonObj, R.string.look_param_hypes_count );
            m_sCreatedAt = Utilities.getStringFromJSONObj( jsonObj, R.string.look_param_created_at );
            // Without the user key m_user stays null, and getByLine reads it without a check, so
            // by lines need a look that came with a user.
            if ( jsonObj.has( Utilities.getStringFromResource( R.string.user_key ) ) ) {
                m_user = new LBUser( jsonObj.getJSONObject( Utilities.getStringFromResource( R.string.user_key ) ) );
            }
            m_nLovesCount = Utilities.getIntFromJSONObj( jsonObj, R.string.look_param_loves_count );
            m_zItems = Utilities.getArrayFromJSONObj( jsonObj, R.string.look_param_items );
            m_zColors = Utilities.getArrayFromJSONObj( jsonObj, R.string.look_param_colors );
            m_zComments = Utilities.getArrayFromJSONObj( jsonObj, R.string.look_param_comments );
            m_sDescription = Utilities.getStringFromJSONObj( jsonObj, R.string.look_param_description );
            m_nWidth = Utilities.getIntFromJSONObj( jsonObj, R.string.look_param_width );
            m_nHeight = Utilities.getIntFromJSONObj( jsonObj, R.string.look_param_height );
            m_nItemsCount = Utilities.getIntFromJSONObj( jsonObj, R.string.look_param_items_count );
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public void setPhotoSmallURL( String sPhotoSmallURL ) { m_sPhotoSmallURL = sPhotoSmallURL; }
    public void setPhotoMediumURL( String sPhotoMedURL ) { m_sPhotoMediumURL = sPhotoMedURL; }
    public void setPhotoLargeURL( String sPhotoLargeURL ) { m_sPhotoLargeURL = sPhotoLargeURL; }
    public void setID( int nID ) { m_nID = nID; }
    public void setCommentsCount( String sCommentsCount ) { m_sCommentsCount = sCommentsCount; }
    public void setTitle( String sTitle ) { m_sTitle = sTitle; }
    public void setHypesCount( int nHypesCount ) { m_nHypesCount = nHypesCount; }
    public void setCreatedAt( String sCreatedAt ) { m_sCreatedAt = sCreatedAt; }
    public void setUser( LBUser user ) { m_user = user; }
    public void setLovesCount( int nLovesCount ) { m_nLovesCount = nLovesCount; }
    public void setDescription( String sDescription ) { m_sDescription = sDescription; }
    /**
     * The array is replaced even for null input, which leaves it empty; each item is stored as its
     * toJSONObject form so getItemsAsList can rebuild it, and m_nItemsCount is not updated.
     */
    public void setItems( ArrayList<LBItem> zItems ) {
        m_zItems = new JSONArray();
        if ( zItems == null )
            return;
        for ( int i = 0; i < zItems.size(); i++ ) {
            LBItem item = zItems.get( i );
            m_zItems.put( item.toJSONObject() );
        }
    }
    /**
     * Each entry must be non-null with at least one character, since its first character is cut
     * off, e.g. "#ff0000" is stored as "ff0000"; null input leaves an empty array.
     */
    public void setColors( ArrayList<String> szColors ) {
        m_zColors = new JSONArray();
        if ( szColors == null )
            return;
        for ( int i = 0; i < szColors.size(); i++ ) {
            String sColor = szColors.get( i );
            m_zColors.put( sColor.substring( 1, sColor.length() ) ); // remove hash
        }
    }

    public String getPhotoSmallURL() { return m_sPhotoSmallURL; }
    public String getPhotoMediumURL() { return m_sPhotoMediumURL; }
    public String getPhotoLargeURL() { return m_sPhotoLargeURL; }
    public String getPhotoURL() { return m_sPhotoURL; }
    public int getID() { return m_nID; }
    public String getCommentsCount() { return m_sCommentsCount; }
    public String getTitle() { return m_sTitle; }
    public int getNumHypes() { return m_nHypesCount; }
    public String getCreatedAt() { return m_sCreatedAt; }
    public LBUser getUser() { return m_user; }
    public int getLovesCount() { return m_nLovesCount; }
    public JSONArray getItems() { return m_zItems; }
    /**
     * A JSONException on one entry ends the loop, and the items converted before it are still
     * returned.
     */
    public ArrayList<LBItem> getItemsAsList() {
    	ArrayList<LBItem> zItemList = new ArrayList<LBItem>();
    	try {
    		JSONArray zItems = getItems();
    		for ( int i = 0; i < zItems.length(); i++  ) {
    			LBItem item = new LBItem( zItems.getJSONObject( i ) );
    			zItemList.add( item );
    		}
    	} catch ( JSONException e ) {
    		e.printStackTrace();
    	}
    	return zItemList;
    }
    /**
     * Read from its own JSON field, so it can differ from the length of the items array.
     */
    public int getItemsCount() { return m_nItemsCount; }
    public JSONArray getColors() { return m_zColors; }
    public JSONArray getComments() { return m_zComments; }
    /**
     * Entries that convertFromJSON turns into null are skipped, and the list is sorted by
     * LBComment's natural order even when a JSONException cut the loop short.
     */
    public ArrayList<LBComment> getCommentsAsList() {
        ArrayList<LBComment> zComments = new ArrayList<LBComment>();
        try {
            for ( int i = 0; i < m_zComments.length(); i++ ) {
                LBComment comment = LBComment.convertFromJSON( m_zComments.getJSONObject( i ) );
                if ( comment != null )
                    zComments.add( comment );
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
        Collections.sort( zComments );
        return zComments;
    }
    public String getDescription() { return m_sDescription; }
    /**
     * Uses the first name when the username is null or equals the null string resource, then
     * appends a space and the user's own by line, e.g. username "ann" and user by line "in Oslo"
     * give "by ann in Oslo".
     */
    public String getByLine() {
        String sByLine = "by ";
        LBUser user = getUser();
        String sUsername = user.getUsername();
        if ( sUsername == null || sUsername.equals( Utilities.getStringFromResource( R.string.null_string ) ) )
            sByLine += user.getFirstName();
        else sByLine += sUsername;
        return sByLine + " " + user.getByLine();
    }

    /**
     * Pre-increment returns the new value, e.g. 3 becomes 4 and 4 is returned; neither this nor
     * unhypeLook has a bound or sends anything to a server.
     */
    public int hypeLook() { return ++m_nHypesCount; }
    public int unhypeLook() { return --m_nHypesCount; }
    public void setAsOwnLook() { m_bIsOwnLook = true; }
    public boolean isOwnLook() { return m_bIsOwnLook; }
    public int getWidth() { return m_nWidth; }
    public int getHeight() { return m_nHeight; }

    /**
     * Equality is by ID alone, so two looks that both kept the default ID of -1 compare equal.
     * hashCode is by ID too, to match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass() || !( o instanceof LBLook )) {
            return false;
        }

        LBLook look = (LBLook) o;
        return m_nID == look.getID();
    }

    @Override
    public int hashCode() {
        return m_nID;
    }

}
