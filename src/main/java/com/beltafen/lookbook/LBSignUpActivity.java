/*
 * Runs the sign-up screen, which offers two routes: a form whose first name, gender, email and
 * password are posted to the register API, and a Facebook login whose access token is posted to
 * the Facebook login API once the session opens and the Graph "me" request returns. Both routes
 * share one progress dialog and the m_bSigningUp flag, which blocks the back key while it is set.
 * The response handlers clear the flag and dismiss the dialog. On success they store the user in
 * LBSession, set RESULT_OK and finish. A "no user" error from the Facebook login API starts
 * FacebookSignUpActivity for a result, and an OK result from it finishes this screen with OK too.
 */
package com.beltafen.lookbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LBSignUpActivity extends ActionBarActivity
{

	/*
	 * Keys/Constants
	 */
	public static final int REQ_CODE_FACEBOOK_SIGN_UP = 0;

	/*
	 * Member variables
	 */
	private ProgressDialog m_dlgSignUpProgress = null;
	/**
	 * Receives every lifecycle call below so the Facebook session follows this activity's state.
	 */
	private UiLifecycleHelper uiHelper;
	private EditText m_edtFirstName;
	private TextView m_edtGender;
	private EditText m_edtEmail;
	private EditText m_edtPassword;
	private Button m_btnSignUp;
	private LoginButton m_btnSignUpWithFacebook;
	/**
	 * True only between onResume and onPause; handleSignUpWithFacebook ignores an opened session
	 * while this is false.
	 */
	private boolean m_bActivityResumed = false;
	/**
	 * While true, onBackPressed does nothing, so the user cannot leave mid-request.
	 */
	private boolean m_bSigningUp = false;
	
	/*
	 * Member classes
	 */
	private class SignUpResponseHandler extends LBHttpResponseHandler 
	{

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) 
		{
			// Flag and dialog are cleared before parsing, so a JSONException below still leaves
			// the screen usable.
			m_bSigningUp = false;
			if (null != m_dlgSignUpProgress && m_dlgSignUpProgress.isShowing())
			{
				m_dlgSignUpProgress.dismiss();
			}
			try
			{
				// Finishes the screen only when validateResponse accepts the reply.
				handleSignUp(jsonObj);				
			} 
			catch (JSONException e) 
			{
				Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_sign_up));
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e,
				JSONObject jsonObj) 
		{
			m_bSigningUp = false;
			if (null != m_dlgSignUpProgress 
					&& m_dlgSignUpProgress.isShowing())
			{
				m_dlgSignUpProgress.dismiss();
			}
			// A failure without a JSON body goes straight past this; with a body, validateResponse
			// is called and its result is not used.
			if (null != jsonObj)
			{
				try 
				{	
					Utilities.validateResponse(jsonObj);					
				} 
				catch (JSONException ex) 
				{
					ex.printStackTrace();
				}
			}			
		}
	}

	/**
	 * Handles the Facebook login API reply: success logs in through handleLogin, and failure may
	 * lead to the Facebook sign-up screen through handleSignUpWithFacebookFailed.
	 */
	private class SignUpWithFacebookResponseHandler 
		extends LBHttpResponseHandler
	{
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
		{
			m_bSigningUp = false;
			if (null != m_dlgSignUpProgress && m_dlgSignUpProgress.isShowing())
			{
				m_dlgSignUpProgress.dismiss();
			}
			try 
			{
				handleLogin(jsonObj);
			} 
			catch (JSONException e) 
			{
				Utilities.displayMsg(getString(R.string.error_msg_login));
				e.printStackTrace();
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e,
				JSONObject jsonObj)
		{
			m_bSigningUp = false;
			if (null != m_dlgSignUpProgress && m_dlgSignUpProgress.isShowing())
			{
				m_dlgSignUpProgress.dismiss();
			}
			handleSignUpWithFacebookFailed(jsonObj);
		}
	}
	
	/*
	 * Override methods
	 */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The callback field is assigned during construction, before onCreate runs, so it is
        // already set here.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        initViews();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	Utilities.trackScreen(this, R.string.ga_screen_sign_up);
    }
    
	@Override
    public void onResume() 
    {
        super.onResume();
        uiHelper.onResume();
        m_bActivityResumed = true;
    }

    @Override
    public void onPause() 
    {
        super.onPause();
        uiHelper.onPause();
        m_bActivityResumed = false;
        // The dialog reference is dropped only when it was showing; the handlers null-check it, so
        // a reply arriving after pause does not touch the old dialog.
        if (null != m_dlgSignUpProgress)
		{
			if (m_dlgSignUpProgress.isShowing())
			{
				m_dlgSignUpProgress.dismiss();
				m_dlgSignUpProgress = null;
			}
		}
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        uiHelper.onDestroy();
        if (null != m_dlgSignUpProgress && m_dlgSignUpProgress.isShowing())
        {
        	m_dlgSignUpProgress.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) 
    {
        super.onSaveInstanceState(savedState);
        uiHelper.onSaveInstanceState(savedState);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	uiHelper.onActivityResult(requestCode, resultCode, data);
    	// Hands the result to the active session so a login opened by onSignUpWithFacebook can
    	// complete.
    	Session.getActiveSession().onActivityResult(this, 
    			requestCode, resultCode, data);
    	// An OK result from FacebookSignUpActivity means the user was registered there, so this
    	// screen closes with OK as well.
    	if (requestCode == REQ_CODE_FACEBOOK_SIGN_UP)
    	{
    		if (Activity.RESULT_OK == resultCode)
    		{
    			setResult(Activity.RESULT_OK);
    			finish();
    		}
    	}
    }
    
    @Override
    public void onBackPressed()
    {
		// Avoid cancelling "Sign up" while signing up
    	if (!m_bSigningUp)
    	{
    		super.onBackPressed();
    	}    	
    }
    
	/*
	 * Private methods
	 */
    private void initViews()
    {
    	setContentView(R.layout.lb_sign_up);
    	
    	// Set up toolbar
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // The layout may lack a toolbar; in that case no title styling or support action bar is
        // set.
        if (null != toolbar)
		{
			toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
			String sTitle = getString(R.string.title_sign_up);
			SpannableString spanTitle = new SpannableString(sTitle);
			// One span covering indexes 0 to the title length applies the bold typeface to the
			// whole title.
			spanTitle.setSpan(new CustomTypefaceSpan("", 
					LookbookApplication.getInstance().getLBTypefaceBold()),
					0, sTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			toolbar.setTitle(spanTitle);
			setSupportActionBar(toolbar);
		}
        
    	m_edtFirstName = (EditText)findViewById(R.id.edtLBSignUpFirstName);
    	m_edtGender = (TextView)findViewById(R.id.edtLBSignUpGender);
    	m_edtEmail = (EditText)findViewById(R.id.edtLBSignUpEmail);
    	m_edtPassword = (EditText)findViewById(R.id.edtLBSignUpPassword);
    	
    	m_btnSignUp = (Button)findViewById(R.id.btnLBSignUpRegister);
    	m_btnSignUpWithFacebook = (LoginButton)findViewById(R.id.btnSignUpWithFacebook);
    	// SUPPRESS_SSO makes the Facebook SDK log in through its web dialog instead of the
    	// installed Facebook app.
    	m_btnSignUpWithFacebook.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
    	
    	m_edtFirstName.setTypeface(
    			LookbookApplication.getInstance().getLBTypeface());
    	m_edtGender.setTypeface(
    			LookbookApplication.getInstance().getLBTypeface());
    	m_edtEmail.setTypeface(
    			LookbookApplication.getInstance().getLBTypeface());
    	m_edtPassword.setTypeface(
    			LookbookApplication.getInstance().getLBTypeface());
    	m_btnSignUp.setTypeface(
    			LookbookApplication.getInstance().getLBTypeface());
    	
    	m_edtGender.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSelectGender();				
			}
		});
    	
    	m_btnSignUp.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				onSignUp();			
			}
		});
    	
    	// Clicks run onSignUpWithFacebook, which creates and opens its own session.
    	m_btnSignUpWithFacebook.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				onSignUpWithFacebook();
			}
		});
    }

	private void onSelectGender()
	{

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		// The dialog index selects from this array, so picking item 0 writes the lbl_guy text into
		// the gender field; onSignUp later lowercases it.
		final String[] szGenderOptions = {getString(R.string.lbl_guy),
				getString(R.string.lbl_girl)};
		dlgBuilder.setItems(szGenderOptions, new DialogInterface.OnClickListener()
		{			
			@Override
			public void onClick(DialogInterface dlg, int nPos)
			{
				m_edtGender.setText(szGenderOptions[nPos]);
			}
		});		
		
		AlertDialog dlgGender = 
				dlgBuilder.setTitle(Utilities.getStringFromResource(
						R.string.dlg_title_gender)).create();
		// Touching outside dismisses the dialog and leaves the gender field unchanged.
		dlgGender.setCanceledOnTouchOutside(true);
		dlgGender.show();
		dlgGender.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
	}
    
    private void onSignUp()
    {
    	// Validate first name
    	String sFirstName = m_edtFirstName.getText().toString();
    	// Fields are checked in the order first name, gender, email, password, and only the first
    	// empty one is reported. Only emptiness is tested, so a value of "  " passes.
    	if (0 == sFirstName.length())
    	{
    		Utilities.displayMsg(getString(R.string.error_msg_first_name));
    	}
    	else
    	{
    		// Validate gender
        	String sGender = m_edtGender.getText().toString().
        			toLowerCase(Locale.US);
        	if (0 == sGender.length())
        	{
        		Utilities.displayMsg(getString(R.string.error_msg_gender));
        	}
        	else
        	{
        		// Validate email
            	String sEmail = m_edtEmail.getText().toString();
            	if (0 == sEmail.length() )
            	{
            		Utilities.displayMsg(getString(R.string.error_msg_email));
            	}
            	else
            	{
            		// Validate password
                	String sPass = m_edtPassword.getText().toString();
                	if (0 == sPass.length())
                	{
                		Utilities.displayMsg(getString(R.string.error_msg_password));
                	}
                	else
                	{
                		// Inputs validated, perform sign up
                		m_bSigningUp = true;

                		m_dlgSignUpProgress = new ProgressDialog(this);
                		m_dlgSignUpProgress.setTitle(
                				getString(R.string.dlg_title_signing_up));
                		m_dlgSignUpProgress.setMessage(
                				getString(R.string.dlg_msg_default_progress));
                		// Not cancelable, so the dialog stays until a response handler or onPause
                		// dismisses it.
                		m_dlgSignUpProgress.setCancelable(false);
                		m_dlgSignUpProgress.setIndeterminate(true);
                		m_dlgSignUpProgress.show();
                		
                		RequestParams params = new RequestParams();
                		params.put(Utilities.getStringFromResource(
                				R.string.sign_up_key_first_name), sFirstName);
                		params.put(Utilities.getStringFromResource(
                				R.string.sign_up_key_gender), sGender);
                		// The email is sent under the sign_up_key_user key, not an email key.
                		params.put(Utilities.getStringFromResource(
                				R.string.sign_up_key_user), sEmail);
                		params.put(Utilities.getStringFromResource(
                				R.string.sign_up_key_pass), sPass);

                		LBClient.post(Utilities.getStringFromResource(
                				R.string.api_register), params, 
                					new SignUpResponseHandler());
                	}
            	}        		
        	}
    	}

    }
    
    private void onSignUpWithFacebook()
    {
    	// Every click builds a new session and makes it the active one, replacing any earlier
    	// session; the status changes then arrive at callback.
    	m_bSigningUp = true;
		Session session = new Session(
				LookbookApplication.getInstance().getApplicationContext());
		Session.setActiveSession(session);
		Session.OpenRequest request = new Session.OpenRequest(this);
		request.setCallback(callback);
		session.openForRead(request);
    }
    
	private void handleSignUp(JSONObject jsonObj) throws JSONException
	{
		// When validation fails the screen stays open, and the flag and dialog have already been
		// reset by the handler.
		if (Utilities.validateResponse(jsonObj))
		{
			// Save user data into session
			LBSession.getSession().setUser(jsonObj);
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Routes every Facebook session state change, from the LoginButton helper and from
	 * openForRead, to handleSignUpWithFacebook.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback()
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			handleSignUpWithFacebook(session, state, exception);
		}
	};
	
	private void handleSignUpWithFacebook(Session session, SessionState state, Exception exception)
	{
		// Cleared on every state change, so a closed or failed login unblocks the back key; only
		// an opened session while resumed goes further.
		m_bSigningUp = false;
		if (m_bActivityResumed && state.isOpened())
		{
			// Logged in
            m_dlgSignUpProgress = new ProgressDialog(this);
    		m_dlgSignUpProgress.setTitle(
    				getString(R.string.dlg_title_signing_up));
    		m_dlgSignUpProgress.setMessage(
    				getString(R.string.dlg_msg_default_progress));
    		m_dlgSignUpProgress.setCancelable(false);
    		m_dlgSignUpProgress.setIndeterminate(true);
    		m_dlgSignUpProgress.show();
			// Make Request for user
			Request request = Request.newMeRequest(session, 
					new Request.GraphUserCallback()
			{		
				@Override
				public void onCompleted(GraphUser user, Response response)
				{					
					// Avoid cancelling "Sign up" while signing up
					m_bSigningUp = true;

					// The token is read from the active session, which onSignUpWithFacebook set to
					// the session being opened.
					String token = Session.getActiveSession().getAccessToken();
					if (null == token)
					{
						Utilities.displayMsg(Utilities.getStringFromResource(
								R.string.error_msg_facebook_token));
					}
					else
					{
						try 
						{
							if (null != user)
							{
								// Concatenation turns a missing property into the text "null",
								// which fails to parse; that JSONException is caught and the login
								// goes on. Likewise {"min":21} passes, {"min":10} stops here, and
								// a reply without "min" throws and is treated like a missing
								// range.
								String ageRange = "" + user.getProperty("age_range");
								JSONObject ageObj = new JSONObject(ageRange);
								int nUserAge = ageObj.getInt("min");
								if (nUserAge < 13) 
								{
									Utilities.displayMsg(
											"Must be 13 or older to use Lookbook");
									// The age check ends the flow here, so the flag and dialog
									// must be reset by hand; no server request will do it.
									m_bSigningUp = false;
									if (null != m_dlgSignUpProgress && 
											m_dlgSignUpProgress.isShowing())
									{
										m_dlgSignUpProgress.dismiss();
									}
									return;
								}
							}
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
						}

						// Login with Facebook
						LBSession.getSession().setAsLoggedInWithFacebook();
						RequestParams params = new RequestParams();
						params.put(
								Utilities.getStringFromResource(
										R.string.login_key_facebook_token), 
										token);
						LBClient.post(Utilities.getStringFromResource(
								R.string.api_login_with_facebook), 
								params, 
								new SignUpWithFacebookResponseHandler());
					}
				}

			});
			Bundle params = request.getParameters();
			// Restricts the Graph reply to these fields, which include the age_range read in the
			// callback.
			params.putString("fields", "name, email, age_range, gender");
			request.setParameters(params);
			request.executeAsync();
		}
	}

	private void handleSignUpWithFacebookFailed(JSONObject jsonObj)
	{
		if (null != jsonObj)
		{
			try 
			{
				// Validate response errors
				String sErrorsKey = getString(R.string.response_key_errors);
				// Only the first error string is compared with the no-user value. Any other error
				// ends here with no further action, and the dialog has already been dismissed by
				// the handler.
				if (jsonObj.has(sErrorsKey))
				{
					String sError = jsonObj.getJSONArray(sErrorsKey).
							getString(0);
					if (sError.equals(getString(R.string.sign_up_val_no_user)))
					{						
						Session session = Session.getActiveSession();
						// The user info is fetched again only if the Facebook session is still
						// open; otherwise nothing happens.
						if (session.isOpened())
						{
							// Logged to Facebook -> Request user info
							Request.newMeRequest(session, 
									new Request.GraphUserCallback()
							{			
								@Override
								public void onCompleted(GraphUser user, Response response)
								{
									if (user != null)
									{
										// Open Facebook sign up screen
										openFacebookSignUpActivity(user);
									}
								}
							}).executeAsync();
						}
					}
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
	}

	private void openFacebookSignUpActivity(final GraphUser user)
	{
		Intent intent = new Intent(this, 
				FacebookSignUpActivity.class);
		// These extra keys are the interface FacebookSignUpActivity reads; the photo value is
		// built from a format resource with the user id as its argument.
		intent.putExtra("user_first_name", user.getFirstName());
		intent.putExtra("email", (String)user.getProperty(
				getString(R.string.facebook_user_prop_email)));
		intent.putExtra("user_photo", getString(
				R.string.facebook_user_prop_user_photo, user.getId()));			
		intent.putExtra("gender", (String)user.getProperty(
				getString(R.string.facebook_user_prop_gender)));
		// The outcome comes back through onActivityResult under REQ_CODE_FACEBOOK_SIGN_UP.
		startActivityForResult(intent, REQ_CODE_FACEBOOK_SIGN_UP);
	}

	private void handleLogin(JSONObject jsonObj) throws JSONException
	{
		// Unlike handleSignUp, this also broadcasts the user-authenticated action so receivers for
		// it learn of the login before this screen finishes.
		if (Utilities.validateResponse(jsonObj))
		{
			// Save user data into session
			LBSession.getSession().setUser(jsonObj);
			
			// Send broadcast message
			Intent intent = new Intent(
					getString(R.string.intent_filter_user_authenticated));
			sendBroadcast(intent);

			setResult(Activity.RESULT_OK);
			finish();	
		}
	}
}
