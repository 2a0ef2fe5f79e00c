/*
 * Robolectric tests of a look's screen, run against the test backend with looks, comments and
 * users made through Client. Most tests post a look as a second user, open it from the list with
 * openLook and then act through the share menu (moreOption), the edit menu (delete), flag screens
 * (check) or synthesized touches (tap, doubleTap), checking toasts, started intents and the
 * server's records. Network steps are awaited with idleUntil polls on views, the session user or
 * the server. After each test resetSession clears the LBSession singleton through reflection, so
 * every test starts without a session.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltafen.lookbook.components.ListLookItem;
import com.beltafen.lookbook.fragments.CommentsFragment;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.LinkMovementCheckerMethod;
import com.beltafen.lookbook.util.Utilities;
import com.etsy.android.grid.StaggeredGridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** A look's screen and what can be done there: hype, comments, flags, delete, save, zoom and share. */
public class LookJobsTest extends AppTestCase {

	/**
	 * Runs after every test so no logged-in user carries over.
	 */
	@After
	public void forgetSession() throws Exception {
		resetSession();
	}

	/** A new process: no session singleton. */
	static void resetSession() throws Exception {
		// Sets the private static INSTANCE to null through reflection, so the next access makes a
		// new session.
		Field f = LBSession.class.getDeclaredField("INSTANCE");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Viewed without logging in; the look has one item tag, a description holding an HTML link and
	 * one comment.
	 */
	@Test
	public void aLookOpensWithItsPhotoItemsCommentAndDescription() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola Nord", "girl");
		String sId = ola.postLook("Red coat", "description", "My <a href='http://example.com'>red</a> coat",
				"item_tags", "[{\"x\":1,\"y\":2,\"name\":\"Coat\",\"brand_name\":\"Acme\",\"url\":\"example.com/coat\"}]").getString("id");
		ola.call("POST", "/comments", "type", "look", "id", sId, "body", "Warm enough?");

		MainActivity main = startAndExplore();
		View content = openLook(main, "Red coat");
		assertEquals("Red coat", main.getSupportActionBar().getTitle().toString());
		assertNotNull(findText(content, "Ola Nord"));
		assertNotNull(findText(content, "Warm enough?"));
		// A new look shows 0 hypes.
		assertEquals("0", ((TextView) content.findViewById(R.id.tvLookHypesCount)).getText().toString());

		// the items count on the photo lays the tags on it and opens the items list; an item opens its page
		content.findViewById(R.id.lLookTagsCountContainer).performClick();
		// One item tag gives one tag view on the photo.
		assertEquals(1, ((ViewGroup) content.findViewById(R.id.lLookTagsContainer)).getChildCount());
		assertNotNull(findText(content, "Acme"));
		((View) findText(content, "Coat").getParent().getParent()).performClick();
		assertEquals("http://example.com/coat", shadowOf(main).getNextStartedActivity().getDataString());

		// the description, with its link, under "about this look"
		moreOption(main, R.string.more_options_about);
		// The HTML is shown as the plain text "My red coat", with the link kept clickable by
		// LinkMovementCheckerMethod.
		TextView tvAbout = findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "My red coat");
		assertTrue(tvAbout.getMovementMethod() instanceof LinkMovementCheckerMethod);

