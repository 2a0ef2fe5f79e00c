/*
 * Shows a paged stream of looks in two views, a list and a grid, held in a view pager, and fetches
 * each page from the server for one of seven list types. Each public getter such as getHotLooks or
 * getStream sets the list type and a base URL, clears the current looks, and then either redraws
 * looks the views still hold or calls getLooks. getLooks adds the selected view's page number and
 * any gender filter to the URL, and it starts no new request while the shared m_bGettingLooks flag
 * shows one pending. The response handlers add the page to the view that asked for it, advance
 * that view's page counter and release the flag. They drop responses made stale by clearLooks and
 * responses that arrive while the fragment is hidden. Lifecycle hooks install a custom toolbar in
 * the action bar and report screens, view toggles and page requests to analytics.
 */
package com.beltafen.lookbook.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.loopj.android.http.TextHttpResponseHandler;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.LBStreamsToolbar;
import com.beltafen.lookbook.components.LooksViewTypeAdapter;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A caller picks what to show by calling setUserID, setCollection or setStream where needed, then
 * setListType or one of the getter methods. onStart repeats that getter call itself whenever the
 * selected view is empty.
 */
public class LooksHandlerFragment extends LBFragment {
    // Stream types
    public static final int LOOKS_HOT = 0;
    /**
     * Values are stored in m_nListType, and every switch in this class branches on them. Any other
     * value, including the initial -1, matches no case and leaves titles, URLs and analytics
     * unset.
     */
    public static final int LOOKS_NEW = 1;
    public static final int LOOKS_TOP = 2;
    public static final int LOOKS_USER_LOOKS = 3;
    public static final int LOOKS_FEED = 4;
    public static final int LOOKS_COLLECTION = 5;
    public static final int LOOKS_STREAM = 6;

    // Looks views
    public static final int VIEW_LIST = 0;
    /**
     * These values double as adapter positions, because onCreateView adds the list fragment first
     * and the grid fragment second.
     */
    public static final int VIEW_GRID = 1;

    /**
     * Callers register through setOnNotificationReceivedListener, and
     * notifyListenersNotificationReceived invokes the listener.
     */
    public static interface OnNotificationReceivedListener {
        public void onNotificationReceived();
    }

    /**
     * A new toolbar is created on every onCreateView, and onStart installs it as the action bar's
     * custom view.
     */
    private LBStreamsToolbar m_vStreamsToolbar = null;
    /**
     * Set in onCreateOptionsMenu and cleared in onDestroyView. Code that swaps the toggle icon
     * checks it for null first.
     */
    private MenuItem m_miViewToggle = null;
    private ViewPager m_vpLookViews = null;
    /**
     * Nulled in onDestroyView. Every use checks for null, so a response that arrives without a
     * view skips the progress bar.
     */
    private ProgressBar m_progGettingLooks = null;
    /**
     * Survives view destruction, so a recreated view reuses the same list and grid fragments and
     * the looks they hold.
     */
    private LooksViewTypeAdapter m_adapterLookViews = null;
    /**
     * -1 until setListType runs, which means no list type is chosen yet.
     */
    private int m_nListType = -1;
    /**
     * Kept in step with the pager by onPageSelected. getSelectedFragment uses it to choose whose
     * data and page counter getLooks works with.
     */
    private int m_nSelectedViewIndex = VIEW_LIST;
    /**
     * Base request URL without the page number. getLooks appends the page, giving for example
     * m_sURL + "2". For streams it already ends in "?page=".
     */
    private String m_sURL = null;
    /**
     * Also holds the collection ID when set through setCollection, since getCollectionsList
     * formats this field into its URL.
     */
    private String m_sUserID = null;
    private String m_sStream = null;
    /**
     * Used only as the toolbar title for the collection list type.
     */
    private String m_sCollectionName = null;
    /**
     * Filled from the gender filter option array. The dialog's click listener indexes it by the
     * tapped position.
     */
    private String[] m_szOptions = null;
    /**
     * Single-request gate. getLooks returns at once while it is true. Handlers clear it when a
     * current response finishes, and clearLooks clears it so a new list can start without waiting.
     */
    private boolean m_bGettingLooks = false;
    private boolean m_bRequestCancelled = false;
    // Counts clearLooks() calls; a response to a request made before the last one is dropped
    private int m_nLooksCleared = 0;
    private OnNotificationReceivedListener m_listenerNotificationReceived = null;

    /**
     * Get looks response handler
     */
    private class GetLooksResponseHandler extends LBHttpResponseHandler {
        // The view that made the request, whose page counter it used
        private final int m_nViewIndex = m_nSelectedViewIndex;
        /**
         * Field initializers run when the handler is constructed, inside getLooks, so both values
         * are snapshots taken at request time. For example, with the counter at 4 the handler
         * keeps 4; a later clearLooks raises the field to 5, and this response returns without
         * touching anything.
         */
        private final int m_nCleared = m_nLooksCleared;

