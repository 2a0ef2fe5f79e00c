/*
 * Lets the user post a look's photo to Twitter with an editable message, logging in through the
 * browser first when the session has no Twitter login. The Share menu item calls onShare. If the
 * session is logged in, shareToTwitter reads the stored OAuth token and secret and posts the
 * status with the photo in the background. Otherwise LoginToTwitterTask gets a request token and
 * opens the authentication page. The callback returns through onNewIntent, and
 * ConnectToTwitterTask trades the verifier for an access token, stores it, and then calls
 * shareToTwitter. The static client, request token and login flag carry state between these steps.
 */
package com.beltafen.lookbook;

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
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ShareWithTwitterActivity extends ActionBarActivity {
	/**
	 * Twitter client and the pending request token.
	 */
	private static Twitter twitter;
	/**
	 * Written by LoginToTwitterTask and read when the callback arrives; getTwitterAccessToken and
	 * ConnectToTwitterTask skip the token exchange while it is null.
	 */
	private static RequestToken tokenTwitterRequest;
	
	/**
	 * Set while the Twitter authentication page is open.
	 */
	private static boolean bIsLoggingInToTwitter = false;
	
	private EditText m_edtMessage = null;
	
	/**
	 * Stays -1 when the extra is missing, and that value is then written into the look URL in the
	 * message.
	 */
	private int m_nLookID = -1;
	private String m_sPath = null;
	private String m_sUserName = null;
	private String m_sLookTitle = null;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.share_with_twitter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bConsumed = false;
		
		// Share starts the share or login flow; every other item, including home/up, goes to the
		// framework.
		switch (item.getItemId()) {
	        case R.id.miShareWithTwitterShare:
	        	onShare();
	        	bConsumed = true;
	        	break;
	        	
	        default:
	        	bConsumed = super.onOptionsItemSelected(item);
	        	break;
		}
		
		return bConsumed;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	/** Retrieve the ID of the look. */
    	m_nLookID = getIntent().getIntExtra(getString(R.string.look_param_id), -1);
    	
    	/** Retrieve the name of the user. */
    	m_sUserName = getIntent().getStringExtra(getString(R.string.user_param_name));
    	
    	/** Retrieve the title of the look. */
    	m_sLookTitle = getIntent().getStringExtra(getString(R.string.look_param_title));
    	
    	/** Retrieve the photo path of the look. */
    	m_sPath = getIntent().getStringExtra(getString(R.string.post_look_param_photo));
    	
    	// Must run after the extras are read, because the default message is built from them.
    	initViews();
	}
	
	@Override
	public void onNewIntent(Intent in)
	{
		super.onNewIntent(in);
		
		// Only a pending login turns an incoming intent into a token exchange.
		if (bIsLoggingInToTwitter) {
			getTwitterAccessToken(in);
		}
	}

	private void initViews() {
		setContentView(R.layout.share_with_twitter);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		if (toolbar != null) {
			toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
			
			String sTitle = getString(R.string.title_share_with_twitter);
			SpannableString spanTitle = new SpannableString(sTitle);
			// The span covers the whole title, from 0 to its length, so all of it is drawn in the
			// bold app typeface.
			spanTitle.setSpan(new CustomTypefaceSpan("", 
					LookbookApplication.getInstance().getLBTypefaceBold()), 0, 
					sTitle.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			toolbar.setTitle(spanTitle);
			
			setSupportActionBar(toolbar);
			
			// getSupportActionBar is non-null here because setSupportActionBar was just called
			// with the toolbar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			toolbar.setNavigationIcon(R.drawable.action_icon_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		/** Initialize the image view. */
		final ImageView ivLook = (ImageView) findViewById(R.id.ivShareWithTwitterImage);
		
		/** Initialize the image options. */
		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
		options.cacheInMemory(true);
		options.cacheOnDisk(true);
		// EXACTLY makes the loader scale the decoded bitmap to the requested target size.
		options.imageScaleType(ImageScaleType.EXACTLY);
		
		/** Initialize the image size. */
		int nSide = (int) (200.0F * LookbookApplication.getInstance().getScreenDensity());
		ImageSize imageSize = new ImageSize(nSide, nSide);
		
		/** Load and display the image. */
		ImageLoader.getInstance().loadImage("file://" + m_sPath, imageSize, options.build(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// A failed load leaves the image view empty, and the share can still go ahead.
				if (loadedImage != null) {
					/** Display the look in the image view. */
					ivLook.setImageBitmap(loadedImage);
				}
			}
		});
		
		/** Initialize the message. */
		m_edtMessage = (EditText) findViewById(R.id.edtShareWithTwitterMessage);
		// With name "alex", title "Coat" and ID 42 this gives "alex - Coat (" followed by the look
		// URL resource and "42)". A missing name or title extra appears as the text null.
		m_edtMessage.setText(m_sUserName + " - " + m_sLookTitle + 
				" (" + getString(R.string.twitter_look_url) + m_nLookID + ")");
		m_edtMessage.setTypeface(LookbookApplication.getInstance().getLBTypeface());
	}
	
	private void getTwitterAccessToken(final Intent in)
	{
		// Cleared before the URI check, so even a non-matching intent ends the pending login
		// state.
		bIsLoggingInToTwitter = false;
		
		String sOAuthVerifier = null;
		
		/**
		 * If we logged in to Twitter successfully, we will be directed to a new intent.
		 */
		Uri uri = in.getData();
		
		// Only intents whose data starts with the callback URL resource are handled; any other
		// intent ends the login without sharing.
		if (uri != null && uri.toString().startsWith(getString(R.string.twitter_share_callback_url))) {
			/** 
			 * oAuth verifier.
			 */
			sOAuthVerifier = uri.getQueryParameter(getString(R.string.twitter_oauth_verifier));

			// The verifier may be null if the query parameter is absent; the task checks that
			// before the exchange.
			if (tokenTwitterRequest != null) {
				/**
				 * Run the access token request in the background.
				 */
				new ConnectToTwitterTask().execute(sOAuthVerifier);
			}
		}
	}

	/**
	 * Runs the access-token exchange off the UI thread, then calls shareToTwitter in onPostExecute
	 * whether or not the exchange succeeded. If nothing was stored, shareToTwitter reports the
	 * missing token or secret.
	 */
	private class ConnectToTwitterTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... verifier) {
			try {
				String sVerifier = verifier[0];
				
				// If either value is null the exchange is skipped, and shareToTwitter reads
				// whatever values were stored earlier.
				if (tokenTwitterRequest != null && sVerifier != null) {
					/** Get the access token. */
					AccessToken accessToken = twitter.getOAuthAccessToken(tokenTwitterRequest, verifier[0]);

					/** Access the shared preferences. */
					SharedPreferences sp = LookbookApplication.getInstance().getSharedPrefs();
					
					/** Store the oAuth token and oAuth secret. */
					SharedPreferences.Editor spe = sp.edit();
					// Stored under the same keys that shareToTwitter reads back.
					spe.putString(getString(R.string.twitter_oauth_token), accessToken.getToken());
					spe.putString(getString(R.string.twitter_oauth_secret), accessToken.getTokenSecret());
					spe.putBoolean(getString(R.string.twitter_logged_in), true);
					// commit writes synchronously, so the values are saved before onPostExecute
					// calls shareToTwitter.
					spe.commit();
				}
			} catch (TwitterException te) {
				te.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			shareToTwitter();
		}
	}
	
	/**
	 * Builds a new client with only the consumer key and secret, replacing any earlier static
	 * client. It then requests a token bound to the callback URL and opens the authentication URL
	 * in a viewing activity. It has no onPostExecute; the flow continues in onNewIntent.
	 */
	private class LoginToTwitterTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... urls) {
			// Set before the network call; it stays set even if getting the token or opening the
			// page fails.
			bIsLoggingInToTwitter = true;
			
			ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
			configurationBuilder.setOAuthConsumerKey(getString(R.string.twitter_application_consumer_key));
			configurationBuilder.setOAuthConsumerSecret(getString(R.string.twitter_application_consumer_secret));
			
			Configuration configuration = configurationBuilder.build();
			twitter = new TwitterFactory(configuration).getInstance();
			
			try {
				tokenTwitterRequest = twitter.getOAuthRequestToken(getString(R.string.twitter_share_callback_url));
				
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tokenTwitterRequest.getAuthenticationURL())));
				} catch (ActivityNotFoundException ex) {
					// The flag stays set, so the next intent this activity receives is still
					// checked for a callback.
					Utilities.displayMsg(getString(R.string.error_msg_open_twitter_auth));
				}
			} catch (TwitterException te) {
				// On failure no page opens, and tokenTwitterRequest keeps its previous value.
				te.printStackTrace();
			}
			
			return null;
		}
	}
	
	private void onShare() {
		/** Check if we are logged in to Twitter. */
		if (LBSession.getSession().isLoggedIntoTwitter()) {
			/** Post the message to Twitter. */
			shareToTwitter();
		} else {
			/** Log in to Twitter. */
			new LoginToTwitterTask().execute();
		}
	}
	
	/**
	 * Both the token and the secret must be present in shared preferences; if either is null an
	 * error message is shown and nothing is posted.
	 */
	private void shareToTwitter() {
		/** Retrieve the oAuth Token. */
	    final String sToken = Utilities.getStringFromSharedPrefs(getString(R.string.twitter_oauth_token));
	    
	    if (sToken == null) {
	    	Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_twitter_token));
	    } else {
	    	/** Retrieve the oAuth Secret. */
			String sTokenSecret = Utilities.getStringFromSharedPrefs(getString(R.string.twitter_oauth_secret));
	    
		    if (sTokenSecret == null) {
		    	Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_twitter_secret));
		    } else {
		    	new AsyncTask<Void, Void, twitter4j.Status>() {
		    		@Override
		    		protected twitter4j.Status doInBackground(Void... params) {
		    			twitter4j.Status status = null;
		    			
						/** Set up a new Twitter instance. */
						if (twitter == null) {
							ConfigurationBuilder cb = new ConfigurationBuilder();
							cb.setOAuthConsumerKey(getString(R.string.twitter_application_consumer_key));
							cb.setOAuthConsumerSecret(getString(R.string.twitter_application_consumer_secret));
							cb.setOAuthAccessToken(Utilities.getStringFromSharedPrefs(getString(R.string.twitter_oauth_token)));
							cb.setOAuthAccessTokenSecret(Utilities.getStringFromSharedPrefs(getString(R.string.twitter_oauth_secret)));
							
							Configuration configuration = cb.build();
							twitter = new TwitterFactory(configuration).getInstance();
						}
						
						StatusUpdate stat = new StatusUpdate(m_edtMessage.getText().toString());
						File file = new File(m_sPath);
						// The photo at m_sPath is uploaded as the status media.
						stat.setMedia(file);

						try {
							status = twitter.updateStatus(stat);
						} catch (TwitterException e) {
			    			e.printStackTrace();
			    		} catch (IllegalStateException e) {
			    			e.printStackTrace();
			    		} finally {
			    			// Runs after success and failure alike, so the photo file is deleted
			    			// and its URI broadcast on either outcome.
			    			if (file != null) {
								/** Delete the cache file. */
								file.delete();
								
								/** Notify the media scanner about the file. */
								Utilities.broadcastImageSaved(Uri.parse("file://" + m_sPath));
			    			}
						}
						
						return status;
		    		}
		    		
		    		@Override
		    		protected void onPostExecute(twitter4j.Status status) {
		    			// A null status means updateStatus threw an exception. The screen closes
		    			// only on success and stays open after an error.
		    			if (status != null) {
		    				Utilities.displayMsg("Look successfully shared on Twitter!");
		    				
		    				finish();
		    			} else {
		    				Utilities.displayMsg("There was an error connecting to Twitter, please exit this screen and try again");
		    			}
	    			}
		    	}.execute();
		    }
	    }
	}
}