		// hyping needs a user
		content.findViewById(R.id.tvLookHypeBtn).performClick();
		// With no user, the hype button opens the login screen instead of hyping.
		assertEquals(LBLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void doubleTapInTheListHypesAndTheHypeButtonUnhypes() throws Exception {
		String sId = otherLook("Red coat");
		new Client().register("me@example.com", "pw", "Me", "guy");
		MainActivity main = startAndExplore();
		loginApp("me@example.com", "pw");

		idleUntil("look listed", () -> findText(main.findViewById(R.id.lMainContent), "Red coat") != null);
		// A double tap on the list photo hypes without opening the look.
		doubleTap(listPhoto(main, "Red coat"));
		// Waits until both the server count and the session user's record show the hype.
		idleUntil("hyped", () -> hypes(sId) == 1 && LBSession.getSession().getUser().hasLookHyped(Integer.parseInt(sId)));
		View content = openLook(main, "Red coat");
		assertEquals("1", ((TextView) content.findViewById(R.id.tvLookHypesCount)).getText().toString());

		content.findViewById(R.id.tvLookHypeBtn).performClick();
		// On a hyped look the hype button removes the hype, again on the server and in the session
		// user.
		idleUntil("unhyped", () -> hypes(sId) == 0 && !LBSession.getSession().getUser().hasLookHyped(Integer.parseInt(sId)));
		assertEquals("0", ((TextView) content.findViewById(R.id.tvLookHypesCount)).getText().toString());
	}

	@Test
	public void commentsPageBackAndTakeANewCommentWithLove() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola Nord", "girl");
		String sId = ola.postLook("Red coat").getString("id");
		// Twenty-one comments: the first page holds 20, so the oldest, "Comment 1", is left out.
		for (int i = 1; i <= 21; i++) {
			ola.call("POST", "/comments", "type", "look", "id", sId, "body", "Comment " + i);
		}
		new Client().register("me@example.com", "pw", "Me", "guy");
		// startAndExplore, keeping the controller to send the app to the background
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		// The activity main starts at launch is answered with RESULT_CANCELED, as startAndExplore
		// does.
		Intent splash = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(splash, Activity.RESULT_CANCELED, null);
		loginApp("me@example.com", "pw");
		View content = openLook(main, "Red coat");
		content.findViewById(R.id.lShowScreenCommentsTab).performClick();
		idleUntil("comments screen", () -> current(main) instanceof CommentsFragment);
		final ListView lv = (ListView) main.findViewById(R.id.lvCommentList);
		idleUntil("first page", () -> lv.getCount() == 20);
		assertEquals(null, findText(lv, "Comment 1"));

		// the oldest page comes in when the list is scrolled to its top, also after a failed try
		lv.setSelection(0);
		idleFor(50);
		server.stop();
		scrollStopped(lv);
		idleUntil("error shown", () -> str(R.string.error_msg_comments).equals(ShadowToast.getTextOfLatestToast()));
		server.start();
		// With the server back, a second stop loads the older page: 20 + 1 = 21 rows.
		scrollStopped(lv);
		idleUntil("older page", () -> lv.getCount() == 21);
		// back from the background, each comment is listed once
		mc.pause().stop();
		mc.restart().resume();
		idleFor(50);
		assertEquals(21, lv.getCount());

		// an empty comment is refused without asking the server
		lv.getRootView().findViewById(R.id.btnCommentPost).performClick();
		assertEquals("Please enter a comment", ShadowToast.getTextOfLatestToast());
		// The love menu item makes the posted comment carry has_love.
		shadowOf(main).clickMenuItem(R.id.miCommentsAddLove);
		((EditText) main.findViewById(R.id.edtCommentBody)).setText("Lovely");
		main.findViewById(R.id.btnCommentPost).performClick();
		idleUntil("comment listed", () -> findText(lv, "Lovely") != null);
		// the list was refetched from its newest page, and so is what comes back from the background
		mc.pause().stop();
		mc.restart().resume();
		idleFor(50);
		// After a post the list is refetched from its newest page, 20 of the now 22 comments, and
		// a return from the background keeps that.
		assertEquals(20, lv.getCount());
		// Index 0 of the server's comment list is the newest comment.
		JSONObject latest = ola.call("GET", "/looks/" + sId + "/comments").getJSONArray("comments").getJSONObject(0).getJSONObject("comment");
		assertEquals("Lovely", latest.getString("body"));
		assertTrue(latest.getBoolean("has_love"));
		// 21 earlier comments plus the new one give 22.
		assertEquals(22, ola.call("GET", "/looks/" + sId).getJSONObject("look").getInt("comments_count"));

		// back on the look, the latest comment is the new one, under its author's name
		main.onBackPressed();
		// Back on the look, the latest-comment row shows the new comment with "Me" as author.
		idleUntil("new latest comment", () -> findText(main.findViewById(R.id.lMainContent), "Lovely") != null);
		assertEquals("Me", ((TextView) main.findViewById(R.id.tvCommentUserName)).getText().toString());
	}

	@Test
	public void aCommentIsFlaggedWithAReason() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola Nord", "girl");
		String sId = ola.postLook("Red coat").getString("id");
		ola.call("POST", "/comments", "type", "look", "id", sId, "body", "Buy cheap pills");
		MainActivity main = startAndExplore();
		View content = openLook(main, "Red coat");

		// A long click on the latest comment opens a dialog whose first item starts the flag
		// screen.
		content.findViewById(R.id.vLShowScreenLatestComment).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		FlagCommentActivity flag = AppTestCase.<FlagCommentActivity>startNext(main).get();
		// Flagging with no reason ticked only shows a toast.
		shadowOf(flag).clickMenuItem(R.id.miFlagCommentFlag);
		assertEquals(str(R.string.error_msg_flag_comment_no_reason), ShadowToast.getTextOfLatestToast());

