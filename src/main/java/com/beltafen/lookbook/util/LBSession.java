/*
 * Keeps the app-wide user in one lazily made instance and persists it as JSON in shared prefs.
 * loadSavedUser restores it at start and then refreshes it from the server. setUser and
 * updateUserInfo both end in saveUser, and updateUserInfo also stores the unseen counts and tells
 * the notification listener. Logging out drops the user and, if there is an active Facebook
 * session, closes it in the background. It then wipes cookies and all shared prefs and notifies
 * both listeners. Each listener slot holds a single listener, and setting a new one replaces the
 * old.
 */
package com.beltafen.lookbook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.facebook.Session;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.LBLoginActivity;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.model.LBUser;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBSession {
	
	private static LBSession INSTANCE = null;
	
	/**
	 * Null means logged out; isLoggedIn and checkLogin test only this field.
	 */
	private LBUser m_user = null;
	private boolean m_bLoggedInWithFacebook = false;
	
	private OnLBSessionEndedListener m_listenerLBSessionEnded = null;
	private OnNotificationReceivedListener m_listenerNotificationReceived = null;
	
	public static final int REQ_CODE_LOGIN = 99;
	
	private LBSession() { }
	
	/**
	 * Creates the instance on the first call, and every later call returns that same one, so user
	 * state is shared across the app.
	 */
	public static LBSession getSession() {
		if(INSTANCE == null) {
			INSTANCE = new LBSession();
		}
		return INSTANCE;
	}
	
	public LBUser getUser() {
		return m_user;
	}
	
	/**
	 * Expects the user object nested under the user key, as in both the server reply and the saved
	 * prefs JSON. It replaces any current user before saving.
	 */
	public void setUser(JSONObject jsonObj) throws JSONException {
		JSONObject jsonUser = jsonObj.getJSONObject(Utilities.getStringFromResource(R.string.user_key));
		m_user = new LBUser(jsonUser);
		saveUser();
	}
	
	/**
	 * Unlike setUser, this keeps an existing LBUser and merges the new data into it.
	 */
	public void updateUserInfo(JSONObject jsonObj) throws JSONException {
		JSONObject jsonUser = jsonObj.getJSONObject(Utilities.getStringFromResource(R.string.user_key));
		if(m_user == null) {
			m_user = new LBUser(jsonUser);
		} else {
			m_user.setUserData(jsonUser);
		}
		saveUser();
		
		// Each unseen count in the reply is stored under the key it came in with. The listener
		// gets the string resource id rather than the key text, so it can match on R.string
		// values.
		String sKey = Utilities.getStringFromResource(R.string.unseen_feed_count_key_count);
		if(jsonUser.has(sKey)) {
			Utilities.saveInt(sKey, jsonUser.getInt(sKey));
			notifyListenersNotificationReceived(R.string.unseen_feed_count_key_count);
		}
		sKey = Utilities.getStringFromResource(R.string.unseen_message_threads_count_key);
		if(jsonUser.has(sKey)) {
			Utilities.saveInt(sKey, jsonUser.getInt(sKey));
			notifyListenersNotificationReceived(R.string.unseen_message_threads_count_key);
		}
		sKey = Utilities.getStringFromResource(R.string.unseen_notifications_count_key);
		if(jsonUser.has(sKey)) {
			Utilities.saveInt(sKey, jsonUser.getInt(sKey));
			notifyListenersNotificationReceived(R.string.unseen_notifications_count_key);
		}
	}

	public void loadSavedUser() {
		// Reads and parses the saved JSON off the main thread; onPostExecute sends the refresh
		// request only if a user was restored.
		new AsyncTask<Void,Void,Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				String sSavedUser = Utilities.getStringFromSharedPrefs(Utilities.getStringFromResource(R.string.saved_user_key));
				// Both a missing value and the stored null marker string mean there is no saved
				// user.
				if(sSavedUser != null && !sSavedUser.equals(Utilities.getStringFromResource(R.string.null_string))) {
					try {
						// setUser writes the same JSON back to prefs through saveUser.
						setUser(new JSONObject(sSavedUser));
						
						String sIsLoggedInWithFacebook = Utilities.getStringFromSharedPrefs(Utilities.getStringFromResource(R.string.logged_in_with_facebook_key));
						if(sIsLoggedInWithFacebook.equals(String.valueOf(true))) {
							m_bLoggedInWithFacebook = true;
							// Reopens the Facebook session from its cached token without showing
							// login UI.
							Session.openActiveSessionFromCache(LookbookApplication.getInstance().getApplicationContext());
						}
						
						return true;
					} catch (JSONException e) {
						// Saved data that fails to parse is removed, so the next start does not
						// fail on it again.
						Utilities.removeSharedPref(Utilities.getStringFromResource(R.string.saved_user_key));
						e.printStackTrace();
					}
				}
				return false;
			}
			
			@Override
			protected void onPostExecute(Boolean bResult) {
				if(bResult) {
					// Posts to the user API path with the user id appended and no params; the
					// reply goes through updateUserInfo.
					LBClient.post(Utilities.getStringFromResource(R.string.api_user) + m_user.getUserID(), null, new UpdateUserResponseHandler());
				}
			}
			
		}.execute();
	}
	
	/**
	 * Stores the fanned and hyped id lists inside the saved user JSON, where LBUser reads them
	 * back. Re-saving the Facebook flag keeps it in prefs even if they were cleared in the meantime.
	 */
	public void saveUser() throws JSONException {
		JSONObject jsonSaveData = new JSONObject();
		// Copies the user's JSON by reparsing its string, so the id lists are added to the copy
		// and not to the LBUser's own object.
		JSONObject jsonUser = new JSONObject(m_user.getJSONObj().toString());
		jsonUser.put(Utilities.getStringFromResource(R.string.user_param_fanned_user_ids), new JSONArray(m_user.getFannedUserIDs()));
		jsonUser.put(Utilities.getStringFromResource(R.string.user_param_hyped_look_ids), new JSONArray(m_user.getHypedLookIDs()));
		jsonSaveData.put(Utilities.getStringFromResource(R.string.user_key), jsonUser);
		Utilities.saveString(Utilities.getStringFromResource(R.string.saved_user_key), jsonSaveData.toString());
		if(m_bLoggedInWithFacebook) {
			setAsLoggedInWithFacebook();
		}
	}
	
	/**
	 * A non-null context must be an Activity, since it is cast to start LBLoginActivity for a
	 * result with REQ_CODE_LOGIN; with a null context the method just returns false.
	 */
	public boolean checkLogin(Context context) {
		if(m_user != null)
			return true;
		else {
			if(context != null) {
				Intent intent = new Intent(context, LBLoginActivity.class);
				((Activity)context).startActivityForResult(intent, REQ_CODE_LOGIN);
			}
			return false;
		}
	}
	
	public boolean isLoggedIn() {
		return m_user != null;
	}
	
	public boolean isLoggedInWithFacebook() {
		return m_bLoggedInWithFacebook;
	}
	
	/**
	 * Saves the flag as the string true, which is the form loadSavedUser compares against.
	 */
	public void setAsLoggedInWithFacebook() {
		m_bLoggedInWithFacebook = true;
		Utilities.saveString(Utilities.getStringFromResource(R.string.logged_in_with_facebook_key), String.valueOf(m_bLoggedInWithFacebook));
	}
	
	public boolean isLoggedIntoTwitter() {
		// Both social login flags are read straight from prefs and default to false when absent.
		return LookbookApplication.getInstance().getSharedPrefs().getBoolean(Utilities.getStringFromResource(R.string.twitter_logged_in), false);
	}
	public boolean isLoggedIntoTumblr() {
		return LookbookApplication.getInstance().getSharedPrefs().getBoolean(Utilities.getStringFromResource(R.string.tumblr_logged_in), false);
	}
	
	/**
	 * The user is dropped at once, so a login check right after logout opens the login screen.
	 * With an active Facebook session, the rest of the local state is cleared only after the token
	 * has been closed in the background.
	 */
	public void logout(boolean bFromUserAction) {
		
		if(!bFromUserAction) {
			Utilities.displayMsg("Unauthorized access, session cookie has expired");
		}
		
		m_user = null;
		Session session = Session.getActiveSession();
		if(session != null) {
			disconnectFacebookAccount();
		} else {
			handleLogout();
		}
	}
	
	/**
	 * Clears all shared prefs, including the saved user, the Facebook flag and any Twitter or
	 * Tumblr tokens, so nothing is restored on the next start.
	 */
	private void handleLogout() {
		m_user = null;
		m_bLoggedInWithFacebook = false;
		LBClient.deleteCookies();
		LookbookApplication.getInstance().getSharedPrefs().edit().clear().commit();
		notifyListenersLBSessionEnded();
		// Passes -1 rather than a counter's resource id, because every stored count was wiped
		// along with the prefs.
		notifyListenersNotificationReceived(-1);
	}
	
	public void disconnectFacebookAccount() {
		// Closes and clears the Facebook token off the main thread. handleLogout then runs in
		// onPostExecute on the main thread, where the listeners are called.
		new AsyncTask<Void,Void,Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				Session session = Session.getActiveSession();
				if(session != null) {
					Session.getActiveSession().closeAndClearTokenInformation();
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				if(result == null || !result) {
					Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_close_facebook_session));
				} else {
					handleLogout();
				}
			}
		}.execute();
	}
	
	/**
	 * Needs a logged-in user, since the user object's Twitter flag is cleared after the token,
	 * secret and flag are removed from prefs.
	 */
	public void logoutFromTwitter() {
		 SharedPreferences.Editor e = LookbookApplication.getInstance().getSharedPrefs().edit();
         e.remove(Utilities.getStringFromResource(R.string.twitter_oauth_token));
         e.remove(Utilities.getStringFromResource(R.string.twitter_oauth_secret));
         e.remove(Utilities.getStringFromResource(R.string.twitter_logged_in));
         e.commit();
         LBSession.getSession().getUser().setConnectedToTwitter(false);
	}
	
	/**
	 * Mirrors the Twitter logout for the Tumblr keys and likewise needs a logged-in user.
	 */
	public void logoutFromTumblr() {
		SharedPreferences.Editor e = LookbookApplication.getInstance().getSharedPrefs().edit();
        e.remove(Utilities.getStringFromResource(R.string.tumblr_oauth_token));
        e.remove(Utilities.getStringFromResource(R.string.tumblr_oauth_secret));
        e.remove(Utilities.getStringFromResource(R.string.tumblr_logged_in));
        e.commit();
        LBSession.getSession().getUser().setConnectedToTumblr(false);
	}
	
	public void setOnLBSessionEndedListener(OnLBSessionEndedListener listener) {
		m_listenerLBSessionEnded = listener;
	}
	
	public void notifyListenersLBSessionEnded() {
		if(m_listenerLBSessionEnded != null) {
			m_listenerLBSessionEnded.onLBSessionEnded();
		}
	}
	
	public void setOnNotificationReceivedListener(OnNotificationReceivedListener listener) {
		m_listenerNotificationReceived = listener;
	}
	
	public void notifyListenersNotificationReceived(int nKey) {
		if(m_listenerNotificationReceived != null) {
			m_listenerNotificationReceived.onNotificationReceived(nKey);
		}
	}

	
	/**
	 * Handles the refresh posted by loadSavedUser. Failures are ignored, so the restored user
	 * stays as it was saved.
	 */
	private class UpdateUserResponseHandler extends LBHttpResponseHandler {
		
		public UpdateUserResponseHandler() { }

    	@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
			
    		try {
				
    			updateUserInfo(jsonObj);
    			
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	
    	@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) { }
	}
	
	/**
	 * nKey is the string resource id of an unseen count key, or -1 after logout.
	 */
	public interface OnNotificationReceivedListener {
		public void onNotificationReceived(int nKey);
	}
	
	public interface OnLBSessionEndedListener {
		public void onLBSessionEnded();
	}
}
