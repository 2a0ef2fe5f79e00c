package com.beltafen.lookbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.RequestParams;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.CommentTab;
import com.beltafen.lookbook.model.LBComment;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the comments on a look or on a user.
 * It consists of a listview of comments, and an edit text with a button for posting a new comment.
 */
public class CommentsFragment extends LBFragment {
    // data members
    private CommentsAdapter m_adapter;
    private MenuItem m_miAddLove = null;
    private ListView m_lvComments = null;
    private RelativeLayout m_lPostCommentBar = null;
    private EditText m_edtBody = null;
    private Button m_btnPost = null;
    /**
     * 1-based page of comments to request next; appended to m_sCommentsURL, and raised by one each
     * time a page of comments arrives.
     */
    private int m_nCommentsPageNumber = 1;
    private boolean m_bAddLove = false;
    private String m_sUserID = null; // set for comments on a user
    private String m_sLookID = null; // set for comments on a look
    private String m_sCommentsURL = null;
    /**
     * Raw JSON of every comment received; outlives the view, so onStart can rebuild the list
     * without refetching.
     */
    private ArrayList<JSONObject> m_zCommentsData = new ArrayList<>();
    /**
     * Cleared by the first empty page; after that, reaching the top no longer requests more.
     */
    private boolean m_bMoreComments = true;
    /**
     * True while the list is flinging; rows get !m_bOnFlingActive as the second setData argument.
     */
    private boolean m_bOnFlingActive = false;
    /**
     * Set when a request starts, so reaching the top again does not fire a second request for the
     * same page.
     */
    private boolean m_bGettingComments = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // put the flag indicating that we are saving the state, to work around a save-state bug
        outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        setTitle(Utilities.getStringFromResource(R.string.title_comments));

        View v = inflater.inflate(R.layout.comments, container, false);
        m_lvComments = (ListView)v.findViewById(R.id.lvCommentList);
        m_lPostCommentBar = (RelativeLayout)v.findViewById(R.id.lCommentLowerActionBar);
        m_edtBody = (EditText)v.findViewById(R.id.edtCommentBody);
        m_btnPost = (Button)v.findViewById(R.id.btnCommentPost);

