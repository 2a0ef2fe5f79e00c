/*
 * Robolectric tests driving the account flows end to end against a BackendServer: e-mail sign-up,
 * e-mail login, Facebook sign-up and login, logout, an expired session, and a saved user surviving
 * a restart. Activities are built by controller and walked as on a device: next() pauses the
 * parent and builds the activity it started, back() hands a finished child's result to its parent
 * and resumes it. Accounts can be made directly through Client before the app is involved. After
 * each test resetSession drops the session singleton and the Facebook session.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;
import com.facebook.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubs.backend.BackendServer;

public class AccountJobsTest extends AppTestCase {

	@After
	public void forgetSession() throws Exception {
		resetSession();
	}

	@Test
	public void emailSignUpFromTheSplashLogsTheMainActivityIn() throws Exception {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		// With no session, MainActivity's setup starts the splash screen, which next() builds.
		ActivityController<SplashScreenActivity> splash = next(mc);
		splash.get().findViewById(R.id.btnSplashScreenRegister).performClick();
		ActivityController<LBSignUpActivity> sc = next(splash);
		LBSignUpActivity signUp = sc.get();
		assertEquals(str(R.string.title_sign_up), ((Toolbar) signUp.findViewById(R.id.toolbar)).getTitle().toString());
		assertTrue(signUp.getSupportActionBar() != null);

		// each empty field is named in form order and nothing is sent; the server refuses a bad e-mail
		String[] errors = {str(R.string.error_msg_first_name), str(R.string.error_msg_gender), str(R.string.error_msg_email),
				str(R.string.error_msg_password)};
		// Each press names the first empty field, and the test then fills it so the next press
		// names the next: first name ("Ann"), gender (second dialog item), e-mail ("ann@example"),
		// password ("pw").
		for (int i = 0; i < 4; i++) {
			signUp.findViewById(R.id.btnLBSignUpRegister).performClick();
			assertEquals(errors[i], ShadowToast.getTextOfLatestToast());
			if (i == 0) {
				((EditText) signUp.findViewById(R.id.edtLBSignUpFirstName)).setText("Ann");
			} else if (i == 1) {
				signUp.findViewById(R.id.edtLBSignUpGender).performClick();
				// Item 1 is the second choice; the check after the loop shows it is the girl
				// label.
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			} else if (i == 2) {
				((EditText) signUp.findViewById(R.id.edtLBSignUpEmail)).setText("ann@example");
			} else {
				((EditText) signUp.findViewById(R.id.edtLBSignUpPassword)).setText("pw");
			}
		}
		assertEquals(str(R.string.lbl_girl), ((TextView) signUp.findViewById(R.id.edtLBSignUpGender)).getText().toString());
		signUp.findViewById(R.id.btnLBSignUpRegister).performClick();
		// "ann@example" passes the form's own checks and reaches the server, which refuses it.
		idleUntil("server's e-mail error", () -> "Please enter a valid e-mail address".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signUp.isFinishing());
		// The server's spotlight is still empty, so the refused request created no user.
		assertEquals(0, new Client().call("GET", "/users/spotlight").getJSONArray("users").length());

		((EditText) signUp.findViewById(R.id.edtLBSignUpEmail)).setText("ann@example.com");
		signUp.findViewById(R.id.btnLBSignUpRegister).performClick();
		idleUntil("signed up", signUp::isFinishing);
		assertEquals("Ann", LBSession.getSession().getUser().getFirstName());
		// The user holds the gender value string, not the label shown in the form.
		assertEquals(str(R.string.gender_girl), LBSession.getSession().getUser().getGender());
		back(sc, splash);
		back(splash, mc);
		assertTrue(feedShown(mc.get()));
	}

	@Test
	public void emailLoginShowsTheServersErrorThenLogsTheMainActivityIn() throws Exception {
		new Client().register("bo@example.com", "secret", "Bo", "guy");
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		// Cancels what MainActivity started at setup, as if the user dismissed it.
		shadowOf(mc.get()).receiveResult(shadowOf(mc.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		menuRow(mc.get(), R.string.title_messages).performClick();
		// Tapping Messages while logged out opens the login screen in the same task.
		assertEquals(0, shadowOf(mc.get()).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		LBLoginActivity login = AppTestCase.<LBLoginActivity>startNext(mc.get()).get();

		((EditText) login.findViewById(R.id.edtLoginName)).setText("bo@example.com");
		((EditText) login.findViewById(R.id.edtLoginPassword)).setText("wrong");
		login.findViewById(R.id.btnLBLoginSignIn).performClick();
		idleUntil("server's error", () -> "Invalid e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
		// Gives the progress dialog time to close after the error before it is checked.
		idleFor(300);
		assertFalse(login.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(LBSession.getSession().isLoggedIn());

		((EditText) login.findViewById(R.id.edtLoginPassword)).setText("secret");
		login.findViewById(R.id.btnLBLoginSignIn).performClick();
		idleUntil("logged in", login::isFinishing);
		idleFor(100);
		assertEquals("Bo", LBSession.getSession().getUser().getFirstName());
		assertTrue(feedShown(mc.get()));
	}

	@Test
	public void facebookSignUpFromTheLoginScreenLogsInAndFacebookLoginFindsTheAccount() throws Exception {
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(mc.get()).receiveResult(shadowOf(mc.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		menuRow(mc.get(), R.string.ctrl_panel_profile).performClick();
		ActivityController<LBLoginActivity> lc = next(mc);
		lc.get().onOptionsItemSelected(new RoboMenuItem(R.id.miLoginSignUp));
		final ActivityController<LBSignUpActivity> sc = next(lc);
		sc.get().findViewById(R.id.btnSignUpWithFacebook).performClick();
		// The Facebook form starts only once the sign-up screen has its data, so the test waits
		// for a started activity.
		idleUntil("Facebook sign-up form", () -> shadowOf(sc.get()).peekNextStartedActivity() != null);
		ActivityController<FacebookSignUpActivity> fc = next(sc);
		FacebookSignUpActivity fb = fc.get();
		assertEquals("Fay", ((EditText) fb.findViewById(R.id.edtFacebookSignUpFirstName)).getText().toString());
		assertEquals("fay@example.com", ((EditText) fb.findViewById(R.id.edtFacebookSignUpEmail)).getText().toString());
		assertEquals(str(R.string.lbl_girl), ((TextView) fb.findViewById(R.id.edtFacebookSignUpGender)).getText().toString());
		// both fields type text: the keyboard capitalises the name and offers the e-mail keys
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) fb.findViewById(R.id.edtFacebookSignUpFirstName)).getInputType() & InputType.TYPE_MASK_CLASS);
		assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) fb.findViewById(R.id.edtFacebookSignUpEmail)).getInputType() & InputType.TYPE_MASK_CLASS);

		fb.onOptionsItemSelected(new RoboMenuItem(R.id.miFacebookSignUpFinish));
		idleUntil("registered", fb::isFinishing);
		back(fc, sc);
		back(sc, lc);
		// The login screen closes once sign-up returns, leaving the user on the main screen.
		assertTrue(lc.get().isFinishing());
		assertEquals("Fay", LBSession.getSession().getUser().getFirstName());
		assertEquals(str(R.string.gender_girl), LBSession.getSession().getUser().getGender());
		assertTrue(LBSession.getSession().isLoggedInWithFacebook());
		assertTrue(feedShown(mc.get()));

		// logged out, the login screen's Facebook button finds the account by its token
		mc.get().onLogout();
		// The feed row losing its selection marks the logout as done.
		idleUntil("logged out", () -> !menuRow(mc.get(), R.string.title_feed).isSelected());
		menuRow(mc.get(), R.string.ctrl_panel_profile).performClick();
		final LBLoginActivity login = AppTestCase.<LBLoginActivity>startNext(mc.get()).get();
		login.findViewById(R.id.btnLoginWithFacebook).performClick();
		idleUntil("logged in with Facebook", login::isFinishing);
		assertEquals("Fay", LBSession.getSession().getUser().getFirstName());
	}

	@Test
	public void logoutFromSettingsAndAnExpiredSessionBothEndTheLogin() throws Exception {
		new Client().register("cy@example.com", "pw", "Cy", "guy");
		// Logged in before MainActivity is built, so it starts no splash or login screen.
		loginApp("cy@example.com", "pw");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).peekNextStartedActivity());
		assertTrue(feedShown(main));

		menuRow(main, R.string.title_settings).performClick();
		// Lets the settings screen appear before its logout row is tapped.
		idleFor(50);
		main.findViewById(R.id.lLogout).performClick();
		idleUntil("Hot looks after logout", () -> menuRow(main, R.string.ctrl_panel_looks).isSelected());
		assertFalse(LBSession.getSession().isLoggedIn());
		// Logout resets the saved user to the null_string marker and empties the client's cookies.
		assertEquals(str(R.string.null_string), Utilities.getStringFromSharedPrefs(str(R.string.saved_user_key)));
		assertTrue(LBClient.getCookies().isEmpty());

		// the server forgets the session: the next call that needs it logs out and asks for a login
		loginApp("cy@example.com", "pw");
		server.stop();
		// A new server on the same port keeps the app's address working but knows none of the old
		// sessions, so the app's cookie is refused.
		server = new BackendServer(18080);
		server.start();
		menuRow(main, R.string.title_feed).performClick();
		idleUntil("login asked for", () -> shadowOf(main).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent that peek only looked at.
		assertEquals(LBLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(LBSession.getSession().isLoggedIn());
		idleUntil("Hot looks after the 401", () -> menuRow(main, R.string.ctrl_panel_looks).isSelected());
	}

	@Test
	public void theLoggedInUserSurvivesARestart() throws Exception {
		Client ola = new Client();
		String sOla = ola.register("ola@example.com", "pw", "Ola", "girl").getString("id");
		JSONObject look = ola.postLook("Blue hat");
		Client di = new Client();
		di.register("di@example.com", "pw", "Di", "girl");
		// Di fans Ola on the server, so the app learns of it only from what the server returns.
		di.call("POST", "/users/" + sOla + "/fan");
		loginApp("di@example.com", "pw");
		// a hype the app noted itself, and saved with the user
		LBSession.getSession().getUser().addHypedLook(look.getInt("id"));
		LBSession.getSession().saveUser();

		resetSession();
		// With the singleton gone, the application's onCreate has to restore the user from
		// storage, as after a cold start.
		RuntimeEnvironment.getApplication().onCreate();
		idleUntil("saved user restored", () -> LBSession.getSession().isLoggedIn());
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).peekNextStartedActivity());
		// the feed needs the saved session cookie
		idleUntil("feed look", () -> findText(main.findViewById(R.id.lMainContent), "Blue hat") != null);
		assertTrue(LBSession.getSession().getUser().hasUserFanned(sOla));
		// Both the server-side fan link and the locally saved hype survive the restart.
		assertTrue(LBSession.getSession().getUser().hasLookHyped(look.getInt("id")));
	}

	/** A new process: no session singleton and no Facebook session in memory. */
	private static void resetSession() throws Exception {
		// Clears LBSession's private static INSTANCE by reflection, dropping the singleton and its
		// user.
		Field f = LBSession.class.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		f.set(null, null);
		Session.setActiveSession(null);
	}

	/** Builds the activity that parent started, with parent paused under it as on a device. */
	private static <T extends Activity> ActivityController<T> next(ActivityController<?> parent) throws Exception {
		// Pausing first matches Android, which pauses the launching activity before the new one
		// runs.
		parent.pause();
		return startNext(parent.get());
	}

	/** Hands the result of the finished child to its parent, which then resumes. */
	private static void back(ActivityController<? extends Activity> child, ActivityController<?> parent) {
		Activity a = child.get();
		// The child must have finished itself; otherwise the test fails naming the activity.
		assertTrue(a + " finished", a.isFinishing());
		// The child's own intent stands as the request, with its result code and data.
		shadowOf(parent.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		parent.resume();
		// Runs work that onActivityResult and onResume posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean feedShown(MainActivity main) {
		// The selected feed row is the tests' sign that the main screen is logged in.
		return menuRow(main, R.string.title_feed).isSelected();
	}
}
