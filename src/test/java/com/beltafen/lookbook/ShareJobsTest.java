/*
 * Shares a look through the app's Twitter and Tumblr screens and checks what the replacement
 * servers received. Before each test both servers start and the Downloads folder is made; after
 * each test both servers stop. Each test posts a look as another user, opens a share screen from a
 * plain activity and signs in when asked. It then checks the posted text, link and photo, the
 * toast, and that the screen closes. Two tests cover an existing sign-in and a stored Tumblr
 * sign-in that is no longer accepted.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.tumblr.TumblrServer;
import stubs.twitter.TwitterServer;

/** Sharing a look on Twitter and on Tumblr, against their replacements (stubs.twitter, stubs.tumblr). */
public class ShareJobsTest extends AppTestCase {

	private TwitterServer twitter;
	private TumblrServer tumblr;

	@Before
	public void startServices() throws Exception {
		// New servers for each test, so tweets() and posts() start empty.
		twitter = new TwitterServer();
		twitter.start();
		tumblr = new TumblrServer();
		tumblr.start();
		// the phone's Downloads folder, where the share screens keep the look's photo
		new File(Utilities.getDownloadsDirectory()).mkdirs();
	}

	@After
	public void stopServices() {
		twitter.stop();
		tumblr.stop();
	}

	@Test
	public void shareALookOnTwitter() throws Exception {
		LBLook look = look("Red coat");
		ActivityController<ShareWithTwitterActivity> c = openTwitterShare(look);
		EditText edtMessage = (EditText) c.get().findViewById(R.id.edtShareWithTwitterMessage);
		// The share screen fills the message with the poster's name, the title, and the look's
		// Twitter link in brackets.
		assertEquals("Ola - Red coat (" + str(R.string.twitter_look_url) + look.getID() + ")", edtMessage.getText().toString());

		edtMessage.setText("My red coat " + str(R.string.twitter_look_url) + look.getID());
		shadowOf(c.get()).clickMenuItem(R.id.miShareWithTwitterShare);
		// Sharing before signing in leads to the sign-in, after which the status is posted.
		signIn(c);

		idleUntil("status posted", () -> twitter.tweets().size() == 1);
		TwitterServer.Tweet tweet = twitter.tweets().get(0);
		assertEquals("My red coat " + str(R.string.twitter_look_url) + look.getID(), tweet.status());
		// The photo is uploaded under the look's id plus ".jpg", and its bytes must decode as an
		// image, checked by the decoded bitmap's width.
		assertEquals(look.getID() + ".jpg", tweet.mediaName());
		assertEquals(4, BitmapFactory.decodeByteArray(tweet.media(), 0, tweet.media().length).getWidth());
		// The method reference reads isFinishing again on each check, so the wait ends once the
		// screen closes after posting.
		idleUntil("share screen closed", c.get()::isFinishing);
		assertEquals("Look successfully shared on Twitter!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signedInTwitterSharePostsStraightAndAStatusTwitterRefusesKeepsTheScreen() throws Exception {
		LBLook look = look("Red coat");
		ActivityController<ShareWithTwitterActivity> c = openTwitterShare(look);
		shadowOf(c.get()).clickMenuItem(R.id.miShareWithTwitterShare);
		signIn(c);
		idleUntil("first share done", c.get()::isFinishing);

		// signed in now: no sign-in page; the same status again is refused as a duplicate
		c = openTwitterShare(look);
		shadowOf(c.get()).clickMenuItem(R.id.miShareWithTwitterShare);
		idleUntil("error shown", () -> "There was an error connecting to Twitter, please exit this screen and try again"
				.equals(ShadowToast.getTextOfLatestToast()));
		// No started activity means no sign-in page was opened; the screen stays open and the
		// server still holds just one tweet.
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		assertFalse(c.get().isFinishing());
		assertEquals(1, twitter.tweets().size());
	}

	@Test
	public void shareALookOnTumblr() throws Exception {
		LBLook look = look("Red coat");
		ActivityController<ShareWithTumblrActivity> c = openTumblrShare(look);
		// the caption typed before signing in is kept through the sign-in
		EditText edtCaption = (EditText) c.get().findViewById(R.id.edtShareWithTumblrCaption);
		// The default caption is the name and the title, without a link.
		assertEquals("Ola - Red coat", edtCaption.getText().toString());
		edtCaption.setText("My red coat");
		shadowOf(c.get()).clickMenuItem(R.id.miShareWithTumblrShare);
		signIn(c);

		Spinner spnBlog = (Spinner) c.get().findViewById(R.id.spnShareWithTumblrBlogName);
		// The signed-in user's two blogs fill the spinner in the server's order.
		idleUntil("blogs listed", () -> spnBlog.getCount() == 2);
		assertEquals(TumblrServer.BLOGS.get(0), spnBlog.getItemAtPosition(0));
		// Picking the second blog sends the post to that blog.
		spnBlog.setSelection(1);
		ImageView ivLook = (ImageView) c.get().findViewById(R.id.ivShareWithTumblrImage);
		// Waits until the look's photo is shown before sharing.
		idleUntil("look's photo shown", () -> ivLook.getDrawable() != null);
		shadowOf(c.get()).clickMenuItem(R.id.miShareWithTumblrShare);

		idleUntil("photo posted", () -> tumblr.posts().size() == 1);
		TumblrServer.Post post = tumblr.posts().get(0);
		assertEquals(TumblrServer.BLOGS.get(1), post.blog());
		assertEquals("My red coat", post.caption());
		// Tumblr gets the look's plain link as the post link, separate from the caption.
		assertEquals(str(R.string.look_url) + look.getID(), post.link());
		assertEquals(4, BitmapFactory.decodeByteArray(post.photo(), 0, post.photo().length).getWidth());
		idleUntil("share screen closed", c.get()::isFinishing);
		assertEquals("Look successfully shared on Tumblr!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTumblrSignInTumblrNoLongerAcceptsIsDroppedAndTheNextShareSignsInAgain() throws Exception {
		// Stores a token pair that the Tumblr replacement refuses, with the logged-in flag set,
		// committed before the share screen opens and reads it.
		LookbookApplication.getInstance().getSharedPrefs().edit()
				.putString(str(R.string.tumblr_oauth_token), "revoked").putString(str(R.string.tumblr_oauth_secret), "revoked")
				.putBoolean(str(R.string.tumblr_logged_in), true).commit();
		ActivityController<ShareWithTumblrActivity> c = openTumblrShare(look("Red coat"));
		// Loading the user fails with that token: the error toast shows, the Tumblr login is
		// cleared and no blogs are listed.
		idleUntil("error shown", () -> str(R.string.error_msg_get_tumblr_user).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(LBSession.getSession().isLoggedIntoTumblr());
		assertEquals(0, ((Spinner) c.get().findViewById(R.id.spnShareWithTumblrBlogName)).getCount());

		shadowOf(c.get()).clickMenuItem(R.id.miShareWithTumblrShare);
		// Sharing now asks for a new sign-in, on Tumblr's authorize URL with an oauth_token query.
		assertTrue(signInPage(c.get()).startsWith(str(R.string.tumblr_authorize_url) + "?oauth_token="));
	}

	/** The look's "Share on Twitter" option: the share screen, with the intent the app builds. */
	private static ActivityController<ShareWithTwitterActivity> openTwitterShare(LBLook look) throws Exception {
		// A plain activity stands in for the look's screen; the share helper starts the Twitter
		// screen from it, and the result comes from startNext on it.
		Activity lookScreen = Robolectric.setupActivity(Activity.class);
		// The look's image is passed as a drawable decoded from the PNG bytes.
		Utilities.onShareWithTwitter(lookScreen, new BitmapDrawable(lookScreen.getResources(),
				BitmapFactory.decodeByteArray(PNG, 0, PNG.length)), look);
		return startNext(lookScreen);
	}

	/** The look's "Share on Tumblr" option. */
	private static ActivityController<ShareWithTumblrActivity> openTumblrShare(LBLook look) throws Exception {
		Activity lookScreen = Robolectric.setupActivity(Activity.class);
		Utilities.onShareWithTumblr(lookScreen, look);
		return startNext(lookScreen);
	}

	/** Another user's look on the backend, as the app's screens hold it. */
	private static LBLook look(String sTitle) throws Exception {
		// Registers Ola and posts the look as her; each test calls this once, and the LBLook is
		// built from what postLook returns.
		Client other = new Client();
		other.register("ola@example.com", "pw", "Ola", "girl");
		return new LBLook(other.postLook(sTitle));
	}
}
