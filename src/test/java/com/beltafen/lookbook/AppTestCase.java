package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.util.LBClient;
import com.facebook.Session;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Base of the job tests: the backend replacement on 127.0.0.1:18080, a way to make data on it
 * from outside the app (another user's client), and helpers to drive the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** A 4x6 PNG. */
	protected static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAQAAAAGCAIAAABrW6giAAAAEElEQVR42mM44KAARwyUcgAsihsBfT2yAwAAAABJRU5ErkJggg==");

	/**
	 * Built anew for each test in startServer and stopped in stopServer.
	 */
	protected BackendServer server;

	@Before
	public void startServer() throws Exception {
		// the Facebook session is process-wide: each test's app gets its own
		Session.setActiveSession(null);
		// Client.send and CollectionJobsTest's array() hard-code this same port, so they must
		// change together.
		server = new BackendServer(18080);
		server.start();
	}

	/** Lets background work (a logout's AsyncTask) end inside the test, not in the next one. */
	@After
	public void stopServer() throws Exception {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try {
			// At most 3000 rounds of 10 ms, about 30 s. The loop runs while an AsyncTask is
			// running or queued, and it idles the main looper so the task's posted results run in
			// this test.
			for (int i = 0; i < 3000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			// In finally so that the port is freed even when the wait throws, letting the next
			// test's server bind it.
			server.stop();
		}
	}

	protected static String str(int nRes) {
		return RuntimeEnvironment.getApplication().getString(nRes);
	}

	/**
	 * Runs the main looper (loopj callbacks, AsyncTask results) until the condition holds, for
	 * about 15 s counted in real sleeps: Robolectric's clock stands still while the looper idles.
	 */
	protected static void idleUntil(String sWhat, BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 1500 && !cond.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The condition is checked once more after the loop, so a timeout fails with sWhat in the
		// message.
		assertTrue("timed out waiting for: " + sWhat, cond.getAsBoolean());
	}

	/** Idles for a while, for things that must not happen. */
	protected static void idleFor(long nMillis) throws InterruptedException {
		// Integer division: 50 ms gives 5 rounds, 55 ms also gives 5, and anything under 10 ms
		// idles not at all.
		for (long i = 0; i < nMillis / 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The first view under root that is a TextView showing exactly sText, or null. */
	protected static TextView findText(View root, String sText) {
		// Only shown views match, so text on a screen that is hidden behind another does not
		// count.
		if (root instanceof TextView && sText.contentEquals(((TextView) root).getText()) && root.isShown()) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				// Depth first, with children in order: the first match in tree order is the one
				// returned.
				TextView tv = findText(((ViewGroup) root).getChildAt(i), sText);
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	/** The screen in the main content. */
	protected static Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.lMainContent);
	}

	/** The side menu's row with that title, whether the menu is open or not. */
	protected static CtrlPanelItem menuRow(MainActivity main, int nTitle) {
		return menuRow(main.getWindow().getDecorView(), str(nTitle));
	}

	/** Opens the side menu and taps the row with that title. */
	protected static void openMenuRow(MainActivity main, int nTitle) {
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		menuRow(main, nTitle).performClick();
		// Runs the tap's posted work, such as the fragment transaction, before returning.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CtrlPanelItem menuRow(View v, String sTitle) {
		// The title is compared exactly with equals, and the first matching row in tree order
		// wins.
		if (v instanceof CtrlPanelItem && sTitle.equals(((CtrlPanelItem) v).getTitle())) {
			return (CtrlPanelItem) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CtrlPanelItem row = menuRow(((ViewGroup) v).getChildAt(i), sTitle);
			if (row != null) {
				return row;
			}
		}
		return null;
	}

	/** Starts the next activity that a started, with the intent it was started with. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> ActivityController<T> startNext(Activity a) throws Exception {
		// This takes the intent out of the queue, so each started activity is started here only
		// once.
		Intent in = shadowOf(a).getNextStartedActivity();
		assertTrue("no activity started by " + a, in != null);
		// The cast to T is unchecked: a caller expecting the wrong class gets a ClassCastException
		// where it uses the result, not here.
		Class<T> cls = (Class<T>) Class.forName(in.getComponent().getClassName());
		return Robolectric.buildActivity(cls, in).setup();
	}

	/** The app's start: MainActivity, and Explore on the splash it opens when nobody is logged in. */
	protected static MainActivity startAndExplore() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This consumes the splash intent, unlike AppStartTest, which only peeks at it.
		Intent splash = shadowOf(main).getNextStartedActivityForResult().intent;
		Robolectric.buildActivity(SplashScreenActivity.class, splash).setup();
		// A cancelled result from the splash is how Explore reaches MainActivity in these tests.
		shadowOf(main).receiveResult(splash, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** Logs the app in through its own client, as the login screen's handler does. */
	protected static void loginApp(String sEmail, String sPass) throws Exception {
		// A one-slot array, because the anonymous handler can only capture effectively final
		// locals.
		final JSONObject[] res = new JSONObject[1];
		RequestParams params = new RequestParams();
		params.put(str(R.string.login_key_user), sEmail);
		params.put(str(R.string.login_key_pass), sPass);
		LBClient.post(str(R.string.api_login), params, new LBHttpResponseHandler() {
			@Override
			public void onSuccess(int nStatus, Header[] headers, JSONObject json) {
				res[0] = json;
			}
		});
		// The handler runs on the main looper, which idleUntil drives. A failed login leaves
		// res[0] null and ends in a timeout here.
		idleUntil("login", () -> res[0] != null);
		LBSession.getSession().setUser(res[0]);
	}

	/** Another user's client: calls the backend replacement directly, keeping its own session cookie. */
	protected static class Client {
		/**
		 * Null until the first Set-Cookie arrives; every Client keeps its own, so each one acts as
		 * a separate user.
		 */
		private String m_sCookie = null;

		/** Registers a user and keeps their session; returns the user JSON. */
		public JSONObject register(String sEmail, String sPass, String sFirstName, String sGender) throws Exception {
			return call("POST", "/register", "user", sEmail, "pass", sPass, "first_name", sFirstName, "gender", sGender)
					.getJSONObject("user");
		}

		/** Posts a look with the test photo and further form fields (name, value pairs); returns the look JSON. */
		public JSONObject postLook(String sTitle, String... fields) throws Exception {
			String sBoundary = "b" + System.nanoTime();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Fields come as name, value pairs; an odd count throws on fields[i + 1].
			for (int i = 0; i < fields.length; i += 2) {
				body.write(("--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
						.getBytes(StandardCharsets.UTF_8));
			}
			// The title part, then the photo part's headers; the photo goes last so that its bytes
			// are followed directly by the closing boundary.
			body.write(("--" + sBoundary + "\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\n" + sTitle + "\r\n--" + sBoundary
					+ "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"look.png\"\r\nContent-Type: image/jpeg\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			body.write(PNG);
			// The closing boundary carries the trailing "--" that ends the multipart body.
			body.write(("\r\n--" + sBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send("POST", "/looks", "multipart/form-data; boundary=" + sBoundary, body.toByteArray()).getJSONObject("look");
		}

		/** A form request; params are name, value pairs. */
		public JSONObject call(String sMethod, String sPath, String... params) throws Exception {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < params.length; i += 2) {
				// Only values are URL-encoded; names go out as given. An odd count of params
				// throws on params[i + 1].
				form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			return send(sMethod, sPath, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
		}

		private JSONObject send(String sMethod, String sPath, String sType, byte[] body) throws Exception {
			HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:18080" + sPath).openConnection();
			conn.setRequestMethod(sMethod);
			if (m_sCookie != null) {
				conn.setRequestProperty("Cookie", m_sCookie);
			}
			// A GET sends no body, so sType and body are ignored for it.
			if (!sMethod.equals("GET")) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", sType);
				try (OutputStream os = conn.getOutputStream()) {
					os.write(body);
				}
			}
			// Reading a header sends the request. Only the name=value part before the first ';' is
			// kept; attributes such as Path are dropped.
			String sSetCookie = conn.getHeaderField("Set-Cookie");
			if (sSetCookie != null) {
				m_sCookie = sSetCookie.split(";", 2)[0];
			}
			// Status 400 and above reads the error stream, so error answers are parsed too. The
			// body must be JSON, or the JSONObject constructor throws.
			try (InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				return new JSONObject(new String(is.readAllBytes(), StandardCharsets.UTF_8));
			}
		}
	}

	/** Drags a list up by half its height, then holds still before lifting the finger, so it stops without a fling. */
	protected static void dragAndHold(AbsListView v) {
		// The moves end at t+50 and the lift comes at t+400 at the same spot, so the finger rests
		// for 350 ms.
		drag(v, 400);
	}

	/** Drags a list up by half its height, as a finger would, lifting it nLiftMillis after it touched. */
	protected static void drag(AbsListView v, long nLiftMillis) {
		long t = SystemClock.uptimeMillis();
		// Starting at 80% of the height, five moves of 10% each end at 30%, which is half the
		// height higher.
		float x = v.getWidth() / 2f, y = v.getHeight() * 0.8f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			// Moves are 10 ms apart, at t+10 through t+50.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * v.getHeight() * 0.1f, 0));
		}
		// The lift is at the last move's point. With 60 ms it comes 10 ms after that move, so the
		// list still has speed.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + nLiftMillis, MotionEvent.ACTION_UP, x, y - v.getHeight() * 0.5f, 0));
	}

	/** The test photo as a file, for screens that take a picked photo's path. */
	protected static File photoFile() throws Exception {
		File f = File.createTempFile("photo", ".png");
		Files.write(f.toPath(), PNG);
		return f;
	}

	/** Waits for the screen to open a sign-in page in the browser; returns its address. */
	protected static String signInPage(Activity a) throws Exception {
		idleUntil("sign-in page opened", () -> {
			// Peek, so that the return line can take the same intent. Only an ACTION_VIEW counts
			// as the sign-in page.
			Intent in = shadowOf(a).peekNextStartedActivity();
			return in != null && Intent.ACTION_VIEW.equals(in.getAction());
		});
		return shadowOf(a).getNextStartedActivity().getDataString();
	}

	/**
	 * The browser's part of a sign-in: the app opened the service's sign-in page, which leaves the
	 * screen stopped; the user approves there, and the service sends the browser to the app's
	 * callback URL, which brings the screen back through onNewIntent.
	 */
	protected static void signIn(ActivityController<? extends Activity> c) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(signInPage(c.get())).openConnection();
		// The screen is stopped as the browser takes over, before the sign-in page is requested.
		c.pause().stop();
		// Redirects are off, so the 302's Location (the app's callback) can be read instead of
		// followed.
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(conn.getHeaderField("Location")));
		assertEquals(c.get().getClass().getName(),
				c.get().getPackageManager().queryIntentActivities(callback, 0).get(0).activityInfo.name);
		// A new intent reaches the stopped activity, which is then restarted and resumed, the
		// order it goes through when brought back.
		c.newIntent(callback).restart().resume();
	}
}
