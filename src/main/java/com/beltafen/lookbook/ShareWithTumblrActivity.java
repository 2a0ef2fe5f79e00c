/*
 * Lets the user post a look's photo, with an editable caption and a link back to the look, to one
 * of their Tumblr blogs. onCreate reads the look's extras, builds the views and loads the image in
 * the background; if the session reports a Tumblr login, GetTumblrUserTask rebuilds the client
 * from the stored token and fills the blog spinner. Otherwise the Share item starts
 * LoginToTumblrTask, which opens the browser. The callback reaches onNewIntent, and
 * ConnectToTumblrTask exchanges the verifier, stores the token and chains to GetTumblrUserTask.
 * The static consumer, provider, client, user and login flag carry this state between the tasks
 * and callbacks.
 */
package com.beltafen.lookbook;

import android.app.ProgressDialog;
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.exceptions.JumblrException;
import com.tumblr.jumblr.types.Blog;
import com.tumblr.jumblr.types.Photo;
import com.tumblr.jumblr.types.PhotoPost;
import com.tumblr.jumblr.types.User;

import java.io.File;
import java.io.IOException;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.scribe.exceptions.OAuthConnectionException;

public class ShareWithTumblrActivity extends ActionBarActivity {

    /**
     * Static so the consumer holding the request token from LoginToTumblrTask is the same object
     * ConnectToTumblrTask passes to retrieveAccessToken when the redirect arrives.
     */
    private static CommonsHttpOAuthConsumer consumer;
    private static CommonsHttpOAuthProvider provider;
    private static JumblrClient client;
    /**
     * Stays null until a GetTumblrUserTask has fetched the account; shareToTumblr treats null as
     * "still connecting".
     */
    private static User user;
    /**
     * Set when the browser login starts and cleared once the redirect is handled; onNewIntent
     * ignores new intents while it is false.
     */
    private static boolean bIsLoggingInToTumblr = false;
	
	private ImageView m_ivLook = null;
    private Spinner m_spnBlog = null;
    private ArrayAdapter<String> m_adapter = null;
	private EditText m_edtCaption = null;
	private ProgressDialog m_dlgUploadProgress = null;
	
	/**
	 * Stays -1 when the extra is missing; it becomes the temp file name and is appended to the
	 * look URL.
	 */
	private int m_nLookID = -1;
    private String m_sURL = null;
    private String m_sUserName = null;
    private String m_sLookTitle = null;
	/**
	 * Null until the image loader callback delivers a usable bitmap; shareToTumblr refuses to post
	 * while it is null.
	 */
	private Bitmap m_bmImage = null;
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_with_tumblr, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// The share item is reported as consumed (true); any other item, such as home, goes to the
    	// superclass.
    	boolean bResult = true;
    	
    	switch(item.getItemId()) {
    	
    		case R.id.miShareWithTumblrShare: onShare(); break;
    	
    		default: bResult = super.onOptionsItemSelected(item); break;
    	}
    	
    	return bResult;
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        // Extras are read and the views built once, so a return from the login browser or another
        // app keeps the typed caption and the chosen blog.
        m_nLookID = getIntent().getIntExtra(getString(R.string.look_param_id), -1);
    	m_sUserName = getIntent().getStringExtra(getString(R.string.user_param_name));
    	m_sLookTitle = getIntent().getStringExtra(getString(R.string.look_param_title));
        m_sURL = getIntent().getStringExtra(getString(R.string.post_look_param_photo));

    	initViews();
   
