/*
 * Checks the settings screen's jobs. Feedback is refused when empty, and otherwise reaches the
 * backend with a fixed category and message layout. The about screen shows its cover photo, and
 * the invite row opens a share chooser. The logout row is hidden when nobody is logged in and
 * shown after a login. openSettings reaches the screen from the side menu, and feedbackOnServer
 * reads what the server stored through reflection.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.fragments.FeedbackFragment;
import com.beltafen.lookbook.fragments.HelpFragment;
import com.beltafen.lookbook.fragments.SettingsFragment;
import com.beltafen.lookbook.util.LBSession;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

public class SettingsJobsTest extends AppTestCase {

	@Test
	public void feedbackIsSentAndRefusedWhenEmpty() throws Exception {
		final MainActivity main = openSettings();
		main.findViewById(R.id.lFeedback).performClick();
		idleUntil("feedback screen", () -> current(main) instanceof FeedbackFragment);

		final MenuItem send = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miFeedbackPost);
		// Choosing the send item while the body is empty must only show the no-feedback toast.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, send);
		assertEquals(str(R.string.error_msg_no_feedback), ShadowToast.getTextOfLatestToast());

		((EditText) main.findViewById(R.id.edtFeedbackBody)).setText("Love it");
		((EditText) main.findViewById(R.id.edtFeedbackEmail)).setText("ann@example.com");
		// With a body and an email filled in, sending returns to settings and shows the feedback
		// toast.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, send);
		idleUntil("back on settings", () -> current(main) instanceof SettingsFragment);
		assertEquals(str(R.string.user_msg_feedback), ShadowToast.getTextOfLatestToast());
		List<JSONObject> sent = feedbackOnServer();
		assertEquals(1, sent.size());
		// The backend gets one record: the category is "Android " plus the app version, and the
		// message holds the email line, a blank line, then the body.
		assertEquals("Android " + str(R.string.app_version), sent.get(0).getString("category"));
		assertEquals("FROM: ann@example.com\n\nLove it", sent.get(0).getString("message"));
	}

	@Test
	public void aboutShowsItsCoverPicture() throws Exception {
		final MainActivity main = openSettings();
		main.findViewById(R.id.lAboutLookbook).performClick();
		idleUntil("about screen", () -> current(main) instanceof HelpFragment);
		assertEquals(str(R.string.title_about_lookbook), main.getSupportActionBar().getTitle().toString());
		ImageView cover = (ImageView) main.findViewById(R.id.ivAboutLookbookCoverPhoto);
		assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
	}

	@Test
	public void inviteHandsItsTextToOtherAppsAndLogoutShowsOnlyWhenLoggedIn() throws Exception {
		MainActivity main = openSettings();
		// Nobody is logged in yet, so the logout row is gone.
		assertEquals(View.GONE, main.findViewById(R.id.lLogout).getVisibility());
		main.findViewById(R.id.lInvite).performClick();
		// The invite opens a chooser whose EXTRA_INTENT is a plain-text send of the invite text.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(str(R.string.invite_text), send.getStringExtra(Intent.EXTRA_TEXT));

		// After logging in as Mia, reopening settings must show the logout row.
		new Client().register("mia@example.com", "pw", "Mia", "girl");
		loginApp("mia@example.com", "pw");
		try {
			main = openSettings();
			assertEquals(View.VISIBLE, main.findViewById(R.id.lLogout).getVisibility());
		} finally {
			// The session comes from a static accessor, so logging out in finally keeps the login
			// from reaching later tests, even when the assertion fails.
			LBSession.getSession().logout(true);
		}
	}

	/** The app's start (Explore when nobody is logged in), then the side menu's Settings row. */
	private static MainActivity openSettings() throws Exception {
		// When someone is logged in, the activity is built and set up directly instead of going
		// through startAndExplore.
		final MainActivity main = LBSession.getSession().isLoggedIn()
				? org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get() : startAndExplore();
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		View v = findText(main.getWindow().getDecorView(), str(R.string.title_settings));
		// Climbs from the Settings label up to its CtrlPanelItem row, the view that takes the
		// click.
		while (!(v instanceof CtrlPanelItem)) {
			v = (View) v.getParent();
		}
		v.performClick();
		// Also waits for the fragment's view, so callers' findViewById calls can find the settings
		// rows.
		idleUntil("settings", () -> current(main) instanceof SettingsFragment && current(main).getView() != null);
		return main;
	}

	/** The feedback the backend replacement received (it has no endpoint to read it back). */
	@SuppressWarnings("unchecked")
	private List<JSONObject> feedbackOnServer() throws Exception {
		// Reads the server's private db field, then that object's feedback list, both by name; if
		// either field is renamed, getDeclaredField throws NoSuchFieldException.
		Field db = server.getClass().getDeclaredField("db");
		db.setAccessible(true);
		Object store = db.get(server);
		Field feedback = store.getClass().getDeclaredField("feedback");
		feedback.setAccessible(true);
		return (List<JSONObject>) feedback.get(store);
	}
}
