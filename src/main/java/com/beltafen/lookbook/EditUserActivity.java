/*
 * Lets the signed-in user edit their profile on one screen. initViews builds the toolbar and the
 * country picker, loads the avatar and cover images, and fills every field from the session user.
 * The photo, birthday, gender and country pickers write into the views and into m_sUserPhotoPath,
 * m_calBirthday and m_nCountryID. The finish menu item runs onEditUser, which gets request params
 * from getProfileParams (null when the input is refused), shows a blocking progress dialog and
 * sends a PUT through LBClient. EditProfileResponseHandler then either updates the session and
 * closes the screen with RESULT_OK, or dismisses the dialog and reports through onFailed.
 */
package com.beltafen.lookbook;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.components.LBTextView;
import com.beltafen.lookbook.components.RoundedAvatarDrawable;
import com.beltafen.lookbook.fragments.DatePickerFragment;
import com.beltafen.lookbook.model.LBCountry;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class EditUserActivity extends ActionBarActivity implements DatePickerDialog.OnDateSetListener
{
	//	View
	private ProgressDialog m_dlgProgress 				= null;
	/**
	 * Container of the cover image; its measured width and height are used as the target size when
	 * the latest look image is loaded.
	 */
	private RelativeLayout m_lUserCoverPhoto			= null;
	private ImageView m_ivCoverPhoto					= null;
	private ImageView m_ivUserPhoto						= null;
	private EditText m_edtUsername						= null;
	
	private EditText m_edtName							= null;
	private TextView m_edtBirthday						= null;
	private TextView m_edtGender						= null;
	private EditText m_edtLocation						= null;
	private TextView m_edtCountry						= null;
	/**
	 * Built once in initViews and reused on each tap of the country field, so the list and its
	 * adapter are not rebuilt per show.
	 */
	private AlertDialog m_dlgCountry					= null;
	private ListView m_lvCountries						= null;
	private ArrayAdapter<String> m_adapterCountry		= null;
	private EditText m_edtOccupation					= null;
	private EditText m_edtInstagram						= null;
	private EditText m_edtBlogURL						= null;
	private EditText m_edtWebsiteURL					= null;

	//	Data
	private Date m_dateBirthday		= null;
	/**
	 * Stays null until a birthday is set from the stored profile or the picker; getProfileParams
	 * refuses to submit while it is null. The month it holds is zero-based, as Calendar keeps it.
	 */
	private Calendar m_calBirthday	= null;
	/**
	 * Key of the last country chosen through setCountry, from LBCountry.getCountryKey; if no
	 * country was ever matched it keeps the int default of 0 and that value is sent.
	 */
	private int m_nCountryID;
	/**
	 * Request code that onActivityResult matches to route the image chooser's result to
	 * setUserPhoto.
	 */
	private static final int REQ_CODE_SELECT_USER_PHOTO = 0;
	/**
	 * Local file path of a newly picked photo; only when it is non-empty does getProfileParams
	 * attach a photo upload.
	 */
	private String m_sUserPhotoPath;
	/**
	 * The same array backs m_adapterCountry, so a list position is also a valid index into this
	 * array.
	 */
	private String[] m_szCountries;

	//
	//	OVERRIDES
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All view binding, dialog building and field filling happens here, right after the base
		// class is created.
		initViews();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.edit_user, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean bResult = true;
		switch(item.getItemId())
		{
		case R.id.miEditUserFinish:
			// The finish action is the only path that validates the form and sends the update.
			onEditUser();
			break;
			
		default:
			bResult = super.onOptionsItemSelected(item);
			break;
		}
		
		return bResult;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Nulling the dialog after dismissing it makes the response handler's null checks skip it
		// if a reply arrives after the screen stops.
		if(m_dlgProgress != null && m_dlgProgress.isShowing() == true)
		{
			m_dlgProgress.dismiss();
			m_dlgProgress = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Covers a dialog that is still showing at destroy time, so no window is left attached to
		// a dead activity.
		if(m_dlgProgress != null && m_dlgProgress.isShowing() == true)
		{
			m_dlgProgress.dismiss();
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
        // Only successful results are handled; a cancelled chooser leaves the current photo and
        // path unchanged.
        if (resultCode == RESULT_OK) 
        {  
            if (requestCode == REQ_CODE_SELECT_USER_PHOTO) 
            {
                setUserPhoto(data);
            }   
        } 
    }
    
    @SuppressLint("InflateParams") 
    private void initViews()
    {
    	setContentView(R.layout.edit_user);
    	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if(toolbar != null)
		{
			toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
			String sTitle = getString(R.string.title_edit_profile);
			SpannableString spanTitle = new SpannableString(sTitle); 
	        // The bold app typeface is applied over the whole title, from index 0 to its length.
	        spanTitle.setSpan(new CustomTypefaceSpan("", LookbookApplication.getInstance().getLBTypefaceBold()), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);                             
	        toolbar.setTitle(spanTitle);
	        
			setSupportActionBar(toolbar);
			// The back arrow just finishes the activity without saving, so unsaved edits are
			// dropped.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.action_icon_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
	        });
		}
		
		m_lUserCoverPhoto	= (RelativeLayout)findViewById(R.id.lEditUserCoverPhoto);
		m_ivCoverPhoto		= (ImageView)findViewById(R.id.ivEditUserCoverPhoto);
		m_ivUserPhoto		= (ImageView)findViewById(R.id.ivEditUserPhoto);
		m_edtUsername		= (EditText)findViewById(R.id.edtEditUserUsername);
		m_edtName			= (EditText)findViewById(R.id.edtEditUserName);
		m_edtBirthday		= (TextView)findViewById(R.id.edtEditUserBirthday);
		m_edtGender			= (TextView)findViewById(R.id.edtEditUserGender);
		m_edtLocation		= (EditText)findViewById(R.id.edtEditUserLocation);
		m_edtCountry		= (TextView)findViewById(R.id.edtEditUserCountry);
		m_edtOccupation		= (EditText)findViewById(R.id.edtEditUserOccupation);
		m_edtInstagram		= (EditText)findViewById(R.id.edtEditUserInstagram);
		m_edtBlogURL		= (EditText)findViewById(R.id.edtEditUserBlog);
		m_edtWebsiteURL		= (EditText)findViewById(R.id.edtEditUserWebsite);
		
		((LBTextView)findViewById(R.id.tvEditUserGeneralLbl)).setAsBold();
		m_edtUsername.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtName.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtBirthday.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtGender.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		
		((LBTextView)findViewById(R.id.tvEditUserAdditionalInfoLbl)).setAsBold();
		m_edtLocation.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtCountry.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtOccupation.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtInstagram.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtBlogURL.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtWebsiteURL.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		
		LayoutInflater li = LayoutInflater.from(EditUserActivity.this);
		// Inflated with a null parent because the view becomes the content of a dialog, which is
		// why the lint warning is suppressed on this method.
		View vCountryPicker = li.inflate(R.layout.country_picker_dlg, null);
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
				EditUserActivity.this);
		dlgBuilder.setTitle(getString(R.string.dlg_title_country_picker));
		dlgBuilder.setView(vCountryPicker);
		
		m_lvCountries = (ListView)vCountryPicker.findViewById(R.id.lvCountryPicker);
		m_szCountries = getResources().getStringArray(R.array.countries);
		// Each row of the picker shows one entry of the countries string array, in array order.
		m_adapterCountry = new ArrayAdapter<String>(EditUserActivity.this, R.layout.row_country, m_szCountries);
		m_lvCountries.setAdapter(m_adapterCountry);
		
		m_dlgCountry = dlgBuilder.create();
		
		m_ivUserPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onSelectUserPhoto();
			}
		});
		
		m_edtBirthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onSelectBirthday();
			}
		});
		
		m_edtGender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onSelectGender();
			}
		});
		
		m_edtCountry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Shows the dialog created above rather than building a new one each time.
				m_dlgCountry.show();
			}
		});
		
		m_lvCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int nPos, long id) 
			{
				// The tapped row's position indexes m_szCountries directly, because the adapter
				// was built from that array.
				setCountry(nPos);
				m_dlgCountry.dismiss();
			  }
			});
		
		LBUser user = LBSession.getSession().getUser();
		// Cleared first so no stale image shows while the avatar loads asynchronously.
		m_ivUserPhoto.setImageDrawable(null);
		String sUserPhotoURL = user.getUserPhotoURL();
		int nUserPhotoSize = (int) LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
		ImageSize sizeUserPhoto = new ImageSize(nUserPhotoSize, nUserPhotoSize);
		ImageLoader.getInstance().loadImage(sUserPhotoURL, sizeUserPhoto, new SimpleImageLoadingListener() 
		{
			 @Override
			    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
			 {
				// Only a live bitmap is wrapped in the rounded avatar drawable; a null or recycled
				// one leaves the view empty.
				if(loadedImage != null && loadedImage.isRecycled() != true)
				 {
					Drawable d = new RoundedAvatarDrawable(loadedImage);
					if(m_ivUserPhoto != null)
						m_ivUserPhoto.setImageDrawable(d);
				 }
			 }
		});
		
		String sCoverPhotoURL = user.getLatestLookURL();
		// A cover image is requested only when the user has a latest-look URL; otherwise the cover
		// view keeps its layout content.
		if(sCoverPhotoURL != null && sCoverPhotoURL.length() > 0)
		{
			ImageSize sizeLook = new ImageSize(m_lUserCoverPhoto.getMeasuredWidth(), m_lUserCoverPhoto.getMeasuredHeight());
			ImageLoader.getInstance().loadImage(sCoverPhotoURL, sizeLook, new SimpleImageLoadingListener() 
			{
			 @Override
		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
			 {
				 if(m_ivCoverPhoto != null)
					 m_ivCoverPhoto.setImageBitmap(loadedImage);
				 }
			 });
		}
		
		//	Populate The Fields
		m_edtUsername.setText(user.getUsername());
		// First and last name are joined with one space; getProfileParams splits them apart again
		// on submit.
		m_edtName.setText(user.getFirstName() + " " + user.getLastName());
		String[] szBirthday = user.getBirthday().split("-");
		// String.split always returns at least one element, so only a birthday with all three
		// parts is parsed; an empty one leaves the birthday unset.
		if(szBirthday.length > 2)
		{
			try
			{
				int nYear = Integer.parseInt(szBirthday[0]);
				// The stored month is 1-based while Calendar is 0-based, so "1990-03-15" gives
				// year 1990, month 2, day 15. Any part that is not a number skips the birthday and
				// leaves m_calBirthday null.
				int nMonth = Integer.parseInt(szBirthday[1]) - 1;
				int nDay = Integer.parseInt(szBirthday[2]);
				setBirthday(nYear, nMonth, nDay);
			}
			catch(NumberFormatException e)
			{
				e.printStackTrace();
			}
		}
		setGender(user.getGender());
		m_edtLocation.setText(user.getLocation());
		// The stored country key is turned into a name, then the adapter is scanned for that exact
		// name; with no match the country field stays blank and m_nCountryID keeps its old value.
		String sCountry = LBCountry.getCountryFromKey(user.getCountryID());
		for (int i = 0; i < m_adapterCountry.getCount(); i++) 
		{
			if(sCountry.equals(m_adapterCountry.getItem(i)))
			{
				setCountry(i);
				break;
			}
		}
		m_edtOccupation.setText(user.getOccupation());
		m_edtInstagram.setText(user.getInstagram());
		m_edtBlogURL.setText(user.getBlogURL());
		m_edtWebsiteURL.setText(user.getWebsiteURL());
    }
    
    private void onSelectUserPhoto()
    {
    	Intent intent = new Intent();
    	intent.setType("image/*");
    	// A GET_CONTENT request for any image type, wrapped in a chooser so the user picks the app
    	// that supplies the image.
    	intent.setAction(Intent.ACTION_GET_CONTENT);
    	try 
    	{  
    	    startActivityForResult(Intent.createChooser(intent, getString(R.string.dlg_title_select_img)), REQ_CODE_SELECT_USER_PHOTO);  
    	} 
    	catch (ActivityNotFoundException ex) 
    	{  
    	    // Shown when no installed app can handle the image request; nothing else changes.
    	    Utilities.displayMsg("No activity found to select a photo");
    	} 
    }
    
    private void setUserPhoto(Intent data)
    {
    	if(data != null)
    	{
    		Uri uriImageData = data.getData();
    		// The content URI is turned into a file path, which both the preview load and the
    		// upload in getProfileParams use.
    		m_sUserPhotoPath = Utilities.getPath(EditUserActivity.this, uriImageData);
    		
    		ImageLoader imageLoader = ImageLoader.getInstance();
    		DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
    		// The picked photo is cached on disk only, not in memory, and scaled to exact size for
    		// the preview.
    		options.cacheInMemory(false);
    		options.cacheOnDisk(true);
    		options.imageScaleType(ImageScaleType.EXACTLY);

    		// The path is given the file scheme so the image loader reads it from local storage.
    		imageLoader.loadImage("file://"+m_sUserPhotoPath, options.build() , new SimpleImageLoadingListener() 
    		{
    			 @Override
    		    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
    			 {
    				 if(loadedImage != null)
    					 m_ivUserPhoto.setImageBitmap(loadedImage);
    			 }
    		 });
    	}
    }
    
    private void onSelectBirthday()
    {
    	DatePickerFragment date = new DatePickerFragment();

    	if(m_dateBirthday == null)
    		m_dateBirthday = Calendar.getInstance().getTime();
    	
    	// With no birthday set yet, the picker opens on today's date.
    	if(m_calBirthday == null)
    		m_calBirthday = Calendar.getInstance();
    	
    	int nYear = m_calBirthday.get(Calendar.YEAR), 
    		nMonth = m_calBirthday.get(Calendar.MONTH), 
    		nDate = m_calBirthday.get(Calendar.DATE);

    	//  Fall back to 2000 when the year is outside the accepted range (1902 to 2013)
    	if ((nYear <= 1901) || (nYear >= 2014)) { nYear = 2000; }
    	// Logs the values handed to the picker, with the month still zero-based.
    	Crashlytics.log("Date: " + nMonth + "/" + nDate + "/" + nYear);
    	
    	Bundle args = new Bundle();
    	// The picker fragment reads its start date from these argument keys.
    	args.putInt("year", nYear);
    	args.putInt("month", nMonth);
    	args.putInt("day", nDate);
    	date.setArguments(args);
    	
    	// The picked date comes back through onDateSet on this activity.
    	date.setCallBack(this);
    	
    	// The fragment is not shown while the activity is finishing, since the fragment manager
    	// may no longer accept it.
    	if(isFinishing() != true)
    	{
    		date.show(getSupportFragmentManager(), null);
    	}
    }
    
    // Also reached from a picker that the framework recreated, which has no callback set
    @Override
    public void onDateSet(DatePicker view, int nYear, int nMonth, int nDay)
    {
        // The picker reports a zero-based month, which setBirthday expects.
        setBirthday(nYear, nMonth, nDay);
    }
    
    private void setBirthday(int nYear, int nMonth, int nDay)
    {
    	// The display text is the month name from Utilities.getMonthString, then the day, a comma
    	// and the year.
    	String sBirthday = Utilities.getMonthString(nMonth) + " " + nDay + ", " + nYear;
    	m_edtBirthday.setText(sBirthday);
    	
    	// Store when a value is set
    	m_calBirthday = Calendar.getInstance();
    	m_calBirthday.set(Calendar.YEAR, nYear);
    	m_calBirthday.set(Calendar.MONTH, nMonth);
    	m_calBirthday.set(Calendar.DATE, nDay);
    }
    
    private void onSelectGender()
    {
    	final String[] szGenders = getResources().getStringArray(R.array.user_gender);
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setItems(szGenders, new DialogInterface.OnClickListener() 
		{
        	public void onClick(DialogInterface dlg, int nPos) 
            {
        		// The chosen display label is written straight to the field and is lowercased when
        		// sent in getProfileParams.
        		String sSelectedGender = szGenders[nPos];
        		m_edtGender.setText(sSelectedGender);
        	}
        });
		
		AlertDialog dlgGender = dlgBuilder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_select_gender)).create();
		dlgGender.setCanceledOnTouchOutside(true);
		dlgGender.show();
		dlgGender.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }
    
	private void setGender(String sGender)
	{
		// The stored gender value is mapped to its display label; any other value leaves the field
		// unchanged.
		if(sGender.equals(getString(R.string.gender_guy))) {
			m_edtGender.setText(getString(R.string.lbl_guy));
		} else if (sGender.equals(getString(R.string.gender_girl))) {
			m_edtGender.setText(getString(R.string.lbl_girl));
		}
	}
    
    private void setCountry(int nCountryIndex)
    {
    	// A negative index is ignored, so the text and the country key stay as they were.
    	if(nCountryIndex >= 0) 
    	{
    		String sCountry = m_szCountries[nCountryIndex];
    		m_edtCountry.setText(sCountry);
    		m_nCountryID = LBCountry.getCountryKey(sCountry);
    	}
    }
    
	private String getBirthdayYear()
	{
		return String.valueOf(m_calBirthday.get(Calendar.YEAR));
}

	private String getBirthdayMonth()
	{
		// Calendar months are zero-based, so one is added before padding: March is 2, sent as
		// "03".
		return getPaddedString(m_calBirthday.get(Calendar.MONTH) + 1);
	}
	
	private String getBirthdayDay()
	{
		// The day is padded to two digits: day 5 is sent as "05".
		return getPaddedString(m_calBirthday.get(Calendar.DAY_OF_MONTH));
	}
	
	private String getPaddedString(int n)
	{
		// Pads single-digit numbers with a leading zero: 7 gives "07", while 12 stays "12".
		String sPaddedString = "";
		if(n < 10)
		{
			sPaddedString += "0";
		}
		sPaddedString += n;
		
		return sPaddedString;
	}
	
	private String getURL (String sBaseURL)
	{
		if (sBaseURL.length() > 0 && !sBaseURL.startsWith("http://") && !sBaseURL.startsWith("https://")) { return ("http://" + sBaseURL); }
		return sBaseURL;
	}
	
    private RequestParams getProfileParams()
    {
    	RequestParams params = new RequestParams();
    	// The picked photo is attached with type image/jpeg only when a path exists; if the file
    	// can't be opened, the photo is left out and the rest is still sent.
    	if(m_sUserPhotoPath != null && m_sUserPhotoPath.length() > 0)
    	{
    		File filePhoto = new File(m_sUserPhotoPath);
    		try 
    		{
    			params.put(getString(R.string.user_profile_key_photo), filePhoto, "image/jpeg");
			} 
    		catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
    	}
    	params.put(getString(R.string.user_profile_key_username), m_edtUsername.getText().toString());
    	
    	// Splits the name on single spaces: "Ann Marie Lee" sends first name "Ann" and last name
    	// "Lee", and the middle part is dropped. A one-word name sends no last name. An empty
    	// field, or one of spaces only, is refused.
    	String[] sNames = m_edtName.getText().toString().split(" ");
    	if(sNames.length == 0 || m_edtName.getText().length() == 0)
    	{
    		Utilities.displayMsg(getString(R.string.error_msg_no_name));
    		params = null;
    	}
    	else
    	{
    		params.put(getString(R.string.user_profile_key_first_name), sNames[0]);	//	First name
    		if(sNames.length > 1)
    		{
    			params.put(getString(R.string.user_profile_key_last_name), sNames[sNames.length - 1]);	//	Last name
    		}
    		
    		// The birthday is checked only after the name passes, so each submit shows at most one
    		// error message.
    		if(m_calBirthday == null)
        	{
        		Utilities.displayMsg(getString(R.string.error_msg_no_birthday));
        		params = null;
        	}
        	else
        	{
        		params.put(getString(R.string.user_profile_key_birthday_day), getBirthdayDay());
        		params.put(getString(R.string.user_profile_key_birthday_month), getBirthdayMonth());
        		params.put(getString(R.string.user_profile_key_birthday_year), getBirthdayYear());
        		// The gender label is sent in lower case using the US locale, so the result does
        		// not depend on the device language.
        		params.put(getString(R.string.user_profile_key_gender), m_edtGender.getText().toString().toLowerCase(Locale.US));
        		params.put(getString(R.string.user_profile_key_location), m_edtLocation.getText().toString());
        		// The numeric country key is sent, not the displayed name.
        		params.put(getString(R.string.user_profile_key_country_id), m_nCountryID);
        		params.put(getString(R.string.user_profile_key_occupation), m_edtOccupation.getText().toString());
        		params.put(getString(R.string.user_profile_key_instagram), m_edtInstagram.getText().toString());
        		params.put(getString(R.string.user_profile_key_blog), getURL(m_edtBlogURL.getText().toString()));
        		params.put(getString(R.string.user_profile_key_website), getURL(m_edtWebsiteURL.getText().toString()));
        	}
    	}
    	
    	return params;
    }
    
    private void onEditUser()
    {
    	// A null result means validation already showed its message, so nothing is sent.
    	RequestParams params = getProfileParams();
    	if(params != null)
    	{
    		// The request goes out only when the session login check passes for this activity.
    		if(LBSession.getSession().checkLogin(this) == true)
    		{
    			m_dlgProgress = new ProgressDialog(EditUserActivity.this);
        		m_dlgProgress.setTitle(getString(R.string.dlg_title_edit_profile));
        		m_dlgProgress.setMessage(getString(R.string.dlg_msg_default_progress));
        		// The dialog can't be cancelled, so the user waits until the response handler
        		// dismisses it or the activity finishes.
        		m_dlgProgress.setCancelable(false);
        		m_dlgProgress.setIndeterminate(true);
        		m_dlgProgress.show();
        		// String.format is given no arguments, so the edit endpoint resource string is
        		// used unchanged.
        		LBClient.put(String.format(Utilities.getStringFromResource(R.string.api_user_edit)), params, new EditProfileResponseHandler());
    		}
    	}
    }
    
    private void onFailed(int statusCode)
    {
    	switch (statusCode) 
		{
		// An unauthorized reply clears the session without the extra step that passing true would
		// request, then runs the login check again from this screen.
		case HttpStatus.SC_UNAUTHORIZED:
			//	Logout the user
			LBSession.getSession().logout(false);
			LBSession.getSession().checkLogin(this);
			break;
						
		default:
			// Every other status shows the generic profile edit error.
			Utilities.displayMsg(getString(R.string.error_msg_edit_user_profile));
			break;
		}
    }
	
	//
	//	CLASSES
	//
	private class EditProfileResponseHandler extends LBHttpResponseHandler
	{
    	@Override
    	public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
    	{
    		try
    		{
    			// A valid reply updates the session user, hands RESULT_OK to the caller and closes
    			// the screen; an invalid one only dismisses the progress dialog, with no message
    			// shown here.
    			if(Utilities.validateResponse(jsonObj) == true)
    			{
    				LBSession.getSession().updateUserInfo(jsonObj);
        			setResult(RESULT_OK);
        			finish();
    			}
    			else
    			{
	    			if(m_dlgProgress != null && m_dlgProgress.isShowing() == true)
	    			{
	    				m_dlgProgress.dismiss();			
	    			}
    			}
    		}
    		catch (JSONException e)
    		{
    			// A JSON error while reading the reply dismisses the dialog and shows the generic
    			// edit error.
    			if(m_dlgProgress != null && m_dlgProgress.isShowing() == true)
    			{
    				m_dlgProgress.dismiss();			
    			}
    			Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_edit_user_profile));
    			e.printStackTrace();
    		}
    	}
    	
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) 
		{	
			// The dialog is dismissed before the status is handled, so a logout or error message
			// is not hidden behind it.
			if(m_dlgProgress != null && m_dlgProgress.isShowing() == true)
			{
				m_dlgProgress.dismiss();			
			}
			
			onFailed(statusCode);
		}
	}
}