        m_edtBody.setTypeface(LookbookApplication.getInstance().getLBTypeface());
        m_btnPost.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());

        m_lvComments.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll( AbsListView v, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount) {

            }

            @Override
            public void onScrollStateChanged( AbsListView v, int enScrollState) {
                switch ( enScrollState ) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Idle and touch-scroll both end a fling, so rows get full data again from
                        // here on.
                        m_bOnFlingActive = false;
                        if( isVisible() && !m_bGettingComments ) {

                            // older comments are loaded when the top of the list is reached
                            final int nPos = m_lvComments.getFirstVisiblePosition();

                            // Older comments sit above, so the first row being visible means the
                            // top was reached. Example: on page 1 at row 0, page 2 is requested.
                            if( m_bMoreComments && nPos == 0) {

                                getComments();
                            }
                        }

                        //Force cells to reload on state change to avoid "corrupted" looking cells after quick scroll
                        int start = v.getFirstVisiblePosition();
                        // Rebinds each visible child in place through getView, using its current
                        // view as convertView.
                        for(int i=start, j=v.getLastVisiblePosition();i<=j;i++)
                            v.getAdapter().getView(i, v.getChildAt(i - start), v);

                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        m_bOnFlingActive = true;
                        break;
                }
            }
        });

        m_lvComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View v, int nPos, long id ) {

                if (m_adapter != null) {
                    if (m_adapter.getItem( nPos ) != null) {

                        LBUser user = m_adapter.getItem(nPos).getUser();
                        pushUserFragment(user);
                    }
                }
            }
        });

        m_btnPost.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onPostComment();
            }
        });

        // Starts empty; rows are filled only through addComments, reloadComments or onNewComment.
        m_adapter = new CommentsAdapter(getActivity(), new ArrayList<LBComment>());
        m_lvComments.setAdapter(m_adapter);

        // Posting needs a session, so the input bar is shown only to logged-in users.
        if( !LBSession.getSession().isLoggedIn() ) {
            m_lPostCommentBar.setVisibility( View.GONE );
        }
        else {
            m_lPostCommentBar.setVisibility( View.VISIBLE );
        }

        return v;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {

        super.onCreateOptionsMenu( menu, inflater );

        inflater.inflate(R.menu.comments, menu);

        m_miAddLove = menu.findItem(R.id.miCommentsAddLove);

        // if this fragment was created to comment on a user, hide the love/like button
        if (m_sLookID == null)
            m_miAddLove.setVisible( false );
    }

    /*
    This hook is called whenever an item in your options menu is selected.
    The default implementation simply returns false to have the normal processing happen
    (calling the item's Runnable or sending a message to its Handler as appropriate).
    You can use this method for any items for which you would like to do processing without
    those other facilities.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {

            case R.id.miCommentsAddLove:
                if( m_miAddLove != null ) {
                    // Flips local state and icon only; the value is sent only with the next look
                    // comment.
                    if( m_bAddLove )
                        m_miAddLove.setIcon(R.drawable.action_icon_love);
                    else
                        m_miAddLove.setIcon(R.drawable.action_icon_love_filled);

                    m_bAddLove = !m_bAddLove;
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*
    Called when the Fragment is visible to the user.
    This is generally tied to Activity.onStart of the containing Activity's lifecycle.
     */
    @Override
    public void onStart() {
        super.onStart();

        Utilities.trackScreen( getActivity(), R.string.ga_screen_comments );
        m_listenerVisible.onFragmentVisible(getString(R.string.fragment_comments));

        // set the API URL

        if( m_sUserID != null )
            m_sCommentsURL = String.format(getString(R.string.api_user_comments), m_sUserID);
        else if( m_sLookID != null)
            m_sCommentsURL = String.format(getString(R.string.api_look_comments), m_sLookID);

        // A fresh fragment fetches page 1; a returning one refills its adapter from the kept JSON,
        // without a request.
        if( m_zCommentsData.size() == 0 )
            getComments();
        else
            reloadComments();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /*
    Called when the view previously created by onCreateView has been detached from the fragment.
    The next time the fragment needs to be displayed, a new view will be created.
    This is called after onStop() and before onDestroy(). It is called regardless
    of whether onCreateView(LayoutInflater, ViewGroup, Bundle) returned a non-null view.
    Internally it is called after the view's state has been saved but before it has been removed
    from its parent.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // close the keyboard if it is open

        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();

        if( v != null ) {
            inputManager.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

            m_lvComments = null;
            m_adapter = null;
            m_lPostCommentBar = null;
            m_edtBody = null;
            m_btnPost = null;
        }
    }

    // mutators

    /**
     * @param sUserID for getting comments, null if this is a look comment
     */
    public void setUserID( String sUserID ) {
        m_sUserID = sUserID;
    }

    /**
     * @param sLookID for getting comments, null if this is a user comment
     */
    public void setLookID( String sLookID ) {
        m_sLookID = sLookID;
    }

    private void getComments() {
        // Null when neither setUserID nor setLookID was called before onStart.
        if( m_sCommentsURL == null )
            Utilities.displayMsg("Could not generate comments URL, please notify help@support.example");
        else {
            m_bGettingComments = true;

            // The page number is appended straight to the formatted URL. Example: page 3 appends
            // "3".
            String sURL = m_sCommentsURL + m_nCommentsPageNumber;

            LBClient.get( getActivity(), sURL, null, new GetCommentsResponseHandler() );
        }
    }

    private void addComments( JSONObject jsonObj ) throws JSONException {

        // Throws JSONException when the key is absent; the caller turns that into an error
        // message.
        JSONArray jzComments = jsonObj.getJSONArray(getString(R.string.user_param_comments));

        // An empty page means there is nothing older left to load.
        if (jzComments.length() == 0)
            m_bMoreComments = false;
        else {
            try {

                for (int i = 0; i < jzComments.length(); i++) {
                    JSONObject jsonComment = jzComments.getJSONObject(i).getJSONObject(getString(R.string.comment_key));

                    // Kept even if the conversion below fails, so reloadComments sees the same
                    // input.
                    m_zCommentsData.add(jsonComment);

                    LBComment comment = LBComment.convertFromJSON(jsonComment);
                    if (comment != null)
                        m_adapter.insert(comment, 0);
                }

                m_adapter.notifyDataSetChanged();

                // The first page opens at the newest comment, at the bottom. Later pages keep the
                // old top row in place. Example: after 20 rows are prepended, the old first row is
                // at index 20.
                if (m_nCommentsPageNumber == 1)
                    scrollMyListViewToBottom();
                else
                    m_lvComments.setSelection(jzComments.length());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            m_nCommentsPageNumber++;
            m_bGettingComments = false;
        }
    }

    private void reloadComments() {

        // Same front insertion as addComments, so the stored order comes out the same on screen.
        if (m_zCommentsData.size() > 0) {

            // A start without a new view finds the adapter still filled
            m_adapter.clear();
            for (int i = 0; i < m_zCommentsData.size(); i++) {

                LBComment comment = LBComment.convertFromJSON(m_zCommentsData.get(i));

                if (comment != null)
                    m_adapter.insert(comment, 0);
            }
        }
    }

    public void onPostComment() {

        if( LBSession.getSession().checkLogin( getActivity() ) ) {

            // Only empty text is refused; whitespace-only text is sent.
            String sNewComment = m_edtBody.getText().toString();

            if( sNewComment.length() == 0 ) {

                Utilities.displayMsg("Please enter a comment");

            } else {

                // Cleared before the request, so the text is gone even if the post fails.
                m_edtBody.setText( "" );

                RequestParams rParams = new RequestParams();

                // A user comment sends user id and body; a look comment sends type, id, body and
                // an optional love flag.
                if( m_sUserID != null ) {

                    rParams.put( getString( R.string.post_comment_param_user_id ), m_sUserID);
                    rParams.put( getString( R.string.post_comment_param_body ), sNewComment );

                } else if( m_sLookID != null ) {

                    rParams.put( Utilities.getStringFromResource( R.string.post_comment_param_type ), Utilities.getStringFromResource( R.string.comment_type_look_comment ) );
                    rParams.put( Utilities.getStringFromResource( R.string.post_comment_param_id ), m_sLookID );
                    rParams.put( Utilities.getStringFromResource( R.string.post_comment_param_body ), sNewComment );

                    // The love flag is sent only on look comments, as "1".
                    if( m_bAddLove )
                        rParams.put( Utilities.getStringFromResource( R.string.post_comment_param_love ), String.valueOf(1) );
                }

                LBClient.post( Utilities.getStringFromResource( R.string.api_post_comment ), rParams, new PostCommentResponseHandler() );
            }
        }
    }

    public void onNewComment( JSONObject jsonComment ) {
        // Only acts while shown; a comment arriving after the fragment is hidden is not tracked or
        // shown.
        if (isVisible()) {
            EasyTracker tracker = EasyTracker.getInstance( getActivity() );

            if (tracker != null)
                tracker.send(MapBuilder.createEvent(getString(R.string.ga_event_category_comment), getString(R.string.ga_event_action_comment_look), null, null).build());

            LBComment comment = LBComment.convertFromJSON(jsonComment);

            if (comment != null) {
                // The list and the kept JSON are emptied and page 1 fetched again, so the new
                // comment comes back from the server in order.
                m_adapter.clear();
                m_adapter.notifyDataSetChanged();
                m_zCommentsData.clear();

                m_nCommentsPageNumber = 1;
                m_bMoreComments = true;
                getComments();
            }
        }
    }

    private void pushUserFragment( LBUser user ) {
        UserFragment frag = new UserFragment();
        frag.setUserID( user.getUserID() );
        frag.setUserName( user.getFirstName() );

        // Allowing state loss lets the tap work even after the activity has saved its state.
        getActivity().getSupportFragmentManager().beginTransaction().replace( R.id.lMainContent, frag ).addToBackStack(null).commitAllowingStateLoss();
    }

    private void scrollMyListViewToBottom() {
        m_lvComments.post(new Runnable() {
            @Override
            public void run() {

                // This runs later on the UI thread, by which time onDestroyView may have nulled
                // these fields.
                if( m_lvComments != null && m_adapter != null )
                    m_lvComments.setSelection(m_adapter.getCount() -1);
            }
        });
    }

    // response handlers
    private class GetCommentsResponseHandler extends LBHttpResponseHandler {
        @Override
        public void onSuccess( int statusCode, Header[] headers, JSONObject jsonObj ) {
            m_bGettingComments = false;
            // The response can arrive after the fragment is hidden; then it is dropped, and the
            // same page is asked for again.
            if( isVisible() ) {

                try {
                    addComments( jsonObj );
                } catch (JSONException e) {
                    Utilities.displayMsg( getString(R.string.error_msg_comments) );
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure( int statusCode, Header[] headers, Throwable e, JSONObject jsonObj ) {
            m_bGettingComments = false;
            if (isVisible()) {

                switch( statusCode ) {

                    // 401 ends the session and sends the user straight to login.
                    case HttpStatus.SC_UNAUTHORIZED:

                        LBSession.getSession().logout( false );
                        LBSession.getSession().checkLogin( getActivity() );
                        break;

                    default:

                        Utilities.displayMsg(getString(R.string.error_msg_comments));
                        break;
                }
            }
        }
    }

    private class PostCommentResponseHandler extends LBHttpResponseHandler {
        @Override
        public void onSuccess( int statusCode, Header[] headers, JSONObject jsonObj ) {
            if (isVisible()) {
                try {
                    onNewComment(jsonObj.getJSONObject(getString(R.string.comment_key)));

                } catch (JSONException e) {
                    Utilities.displayMsg(getString(R.string.error_msg_post_comment));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure( int statusCode, Header[] headers, Throwable e, JSONObject jsonObj ) {
            if (isVisible())
                Utilities.displayMsg(getString(R.string.error_msg_post_comment));
        }
    }

    // adapters & wrappers

    /**
     * Comment Adapter.
     * Displays the comments.
     */
    private class CommentsAdapter extends ArrayAdapter<LBComment> {
        public class LBCommentWrapper {
            /**
             * Holder kept in the row's tag, so recycled rows skip findViewById.
             */
            public CommentTab comment = null;
        }

        // data members
        //----------------------
        private LayoutInflater m_inflater = null;

        // constructor
        //----------------------
        public CommentsAdapter( Context context, ArrayList<LBComment> zItems ) {
            super( context, 0, zItems );

            m_inflater = LayoutInflater.from( context );
        }

        // methods
        //----------------------
        @Override
        public View getView( int nPos, View convertView, ViewGroup parent ) {
            LBCommentWrapper wrapper;

            if( convertView == null ) {

                convertView = m_inflater.inflate( R.layout.comments_list_item, parent, false);

                wrapper = new LBCommentWrapper();

                wrapper.comment = (CommentTab)convertView.findViewById(R.id.lComment);

                convertView.setTag(wrapper);

            } else
                wrapper = (LBCommentWrapper)convertView.getTag();

            // Positions outside the data return the view unchanged, keeping its old content.
            if( nPos < getCount() ) {
                LBComment comment = getItem(nPos);

                if( comment != null ) {

                    wrapper.comment.setData( comment, !m_bOnFlingActive );
                    // Not clickable or focusable, so taps reach the list's item click and open the
                    // user.
                    wrapper.comment.setClickable( false );
                    wrapper.comment.setFocusable( false );
                }
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds () {
            return true;
        }
    }
}
