// Stand-in for Facebook SDK 3.x GraphObject (the app builds without the SDK): a Graph API object backed by a JSONObject.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    /** The raw JSON value (String, Number, JSONObject, JSONArray...) or null. */
    Object getProperty(String name);

    void setProperty(String name, Object value);

    JSONObject getInnerJSONObject();
}
