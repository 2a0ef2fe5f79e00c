/*
 * Wraps one shared AsyncHttpClient with a persistent cookie store for all of the app's requests.
 * initClient must run before any other method, because every other method uses the static client
 * or cookie store that it creates. It sets retries on socket timeouts, a 20 second timeout,
 * allowed circular redirects and a user agent built from string resources. The static methods
 * forward requests to the client, and the cookie helpers read, log or clear the stored session
 * cookies.
 */
package com.beltafen.lookbook.util;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.beltafen.lookbook.R;

import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;

public class LBClient {

	private static AsyncHttpClient INSTANCE = null;
	/**
	 * Keeps cookies across app restarts. The same store is attached to the client, so cookies the
	 * server sets are sent again on later requests.
	 */
	private static PersistentCookieStore m_pcs = null;
	
	//Default Timeout time in milliseconds
    private static final int DEFAULT_TIMEOUT = 20000;
    private static final int MAX_NUM_RETRIES = 2;
    private static final int DEFAULT_TIME_BETWEEN_RETRIES = 300;

	public static void initClient(Context context) {
		
		// Lets the client retry requests that failed with a socket timeout, up to MAX_NUM_RETRIES
		// times with 300 ms between tries.
		AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
		
		INSTANCE = new AsyncHttpClient();
		INSTANCE.setMaxRetriesAndTimeout(MAX_NUM_RETRIES, DEFAULT_TIME_BETWEEN_RETRIES);
		
		m_pcs = new PersistentCookieStore(context);
		
		INSTANCE.setCookieStore(m_pcs);
		INSTANCE.setTimeout(DEFAULT_TIMEOUT);
		INSTANCE.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects", true);
		
		// The user-agent resource is a format string, and the app version string fills its
		// placeholder.
		INSTANCE.setUserAgent(String.format(Utilities.getStringFromResource(R.string.http_user_agent), 
				Utilities.getStringFromResource(R.string.app_version)));
				
	}
	
	public static List<Cookie> getCookies() {
		return m_pcs.getCookies();
	}
	
	public static void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		// Only GET URLs are logged to Crashlytics, so they appear alongside crash reports.
		Crashlytics.log("get_request: " + url);
		INSTANCE.get(context, url, params, responseHandler);
	}
	
	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		INSTANCE.post(url, params, responseHandler);
	}
	
	public static void put(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		INSTANCE.put(url, params, responseHandler);
	}
	
	public static void deleteCookies() {
		m_pcs.clear();
	}
	
	public static void printCookies(String TAG) {
		for(Cookie cookie : m_pcs.getCookies()) {
			// Cookie values are session secrets, so only name and domain are logged
			String sCookie = cookie.getName() + "=<hidden>; domain=" + cookie.getDomain();
			Log.d(TAG, "cookie:" + sCookie);
		}
	}
	
	public static void post(Context context, String sURL, StringEntity entity, String sContentType, AsyncHttpResponseHandler handler) {
		INSTANCE.post(context, sURL, entity, sContentType, handler);
	}
	
	public static void delete(Context context, String sURL, AsyncHttpResponseHandler responseHandler) {
		INSTANCE.delete(context, sURL, responseHandler);
	}

	/**
	 * Takes seconds, not milliseconds: 5 becomes 5000 ms, while 0 or a negative value restores the
	 * 20000 ms default.
	 */
	public static void setTimeout(int nTimeoutTime) {
    	if(nTimeoutTime > 0) {
    		INSTANCE.setTimeout(nTimeoutTime*1000);
    	} else {
    		INSTANCE.setTimeout(DEFAULT_TIMEOUT);
    	}
	}

	/**
	 * Shuts down the connection manager of the shared client's underlying HTTP client.
	 */
	public static void shutdownConnections() {
		INSTANCE.getHttpClient().getConnectionManager().shutdown();
	}
}
