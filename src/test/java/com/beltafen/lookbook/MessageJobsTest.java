/*
 * Robolectric tests of the messaging and notification screens, run against a test server. Each
 * test first builds its data through Client calls made as the users involved, then logs the app in
 * with loginApp, opens MainActivity and reads what the list views show. Several tests stop and
 * start the server so that a page request fails. They then call the list's own scroll listener
 * with idle-state stops and check that the failed page is asked for again and that each page
 * arrives once. The two openRow helpers open a side-menu row and wait until it is selected;
 * countOf reads the unseen count a menu row shows.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.components.LBMessageListView;
import com.beltafen.lookbook.fragments.MessageThreadFragment;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.model.LBMessageThread;
import com.beltafen.lookbook.util.LBSession;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * server, Client, loginApp, idleUntil, idleFor, findText, current, menuRow and str are used
 * unqualified and come from AppTestCase.
 */
public class MessageJobsTest extends AppTestCase {

	/**
	 * Each test logs in, so the session is ended here to keep one test's user out of the next.
	 */
	@After
	public void logOut() {
		LBSession.getSession().logout(true);
	}

	@Test
	public void readAThreadAndSendAMessage() throws Exception {
		// register returns the new user as JSON; Mia's "id" is the recipient of Ola's message and
		// later the path of the thread Ola reads.
		String sMe = new Client().register("mia@example.com", "pw", "Mia", "girl").getString("id");
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		// Only Ola writes, so Mia has a thread she never wrote in; the test expects it under Other
		// and not in the inbox.
		ola.call("POST", "/messages", "to_user_id", sMe, "body", "Hello Mia");
		loginApp("mia@example.com", "pw");

		final MainActivity main = openRow(R.string.title_messages);
		// Mia's inbox is empty, and says so
		ViewPager vp = (ViewPager) main.findViewById(R.id.vpMessagesBoxContentsContainer);
		// instantiateItem on the pager's adapter gives the fragment of page 0, whose view holds
		// the inbox layout and its empty-state view.
		final View inbox = ((Fragment) vp.getAdapter().instantiateItem(vp, 0)).getView();
		idleUntil("empty inbox told", () -> inbox.findViewById(R.id.lMessagesInboxNoMsgs).isShown());
		// Mia never wrote to Ola: the thread is under Other, unread
		((View) findText(main.findViewById(R.id.vMessagesToggle), "Other").getParent()).performClick();
		// Clicking the Other label's parent switches the pager from page 0 to page 1.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.vpMessagesBoxContentsContainer)).getCurrentItem());
		idleUntil("thread row", () -> findText(main.findViewById(R.id.lMainContent), "Hello Mia") != null);
		TextView row = findText(main.findViewById(R.id.lMainContent), "Hello Mia");
		assertNotNull(findText((View) row.getParent(), "Ola"));
		// The row's time of last message is relative text, so only its " ago" ending is checked.
		assertTrue(((TextView) ((View) row.getParent()).findViewById(R.id.tvMessageThreadLastMsgAt)).getText().toString().endsWith(" ago"));
		// An unread thread's text uses the application's bold typeface.
		assertEquals(LookbookApplication.getInstance().getLBTypefaceBold(), row.getTypeface());
		((View) row.getParent().getParent()).performClick();
		idleUntil("thread", () -> current(main) instanceof MessageThreadFragment);
		final ListView lv = (ListView) main.findViewById(R.id.lvMessageThread);
		idleUntil("message shown", () -> lv.getAdapter().getCount() == 1);
		// The adapter's view type is compared with the enum's ordinal; the only message is from
		// Ola, so it is incoming.
		assertEquals(LBMessageListView.MessageType.INCOMING_MESSAGE.ordinal(), lv.getAdapter().getItemViewType(0));

		// an empty message is refused without a request
		main.findViewById(R.id.btnMessageThreadNewMessageSend).performClick();
		// The server later holds exactly two messages, which shows the empty send never reached
		// it.
		assertEquals("Please add a body to your message", ShadowToast.getTextOfLatestToast());

		((EditText) main.findViewById(R.id.edtMessageThreadNewMessageBody)).setText("Hi Ola");
		main.findViewById(R.id.btnMessageThreadNewMessageSend).performClick();
		idleUntil("message sent", () -> lv.getAdapter().getCount() == 2);
		assertEquals(LBMessageListView.MessageType.OUTGOING_MESSAGE.ordinal(), lv.getAdapter().getItemViewType(1));
		assertEquals(str(R.string.user_msg_message_sent), ShadowToast.getTextOfLatestToast());
		// Ola reads the thread from her side by Mia's id; index 1 is the newer message, so it must
		// be Mia's reply with Mia as sender.
		JSONArray msgs = ola.call("GET", "/messages/" + sMe).getJSONObject("message_thread").getJSONArray("messages");
		assertEquals(2, msgs.length());
		assertEquals("Hi Ola", msgs.getJSONObject(1).getString("body"));
		assertEquals(sMe, msgs.getJSONObject(1).getJSONObject("from_user").getString("id"));

		// back on the message boxes, the thread is listed again
		main.onBackPressed();
		idleUntil("boxes again", () -> findText(main.findViewById(R.id.lMainContent), "Hello Mia") != null);
	}

