/*
 * Lets the user flag a comment, identified by an id intent extra, by ticking one or more reasons
 * from a string-array resource and optionally adding a note. FlagCommentAdapter builds one
 * FlagReason per reason string into m_zReasons, which both the list checkboxes and onFlag read by
 * position. The flag menu item runs onFlag, which puts the selected reasons' 1-based positions and
 * the URL-encoded note into the query string and posts it. FlagCommentResponseHandler checks the
 * success flag in the reply, then sends an analytics event and closes the screen, or shows an
 * error.
 */
package com.beltafen.lookbook;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.components.LBTextView;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FlagCommentActivity extends ActionBarActivity   {
    private ListView m_lvReasons = null;
    private FlagCommentAdapter m_adapter = null;
    private EditText m_edtNote = null;
    private String m_sCommentID = null;
    /**
     * Kept parallel to the adapter's string array: entry i is row i of the list and is reported as
     * reason i+1. Filled by the adapter's constructor, so it only ever grows.
     */
    private ArrayList<FlagReason> m_zReasons = new ArrayList<FlagReason>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // The key name itself comes from a string resource; onFlag formats this id into the API
        // URL.
        m_sCommentID = getIntent().getStringExtra(getString(R.string.comment_key_id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.flag_comment, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        // Handle item selection
        switch(item.getItemId())
        {
            case R.id.miFlagCommentFlag:
                onFlag();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    private void initViews() {
        setContentView(R.layout.flag_comment);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if(toolbar != null)
        {
            toolbar.setTitleTextAppearance(this,R.style.LBActionBarTitleStyle);
            String sTitle = getString(R.string.title_flag_comment);
            SpannableString zSpannableTitle = new SpannableString(sTitle);
            zSpannableTitle.setSpan (new CustomTypefaceSpan ("", LookbookApplication.getInstance().getLBTypefaceBold()), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbar.setTitle(zSpannableTitle);
            setSupportActionBar(toolbar);
            // Up navigation uses the app's own back icon, and tapping it simply finishes this
            // activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.action_icon_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handle the back button
                    FlagCommentActivity.this.finish();
                }
            });
        }

        m_lvReasons = (ListView)findViewById(R.id.lvFlagCommentReasons);
        // Building the adapter also fills m_zReasons, one FlagReason per resource string.
        m_adapter = new FlagCommentAdapter(this, R.layout.flag_comment_item, getResources().getStringArray(R.array.flag_comment_reasons));
        m_lvReasons.setAdapter(m_adapter);
        m_adapter.notifyDataSetChanged();

        m_edtNote = (EditText)findViewById(R.id.edtFlagCommentNote);

        ((LBTextView)findViewById(R.id.tvFlagCommentHeader)).setAsBold();
        ((LBTextView)findViewById(R.id.tvFlagCommentNoteLbl)).setAsBold();
        // The note is a plain EditText, so it is given the app typeface directly.
        m_edtNote.setTypeface(LookbookApplication.getInstance().getLBTypeface());
    }

    private void onFlag() {
        String sURL = getString(R.string.api_flag_comment, m_sCommentID);
        boolean bReasonFound = false;
        // The first selected reason opens the query with '?', and later ones add '&'. For example,
        // if rows 0 and 2 are ticked, the URL gets "?reasons[]=1&reasons[]=3".
        for(int i = 0; i < m_zReasons.size(); i++)
        {
            FlagReason reason = m_zReasons.get(i);
            if(reason.isSelected())
            {
                if(!bReasonFound)
                {
                    sURL += "?reasons[]="+(i+1);
                    bReasonFound = true;
                }
                else
                {
                    sURL += "&reasons[]="+(i+1);
                }
            }
        }
        // At least one reason is required; a note on its own is refused.
        if(!bReasonFound) {
            Utilities.displayMsg(getString(R.string.error_msg_flag_comment_no_reason));
            return;
        }

        String sNote = m_edtNote.getText().toString();
        // The note can safely start with '&' because a reason has already added the '?'. UTF-8
        // form encoding turns "bad words" into "bad+words". If encoding throws, the note is left
        // out and the flag is still sent.
        if(sNote.length() > 0) {
            try {
                sNote = URLEncoder.encode(sNote, "UTF-8");
                sURL += "&comment_flag[note]="+sNote;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
        // There are no body params; the reasons and the note travel only in the URL.
        LBClient.post(sURL, null, new FlagCommentResponseHandler());
    }

    /**
     * Sends a flag/comment event with category and action from resources and no label or value.
     * Nothing is sent if no tracker instance is returned.
     */
    private void trackFlagEvent() {
        // tracker instance
        EasyTracker easyTracker = EasyTracker.getInstance(this);
        if(easyTracker != null) {
            easyTracker.send(MapBuilder.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_flag),  // Event category
                    Utilities.getStringFromResource(R.string.ga_event_action_comment),  // Event action
                    null, null).build()    // Event label and value
            );
        }
    }


    /**************************************
    * RESPONSE HANDLER
    ***************************************/
    private class FlagCommentResponseHandler extends LBHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
            try {
                // The reply must hold a boolean under the status_success key. A missing or
                // non-boolean value throws and gets the same error message as false.
                if(jsonObj.getBoolean(getString(R.string.status_success)))
                {
                    trackFlagEvent();
                    Utilities.displayMsg(getString(R.string.dlg_msg_flag_comment_success));
                    // The screen closes only on success; on false or on failure it stays open so
                    // the user can try again.
                    finish();
                }
                else {
                    Utilities.displayMsg(getString(R.string.error_msg_flag_comment));
                }
            } catch (JSONException e) {
                Utilities.displayMsg(getString(R.string.error_msg_flag_comment));
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) {
            Utilities.displayMsg(getString(R.string.error_msg_flag_comment));
        }
    }

    /**********************************************
    LIST ADAPTER
    ***********************************************/
    private class FlagReason {
        /**
         * Selection lives in this model rather than in the checkbox, because list rows are
         * recycled across positions.
         */
        private boolean m_bSelected = false;
        private String m_sReason;

        public FlagReason(String sReason)
        {
            m_sReason = sReason;
        }

        public String getReason()
        {
            return m_sReason;
        }

        public boolean isSelected() {
            return m_bSelected;
        }

        public void setSelected(boolean bSelected) {
            this.m_bSelected = bSelected;
        }
    }

    /**
     * The item count comes from the String array given to ArrayAdapter, while getView reads the
     * matching FlagReason from m_zReasons.
     */
    private class FlagCommentAdapter extends ArrayAdapter<String> {
        public FlagCommentAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
            for(int i = 0; i < objects.length; i++)
            {
                m_zReasons.add(new FlagReason(objects[i]));
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FlagCommentReasonWrapper wrapper = null;

            // A new row is inflated, its holder cached in the tag and its click listener attached
            // once. Recycled rows reuse all three.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.flag_comment_item, parent, false);
                wrapper = new FlagCommentReasonWrapper();
                wrapper.cbChecked = (CheckBox)convertView.findViewById(R.id.cbFlagCommentItemSelected);
                convertView.setTag(wrapper);
                //set view references
                wrapper.cbChecked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox cb = (CheckBox)v;
                        // The listener finds its model through the checkbox tag. Because the tag
                        // is reset on every bind, a recycled checkbox updates the reason it
                        // currently shows.
                        FlagReason reason = (FlagReason)cb.getTag();
                        reason.setSelected(cb.isChecked());

                        // Ticked reasons are shown in bold and unticked ones in the regular
                        // typeface.
                        if(reason.isSelected())
                            cb.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
                        else
                            cb.setTypeface(LookbookApplication.getInstance().getLBTypeface());
                    }
                });
            }
            else {
                wrapper = (FlagCommentReasonWrapper)convertView.getTag();
            }

            FlagReason reason = m_zReasons.get(position);
            // Check state, tag, text and typeface are all set from the model on each bind, so a
            // recycled row never keeps the previous row's state.
            wrapper.cbChecked.setChecked(reason.isSelected());
            wrapper.cbChecked.setTag(reason);
            wrapper.cbChecked.setText(reason.getReason());
            if(reason.isSelected())
                wrapper.cbChecked.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
            else
                wrapper.cbChecked.setTypeface(LookbookApplication.getInstance().getLBTypeface());

            return convertView;
        }

        /**
         * Caches the checkbox so recycled rows need no findViewById.
         */
        private class FlagCommentReasonWrapper {
            CheckBox cbChecked;
        }
    }
}
