/*
 * Robolectric test of posting a look end to end. It starts at the side menu's upload row, goes
 * through the content chooser, the tags screen, tag info and the category picker, and ends on the
 * upload screen, where the look is sent and then checked on the server. Each activity in the chain
 * is started with startNext, and its result is passed back by hand with giveResult, because the
 * shadow activities do not deliver results by themselves. addTag drives one full tag round trip
 * from a tap on the photo. logOut waits until the session reports logged out, so the next test
 * starts clean.
 */
package com.beltafen.lookbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.beltafen.lookbook.components.CtrlPanelItem;
import com.beltafen.lookbook.model.LBItemCategory;
import com.beltafen.lookbook.util.LBSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

public class PostLookJobTest extends AppTestCase {

	@After
	public void logOut() throws Exception {
		LBSession.getSession().logout(true);
		// Logging out is not taken as done until the session reports it.
		idleUntil("logged out", () -> !LBSession.getSession().isLoggedIn());
	}

	@Test
	public void postALookWithTwoTaggedItemsSharedToFacebook() throws Exception {
		new Client().register("pia@example.com", "pw", "Pia", "girl");
		MainActivity main = startAndExplore();
		loginApp("pia@example.com", "pw");

		// "Post a look" picks a photo (640x960), then opens the tags screen with its path
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		// findText gives the row's text view, so the loop walks up the parents until it reaches
		// the CtrlPanelItem that handles the click.
		View row = findText(main.getWindow().getDecorView(), str(R.string.title_upload_look));
		while (!(row instanceof CtrlPanelItem)) row = (View) row.getParent();
		row.performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The started intent is a chooser that wraps the GET_CONTENT request in EXTRA_INTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File photo = File.createTempFile("look", ".png");
		// A blank 640x960 PNG in a temp file stands as the picked photo; its file URI comes back
		// as the chooser's result.
		ImageIO.write(new BufferedImage(640, 960, BufferedImage.TYPE_INT_RGB), "png", photo);
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		TagsActivity tags = AppTestCase.<TagsActivity>startNext(main).get();

		// three tags (the photo shows at half size), then the first is deleted: the others stay put
		addTag(tags, 10, 20, "Old scarf", null);
		addTag(tags, 60, 80, "Wool coat", "Outerwear");
		addTag(tags, 30, 40, "Red boots", "Boots");
		ViewGroup marks = (ViewGroup) tags.findViewById(R.id.lTagsTagContainer);
		assertEquals(3, marks.getChildCount());
		((ViewGroup) tags.findViewById(R.id.lTagsItemList)).getChildAt(0).performLongClick();
		// A long click on the first item row opens a dialog whose list item 0 deletes that tag.
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(0);
		assertEquals(2, marks.getChildCount());
		// Each remaining mark's padding is its tap point less 5 on both axes: the coat tapped at
		// (60,80) gives (55,75), and the boots at (30,40) give (25,35).
		assertEquals(55, marks.getChildAt(0).getPaddingLeft());
		assertEquals(75, marks.getChildAt(0).getPaddingTop());
		assertEquals(25, marks.getChildAt(1).getPaddingLeft());
		assertEquals(35, marks.getChildAt(1).getPaddingTop());

		// no title: refused before anything is sent; backing out keeps the tags screen
		shadowOf(tags).clickMenuItem(R.id.miTagsNext);
		ActivityController<UploadLookActivity> uc = AppTestCase.<UploadLookActivity>startNext(tags);
		UploadLookActivity upload = uc.get();
		shadowOf(upload).clickMenuItem(R.id.miUploadLookUpload);
		assertEquals(str(R.string.error_msg_no_title), ShadowToast.getTextOfLatestToast());
		assertFalse(upload.isFinishing());
		upload.onBackPressed();
		// The upload screen is backed out of and destroyed, and its result goes to the tags
		// screen, which must stay open.
		uc.pause().stop().destroy();
		giveResult(tags, upload);
		assertFalse("tags screen stays after a cancelled upload", tags.isFinishing());

		shadowOf(tags).clickMenuItem(R.id.miTagsNext);
		upload = AppTestCase.<UploadLookActivity>startNext(tags).get();

		// the Facebook switch connects the account on the server, then turns on
		ImageButton btnFacebook = (ImageButton) upload.findViewById(R.id.btnLookPreviewShareFacebook);
		btnFacebook.performClick();
		idleUntil("Facebook connected", () -> LBSession.getSession().getUser().isConnectedToFacebook());
		// Once the account is connected, the switch's drawable comes from the selected Facebook
		// resource.
		assertEquals(R.drawable.btn_bg_share_facebook_selected, shadowOf(btnFacebook.getDrawable()).getCreatedFromResId());

		((EditText) upload.findViewById(R.id.edtUploadLookTitle)).setText("Autumn walk");
		((EditText) upload.findViewById(R.id.edtUploadLookDescription)).setText("Coat and boots");
		shadowOf(upload).clickMenuItem(R.id.miUploadLookUpload);
		idleUntil("look posted", upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		// The upload finished with RESULT_OK; passing that result to the tags screen must close
		// it.
		giveResult(tags, upload);
		assertTrue("tags screen closes after the upload", tags.isFinishing());

		// the main screen refreshed on the broadcast, and the look is in New with its two items
		idleUntil("new look on the main screen", () -> findText(main.findViewById(R.id.lMainContent), "Autumn walk") != null);
		// The first look on page 1 of the new looks is taken to be this one, and its fields are
		// checked.
		JSONObject look = new Client().call("GET", "/looks/new/1").getJSONArray("looks").getJSONObject(0).getJSONObject("look");
		assertEquals("Autumn walk", look.getString("title"));
		assertEquals("Coat and boots", look.getString("description"));
		assertEquals(LBSession.getSession().getUser().getUserID(), look.getJSONObject("user").getString("id"));
		JSONArray items = look.getJSONArray("items");
		assertEquals(2, items.length());
		assertEquals("Wool coat", items.getJSONObject(0).getString("name"));
		// Server coordinates are twice the tap point because the photo showed at half size: the
		// coat tapped at (60,80) is stored at (120,160), and the boots at x 30 are stored at 60.
		assertEquals(120, items.getJSONObject(0).getInt("x"));
		assertEquals(160, items.getJSONObject(0).getInt("y"));
		// Every tag gets the brand "Acme" from addTag.
		assertEquals("Acme", items.getJSONObject(0).getString("brand_name"));
		assertEquals(LBItemCategory.getCategoryID("Outerwear"), items.getJSONObject(0).getInt("category_id"));
		assertEquals("Red boots", items.getJSONObject(1).getString("name"));
		assertEquals(60, items.getJSONObject(1).getInt("x"));
	}

	/** Taps the photo at (x, y) and fills the tag screen; a null category leaves it empty. */
	private void addTag(TagsActivity tags, float x, float y, String sName, String sCategory) throws Exception {
		View iv = tags.findViewById(R.id.ivTagsLook);
		// A down and an up at the same point 50 ms apart make one tap; the 400 ms idle lets the
		// tap be handled before the tag info screen is started.
		long t = SystemClock.uptimeMillis();
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		iv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// The default handler is read before TagInfoActivity is created and compared after, so the
		// test fails if starting it puts in another handler.
		Thread.UncaughtExceptionHandler crashReporter = Thread.getDefaultUncaughtExceptionHandler();
		TagInfoActivity info = AppTestCase.<TagInfoActivity>startNext(tags).get();
		assertSame("the tag screen keeps the one crash reporter", crashReporter, Thread.getDefaultUncaughtExceptionHandler());
		((EditText) info.findViewById(R.id.edtTagInfoName)).setText(sName);
		((EditText) info.findViewById(R.id.edtTagInfoBrand)).setText("Acme");
		if (sCategory != null) {
			// Clicking the category field starts the picker; the row with the category's text is
			// clicked and the result is passed back to tag info.
			info.findViewById(R.id.edtTagInfoCategory).performClick();
			CategoryPickerActivity picker = AppTestCase.<CategoryPickerActivity>startNext(info).get();
			ListView lv = (ListView) picker.findViewById(R.id.lvCategoryPicker);
			shadowOf(lv).performItemClick(shadowOf(lv).findIndexOfItemContainingText(sCategory));
			giveResult(info, picker);
		}
		// Done finishes tag info; its result then goes to the tags screen.
		shadowOf(info).clickMenuItem(R.id.miTagInfoDone);
		giveResult(tags, info);
	}

	/** Hands a finished activity's result to the activity that started it. */
	private static void giveResult(Activity parent, Activity child) {
		assertTrue(child + " finished", child.isFinishing());
		// The child's own intent stands for the request it was started with, together with its
		// result code and result data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
