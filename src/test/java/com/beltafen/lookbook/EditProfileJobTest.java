/*
 * Robolectric tests that edit the logged-in user's profile through EditUserActivity against the
 * test backend, checking both the screen and the user record the server returns. Each test
 * registers a user through the shared eva client, starts the app with startAndExplore, logs in
 * with loginApp, then fills fields, works the date, gender and country pickers and presses the
 * finish menu item. datePicker idles the main looper and returns the dialog of the shown
 * DatePickerFragment. text returns null for an absent view, so idleUntil conditions can poll views
 * that are not laid out yet. logOut ends the session after each test.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.fragments.DatePickerFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.model.LBCountry;
import com.beltafen.lookbook.util.LBSession;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditProfileJobTest extends AppTestCase {

	/**
	 * Talks to the backend directly, to set up data and read back what the app saved.
	 */
	private final Client eva = new Client();
	/**
	 * Set by the tests that need the user's id for later server lookups.
	 */
	private String evaId;

	/**
	 * Logs out after each test and waits until the session reports no user, so the next test
	 * starts logged out.
	 */
	@After
	public void logOut() throws Exception {
		LBSession.getSession().logout(true);
		idleUntil("logged out", () -> !LBSession.getSession().isLoggedIn());
	}

	@Test
	public void editNamesDetailsBirthdayCountryAndPhotoFromOnesProfile() throws Exception {
		// The registration reply carries the new user's id.
		evaId = eva.register("eva@example.com", "pw", "Eva Berg", "girl").getString("id");
		// Gives the user a saved birthday of 15 July 1990, so the picker's starting date can be
		// checked below.
		eva.call("POST", "/users/edit", "birthday_year", "1990", "birthday_month", "07", "birthday_day", "15");
		MainActivity main = startAndExplore();
		loginApp("eva@example.com", "pw");
		// The home item opens the side panel that holds the profile row.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// The label is found first, then the loop climbs its parents to the CtrlPanelItem row,
		// because the click handler sits on the row.
		View v = findText(main.getWindow().getDecorView(), str(R.string.ctrl_panel_profile));
		while (!(v instanceof CtrlPanelItem)) {
			v = (View) v.getParent();
		}
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final View content = main.findViewById(R.id.lMainContent);
		// The name goes first in equals because text returns null until the profile header exists.
		idleUntil("own profile", () -> "Eva Berg".equals(text(content, R.id.tvUserName)));
		Fragment profile = main.getSupportFragmentManager().findFragmentById(R.id.lMainContent);
		assertTrue(profile instanceof UserFragment);

		// The edit item starts EditUserActivity for a result; its intent is kept so the result can
		// be handed back to main at the end.
		profile.onOptionsItemSelected(new RoboMenuItem(R.id.miUserEdit));
		Intent in = shadowOf(main).peekNextStartedActivityForResult().intent;
		EditUserActivity edit = AppTestCase.<EditUserActivity>startNext(main).get();
		assertEquals("Eva Berg", text(edit.getWindow().getDecorView(), R.id.edtEditUserName));
		((EditText) edit.findViewById(R.id.edtEditUserName)).setText("Eva Lund");
		((EditText) edit.findViewById(R.id.edtEditUserOccupation)).setText("Designer");
		((EditText) edit.findViewById(R.id.edtEditUserLocation)).setText("Oslo");
		((EditText) edit.findViewById(R.id.edtEditUserWebsite)).setText("https://eva.example");

		// birthday: the picker opens at the saved one
		edit.findViewById(R.id.edtEditUserBirthday).performClick();
		DatePickerDialog picker = datePicker(edit);
		assertEquals(1990, picker.getDatePicker().getYear());
		// DatePicker months count from 0, so July is 6.
		assertEquals(6, picker.getDatePicker().getMonth());
		// Month 1 is February, so this picks 4 February 1991, stored by the server as
		// "1991-02-04".
		picker.updateDate(1991, 1, 4);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		edit.findViewById(R.id.edtEditUserGender).performClick();
		// The first gender choice is expected to save as the gender_guy string.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		edit.findViewById(R.id.edtEditUserCountry).performClick();
		ListView countries = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lvCountryPicker);
		// Scans the country dialog's adapter for "Sweden" and clicks its row.
		for (int i = 0; i < countries.getCount(); i++) {
			if ("Sweden".equals(countries.getAdapter().getItem(i))) {
				countries.performItemClick(null, i, i);
			}
		}
		assertEquals("Sweden", text(edit.getWindow().getDecorView(), R.id.edtEditUserCountry));

		// The photo view starts a chooser for a result; the test answers it with the Uri of a
		// local file.
		edit.findViewById(R.id.ivEditUserPhoto).performClick();
		Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));

		// Finishing saves; the activity calling finish marks the end of the save.
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.miEditUserFinish));
		idleUntil("saved", edit::isFinishing);
		JSONObject u = eva.call("GET", "/users/" + evaId).getJSONObject("user");
		assertEquals("Eva Lund", u.getString("name"));
		assertEquals("Designer", u.getString("occupation"));
		assertEquals("Oslo", u.getString("location"));
		assertEquals("https://eva.example", u.getString("website"));
		assertEquals("1991-02-04", u.getString("birthday"));
		assertEquals(str(R.string.gender_guy), u.getString("gender"));
		assertEquals(LBCountry.COUNTRY_KEY_SWEDEN, u.getInt("country_id"));
		// The stored photo URL contains the user's id.
		assertTrue(u.getString("photo_url").contains("/photos/u" + evaId + "v"));

		// the profile shows the change once the result is back
		shadowOf(main).receiveResult(in, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Waits until the profile has reloaded from the edit result.
		idleUntil("profile updated", () -> "Eva Lund".equals(text(content, R.id.tvUserName)));
		assertEquals("Oslo", text(content, R.id.tvUserLocation));
	}

	@Test
	public void savingIsRefusedWithoutANameOrBirthdayOrWithAUsernameTheServerRefuses() throws Exception {
		evaId = eva.register("eva@example.com", "pw", "Eva Berg", "girl").getString("id");
		MainActivity main = startAndExplore();
		loginApp("eva@example.com", "pw");
		// Opened straight from main, for a user registered without a birthday.
		final EditUserActivity edit = Robolectric.buildActivity(EditUserActivity.class, new Intent(main, EditUserActivity.class))
				.setup().get();
		assertEquals("", text(edit.getWindow().getDecorView(), R.id.edtEditUserBirthday));

		((EditText) edit.findViewById(R.id.edtEditUserName)).setText("");
		// The name is checked before the birthday, so an empty name shows the name error first.
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.miEditUserFinish));
		assertEquals(str(R.string.error_msg_no_name), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.edtEditUserName)).setText("Eva Lund");
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.miEditUserFinish));
		assertEquals(str(R.string.error_msg_no_birthday), ShadowToast.getTextOfLatestToast());

		// with no birthday the picker opens at 2000
		edit.findViewById(R.id.edtEditUserBirthday).performClick();
		DatePickerDialog picker = datePicker(edit);
		// With no saved birthday the picker starts in 2000; accepting that date fills the field.
		assertEquals(2000, picker.getDatePicker().getYear());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		((EditText) edit.findViewById(R.id.edtEditUserUsername)).setText("bad name!");
		// The server refuses this username: the error toast shows, the screen stays open and the
		// stored name is unchanged, so no part of the edit is saved.
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.miEditUserFinish));
		idleUntil("refusal shown", () -> str(R.string.error_msg_edit_user_profile).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(edit.isFinishing());
		assertEquals("Eva Berg", eva.call("GET", "/users/" + evaId).getJSONObject("user").getString("name"));
	}

	@Test
	public void aBirthdayPickedAfterTheScreenTurnedIsTaken() throws Exception {
		eva.register("eva@example.com", "pw", "Eva Berg", "girl");
		MainActivity main = startAndExplore();
		loginApp("eva@example.com", "pw");
		// The controller is kept so the activity can be recreated as on a rotation.
		ActivityController<EditUserActivity> c = Robolectric.buildActivity(EditUserActivity.class, new Intent(main, EditUserActivity.class))
				.setup();
		c.get().findViewById(R.id.edtEditUserBirthday).performClick();
		// Opens the picker before the recreation.
		datePicker(c.get());

		// the turn makes the screen and its picker anew
		c.recreate();
		// The picker comes from the recreated activity's fragments, and its date must land in the
		// new activity's field.
		DatePickerDialog picker = datePicker(c.get());
		picker.updateDate(1991, 1, 4);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(text(c.get().getWindow().getDecorView(), R.id.edtEditUserBirthday).endsWith(" 4, 1991"));
	}

	private static DatePickerDialog datePicker(EditUserActivity edit) {
		// Idling runs pending fragment transactions, so a just-requested picker is in the fragment
		// manager.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : edit.getSupportFragmentManager().getFragments()) {
			if (f instanceof DatePickerFragment) {
				return (DatePickerDialog) ((DatePickerFragment) f).getDialog();
			}
		}
		// No DatePickerFragment means the click opened no picker.
		throw new AssertionError("no date picker shown");
	}

	/** The text of a view under root, or null while it is not there (a grid header before the grid is set up). */
	private static String text(View root, int nId) {
		// The id must belong to a TextView or a subclass such as EditText.
		TextView tv = (TextView) root.findViewById(nId);
		return tv == null ? null : tv.getText().toString();
	}
}