        /**
         * On get looks success
         *
         * @param statusCode The status code of the response
         * @param jsonObj    An object representing the json data
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
            // A response for looks cleared since the request is dropped; the flag belongs to the
            // request made after the clear.
            if (m_nCleared != m_nLooksCleared)
                return;

            // Responses that arrive after the fragment is hidden are dropped before any view is
            // touched; the page was not counted, so it is asked for again later.
            if (!isVisible()) {
                // The flag must still be released here, otherwise every later getLooks call would
                // return at once.
                m_bGettingLooks = false;
                return;
            }

            // When set, this response is discarded once and the flag reset for the next one.
            // Unlike the other early returns, this one leaves m_bGettingLooks as it is.
            if (m_bRequestCancelled) {
                m_bRequestCancelled = false;
                return;
            }

            // INVISIBLE keeps the bar's layout space, whereas the collection handler uses GONE.
            if ((m_progGettingLooks != null) && (m_progGettingLooks.isShown())) {
                m_progGettingLooks.setVisibility(View.INVISIBLE);
            }

            // Looks are added to the view that made the request, even if the user has switched
            // views since, and only then is its page counted.
            try {
                // The array is read under the looks_key resource string. If that key is missing,
                // the JSONException skips the page increment, so the same page number is requested
                // next time.
                m_adapterLookViews.getItem(m_nViewIndex)
                                  .addLooks(jsonObj.getJSONArray(getString(R.string.looks_key)));
                m_adapterLookViews.getItem(m_nViewIndex).incrementPageNumber();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                // Runs whether or not parsing failed, so a malformed page never leaves the gate
                // closed.
                m_bGettingLooks = false;
            }

            // A view switched to while this page was on its way could not ask for its own
            if ((m_nViewIndex != m_nSelectedViewIndex) && (getSelectedFragment().getData().size() == 0)) {
                // At this point the flag is clear and getSelectedFragment points at the new view,
                // so this request uses the new view's own page counter, normally page 1.
                getLooks();
            }
        }

        /**
         * On get looks failure
         *
         * @param statusCode The status code of the response
         * @param e          The throwable
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) {
            // Stale failures are ignored so they cannot show an error or clear the flag for a
            // newer request.
            if (m_nCleared != m_nLooksCleared)
                return;

            // No error message is shown for a hidden fragment, but the gate is still released.
            if (!isVisible()) {
                m_bGettingLooks = false;
                return;
            }

            if ((m_progGettingLooks != null) && (m_progGettingLooks.isShown())) {
                m_progGettingLooks.setVisibility(View.INVISIBLE);
            }

            // Cleared before any error handling, so the next scroll to the list end retries the
            // same page, because the counter was never advanced.
            m_bGettingLooks = false;

            switch (statusCode) {
                // A 401 means the session is no longer accepted. The session is logged out and
                // checkLogin is handed the activity, so the login check runs against it.
                case HttpStatus.SC_UNAUTHORIZED: { // If session is expired
                    LBSession.getSession()
                             .logout(false);
                    LBSession.getSession()
                             .checkLogin(getActivity());
                } break;

                default:
                    // Both socket-read and connect timeouts get the timeout message. Any other
                    // failure, including a non-401 status, gets the general looks error.
                    if ((e instanceof SocketTimeoutException) || (e instanceof ConnectTimeoutException)) {
                        Utilities.displayMsg(getString(R.string.error_msg_looks_timeout));
                    }
                    else {
                        Utilities.displayMsg(getString(R.string.error_msg_looks));
                    }
                break;
            }
        }
    }

    /**
     * Get collection looks response handler; the response is a plain json array of looks.
     */
    private class GetCollectionLooksResponseHandler extends TextHttpResponseHandler {
        // The view that made the request, whose page counter it used
        private final int m_nViewIndex = m_nSelectedViewIndex;
        /**
         * Same request-time snapshots as GetLooksResponseHandler, compared with the live fields
         * when the response arrives.
         */
        private final int m_nCleared = m_nLooksCleared;

        /**
         * On get looks success
         *
         * @param statusCode The status code of the response
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, String sResponse) {
            // A response for looks cleared since the request is dropped
            if (m_nCleared != m_nLooksCleared)
                return;

            // Responses for a hidden fragment are ignored; the page is asked for again later.
            if (!isVisible()) {
                // Clearing the flag lets the page be requested again when the fragment next needs
                // it.
                m_bGettingLooks = false;
                return;
            }

            if ((m_progGettingLooks != null) && (m_progGettingLooks.isShown())) {
                // Uses GONE, so the bar also stops taking layout space.
                m_progGettingLooks.setVisibility(View.GONE);
            }

            try {
                // The whole body is parsed as a top-level JSON array rather than an object with a
                // looks key. A body that is not an array throws, and the page counter stays where
                // it was.
                m_adapterLookViews.getItem(m_nViewIndex)
                                  .addLooks(new JSONArray(sResponse));
                m_adapterLookViews.getItem(m_nViewIndex).incrementPageNumber();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            finally {
                // Released even when parsing fails, so later list-end events can retry.
                m_bGettingLooks = false;
            }

            // If the user switched views during the request, the switched-to view's own fetch was
            // refused by the gate. Its first page is fetched now if it is still empty.
            if ((m_nViewIndex != m_nSelectedViewIndex) && (getSelectedFragment().getData().size() == 0)) {
                getLooks();
            }
        }

        /**
         * On get looks failure
         *
         * @param statusCode The status code of the response
         * @param e          The throwable
         */
        @Override
        public void onFailure(int statusCode, Header[] headers, String sResponse, Throwable e) {
            // Stale failures belong to looks already cleared and must not touch the current
            // request's flag or show a message.
            if (m_nCleared != m_nLooksCleared)
                return;

            // Hidden fragment: the flag is released and the failure is dropped silently.
            if (!isVisible()) {
                m_bGettingLooks = false;
                return;
            }

            if ((m_progGettingLooks != null) && (m_progGettingLooks.isShown())) {
                m_progGettingLooks.setVisibility(View.GONE);
            }

            // Released before the message so a retry is possible right away.
            m_bGettingLooks = false;

            // Unlike the other handler, this one has no 401 branch: every failure, whatever its
            // status, only shows a message.
            if ((e instanceof SocketTimeoutException) || (e instanceof ConnectTimeoutException)) {
                Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_looks_timeout));
            }
            else {
                Utilities.displayMsg(Utilities.getStringFromResource(R.string.error_msg_looks));
            }
        }

