package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.components.HeaderGridView;
import com.beltafen.lookbook.components.ListLookItem;
import com.beltafen.lookbook.fragments.LooksHandlerFragment;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.fragments.StreamsFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;
import com.etsy.android.grid.StaggeredGridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.backend.BackendServer;

/**
 * Browsing looks: the hot list's paging, the grid, the gender filter, the feed when logged in, and
 * the streams hub.
 */
public class BrowseJobsTest extends AppTestCase {

	@After
	public void logOut() {
		// LBSession.getSession() is static, so a login left here would start the next test logged
		// in.
		if (LBSession.getSession().isLoggedIn()) {
			LBSession.getSession().logout(true);
		}
	}

	/** Hot looks page in as the list nears its end, down to the oldest look; a row's header opens its user. */
	@Test
	public void hotListPagesToItsEndAndOpensTheUser() throws Exception {
		Client other = new Client();
		// The grid's first page holds 8 looks (see gridToggle), so these 14 looks take two pages.
		final MainActivity main = hotListOfFourteenLooks(other);
		// a look posted now shifts the second page: it starts with a look the list already has
		other.postLook("Look 15");
		final ListView lv = (ListView) main.findViewById(R.id.lvLooksList);
		// At most 40 flings, until there are 16 rows and the last is in view. 14 looks plus 2 ad
		// rows means Look 15 was not added and the repeated look is not shown twice.
		for (int i = 0; i < 40 && !(lv.getCount() == 16 && lv.getLastVisiblePosition() == 15); i++) {
			drag(lv);
			idleFor(30);
		}
		assertEquals("14 looks and 2 ad rows", 16, lv.getCount());
		assertEquals("the list ends with the oldest look, from the second page", "Look 1",
				((TextView) lv.getChildAt(lv.getChildCount() - 1).findViewById(R.id.tvLookTitle)).getText().toString());

		// Read before the profile opens, so the assertion below can tell whether a screen replaced
		// the handler.
		Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
		// The row's header, not the row itself, opens the user.
		row(findText(lv, "Look 1")).findViewById(R.id.lLooksListItemHeader).performClick();
		idleFor(50);
		assertTrue(current(main) instanceof UserFragment);
		idleUntil("Ola's profile", () -> main.findViewById(R.id.tvUserName) != null
				&& ((TextView) main.findViewById(R.id.tvUserName)).getText().toString().trim().equals("Ola"));
		assertSame("one crash reporter for all screens", crashReporter, Thread.getDefaultUncaughtExceptionHandler());

		main.onBackPressed();
		// Coming back keeps every row: 16 again, not just a fresh first page.
		idleUntil("the hot list again", () -> current(main) instanceof LooksHandlerFragment
				&& ((ListView) main.findViewById(R.id.lvLooksList)).getCount() == 16);
	}

	/** The toggle shows the grid, which loads every page (none skipped) as it nears its end; a cell opens the look. */
	@Test
	public void gridToggleShowsEveryLookAndOpensOne() throws Exception {
		Client other = new Client();
		final MainActivity main = hotListOfFourteenLooks(other);
		menuAction(main, R.id.miMainLooksToggleView);
		final StaggeredGridView gv = (StaggeredGridView) main.findViewById(R.id.gvLooksGrid);
		// 8 is the first page; the second comes only as the grid nears its end.
		idleUntil("grid shown", () -> gv.isShown() && gv.getCount() == 8);
		// a look posted now shifts the second page: it starts with a look the grid already has
		other.postLook("Look 15");
		for (int i = 0; i < 30 && gv.getCount() < 14; i++) {
			drag(gv);
			idleFor(30);
		}
		// Exactly 14: the overlapping look is not in it twice, and the grid has no ad rows.
		assertEquals("all looks of both pages", 14, gv.getCount());

		gv.performItemClick(gv.getChildAt(0), 0, 0);
		idleFor(50);
		assertTrue(current(main) instanceof ShowScreenFragment);
	}

	/** The gender filter keeps only girls' looks, and is saved for later lists. */
	@Test
	public void genderFilterKeepsOnlyThatGendersLooks() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		ola.postLook("Ola's dress");
		Client tom = new Client();
		tom.register("tom@example.com", "pw", "Tom", "guy");
		tom.postLook("Tom's suit");

		final MainActivity main = startAndExplore();
		idleUntil("newest look first", () -> findText(content(main), "Tom's suit") != null);
		menuAction(main, R.id.miMainLooksFilterGender);
		// The item is found by its label in the array, so the array's order can change without
		// breaking this.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.gender_filter_options, str(R.string.looks_gender_filter_girls_lbl)));
		idleUntil("girls' look", () -> findText(content(main), "Ola's dress") != null);
		// A further 200 ms, so that a late answer still carrying Tom's look would show before the
		// check.
		idleFor(200);
		assertNull(findText(content(main), "Tom's suit"));
		// What is saved is the request parameter value, not the label.
		assertEquals(str(R.string.looks_param_girls), Utilities.getStringFromSharedPrefs(str(R.string.gender_filter_key)));

