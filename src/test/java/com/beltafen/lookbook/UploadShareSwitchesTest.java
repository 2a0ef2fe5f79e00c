/*
 * Drives the upload screen under Robolectric to check its Twitter and Tumblr share buttons against
 * a TwitterServer and a TumblrServer started inside each test. The first test connects both
 * services, uploads a titled look, and then reads the look and its owner back through Client to
 * confirm both links. The second test follows the Tumblr sign-in redirect by hand and stops
 * TumblrServer before the browser callback reaches the activity. It then expects an error toast
 * and Tumblr logged out. Both tests reach the screen through uploadScreenOfPia, and logOut resets
 * the session after each one.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageButton;

import com.beltafen.lookbook.util.LBSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import stubs.tumblr.TumblrServer;
import stubs.twitter.TwitterServer;

/** The upload screen's Twitter and Tumblr switches: sign in, connect the account, post the look shared to both. */
public class UploadShareSwitchesTest extends AppTestCase {

	/**
	 * Waits until isLoggedIn turns false, so the logout has finished before the next test
	 * registers and logs in again.
	 */
	@After
	public void logOut() throws Exception {
		LBSession.getSession().logout(true);
		idleUntil("logged out", () -> !LBSession.getSession().isLoggedIn());
	}

	@Test
	public void postALookSharedToTwitterAndTumblr() throws Exception {
		TwitterServer twitter = new TwitterServer();
		TumblrServer tumblr = new TumblrServer();
		twitter.start();
		tumblr.start();
		// The finally block stops both servers even when an assertion fails.
		try {
			ActivityController<UploadLookActivity> c = uploadScreenOfPia();

			// each switch signs in through the service's page, connects the account on the server, then turns on
			ImageButton btnTwitter = (ImageButton) c.get().findViewById(R.id.btnLookPreviewShareTwitter);
			ImageButton btnTumblr = (ImageButton) c.get().findViewById(R.id.btnLookPreviewShareTumblr);
			// Twitter must report connected before the Tumblr button is clicked, so the two
			// sign-ins never overlap.
			btnTwitter.performClick();
			signIn(c);
			idleUntil("Twitter connected", () -> LBSession.getSession().getUser().isConnectedToTwitter());
			btnTumblr.performClick();
			signIn(c);
			idleUntil("Tumblr connected", () -> LBSession.getSession().getUser().isConnectedToTumblr());
			// A drawable created from the selected resource shows that the switch turned on once
			// the account was connected.
			assertEquals(R.drawable.btn_bg_share_twitter_selected, shadowOf(btnTwitter.getDrawable()).getCreatedFromResId());
			assertEquals(R.drawable.btn_bg_share_tumblr_selected, shadowOf(btnTumblr.getDrawable()).getCreatedFromResId());

			((EditText) c.get().findViewById(R.id.edtUploadLookTitle)).setText("Night out");
			// Uploading finishes the activity with RESULT_OK. The wait on isFinishing keeps the
			// result check from running early.
			shadowOf(c.get()).clickMenuItem(R.id.miUploadLookUpload);
			idleUntil("look posted", c.get()::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
			// Takes the first entry of the newest looks as the one just posted, then looks up its
			// owner by the user id in that look.
			JSONObject look = new Client().call("GET", "/looks/new/1").getJSONArray("looks").getJSONObject(0).getJSONObject("look");
			assertEquals("Night out", look.getString("title"));
			JSONObject user = new Client().call("GET", "/users/" + look.getJSONObject("user").getString("id")).getJSONObject("user");
			assertTrue(user.getBoolean("is_linked_with_twitter"));
			assertTrue(user.getBoolean("is_linked_with_tumblr"));
		} finally {
			twitter.stop();
			tumblr.stop();
		}
	}

	@Test
	public void aTumblrSignInThatCannotBeCompletedLeavesTumblrOff() throws Exception {
		TumblrServer tumblr = new TumblrServer();
		tumblr.start();
		try {
			ActivityController<UploadLookActivity> c = uploadScreenOfPia();
			c.get().findViewById(R.id.btnLookPreviewShareTumblr).performClick();

			// the user approves in the browser, but Tumblr can't be reached when the browser comes back
			HttpURLConnection conn = (HttpURLConnection) new URL(signInPage(c.get())).openConnection();
			// Redirects are turned off so the Location header, the callback the browser would be
			// sent to, can be read instead of followed.
			conn.setInstanceFollowRedirects(false);
			Uri callback = Uri.parse(conn.getHeaderField("Location"));
			// Stopping the activity stands for the browser being in front. Stopping Tumblr there
			// means the callback can't complete the sign-in.
			c.pause().stop();
			tumblr.stop();
			// The callback comes back as an ACTION_VIEW intent to the running activity, and the
			// activity is then restarted and resumed.
			c.newIntent(new Intent(Intent.ACTION_VIEW, callback)).restart().resume();
			idleUntil("error shown", () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(str(R.string.error_msg_connect_tumblr), ShadowToast.getTextOfLatestToast());
			assertFalse(LBSession.getSession().isLoggedIntoTumblr());
		} finally {
			// Stopping again here covers a test that fails before the server was stopped above.
			tumblr.stop();
		}
	}

	/** Pia registers and logs in, picks the test photo and goes on from the tags screen to the upload screen. */
	private static ActivityController<UploadLookActivity> uploadScreenOfPia() throws Exception {
		new Client().register("pia@example.com", "pw", "Pia", "girl");
		loginApp("pia@example.com", "pw");
		TagsActivity tags = Robolectric.buildActivity(TagsActivity.class,
				new Intent().putExtra(str(R.string.post_look_param_photo), photoFile().getPath())).setup().get();
		// Pressing next on the tags screen starts the upload screen, and startNext returns its
		// controller.
		shadowOf(tags).clickMenuItem(R.id.miTagsNext);
		return startNext(tags);
	}
}
