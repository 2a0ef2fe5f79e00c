/*
 * A form for an item tag with four fields: name, brand (with suggestions from a resource list),
 * URL and category. The fields are filled from intent extras. The category is chosen in
 * CategoryPickerActivity and comes back through onActivityResult. Done returns all four values
 * with RESULT_OK, turning the category text back into an ID. onStart installs an analytics
 * exception reporter with a custom parser, then sends a screen view with access-date and
 * registration-date dimensions.
 */
package com.beltafen.lookbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.MapBuilder;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.model.LBItemCategory;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBAnalyticsExceptionParser;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TagInfoActivity extends ActionBarActivity {
	/**
	 * Request codes.
	 */
	public final static int REQ_CODE_PICK_CATEGORY = 0;
	
	/**
	 * Tag properties.
	 */
	private EditText m_edtName = null;
	private AutoCompleteTextView m_edtBrand = null;
	private EditText m_edtURL = null;
	/**
	 * A TextView, not an editable field. It shows the category name, and a click opens the picker.
	 */
	private TextView m_edtCategory = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/** Initialize the views. */
		initViews();
		
		/** Pre-populate the views. */
		Intent in = getIntent();
		
		/** Name. */
		String sName = in.getStringExtra(getString(R.string.item_param_name));
		// Only extras that are present overwrite the layout's defaults.
		if (sName != null) {
			m_edtName.setText(sName);
		}
		
		/** Brand. */
		String sBrand = in.getStringExtra(getString(R.string.item_param_brand_name));
		if (sBrand != null) {
			m_edtBrand.setText(sBrand);
		}
		
		/** URL. */
		String sURL = in.getStringExtra(getString(R.string.item_param_url));
		if (sURL != null) {
			m_edtURL.setText(sURL);
		}
		
		/** Category. */
		int nCategoryID = in.getIntExtra(getString(R.string.item_param_category_id), -1);
		// Only positive IDs are looked up; the -1 default or a 0 leaves the field unchanged. The
		// ID is turned into a display name here, and onSave reverses that.
		if (nCategoryID > 0) {
			m_edtCategory.setText(LBItemCategory.getCategory(nCategoryID));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tag_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bConsumed = false;
		
		switch (item.getItemId()) {
	        // Done returns the entered values; other items, including home/up, go to the
	        // framework.
	        case R.id.miTagInfoDone:
	        	onSave();
	        	bConsumed = true;
	        	break;
	        	
	        default:
	        	bConsumed = super.onOptionsItemSelected(item);
	        	break;
		}
		
		return bConsumed;
	}
	
	@Override
    public void onStart() {
    	super.onStart();
    	
    	/** Custom exception parser, on a new reporter only when none is installed yet */
		Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A new reporter wraps the current default handler only when that handler is not already a
		// reporter. This keeps repeated onStart calls from stacking reporters.
		if (!(uncaughtExceptionHandler instanceof ExceptionReporter))
			uncaughtExceptionHandler = new ExceptionReporter(
		    	EasyTracker.getInstance(this),			// Currently used Tracker.
		    	GAServiceManager.getInstance(),			// GoogleAnalyticsServiceManager instance.
		    	Thread.getDefaultUncaughtExceptionHandler(), 	// Current default uncaught exception handler.
		    	this);  								// Context.
		
		/** Use the custom exception parser. */
		if (uncaughtExceptionHandler instanceof ExceptionReporter) {
			ExceptionReporter exceptionReporter = (ExceptionReporter) uncaughtExceptionHandler;
			exceptionReporter.setExceptionParser(new LBAnalyticsExceptionParser());
		}
		
		/** Make it the new default uncaught exception handler. */
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

		/** Set the screen name. */
	    EasyTracker tracker = EasyTracker.getInstance(this);
    	// "&cd" is the screen-name field, so the screen view sent below and later hits on this
    	// tracker carry the edit-item screen name.
    	tracker.set("&cd", getString(R.string.ga_screen_edit_item));
		
		/** Send a screen view. */
		MapBuilder mb = MapBuilder.createAppView();
		
		// One shared formatter keeps both date dimensions in the same format.
		SimpleDateFormat sdf = LookbookApplication.getInstance().getAnalyticsDateFormat();
		
		/** Custom dimension 2 - Access Date. */
		Date now = Calendar.getInstance().getTime();
    	String sNow = sdf.format(now);
    	mb.set(Fields.customDimension(2), sNow);
    		
    	/** Custom dimension 3 - Registration Date. */
    	if (LBSession.getSession().isLoggedIn()) {
			try {
				// If the registration date fails to parse, the "none" value is used, the same
				// value a logged-out user gets.
				Date dateCreatedAt = Utilities.parseDateFromString(LBSession.getSession().getUser().getCreatedAtString());
				mb.set(Fields.customDimension(3), sdf.format(dateCreatedAt));
			} catch (ParseException e) {
				e.printStackTrace();
				mb.set(Fields.customDimension(3), getString(R.string.ga_dimension_value_none));
			}
		} else {
	    	mb.set(Fields.customDimension(3), getString(R.string.ga_dimension_value_none));
		}
    	
	    tracker.send(mb.build());
    }
	
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data) {
		// Non-OK results, such as leaving the picker without choosing, keep the current category.
		if (nResultCode == Activity.RESULT_OK) {
			String sData = null;
			switch (nRequestCode) {
			    case REQ_CODE_PICK_CATEGORY:
		    		// The picker returns the category under the category-ID key as display text,
		    		// the same form onCreate gets from getCategory. The text is shown as it is,
		    		// and onSave maps it back to an ID.
		    		sData = data.getStringExtra(getString(R.string.item_param_category_id));
					if (sData != null) {
						m_edtCategory.setText(sData);
					}
					
					break;
					
				default:
					break;
			}
		}
	}
	
	private void initViews() {
		/** Initialize the window. */
		setContentView(R.layout.tag_info);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		
		if (toolbar != null) {
			toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
			
			String sTitle = getString(R.string.title_add_tag_info);
			SpannableString spanTitle = new SpannableString(sTitle);
			spanTitle.setSpan(new CustomTypefaceSpan("", 
					LookbookApplication.getInstance().getLBTypefaceBold()), 0, 
					sTitle.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			toolbar.setTitle(spanTitle);
			
			setSupportActionBar(toolbar);
			
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			toolbar.setNavigationIcon(R.drawable.action_icon_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		/** Initialize the views. */
		m_edtName = (EditText) findViewById(R.id.edtTagInfoName);
		m_edtBrand = (AutoCompleteTextView) findViewById(R.id.edtTagInfoBrand);
		m_edtURL = (EditText) findViewById(R.id.edtTagInfoURL);
		m_edtCategory = (TextView) findViewById(R.id.edtTagInfoCategory);
		
		/** Set the typeface. */
		m_edtName.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtBrand.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtURL.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		m_edtCategory.setTypeface(LookbookApplication.getInstance().getLBTypeface());
		
		/** Initialize the autocomplete for the brand name. */
		String[] szBrands = getResources().getStringArray(R.array.brands);
		// The adapter only supplies dropdown suggestions; the field still accepts any typed brand.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, szBrands);
		m_edtBrand.setAdapter(arrayAdapter);
		
		/** Set the callback for the category edit text view. */
		m_edtCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPickCategory();
			}
		});
	}
	
	private void onSave() {
		Intent intent = new Intent();
		intent.putExtra(getString(R.string.item_param_name), m_edtName.getText().toString());
		intent.putExtra(getString(R.string.item_param_brand_name), m_edtBrand.getText().toString());
		intent.putExtra(getString(R.string.item_param_url), m_edtURL.getText().toString());
		// The category's display text is converted back to an ID; name, brand and URL are returned
		// as plain text even when empty.
		intent.putExtra(getString(R.string.item_param_category_id), LBItemCategory.getCategoryID(m_edtCategory.getText().toString()));
		
		// The caller reads the results with the same extra keys that onCreate used to prefill the
		// form.
		setResult(Activity.RESULT_OK, intent);
		
		finish();
	}
	
	private void onPickCategory() {
		Intent in = new Intent(this, CategoryPickerActivity.class);
		// The chosen category comes back in onActivityResult under REQ_CODE_PICK_CATEGORY.
		startActivityForResult(in, REQ_CODE_PICK_CATEGORY);
	}
}
