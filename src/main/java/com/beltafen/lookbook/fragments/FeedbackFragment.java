/*
 * Lets a user send feedback text to the server and then leaves the screen. The view holds a body
 * field, plus an e-mail field that is shown only to users who were logged out when the view was
 * built. The options menu's post item calls postFeedback, which checks the body, adds the e-mail
 * if one was typed, and posts it asynchronously. PostFeedbackResponseHandler then shows the
 * server's message, hides the keyboard and pops this fragment off the back stack.
 */
package com.beltafen.lookbook.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.loopj.android.http.RequestParams;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackFragment extends LBFragment {
    private EditText m_edtFeedbackBody = null;
    /**
     * Assigned only in onCreateView when the session is logged out; otherwise it stays null.
     */
    private EditText m_edtFeedbackEmail = null;

    /**
     * Called when a fragment is first attached to its activity.
     * @param activity
     */
    @Override
    public void onAttach( Activity activity ) {
        super.onAttach( activity );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the post item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // put the flag indicating that we are saving the state, to work around a save-state bug
        outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
        super.onSaveInstanceState( outState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View v = inflater.inflate(R.layout.feedback, container, false);
        m_edtFeedbackBody = (EditText)v.findViewById( R.id.edtFeedbackBody );

        // logged-out users can leave an e-mail address with their feedback
        if( !LBSession.getSession().isLoggedIn() ) {
            m_edtFeedbackEmail = (EditText)v.findViewById( R.id.edtFeedbackEmail );
            // The e-mail row is made visible here; in the logged-in case it keeps the visibility
            // the layout gives it.
            v.findViewById( R.id.lFeedbackEmail ).setVisibility( View.VISIBLE );
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu( menu, inflater );

        inflater.inflate(R.menu.feedback, menu);
    }

    /**
     * Called when an options item has been selected.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean bItemSelected = false;

        switch( item.getItemId() ) {

            // Posting only starts the request; returning true marks the item as handled whatever
            // the outcome.
            case R.id.miFeedbackPost:

                postFeedback();

                bItemSelected = true;
                break;

            default:
                bItemSelected = super.onOptionsItemSelected( item );
                break;
        }

        return bItemSelected;
    }

    /**
     * Called when the Fragment is visible to the user.
     * This is generally tied to Activity.onStart of the containing Activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();

        // send google analytics that the screen is visible
        Utilities.trackScreen( getActivity(), R.string.ga_screen_feedback );

        // send msg
        m_listenerVisible.onFragmentVisible( getString(R.string.fragment_feedback) );
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void postFeedback() {

        String sBody = m_edtFeedbackBody.getText().toString();

        // Only a zero-length body is rejected, so text of spaces alone is still sent.
        if( sBody.length() == 0 )
            Utilities.displayMsg( getString( R.string.error_msg_no_feedback ) );
        else {

            if( !LBSession.getSession().isLoggedIn() ) {

                String sEmail = m_edtFeedbackEmail.getText().toString();

                // With e-mail "me" and body "Hi", the message sent is "FROM: me", a blank line,
                // then "Hi"; an empty e-mail field leaves the body unchanged.
                if( sEmail.length() > 0 )
                    sBody = "FROM: " + sEmail + "\n\n" + sBody;
            }

            // post the feedback

            RequestParams rParams = new RequestParams();
            // The category value is the Android category string, a space, then the app version
            // string.
            rParams.put(getString(R.string.feedback_key_category), getString(R.string.feedback_category_android) + " " + getString(R.string.app_version));
            rParams.put(getString(R.string.feedback_key_message), sBody );

            // The call returns at once; the screen stays open until the handler gets a reply.
            LBClient.post( getString(R.string.api_feedback), rParams, new PostFeedbackResponseHandler() );
        }
    }

    //----------------
    // RESPONSE HANDLERS
    //----------------
    private class PostFeedbackResponseHandler extends LBHttpResponseHandler {
        @Override
        public void onSuccess ( int statusCode, Header[] headers, JSONObject jsonObj ) {
            // A reply that arrives while the fragment is not visible is dropped, so nothing is
            // shown and the back stack is not popped.
            if( isVisible() ) {

                try {
                    String sMsg = jsonObj.getString( getString(R.string.response_key_msg));

                    // Any message other than the success text is shown to the user as the server
                    // sent it; the success text is replaced by the app's own thank-you message.
                    if ( !sMsg.equals( getString(R.string.status_success) )) {

                        Utilities.displayMsg( sMsg );

                    } else {

                        Utilities.displayMsg( getString( R.string.user_msg_feedback ) );
                    }

                    // close the keyboard

                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the fragment is popped.
                    imm.hideSoftInputFromWindow(m_edtFeedbackBody.getWindowToken(), 0);

                    FragmentManager fragmentManager = getFragmentManager();
                    // Both outcomes of the message check close the screen and return to the
                    // previous fragment.
                    fragmentManager.popBackStackImmediate();

                } catch (JSONException e) {
                    // A reply without the message key is only logged, so the screen stays open and
                    // the user sees nothing.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure ( int statusCode, Header[] headers, Throwable e, JSONObject jsonObj ) {
            // The typed text is left in place, so the user can post again.
            if( isVisible() )
                Utilities.displayMsg( getString(R.string.error_msg_feedback) );
        }
    }
}
