/*
 * Robolectric tests of user profiles: the four tabs (looks, hypes, fans, following), fanning, the
 * user options, and the spotlight and leaders screens. makeOla builds a fixed set of users and
 * looks on the test server through the three Client fields, and most tests then open Ola's profile
 * from her name on a hot look with tapOlasName. Many tests time their taps against the main
 * looper. profileHeader runs looper tasks one at a time until the grid has an adapter, so a tab
 * can be switched while a page answer is still queued. Those tests check that a late answer shows
 * only in its own tab. items, rows and text read what the grid, the leaders list and the header
 * show, and fans asks the server for a user's fans.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.components.MultiStateToggle;
import com.beltafen.lookbook.components.SpotlightGallery;
import com.beltafen.lookbook.components.UserTab;
import com.beltafen.lookbook.fragments.CollectionsFragment;
import com.beltafen.lookbook.fragments.MessageThreadFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.fragments.UserInfoFragment;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBSession;
import com.etsy.android.grid.StaggeredGridView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ProfileJobsTest extends AppTestCase {

	/**
	 * Each Client is its own session on the server; JUnit makes a new test instance, and so new
	 * clients, for every test.
	 */
	private final Client ola = new Client(), bob = new Client(), cy = new Client();
	/**
	 * Set by makeOla; the leaders test sets olaId itself.
	 */
	private String olaId, bobId;

	@After
	public void logOut() throws Exception {
		if (LBSession.getSession().isLoggedIn()) {
			LBSession.getSession().logout(true);
			idleUntil("logged out", () -> !LBSession.getSession().isLoggedIn());
		}
	}

	/** Ola: looks Red coat and Blue hat (hot), hyped Bob's Green scarf, fans Bob, fanned by Cy. */
	private void makeOla() throws Exception {
		// Ola gets 2 looks, 1 hype, 1 fan and 1 followed user, which are the header counts 2/1/1/1
		// checked later.
		olaId = ola.register("ola@example.com", "pw", "Ola Nord", "girl").getString("id");
		bobId = bob.register("bob@example.com", "pw", "Bob", "guy").getString("id");
		cy.register("cy@example.com", "pw", "Cy", "guy");
		String scarf = bob.postLook("Green scarf").getString("id");
		// Red coat is posted before Blue hat, so newest first her looks read Blue hat, Red coat.
		ola.postLook("Red coat");
		String hat = ola.postLook("Blue hat").getString("id");
		ola.call("POST", "/looks/" + scarf + "/hype");
		cy.call("POST", "/looks/" + hat + "/hype");
		ola.call("POST", "/users/" + bobId + "/fan");
		cy.call("POST", "/users/" + olaId + "/fan");
	}

	/** Taps Ola's name on her hot look; returns once her profile's request has been sent. */
	private static View tapOlasName(final MainActivity main) throws Exception {
		idleUntil("hot looks", () -> findText(main.findViewById(R.id.lMainContent), "Blue hat") != null);
		// Her name appears on the look as the "by" label, a space, then her name; its parent takes
		// the click.
		TextView name = findText(main.findViewById(R.id.lMainContent), str(R.string.lbl_look_by) + " Ola Nord");
		((View) name.getParent()).performClick();
		// One idle runs the fragment transaction, so the content holds a UserFragment straight
		// after.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.lMainContent) instanceof UserFragment);
		return main.findViewById(R.id.lMainContent);
	}

	@Test
	public void aLookersNameOpensTheirProfileWithItsFourTabs() throws Exception {
		makeOla();
		final View content = tapOlasName(startAndExplore());
		idleUntil("profile header", () -> "Ola Nord".equals(text(content, R.id.tvUserName)));
		// These counts follow from makeOla: two looks, Green scarf hyped, Cy as fan, Bob followed.
		assertEquals("2", text(content, R.id.tvUserLooksCount));
		assertEquals("1", text(content, R.id.tvUserHypesCount));
		assertEquals("1", text(content, R.id.tvUserFansCount));
		assertEquals("1", text(content, R.id.tvUserFollowingCount));
		idleUntil("own looks", () -> items(content).equals(List.of("Blue hat", "Red coat")));

		// each tab is left once its next-page request has come back too
		idleFor(1000);
		content.findViewById(R.id.lUserHypesTab).performClick();
		idleUntil("hyped looks", () -> items(content).equals(List.of("Green scarf")));
		idleFor(1000);
		content.findViewById(R.id.lUserFansTab).performClick();
		idleUntil("fans", () -> items(content).equals(List.of("Cy")));
		idleFor(1000);
		content.findViewById(R.id.lUserFollowingTab).performClick();
		idleUntil("following", () -> items(content).equals(List.of("Bob")));
		idleFor(1000);
		content.findViewById(R.id.lUserLooksTab).performClick();
		// Coming back to Looks must show the same two looks, not an empty or doubled list.
		idleUntil("own looks again", () -> items(content).equals(List.of("Blue hat", "Red coat")));
	}

	@Test
	public void leavingTheLooksTabMidPageDropsThatPageOnly() throws Exception {
		makeOla();
		final View content = tapOlasName(startAndExplore());
		// Hypes is tapped once the profile has come and the grid is set up, while the first looks
		// page's answer waits on the looper: it is handled before the hyped looks' answer
		profileHeader(content).findViewById(R.id.lUserHypesTab).performClick();
		idleUntil("hyped looks", () -> items(content).equals(List.of("Green scarf")));
		// After a further idle the late looks answer has been handled, and the grid must still
		// show only the hyped look.
		idleFor(300);
		assertEquals(List.of("Green scarf"), items(content));

		// The fans tab must still load after a dropped page.
		content.findViewById(R.id.lUserFansTab).performClick();
		idleUntil("fans", () -> items(content).equals(List.of("Cy")));
	}

	@Test
	public void tabsSwitchedMidPageShowOnlyTheirOwnRows() throws Exception {
		makeOla();
		final View content = tapOlasName(startAndExplore());
		// Hypes and back to Looks while the first looks page's answer waits on the looper
		profileHeader(content).findViewById(R.id.lUserHypesTab).performClick();
		// Two taps with no idle between them; only the looks rows may show, with no hyped look
		// mixed in.
		profileHeader(content).findViewById(R.id.lUserLooksTab).performClick();
		idleUntil("own looks", () -> items(content).equals(List.of("Blue hat", "Red coat")));
		idleFor(1000);
		assertEquals(List.of("Blue hat", "Red coat"), items(content));
		// Hypes, then Fans before the hyped looks' answer is handled
		profileHeader(content).findViewById(R.id.lUserHypesTab).performClick();
		// Fans is tapped before the hyped looks' answer is handled, so Green scarf must not appear
		// among the fans.
		profileHeader(content).findViewById(R.id.lUserFansTab).performClick();
		idleUntil("fans", () -> items(content).equals(List.of("Cy")));
		idleFor(1000);
		profileHeader(content).findViewById(R.id.lUserLooksTab).performClick();
		idleUntil("own looks again", () -> items(content).equals(List.of("Blue hat", "Red coat")));
	}

	@Test
	public void aPageAnsweredWhileTheProfileIsLeftComesOnReturn() throws Exception {
		makeOla();
		final MainActivity main = startAndExplore();
		final View content = tapOlasName(main);
		// Called only to wait until the grid is set up without handling the queued page.
		profileHeader(content);
		awayAndBack(main);
		idleUntil("own looks", () -> items(content).equals(List.of("Blue hat", "Red coat")));
		idleFor(1000);
		// The same check for the following tab: its page is answered while the info screen covers
		// the profile.
		profileHeader(content).findViewById(R.id.lUserFollowingTab).performClick();
		awayAndBack(main);
		idleUntil("following", () -> items(content).equals(List.of("Bob")));
	}

	@Test
	public void looksComeInOrderAlsoWhenANewLookShiftsThePages() throws Exception {
		makeOla();
		List<String> expected = new ArrayList<>(List.of("Blue hat", "Red coat"));
		// 12 more looks, each put at the front of expected, giving 14 in all: Look 12 down to Look
		// 1, then Blue hat and Red coat.
		for (int i = 1; i <= 12; i++) {
			ola.postLook("Look " + i);
			expected.add(0, "Look " + i);
		}
		final View content = tapOlasName(startAndExplore());
		// 8 rows is the first page of looks.
		idleUntil("first looks", () -> items(content).size() == 8);
		// Look 1, shown on the first page, is on the second page too once Look 13 is posted
		ola.postLook("Look 13");
		// expected leaves out Look 13, so the grid must neither repeat the look pushed onto the
		// next page nor take in the new one.
		StaggeredGridView grid = (StaggeredGridView) content.findViewById(R.id.gvUserLooksGrid);
		// Up to 40 drags with short idles, stopping early once as many rows as expected are shown.
		for (int i = 0; i < 40 && items(content).size() < expected.size(); i++) {
			dragAndHold(grid);
			idleFor(30);
		}
		// A last idle and an exact comparison catch any row that arrives late or twice.
		idleFor(300);
		assertEquals(expected, items(content));
	}

	@Test
	public void aLooksPageThatFailedIsAskedForAgain() throws Exception {
		makeOla();
		for (int i = 1; i <= 12; i++) {
			ola.postLook("Look " + i);
		}
		final View content = tapOlasName(startAndExplore());
		idleUntil("first looks", () -> items(content).size() == 8);
		StaggeredGridView grid = (StaggeredGridView) content.findViewById(R.id.gvUserLooksGrid);
		server.stop();
		// With the server stopped, the drag's page request fails and the looks error toast shows.
		dragAndHold(grid);
		idleUntil("failed page", () -> str(R.string.error_msg_looks).equals(ShadowToast.getTextOfLatestToast()));
		server.start();
		for (int i = 0; i < 40 && items(content).size() < 14; i++) {
			dragAndHold(grid);
			idleFor(30);
		}
		// After the retries the oldest two looks sit at rows 12 and 13, so the failed page was
		// asked for again and landed in order.
		assertEquals(List.of("Blue hat", "Red coat"), items(content).subList(12, items(content).size()));
	}

	/** A fans card used again for a fan with one look shows no second look of the earlier fan. */
	@Test
	public void aFanCardUsedAgainShowsOnlyThatFansLooks() throws Exception {
		Client al = new Client();
		al.register("al@example.com", "pw", "Al", "guy");
		// Al has two looks and Bob has one, so only Al's card fills the second preview.
		al.postLook("Al's coat");
		al.postLook("Al's hat");
		makeOla();
		al.call("POST", "/users/" + olaId + "/fan");
		bob.call("POST", "/users/" + olaId + "/fan");
		final View content = tapOlasName(startAndExplore());
		idleUntil("profile header", () -> "Ola Nord".equals(text(content, R.id.tvUserName)));
		idleFor(1000);
		content.findViewById(R.id.lUserFansTab).performClick();
		idleUntil("fans", () -> items(content).containsAll(List.of("Al", "Bob")));

		StaggeredGridView grid = (StaggeredGridView) content.findViewById(R.id.gvUserLooksGrid);
		ListAdapter a = grid.getAdapter();
		// A fresh card for Al is made with a null convert view; its second preview fills once Al's
		// second look has loaded.
		View card = a.getView(position(a, "Al"), null, grid);
		final ImageView preview2 = (ImageView) card.findViewById(R.id.ivUserCardLookPreview2);
		idleUntil("Al's second look", () -> preview2.getDrawable() != null);
		// The same card is passed back as the convert view for Bob; after an idle its second
		// preview must be empty, with nothing from Al left over.
		a.getView(position(a, "Bob"), card, grid);
		idleFor(200);
		assertEquals(null, preview2.getDrawable());
	}

	private static int position(ListAdapter a, String sName) {
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof LBUser && sName.equals(((LBUser) a.getItem(i)).getName())) return i;
		}
		// -1 when no row holds a user of that name.
		return -1;
	}

	@Test
	public void fanAndUnfanFromAProfile() throws Exception {
		makeOla();
		new Client().register("al@example.com", "pw", "Al", "guy");
		MainActivity main = startAndExplore();
		loginApp("al@example.com", "pw");
		final View content = tapOlasName(main);
		idleUntil("profile header", () -> "Ola Nord".equals(text(content, R.id.tvUserName)));
		// Al is logged in and looks at Ola, so the fan button shows.
		assertEquals(View.VISIBLE, content.findViewById(R.id.ivUserFanBtn).getVisibility());

		content.findViewById(R.id.ivUserFanBtn).performClick();
		idleUntil("fanned", () -> LBSession.getSession().getUser().hasUserFanned(olaId));
		// fans asks the server, so this checks the fan was stored and not only the local state.
		assertEquals(List.of("Al", "Cy"), fans(olaId));

		content.findViewById(R.id.ivUserFanBtn).performClick();
		idleUntil("unfanned", () -> !LBSession.getSession().getUser().hasUserFanned(olaId));
		assertEquals(List.of("Cy"), fans(olaId));
	}

	@Test
	public void profileInfoAndOptionsOpenCollectionsMessageAndShare() throws Exception {
		makeOla();
		// A collection and a website for Ola, shown later on her info and collections screens.
		ola.call("POST", "/collections", "name", "Winter");
		ola.call("POST", "/users/edit", "website", "http://ola.example");
		new Client().register("al@example.com", "pw", "Al", "guy");
		MainActivity main = startAndExplore();
		loginApp("al@example.com", "pw");
		final View content = tapOlasName(main);
		idleUntil("profile header", () -> "Ola Nord".equals(text(content, R.id.tvUserName)));

		// options: message, share by e-mail
		option(main, 1);
		assertTrue(current(main) instanceof MessageThreadFragment);
		main.getSupportFragmentManager().popBackStackImmediate();
		option(main, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The share goes through a chooser whose EXTRA_INTENT is a SEND intent naming Ola in its
		// text.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Ola Nord"));

		// the user's info, and her collections from there
		main.findViewById(R.id.ivUserMoreInfoBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(main) instanceof UserInfoFragment);
		assertEquals("http://ola.example", text(main.findViewById(R.id.lMainContent), R.id.tvUserInfoSite));
		// From the info screen, option 0 opens Ola's collections.
		option(main, 0);
		assertTrue(current(main) instanceof CollectionsFragment);
		idleUntil("Ola's collection", () -> findText(main.findViewById(R.id.lMainContent), "Winter") != null);
	}

	@Test
	public void discoverShowsSpotlightUsersFetchesMoreAndOpensAProfile() throws Exception {
		for (int i = 1; i <= 12; i++) {
			new Client().register("u" + i + "@example.com", "pw", "User " + i, "girl");
		}
		final MainActivity main = startAndExplore();
		openMenuRow(main, R.string.title_spotlight);
		final SpotlightGallery gallery = (SpotlightGallery) main.findViewById(R.id.galSpotlightUsers);
		// The first spotlight request gives 10 of the 12 users.
		idleUntil("first spotlight users", () -> gallery.getCount() == 10);
		assertTrue(findText(gallery, "User 1") != null);

		gallery.setSelection(8);
		// Selecting item 8 of 10 asks for more, bringing the count to 12.
		idleUntil("more spotlight users", () -> gallery.getCount() == 12);
		// Position 8 is the ninth user, and the check confirms it opens User 9's profile.
		gallery.performItemClick(gallery.getSelectedView(), 8, 8);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current(main) instanceof UserFragment);
		idleUntil("profile of user 9", () -> "User 9".equals(text(main.findViewById(R.id.lMainContent), R.id.tvUserName)));
	}

	@Test
	public void leadersShowTopGirlsAndGuysForEachPeriod() throws Exception {
		olaId = ola.register("ola@example.com", "pw", "Ola Nord", "girl").getString("id");
		ola.postLook("Red coat");
		Client al = new Client();
		al.register("al@example.com", "pw", "Al", "guy");
		al.postLook("Grey suit");
		MainActivity main = startAndExplore();
		loginApp("al@example.com", "pw");
		openMenuRow(main, R.string.title_leaders);
		final View content = main.findViewById(R.id.lMainContent);
		String[] periods = main.getResources().getStringArray(R.array.leader_periods);
		final List<String> expected = new ArrayList<>(List.of(str(R.string.leader_header_top_girls), "Ola Nord",
				str(R.string.leader_header_top_guys), "Al"));
		// Period 0 is shown on opening, so only later periods are clicked; each period's toggle
		// button is found by its label as tag.
		for (int i = 0; i < periods.length; i++) {
			if (i == periods.length - 1) {
				// a new leader shows once the list is fetched again
				String bo = new Client().register("bo@example.com", "pw", "Bo", "guy").getString("id");
				al.call("POST", "/users/" + bo + "/fan");
				expected.add(3, "Bo");
			}
			if (i > 0) {
				content.findViewWithTag(periods[i]).performClick();
			}
			idleUntil(periods[i], () -> rows(content).equals(expected));
		}

		// a leader's fan button: oneself is refused, another is fanned
		tab(findText(content, "Al")).findViewById(R.id.btnUserTabFan).performClick();
		assertEquals(str(R.string.error_msg_fan_self), ShadowToast.getTextOfLatestToast());
		tab(findText(content, "Ola Nord")).findViewById(R.id.btnUserTabFan).performClick();
		idleUntil("Ola fanned", () -> LBSession.getSession().getUser().hasUserFanned(olaId));
		assertEquals(List.of("Al"), fans(olaId));
	}

	/** Two periods picked before the first list comes show one list; a restarted app shows today's with today picked. */
	@Test
	public void leadersShowOnePeriodAfterQuickPicksAndARestart() throws Exception {
		ola.register("ola@example.com", "pw", "Ola Nord", "girl");
		ola.postLook("Red coat");
		loginApp("ola@example.com", "pw");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		openMenuRow(c.get(), R.string.title_leaders);
		final View content = c.get().findViewById(R.id.lMainContent);
		final List<String> expected = List.of(str(R.string.leader_header_top_girls), "Ola Nord", str(R.string.leader_header_top_guys));
		idleUntil("today's leaders", () -> rows(content).equals(expected));

		String[] periods = c.get().getResources().getStringArray(R.array.leader_periods);
		// Two periods are picked before the first list comes; the list must match the last pick
		// and, after a further idle, must not be replaced or doubled.
		content.findViewWithTag(periods[1]).performClick();
		content.findViewWithTag(periods[2]).performClick();
		idleUntil(periods[2], () -> rows(content).equals(expected));
		idleFor(300);
		assertEquals(expected, rows(content));

		c.pause().stop().restart().resume();
		idleUntil("today's leaders again", () -> rows(content).equals(expected));
		// After the restart the toggle is back on index 0, today, the period actually listed.
		assertEquals("the toggle shows the period listed", 0,
				((MultiStateToggle) content.findViewById(R.id.tglLeadersPeriodToggle)).getSelectedItemIndex());
	}

	/** The spotlight keeps its users across a restart and still fetches more; a tapped user opens, and back shows them all. */
	@Test
	public void spotlightAfterARestartFetchesMoreAndOpensTheTappedUser() throws Exception {
		for (int i = 1; i <= 12; i++) {
			new Client().register("u" + i + "@example.com", "pw", "User " + i, "girl");
		}
		loginApp("u1@example.com", "pw");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = c.get();
		openMenuRow(main, R.string.title_spotlight);
		final SpotlightGallery gallery = (SpotlightGallery) main.findViewById(R.id.galSpotlightUsers);
		idleUntil("first spotlight users", () -> gallery.getCount() == 10);

		// The restart comes after the first 10 users are in; the same gallery must still fetch
		// more afterwards.
		c.pause().stop().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		gallery.setSelection(8);
		idleUntil("more spotlight users", () -> gallery.getCount() == 12);
		// the tap is on user 11 while user 9 is selected
		gallery.performItemClick(gallery.getAdapter().getView(10, null, gallery), 10, 10);
		shadowOf(Looper.getMainLooper()).idle();
		idleUntil("profile of user 11", () -> "User 11".equals(text(main.findViewById(R.id.lMainContent), R.id.tvUserName)));

		main.onBackPressed();
		idleUntil("spotlight again", () -> main.findViewById(R.id.galSpotlightUsers) != null);
		idleFor(200);
		// The spotlight rebuilt after back must still hold all 12 users without fetching them
		// again.
		assertEquals("all users fetched", 12, ((SpotlightGallery) main.findViewById(R.id.galSpotlightUsers)).getCount());
	}

	// ---- helpers ----

	/** The profile's header, once the profile has come and the grid is set up; runs nothing more on the looper. */
	private static View profileHeader(View content) throws Exception {
		StaggeredGridView grid = (StaggeredGridView) content.findViewById(R.id.gvUserLooksGrid);
		// Runs one looper task at a time while any is queued, and sleeps 1 ms when the looper is
		// idle, until the grid has an adapter.
		while (grid.getAdapter() == null) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				Thread.sleep(1);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		// Thread.sleep, unlike idleFor, lets a second pass without running the main looper, so
		// whatever reaches the looper meanwhile stays queued until the test idles.
		Thread.sleep(1000);
		// Position 0 of the grid's adapter is the profile header, which holds the tab buttons.
		return grid.getAdapter().getView(0, null, grid);
	}

	/** Opens the profile's info before the page asked for is handled, and goes back once it has been answered. */
	private static void awayAndBack(MainActivity main) throws Exception {
		profileHeader(main.findViewById(R.id.lMainContent)).findViewById(R.id.ivUserMoreInfoBtn).performClick();
		// executePendingTransactions shows the info screen without idling the looper, so the page
		// answer is still queued when the profile is left.
		main.getSupportFragmentManager().executePendingTransactions();
		assertTrue(current(main) instanceof UserInfoFragment);
		// The idle handles the page answer while the profile is away; popping then brings the
		// profile back.
		idleFor(1000);
		main.getSupportFragmentManager().popBackStackImmediate();
	}


	/** The current screen's options item, then row n of its user options dialog. */
	private static void option(MainActivity main, int n) {
		// The options item is sent to the current fragment; the dialog must carry the user options
		// title before row n is clicked.
		current(main).onOptionsItemSelected(new RoboMenuItem(R.id.miUserOptions));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.dlg_title_user_options), shadowOf(dlg).getTitle().toString());
		shadowOf(dlg).clickOnItem(n);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View tab(View v) {
		// Walks up from a text view to the UserTab row that holds the fan button.
		while (!(v instanceof UserTab)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private List<String> fans(String sUserId) throws Exception {
		// Asked as Cy; each entry wraps its user in a "user" object, and names are kept in the
		// server's order.
		JSONArray a = cy.call("GET", "/users/" + sUserId + "/fans").getJSONArray("users");
		List<String> out = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.getJSONObject(i).getJSONObject("user").getString("name"));
		}
		return out;
	}

	/** The profile grid's rows: look titles or user names. */
	private static List<String> items(View content) {
		// A null adapter, before the grid is set up, gives an empty list; rows that are neither
		// looks nor users, such as the header, are skipped.
		ListAdapter a = ((StaggeredGridView) content.findViewById(R.id.gvUserLooksGrid)).getAdapter();
		List<String> out = new ArrayList<>();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			if (o instanceof LBLook) out.add(((LBLook) o).getTitle());
			if (o instanceof LBUser) out.add(((LBUser) o).getName());
		}
		return out;
	}

	/** The leaders list's rows as its adapter draws them: header titles and leader names. */
	private static List<String> rows(View content) {
		ListView lv = (ListView) content.findViewById(R.id.lvLeadersList);
		List<String> out = new ArrayList<>();
		// Each row is made fresh with a null convert view; a row with a name view gives that name,
		// and any other row, a header, gives its joined text.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView name = (TextView) row.findViewById(R.id.tvUserTabName);
			out.add(name != null ? name.getText().toString() : texts(row));
		}
		return out;
	}

	private static String texts(View v) {
		// Joins the text of every TextView under v, depth first, with no separator.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The text of a view under root, or null while it is not there (a grid header before the grid is set up). */
	private static String text(View root, int nId) {
		TextView tv = (TextView) root.findViewById(nId);
		return tv == null ? null : tv.getText().toString();
	}
}