	@Test
	public void inboxAsksForOnePageAtATime() throws Exception {
		Client me = new Client();
		me.register("mia@example.com", "pw", "Mia", "girl");
		// Mia writes once to each of 41 new users, so she has 41 threads: two full pages of 20 and
		// a last page of 1.
		for (int i = 0; i < 41; i++) {
			String sTo = new Client().register("u" + i + "@example.com", "pw", "U" + i, "guy").getString("id");
			me.call("POST", "/messages", "to_user_id", sTo, "body", "msg " + i);
		}
		loginApp("mia@example.com", "pw");

		final MainActivity main = openRow(R.string.title_messages);
		ViewPager vp = (ViewPager) main.findViewById(R.id.vpMessagesBoxContentsContainer);
		final ListView lv = (ListView) ((Fragment) vp.getAdapter().instantiateItem(vp, 0)).getView()
				.findViewById(R.id.lvMessagesInboxMessageList);
		// A first count of 20 is the page size the rest of the test relies on.
		idleUntil("first page", () -> lv.getCount() == 20);

		// two scroll stops near the end while the next page is on its way ask for it once
		lv.setSelection(19);
		idleFor(50);
		// The listener the list registered is taken from its shadow so that scroll stops can be
		// sent without a real fling.
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		// a stop whose page fails leaves that page to the next stops
		server.stop();
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil("error shown", () -> str(R.string.error_msg_messages).equals(ShadowToast.getTextOfLatestToast()));
		server.start();
		// Two stops in a row: the first asks again for the second page, and the second comes while
		// that request is under way; after the idle, 40 rows rather than 60 shows the page was
		// asked for only once.
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleFor(500);
		assertEquals(40, lv.getCount());
		// Threads are listed newest first: msg 40 sits at row 0, so row 39 holds msg 1, the oldest
		// of the first 40.
		assertEquals("msg 1", ((LBMessageThread) lv.getItemAtPosition(39)).getLastMessage().getBody());
		// once it came, the next stop asks for the last page
		lv.setSelection(39);
		idleFor(50);
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// With the second page in, a stop at row 39 asks for the third page, whose one thread
		// makes 41.
		idleUntil("last page", () -> lv.getCount() == 41);
	}