		check((ListView) flag.findViewById(R.id.lvFlagCommentReasons), 0);
		shadowOf(flag).clickMenuItem(R.id.miFlagCommentFlag);
		// With a reason ticked the flag is sent and the screen finishes on success.
		idleUntil("flagged", flag::isFinishing);
		assertEquals(str(R.string.dlg_msg_flag_comment_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLookIsFlaggedWithAReason() throws Exception {
		otherLook("Red coat");
		MainActivity main = startAndExplore();
		openLook(main, "Red coat");

		// The share menu's flag option starts FlagLookActivity; reason 1 is ticked before
		// flagging.
		moreOption(main, R.string.more_options_flag);
		FlagLookActivity flag = AppTestCase.<FlagLookActivity>startNext(main).get();
		check((ListView) flag.findViewById(R.id.lvFlagLookReasons), 1);
		shadowOf(flag).clickMenuItem(R.id.miFlagLookFlag);
		idleUntil("flagged", flag::isFinishing);
		assertEquals(str(R.string.dlg_msg_flag_look_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownLookIsDeletedFromItsScreenAndAFailedDeleteKeepsIt() throws Exception {
		Client me = new Client();
		me.register("me@example.com", "pw", "Me", "guy");
		String sGone = me.postLook("Old coat").getString("id");
		String sId = me.postLook("My coat").getString("id");
		// Two own looks are posted: "Old coat" first, then "My coat".
		MainActivity main = startAndExplore();
		loginApp("me@example.com", "pw");

		// deleted elsewhere meanwhile: the server refuses, the screen stays
		openOwnLook(main, 2);
		me.call("POST", "/looks/" + sGone + "/delete");
		delete(main);
		idleUntil("error shown", () -> str(R.string.error_msg_delete_look).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(current(main) instanceof ShowScreenFragment);

		// Back to the profile, position 1 is the newest look; deleting it returns to the profile
		// and the server no longer finds it.
		main.getSupportFragmentManager().popBackStackImmediate();
		openOwnLook(main, 1);
		delete(main);
		idleUntil("back on the profile", () -> current(main) instanceof UserFragment);
		assertEquals("Look not found", me.call("GET", "/looks/" + sId).getString("msg"));
	}

	@Test
	public void saveImageWritesThePhotoToDownloadsAndDoubleTapZoomsIt() throws Exception {
		String sId = otherLook("Red coat");
		// Makes the downloads folder, which saving needs.
		new File(Utilities.getDownloadsDirectory()).mkdirs();
		MainActivity main = startAndExplore();
		View content = openLook(main, "Red coat");

		moreOption(main, R.string.more_options_save_image);
		// The photo is saved as the look's id with a .jpg suffix, and the file decodes as an
		// image.
		File saved = new File(Utilities.getDownloadsDirectory(), sId + ".jpg");
		assertEquals(4, BitmapFactory.decodeFile(saved.getPath()).getWidth());
		assertEquals(str(R.string.user_msg_image_saved), ShadowToast.getTextOfLatestToast());

		// A double tap on the look's photo opens ZoomImageActivity, which loads the saved file.
		doubleTap(content.findViewById(R.id.ivLookImage));
		ZoomImageActivity zoom = AppTestCase.<ZoomImageActivity>startNext(main).get();
		assertEquals("file://" + saved.getPath(), shadowOf((WebView) zoom.findViewById(R.id.wvZoomImage)).getLastLoadedUrl());
	}

	@Test
	public void saveImageWithoutADownloadsFolderSaysItFailed() throws Exception {
		otherLook("Red coat");
		MainActivity main = startAndExplore();
		openLook(main, "Red coat");

		moreOption(main, R.string.more_options_save_image);
		// Without the downloads folder, saving fails with a toast.
		assertEquals("Failed to save image", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareByEmailMessagePinterestAndFacebook() throws Exception {
		String sId = otherLook("Red coat");
		MainActivity main = startAndExplore();
		openLook(main, "Red coat");

		moreOption(main, R.string.more_options_share_with_email);
		// The email option starts a chooser; the mail intent is its EXTRA_INTENT.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(str(R.string.email_subject_share_look), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned text = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue(text.toString(), text.toString().contains("Red coat"));
		// The mail body is styled text whose first link is the look URL prefix followed by the
		// look's id.
		assertEquals(str(R.string.look_url) + sId, text.getSpans(0, text.length(), URLSpan.class)[0].getURL());

		moreOption(main, R.string.more_options_share_with_message);
		Intent sms = shadowOf(main).getNextStartedActivity();
		// The SMS body goes under the key named by the message_intent_sms_body_key string.
		assertEquals(str(R.string.share_look_with_message_body) + sId, sms.getStringExtra(str(R.string.message_intent_sms_body_key)));

		moreOption(main, R.string.more_options_share_with_pinterest);
		Intent pin = shadowOf(main).getNextStartedActivity();
		assertEquals(str(R.string.look_url) + sId, pin.getData().getQueryParameter("url"));

		moreOption(main, R.string.more_options_share_with_facebook);
		// Facebook sharing without a Facebook login shows only an error toast.
		assertEquals(str(R.string.error_msg_not_logged_in_with_facebook), ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers ---------------------------------------------------------------------------

	static String otherLook(String sTitle) throws Exception {
		// Registers a second user and posts a look as that user; returns the look's id.
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola Nord", "girl");
		return ola.postLook(sTitle).getString("id");
	}

	private static int hypes(String sId) {
		try {
			// Reads the count from the server, not the screen; any failure is rethrown unchecked
			// with the original as its cause.
			return new Client().call("GET", "/looks/" + sId).getJSONObject("look").getInt("hypes_count");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static ImageView listPhoto(MainActivity main, String sTitle) throws Exception {
		// Climbs from the title text to its ListLookItem row, then waits for the row's photo to
		// load, since a tap before that could miss.
		View row = findText(main.findViewById(R.id.lMainContent), sTitle);
		while (!(row instanceof ListLookItem)) {
			row = (View) row.getParent();
		}
		final ImageView photo = row.findViewById(R.id.ivLookImage);
		idleUntil("photo loaded", () -> photo.getDrawable() != null);
		return photo;
	}

	/** A tap on the look's photo in the hot list; returns the look screen's content. */
	static View openLook(MainActivity main, String sTitle) throws Exception {
		// Waits for the list to show the title, taps the photo and waits for ShowScreenFragment.
		idleUntil("look listed", () -> findText(main.findViewById(R.id.lMainContent), sTitle) != null);
		tap(listPhoto(main, sTitle));
		idleUntil("look screen", () -> current(main) instanceof ShowScreenFragment);
		final ImageView photo = main.findViewById(R.id.lMainContent).findViewById(R.id.ivLookImage);
		// The look counts as open once its photo is drawn and the hypes count is shown.
		idleUntil("look photo", () -> photo.getDrawable() != null && main.findViewById(R.id.tvLookHypesCount).isShown());
		return main.findViewById(R.id.lMainContent);
	}

	/** Profile row of the side menu, then the own look at a grid position (1 = newest). */
	private static void openOwnLook(MainActivity main, int nPos) throws Exception {
		openMenuRow(main, R.string.ctrl_panel_profile);
		// The grid's count must exceed nPos before position nPos can be clicked.
		idleUntil("own looks", () -> current(main) instanceof UserFragment
				&& ((StaggeredGridView) main.findViewById(R.id.gvUserLooksGrid)).getAdapter() != null
				&& ((StaggeredGridView) main.findViewById(R.id.gvUserLooksGrid)).getAdapter().getCount() > nPos);
		StaggeredGridView grid = (StaggeredGridView) main.findViewById(R.id.gvUserLooksGrid);
		grid.performItemClick(null, nPos, 0);
		idleUntil("look screen", () -> current(main) instanceof ShowScreenFragment);
		// Lets the look screen settle for 50 before the caller acts.
		idleFor(50);
	}

	private static void delete(MainActivity main) {
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		// The edit item is visible on the user's own look only; its dialog's first item deletes.
		assertTrue(toolbar.getMenu().findItem(R.id.miShowScreenEdit).isVisible());
		shadowOf(main).clickMenuItem(R.id.miShowScreenEdit);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
	}

	/** The look screen's share menu, then one of its options. */
	static void moreOption(MainActivity main, int nOption) {
		shadowOf(main).clickMenuItem(R.id.miShowScreenShare);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Finds the option by its text in share_look_options, so the dialog's order must match
		// that array.
		int i = Arrays.asList(main.getResources().getStringArray(R.array.share_look_options)).indexOf(str(nOption));
		shadowOf(dlg).clickOnItem(i);
	}

	/** Ticks the reason at a position of a flag screen's list. */
	private static void check(ListView lv, int nPos) throws Exception {
		// Waits until the row at nPos exists, then clicks its first child, the tick.
		idleUntil("reasons listed", () -> lv.getChildCount() > nPos);
		((ViewGroup) lv.getChildAt(nPos)).getChildAt(0).performClick();
	}

	private static void scrollStopped(AbsListView lv) throws Exception {
		// Reads AbsListView's private listener and reports the scroll as stopped, as if a real
		// scroll had ended.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(lv)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void tap(View v) {
		// A press and release at the same point, 10 apart.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// Idles past the double-tap timeout, so the touch is taken as a single tap and not as the
		// start of a double tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
	}

	private static void doubleTap(View v) {
		// Two taps with the second press 100 after the first, inside the double-tap window; no
		// idling follows, so callers wait for the effect.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 110, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
