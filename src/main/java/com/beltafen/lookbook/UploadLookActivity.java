/*
 * Lets a signed-in user post a photo with a title, description and item tags to the server,
 * optionally flagged for cross-posting to Twitter, Facebook and Tumblr. The photo path arrives as
 * an intent extra, and initViews loads a thumbnail of it and wires up the three share buttons. A
 * share button first makes sure the account is linked. If it is already linked, the button just
 * toggles a flag. If not, a browser OAuth login (Twitter, Tumblr) or a Facebook session supplies
 * tokens, which are posted to the server's connect endpoint, and that handler's success toggles
 * the flag. The upload menu item sends a multipart request with the flags and, on success,
 * broadcasts the new look and finishes with RESULT_OK.
 */
package com.beltafen.lookbook;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.exceptions.JumblrException;
import com.tumblr.jumblr.types.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.exceptions.OAuthConnectionException;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * The OAuth state lives in static fields, which every instance of this activity shares, so values
 * set by a background login task are read again when the browser result comes back through
 * onNewIntent. Each m_bShareWith* flag and its button image change together, and only in the
 * toggle methods.
 */
public class UploadLookActivity extends ActionBarActivity
{
	// tumblr
	private static CommonsHttpOAuthProvider 	provider;
	/**
	 * Both are created by LoginToTumblrTask and reused by ConnectToTumblrTask to exchange the
	 * verifier. Afterwards the consumer holds the access token and secret that get stored in
	 * shared preferences. Both are null until the first Tumblr login runs.
	 */
	private static CommonsHttpOAuthConsumer 	consumer;
	
	// twitter
	private static Twitter						twitter;						
	/**
	 * Issued by LoginToTwitterTask on the same static twitter client. ConnectToTwitterTask needs
	 * both to turn the verifier into an access token, and getTwitterAccessToken skips the exchange
	 * while this is null.
	 */
	private static RequestToken 				tokenTwitterRequest;
	/**
	 * Set to true at the start of each login task and cleared by the matching access-token getter.
	 * onNewIntent checks Tumblr first, so if both are set, only the Tumblr getter handles that
	 * intent.
	 */
	private static boolean						bIsLoggingInToTwitter = false;
	private static boolean						bIsLoggingInToTumblr = false;
	
	// facebook
	private UiLifecycleHelper 					uiHelper;

    private ImageViewAware						m_ivLook = null;
    private EditText							m_edtTitle = null;
	private EditText							m_edtDescription = null;	
	
	private ImageButton							m_btnShareWithTumblr = null;
	private ImageButton							m_btnShareWithFacebook = null;
	private ImageButton							m_btnShareWithTwitter = null;
	/**
	 * A new dialog is created for each upload. onPause dismisses it and sets it to null, and after
	 * that the response handlers' null checks skip any dismissal.
	 */
	private ProgressDialog 						m_dlgPostingProgress = null;
	
	/**
	 * True while a publish-permission request is in flight, so repeated taps on the Facebook
	 * button do not issue a second request. Any Facebook toggle clears it.
	 */
	private boolean								m_bHasPendingPublishReauthorization = false;
	/**
	 * These three flags reach the upload request only when true, and only the link-confirmed paths
	 * flip them.
	 */
	private boolean								m_bShareWithTwitter = false;
	private boolean								m_bShareWithFacebook = false;
	private boolean								m_bShareWithTumblr = false;
	
