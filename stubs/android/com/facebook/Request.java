// Stand-in for Facebook SDK 3.x Request (the SDK can't reach Facebook here): "me" answers with the test account set by the facebook.* system properties.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final String graphPath;
    private final GraphUserCallback callback;
    private Bundle parameters = new Bundle();

    private Request(Session session, String graphPath, GraphUserCallback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, "me", callback);
    }

    public final Session getSession() {
        return session;
    }

    public final String getGraphPath() {
        return graphPath;
    }

    /** The request's parameters (the Bundle itself; "fields" limits the returned fields). */
    public final Bundle getParameters() {
        return parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    /** Answers later on the main thread: the profile when the session is open, else null. */
    public final void executeAsync() {
        // The SDK sends this request to the Graph API. This stub only checks for an open session
        // with a token and answers on the main looper from profile. It also returns nothing, where
        // the SDK's executeAsync returns a RequestAsyncTask.
        final boolean authorized = session != null && session.isOpened() && session.getAccessToken() != null;
        final String fields = parameters.getString("fields");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphUser user = authorized ? new User(profile(fields)) : null;
                Response response = new Response(Request.this, user, authorized ? null
                        : "An active access token must be used to query information about the current user.");
                if (callback != null) callback.onCompleted(user, response);
            }
        });
    }

    /** The test account: system properties facebook.id, first_name, last_name, email, gender, username, birthday, age_min. */
    static JSONObject profile(String fields) {
        // Fields come from facebook.* system properties with fixed defaults rather than from
        // Facebook, and age_range holds only min.
        String first = Session.setting("first_name", "Fay");
        String last = Session.setting("last_name", "Book");
        JSONObject o = new JSONObject();
        try {
            o.put("id", Session.userId());
            o.put("name", first + " " + last);
            o.put("first_name", first);
            o.put("last_name", last);
            o.put("username", Session.setting("username", (first + "." + last).toLowerCase(Locale.US)));
            o.put("email", Session.setting("email", "fay@example.com"));
            o.put("gender", Session.setting("gender", "female"));
            o.put("birthday", Session.setting("birthday", "01/01/1990"));
            o.put("age_range", new JSONObject().put("min", Integer.parseInt(Session.setting("age_min", "21"))));
            if (fields != null && fields.trim().length() > 0) {
                List<String> wanted = Arrays.asList(fields.replace(" ", "").split(","));
                List<String> keys = new ArrayList<String>();
                for (Iterator<String> it = o.keys(); it.hasNext(); ) keys.add(it.next());
                for (String key : keys) if (!key.equals("id") && !wanted.contains(key)) o.remove(key);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static class User implements GraphUser {
        private final JSONObject json;

        User(JSONObject json) {
            this.json = json;
        }

        @Override
        public Object getProperty(String name) {
            return json.opt(name);
        }

        @Override
        public void setProperty(String name, Object value) {
            try {
                json.putOpt(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return json;
        }

        @Override
        public String getId() {
            return json.optString("id", null);
        }

        @Override
        public String getName() {
            return json.optString("name", null);
        }

        @Override
        public String getFirstName() {
            return json.optString("first_name", null);
        }

        @Override
        public String getLastName() {
            return json.optString("last_name", null);
        }

        @Override
        public String getUsername() {
            return json.optString("username", null);
        }

        @Override
        public String getBirthday() {
            return json.optString("birthday", null);
        }

        @Override
        public String toString() {
            return "GraphObject{graphObjectClass=GraphUser, state=" + json + "}";
        }
    }
}
