/*
 * An entry screen with three choices: register, sign in, or explore without an account. Register
 * and sign in each log an analytics event and then start their activity for a result. When sign-up
 * returns OK, an authenticated-user broadcast is sent. An OK result from either sign-up or login
 * makes this screen finish with RESULT_OK, while Explore finishes it with RESULT_CANCELED. The
 * background bitmap is decoded at screen width and recycled in onDestroy.
 */
package com.beltafen.lookbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

public class SplashScreenActivity extends Activity {
	/**
	 * Request code for the registration.
	 */
	public static final int REQ_CODE_SIGN_UP = 0;
	
	/**
	 * Background.
	 */
	private ImageView m_ivBackground = null;
	
	/**
	 * Login/register buttons.
	 */
	private Button m_btnRegister = null;
	private Button m_btnSignIn = null;
	
	/**
	 * Explore link.
	 */
	private TextView m_tvExplore = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Logged on every start, so returning from sign-up or login records the screen again.
		Utilities.trackScreen(this, R.string.ga_screen_splash_screen);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The cast relies on initViews having set a bitmap with setImageBitmap. Recycling frees
		// the decoded background's pixel memory, so the view must not draw it afterwards.
		final BitmapDrawable bd = (BitmapDrawable) m_ivBackground.getDrawable();
		
		if (bd != null) {
			final Bitmap bm = bd.getBitmap();
			
			if (bm != null) {
				bm.recycle();
			}
		}
		
		m_ivBackground = null;
		m_btnRegister = null;
		m_btnSignIn = null;
		m_tvExplore = null;
	}
	
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		super.onActivityResult(nRequestCode, nResultCode, data);
		
		// Results other than OK are ignored and the splash screen stays open.
		if (nResultCode == Activity.RESULT_OK) {
			String sAction = null;
			
			switch (nRequestCode) {
				// Only a successful sign-up sends the authenticated broadcast; the login case
				// skips it but still finishes with OK.
				case REQ_CODE_SIGN_UP:
					sAction = getString(R.string.intent_filter_user_authenticated);
					
					/** Notify that a user has signed up. */
					Intent in = new Intent(sAction);
					sendBroadcast(in);
					
					break;
					
				/** Login request code. */
				case LBSession.REQ_CODE_LOGIN:
					break;
					
				default:
					// An unknown request code returns before setResult, so the screen does not
					// close.
					return;
			}
			
			// Tells the launching activity that a user is now authenticated.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	private void initViews() {
		/** Initialize the window. */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash_screen);
		
		/** Initialize the background. */
		m_ivBackground = (ImageView) findViewById(R.id.ivSplashScreenBackground);
		
		/** Initialize the login/register buttons. */
		m_btnRegister = (Button) findViewById(R.id.btnSplashScreenRegister);
		m_btnSignIn = (Button) findViewById(R.id.btnSplashScreenSignIn);
		
		/** Initialize the explore view. */
		m_tvExplore = (TextView) findViewById(R.id.tvSplashScreenExplore);
		
		/** Set the typeface for the buttons. */
		m_btnRegister.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_btnSignIn.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		
		/** Set the callback for the login/register buttons. */
		m_btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRegister();
			}
		});
		
		m_btnSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSignIn();
			}
		});
		
		/** Set the callback for the explore text view. */
		m_tvExplore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				trackExploreEvent();
				
				// RESULT_CANCELED lets the caller tell browsing without an account apart from a
				// completed sign-up or login.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		/** Set the background image. */
		int nScreenWidth = LookbookApplication.getInstance().getScreenWidth();
		// Decoding to the screen width keeps the full-screen background from using more memory
		// than the display needs.
		Bitmap bmBackground = Utilities.decodeBitmapFromResource(
								R.drawable.bg_splash_screen_1, 
								nScreenWidth);
		m_ivBackground.setImageBitmap(bmBackground);
	}
	
	private void trackExploreEvent() {
		/** Log the Explore event. */
		EasyTracker et = EasyTracker.getInstance(this);
		// The event is sent only when a tracker instance is available.
		if (et != null) {
			et.send(MapBuilder.createEvent(
					Utilities.getStringFromResource(R.string.ga_event_category_splash),
					Utilities.getStringFromResource(R.string.ga_event_action_splash_explore),
					null, null).build());
		}
	}
	
	private void onRegister() {
		/** Log the Register event. */
		EasyTracker et = EasyTracker.getInstance(this);
		if (et != null) {
			et.send(MapBuilder.createEvent(
					Utilities.getStringFromResource(R.string.ga_event_category_splash),
					Utilities.getStringFromResource(R.string.ga_event_action_splash_join),
					null, null).build());
		}
		
		/** Launch the sign up activity. */
		Intent in = new Intent(this, LBSignUpActivity.class);
		startActivityForResult(in, REQ_CODE_SIGN_UP);
	}
	
	private void onSignIn() {
		/** Log the Login event. */
		EasyTracker et = EasyTracker.getInstance(this);
		if (et != null) {
			et.send(MapBuilder.createEvent(
					Utilities.getStringFromResource(R.string.ga_event_category_splash),
					Utilities.getStringFromResource(R.string.ga_event_action_splash_login),
					null, null).build());
		}
		
		/** Launch the login activity. */
		Intent in = new Intent(this, LBLoginActivity.class);
		startActivityForResult(in, LBSession.REQ_CODE_LOGIN);
	}
}
