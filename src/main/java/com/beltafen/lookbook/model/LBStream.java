/*
 * Builds a named stream from JSON with an optional list of background image URLs.
 */
package com.beltafen.lookbook.model;

import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBStream {

	private String m_sName;
	private ArrayList<String> m_szBackgroundURLs = new ArrayList<String>();

	public LBStream( JSONObject jsonObj ) {
		try {
			m_sName = Utilities.getStringFromJSONObj( jsonObj, R.string.streams_param_name );
			String sKey = Utilities.getStringFromResource( R.string.streams_param_backgrounds );
			// When the key is absent the list stays empty; getBackgroundURLs returns this same
			// list, and a failed entry keeps the URLs read before it.
			if ( jsonObj.has( sKey ) ) {
				JSONArray jzURLs = jsonObj.getJSONArray( sKey );
				for ( int i = 0; i < jzURLs.length(); i++ ) {
					String sURL = jzURLs.getString( i );
					m_szBackgroundURLs.add( sURL );
				}
			}
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
	}

	public String getName() { return m_sName; }
	public ArrayList<String> getBackgroundURLs() { return m_szBackgroundURLs; }

}