    	// Without a stored login the spinner stays empty until the user logs in through Share.
    	if(LBSession.getSession().isLoggedIntoTumblr()) {
    		
    		/// Handles case where user was already logged into Tumblr.
    		new GetTumblrUserTask().execute();
    	}
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	if(bIsLoggingInToTumblr) {
    	
	    	/// Handles the redirect from the Tumblr login.
	    	getTumblrAccessToken(intent);
    	}
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if(m_dlgUploadProgress != null && m_dlgUploadProgress.isShowing()) m_dlgUploadProgress.dismiss();
    }
   
    /** Functions *****************************************************************************************************/
    private void initViews() {
    	setContentView(R.layout.share_with_tumblr);
    	
    	// Set up the action bar.
        Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);
        if(toolbar != null)
        {        	
        	toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
            
            SpannableString spanTitle = new SpannableString(getString(R.string.title_share_with_tumblr));
            // The span runs from 0 to the title's length, so the bold typeface covers the whole
            // title.
            spanTitle.setSpan(new CustomTypefaceSpan("", LookbookApplication.getInstance().getLBTypefaceBold()), 0, spanTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbar.setTitle(spanTitle);
            setSupportActionBar(toolbar);

            // Show back caret in action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Set back caret click listener.
            toolbar.setNavigationIcon(R.drawable.action_icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Finishes this screen and returns to whatever launched it rather than to a
					// declared parent.
					ShareWithTumblrActivity.this.finish();
				}
			});
        }
       
        // Look
        m_ivLook = (ImageView)findViewById(R.id.ivShareWithTumblrImage);
        
        // Cached in memory only and scaled EXACTLY; loadImage is given no target view, so the
        // listener below both shows the bitmap and keeps it for upload.
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisk(false);
		optionsBuilder.imageScaleType(ImageScaleType.EXACTLY);
		
		ImageLoader.getInstance().loadImage(m_sURL, optionsBuilder.build(), new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			
				// A null or recycled bitmap is skipped, leaving m_bmImage null so Share keeps
				// asking the user to wait.
				if(loadedImage != null && !loadedImage.isRecycled()) {
					m_ivLook.setScaleType(ImageView.ScaleType.CENTER_CROP);
					m_ivLook.setImageBitmap(loadedImage); 
					m_bmImage = loadedImage;
				}
			}
		});
		
		m_spnBlog = (Spinner)findViewById(R.id.spnShareWithTumblrBlogName);
		// The adapter starts empty and is filled with blog names by
		// GetTumblrUserTask.onPostExecute.
		m_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		m_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		m_spnBlog.setAdapter(m_adapter);
		
		m_edtCaption = (EditText)findViewById(R.id.edtShareWithTumblrCaption);
		// Default caption joins user name and look title, e.g. "ana" and "Red coat" give "ana -
		// Red coat".
		m_edtCaption.setText(m_sUserName + " - " + m_sLookTitle);
		m_edtCaption.setTypeface(LookbookApplication.getInstance().getLBTypeface());
    }
    
    /** Tumblr ************************************************************************************************************/
    private void getTumblrAccessToken(Intent intent) {
    	
    	// Cleared first, so a later intent is ignored even when this one carries no usable
    	// verifier.
    	bIsLoggingInToTumblr = false;
    	
    	// Get the callback when we asked the user to authorise.
        Uri uri = intent.getData();
        
        // Only a URI starting with the registered callback is read; any other data, or a missing
        // verifier, leaves the user not logged in.
        if(uri != null && uri.toString().startsWith(getString(R.string.tumblr_share_callback_url))) {
        
        	String verifier = uri.getQueryParameter(getString(R.string.tumblr_oauth_verifier));
        	
        	 if(verifier != null) {
             
            	/// Let the provider know that the user has finished authorising, then get access tokens and start interacting with Tumblr.
             	new ConnectToTumblrTask().execute(verifier);
        	}
        }
    }
	
    // Share
    private void onShare() {
    	
    	// Check to see if you have connect to tumblr. if you have, start share process if not start tumblr auth
		if(LBSession.getSession().isLoggedIntoTumblr()) { // if authorized, then continue
			shareToTumblr();
		} 
		else { // if not authorized, start http request for tumblr authorization
			new LoginToTumblrTask().execute();
		}
    }
    
    // Upload info to tumblr
    private void shareToTumblr() {
	
		// Checks run in order: account, image, token, secret, name, selected blog. The first that
		// fails shows a message and nothing is posted.
		if(user == null) {
		
			Utilities.displayMsg("Connecting to Tumblr, please try again in a sec a few seconds");
		} 
		else if(m_bmImage == null) {
		
			Utilities.displayMsg("Preparing high-res image for upload, please try again in a few seconds");
		} 
		else {
		
			String sToken = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_oauth_token));
			
			if(sToken == null) {
			
				Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_tumblr_token));
			} 
			else {
			
				String sSecret = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_oauth_secret));
				
				if(sSecret == null) {
				
					Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_tumblr_secret));
				} 
				else {	
					
					String sName = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_name));
					
					if(sName == null) {
					
						Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_tumblr_name));
					} 
					else {
						
						// The selection is null while the spinner is empty, as before the blog
						// list arrives or when the account lists no blogs.
						if(m_spnBlog.getSelectedItem() == null) {
						
							Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_tumblr_blog));
						} 
						else {
													
							// Posting...
							m_dlgUploadProgress = new ProgressDialog(this);
							// Non-cancelable and indeterminate: it stays up until the task fails
							// or the activity is destroyed.
							m_dlgUploadProgress.setTitle(getString(R.string.dlg_title_sharing_to_tumblr));
							m_dlgUploadProgress.setMessage(getString(R.string.dlg_msg_default_progress));
							m_dlgUploadProgress.setCancelable(false);
							m_dlgUploadProgress.setIndeterminate(true);
							m_dlgUploadProgress.show();
							
							// The bitmap is written to a file because Photo is built from a File;
							// look 42 passes the name "42".
							final File file = Utilities.saveImageToSD(m_bmImage, String.valueOf(m_nLookID));
							
							AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

						        @Override
						        protected Boolean doInBackground(final Void... params) {
									
						        	// Returns false and posts nothing when no client has been
						        	// built yet.
						        	if(client == null || m_spnBlog == null) return false;
						        	
						        	try {						        		
										// Posts to the blog name chosen in the spinner; the link
										// is the look_url string followed by the ID, e.g. base +
										// "42".
										PhotoPost photo = client.newPost(m_spnBlog.getSelectedItem().toString(), PhotoPost.class);
										Photo p = new Photo(file);
										photo.setPhoto(p);
										photo.setCaption(m_edtCaption.getText().toString());
										photo.setLinkUrl(getString(R.string.look_url) + m_nLookID);
										// save() performs the upload; each caught exception is
										// printed and turns into a false result.
										photo.save();
						        		
						        	} catch (IllegalAccessException e) {
										e.printStackTrace();
										return false;
									} catch (InstantiationException e) {
										e.printStackTrace();
										return false;
									} catch (IOException e) {
										e.printStackTrace();
										return false;
									} catch (JumblrException e) {
										e.printStackTrace();
										return false;
									} finally {
										// Remove the temporary image file
										if(file != null) {
											
											// The finally block runs on success and failure alike,
											// so the temporary file is removed either way before
											// its URI is broadcast.
											file.delete();
										    Utilities.broadcastImageSaved(Uri.parse("file://" + file.getAbsolutePath()));
										}
									}
						        	
						        	return true;
						        }

						        @Override
						        protected void onPostExecute(Boolean bPostSuccessful) {
						        	
						        	// On success the activity finishes and onDestroy dismisses the
						        	// dialog; on failure only the dialog is dismissed, so the user
						        	// can press Share again.
						        	if(bPostSuccessful) {
						        	
						        		Utilities.displayMsg("Look successfully shared on Tumblr!");
						        		ShareWithTumblrActivity.this.finish();
						        	}
						        	else if(m_dlgUploadProgress != null && m_dlgUploadProgress.isShowing()) {
						        	
						        		m_dlgUploadProgress.dismiss();
						        	}
						        }    
						    };
						    
							asyncTask.execute();
						}
					}
				}
			}	
		}
    }
    
    
    
    // Log into your tumblr account and get auth
	private class LoginToTumblrTask extends AsyncTask<String, Void, Void> { // get authorize url and intent if not already authed

    	
    	@Override
		protected Void doInBackground(String... args) {

    		// Set before the browser opens, so the callback that later arrives in onNewIntent is
    		// processed.
    		bIsLoggingInToTumblr = true;
    		
    		// Create an OAuth consumer.
			consumer = new CommonsHttpOAuthConsumer(getString(R.string.tumblr_application_consumer_key), getString(R.string.tumblr_application_consumer_secret));

			// Create an oauthprovider
			provider = new CommonsHttpOAuthProvider(getString(R.string.tumblr_request_token_url), getString(R.string.tumblr_access_token_url), getString(R.string.tumblr_authorize_url));

			// Ask android to launch a browser so the user can authorise.
			try {
		        // retrieveRequestToken makes a network call, which is why it runs in
		        // doInBackground. It stores the request token in consumer and returns the
		        // authorize URL carrying the callback that getTumblrAccessToken later matches.
		        String authUrl = provider.retrieveRequestToken(consumer, getString(R.string.tumblr_share_callback_url));

		        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl)));
			} catch (OAuthMessageSignerException e) {
				e.printStackTrace();
			} catch (OAuthNotAuthorizedException e) {
				e.printStackTrace();
			} catch (OAuthExpectationFailedException e) {
				e.printStackTrace();
			} catch (OAuthCommunicationException e) {
				e.printStackTrace();
			}

			// Failures are only printed; no browser opens and the flag stays set.
			return null;
		}
    }
    
    private class ConnectToTumblrTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(final String... verifier) {

			// Finish the auth process.
			try {
				// On failure the exception is only printed and onPostExecute shows the error,
				// storing no token.
				provider.retrieveAccessToken(consumer, verifier[0]);
				// On success consumer now holds the access token and secret that onPostExecute
				// saves.
				return true;
			} catch (OAuthMessageSignerException e1) {
				e1.printStackTrace();
			} catch (OAuthNotAuthorizedException e1) {
				e1.printStackTrace();
			} catch (OAuthExpectationFailedException e1) {
				e1.printStackTrace();
			} catch (OAuthCommunicationException e1) {
				e1.printStackTrace();
			}
			
			return false;
        }
       
        @Override
        protected void onPostExecute(Boolean bConnected) {
        
        	if(!bConnected) {
        		Utilities.displayMsg(getString(R.string.error_msg_connect_tumblr));
        		return;
        	}
        	
	        //Set a boolean to show we're properly authed.
	        SharedPreferences.Editor e = LookbookApplication.getInstance().getSharedPrefs().edit();
		    
		    // Saved under the same keys that GetTumblrUserTask and shareToTumblr read back;
		    // commit() writes synchronously, so they are in place before the chained task runs.
		    e.putString(getString(R.string.tumblr_oauth_token), consumer.getToken());
			e.putString(getString(R.string.tumblr_oauth_secret), consumer.getTokenSecret());
			e.putBoolean(getString(R.string.tumblr_logged_in), true);
	
			e.commit();
			
	        // Chained here so the blog list appears right after login without another Share press.
	        new GetTumblrUserTask().execute();
        }
		
    }
    
    private class GetTumblrUserTask extends AsyncTask<String, Void, String> {

    	@Override
		protected void onPreExecute() {
    		
    		// Runs on the main thread before the fetch; each run builds a fresh client from the
    		// app keys and the stored token and secret.
    		client = new JumblrClient(getString(R.string.tumblr_application_consumer_key), getString(R.string.tumblr_application_consumer_secret));
				
			String sToken = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_oauth_token));
			String sSecret = Utilities.getStringFromSharedPrefs(getString(R.string.tumblr_oauth_secret));
	    	client.setToken(sToken, sSecret);
		}
    	
    	@Override
		protected String doInBackground(String... args) {

    		String sName = null;
			
			try {
				// The network call that replaces the static user. On success the name is saved so
				// shareToTumblr's name check passes; either caught exception leaves sName null.
				user = client.user();
				sName = user.getName();
				Utilities.saveString(getString(R.string.tumblr_name), sName);
			} catch (OAuthConnectionException e) {
				
			} catch (JumblrException e) {

			}
			
			return sName;
		}
    	
    	@Override
        protected void onPostExecute(String sResult) {
    		// A null name means the account could not be fetched.
    		if(sResult != null) {
    		
	    		List<Blog> zBlogs = user.getBlogs();
	    		int i;
	    		
	    		// Blog names are added in the order returned and the first is preselected as the
	    		// default target.
	    		for(i = 0; i < zBlogs.size(); i++) m_adapter.add(zBlogs.get(i).getName());
	    		
	    		m_adapter.notifyDataSetChanged();
	    		
	    		m_spnBlog.setSelection(0);
    		} 
    		else {
    		 
    			// Mark the user as no longer logged into Tumblr
    			SharedPreferences.Editor e = LookbookApplication.getInstance().getSharedPrefs().edit(); 
    			// Clearing the flag sends the next Share through the browser login again.
    			e.putBoolean(getString(R.string.tumblr_logged_in), false);
    			e.commit();
    			
    			Utilities.displayMsg(getString(R.string.error_msg_get_tumblr_user));
    		}
    	}
	}
}
