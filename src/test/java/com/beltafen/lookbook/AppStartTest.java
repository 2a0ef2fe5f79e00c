/*
 * Checks the app's start in Robolectric against the per-test backend replacement. With nobody
 * logged in, MainActivity starts the splash screen for a result, and the splash shows its
 * register, sign-in and explore controls. Exploring shows a hot look that another client posted.
 * Each side-menu row then puts its own fragment in the main content, and a row that needs a user
 * starts the login activity instead.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.fragments.LeadersFragment;
import com.beltafen.lookbook.fragments.LooksHandlerFragment;
import com.beltafen.lookbook.fragments.SearchFragment;
import com.beltafen.lookbook.fragments.SettingsFragment;
import com.beltafen.lookbook.fragments.SpotlightFragment;
import com.beltafen.lookbook.fragments.StreamsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestCase {

	@Test
	public void appStartsOnTheSplashWithItsButtons() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The splash is only peeked at here, not taken, so startNext below can still get its
		// intent and build it.
		assertEquals(SplashScreenActivity.class.getName(),
				shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		SplashScreenActivity splash = AppTestCase.<SplashScreenActivity>startNext(main).get();
		
		assertTrue(((Button) splash.findViewById(R.id.btnSplashScreenRegister)).isShown());
		assertTrue(((Button) splash.findViewById(R.id.btnSplashScreenSignIn)).isShown());
		assertTrue(((TextView) splash.findViewById(R.id.tvSplashScreenExplore)).isShown());
		// The background must be a BitmapDrawable, or the cast throws; the bitmap must be
		// non-null, so an image was actually decoded.
		assertNotNull(((BitmapDrawable) ((ImageView) splash.findViewById(R.id.ivSplashScreenBackground)).getDrawable()).getBitmap());
	}

	@Test
	public void exploreShowsHotLooksAndEachMenuRowOpensItsScreen() throws Exception {
		// Another user posts through the backend directly, before the app starts, so the hot list
		// has a known title to wait for.
		Client other = new Client();
		other.register("ola@example.com", "pw", "Ola", "girl");
		other.postLook("Red coat");

		final MainActivity main = startAndExplore();
		Fragment frag = main.getSupportFragmentManager().findFragmentById(R.id.lMainContent);
		assertTrue(frag instanceof LooksHandlerFragment);
		idleUntil("hot look shown", () -> findText(main.findViewById(R.id.lMainContent), "Red coat") != null);

		// Each row pairs a menu title's string resource with the fragment class its tap must show;
		// Looks comes last and brings back the screen the test started on.
		Object[][] rows = {
			{R.string.title_streams, StreamsFragment.class},
			{R.string.title_spotlight, SpotlightFragment.class},
			{R.string.title_leaders, LeadersFragment.class},
			{R.string.ctrl_panel_search, SearchFragment.class},
			{R.string.title_settings, SettingsFragment.class},
			{R.string.ctrl_panel_looks, LooksHandlerFragment.class},
		};
		for (Object[] row : rows) {
			// Opens the side menu before each tap, as the toolbar's home icon does.
			main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
			assertTrue("menu row " + str((Integer) row[0]), menuRow(main, (Integer) row[0]).isShown());
			menuRow(main, (Integer) row[0]).performClick();
			// idleFor(50) runs five looper passes with real sleeps, so the fragment switch has
			// been committed before current() is read.
			idleFor(50);
			assertEquals(row[1], current(main).getClass());
			assertTrue(menuRow(main, (Integer) row[0]).isSelected());
		}

		// rows that need a user open the login screen
		main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
		// Nobody is logged in, so Messages starts LBLoginActivity rather than showing a fragment.
		menuRow(main, R.string.title_messages).performClick();
		assertEquals(LBLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