	/**
	 * Used only to load the thumbnail. onUploadLook reads the same intent extra again for the file
	 * it sends.
	 */
	private String								m_sPath = "";
	
	
	/***************************************************************************************************************************************
	 * 
	 * Overrides
	 * 
	 ***************************************************************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// do the parent thing
		super.onCreate(savedInstanceState);
		
		// facebook
		uiHelper = new UiLifecycleHelper(this, callback);
	    // The helper has to see every lifecycle callback, which is why onResume, onPause,
	    // onDestroy, onSaveInstanceState and onActivityResult all forward to it. The callback
	    // field is already set here, because field initialisers run when the instance is
	    // constructed.
	    uiHelper.onCreate(savedInstanceState);
		
		// init the views
		initViews();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upload_look, menu);
		// Returning true makes the inflated menu, including the upload item, show.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result;
		
	    switch (item.getItemId()) 
	    {
	        // The upload item starts the whole post flow, and the event counts as handled.
	        case R.id.miUploadLookUpload:
	        	
	        	this.onUploadLook();
	        	result = true;
	        	
	            break;           
	     
	        default:
	        	// Any other item, such as home navigation, goes to the default handling.
	        	result = super.onOptionsItemSelected(item);
	        	break;
	    }
	    
	    return result;
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// track
		Utilities.trackScreen(this, R.string.ga_screen_post_look);
	}
	
	
	@Override
	public void onResume() 
	{
		// do the parent thing
	    super.onResume();
	    
	    // facebook
	    uiHelper.onResume();
	}
	

	@Override
	public void onPause() 
	{
		// do the parent thing
	    super.onPause();
	    
	    // facebook
	    uiHelper.onPause();
		
	    // dismiss the dialog if it's active
	    if (m_dlgPostingProgress != null)
	    {
	    	// The dialog is dismissed only if it is showing, then the reference is dropped. A
	    	// handler that runs after the pause therefore finds null and does nothing to a window
	    	// that is gone.
	    	if (m_dlgPostingProgress.isShowing())
	    	{
	    		m_dlgPostingProgress.dismiss();
	    	}
	    	
	    	m_dlgPostingProgress = null;
	    }
	}
	

	@Override
	public void onDestroy() 
	{
		// do the parent thing
	    super.onDestroy();
	    
	    // facebook
	    uiHelper.onDestroy();
	    
	    // dismiss the dialog if it's active
	    if ((m_dlgPostingProgress != null) && (m_dlgPostingProgress.isShowing()))
	    {
	    	m_dlgPostingProgress.dismiss();
	    }
	}
	  
	  
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// do the parent thing
	    super.onSaveInstanceState(outState);
	    
	    // facebook
	    uiHelper.onSaveInstanceState(outState);
	}
	
	  
	@Override
	public void onNewIntent(Intent intent) 
	{
		// do the parent thing
	    super.onNewIntent(intent);
	    
	    // tumblr
	    if (bIsLoggingInToTumblr)
	    {
	    	// Tumblr is tested before Twitter, so only one flow ever consumes a given returning
	    	// intent.
	    	getTumblrAccessToken(intent);
	    }

	    // twitter
	    else if (bIsLoggingInToTwitter)
	    {
	    	getTwitterAccessToken(intent);
	    }
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// do the parent thing
	    super.onActivityResult(requestCode, resultCode, data);

	    // facebook
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() 
	    {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) 
	        {
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) 
	        {
	        }
	    });
	}
	
	
	/***************************************************************************************************************************************
	 * 
	 * Init code
	 * 
	 ***************************************************************************************************************************************/
	private void initViews()
	{
		// set the layout
		setContentView(R.layout.upload_look);

		// get the toolbar & set it as the default action bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Without the toolbar view the title styling and setSupportActionBar are skipped, and the
		// default action bar stays.
		if (toolbar != null) 
		{
			// give it the title
			toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
			
	        String	sTitle = getString(R.string.title_upload_look);
	        SpannableString spanTitle = new SpannableString(sTitle);
	
	        // The span covers the whole title, from 0 to length. Exclusive bounds mean text added
	        // at either edge would not take the bold typeface.
	        spanTitle.setSpan(new CustomTypefaceSpan("", LookbookApplication.getInstance().getLBTypefaceBold()), 0, sTitle.length(),
	                          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
	        toolbar.setTitle(spanTitle);			
			
			setSupportActionBar(toolbar);
		}
		
		// The image view is wrapped so it can take bitmaps the image loader delivers
		// asynchronously.
		m_ivLook			= new ImageViewAware((ImageView) findViewById(R.id.ivUploadLookImage));
		m_edtTitle			= (EditText) findViewById(R.id.edtUploadLookTitle);
		m_edtDescription	= (EditText) findViewById(R.id.edtUploadLookDescription);
		
		m_edtTitle.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtDescription.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		
		m_btnShareWithTwitter = (ImageButton) findViewById(R.id.btnLookPreviewShareTwitter);
		m_btnShareWithFacebook = (ImageButton) findViewById(R.id.btnLookPreviewShareFacebook);
		m_btnShareWithTumblr = (ImageButton) findViewById(R.id.btnLookPreviewShareTumblr);

		// Each share button sends its click to the matching onShareWith* method, which decides
		// between toggling, linking and a full login.
		m_btnShareWithTwitter.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onShareWithTwitter();
			}
		});
		
		m_btnShareWithFacebook.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onShareWithFacebook();
			}
		});
		
		m_btnShareWithTumblr.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				onShareWithTumblr();
			}
		});
		
		// get the image path param from the intent
		m_sPath = getIntent().getStringExtra(getString(R.string.post_look_param_photo));
		
		// display options
		DisplayImageOptions.Builder displayBuilder = new DisplayImageOptions.Builder();
		
		// Decoded thumbnails are cached in memory and on disk. EXACTLY makes the decoder sample to
		// the requested target size instead of loading the full photo.
		displayBuilder.cacheInMemory(true);
		displayBuilder.cacheOnDisk(true);
		displayBuilder.imageScaleType(ImageScaleType.EXACTLY);
		
		// define the size
		int nSide = (int) (200.0f * LookbookApplication.getInstance().getScreenDensity());
		
		ImageLoader.getInstance().loadImage("file://" + m_sPath, new ImageSize(nSide, nSide), 
												displayBuilder.build(), new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
			{
				// A null bitmap leaves the image view as it was.
				if (loadedImage != null)
				{
					m_ivLook.setImageBitmap(loadedImage);
				}
			}
		});
	}
	

	
	/**
	 * Flips the flag and swaps the drawable to match. Callers reach this only when the user is
	 * known to be linked to Twitter.
	 */
	private void toggleShareOnTwitterBtn()
	{
		m_bShareWithTwitter = !m_bShareWithTwitter;
		
		if (m_bShareWithTwitter == true)
		{
			m_btnShareWithTwitter.setImageResource(R.drawable.btn_bg_share_twitter_selected);
		}
		else
		{
			m_btnShareWithTwitter.setImageResource(R.drawable.btn_bg_share_twitter);
		}
	}
	
	
	/**
	 * Clearing the pending flag here lets a later tap request publish permission again if it is
	 * still missing.
	 */
	private void toggleShareOnFacebookBtn()
	{
		// once we toggle, the pending reauth request is over
		m_bHasPendingPublishReauthorization = false;
		
		// toggle
		m_bShareWithFacebook = !m_bShareWithFacebook;
		
		if (m_bShareWithFacebook == true)
		{
			m_btnShareWithFacebook.setImageResource(R.drawable.btn_bg_share_facebook_selected);
		}
		else
		{
			m_btnShareWithFacebook.setImageResource(R.drawable.btn_bg_share_facebook);
		}
	}
	
	
	private void toggleShareOnTumblrBtn()
	{
		m_bShareWithTumblr = !m_bShareWithTumblr;
		
		if (m_bShareWithTumblr == true)
		{
			m_btnShareWithTumblr.setImageResource(R.drawable.btn_bg_share_tumblr_selected);
		}
		else
		{
			m_btnShareWithTumblr.setImageResource(R.drawable.btn_bg_share_tumblr);
		}
	}
	
	/***************************************************************************************************************************************
	 * 
	 * Twitter
	 * 
	 ***************************************************************************************************************************************/
	private void onShareWithTwitter() 
	{
		// check if user is already connected to Twitter
		if ((LBSession.getSession().checkLogin(UploadLookActivity.this)) && (LBSession.getSession().getUser().isConnectedToTwitter()))
		{
			// The session reports a login and the user is linked on the server, so only the share
			// flag changes.
			toggleShareOnTwitterBtn();
		}
		else if (LBSession.getSession().isLoggedIntoTwitter())
		{
			// Tokens from an earlier login are stored locally but not yet linked, so they are sent
			// to the server without a new browser login.
			connectToTwitter();
		}
		else
		{
			// With no stored login, the full OAuth flow starts in the background, and the browser
			// result comes back through onNewIntent.
			new LoginToTwitterTask().execute();
		}
	}
    	
	
	private void getTwitterAccessToken(Intent intent)
	{
		// The flag is cleared before matching, so a later unrelated intent is not handled as a
		// Twitter callback, even if this one does not match.
		bIsLoggingInToTwitter = false;
		
		Uri uri = intent.getData();
		
		// Only a URI starting with the configured callback URL is handled. The verifier may still
		// be null, and ConnectToTwitterTask then skips the exchange.
		if (uri != null && uri.toString().startsWith(getString(R.string.twitter_callback_url)))
		{
			String verifier = uri.getQueryParameter(getString(R.string.twitter_oauth_verifier));
			
			if (tokenTwitterRequest != null)
			{
				new ConnectToTwitterTask().execute(verifier);
			}			
		}
	}
	
	
	/**
	 * Needs both the token and the secret in shared preferences. If either is missing, it shows a
	 * message and sends nothing. If both exist, they go to the server, and
	 * ConnectToTwitterResponseHandler finishes the link.
	 */
	private void connectToTwitter()
	{
		// get token & secret from shared prefs
		String	sToken = Utilities.getStringFromSharedPrefs(getString(R.string.twitter_oauth_token));
		
		if (sToken == null)
		{
			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_twitter_token));
		}
		else
		{
			String	sSecret = Utilities.getStringFromSharedPrefs(getString(R.string.twitter_oauth_secret));
			
			if (sSecret == null)
			{
				Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_twitter_secret));
			}
			else
			{
				// set the entitled request params
				RequestParams params = new RequestParams();
				
				params.put(getString(R.string.twitter_token), sToken);
				params.put(getString(R.string.twitter_secret), sSecret);
				
				// post the request
				LBClient.post(getString(R.string.api_connect_twitter), params, new ConnectToTwitterResponseHandler());				
			}
		}
	}
	
	
	/**
	 * Runs in the background because fetching a request token is a network call. Each run replaces
	 * the static client with a new one built from the app's consumer key and secret.
	 */
	private class LoginToTwitterTask extends AsyncTask <String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... urls) 
		{
			// note that we are logging in
			bIsLoggingInToTwitter = true;
			
			// The factory instance is re-useable and thread safe.
			ConfigurationBuilder builder = new ConfigurationBuilder();
			
			builder.setOAuthConsumerKey(getString(R.string.twitter_application_consumer_key));
			builder.setOAuthConsumerSecret(getString(R.string.twitter_application_consumer_secret));
			
			Configuration configuration = builder.build();
			TwitterFactory factory = new TwitterFactory(configuration);
			// The client is kept static so ConnectToTwitterTask can exchange the verifier on the
			// same instance that issued the request token.
			twitter = factory.getInstance();

			try 
			{
				// The callback URL given here is the prefix getTwitterAccessToken later matches
				// against the returning intent.
				tokenTwitterRequest = twitter.getOAuthRequestToken(getString(R.string.twitter_callback_url));

				try 
				{
					// Opens the authentication page in whatever handles ACTION_VIEW.
					// ActivityNotFoundException is thrown when nothing does.
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(tokenTwitterRequest.getAuthenticationURL())));
				}

				catch (ActivityNotFoundException e) 
				{
					// nothing can open the authentication URL
					Utilities.displayMsg(getString(R.string.error_msg_open_twitter_auth));
				}
			}
			
			catch (TwitterException e)
			{
				// When the request-token call fails, no browser opens, the logging-in flag stays
				// true and tokenTwitterRequest keeps its previous value.
				e.printStackTrace();
			}
			
			return null;
		}
	}
	
	
	/**
	 * Exchanges the request token and verifier for an access token in the background, then stores
	 * the token, the secret and a logged-in flag in shared preferences.
	 */
	private class ConnectToTwitterTask extends AsyncTask <String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... verifier) 
		{
			try 
			{
				String sVerifier = verifier[0];
				
				if (tokenTwitterRequest != null)
				{
					if (sVerifier != null)
					{
						AccessToken accessToken = twitter.getOAuthAccessToken(tokenTwitterRequest, verifier[0]);
						
						// Twitter user
						SharedPreferences.Editor e = LookbookApplication.getInstance().getSharedPrefs().edit();
						
						e.putString(getString(R.string.twitter_oauth_token), accessToken.getToken());
						e.putString(getString(R.string.twitter_oauth_secret), accessToken.getTokenSecret());
						
						e.putBoolean(getString(R.string.twitter_logged_in), true);
						// commit writes synchronously, so connectToTwitter in onPostExecute reads
						// the new values.
						e.commit();
					}
				}
				
			}
			
			catch (TwitterException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void v)
		{
			// This runs whether or not the exchange succeeded, so connectToTwitter uses whatever
			// token and secret are in preferences, or shows its missing-token message.
			connectToTwitter();
		}
	}
	
	
	/**
	 * Success requires the response's status field to equal the success string. A missing field
	 * raises JSONException, and both that and a wrong status show the same connect error.
	 */
	private class ConnectToTwitterResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) 
		{
			// let's make sure we got a status = success...
			try 
			{
				String sStatus = jsonObj.getString(getString(R.string.response_key_status));
				
				if (!sStatus.equals(getString(R.string.status_success)))
				{
					Utilities.displayMsg(getString(R.string.error_msg_connect_twitter));
				}
				else
				{
					// The user is marked linked before toggling, so the next tap takes the
					// toggle-only branch of onShareWithTwitter.
					LBSession.getSession().getUser().setConnectedToTwitter(true);
					toggleShareOnTwitterBtn();
				}
			}
			
			catch (JSONException e)
			{
				Utilities.displayMsg(getString(R.string.error_msg_connect_twitter));
				e.printStackTrace();
			}
		}
		
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
		{
			Utilities.displayMsg(getString(R.string.error_msg_connect_twitter));
		}
	}

	
	/***************************************************************************************************************************************
	 * 
	 * Facebook
	 * 
	 ***************************************************************************************************************************************/
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
        @Override
        public void call(Session session, SessionState state, Exception exception) 
        {
        	// Every Facebook session state change, from opening or from a permission grant, goes
        	// through onFacebookSessionStateChanged.
        	onFacebookSessionStateChanged(session, state, exception);
        }
	};
	
	
	/**
	 * For a user already linked with an open session, it checks that the publish permission was
	 * granted before toggling. An unlinked user gets a session opened for publishing, and the
	 * status callback finishes the link.
	 */
	private void onShareWithFacebook() 
	{
		Session session = Session.getActiveSession();
		
		if (LBSession.getSession().isLoggedInWithFacebook() && LBSession.getSession().getUser().isConnectedToFacebook())
        {
			if (session != null && session.isOpened()) 
			{
				// it's possible that the user's token is valid but we don't have 
				// the necessary permissions; need to correct that here
				List<String> zCurrentPermissions = session.getPermissions();
				// The required permission list holds a single entry taken from resources. It is
				// compared against the permissions the open session already has.
				List<String> zPublishPermissions = Arrays.asList(getString(R.string.facebook_permissions_publish_actions));

				if (!Utilities.isSubsetOf(zPublishPermissions, zCurrentPermissions))
				{
			        // Only the first tap issues the request. When the grant arrives as
			        // OPENED_TOKEN_UPDATED, the callback does the toggle, so this method returns
			        // without toggling.
			        if (!m_bHasPendingPublishReauthorization) 
			        {
						m_bHasPendingPublishReauthorization = true;
			            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, zPublishPermissions);
			            session.requestNewPublishPermissions(newPermissionsRequest);
			        }

					return;
				}
			}
			
			// if we are here, we are all set; just toggle the button
			toggleShareOnFacebookBtn();
			
            if (LBSession.getSession().getUser().autopostLooksToFacebook())
            {
            }
		}
		else
		{
			// A session that is neither opened nor closed is opened for publish with the
			// permission. Any other state goes through openActiveSession, with the login UI
			// allowed.
			if (!session.isOpened() && !session.isClosed()) 
			{
		        session.openForPublish(new Session.OpenRequest(this).setPermissions(Arrays.asList(getString(R.string.facebook_permissions_publish_actions))).
		        		setCallback(callback));
		    } 
			
			else 
			{
		        Session.openActiveSession(this, true, callback);
		    }
		}
	}
	
	
	/**
	 * Only three states act. After a token update or a loaded cached token, a linked user just
	 * toggles and an unlinked user is linked. A fresh OPENED always links, and that handler's
	 * success toggles. Other states are ignored.
	 */
	private void onFacebookSessionStateChanged(Session session, SessionState state, Exception exception) 
	{
	    if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) 
	    {
	       if (LBSession.getSession().getUser().isConnectedToFacebook())
	       {
	    	   toggleShareOnFacebookBtn();
	       }
	       else
	       {
	    	   connectToFacebook();
	       }
	    } 
	    
	    else if (state.equals(SessionState.OPENED)) 
	    {
	    	connectToFacebook();
	    } 
	    
	    else if (state.equals(SessionState.CREATED_TOKEN_LOADED)) 
	    {
	    	
	    	if (LBSession.getSession().getUser().isConnectedToFacebook())
	    	{
	    		toggleShareOnFacebookBtn();
	    	}
	    	else
	    	{
	    		connectToFacebook();
	    	}
	    }
	}
	
	
	private void connectToFacebook()
	{
		// get the token to stash
        String	sToken = Session.getActiveSession().getAccessToken();
		
		if (sToken == null)
		{
			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_facebook_token));
		}
		else
		{
			// set the entitled request params
			RequestParams params = new RequestParams();
			
			params.put(getString(R.string.facebook_access_token), sToken);
			
			// post the request
			LBClient.post(getString(R.string.api_connect_facebook), params, new ConnectToFacebookResponseHandler());
		}
	}
	
	
	/**
	 * Unlike the Twitter and Tumblr handlers, success here also marks the app session as logged in
	 * with Facebook, and then marks the link and toggles.
	 */
	private class ConnectToFacebookResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) 
		{
			// let's make sure we got a status = success...
			try 
			{
				String sStatus = jsonObj.getString(getString(R.string.response_key_status));
				
				if (!sStatus.equals(getString(R.string.status_success)))
				{
					Utilities.displayMsg(getString(R.string.error_msg_connect_facebook));
				}
				else
				{
					// note that we're logged in with Facebook
					LBSession.getSession().setAsLoggedInWithFacebook();
					
					LBSession.getSession().getUser().setConnectedToFacebook(true);
					toggleShareOnFacebookBtn();
				}
			}
			
			catch (JSONException e)
			{
				Utilities.displayMsg(getString(R.string.error_msg_connect_facebook));
				e.printStackTrace();
			}
		}
		
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
		{
			Utilities.displayMsg(getString(R.string.error_msg_connect_facebook));
		}
	}
	
	
	/***************************************************************************************************************************************
	 * 
	 * Tumblr
	 * 
	 ***************************************************************************************************************************************/
	private void onShareWithTumblr() 
	{
		// check if user is already connected to Tumblr
		if ((LBSession.getSession().checkLogin(UploadLookActivity.this)) && (LBSession.getSession().getUser().isConnectedToTumblr()))
		{
			// This has the same three branches as Twitter: toggle if linked, link stored tokens if
			// logged in, otherwise start the browser OAuth flow.
			toggleShareOnTumblrBtn();
		}
		else if (LBSession.getSession().isLoggedIntoTumblr())
		{
			connectToTumblr();
		}
		else
		{
			new LoginToTumblrTask().execute();
		}
	}
    	
	
	private void getTumblrAccessToken(Intent intent) 
	{
		// The flag is cleared first. Unlike Twitter, any URI is accepted, and only the verifier
		// query parameter is checked. When it is absent, nothing further happens.
		bIsLoggingInToTumblr = false;
		
	    Uri uri = intent.getData();
	    	
	    if (uri!= null) 
	    {
	        String verifier = uri.getQueryParameter(getString(R.string.tumblr_oauth_verifier));
	      
	        // need to do this as a background thread & tell it to move on from there
	        if (verifier != null)
	        {
	        	// The access-token exchange is a network call, so it runs in ConnectToTumblrTask,
	        	// which continues the chain from its onPostExecute.
	        	new ConnectToTumblrTask().execute(verifier);
	        }
	    }
	}
	
	
	/**
	 * Needs three stored values: token, secret and blog user name. The name is written by
	 * GetTumblrUserTask. The first missing value shows its own message and stops before any
	 * request.
	 */
	private void connectToTumblr() 
	{
		// get token & secret from shared prefs
		String	sToken = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_oauth_token));
		
		if (sToken == null)
		{
			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_tumblr_token));
		}
		else
		{
			String	sSecret = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_oauth_secret));
			
			if (sSecret == null)
			{
				Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_tumblr_secret));
			}
			else
			{
				String	sName = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_name));
				
				if (sName == null)
				{
					Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_tumblr_name));
				}
				
				else
				{
					// post to the server
			        RequestParams params = new RequestParams();
			        
			        params.put(getString(R.string.tumblr_token), sToken);
			        params.put(getString(R.string.tumblr_secret), sSecret);
			        params.put(getString(R.string.tumblr_name), sName);
			        
			        LBClient.post(getString(R.string.api_connect_tumblr), params, new ConnectToTumblrResponseHandler());
				}
			}
		}
	}
	
	
	/**
	 * Builds a new consumer and provider on every run. retrieveRequestToken fetches a request
	 * token, stores it on the consumer and returns the authorisation URL, which then opens in the
	 * browser.
	 */
	private class LoginToTumblrTask extends AsyncTask <String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... args) 
		{
			// note that we are logging in
			bIsLoggingInToTumblr = true;
			
			// do OAuth authentication here
			consumer = new CommonsHttpOAuthConsumer(getString(R.string.tumblr_application_consumer_key),
								getString(R.string.tumblr_application_consumer_secret));
	        
	        // instantiate the provider
	        provider = new CommonsHttpOAuthProvider(getString(R.string.tumblr_request_token_url),
	        										getString(R.string.tumblr_access_token_url), 
	        										getString(R.string.tumblr_authorize_url));
	        
	        try 
	        {
	        	// get the authorization url 
	            String authUrl = provider.retrieveRequestToken(consumer, getString(R.string.tumblr_callback_url));
	          
	            // fire off the intent to load the authorization URL in the browser
	            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
	        } 
	        
	        catch (OAuthMessageSignerException e) 
	        {
	            // On any of the four OAuth failures no browser opens, and bIsLoggingInToTumblr
	            // stays true.
	            e.printStackTrace();
	        } 
	        
	        catch (OAuthNotAuthorizedException e) 
	        {
	            e.printStackTrace();
	        } 
	        
	        catch (OAuthExpectationFailedException e) 
	        {
	            e.printStackTrace();
	        } 
	        
	        catch (OAuthCommunicationException e) 
	        {
	            e.printStackTrace();
	        }
	        
			return null;
		}
	}
	
	
	/**
	 * Returns true only when retrieveAccessToken throws none of the four caught exceptions. The
	 * consumer then holds the access token and secret.
	 */
	private class ConnectToTumblrTask extends AsyncTask <String, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... verifier) 
		{
			try 
		    {
				provider.retrieveAccessToken(consumer, verifier[0]);
				return true;
		    }
			
			catch (OAuthMessageSignerException e1) 
		    {
		        e1.printStackTrace();
		    } 
		    
		    catch (OAuthNotAuthorizedException e1) 
		    {
		        e1.printStackTrace();
		    } 
		    
		    catch (OAuthExpectationFailedException e1) 
		    {
		        e1.printStackTrace();
		    } 
		    
		    catch (OAuthCommunicationException e1)
		    {
		        e1.printStackTrace();
		    }
			
			return false;
		}
		
		
		/**
		 * Only a completed exchange stores the consumer's access token and marks the user logged
		 * in; a failed one shows the connection error.
		 */
		@Override
		protected void onPostExecute(Boolean bConnected)
		{
			if (!bConnected)
			{
				Utilities.displayMsg(getString(R.string.error_msg_connect_tumblr));
				return;
			}
			
			// store the Tumblr token & secret
			SharedPreferences.Editor e = LookbookApplication.getInstance().getSharedPrefs().edit();
			
			e.putString(getString(R.string.tumblr_oauth_token), consumer.getToken());
			e.putString(getString(R.string.tumblr_oauth_secret), consumer.getTokenSecret());
			
			e.putBoolean(getString(R.string.tumblr_logged_in), true);
			e.commit();
			
	    	// okay, now let's get the user. Need to do this as a background task
	    	new GetTumblrUserTask().execute();
		}
	}
	
	
	/**
	 * onPreExecute builds the client on the UI thread. doInBackground fetches the user and saves
	 * the name. onPostExecute links the account when a name came back and shows an error when it
	 * did not.
	 */
	private class GetTumblrUserTask extends AsyncTask <String, Void, String>
	{
		private JumblrClient	client;
		private	User			user;
		
		@Override
		protected void onPreExecute()
		{
	    	client = new JumblrClient(getString(R.string.tumblr_application_consumer_key),
	    								getString(R.string.tumblr_application_consumer_secret));
	    	
	    	// get token & secret from shared prefs
			String	sToken = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_oauth_token));
			String	sSecret = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_oauth_secret));
			
			// If either value is missing, no token is set, and user() is called on a client with
			// only the consumer key.
			if ((sToken != null) && (sSecret != null))
			{
	    		client.setToken(sToken, sSecret);
			}
		}
		
		
		@Override
		protected String doInBackground(String... args)
		{
			String sUserName = null;
			
			try
			{
				user = client.user();
		    	
		    	if (user != null)
		    	{
			    	// save the user's username & pass back to onPostExecute
			    	sUserName = user.getName();
			    	// The name is saved before returning, so connectToTumblr finds all three
			    	// preferences when onPostExecute calls it.
			    	Utilities.saveString(getString(R.string.tumblr_name), sUserName);
		    	}
			}
			
			catch (OAuthConnectionException | JumblrException e)
			{
				// the error is displayed in onPostExecute
			}
			
			// Null on any caught failure or a null user, and onPostExecute shows that as the
			// get-user error.
			return sUserName;
		}
		
		
		@Override
		protected void onPostExecute(String sResult)
		{
			if (sResult != null)
			{
				// great, let's connect with Tumblr
				connectToTumblr();
			}
			else
			{
				Utilities.displayMsg(getString(R.string.error_msg_get_tumblr_user));
			}
		}	
	}
	
	
	private class ConnectToTumblrResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) 
		{
			// let's make sure we got a status = success...
			try 
			{
				String sStatus = jsonObj.getString(getString(R.string.response_key_status));
				
				if (!sStatus.equals(getString(R.string.status_success)))
				{
					Utilities.displayMsg(getString(R.string.error_msg_connect_tumblr));
				}
				else
				{
					// The user is marked linked before toggling, so later taps only toggle the
					// flag.
					LBSession.getSession().getUser().setConnectedToTumblr(true);
					toggleShareOnTumblrBtn();
				}
			}
			
			catch (JSONException e)
			{
				Utilities.displayMsg(getString(R.string.error_msg_connect_tumblr));
				e.printStackTrace();
			}
		}
		
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
		{
			Utilities.displayMsg(getString(R.string.error_msg_connect_tumblr));
		}
	}
	
	
	/***************************************************************************************************************************************
	 * 
	 * Upload Look Code
	 * 
	 ***************************************************************************************************************************************/
	private void onUploadLook()
	{
		// check if we are logged in
		if (LBSession.getSession().checkLogin(this))
		{
			// define the URL 
			String sURL = getString(R.string.api_create_look);
			
			// set the request params
			RequestParams params = new RequestParams();
			// An empty title stops the upload with a message, before any intent extras are read or
			// a dialog is shown.
			String sTitle = m_edtTitle.getText().toString();
			
			// check the title
			if ((sTitle == null) || (sTitle.length() == 0))
			{
				Utilities.displayMsg(getString(R.string.error_msg_no_title));
			}
			else
			{
				// add the request params
				params.put(getString(R.string.post_look_param_title), sTitle);
				// The user id comes from the logged-in session, which checkLogin confirmed above.
				params.put(getString(R.string.post_look_param_user_id), LBSession.getSession().getUser().getUserID());

				// type
				if (m_bShareWithTwitter)
				{
					// Share flags are added only when true, as the string "true", so the server
					// sees no key rather than "false" for an unselected service.
					params.put(getString(R.string.post_look_param_post_to_twitter), String.valueOf(m_bShareWithTwitter));
				}
				
				if (m_bShareWithFacebook)
				{
					params.put(getString(R.string.post_look_param_post_to_facebook), String.valueOf(m_bShareWithFacebook));
				}
				
				if (m_bShareWithTumblr)
				{
					params.put(getString(R.string.post_look_param_post_to_tumblr), String.valueOf(m_bShareWithTumblr));
				}
				
				// get the items specified for the look
				String sItems = getIntent().getStringExtra(getString(R.string.look_param_items));
				
				// With no item tags, or a value equal to the errors key string, the upload stops
				// quietly, with no message and no dialog.
				if (sItems == null || sItems.equals(Utilities.getStringFromResource(R.string.response_key_errors)))
				{
					return;
				}
				
				params.put(getString(R.string.post_look_param_item_tags), sItems);
				
				// get & add the desc
				params.put(getString(R.string.post_look_param_description), m_edtDescription.getText().toString());

				// the look's image
				String sFile = getIntent().getStringExtra(getString(R.string.post_look_param_photo));

				// The photo path is read again from the same extra that fed m_sPath. Without it,
				// the upload stops with a message.
				if (sFile == null)
				{
					Utilities.displayMsg(getString(R.string.error_msg_parsing_image_path));
				}
				else
				{
					File filePhoto = new File(sFile);
					
					try 
					{
						// If the file does not exist, the stack trace is printed and the request
						// is still sent without a photo part.
						params.put(getString(R.string.post_look_param_photo), filePhoto, "image/jpeg");
					}

					catch (FileNotFoundException e)
					{
						e.printStackTrace();
					}
					
					m_dlgPostingProgress = new ProgressDialog(this);
					
					m_dlgPostingProgress.setTitle(getString(R.string.dlg_title_post_look));
					m_dlgPostingProgress.setMessage(getString(R.string.dlg_msg_default_progress));
					// A non-cancelable, indeterminate dialog blocks input until a response handler
					// or onPause dismisses it.
					m_dlgPostingProgress.setCancelable(false);
					m_dlgPostingProgress.setIndeterminate(true);
					m_dlgPostingProgress.show();
					
					// set the timeout to be very long for uploading the photo
					LBClient.setTimeout(120);
					// The client timeout is raised to 120 just for this request, and both handler
					// paths set it back to 0.
					LBClient.post(sURL, params, new PostLookResponseHandler());
				}
			}
		}
	}
	
	
	private class PostLookResponseHandler extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) 
		{
			// The timeout is restored before anything else, so later requests don't keep the long
			// upload setting.
			LBClient.setTimeout(0);
			
	        // dismiss the dialog if it's active
	        if ((m_dlgPostingProgress != null) && (m_dlgPostingProgress.isShowing()))
	        {
	        	m_dlgPostingProgress.dismiss();
	        }
			
			// let's make sure there are no errors in the response...
			try 
			{
				// A successful HTTP response can still carry an errors array. Only its first entry
				// is shown, and the activity stays open.
				if (jsonObj.has(getString(R.string.response_key_errors)))
				{
					Utilities.displayMsg(jsonObj.getJSONArray(getString(R.string.response_key_errors)).get(0).toString());
				}
				else
				{
					// A JSONException from onLookCreated lands in the catch below and shows the
					// generic post error.
					onLookCreated(jsonObj);
				}
			}
			
			catch (JSONException e)
			{
				Utilities.displayMsg(getString(R.string.error_msg_post_look));
				e.printStackTrace();
			}
		}
		
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
		{
			LBClient.setTimeout(0);
			
	        // dismiss the dialog if it's active
	        if ((m_dlgPostingProgress != null) && (m_dlgPostingProgress.isShowing()))
	        {
	        	m_dlgPostingProgress.dismiss();
	        }
			
	 		// The timeout and dialog are handled first, so onUploadFailed deals only with the
	 		// user-facing result.
	 		onUploadFailed(statusCode, errorResponse, throwable);
		}
	}
	
	
	/**
	 * Sends a first-look or other-look analytics event, broadcasts the look-created intent with
	 * the user id, and closes with RESULT_OK. The response body is not read.
	 */
	private void onLookCreated(JSONObject jsonObj) throws JSONException
	{
		// track whether this is the user's first look
		EasyTracker tracker = EasyTracker.getInstance(this);
		
		if (tracker != null)
		{
			String sLastLook = LBSession.getSession().getUser().getLastLookAtString();
			
			// A missing, empty or resource-defined null last-look value counts as no earlier look.
			// A user posting their first look gets the first-look event.
			if ((sLastLook == null) || (sLastLook.length() == 0) || sLastLook.equals(Utilities.getStringFromResource(R.string.null_string)))
			{
				tracker.send(MapBuilder.createEvent(	getString(R.string.ga_event_category_post),
	                    								getString(R.string.ga_event_action_post_first_look),
	                    								null, null).build());
			}
			else
			{
				tracker.send(MapBuilder.createEvent(	getString(R.string.ga_event_category_post),
	                    								getString(R.string.ga_event_action_post_other_look),
	                    								null, null).build());
			}
		}
	        
		Intent intent = new Intent(getString(R.string.intent_filter_look_created));
		
		// stick our user's id into the intent
		intent.putExtra(getString(R.string.user_param_id), LBSession.getSession().getUser().getUserID());
		
		// The broadcast is sent before finish, so any registered receivers hear about the new look
		// even though this screen is closing.
		sendBroadcast(intent);
		
		setResult(RESULT_OK);
		finish();
	}
	
	
	private void onUploadFailed(int statusCode, JSONObject jsonObj, Throwable throwable)
	{
		switch (statusCode)
		{
			// On 401 the local session is logged out without further action, and checkLogin is
			// then asked to bring the user back to a login.
			case HttpStatus.SC_UNAUTHORIZED:
			{
				// force the user to log in & return if we cannot do that
				LBSession.getSession().logout(false);
				LBSession.getSession().checkLogin(UploadLookActivity.this);
				break;
			}
			
			default:
			{
				// With a body, only its first error entry is shown, and a body without errors
				// shows nothing. Without a body, only socket or connect timeouts show a message,
				// and other failures stay silent.
				if (jsonObj != null)
				{
					try 
					{
						// look for errors in the response
						if (jsonObj.has(getString(R.string.response_key_errors)))
						{
							Utilities.displayMsg(jsonObj.getJSONArray(getString(R.string.response_key_errors)).get(0).toString());
						}
					}
					
					catch (JSONException e) 
					{
						Utilities.displayMsg(getString(R.string.error_msg_post_look));
						LBClient.setTimeout(0);
						
						throwable.printStackTrace();
					}
				}
				
				else
				{
					if ((throwable instanceof SocketTimeoutException) || (throwable instanceof ConnectTimeoutException))
					{
						// Both timeout types, whether connecting or waiting for data, show the
						// same timeout message.
						Utilities.displayMsg(getString(R.string.error_msg_looks_timeout));
					}
				}
				
				break;
			}
		}
	}
	
}