		// guys, then girls again before the guys' looks have come: the girls' list is what shows
		menuAction(main, R.id.miMainLooksFilterGender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.gender_filter_options, str(R.string.looks_gender_filter_guys_lbl)));
		// Called directly, without menuAction's idling, so the guys' request is still waiting when
		// girls is chosen.
		assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.miMainLooksFilterGender, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.gender_filter_options, str(R.string.looks_gender_filter_girls_lbl)));
		idleUntil("girls' look again", () -> findText(content(main), "Ola's dress") != null);
		idleFor(200);
		assertNull(findText(content(main), "Tom's suit"));
	}

	/** Leaving the hot list while its next page is on its way loses neither that page nor the pages after it. */
	@Test
	public void hotListLeftMidPageStillPagesToItsEnd() throws Exception {
		Client other = new Client();
		final MainActivity main = hotListOfFourteenLooks(other);
		ListView lv = (ListView) main.findViewById(R.id.lvLooksList);
		// rows come one by one as the list is dragged, and the tenth asks for the second page; the
		// looper runs one task at a time, so that page's answer waits on it while a user is opened
		for (int i = 0; i < 4000 && lv.getAdapter().getCount() < 10; i++) {
			if (i % 100 == 0) {
				drag(lv);
			}
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(1);
		}
		assertTrue(lv.getAdapter().getCount() >= 10);
		View header = null;
		// Rows without this header, such as the ad rows, give null and are passed over.
		for (int i = 0; header == null && i < lv.getChildCount(); i++) {
			header = lv.getChildAt(i).findViewById(R.id.lLooksListItemHeader);
		}
		header.performClick();
		// the profile replaces the list before that answer is handled
		main.getSupportFragmentManager().executePendingTransactions();
		idleUntil("Ola's profile", () -> current(main) instanceof UserFragment);
		idleFor(200);
		main.onBackPressed();
		idleUntil("the hot list again", () -> current(main) instanceof LooksHandlerFragment);

		final ListView lv2 = (ListView) main.findViewById(R.id.lvLooksList);
		// The same end state as in hotListPagesToItsEndAndOpensTheUser: 16 rows with the last one
		// in view.
		for (int i = 0; i < 40 && !(lv2.getCount() == 16 && lv2.getLastVisiblePosition() == 15); i++) {
			drag(lv2);
			idleFor(30);
		}
		assertEquals("14 looks and 2 ad rows", 16, lv2.getCount());
		assertEquals("Look 1", ((TextView) lv2.getChildAt(lv2.getChildCount() - 1).findViewById(R.id.tvLookTitle)).getText().toString());
	}

	/** Toggling to the grid while the list's first page is on its way: the page goes to the list, and the grid gets its own. */
	@Test
	public void togglingWhileAPageComesLeavesItToTheListThatAskedForIt() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		ola.postLook("Ola's dress");

		final MainActivity main = startAndExplore();
		idleUntil("hot list", () -> findText(content(main), "Ola's dress") != null);
		menuAction(main, R.id.miMainLooksFilterGender);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(indexOf(R.array.gender_filter_options, str(R.string.looks_gender_filter_girls_lbl)));
		// the list's new first page waits on the looper while the grid is toggled to
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		// Direct, with no idling, so the list's request has not been answered when the grid takes
		// over.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.miMainLooksToggleView, 0));
		final StaggeredGridView gv = (StaggeredGridView) main.findViewById(R.id.gvLooksGrid);
		// One look: the grid's own request, with the girls' filter applied.
		idleUntil("grid's look", () -> gv.isShown() && gv.getCount() == 1);

		menuAction(main, R.id.miMainLooksToggleView);
		final ListView lv = (ListView) main.findViewById(R.id.lvLooksList);
		idleUntil("list's look", () -> lv.isShown() && findText(lv, "Ola's dress") != null);
	}

	/** Logged in, the app starts on the feed: looks of the users one fans, and no others. */
	@Test
	public void feedShowsLooksOfFannedUsers() throws Exception {
		Client ola = new Client();
		JSONObject olaUser = ola.register("ola@example.com", "pw", "Ola", "girl");
		ola.postLook("Ola's dress");
		Client tom = new Client();
		tom.register("tom@example.com", "pw", "Tom", "guy");
		tom.postLook("Tom's suit");
		Client me = new Client();
		me.register("me@example.com", "pw", "Me", "girl");
		// Me becomes a fan of Ola only, so Tom's look must stay out of the feed.
		me.call("POST", "/users/" + olaUser.getString("id") + "/fan");
		loginApp("me@example.com", "pw");

		// Logged in, MainActivity is used as it is, without startAndExplore's splash.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil("feed look", () -> findText(content(main), "Ola's dress") != null);
		assertNull(findText(content(main), "Tom's suit"));
		assertNotNull(findText(main.findViewById(R.id.toolbar), str(R.string.title_feed)));
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		assertTrue(menuRow(main, R.string.title_feed).isSelected());
	}

	/** A feed request whose session the server no longer knows logs the app out to hot looks and opens the login screen. */
	@Test
	public void expiredSessionOnTheFeedLogsOutToTheLoginScreen() throws Exception {
		new Client().register("me@example.com", "pw", "Me", "girl");
		loginApp("me@example.com", "pw");
		server.stop();
		// A new server does not know the session cookie the app holds, so the feed request comes
		// back as an expired session.
		server = new BackendServer(18080);
		server.start();

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleUntil("login screen", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(LBLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertFalse(LBSession.getSession().isLoggedIn());
		idleFor(50);
		assertNotNull(findText(main.findViewById(R.id.toolbar), str(R.string.lbl_hot_stream)));
	}

	/** The streams hub lists the server's streams under Hot/New/Top; a stream shows its looks, filtered by
	 * gender, and the drop-down switches the screen to another list. */
	@Test
	public void streamsHubOpensAStreamAndTheDropDownSwitchesList() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		ola.postLook("Street style coat");
		ola.postLook("Plain shirt");
		Client tom = new Client();
		tom.register("tom@example.com", "pw", "Tom", "guy");
		tom.postLook("Street sneakers");
		// Saved before the app starts, so the first list is already limited to girls.
		Utilities.saveString(str(R.string.gender_filter_key), str(R.string.looks_param_girls));

		final MainActivity main = startAndExplore();
		idleUntil("hot list", () -> findText(content(main), "Plain shirt") != null);
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		menuRow(main, R.string.title_streams).performClick();
		idleFor(50);
		assertTrue(current(main) instanceof StreamsFragment);
		final HeaderGridView gv = (HeaderGridView) main.findViewById(R.id.gvStreams);
		idleUntil("streams from the server", () -> findText(gv, "Street") != null);
		assertNotNull(findText(gv, str(R.string.lbl_hot_stream)));
		View street = findText(gv, "Street");
		// getPositionForView needs the grid's direct child, so the walk climbs up to it.
		while (street.getParent() != gv) {
			street = (View) street.getParent();
		}
		int nPos = gv.getPositionForView(street);
		assertEquals("first stream sits after the header's full row", 2, nPos);
		gv.performItemClick(street, nPos, 0);

		idleUntil("the stream's girls' look", () -> current(main) instanceof LooksHandlerFragment
				&& findText(content(main), "Street style coat") != null);
		idleFor(200);
		assertNull("guys are filtered out", findText(content(main), "Street sneakers"));
		assertNull("looks of other streams are not in it", findText(content(main), "Plain shirt"));

		Spinner sp = findSpinner(main.findViewById(R.id.toolbar));
		assertEquals("Street", sp.getSelectedItem());
		// Index 2 of the drop-down is the list that the wait below expects to show Plain shirt.
		sp.setSelection(2);
		idleUntil("top looks", () -> findText(content(main), "Plain shirt") != null);
		assertNull(findText(content(main), "Street sneakers"));
	}

	/** Ola (the other client) posts Look 1 to Look 14; the app starts and shows the newest on the hot list. */
	private static MainActivity hotListOfFourteenLooks(Client other) throws Exception {
		other.register("ola@example.com", "pw", "Ola", "girl");
		for (int i = 1; i <= 14; i++) {
			other.postLook("Look " + i);
		}
		final MainActivity main = startAndExplore();
		idleUntil("newest hot look", () -> findText(content(main), "Look 14") != null);
		return main;
	}

	private static View content(MainActivity main) {
		return main.findViewById(R.id.lMainContent);
	}

	private static ListLookItem row(View v) {
		// v must lie inside a ListLookItem; the climb has no other stop.
		while (!(v instanceof ListLookItem)) {
			v = (View) v.getParent();
		}
		return (ListLookItem) v;
	}

	private static Spinner findSpinner(View v) {
		if (v instanceof Spinner) {
			return (Spinner) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				Spinner sp = findSpinner(((android.view.ViewGroup) v).getChildAt(i));
				if (sp != null) {
					return sp;
				}
			}
		}
		return null;
	}

	private static int indexOf(int nArray, String sItem) {
		// Returns -1 when the label is not in the array, and clicking item -1 then fails.
		return java.util.Arrays.asList(org.robolectric.RuntimeEnvironment.getApplication().getResources().getStringArray(nArray)).indexOf(sItem);
	}

	/** Chooses an item of the action bar's menu, as a tap on it does. */
	private static void menuAction(MainActivity main, int nId) throws Exception {
		// Idles before, so the toolbar's menu is built, and after, so the action's work runs.
		idleFor(50);
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		assertTrue(toolbar.getMenu().performIdentifierAction(nId, 0));
		idleFor(50);
	}

	/** Drags the list up by half its height and lifts the finger at once, so it flings. */
	private static void drag(AbsListView v) {
		// The lift comes 10 ms after the last move, so the list keeps its speed.
		drag(v, 60);
	}
}
