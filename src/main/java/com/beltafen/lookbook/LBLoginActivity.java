/*
 * Signs the user in either by posting a username and password to the login API or by exchanging a
 * Facebook access token for a site login, and can launch sign-up. Both login paths end in
 * LoginResponseHandler. handleLogin stores the returned user in LBSession, broadcasts the
 * authenticated intent, sets RESULT_OK and finishes, while a refused or failed login logs the
 * session out. m_bLoggingIn is set when a login starts and cleared by the response handler or the
 * Facebook session callback; while it is set, onBackPressed ignores back presses.
 * m_bActivityResumed stops the Facebook callback from acting while paused. One ProgressDialog
 * field serves both paths. The Facebook UiLifecycleHelper has each lifecycle callback forwarded to
 * it.
 */
package com.beltafen.lookbook;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.loopj.android.http.RequestParams;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLoginActivity extends ActionBarActivity {

	/**
	 * Identifies the sign-up activity's result in onActivityResult.
	 */
	public static final int REQ_CODE_SIGN_UP   = 0;
	
	private EditText m_edtUsername;
	private EditText m_edtPassword;
	private Button m_btnLogin;
	private LoginButton m_btnLoginWithFacebook;

	private ProgressDialog m_dlgLoginProgress = null;
	/**
	 * Runs on Facebook session state changes. It is given both to UiLifecycleHelper and to each
	 * explicit open request.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	     
		@Override	
	    public void call(Session session, SessionState state, Exception exception) {
	        handleLoginWithFacebook(session, state, exception);
	    }
	};
	private UiLifecycleHelper uiHelper;
	/**
	 * Set in onResume and cleared in onPause; handleLoginWithFacebook acts only while this is
	 * true.
	 */
	private boolean m_bActivityResumed = false;
	private boolean m_bLoggingIn       = false;
	
	private String  m_sUsername        = "";
	private String  m_sPassword        = "";
	private String  m_sFacebookToken   = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
		setListeners();
     
        // Created after the views. The helper then receives onResume, onPause, onDestroy,
        // onSaveInstanceState and onActivityResult from this activity.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.miLoginSignUp:
			onSignUp();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    Utilities.trackScreen(this, R.string.ga_screen_login);
    }

	@Override
	public void onResume() {
		
	    super.onResume();
	    uiHelper.onResume();
	    
	    m_bActivityResumed = true;
	}

	@Override
	public void onPause() {
		
	    super.onPause();
	    uiHelper.onPause();
	    
	    m_bActivityResumed = false;
	    
	    // A showing dialog is dismissed and the field cleared, so a dialog is not left attached to
	    // a paused window.
	    if (m_dlgLoginProgress != null) {
        	
        	if (m_dlgLoginProgress.isShowing()) {

        		m_dlgLoginProgress.dismiss();
        		m_dlgLoginProgress = null;
            }
    	}
	}

	@Override
	public void onDestroy() {
		
	    super.onDestroy();
	    uiHelper.onDestroy();
	    
	    if (m_dlgLoginProgress != null) {
        	
        	if (m_dlgLoginProgress.isShowing()) {

        		m_dlgLoginProgress.dismiss();
            }
    	}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	   
		super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	      
		// Hands the result to the active Facebook session, which completes a pending Facebook
		// login.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		
	    // Only the sign-up request code is handled here; other codes are left to the Facebook
	    // calls above.
	    switch (requestCode) {
	    
		    case REQ_CODE_SIGN_UP:
		    	
		    	// A completed sign-up counts as a login, so this screen announces it as handleLogin
		    	// does and passes RESULT_OK on to its own caller.
		    	if (resultCode == RESULT_OK) {
		    		
		    		sendBroadcast(new Intent(getString(R.string.intent_filter_user_authenticated)));
		    		setResult(RESULT_OK);
		    		finish();
		    	}
		    	break;
	    }
	}
 
	@Override
	public void onBackPressed() {
		
		// Back is swallowed while a login is in progress, so the screen cannot close under an
		// outstanding request.
		if (!m_bLoggingIn) {
		
			super.onBackPressed();
		}
	}
	
	private void initViews() {
		
		setContentView(R.layout.lb_login);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);		
        if (toolbar != null) {
        	
        	toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
        	
        	String sTitle = getString(R.string.title_sign_in);
	     	SpannableString spanTitle = new SpannableString(sTitle);
	     	spanTitle.setSpan(new CustomTypefaceSpan("", LookbookApplication.getInstance().getLBTypefaceBold()), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                  
	     	toolbar.setTitle(spanTitle);
            setSupportActionBar(toolbar);
        }
		
		m_edtUsername      	   = (EditText)    findViewById(R.id.edtLoginName);
		m_edtPassword      	   = (EditText)    findViewById(R.id.edtLoginPassword);
		m_btnLogin         	   = (Button)      findViewById(R.id.btnLBLoginSignIn);
		m_btnLoginWithFacebook = (LoginButton) findViewById(R.id.btnLoginWithFacebook);
		// Suppressing single sign-on makes Facebook login use its web dialog instead of the
		// installed Facebook app.
		m_btnLoginWithFacebook.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		
		m_edtUsername.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtPassword.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_btnLogin.setTypeface(LookbookApplication.getInstance().getLBTypeface());
	}
	
	private void setListeners() {
		
		m_btnLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				onLogin();
			}
		});
		
		m_btnLoginWithFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				onLoginWithFacebook();
			}
		});
	}
	
	/**
	 * Username is checked before password, and each empty field shows its own message without
	 * sending anything. For example, an empty username with a typed password shows only the email
	 * error.
	 */
	private void onLogin() {
		
		m_sUsername = m_edtUsername.getText().toString();
		
		if (m_sUsername.length() == 0){
			
			Utilities.displayMsg(getString(R.string.error_msg_email));
		}
		else {
			
			m_sPassword = m_edtPassword.getText().toString();
			
			if(m_sPassword.length() == 0){
				
				Utilities.displayMsg(getString(R.string.error_msg_password));
			}
			else {
				
				m_bLoggingIn = true;
				
				RequestParams params = new RequestParams();
				params.put(getString(R.string.login_key_user), m_sUsername);
				params.put(getString(R.string.login_key_pass), m_sPassword);
				m_dlgLoginProgress = new ProgressDialog(this);
				m_dlgLoginProgress.setTitle(getString(R.string.dlg_title_logging_in));
				m_dlgLoginProgress.setMessage(getString(R.string.dlg_msg_default_progress));
				// The dialog cannot be cancelled; it goes away only through the response handlers
				// or the lifecycle methods.
				m_dlgLoginProgress.setCancelable(false);
				m_dlgLoginProgress.setIndeterminate(true);
				m_dlgLoginProgress.show();
				LBClient.post(getString(R.string.api_login), params, new LoginResponseHandler());
			}
		}
	}
	
	private void onLoginWithFacebook() {
		
		m_bLoggingIn = true;
		Session session = Session.getActiveSession();
		
	    // A session that is neither opened nor closed is opened for reading with the shared
	    // callback. Any other session goes through openActiveSession with the login UI allowed.
	    if (!session.isOpened() && !session.isClosed()) {

	        Session.OpenRequest request = new Session.OpenRequest(this);
	        request.setCallback(callback);
	        session.openForRead(request);
	    }
	    else {
	        
	    	Session.openActiveSession(this, true, callback);
	    }
	} 
	
	private void onSignUp() {
		
		Intent intent = new Intent(this, LBSignUpActivity.class);
		// The outcome returns through onActivityResult under REQ_CODE_SIGN_UP.
		startActivityForResult(intent, REQ_CODE_SIGN_UP);
	}
	
	private void handleLogin(JSONObject jsonObj) throws JSONException {
		
		// If validateResponse returns false, the activity stays open and usable, and the user is
		// not logged in.
		if (m_dlgLoginProgress != null && m_dlgLoginProgress.isShowing()) {
			
			m_dlgLoginProgress.dismiss();
		}
		
		if (Utilities.validateResponse(jsonObj)) {
			
			// The whole response object is handed to the session as the user.
			LBSession.getSession().setUser(jsonObj);
			Intent intent = new Intent(getString(R.string.intent_filter_user_authenticated));
			sendBroadcast(intent);
			setResult(RESULT_OK);
			finish();	
		}
		else {
			
			// As in onFailure: a refused login, such as a Facebook token exchange, leaves nothing
			// half logged in.
			LBSession.getSession().setOnLBSessionEndedListener(null);
			LBSession.getSession().logout(true);
		}
	}

	private void handleLoginWithFacebook(Session session, SessionState state, Exception exception) {
		
		// Cleared on every session callback, whatever the state, so back works again once Facebook
		// reports.
		m_bLoggingIn = false;
		
		if (m_bActivityResumed) {
		
			// Exchange the Facebook access token for a site login
			if (state.isOpened()) {
				
				// This dialog is later dismissed by handleLogin or by the handler's onFailure.
				m_dlgLoginProgress = new ProgressDialog(this);
				m_dlgLoginProgress.setTitle(getString(R.string.dlg_title_logging_in));
				m_dlgLoginProgress.setMessage(getString(R.string.dlg_msg_default_progress));
				m_dlgLoginProgress.setCancelable(false);
				m_dlgLoginProgress.setIndeterminate(true);
				m_dlgLoginProgress.show();
				
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					
					@Override
				    public void onCompleted(GraphUser user, Response response) {
						
						// The token comes from the active session, not from the session passed to
						// this method.
						m_sFacebookToken = Session.getActiveSession().getAccessToken();
						
						if (m_sFacebookToken == null) {
							
							Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_facebook_token));	
						}
						else {
							
							// Marked as a Facebook login before the server answers; the logout in
							// onFailure, or in handleLogin for a refused body, undoes this if the
							// exchange fails.
							LBSession.getSession().setAsLoggedInWithFacebook();
							RequestParams params = new RequestParams();
							params.put(Utilities.getStringFromResource(R.string.login_key_facebook_token), m_sFacebookToken);
					        LBClient.post(Utilities.getStringFromResource(R.string.api_login_with_facebook), params, new LoginResponseHandler());
						}
				    }
				});
		
				// The request runs in the background; onCompleted fires later and starts the site
				// token exchange.
				request.executeAsync();
			}
		}
	}
	
	/**
	 * Used by both the password login and the Facebook token exchange.
	 */
	private class LoginResponseHandler extends LBHttpResponseHandler {
		 
        @Override
        public void onSuccess(int nStatusCode, Header[] headers, JSONObject jsonObj) {
            
        	// Cleared before handling, so the back button works again even if handleLogin throws.
        	m_bLoggingIn = false;
        	
        	try {

        		handleLogin(jsonObj);
			} 
        	catch(JSONException e) {

        		// A JSONException from handleLogin shows the generic login error; the user stays
        		// on this screen.
        		Utilities.displayMsg(getString(R.string.error_msg_login));
				e.printStackTrace();
			}
        }
        
        @Override
        public void onFailure(int nStatusCode, Header[] headers, Throwable zThrowable, JSONObject jsonObj) {
        	
        	m_bLoggingIn = false;
        	// Stored credentials are cleared on failure; the text fields keep what was typed.
        	m_sUsername = "";
        	m_sPassword = "";
        	
        	if (m_dlgLoginProgress != null) {
        		
        		if (m_dlgLoginProgress.isShowing()) {
        			
        			m_dlgLoginProgress.dismiss();
        		}
        	}
        	
        	try {
				Utilities.validateResponse(jsonObj);
			} catch (JSONException jsonEx) {
				
				jsonEx.printStackTrace();
			}
        	
        	// As in handleLogin's refused branch, a failed request ends the session, which also
        	// undoes the Facebook login mark set before the exchange.
        	LBSession.getSession().setOnLBSessionEndedListener(null);
        	LBSession.getSession().logout(true);
        }
	}
}
