package com.beltafen.lookbook.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.pinterest.pinit.PinIt;
import com.pinterest.pinit.PinItListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.FlagLookActivity;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.ShareWithTumblrActivity;
import com.beltafen.lookbook.ShareWithTwitterActivity;
import com.beltafen.lookbook.ZoomImageActivity;
import com.beltafen.lookbook.components.LBLookView;
import com.beltafen.lookbook.model.LBLook;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities
{
	/**
	 * Display a toast alert with the given message.
	 * @param sMsg
	 */
	public static void displayMsg(final String sMsg)
	{
		final Toast toast = Toast.makeText(LookbookApplication.getInstance(), sMsg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static String getStringFromJSONObj(JSONObject jsonObj, int nKeyResource) throws JSONException {
		String sField = "";
		// A missing key or an explicit JSON null both give "". A value of another type is
		// converted to a string by getString.
		String sKey = getStringFromResource(nKeyResource);
		if ((jsonObj.has(sKey)) && !jsonObj.isNull(sKey))
			sField = jsonObj.getString(sKey);

		return sField;
	}

	public static int getIntFromJSONObj(JSONObject jsonObj, int nKeyResource) throws JSONException {
		// -1 is the default for a missing or null key. A value that is present but not numeric
		// makes getInt throw JSONException.
		int n = -1;
		String sKey = getStringFromResource(nKeyResource);
		if ((jsonObj.has(sKey)) && !jsonObj.isNull(sKey))
			n = jsonObj.getInt(sKey);

		return n;
	}

	public static boolean getBoolFromJSONObj(JSONObject jsonObj, int nKeyResource) throws JSONException {
		// A missing or null key reads as false. A present value that is not boolean-like makes
		// getBoolean throw.
		boolean b = false;
		String sKey = getStringFromResource(nKeyResource);
		if ((jsonObj.has(sKey)) && !jsonObj.isNull(sKey))
			b = jsonObj.getBoolean(sKey);

		return b;
	}

	public static JSONArray getArrayFromJSONObj(JSONObject jsonObj, int nKeyResource) throws JSONException {
		JSONArray jzResultArray = null;
		final String sKey = getStringFromResource(nKeyResource);
		// A missing or null key gives an empty array, never null, so callers can loop over it
		// without a check.
		if ((jsonObj.has(sKey)) && !jsonObj.isNull(sKey))
			jzResultArray = jsonObj.getJSONArray(sKey);
		else
			jzResultArray = new JSONArray();

		return jzResultArray;
	}

	public static void addUniqueIDs(JSONArray jzArray, ArrayList<Integer> zIDs) throws JSONException {
		// Order of first appearance is kept and IDs already in zIDs are skipped. contains is a
		// linear scan, so the cost grows with both sizes. A non-integer element throws
		// JSONException.
		for (int i = 0; i < jzArray.length(); i++)
		{
			final int nID = jzArray.getInt(i);
			if (!zIDs.contains(nID))				
				zIDs.add(nID);
		}
	}

	public static long getTimeDiffFromNow(Date date, TimeUnit timeUnit) {
		// The result is positive for past dates. TimeUnit.convert truncates toward zero, so 119
		// seconds converts to 1 minute.
		long diffInMillies = System.currentTimeMillis() - date.getTime();
		return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
	}

	/**
	 * Convert a date into a formatted time since string, using an abbreviated version.
	 * @param date
	 * @return
	 */
	public static String convertDateToTimeSince(Date date) {
		// Each step divides with integer division, so values truncate. 5000 seconds becomes 83
		// minutes and then 1 hour, giving "1h". A year is taken as 365 days. A date in the future
		// gives a negative count, which stays in the seconds branch.
		long lDiff = getTimeDiffFromNow(date, TimeUnit.SECONDS);
		String sTimeSinceDate = "";
		if (lDiff < 60) {
			// seconds
			sTimeSinceDate = lDiff + "s";
		} else {
			lDiff = lDiff / 60;
			if (lDiff < 60) {
				// minutes
				sTimeSinceDate = lDiff + "m";
			} else {
				lDiff = lDiff / 60;
				if (lDiff < 24) {
					// hours
					sTimeSinceDate = lDiff + "h";
				} else {
					lDiff = lDiff / 24;
					if (lDiff < 365) {
						// days
						sTimeSinceDate = lDiff + "d";
					} else {
						// years
						lDiff = lDiff / 365;
						sTimeSinceDate = lDiff + "y";
					}
				}
			}
		}
		return sTimeSinceDate;
	}
	/**
	 * Convert a date into a formatted time since string, using the word "second","minute","hour", etc
	 * @param date
	 * @return
	 */
	public static String convertDateToTimeSinceLong(Date date) {
		long lDiff = getTimeDiffFromNow(date, TimeUnit.SECONDS);
		String sTimeSinceDate = "";
		if (lDiff < 60) {
			// seconds
			sTimeSinceDate = lDiff + " second";
		} else {
			lDiff = lDiff / 60;
			if (lDiff < 60) {
				// minutes
				sTimeSinceDate = lDiff + " minute";
			} else {
				lDiff = lDiff / 60;
				if (lDiff < 24) {
					// hours
					sTimeSinceDate = lDiff + " hour";
				} else {
					lDiff = lDiff / 24;
					if (lDiff < 365) {
						// days
						sTimeSinceDate = lDiff + " day";
					} else {
						// years
						lDiff = lDiff / 365;
						sTimeSinceDate = lDiff + " year";
					}
				}
			}
		}
		// Only a count above 1 gets the plural "s", so 0 and 1 stay singular, for example "1
		// minute ago". lDiff holds the value of whichever unit was chosen.
		if (lDiff > 1)
			sTimeSinceDate += "s";

		sTimeSinceDate += " ago";
		return sTimeSinceDate;
	}

	/**
	 * Attempt to parse the date using a custom date formatter defined in the application.
	 * @param sDate The string to parse.
	 * @return
	 * @throws ParseException
	 */
	public static Date parseDateFromString(String sDate) throws ParseException {
		DateFormat dateFormat = LookbookApplication.getInstance().getDateFormat();
		// This throws ParseException when the string does not match the application's date format.
		return dateFormat.parse(sDate);
	}

	/**
	 * Return the month name for the given month number.
	 * @param month Counting origin = 0 for January, 1 for February, etc.
	 * @return
	 */
	public static String getMonthString(int month) {
		DateFormatSymbols symbols = LookbookApplication.getInstance().getDateSymbols();
		// month must be 0 to 11. DateFormatSymbols may return a 13th entry, which is empty, and
		// other values throw ArrayIndexOutOfBoundsException.
		return symbols.getMonths()[month]; 
	}

	/**
	 * Create an email message.
	 * @param sSubject
	 * @param sBody - Text body in HTML.
	 */
	public static void sendEmail(Activity activity, String sSubject, String sBody) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		// A single empty recipient leaves the To field blank for the user to fill in.
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
		i.putExtra(Intent.EXTRA_SUBJECT, sSubject);
		// The HTML is converted to a Spanned so clients that render styled text keep the
		// formatting.
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sBody));
		try {
		    activity.startActivity(Intent.createChooser(i, "Send mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
		    Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Return the absolute path for the given URI.
	 * @param uri
	 * @param activity
	 * @return
	 */
	public static String getPath(Activity activity, Uri uri)
	{
	    if( uri == null )
	        return null;

	    String sPath = null;
	    // The DATA column holds a file path for MediaStore URIs.
	    String[] projection = { MediaStore.Images.Media.DATA };
	    Cursor cursor = null;
	    try {
	    	cursor = activity.getContentResolver().query(uri, projection, null, null, null);
	    	// When the query gives no cursor or no row, for example for a file URI, this falls
	    	// back to the URI's own path.
	    	if (cursor != null && cursor.moveToFirst()) {
	    		int column_index = cursor.getColumnIndex(projection[0]);
	    		sPath = cursor.getString(column_index);
	    	} else {
	    		sPath = uri.getPath(); 
	    	}
	    } catch (IllegalArgumentException e) {
	    	displayMsg(Utilities.getStringFromResource(R.string.error_msg_parsing_image_path));
	        sPath = null;
	    }
	    finally {
	    	// The cursor is closed in every path, including after the exception.
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    }

	    return sPath;
	}
	/**
	 * Save an image as a JPEG file in the downloads directory on the SD card.
	 * @return Returns the image file, or null when writing it failed.
	 */
	public static File saveImageToSD(Bitmap bm, String sImageName) {		
		// Saving the same name again overwrites the earlier file, so each look ID maps to one
		// file.
		final String sImagePath = getDownloadsDirectory() + sImageName + ".jpg";
	    File file = new File(sImagePath);
	    try {
	        file.createNewFile();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    FileOutputStream fos = null;
	    boolean bSaved = false;
	    try {
	        fos = new FileOutputStream(file);
	        // JPEG at quality 85. Write errors are printed and make the result null.
	        bSaved = bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
	        fos.flush();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    finally {
	    	if (fos != null) {
	    		try {
	    			fos.close();
	    		} catch (IOException e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	
	    	// The media scanner is notified only of a written file.
	    	if (bSaved) {
	    		broadcastImageSaved(Uri.fromFile(file)); 
	    	}
	    }
	    
	    return bSaved ? file : null;
	}
	
	public static String getDownloadsDirectory() {
		// The returned path ends with a separator, so callers append a bare file name.
		return Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator;
	}

	/**
	 * Return true if every element in the first collection is contained in the second collection.
	 * @param subset
	 * @param superset
	 * @return
	 */
	public static boolean isSubsetOf(Collection<String> subset, Collection<String> superset)
	{
		// An empty subset returns true. Membership uses superset.contains, so its cost depends on
		// the collection type.
		for (String sItem : subset)
			if (!superset.contains(sItem))
				return false;

		return true;
	}

	/**
	 * Return a formatted hype count string
	 * @param nHypesCount
	 * @return
	 */
	public static String getAbbrevHypesCount(final int nHypesCount)
	{
		// The count is shown in thousands with one decimal and Locale.US, so the separator is
		// always a dot. 1500 gives "1.5k", 2000 gives "2.0k", and 999 rounds to "1.0k".
		final double dAbbrevHypes = ((float)nHypesCount / 1000.0);
		String sAbbrevHypes = String.format(Locale.US, "%.1fk", dAbbrevHypes);
		// A trailing ".0" is dropped, so "2.0k" becomes "2k" and "1.0k" becomes "1k". Counts under
		// 1000 are still shown in k, so 300 gives "0.3k".
		if (sAbbrevHypes.endsWith(".0k"))
			sAbbrevHypes = sAbbrevHypes.substring(0, sAbbrevHypes.length() - 3) + "k";

		return sAbbrevHypes;
	}

	/**
	 * Broadcast an event indicating that an image has been saved to the phones photo gallery on the SD card. 
	 * The image file must already have been saved to the SD card prior to this event broadcast.
	 * @param uriImage
	 */
	public static void broadcastImageSaved(Uri uriImage) {
		final Context context = LookbookApplication.getInstance();
		final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
		intent.setData(uriImage);
		context.sendBroadcast(intent);
	}

	public static void saveString(final String sKey, final String sValue) {
		final LookbookApplication app = LookbookApplication.getInstance();
		final SharedPreferences prefs = app.getSharedPrefs();
		SharedPreferences.Editor e = prefs.edit();
		e.putString(sKey, sValue);
		e.commit();
	}

	public static void saveInt(final String sKey, final int nValue) {
		final LookbookApplication app = LookbookApplication.getInstance();
		final SharedPreferences prefs = app.getSharedPrefs();
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(sKey, nValue);
		e.commit();
	}

	public static void removeSharedPref(final String sKey) {
		final LookbookApplication app = LookbookApplication.getInstance();
		final SharedPreferences prefs = app.getSharedPrefs();
		SharedPreferences.Editor e = prefs.edit();
		e.remove(sKey);
		e.commit();		
	}

	public static String getStringFromSharedPrefs(final String sKey) {
		final LookbookApplication app = LookbookApplication.getInstance();
		return app.getSharedPrefs().getString(sKey, getStringFromResource(R.string.null_string));
	}

	public static int getIntFromSharedPrefs(final int nKeyRes) {
		final LookbookApplication app = LookbookApplication.getInstance();
		return app.getSharedPrefs().getInt(getStringFromResource(nKeyRes), -1);
	}
	
	public static String getStringFromResource(final int nID) {
		// -1 is the "no resource" value used by callers such as trackScreen. It yields an empty
		// string instead of a Resources lookup that would throw.
		if (nID == -1)
			return "";
		
		final Context context = LookbookApplication.getInstance();
		// When there is no application instance or Resources object, this returns an empty string
		// rather than throwing.
		if (context != null) {
			final Resources res = context.getResources();
			if (res != null) {
				return res.getString(nID);
			}
		}

		return "";
	}
	
	public static String getStringFromResource(final int nID, final Object ... objs) {
		if (nID == -1)
			return "";
		
		final Context context = LookbookApplication.getInstance();
		if (context != null) {
			final Resources res = context.getResources();
			if (res != null) {
				// objs are format arguments for the resource string, applied the same way as
				// String.format.
				return res.getString(nID, objs);
			}
		}

		return "";
	}

	/**
	 * Validate that the response object contains a success status.
	 * @param jsonObj
	 * @return Return false if the response was unsuccessful, otherwise true (also when the JSON object is null).
	 * If unsuccessful a toast alert is shown with the first error message stored within the response.
	 * @throws JSONException
	 */
	public static boolean validateResponse(JSONObject jsonObj) throws JSONException {
		// A null response counts as success. A non-null response must contain the status key, or
		// getString throws.
		if (jsonObj != null) {
			String sStatus = jsonObj.getString(Utilities.getStringFromResource(R.string.response_key_status));
			if (sStatus.equals(Utilities.getStringFromResource(R.string.status_success))) {
				return true;
			} else { 
				// On failure, the errors value must be a JSONArray with at least one entry. Only
				// the first message is shown.
				JSONArray jzErrors = (JSONArray) jsonObj.get(Utilities.getStringFromResource(R.string.response_key_errors));
				Utilities.displayMsg(jzErrors.getString(0));
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Action event for clicking on the zoom image button on a look.
	 * @param look
	 */
	public static void onZoomImage(final Context context, final LBLook look, final BitmapDrawable drawableLook) {
		// Without a loaded drawable, nothing happens, and no analytics event is sent.
		if (drawableLook != null) {
			String sImageName = String.valueOf(look.getID());
			// The file is written synchronously before the activity starts. ZoomImageActivity
			// receives only the name, so it depends on this file existing under the same name.
			Utilities.saveImageToSD(drawableLook.getBitmap(), sImageName);
			final Intent intent = new Intent(context, ZoomImageActivity.class);
			intent.putExtra("zoom_image_key", sImageName);
			context.startActivity(intent);
		}
	}
	/**
	 * Action event for clicking on "about this look" button on a look.
	 * @param look
	 */
	public static void onAboutThisLook(Context context, LBLook look) {
		// Record analytics
		final EasyTracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder
					.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
							Utilities.getStringFromResource(R.string.ga_event_action_show_look_about),     // Event action
									null,   // Event label
									null)            // Event value
									.build()
					);
		}

		String sDescription = look.getDescription();
		// getDescription must not return null, or this throws.
		if (sDescription.length() == 0) {
			Utilities.displayMsg(Utilities.getStringFromResource(R.string.user_msg_no_description));
		} else {
			Crashlytics.log("About this look: " + look.getID());
			final ScrollView svContainer = new ScrollView(context);
			final TextView tvDescription = new TextView(context);
			tvDescription.setTextAppearance(context, R.style.LookDescriptionStyle);
			tvDescription.setPadding(10,10,10,10); 
			// Set the html source and an html image getter that will reference the image drawable path.
			Spanned htmlSpan = Html.fromHtml(sDescription, new URLImageGetter(tvDescription), null);
			tvDescription.setText(htmlSpan);			
			// Set the link movement method which checks if a hyperlink has been clicked, 
			// and if not passes the click to the parent
			tvDescription.setMovementMethod(LinkMovementCheckerMethod.getInstance());
			svContainer.addView(tvDescription);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_about_look));
			builder.setView(svContainer);
			builder.setCancelable(true);
			AlertDialog dlg = builder.create();
			dlg.setCanceledOnTouchOutside(true);
			dlg.show();
		}
	}
	/**
	 * Action event for clicking on the Facebook button on a look.
	 * @param look
	 */
	public static void onShareWithFacebook(Activity activity, LBLook look) {
		// Record analytics
		final EasyTracker tracker = EasyTracker.getInstance(activity);
		if (tracker != null) {
			tracker.send(MapBuilder
					.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
							Utilities.getStringFromResource(R.string.ga_event_action_show_look_facebook),     // Event action
									null,   // Event label
									null)            // Event value
									.build()
					);
		}

		// Without a Facebook login, the user only sees a message and no dialog opens.
		if (LBSession.getSession().isLoggedInWithFacebook()) {
			final String sURL = Utilities.getStringFromResource(R.string.look_url) + look.getID();
			// The native share dialog is preferred when it can be shown. Otherwise the web feed
			// dialog is used, which needs Session.getActiveSession to be open.
			if (FacebookDialog.canPresentShareDialog(LookbookApplication.getInstance(),
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
				FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(activity);
				builder.setName(look.getTitle());
				builder.setCaption(look.getByLine());
				builder.setPicture(look.getPhotoLargeURL());
				builder.setLink(sURL);
				builder.setApplicationName("STYLEFEED.EXAMPLE");
				FacebookDialog shareDialog = builder.build();
				shareDialog.present();
			} else {
				final Bundle params = new Bundle();
				params.putString("name", look.getTitle());
				params.putString("caption", look.getByLine());
				params.putString("description", look.getDescription());
				params.putString("link", sURL);
				params.putString("picture", look.getPhotoLargeURL());
				
				WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity,
				    Session.getActiveSession(),
				    params))
			      .setOnCompleteListener(new WebDialog.OnCompleteListener() {
			 
			         @Override
			         public void onComplete(Bundle values,
			             FacebookException error) {
			             // A null error with no post_id means the user cancelled inside the
			             // dialog, not that posting failed.
			             if (error == null) {
			                 // When the story is posted, echo the success
			                 String postId = values.getString("post_id");
			                 if (postId != null) {
		                         Utilities.displayMsg("Posted story!");
			                 } else {
			                     // User clicked the Cancel button
		                         Utilities.displayMsg("Publish cancelled");
			                 }
			             } else if (error instanceof FacebookOperationCanceledException) {
			                 // User clicked the "x" button
		                     Utilities.displayMsg("Publish cancelled");
			             } else {
			                 // Generic, ex: network error
			                 Utilities.displayMsg("Error posting story");
			             }
			         }
			 
			     })
			     .build();
			 feedDialog.show();
			}
		} else {
			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_not_logged_in_with_facebook));
		}
	}
	/**
	 * Action event for clicking on the pinterest button on a look.
	 * @param look
	 */
	public static void onShareWithPinterest(Context context, LBLook look) {
		// Record analytics
		final EasyTracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder
					.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
							Utilities.getStringFromResource(R.string.ga_event_action_show_look_pinterest),     // Event action
									null,   // Event label
									null)            // Event value
									.build()
					);
		}

		PinIt pinIt = new PinIt();

		// The partner ID is set on the class, not on this instance, so it applies to every PinIt.
		PinIt.setPartnerId(Utilities.getStringFromResource(R.string.pinterest_id));

		pinIt.setUrl(Utilities.getStringFromResource(R.string.look_url) + look.getID());

		pinIt.setImageUrl(look.getPhotoLargeURL());

		pinIt.setDescription(look.getUser().getName() + " - " + look.getTitle());

		pinIt.setListener(new PinItListener() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onComplete(boolean completed) {
				super.onComplete(completed);    
			}

			@Override
			public void onException(Exception e) {
				super.onException(e);
			}
		});

		pinIt.doPinIt(context);
	}
	/**
	 * Action event for clicking on the twitter button on a look.
	 * @param look
	 */
	public static void onShareWithTwitter(Context context, BitmapDrawable drawableLook, LBLook look) {
		// Analytics, file writing and the share screen all run only when a drawable is present.
		if (drawableLook != null) { 
			// Record analytics
			final EasyTracker tracker = EasyTracker.getInstance(context);
			if (tracker != null) {
				tracker.send(MapBuilder
						.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
								Utilities.getStringFromResource(R.string.ga_event_action_show_look_twitter),     // Event action
										null,   // Event label
										null)            // Event value
										.build()
						);
			}
			// The Twitter screen gets a local file path under the photo key, while the Tumblr
			// screen gets the remote photo URL under the same key.
			File file = Utilities.saveImageToSD(drawableLook.getBitmap(), String.valueOf(look.getID()));
			// The share screen posts the written file, so it does not open without one.
			if (file == null) {
				Utilities.displayMsg("Failed to save image"); // TODO RESOURCE
				return;
			}
			Intent intent = new Intent(context, ShareWithTwitterActivity.class);
			intent.putExtra(getStringFromResource(R.string.look_param_id), look.getID());
			intent.putExtra(getStringFromResource(R.string.user_param_name), look.getUser().getName());
			intent.putExtra(getStringFromResource(R.string.look_param_title), look.getTitle());
			intent.putExtra(getStringFromResource(R.string.post_look_param_photo), file.getAbsolutePath());
			context.startActivity(intent);
		}
	}
	/**
	 * Action event for clicking on the tumblr button on a look.
	 * @param look
	 */
	public static void onShareWithTumblr(Context context, LBLook look) {
		// Record analytics
		final EasyTracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder
					.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
							Utilities.getStringFromResource(R.string.ga_event_action_show_look_tumblr),     // Event action
									null,   // Event label
									null)            // Event value
									.build()
					);
		}

		Intent intent = new Intent(context, ShareWithTumblrActivity.class);
		intent.putExtra(getStringFromResource(R.string.look_param_id), look.getID());
		intent.putExtra(getStringFromResource(R.string.user_param_name), look.getUser().getName());
		intent.putExtra(getStringFromResource(R.string.look_param_title), look.getTitle());
		intent.putExtra(getStringFromResource(R.string.post_look_param_photo), look.getPhotoLargeURL());
		context.startActivity(intent);
	}
	/**
	 * Action event for clicking on the save button on a look.
	 * @param look
	 */
	public static void onSaveImage(Context context, LBLook look, LBLookView vLook) {
		// A missing view gives a failure message. A view with no drawable yet gives no feedback at
		// all.
		if (vLook == null) {
			Utilities.displayMsg("Failed to save image"); // TODO RESOURCE
		} else {
			BitmapDrawable drawableBitmap = vLook.getDrawable();
			if (drawableBitmap != null) {
				// Record analytics
				final EasyTracker tracker = EasyTracker.getInstance(context);
				if (tracker != null) {
					tracker.send(MapBuilder
							.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
									Utilities.getStringFromResource(R.string.ga_event_action_show_look_save),     // Event action
											null,   // Event label
											null)            // Event value
											.build()
							);
				}

				Bitmap bm = drawableBitmap.getBitmap();
				// saveImageToSD gives null when the image could not be written.
				if (Utilities.saveImageToSD(bm, String.valueOf(look.getID())) != null) {
					Utilities.displayMsg(Utilities.getStringFromResource(R.string.user_msg_image_saved));
				} else {
					Utilities.displayMsg("Failed to save image"); // TODO RESOURCE
				}
			}
		}
	}	
	/**
	 * Action event for clicking on the email button on a look.
	 * @param look
	 */
	public static void onShareWithEmail(Activity activity, LBLook look) {
		// Record analytics
		final EasyTracker tracker = EasyTracker.getInstance(activity);
		if (tracker != null) {
			tracker.send(MapBuilder
					.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
							Utilities.getStringFromResource(R.string.ga_event_action_show_look_email),     // Event action
									null,   // Event label
									null)            // Event value
									.build()
					);
		}

		final String sLookURL = Utilities.getStringFromResource(R.string.look_url) + look.getID();
		// The title and the image each get their own link to the look page.
		final String sLinkOpen = "<a href='" + sLookURL + "' style='border:none;margin:0 auto;'>";
		final String sHeading = "<h2 style='style='margin:0 0 0 0;padding:0;font-size:14px;'>" + look.getTitle() + "</h2>";
		final String sByLine = "<p style='margin:-8px 0 12px 0;padding:0 0 8px 0;font-size:12px;font-weight:bold;'>" + 
				look.getByLine() + "</p>";
		final String sLinkOpenAgain = "<a href='" + sLookURL + "' style='border:none;margin:0 auto;'>";
		final String sImage = "<img src='" + look.getPhotoLargeURL() + "' width='300' />";
		final String sHeadingLookbook = "<h4 style='font-size:13px;'><a href=\"http://stylefeed.example\" style=color:black;text-decoration:none;'>http://STYLEFEED.example</a></h4>";
		final String sDescriptionLookbook = "<p style='margin:-8px 0 11px 0;padding:0 0 8px 0;font-size:12px;'>" +
		"Fashion inspiration from real people around the world.</p>";
		sendEmail(activity, 
				Utilities.getStringFromResource(R.string.email_subject_share_look), 
				"<html><head><meta content='width=device-width, user-scalable=no' name='viewport' /></head>" +
				"<body style='margin:0 auto;font-family:helvetica,arial,sans-serif;color:#000;'>" +
				sLinkOpen + sHeading + "</a>" + 
				sByLine +
				sLinkOpenAgain + sImage + "</a>" + 
				sHeadingLookbook +
				sDescriptionLookbook +
				"</body></html>");
	}
	/**
	 * Action event for clicking on the message button on a look.
	 * @param look
	 */
	public static void onMessage(Context context, LBLook look) {
		// Record analytics
		final EasyTracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder
					.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
							Utilities.getStringFromResource(R.string.ga_event_action_show_look_message),     // Event action
									null,   // Event label
									null)            // Event value
									.build()
					);
		}

		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra(Utilities.getStringFromResource(R.string.message_intent_sms_body_key), 
				getStringFromResource(R.string.share_look_with_message_body) + look.getID());  
		// The message type comes from resources, and ACTION_VIEW resolves by that type. No data
		// URI is set.
		sendIntent.setType(Utilities.getStringFromResource(R.string.message_intent_msg_type)); 
		try {
			context.startActivity(sendIntent); 
		} catch (android.content.ActivityNotFoundException ex) {
			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_no_messaging_app));
		}
	}
	/**
	 * Action event for clicking on the flag button on a look.
	 * @param look
	 */
	public static void onFlagLook(Context context, LBLook look) {
		// Record analytics
		final EasyTracker tracker = EasyTracker.getInstance(context);
		if (tracker != null) {
			tracker.send(MapBuilder
					.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_look),
							Utilities.getStringFromResource(R.string.ga_event_action_show_look_flag),     // Event action
									null,   // Event label
									null)            // Event value
									.build()
					);
		}

		Intent intent = new Intent(context, FlagLookActivity.class);
		// The ID is passed as a String here, unlike the share screens, which pass it raw.
		// FlagLookActivity must read it as a String.
		intent.putExtra(getStringFromResource(R.string.look_param_id), String.valueOf(look.getID()));
		context.startActivity(intent);
	}

	/** 
	 * Record an analytic event indicating that a screen/fragment has been viewed.
	 * @param nScreenNameRes
	 */
	public static void trackScreen(Context context, int nScreenNameRes) {
		// -1 means "no screen name", and nothing is tracked or logged.
		if (nScreenNameRes != -1) {
			final EasyTracker tracker = EasyTracker.getInstance(context);
			// The current default handler is wrapped only when no reporter is installed yet, so
			// one crash is reported once whichever screens were tracked.
			if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter)) {
				Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
						tracker, 
						GAServiceManager.getInstance(), 
						Thread.getDefaultUncaughtExceptionHandler(), 
						context); 

				Thread.setDefaultUncaughtExceptionHandler(myHandler);
			}

			// "&cd" is the screen name parameter that the app view hit below uses.
			tracker.set("&cd", Utilities.getStringFromResource(nScreenNameRes));
			final MapBuilder mapBuilder = MapBuilder.createAppView();
			final SimpleDateFormat dateFormat = LookbookApplication.getInstance().getAnalyticsDateFormat();
			// Custom dimension 2: current date, dimension 3: date the user was created
			mapBuilder.set(Fields.customDimension(2), 
					dateFormat.format(Calendar.getInstance().getTime()));

			// Dimension 3 is the user's creation date when logged in and parseable, and otherwise
			// the "none" value, so the hit always carries it.
			if (LBSession.getSession().isLoggedIn()) { 
				try {
					final String sCreatedAt = LBSession.getSession().getUser().getCreatedAtString();
					Date dateCreatedAt = Utilities.parseDateFromString(sCreatedAt);
					mapBuilder.set(Fields.customDimension(3), 
							dateFormat.format(dateCreatedAt));
				} catch (ParseException e) {
					e.printStackTrace();
					mapBuilder.set(Fields.customDimension(3), 
							Utilities.getStringFromResource(R.string.ga_dimension_value_none));
				}
			} else {
				mapBuilder.set(Fields.customDimension(3), 
						Utilities.getStringFromResource(R.string.ga_dimension_value_none));
			}

			tracker.send(mapBuilder.build());

			Crashlytics.log("Fragment visible: " + Utilities.getStringFromResource(nScreenNameRes));
		}
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, 
			int reqWidth) {
		// Raw width of image
		final int width = options.outWidth;
		// Starts at 1 so images no wider than reqWidth decode at full size. The result is always a
		// power of two, which is what BitmapFactory rounds inSampleSize down to anyway.
		int inSampleSize = 1;

		if (width > reqWidth) {

			final int halfWidth = width / 2;

			// Calculate the smallest inSampleSize value that is a power of 2 and keeps the
			// sampled half width no larger than the requested width.
			while ( (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	public static Bitmap decodeBitmapFromResource(int nRes, int reqWidth) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(LookbookApplication.getInstance().getResources(), nRes, 
			options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(LookbookApplication.getInstance().getResources(), nRes, 
				options);
	}
	
	/**
	 * Strip out any underlines from hyperlinks in the given Spannable object
	 * @param text
	 * @return
	 */
	public static Spannable stripUnderlines(Spannable text) {
	    final URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

	    for (URLSpan span: spans) {
	        // Start and end are read before removeSpan because a detached span no longer reports
	        // its position.
	        final int start = text.getSpanStart(span);
	        final int end = text.getSpanEnd(span);
	        text.removeSpan(span);
	        final URLSpan spanNoUnderline = new URLSpanNoUnderline(span.getURL());
	        // The replacement covers exactly the old range, so link text and click target stay the
	        // same and only the drawing changes.
	        text.setSpan(spanNoUnderline, start, end, 0 /* flags */);
	    }

	    return text;
	}
	
	public static void stripUnderlinesFromTextView(TextView tv) {
	    // The cast needs the TextView to hold Spannable text, for example text set with
	    // BufferType.SPANNABLE or via a movement method. Plain String text throws
	    // ClassCastException here.
	    final Spannable text = (Spannable) tv.getText();
	    final URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

	    for (URLSpan span: spans) {
	        final int start = text.getSpanStart(span);
	        final int end = text.getSpanEnd(span);
	        text.removeSpan(span);
	        final URLSpan spanNoUnderline = new URLSpanNoUnderline(span.getURL());
	        text.setSpan(spanNoUnderline, start, end, 0 /* flags */);
	    }

	    tv.setText(text);
	}

	private static class URLSpanNoUnderline extends URLSpan {
	    public URLSpanNoUnderline(String url) {
	        super(url);
	    }
	    @Override public void updateDrawState(TextPaint ds) {
	        // The super call runs first so its link colour and underline are applied, and then the
	        // two lines below override them.
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	        ds.setColor(LookbookApplication.getInstance().getResources().getColor(R.color.white));
	    }
	}
}
