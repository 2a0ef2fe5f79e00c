/*
 * Drives a user's collections against the backend replacement. Each test first builds users, looks
 * and collections through Client objects, then starts the app logged out and logs it in with
 * loginApp. It reaches the collections through the side menu or a look's more-options and checks
 * the galleries in the collection rows. Results are also checked against the backend's own JSON
 * arrays. The row and gallery helpers find a collection by its shown name and return null while it
 * is not on screen.
 */
package com.beltafen.lookbook;

import static com.beltafen.lookbook.LookJobsTest.moreOption;
import static com.beltafen.lookbook.LookJobsTest.openLook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import com.beltafen.lookbook.components.CollectionsListItem;
import com.beltafen.lookbook.fragments.CollectionsFragment;
import com.beltafen.lookbook.fragments.LooksHandlerFragment;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.model.LBLook;

import org.json.JSONArray;
import org.junit.After;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A user's collections: listing them, making one, adding a look to one and taking it out. */
public class CollectionJobsTest extends AppTestCase {

	@After
	public void forgetSession() throws Exception {
		// loginApp leaves LBSession holding a user, so the session is reset after each test.
		LookJobsTest.resetSession();
	}

	@Test
	public void collectionsRowListsCollectionsWhoseLooksAndRowsOpen() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola Nord", "girl");
		String sRed = ola.postLook("Red coat").getString("id");
		String sBlue = ola.postLook("Blue hat").getString("id");
		Client me = new Client();
		me.register("me@example.com", "pw", "Me", "guy");
		// Me's client sends its own session cookie, so Winter and the two looks added to it belong
		// to Me.
		String sColl = me.call("POST", "/collections", "name", "Winter").getString("id");
		me.call("POST", "/collections/" + sColl + "/looks/" + sRed);
		me.call("POST", "/collections/" + sColl + "/looks/" + sBlue);
		// startAndExplore, keeping the controller to send the app to the background
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mc.get();
		// The splash is never built here; answering its request with RESULT_CANCELED is all
		// MainActivity receives.
		Intent splash = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(splash, Activity.RESULT_CANCELED, null);
		// The login comes after the start, so the app is logged in while main is already running.
		loginApp("me@example.com", "pw");

		openMenuRow(main, R.string.title_collections);
		idleUntil("collection listed", () -> current(main) instanceof CollectionsFragment && gallery(main, "Winter") != null);
		assertEquals(2, gallery(main, "Winter").getCount());
		// The null view is enough for Gallery's click listener; position 0 is Blue hat, the look
		// added last, as the title check shows.
		gallery(main, "Winter").performItemClick(null, 0, 0);
		idleUntil("look screen", () -> current(main) instanceof ShowScreenFragment);
		assertEquals("Blue hat", main.getSupportActionBar().getTitle().toString());

		// Pops the look screen immediately, so the collections list comes back without waiting on
		// the looper.
		main.getSupportFragmentManager().popBackStackImmediate();
		idleUntil("collection listed again", () -> gallery(main, "Winter") != null);
		// back from the background, the collection is listed once
		mc.pause().stop();
		// After a stop and restart the list must still hold exactly one row, not a second copy of
		// Winter.
		mc.restart().resume();
		idleFor(50);
		assertEquals(1, ((ListView) main.findViewById(R.id.lvCollectionsList)).getCount());
		// Tapping the row's header, not its gallery, opens the collection's looks in
		// LooksHandlerFragment.
		row(main, "Winter").findViewById(R.id.lCollectionsListItemHeader).performClick();
		idleUntil("collection's looks", () -> current(main) instanceof LooksHandlerFragment
				&& findText(main.findViewById(R.id.lMainContent), "Blue hat") != null);

		// a failed first page takes its progress away, and the next scroll stop asks for it again
		server.stop();
		// With the server down, the collections request fails: the error toast shows and the
		// progress view is hidden.
		openMenuRow(main, R.string.title_collections);
		idleUntil("error shown", () -> str(R.string.error_msg_collections).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(main.findViewById(R.id.vCollectionsProgress).isShown());
		server.start();
		ListView lv = (ListView) main.findViewById(R.id.lvCollectionsList);
		// Calls the list's scroll listener directly with an idle state, as a scroll coming to rest
		// would, to make it ask for the first page again.
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil("collection listed after the failure", () -> gallery(main, "Winter") != null);
	}

