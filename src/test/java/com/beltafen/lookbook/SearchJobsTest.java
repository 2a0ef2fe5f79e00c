/*
 * Drives the search screen end to end against the test backend. Each test registers users and
 * looks through Client, opens search from the side menu, types queries into the search bar and
 * checks what the looks grid or people grid holds. Results arrive in pages of 12, so the tests
 * seed one more page's worth and scroll for the rest. Stopping the server makes one page request
 * fail, and the tests check that this page is asked for again on a later scroll. Two tests check
 * that a new search, or a trip to a look or a profile, neither mixes in nor loses pending pages.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.components.LBSearchBar;
import com.beltafen.lookbook.components.SearchFiltersItem;
import com.beltafen.lookbook.fragments.SearchFragment;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.etsy.android.grid.StaggeredGridView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class SearchJobsTest extends AppTestCase {

	/** Top queries before a search; a query's looks page in, a failed page on the next scroll; the filters panel narrows
	 * the next search. */
	@Test
	public void searchLooksPagesAndFiltersByGender() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		for (int i = 1; i <= 13; i++) {
			ola.postLook("Red dress " + i);
		}
		Client tom = new Client();
		tom.register("tom@example.com", "pw", "Tom", "guy");
		tom.postLook("Red jacket");
		// Searching for this as Tom records the query, so "red jacket" is expected in the
		// top-queries list that shows before any search.
		tom.call("GET", "/looks/search?q=red+jacket");

		final MainActivity main = openSearch();
		final ListView lvTop = (ListView) main.findViewById(R.id.lvSearchLooksTopQueries);
		idleUntil("top search queries", () -> findText(lvTop, "red jacket") != null);

		// "red" matches Ola's 13 dresses and Tom's jacket, 14 looks in all: 12 on the first page
		// and 2 on the second.
		search(main, "red");
		final StaggeredGridView gv = (StaggeredGridView) main.findViewById(R.id.gvSearchLooksGrid);
		idleUntil("first page of results", () -> gv.isShown() && gv.getCount() == 12);
		// With the server down, the scroll's page request fails and the looks error toast shows;
		// the same page must be fetched once the server is back.
		server.stop();
		dragAndHold(gv);
		idleUntil("failed page", () -> str(R.string.error_msg_looks).equals(ShadowToast.getTextOfLatestToast()));
		server.start();
		// Up to 20 drags, idling between them, until the second page's 2 looks raise the count
		// from 12 to 14.
		for (int i = 0; i < 20 && gv.getCount() < 14; i++) {
			dragAndHold(gv);
			idleFor(30);
		}
		assertEquals("both pages of results", 14, gv.getCount());

		assertTrue(menuAction(main, R.id.miSearchFilter));
		View filters = main.getWindow().getDecorView();
		// The label's text view sits two levels inside its SearchFiltersItem, hence the two
		// getParent calls.
		SearchFiltersItem guys = (SearchFiltersItem) findText(filters, str(R.string.search_filter_guys)).getParent().getParent();
		guys.performClick();
		assertTrue(guys.isSelected());
		// Choosing Guys clears Guys and girls, because only one filter is selected at a time.
		assertFalse(((SearchFiltersItem) findText(filters, str(R.string.search_filter_guys_and_girls)).getParent().getParent()).isSelected());
		search(main, "red");
		// With the guys filter on, "red" matches only Tom's jacket.
		idleUntil("guys' results", () -> gv.getCount() == 1);

		gv.performItemClick(gv.getChildAt(0), 0, 0);
		idleFor(50);
		assertTrue(current(main) instanceof ShowScreenFragment);
	}

	/** An empty query is refused; people search lists users with their look previews, pages in more (a failed page on
	 * the next scroll), and a tap opens the profile. */
	@Test
	public void searchPeoplePagesAndOpensAProfile() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola Nordmann", "girl");
		ola.postLook("Blue coat");
		for (int i = 1; i <= 21; i++) {
			new Client().register("olga" + i + "@example.com", "pw", "Olga " + i, "girl");
		}
		new Client().register("kim@example.com", "pw", "Kim Lee", "girl");

		final MainActivity main = openSearch();
		// An empty query is refused with a toast.
		search(main, "");
		assertEquals(str(R.string.error_msg_no_search_query), ShadowToast.getTextOfLatestToast());

		// The toggle's child tagged People switches the screen to people search.
		main.findViewById(R.id.vSearchToggle).findViewWithTag("People").performClick();
		// "ol" matches Ola Nordmann and the 21 Olgas but not Kim Lee, 22 users in all: 12 on the
		// first page and 10 on the second.
		search(main, "ol");
		final StaggeredGridView gv = (StaggeredGridView) main.findViewById(R.id.gvSearchPeopleResults);
		idleUntil("first people", () -> gv.isShown() && gv.getCount() == 12);
		View v = findText(gv, "Ola Nordmann");
		// Climbs from the name's text view to the grid's direct child, which is the whole user
		// card.
		while (v.getParent() != gv) {
			v = (View) v.getParent();
		}
		final View card = v;
		// The card's first look preview must load, because Ola has a posted look.
		idleUntil("look preview", () -> ((ImageView) card.findViewById(R.id.ivUserCardLookPreview1)).getDrawable() != null);
		server.stop();
		dragAndHold(gv);
		idleUntil("failed page", () -> str(R.string.error_msg_user_list).equals(ShadowToast.getTextOfLatestToast()));
		server.start();
		for (int i = 0; i < 20 && gv.getCount() < 22; i++) {
			dragAndHold(gv);
			idleFor(30);
		}
		assertEquals("both pages of people, without Kim", 22, gv.getCount());

		// The test expects Ola Nordmann's card first, so this tap must open her profile.
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		idleFor(50);
		assertTrue(current(main) instanceof UserFragment);
		idleUntil("Ola's profile", () -> main.findViewById(R.id.tvUserName) != null
				&& ((TextView) main.findViewById(R.id.tvUserName)).getText().toString().trim().equals("Ola Nordmann"));
	}

	/** A new search shows none of the pages asked for by the one before; a page asked for just before a look is
	 * opened comes on the next scroll after return. */
	@Test
	public void searchLooksPagingOutlivesANewSearchAndALook() throws Exception {
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		ola.postLook("Blue coat");
		for (int i = 1; i <= 13; i++) {
			ola.postLook("Red dress " + i);
		}

		final MainActivity main = openSearch();
		search(main, "red");
		final StaggeredGridView gv = (StaggeredGridView) main.findViewById(R.id.gvSearchLooksGrid);
		idleUntil("first page of results", () -> gv.isShown() && gv.getCount() == 12);
		// Asks for the second "red" page and halts the grid without idling, so that page is still
		// in flight when the next search starts.
		dragToEnd(gv);
		search(main, "coat");
		idleUntil("the coat", () -> gv.getCount() == 1);
		// Gives any late reply for the old search time to arrive; the grid must still hold only
		// the coat.
		idleFor(300);
		assertEquals("only the coat", 1, gv.getCount());

		search(main, "red");
		idleUntil("first page of results again", () -> gv.getCount() == 12);
		dragToEnd(gv);
		// The tap comes right after the page request, and pending transactions run at once, so the
		// look screen opens before the reply is let in.
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		main.getSupportFragmentManager().executePendingTransactions();
		idleFor(300);
		assertTrue(current(main) instanceof ShowScreenFragment);
		main.onBackPressed();
		idleFor(50);
		// The grid is looked up again after the return; its count must reach 13, the first 12
		// dresses plus the last one.
		final StaggeredGridView gvBack = (StaggeredGridView) main.findViewById(R.id.gvSearchLooksGrid);
		for (int i = 0; i < 20 && gvBack.getCount() < 13; i++) {
			dragAndHold(gvBack);
			idleFor(30);
		}
		assertEquals("both pages of results", 13, gvBack.getCount());
	}

	/** A new people search shows none of the people asked for by the one before; people asked for just before a
	 * profile is opened come on the next scroll after return. */
	@Test
	public void searchPeoplePagingOutlivesANewSearchAndAProfile() throws Exception {
		// The 21 Olgas match "ol", 12 on the first page and 9 on the second; Kim Lee matches only
		// "kim".
		for (int i = 1; i <= 21; i++) {
			new Client().register("olga" + i + "@example.com", "pw", "Olga " + i, "girl");
		}
		new Client().register("kim@example.com", "pw", "Kim Lee", "girl");

		final MainActivity main = openSearch();
		main.findViewById(R.id.vSearchToggle).findViewWithTag("People").performClick();
		search(main, "ol");
		final StaggeredGridView gv = (StaggeredGridView) main.findViewById(R.id.gvSearchPeopleResults);
		idleUntil("first people", () -> gv.isShown() && gv.getCount() == 12);
		dragToEnd(gv);
		search(main, "kim");
		idleUntil("Kim", () -> findText(gv, "Kim Lee") != null);
		// Scrolling the one-card grid must not bring in the old search's second page, which was
		// asked for before this search.
		dragAndHold(gv);
		idleFor(300);
		assertEquals("only Kim", 1, gv.getCount());

		search(main, "ol");
		idleUntil("first people again", () -> gv.getCount() == 12);
		dragToEnd(gv);
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		main.getSupportFragmentManager().executePendingTransactions();
		idleFor(300);
		assertTrue(current(main) instanceof UserFragment);
		main.onBackPressed();
		idleFor(50);
		final StaggeredGridView gvBack = (StaggeredGridView) main.findViewById(R.id.gvSearchPeopleResults);
		// After the return from the profile, the other 9 people arrive on a scroll: 12 + 9 = 21.
		for (int i = 0; i < 20 && gvBack.getCount() < 21; i++) {
			dragAndHold(gvBack);
			idleFor(30);
		}
		assertEquals("both pages of people", 21, gvBack.getCount());
	}

	/**
	 * Starts the app on Explore, opens the side menu through the home button and taps its Search
	 * row; fails unless the search fragment is current.
	 */
	private static MainActivity openSearch() throws Exception {
		MainActivity main = startAndExplore();
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		menuRow(main, R.string.ctrl_panel_search).performClick();
		idleFor(50);
		assertTrue(current(main) instanceof SearchFragment);
		return main;
	}

	/** Types the query into the action bar's search bar and presses the keyboard's search key. */
	private static void search(MainActivity main, String sQuery) throws Exception {
		// The text field is the search bar's first child.
		EditText edt = (EditText) ((ViewGroup) findSearchBar(main.getWindow().getDecorView())).getChildAt(0);
		edt.setText(sQuery);
		edt.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idleFor(50);
	}

	/**
	 * Walks the view tree depth first in child order and returns the first LBSearchBar found, or
	 * null if there is none.
	 */
	private static LBSearchBar findSearchBar(View v) {
		if (v instanceof LBSearchBar) {
			return (LBSearchBar) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				LBSearchBar bar = findSearchBar(((ViewGroup) v).getChildAt(i));
				if (bar != null) {
					return bar;
				}
			}
		}
		return null;
	}

	/**
	 * Runs the toolbar menu item with the given id as if it were chosen, idling before and after;
	 * returns whether an action handled it.
	 */
	private static boolean menuAction(MainActivity main, int nId) throws Exception {
		idleFor(50);
		boolean b = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(nId, 0);
		idleFor(50);
		return b;
	}

	/** Drags the grid once and on until its last item shows, then a still touch stops its fling, so that it comes to
	 * rest; no reply is let in meanwhile. */
	private static void dragToEnd(AbsListView v) {
		dragAndHold(v);
		// At most 20 more drags, stopping once the last item is visible, that is once the last
		// visible position equals count - 1 (11 for 12 items).
		for (int i = 0; i < 20 && v.getLastVisiblePosition() < v.getCount() - 1; i++) {
			dragAndHold(v);
		}
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		// A down event and an up event at the same point, 100 ms apart, with no move between them.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
	}
}