	@Test
	public void aThreadsFailedOlderPageIsAskedForAgainAndARestartShowsTheNewestPage() throws Exception {
		String sMe = new Client().register("mia@example.com", "pw", "Mia", "girl").getString("id");
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		// 21 messages from Ola give a newest page of 20 (msg 2 to msg 21) and an older page
		// holding msg 1.
		for (int i = 1; i <= 21; i++) {
			ola.call("POST", "/messages", "to_user_id", sMe, "body", "msg " + i);
		}
		loginApp("mia@example.com", "pw");
		// The controller is kept so that the activity can later be paused, stopped and restarted.
		ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity main = mc.get();
		openRow(main, R.string.title_messages);
		((View) findText(main.findViewById(R.id.vMessagesToggle), "Other").getParent()).performClick();
		idleUntil("thread row", () -> findText(main.findViewById(R.id.lMainContent), "msg 21") != null);
		((View) findText(main.findViewById(R.id.lMainContent), "msg 21").getParent().getParent()).performClick();
		idleUntil("thread", () -> current(main) instanceof MessageThreadFragment);
		final ListView lv = (ListView) main.findViewById(R.id.lvMessageThread);
		idleUntil("newest page", () -> lv.getAdapter().getCount() == 20);

		// the older page fails: its spinner goes, and the next stop at the top asks for it again
		lv.setSelection(0);
		idleFor(50);
		AbsListView.OnScrollListener scroll = shadowOf(lv).getOnScrollListener();
		server.stop();
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil("error shown", () -> str(R.string.error_msg_messages).equals(ShadowToast.getTextOfLatestToast()));
		// A failed page must also hide the progress view shown while loading.
		assertFalse(main.findViewById(R.id.vMessageThreadProgress).isShown());
		server.start();
		scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 21 rows means the one older message was added after the retry.
		idleUntil("older page", () -> lv.getAdapter().getCount() == 21);

		// back from the background, the thread shows its newest page, once
		mc.pause().stop();
		mc.restart().resume();
		idleUntil("newest page again", () -> lv.getAdapter().getCount() == 20);
	}