	@Test
	public void aCollectionIsMadeFromALooksOptionsButNotWithoutAName() throws Exception {
		LookJobsTest.otherLook("Red coat");
		String sMe = new Client().register("me@example.com", "pw", "Me", "guy").getString("id");
		MainActivity main = startAndExplore();
		loginApp("me@example.com", "pw");
		openLook(main, "Red coat");
		moreOption(main, R.string.more_options_add_to_collection);
		idleUntil("no collections yet", () -> current(main) instanceof CollectionsFragment
				&& main.findViewById(R.id.tvCollectionsListEmptyView).isShown());

		// The name field is still empty, so the tap only shows the no-name toast.
		main.findViewById(R.id.btnAddToCollectionNewCollection).performClick();
		assertEquals(str(R.string.error_msg_no_collection_name), ShadowToast.getTextOfLatestToast());
		((EditText) main.findViewById(R.id.edtAddToCollectionNewCollection)).setText("Winter");
		main.findViewById(R.id.btnAddToCollectionNewCollection).performClick();
		idleUntil("collection listed", () -> gallery(main, "Winter") != null);
		// The backend's listing of Me's collections, fetched without a cookie, shows that the name
		// was saved.
		assertEquals("Winter", array("/users/" + sMe + "/collections").getJSONObject(0).getString("name"));
	}

	@Test
	public void aLookIsAddedToACollectionAndTakenOutAndAFailedAddIsTold() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola Nord", "girl");
		String sLook = ola.postLook("Red coat").getString("id");
		Client me = new Client();
		me.register("me@example.com", "pw", "Me", "guy");
		String sColl = me.call("POST", "/collections", "name", "Winter").getString("id");
		MainActivity main = startAndExplore();
		loginApp("me@example.com", "pw");
		openLook(main, "Red coat");
		moreOption(main, R.string.more_options_add_to_collection);
		idleUntil("collection listed", () -> gallery(main, "Winter") != null);

		// position 0 is the add button while the look is not in the collection, then the look itself
		gallery(main, "Winter").performItemClick(null, 0, 0);
		// Waits until the backend holds one look and position 0 has a photo URL, meaning that item
		// is now the look and not the add button.
		idleUntil("added", () -> collLooks(me, sColl) == 1 && ((LBLook) gallery(main, "Winter").getItemAtPosition(0)).getPhotoSmallURL() != null);
		gallery(main, "Winter").performItemClick(null, 0, 0);
		idleUntil("taken out", () -> collLooks(me, sColl) == 0 && ((LBLook) gallery(main, "Winter").getItemAtPosition(0)).getPhotoSmallURL() == null);

		// Ola deletes the look, so the next add is refused and the app must show its error toast.
		ola.call("POST", "/looks/" + sLook + "/delete");
		gallery(main, "Winter").performItemClick(null, 0, 0);
		idleUntil("error shown", () -> str(R.string.error_msg_add_to_collection).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Wraps checked exceptions in an unchecked one, because idleUntil's BooleanSupplier cannot
	 * throw them.
	 */
	private static int collLooks(Client c, String sColl) {
		try {
			return array("/collections/" + sColl + "/looks").length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A GET whose answer is a bare JSON array. */
	private static JSONArray array(String sPath) throws Exception {
		// A plain GET with no session cookie, so only listings that need no login can be read this
		// way.
		try (InputStream is = new URL("http://127.0.0.1:18080" + sPath).openStream()) {
			return new JSONArray(new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static CollectionsListItem row(MainActivity main, String sName) {
		View v = findText(main.findViewById(R.id.lMainContent), sName);
		// Climbs from the shown name to its CollectionsListItem, stopping with null when a parent
		// is not a View, such as at the view root.
		while (v != null && !(v instanceof CollectionsListItem)) {
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return (CollectionsListItem) v;
	}

	private static Gallery gallery(MainActivity main, String sName) {
		CollectionsListItem row = row(main, sName);
		return row == null ? null : (Gallery) row.findViewById(R.id.galCollectionsListItemLooks);
	}
}