        /**
         * Left empty so that upload or download progress is ignored.
         */
        @Override
        public void onProgress(int bytesWritten, int totalSize) {
        }
    }

    /*********************************************************************************************
     * On Create
     ********************************************************************************************/

    /**
     * On create
     *
     * @param savedInstanceState A bundle containing the activity's previous state, null if none exists
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true); // Indicate that this fragment has options menus
    }

    /*********************************************************************************************
     * On Create View
     ********************************************************************************************/

    /**
     * On create view
     *
     * @param inflater           The inflater
     * @param container          The view group in the fragment container
     * @param savedInstanceState The saved instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The toolbar must exist before the list-type switch below sets its title, and before
        // onStart installs it.
        m_vStreamsToolbar = new LBStreamsToolbar(getActivity());

        View v = inflater.inflate(R.layout.looks_handler, container, false);

        // Get a handle of our controls
        m_vpLookViews = (ViewPager)v.findViewById(R.id.vpLooksViewsContainer);

        // If no data exists yet
        if ((m_adapterLookViews == null) || (m_adapterLookViews.getCount() == 0)) {
            // Built only on the first creation or when the old adapter holds no fragments, so
            // recreating the view keeps loaded looks. Child fragment manager ties the pages to
            // this fragment's lifecycle.
            m_adapterLookViews = new LooksViewTypeAdapter(this.getChildFragmentManager()); // Create an adapter

            // Add looks list fragment
            LooksListFragment fragList = new LooksListFragment();
            // Reaching the end of either view asks for the next page. The gate inside getLooks
            // turns repeated end events into a single request.
            fragList.setOnListEndListener(new LooksViewFragment.OnListEndListener() {
                @Override
                public void onListEnd() {
                    getLooks();
                }
            });
            // Must be added first so its position equals VIEW_LIST.
            m_adapterLookViews.addItem(fragList);

            // Add looks grid fragment
            LooksGridFragment fragGrid = new LooksGridFragment();
            fragGrid.setOnListEndListener(new LooksViewFragment.OnListEndListener() {
                @Override
                public void onListEnd() {
                    getLooks();
                }
            });
            // Added second so its position equals VIEW_GRID.
            m_adapterLookViews.addItem(fragGrid);

            m_adapterLookViews.notifyDataSetChanged();
        }

        m_vpLookViews.setAdapter(m_adapterLookViews);
        // Fires both for swipes and for setCurrentItem calls from the toggle menu item.
        m_vpLookViews.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int nPos, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int nPage) {
                // Only a real change updates the index and may fetch. If the gate is closed, the
                // fetch is refused here, and the running handler fetches for this view once it
                // finishes.
                if (m_nSelectedViewIndex != nPage) {
                    m_nSelectedViewIndex = nPage;

                    // If no looks exists
                    if ((getSelectedFragment().getData() == null) || (getSelectedFragment().getData()
                                                                                           .size() == 0)) {
                        getLooks();
                    }
                }

                // The icon shows the view the toggle would switch to: grid icon while the list is
                // shown, list icon while the grid is shown.
                if (m_miViewToggle != null) {
                    String sEventType = "";

                    if (nPage == VIEW_LIST) {
                        m_miViewToggle.setIcon(R.drawable.action_icon_grid_view);
                        sEventType = Utilities.getStringFromResource(R.string.ga_event_action_toggle_view_list);
                    }
                    else if (nPage == VIEW_GRID) {
                        m_miViewToggle.setIcon(R.drawable.action_icon_list_view_small);
                        sEventType = Utilities.getStringFromResource(R.string.ga_event_action_toggle_view_grid);
                    }

                    EasyTracker tracker = EasyTracker.getInstance(getActivity());

                    // An event is sent only when the page matched one of the two view indices,
                    // since otherwise sEventType stays empty.
                    if ((tracker != null) && (sEventType.length() > 0)) {
                        tracker.send(MapBuilder.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_toggle_view),
                                                            sEventType,
                                                            null,
                                                            null)
                                               .build());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int nState) {}
        });

        m_progGettingLooks = (ProgressBar)v.findViewById(R.id.vLooksProgress);

        // Titles depend on state set before the view is created: the collection name or stream
        // name must already be stored. The three fixed streams and the custom stream keep their
        // drop-down; user looks, feed and collection hide it.
        switch (m_nListType) {
            case LOOKS_HOT:
                m_vStreamsToolbar.setTitle(Utilities.getStringFromResource(R.string.lbl_hot_stream));
            break;

            case LOOKS_NEW:
                m_vStreamsToolbar.setTitle(Utilities.getStringFromResource(R.string.lbl_new_stream));
            break;

            case LOOKS_TOP:
                m_vStreamsToolbar.setTitle(Utilities.getStringFromResource(R.string.lbl_top_stream));
            break;

            case LOOKS_USER_LOOKS:
                m_vStreamsToolbar.setTitle(Utilities.getStringFromResource(R.string.title_user_looks));
                m_vStreamsToolbar.hideDropDown();
            break;

            case LOOKS_FEED:
                m_vStreamsToolbar.setTitle(Utilities.getStringFromResource(R.string.title_feed));
                m_vStreamsToolbar.hideDropDown();
            break;

            case LOOKS_COLLECTION:
                m_vStreamsToolbar.setTitle(m_sCollectionName);
                m_vStreamsToolbar.hideDropDown();
            break;

            case LOOKS_STREAM:
                m_vStreamsToolbar.setTitle(m_sStream);

                // Get gender filter options
                m_szOptions = LookbookApplication.getInstance()
                                                 .getResources()
                                                 .getStringArray(R.array.gender_filter_options);
            break;
        }

        return v;
    }

    /*********************************************************************************************
     * On Create Options Menu
     ********************************************************************************************/

    /**
     * On create options menu
     *
     * @param menu     The main menu bar
     * @param inflater The inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.main_looks, menu);

        // The icon is set here as well as in onPageSelected, because the menu can be created after
        // the pager has already settled on a page.
        m_miViewToggle = menu.findItem(R.id.miMainLooksToggleView);

        if (m_miViewToggle != null) {
            // Same mapping as onPageSelected: the list view shows the grid icon and the grid view
            // shows the list icon.
            if (m_nSelectedViewIndex == VIEW_LIST) {
                m_miViewToggle.setIcon(R.drawable.action_icon_grid_view);
            }
            else if (m_nSelectedViewIndex == VIEW_GRID) {
                m_miViewToggle.setIcon(R.drawable.action_icon_list_view_small);
            }
        }

        // Hide filter gender option for feed, user looks and collections
        if ((m_nListType == LOOKS_FEED) || (m_nListType == LOOKS_USER_LOOKS)
                || (m_nListType == LOOKS_COLLECTION)) {
            // These three list types never send a gender filter in getLooks, so offering the
            // option would have no effect.
            menu.findItem(R.id.miMainLooksFilterGender)
                .setVisible(false);
        }
    }

    /*********************************************************************************************
     * On Options Item Selected
     ********************************************************************************************/

    /**
     * On option item selected
     *
     * @param item The menu item that was selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two items handled here report themselves consumed without asking the base
        // class.
        boolean bResult = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.miMainLooksFilterGender:
                onFilterGender();
            break;

            case R.id.miMainLooksToggleView:
                String sEventType = "";

                // setCurrentItem also triggers onPageSelected, which updates m_nSelectedViewIndex
                // and fetches if the target view is empty.
                if (m_nSelectedViewIndex == VIEW_LIST) {
                    m_vpLookViews.setCurrentItem(VIEW_GRID);
                    item.setIcon(R.drawable.action_icon_list_view_small);

                    sEventType = Utilities.getStringFromResource(R.string.ga_event_action_toggle_view_grid);
                }
                else if (m_nSelectedViewIndex == VIEW_GRID) {
                    m_vpLookViews.setCurrentItem(VIEW_LIST);
                    item.setIcon(R.drawable.action_icon_grid_view);

                    sEventType = Utilities.getStringFromResource(R.string.ga_event_action_toggle_view_list);
                }

                EasyTracker tracker = EasyTracker.getInstance(getActivity());

                if ((tracker != null) && (sEventType.length() > 0)) {
                    tracker.send(MapBuilder.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_toggle_view),
                                                        sEventType,
                                                        null,
                                                        null)
                                           .build());
                }
            break;

            default:
                // Unhandled items go to the base implementation, whose return value is passed
                // back.
                bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

    /*********************************************************************************************
     * On Start
     ********************************************************************************************/

    /**
     * On start
     */
    @Override
    public void onStart() {
        super.onStart(); // Call base implementation

        // Assumes the host activity is an ActionBarActivity. The cast fails for any other
        // activity.
        ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar(); // Get reference to the action bar

        // Title display is left out so the custom toolbar replaces the action bar title. onStop
        // puts the title back.
        actionBar.setDisplayOptions((ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME));
        actionBar.setCustomView(m_vStreamsToolbar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Start google analytics
        EasyTracker.getInstance(getActivity()).activityStart(getActivity());

        // Notify listeners that we're visible
        m_listenerVisible.onFragmentVisible(getString(R.string.fragment_looks_list));

        // Pull data that we may had already loaded
        LooksViewFragment fragWrapper = m_adapterLookViews.getItem(m_nSelectedViewIndex);
        ArrayList<JSONObject> zData = fragWrapper.getData();

        // An empty selected view re-runs the getter for the current list type, which fetches and
        // tracks the screen itself, so each case returns. An unset list type falls through to
        // reloadLooks.
        if ((zData == null) || (zData.size() == 0)) {
            // Load looks for the current list type
            switch (m_nListType) {
                case LOOKS_HOT:
                    getHotLooks();
                return;

                case LOOKS_NEW:
                    getNewLooks();
                return;

                case LOOKS_TOP:
                    getTopLooks();
                return;

                case LOOKS_USER_LOOKS:
                    getUserLooks();
                return;

                case LOOKS_FEED:
                    // The feed reports a second visibility name in addition to the generic
                    // looks-list one sent above.
                    m_listenerVisible.onFragmentVisible(Utilities.getStringFromResource(R.string.fragment_feed));
                    getUserFeed();
                return;

                case LOOKS_COLLECTION:
                    getCollectionsList();
                return;

                case LOOKS_STREAM:
                    getStream();
                return;
            }
        }

        // Otherwise reload pulled data
        if (reloadLooks()) {
            trackScreen();
        }
    }

    /*********************************************************************************************
     * On Stop
     ********************************************************************************************/

    /**
     * On stop fragment
     */
    @Override
    public void onStop() {
        super.onStop(); // Call base implementation

        // Undo all single line drop down actionbar customizations
        ((ActionBarActivity)getActivity()).getSupportActionBar()
                                          .setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
    }

    /*********************************************************************************************
     * On Destroy View
     ********************************************************************************************/

    /**
     * On destroy view
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView(); // Call base destroy view implementation

        // Handlers check these for null, so responses that arrive after the view is gone do not
        // touch freed views. The adapter is kept on purpose.
        m_progGettingLooks = null;
        m_miViewToggle = null;
    }

    /*********************************************************************************************
     * On Save Instance State
     ********************************************************************************************/

    /**
     * On save instance state
     *
     * @param outState The bundle to save state into
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Put a placeholder value into the bundle so it is never empty
        outState.putString(getString(R.string.save_state_bug_fix_key), Utilities.getStringFromResource(R.string.save_state_bug_fix_val));

        // The placeholder is written before the base call, so it is in the bundle when the base
        // class saves its own state.
        super.onSaveInstanceState(outState);
    }

    /*********************************************************************************************
     * Set Methods
     ********************************************************************************************/

    /**
     * Sets the list type to use
     *
     * @param nListType The list type value to set
     */
    public void setListType(int nListType) {
        // The analytics screen name derived below goes only to the list view. The grid fragment
        // receives nothing.
        m_nListType = nListType;

        String sScreen = "";

        switch (m_nListType) {
            case LOOKS_HOT:
                sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_hot);
            break;

            case LOOKS_NEW:
                sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_new);
            break;

            case LOOKS_TOP:
                sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_top);
            break;

            case LOOKS_USER_LOOKS:
                sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_user_looks);
            break;

            case LOOKS_FEED:
                sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_feed);
            break;

            case LOOKS_COLLECTION:
                sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_user_collection);
            break;

            case LOOKS_STREAM:
                // Matches the stream name case-insensitively against the known stream resources.
                // An unknown stream leaves sScreen empty. m_sStream must not be null here;
                // getStream checks this before calling.
                if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_street))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_street);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_casual))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_casual);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_bohemian))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_bohemian);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_minimal))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_minimal);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_chic))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_chic);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_edgy))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_edgy);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_artistic))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_artistic);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_grunge))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_grunge);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_sporty))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_sporty);
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_elegant))) {
                    sScreen = Utilities.getStringFromResource(R.string.ga_event_action_hype_elegant);
                }
            break;
        }

        // Pass screen on to list views
        if (m_adapterLookViews != null) {
            // Does nothing before onCreateView has built the adapter, so a list type set that
            // early passes no screen name to the views.
            for (int i = 0; i < m_adapterLookViews.getCount(); i++) {
                LooksViewFragment frag = m_adapterLookViews.getItem(i);

                if (frag instanceof LooksListFragment) {
                    ((LooksListFragment)frag).setScreen(sScreen);
                }
            }
        }
    }

    public void setUserID(String sUserID) {
        // Must be set before getUserLooks, which returns without doing anything when the ID is
        // null or empty.
        m_sUserID = sUserID;
    }

    public void setCollection(String sCollectionID, String sCollectionName) {
        // The collection ID is stored in the user ID field because getCollectionsList formats
        // m_sUserID into the collections URL.
        m_sUserID = sCollectionID;
        m_sCollectionName = sCollectionName;
    }

    public void setStream(String sStream) {
        m_sStream = sStream;
    }

    /*********************************************************************************************
     * Get Methods
     ********************************************************************************************/

    /**
     * Get hot looks
     */
    public void getHotLooks() {
        // Setting the type first makes trackScreen report the hot screen. trackScreen does nothing
        // while the fragment is not visible.
        setListType(LOOKS_HOT);
        trackScreen();

        m_sURL = Utilities.getStringFromResource(R.string.api_looks_hot);

        // clearLooks must come before any fetch: it invalidates in-flight responses for the
        // previous list and reopens the gate for getLooks.
        clearLooks();

        // If hot looks were not already loaded
        if (!reloadLooks()) {
            getLooks();
        }
    }

    /**
     * Get new looks
     */
    public void getNewLooks() {
        setListType(LOOKS_NEW);
        trackScreen();

        m_sURL = Utilities.getStringFromResource(R.string.api_looks_new);

        clearLooks();

        // If new looks were not already loaded
        if (!reloadLooks()) {
            getLooks();
        }
    }

    /**
     * Get top looks
     */
    public void getTopLooks() {
        setListType(LOOKS_TOP);
        trackScreen();

        m_sURL = Utilities.getStringFromResource(R.string.api_looks_top);

        clearLooks();

        // If top looks were not already loaded
        if (!reloadLooks()) {
            getLooks();
        }
    }

    /**
     * Get looks by user id
     */
    public void getUserLooks() {
        // Without an ID, nothing changes: type, URL and current looks are all kept.
        if ((m_sUserID == null) || (m_sUserID.length() <= 0))
            return;

        setListType(LOOKS_USER_LOOKS);
        trackScreen();

        // The user ID is substituted into the format string from resources to form the base URL,
        // and getLooks appends the page number.
        m_sURL = String.format(Utilities.getStringFromResource(R.string.api_user_looks), m_sUserID);

        clearLooks();

        // If user looks were not already downloaded
        if (!reloadLooks()) {
            getLooks();
        }
    }

    /**
     * Get user feed looks
     */
    public void getUserFeed() {
        // The feed takes no parameters, so unlike user looks and collections it has no guard.
        setListType(LOOKS_FEED);
        trackScreen();

        m_sURL = Utilities.getStringFromResource(R.string.api_looks_user_feed);

        clearLooks();

        // If user feed was not already downloaded
        if (!reloadLooks()) {
            getLooks();
        }
    }

    /**
     * Get user collections list
     */
    public void getCollectionsList() {
        // The collection ID is expected in m_sUserID, as set by setCollection.
        if ((m_sUserID == null) || (m_sUserID.length() <= 0))
            return;

        setListType(LOOKS_COLLECTION);
        trackScreen();

        // This URL is later sent through GetCollectionLooksResponseHandler, because getLooks picks
        // the handler from the collection list type.
        m_sURL = String.format(Utilities.getStringFromResource(R.string.api_collections_looks), m_sUserID);

        clearLooks();

        // If collection looks were not already downloaded
        if (!reloadLooks()) {
            getLooks();
        }
    }

    /**
     * Get looks of the current stream
     */
    public void getStream() {
        // A missing or empty stream name leaves all state unchanged, which also keeps the stream
        // comparisons in setListType and trackScreen from running on null.
        if ((m_sStream == null) || (m_sStream.length() <= 0))
            return;

        setListType(LOOKS_STREAM);
        trackScreen();

        // Locale.US keeps the lowercase path independent of the device language. The base ends in
        // "?page=", so getLooks must join any extra parameter with "&".
        m_sURL = Utilities.getStringFromResource(R.string.api_streams) + m_sStream.toLowerCase(Locale.US) + "?page=";

        clearLooks();

        // If stream looks were not already loaded
        if (!reloadLooks()) {
            getLooks();
        }
    }

    /**
     * Get looks
     */
    public void getLooks() {
        // Only one page request is allowed at a time. List-end events and page switches made while
        // a request is pending are ignored.
        if (m_bGettingLooks) // If we're already retrieving looks
            return;

        // Reported before the request, so the event label is the page number about to be
        // requested.
        trackPageNumber();

        m_bGettingLooks = true;

        // The selected view's counter advances only on a successful response. For example, if page
        // 3 fails, the next call asks for page 3 again.
        final int nPageNumber = getSelectedFragment().getPageNumber();

        // On the first page, show the progress bar
        if ((nPageNumber == 1) && (m_progGettingLooks != null)) {
            m_progGettingLooks.setVisibility(View.VISIBLE);
        }

        // For example, with a stream base and page 2 the URL ends in "?page=2", and a filter value
        // f gives "?page=2&f".
        String sURL = m_sURL + nPageNumber;

        // The counter is advanced by the response handlers once the page has been added, so a
        // page that fails or is dropped is asked for again.

        // If looks should be tagged by gender
        if (m_nListType == LOOKS_STREAM) {
            // The stored preference equal to the null_string resource means no filter. Any other
            // value is appended as a query parameter.
            String sGenderFilter = Utilities.getStringFromSharedPrefs(getString(R.string.gender_filter_key));

            if (!sGenderFilter.equals(getString(R.string.null_string))) {
                sURL = sURL + "&" + sGenderFilter;
            }

            // If user feed or collection is being viewed, filters should not be applied
        }
        else if ((m_nListType != LOOKS_FEED) && (m_nListType != LOOKS_COLLECTION)) {
            String sGenderFilter = Utilities.getStringFromSharedPrefs(getString(R.string.gender_filter_key));

            if (!sGenderFilter.equals(getString(R.string.null_string))) {
                // The base URLs of the fixed streams and of user looks carry no query, so the
                // filter opens one with "?". For example, m_sURL + "1?f".
                sURL = sURL + "?" + sGenderFilter;
            }
        }

        // If collection is being viewed
        if (m_nListType == LOOKS_COLLECTION) {
            // Collection responses are plain JSON arrays and need the text handler. Every other
            // list type returns an object parsed by the JSON handler.
            LBClient.get(getActivity(), sURL, null, new GetCollectionLooksResponseHandler());
        }
        else {
            LBClient.get(getActivity(), sURL, null, new GetLooksResponseHandler());
        }
    }

    /*********************************************************************************************
     * Miscellaneous Methods
     ********************************************************************************************/

    /**
     * Reloads looks in every view fragment that already has looks
     *
     * @return TRUE if looks were reloaded for the selected view, FALSE otherwise
     */
    private boolean reloadLooks() {
        // Before onCreateView there are no views to redraw, so the caller treats this as nothing
        // reloaded and fetches.
        if (m_adapterLookViews == null)
            return false;

        boolean bSelectedReloaded = false;

        // Reload looks from all fragments unless they have no looks
        for (int i = 0; i < m_adapterLookViews.getCount(); i++) {
            LooksViewFragment fragWrapper = m_adapterLookViews.getItem(i);
            ArrayList<JSONObject> zData = fragWrapper.getData();

            // Empty or null views are skipped. They are filled by a fetch, not by a reload.
            if ((zData != null) && (zData.size() > 0)) {
                fragWrapper.reloadLooks();

                // Only the selected view's reload counts toward the result, so a grid with data
                // while the list is shown still returns false.
                if (i == m_nSelectedViewIndex) {
                    bSelectedReloaded = true;
                }
            }
        }

        return bSelectedReloaded;
    }

    /**
     * Clear looks data
     */
    public void clearLooksData() {
        // Calls each view's clearLooksData, unlike clearLooks below which calls each view's
        // clearLooks. onFilterGender calls both, this one first.
        if (m_adapterLookViews == null)
            return;

        for (int i = 0; i < m_adapterLookViews.getCount(); i++) {
            final LooksViewFragment frag = m_adapterLookViews.getItem(i);

            if (frag != null) {
                frag.clearLooksData();
            }
        }
    }

    /**
     * Clear looks
     */
    public void clearLooks() {
        // A request still running is for the looks being cleared; its response is ignored
        m_nLooksCleared++;
        // The gate is reopened at once so the caller's next getLooks is not refused by a request
        // made for the old list, whose response the counter now discards.
        m_bGettingLooks = false;

        // The counter and flag are updated even without an adapter, so requests made before the
        // view existed still go stale.
        if (m_adapterLookViews == null)
            return;

        for (int i = 0; i < m_adapterLookViews.getCount(); i++) {
            final LooksViewFragment frag = m_adapterLookViews.getItem(i);

            if (frag != null) {
                frag.clearLooks();
            }
        }
    }

    /*********************************************************************************************
     * Filter Gender
     ********************************************************************************************/

    /**
     * Filters looks by gender
     */
    private void onFilterGender() {
        // Re-read on each opening so the tapped index always refers to the array shown in this
        // dialog.
        m_szOptions = LookbookApplication.getInstance()
                                         .getResources()
                                         .getStringArray(R.array.gender_filter_options);

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());

        dlgBuilder.setItems(m_szOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int nPos) {
                String sSelectedOption = m_szOptions[nPos];

                // The tapped label is compared with the girls and guys labels and the matching
                // query value is stored. Any other option stores the null_string value, which
                // getLooks treats as no filter.
                if (sSelectedOption.equals(Utilities.getStringFromResource(R.string.looks_gender_filter_girls_lbl))) {
                    Utilities.saveString(getString(R.string.gender_filter_key), getString(R.string.looks_param_girls));
                }
                else if (sSelectedOption.equals(Utilities.getStringFromResource(R.string.looks_gender_filter_guys_lbl))) {
                    Utilities.saveString(getString(R.string.gender_filter_key), getString(R.string.looks_param_guys));
                }
                else {
                    Utilities.saveString(getString(R.string.gender_filter_key), getString(R.string.null_string));
                }

                // Both clears run before getLooks: clearLooks also bumps the stale counter, so any
                // unfiltered page still in flight is dropped, and it reopens the gate for the
                // filtered request.
                clearLooksData();
                clearLooks();

                getLooks();
            }
        });

        AlertDialog dlgMoreOptions = dlgBuilder.setTitle(getString(R.string.dlg_title_filter_by_gender)).create();
        // Tapping outside the dialog cancels it without changing the stored filter.
        dlgMoreOptions.setCanceledOnTouchOutside(true);
        dlgMoreOptions.show();

        // Disable the negative button
        dlgMoreOptions.getButton(DialogInterface.BUTTON_NEGATIVE)
                      .setEnabled(false);
    }

    /*********************************************************************************************
     * Get Selected Fragment
     ********************************************************************************************/

    /**
     * Gets the currently selected fragment
     *
     * @return The fragment associated with the current view pager selection
     */
    private LooksViewFragment getSelectedFragment() {
        // Returns null before the adapter exists. Callers such as getLooks and trackPageNumber
        // then fail when they dereference it, so they rely on onCreateView having run.
        return (m_adapterLookViews == null) ? null : m_adapterLookViews.getItem(m_nSelectedViewIndex);
    }

    /*********************************************************************************************
     * Track Screen
     ********************************************************************************************/

    /**
     * Track screen
     */
    private void trackScreen() {
        // If this screen isn't being displayed
        if (!isVisible())
            return;

        // Stays -1 for an unset list type or an unrecognized stream name, and is passed on to
        // Utilities.trackScreen as is.
        int nScreenTitleRes = -1;

        switch (m_nListType) {
            case LOOKS_HOT:
                nScreenTitleRes = R.string.ga_screen_hot;
            break;

            case LOOKS_NEW:
                nScreenTitleRes = R.string.ga_screen_new;
            break;

            case LOOKS_TOP:
                nScreenTitleRes = R.string.ga_screen_top;
            break;

            case LOOKS_USER_LOOKS:
                nScreenTitleRes = R.string.ga_screen_looks;
            break;

            case LOOKS_FEED:
                nScreenTitleRes = R.string.ga_screen_feed;
            break;

            case LOOKS_COLLECTION:
                nScreenTitleRes = R.string.ga_screen_collections_list;
            break;

            case LOOKS_STREAM:
                // Same case-insensitive stream matching as setListType, here choosing the
                // analytics screen name resource.
                if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_street))) {
                    nScreenTitleRes = R.string.ga_screen_street;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_casual))) {
                    nScreenTitleRes = R.string.ga_screen_casual;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_bohemian))) {
                    nScreenTitleRes = R.string.ga_screen_bohemian;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_minimal))) {
                    nScreenTitleRes = R.string.ga_screen_minimal;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_chic))) {
                    nScreenTitleRes = R.string.ga_screen_chic;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_edgy))) {
                    nScreenTitleRes = R.string.ga_screen_edgy;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_artistic))) {
                    nScreenTitleRes = R.string.ga_screen_artistic;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_grunge))) {
                    nScreenTitleRes = R.string.ga_screen_grunge;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_sporty))) {
                    nScreenTitleRes = R.string.ga_screen_sporty;
                }
                else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_elegant))) {
                    nScreenTitleRes = R.string.ga_screen_elegant;
                }
            break;
        }

        // Receives a string resource ID, not the text itself.
        Utilities.trackScreen(getActivity(), nScreenTitleRes);
    }

    /*********************************************************************************************
     * Track Page Number
     ********************************************************************************************/

    /**
     * Track page number
     */
    private void trackPageNumber() {
        // If this screen isn't being displayed
        if (!isVisible())
            return;

        EasyTracker tracker = EasyTracker.getInstance(getActivity());

        if (tracker != null) {
            int nEventActionType = -1;

            switch (m_nListType) {
                case LOOKS_HOT:
                    nEventActionType = R.string.ga_event_action_next_page_hot;
                break;

                case LOOKS_NEW:
                    nEventActionType = R.string.ga_event_action_next_page_new;
                break;

                case LOOKS_TOP:
                    nEventActionType = R.string.ga_event_action_next_page_top;
                break;

                case LOOKS_USER_LOOKS:
                    nEventActionType = R.string.ga_event_action_next_page_user_looks;
                break;

                case LOOKS_FEED:
                    nEventActionType = R.string.ga_event_action_next_page_feed;
                break;

                case LOOKS_COLLECTION:
                    nEventActionType = R.string.ga_event_action_next_page_collection;
                break;

                case LOOKS_STREAM:
                    if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_street))) {
                        // For streams, the event action is the stream name resource itself, not a
                        // dedicated next-page action.
                        nEventActionType = R.string.stream_street;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_casual))) {
                        nEventActionType = R.string.stream_casual;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_bohemian))) {
                        nEventActionType = R.string.stream_bohemian;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_minimal))) {
                        nEventActionType = R.string.stream_minimal;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_chic))) {
                        nEventActionType = R.string.stream_chic;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_edgy))) {
                        nEventActionType = R.string.stream_edgy;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_artistic))) {
                        nEventActionType = R.string.stream_artistic;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_grunge))) {
                        nEventActionType = R.string.stream_grunge;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_sporty))) {
                        nEventActionType = R.string.stream_sporty;
                    }
                    else if (m_sStream.equalsIgnoreCase(Utilities.getStringFromResource(R.string.stream_elegant))) {
                        nEventActionType = R.string.stream_elegant;
                    }
                break;
            }

            // Unset list types and unknown streams send no event.
            if (nEventActionType != -1) {
                tracker.send(MapBuilder.createEvent(getString(R.string.ga_event_category_next_page),
                                                    getString(nEventActionType),
                                                    String.valueOf(getSelectedFragment().getPageNumber()),
                                                    null)
                                       .build());
            }
        }
    }

    /*********************************************************************************************
     * Notification Received Listener
     ********************************************************************************************/

    /**
     * Sets the on notification received listener
     *
     * @param listener The listener to set
     */
    public void setOnNotificationReceivedListener(OnNotificationReceivedListener listener) {
        // Only one listener is kept, and a later call replaces it. Passing null turns
        // notifications off.
        m_listenerNotificationReceived = listener;
    }

    /**
     * Notifies the listener that a notification was received
     */
    public void notifyListenersNotificationReceived() {
        // Without a registered listener, the call does nothing.
        if (m_listenerNotificationReceived != null) {
            m_listenerNotificationReceived.onNotificationReceived();
        }
    }
}