	@Test
	public void aFailedOrMissedNotificationsPageIsAskedForAgain() throws Exception {
		String sMe = new Client().register("mia@example.com", "pw", "Mia", "girl").getString("id");
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		// 21 comments from Ola on Mia's profile give 21 notifications: a first page of 20 and a
		// second page of 1.
		for (int i = 0; i < 21; i++) {
			ola.call("POST", "/comments", "user_id", sMe, "body", "Hi " + i);
		}
		loginApp("mia@example.com", "pw");
		// The activity is built directly, not through openRow, so that the server can be stopped
		// before the notifications screen asks for its first page; the idle lets the startup
		// requests finish first.
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idleFor(200);

		// the first page fails: the next scroll stop asks for it again
		server.stop();
		openRow(main, R.string.title_notifications);
		idleUntil("error shown", () -> str(R.string.error_msg_notifications).equals(ShadowToast.getTextOfLatestToast()));
		server.start();
		final ListView lv = (ListView) main.findViewById(R.id.lvNotificationsList);
		// With the server back, a single idle stop is enough to ask for the failed first page
		// again.
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil("first page", () -> lv.getCount() == 20);

		// the next page comes while a profile is open: back on the list, it is asked for again
		lv.setSelection(19);
		idleFor(50);
		// findViewById on the list returns the first row's photo; the photo gets a click listener
		// only after it loads, so the test waits for it.
		final View photo = lv.findViewById(R.id.ivNotificationUserPhoto);
		idleUntil("photo loaded", photo::hasOnClickListeners);
		// This stop asks for the second page, and the photo is clicked before the answer is
		// handled, so the answer comes while the profile covers the list.
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		photo.performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		idleUntil("profile", () -> current(main) instanceof UserFragment);
		idleFor(500);
		main.getSupportFragmentManager().popBackStackImmediate();
		// Popping the back stack rebuilds the notifications view, so the list is looked up again;
		// a stop at row 19 must ask for the second page again and reach 21 rows.
		final ListView lv2 = (ListView) main.findViewById(R.id.lvNotificationsList);
		lv2.setSelection(19);
		idleFor(50);
		shadowOf(lv2).getOnScrollListener().onScrollStateChanged(lv2, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		idleUntil("second page", () -> lv2.getCount() == 21);
	}

	@Test
	public void notificationsShowWhoDidWhatAndOpenTheUserAndTheLook() throws Exception {
		Client mia = new Client();
		mia.register("mia@example.com", "pw", "Mia", "girl");
		// postLook returns the new look as JSON; its id is the target of Ola's hype.
		String sLook = mia.postLook("Red coat").getString("id");
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		ola.call("POST", "/looks/" + sLook + "/hype");
		loginApp("mia@example.com", "pw");

		final MainActivity main = openRow(R.string.title_notifications);
		// The notification text joins the user's name, the action and the look's title.
		idleUntil("notification", () -> findText(main.findViewById(R.id.lMainContent), "Ola hyped your look Red coat") != null);
		// Two levels above the text is the notification row, which holds both the look image and
		// the user photo.
		View tab = (View) findText(main.findViewById(R.id.lMainContent), "Ola hyped your look Red coat").getParent().getParent();
		final View look = tab.findViewById(R.id.ivNotificationLook);
		final View photo = tab.findViewById(R.id.ivNotificationUserPhoto);
		// Both images get their click listeners only once loaded, so both are waited for before
		// clicking.
		idleUntil("pictures loaded", () -> look.hasOnClickListeners() && photo.hasOnClickListeners());

		photo.performClick();
		idleUntil("profile", () -> current(main) instanceof UserFragment);
		main.getSupportFragmentManager().popBackStackImmediate();
		idleUntil("list again", () -> findText(main.findViewById(R.id.lMainContent), "Ola hyped your look Red coat") != null);
		// After returning, the list has been rebuilt, so the look image is found again from the
		// new row and not reused from before.
		View look2 = ((View) findText(main.findViewById(R.id.lMainContent), "Ola hyped your look Red coat").getParent().getParent())
				.findViewById(R.id.ivNotificationLook);
		look2.performClick();
		idleUntil("look", () -> current(main) instanceof ShowScreenFragment);
	}

	@Test
	public void menuCountsFollowTheServersUnseenCounts() throws Exception {
		String sMe = new Client().register("mia@example.com", "pw", "Mia", "girl").getString("id");
		Client ola = new Client();
		ola.register("ola@example.com", "pw", "Ola", "girl");
		ola.call("POST", "/messages", "to_user_id", sMe, "body", "Hello Mia");
		// One unread message and one new fan give each of the two menu rows a count of 1.
		ola.call("POST", "/users/" + sMe + "/fan");
		loginApp("mia@example.com", "pw");

		// the own profile brings the user's unseen counts
		final MainActivity main = openRow(R.string.ctrl_panel_profile);
		// menuRow finds the side menu row by its title string; countOf then reads its count view.
		final CtrlPanelItem messages = menuRow(main, R.string.title_messages);
		final CtrlPanelItem notes = menuRow(main, R.string.title_notifications);
		idleUntil("counts", () -> countOf(messages).equals("1") && countOf(notes).equals("1"));

		// once the notifications were read, the server's next report clears their count
		openRow(main, R.string.title_notifications);
		idleUntil("notification", () -> findText(main.findViewById(R.id.lMainContent), "Ola is now your fan") != null);
		openRow(main, R.string.ctrl_panel_profile);
		// The messages count stays at 1 because only the notifications were opened.
		idleUntil("count cleared", () -> countOf(notes).isEmpty());
		assertEquals("1", countOf(messages));
	}

	/** The count a side menu row shows, or "". */
	private static String countOf(CtrlPanelItem row) {
		// A count view that is not VISIBLE yields "", so "no count" can be checked with isEmpty.
		TextView tv = (TextView) row.findViewById(R.id.tvCtrlPanelItemCount);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	/** The app's start with a user logged in, then a side menu row. */
	private static MainActivity openRow(int nTitle) throws Exception {
		// setup takes the activity through create, start and resume before the menu row is opened.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openRow(main, nTitle);
		return main;
	}

	/**
	 * Selecting the home item opens the side menu; the row's selected state is what marks its
	 * screen as opened.
	 */
	private static void openRow(MainActivity main, int nTitle) throws Exception {
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		final CtrlPanelItem row = menuRow(main, nTitle);
		row.performClick();
		idleUntil("screen", () -> row.isSelected());
	}
}
