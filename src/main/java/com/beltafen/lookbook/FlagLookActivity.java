/*
 * Shows a checklist of reasons loaded from a string array resource and posts a flag request for
 * the look whose id came in the launching intent. The adapter's constructor fills m_zReasons with
 * one FlagReason per string. Both getView and the checkbox click listener read and write that
 * shared list, so a row's ticked state outlives view recycling. Choosing the flag menu item turns
 * the 1-based index of each ticked reason into a reasons[] query parameter and posts the URL. The
 * response handler either tracks an analytics event, shows a success message and closes the
 * screen, or shows an error message.
 */
package com.beltafen.lookbook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.components.LBTextView;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FlagLookActivity extends ActionBarActivity {

	private ListView m_lvReasons = null;
	private FlagLookAdapter m_adapter = null;
	private String m_sLookID = null;
	
	private ArrayList<FlagReason> m_zReasons;
	
/**
 * The list is created here rather than in onCreate because the adapter built in initViews appends
 * to it, so it must already exist and be empty then.
 */
public FlagLookActivity() {
        
        m_zReasons = new ArrayList<FlagReason>();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		initViews();
		
		Intent dataIntent = getIntent();
		// The look id is only read when the flag request is built, so reading it after initViews
		// is enough.
		m_sLookID = dataIntent.getStringExtra(getString(R.string.look_param_id));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.flag_look, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.miFlagLookFlag:
			onFlag();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initViews() {
		
		setContentView(R.layout.flag_look);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
        	
        	toolbar.setTitleTextAppearance(this, R.style.LBActionBarTitleStyle);
        	
        	String sTitle = getString(R.string.title_flag_look);
	     	SpannableString spanTitle = new SpannableString(sTitle);
	     	spanTitle.setSpan(new CustomTypefaceSpan("", LookbookApplication.getInstance().getLBTypefaceBold()), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                  
	     	toolbar.setTitle(spanTitle);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
            toolbar.setNavigationIcon(R.drawable.action_icon_back);
            
            toolbar.setNavigationOnClickListener(new OnClickListener() {
			    public void onClick(View v) {
			    	finish();
			    }
			});
        }
		
		LBTextView tvFlagLookHeader = (LBTextView) findViewById(R.id.tvFlagLookHeader);
		tvFlagLookHeader.setAsBold();
		
		m_lvReasons = (ListView) findViewById(R.id.lvFlagLookReasons);
		
		// Positions in m_zReasons line up with adapter positions only because the adapter
		// constructor appends one entry per resource string to a list that starts empty.
		m_adapter = new FlagLookAdapter(this, R.layout.flag_look_item, getResources().getStringArray(R.array.flag_look_reasons));
        m_lvReasons.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();
	}
	
	private void onFlag() {
		
		// The resource is a format string filled with the look id. With reasons 0 and 2 ticked,
		// the loop appends "?reasons[]=1&reasons[]=3". If nothing is ticked, the URL goes out with
		// no query string.
		String sURL = getString(R.string.api_flag_look, m_sLookID);
		boolean bReasonFound = false;
		
		for (int nReason = 0; nReason < m_zReasons.size(); nReason++) {

			FlagReason reason = m_zReasons.get(nReason);
			if (reason.isSelected()) {
				
				if (!bReasonFound) {
					
					sURL += "?reasons[]=" + (nReason + 1);
					bReasonFound = true;
				}
				else {
					
					sURL += "&reasons[]=" + (nReason + 1);
				}
			}
		}
		
		// No request params are passed, because the reasons travel in the URL built above.
		LBClient.post(sURL, null, new FlagLookResponseHandler());
	}
		
	private void trackFlagEvent() {
			
        // The event has only a category and an action; label and value are null. Nothing is sent
        // when no tracker instance is returned.
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        if (easyTracker != null) {
        	    
            easyTracker.send(MapBuilder
                .createEvent(Utilities.getStringFromResource(R.string.ga_event_category_flag),
                             Utilities.getStringFromResource(R.string.ga_event_action_look),
                             null,
                             null)
                .build()
            );
        } 
	}

	/**
	 * One row's reason text and whether it is ticked. Its index in m_zReasons, plus one, is the
	 * number sent to the server.
	 */
	private class FlagReason {
		
		private String m_sReason;
		private boolean m_bSelected = false;
		
		public FlagReason(String sReason) {
			
			m_sReason = sReason;
		}
		
		public String getReason() {
			
			return m_sReason;
		}
		
		public boolean isSelected() {
			
			return m_bSelected;
		}
		
		public void setSelected(boolean bSelected) {
			
			m_bSelected = bSelected;
		}
	}
	
	private class FlagLookAdapter extends ArrayAdapter<String> {

	    public FlagLookAdapter(Context context, int resource, String[] objects) {
	        
	    	super(context, resource, objects);
	    	
	    	for (int nReason = 0; nReason < objects.length; nReason++) {
	    		
	    		m_zReasons.add(new FlagReason(objects[nReason]));
	    	}
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	View viewFlagLookItem = convertView;
	    	FlagLookReasonWrapper wrapper = null;

	    	// A row is inflated only when there is no recycled view. Its CheckBox is cached in a
	    	// wrapper stored as the view's tag, so later reuse skips findViewById.
	    	if (viewFlagLookItem == null)
	    	{
	    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		viewFlagLookItem = inflater.inflate(R.layout.flag_look_item, parent,false);
	    		wrapper = new FlagLookReasonWrapper();
	    		
	    		wrapper.cbChecked = (CheckBox) viewFlagLookItem.findViewById(R.id.cbFlagLookItemSelected);
	    		viewFlagLookItem.setTag(wrapper);
	    		 
	    		// The listener is attached once per inflated row and looks up its FlagReason from
	    		// the checkbox tag. Because that tag is reset at each rebind below, a recycled row
	    		// updates the reason it currently shows, not the one it was created for.
	    		wrapper.cbChecked.setOnClickListener(new OnClickListener() {
	    			 
	    			 @Override
	    			 public void onClick(View v) {

	    				 CheckBox cb = (CheckBox) v ;  
	    				 FlagReason reason = (FlagReason) cb.getTag();  
	    		         reason.setSelected(cb.isChecked());
	    		         
	    		         if (reason.isSelected()) {
	    		        	 
	    		        	 cb.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
	    		         }
	    		         else {
	    		        	 
	    		        	 cb.setTypeface(LookbookApplication.getInstance().getLBTypeface());
	    		         }
	    			 }
	    	    });
	    	
	    	}
	    	else {
	    		
	    		wrapper = (FlagLookReasonWrapper) viewFlagLookItem.getTag();
	    	}
	    	
	    	// Every call, fresh or recycled, rebinds checked state, tag, text and typeface from
	    	// the model, so stale state from a previous position never shows.
	    	FlagReason reason = m_zReasons.get(position);
	    	wrapper.cbChecked.setChecked(reason.isSelected());
	    	wrapper.cbChecked.setTag(reason);
	    	wrapper.cbChecked.setText(reason.getReason());
	    	
	    	// Bold marks a ticked reason, matching what the click listener applies when the user
	    	// toggles it.
	    	if (reason.isSelected()) {
	    		 
	    		 wrapper.cbChecked.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
	    	}
	    	else {
	    		 
	    		 wrapper.cbChecked.setTypeface(LookbookApplication.getInstance().getLBTypeface());
	    	}

	        return viewFlagLookItem;
	    }

	    private class FlagLookReasonWrapper	
	    {
	    	CheckBox  cbChecked;
	    }
	}
	
	private class FlagLookResponseHandler extends LBHttpResponseHandler {
		 
        @Override
        public void onSuccess(int nStatusCode, Header[] headers, JSONObject jsonObj) {
            
        	try {
	        	// A body without the status key throws JSONException, which lands in the catch
	        	// below and shows the same error as a false status.
	        	Boolean bStatus = jsonObj.getBoolean(getString(R.string.status_success));
	    		if (bStatus) {
	    			
	    			trackFlagEvent();
	    			
	    			Utilities.displayMsg(getString(R.string.dlg_msg_flag_look_success));
	    			// The screen closes only on success, so after an error the ticked reasons
	    			// remain and the user can flag again.
	    			finish();
	    		}
	    		else {
	    			
	    			Utilities.displayMsg(getString(R.string.error_msg_flag_look));
	    		}
	    	}
        	catch (JSONException e) {
	    		
        		Utilities.displayMsg(getString(R.string.error_msg_flag_look));
				e.printStackTrace();
			}
        }
        
        
        @Override
        public void onFailure(int nStatusCode, Header[] headers, Throwable zThrowable, JSONObject jsonObj) {
        	
        	// A transport or server failure only shows the message; the activity stays open for a
        	// retry.
        	Utilities.displayMsg(getString(R.string.error_msg_flag_look));
        }
    }
}
