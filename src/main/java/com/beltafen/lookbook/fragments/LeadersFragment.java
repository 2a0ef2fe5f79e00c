package com.beltafen.lookbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.ListHeaderItem;
import com.beltafen.lookbook.components.ListItem;
import com.beltafen.lookbook.components.ListItemAdapter;
import com.beltafen.lookbook.components.ListWithHeadersView;
import com.beltafen.lookbook.components.MultiStateToggle;
import com.beltafen.lookbook.components.UserTab;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeadersFragment extends LBFragment
{
    //
    // Constants
    //
    private static final int TOGGLE_STATE_TODAY      = 0;
    /**
     * These values must match the order of R.array.leader_periods, because the toggle reports the
     * position of the selected item.
     */
    private static final int TOGGLE_STATE_THIS_WEEK  = 1;
    private static final int TOGGLE_STATE_THIS_MONTH = 2;
    private static final int TOGGLE_STATE_THIS_YEAR  = 3;

    //
    // Attributes
    //
    private MultiStateToggle  m_tglPeriod   = null;
    private ListWithHeadersView    m_lvLeaders   = null;
    private ListItemAdapter         m_adapter     = null;
    /**
     * Sent as the period request parameter; onStart() resets it to today each time the fragment
     * starts.
     */
    private String            m_sPeriod     = "";
    // Flag that is set when the list is in motion due to inertia (flick).
    private boolean           m_bOnFlingActive = false;
    // Handler of the latest period request; responses to earlier ones are dropped
    private PeriodLeadersResponseHandler m_handlerLeaders = null;

    //
    // Methods
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Called when the fragment should save its state.
     * Stores a placeholder entry so the saved state is never empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The value is never read
        outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key),
                           Utilities.getStringFromResource(R.string.save_state_bug_fix_val));

        // The placeholder entry is put before the superclass call, so the bundle always holds at
        // least one key.
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set before inflation; this needs the activity, which is already attached by the time
        // onCreateView() runs.
        setTitle(Utilities.getStringFromResource(R.string.title_leaders));
        View v = inflater.inflate(R.layout.leaders, container, false);

        // Setup components
        m_tglPeriod = (MultiStateToggle)v.findViewById(R.id.tglLeadersPeriodToggle);
        m_lvLeaders = (ListWithHeadersView)v.findViewById(R.id.lvLeadersList);

        // Add items to the toggle
        String[] szPeriods = getResources().getStringArray(R.array.leader_periods);
        m_tglPeriod.setItems(szPeriods);

        // Setup listeners
        m_tglPeriod.setOnStateChangedListener(new MultiStateToggle.MultiStateToggleListener() {
            @Override
            public void onToggleStateChanged()
            {
                // An index outside 0..3 matches no case and re-requests the period already stored.
                switch (m_tglPeriod.getSelectedItemIndex())
                {
                    case TOGGLE_STATE_TODAY:
                        m_sPeriod = getString(R.string.leader_period_today);
                            break;
                    case TOGGLE_STATE_THIS_WEEK:
                        m_sPeriod = getString(R.string.leader_period_this_week);
                        break;
                    case TOGGLE_STATE_THIS_MONTH:
                        m_sPeriod = getString(R.string.leader_period_this_month);
                        break;
                    case TOGGLE_STATE_THIS_YEAR:
                        m_sPeriod = getString(R.string.leader_period_this_year);
                            break;
                }

                // Every state change clears the list and fetches again, even when the same period
                // is picked.
                getLeadersForPeriod();
            }
        });
        // Setup custom list with headers
        m_adapter = new ListItemAdapter(getActivity(), new ArrayList<ListItem>());
        m_lvLeaders.setAdapter(m_adapter);
        m_lvLeaders.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView absListView, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount)
            {
            }

            @Override
            public void onScrollStateChanged(AbsListView v, int enScrollState)
            {
                switch (enScrollState)
                {
                    // Enumeration -> switch statements require case labels to be constant
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        // Rows built during a fling call setUser() with false, so UserTab can skip
                        // its extra per-row work while the list moves fast.
                        m_bOnFlingActive = true;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        m_bOnFlingActive = false;

                        // Rebind the visible rows now that the list is no longer flinging
                        int nStart = v.getFirstVisiblePosition();
                        int nEnd = v.getLastVisiblePosition();
                        // Child views are indexed from the first visible row, so position i maps
                        // to child i - nStart. For example, with rows 10 to 14 visible, row 12 is
                        // child 2.
                        for (int i = nStart; i <= nEnd; i++)
                        {
                            View view = v.getChildAt(i - nStart);
                            // The adapter rebinds into the existing child view, so rows drawn
                            // during the fling are refreshed with the flag now false.
                            v.getAdapter().getView(i, view, v);
                        }
                        break;
                }
            }
        });

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Utilities.trackScreen(getActivity(), R.string.ga_screen_leaders);
        // Reports this fragment to the host, which onAttach() set as the listener.
        m_listenerVisible.onFragmentVisible(getString(R.string.fragment_leaders));

        // Default page to view
        m_sPeriod = getString(R.string.leader_period_today);
        // Reloads the list on every start, so returning to this screen shows today again whatever
        // the toggle showed before; the toggle is put back to today to match.
        m_tglPeriod.setSelectedItem(TOGGLE_STATE_TODAY, false);
        getLeadersForPeriod();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        m_tglPeriod = null;
        m_lvLeaders = null;
        // Cleared so the destroyed views are not held; a response that arrives later is dropped by
        // the isVisible() checks in the handler.
        m_adapter   = null;
    }

    //
    // Private helper methods
    //
    private void getLeadersForPeriod()
    {
        // TODO: Scroll list to start
        // Remove previous content
        m_adapter.clear();

        RequestParams params = new RequestParams();
        // Only the period is sent; the response is handled asynchronously by
        // PeriodLeadersResponseHandler.
        params.put(getString(R.string.leader_key_period), m_sPeriod);
        m_handlerLeaders = new PeriodLeadersResponseHandler();
        LBClient.get(getActivity(), getString(R.string.api_leader), params, m_handlerLeaders);
    }

    /**
     * Loops through every leader and adds to its respective layout.
     *
     * @param jsonObj
     * @throws JSONException
     */
    private void updateLeaders(JSONObject jsonObj) throws JSONException
    {
        // Reference variables
        JSONObject jsonUser;

        // Add girls
        m_adapter.add(new ListHeaderItem(getString(R.string.leader_header_top_girls)));
        // getJSONArray() throws JSONException if the key is missing, which aborts the update after
        // the girls header has already been added.
        JSONArray jzGirls = jsonObj.getJSONArray(getString(R.string.leader_response_key_girls));
        for (int i = 0; i < jzGirls.length(); i++)
        {
            // Each array entry wraps the user under R.string.user_key rather than holding the user
            // fields directly.
            jsonUser = jzGirls.getJSONObject(i).getJSONObject(getString(R.string.user_key));
            addLeader(jsonUser);
        }

        // Add guys
        m_adapter.add(new ListHeaderItem(getString(R.string.leader_header_top_guys)));
        JSONArray jzGuys = jsonObj.getJSONArray(getString(R.string.leader_response_key_guys));
        for (int i = 0; i < jzGuys.length(); i++)
        {
            jsonUser = jzGuys.getJSONObject(i).getJSONObject(getString(R.string.user_key));
            addLeader(jsonUser);
        }

        // Refresh list view
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Loads LBUser data into the ListItem.
     *
     * @param jsonUser
     */
    private void addLeader(JSONObject jsonUser)
    {
        LBUser user = new LBUser(jsonUser);
        LeaderListItem item = new LeaderListItem(user);

        m_adapter.add(item);
    }

    //
    // Inner classes
    //
    private class PeriodLeadersResponseHandler extends LBHttpResponseHandler
    {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
        {
            // Fragment.isVisible()
            // Determine whether the fragment's view is currently part of the view hierarchy.This method
            // will return true if the fragment is visible. It takes into account the fragment's parent's
            // fragment (if any) to determine if the fragment is visible. A request since replaced
            // by another period's is ignored.
            if (isVisible() && (this == m_handlerLeaders))
            {
                try
                {
                    // Update Fragment if still visible. Otherwise, updating leads to null reference exceptions.
                    updateLeaders(jsonObj);
                }
                catch (JSONException e)
                {
                    // Rows added before the failing entry stay in the adapter.
                    Utilities.displayMsg(getString(R.string.error_msg_leaders));
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj)
        {
            // Same guard as onSuccess(), so no message is shown after the view is gone.
            if (isVisible() && (this == m_handlerLeaders))
            {
                Utilities.displayMsg(getString(R.string.error_msg_leaders));
            }
        }
    }

    public class LeaderListItem implements ListItem
    {
        //
        // Attributes
        //
        public ImageView ivLeaderImg = null;
        public TextView  tvLeaderName = null;
        public TextView  tvAbout = null;
        public TextView  tvKarmaGain = null;
        public Button    btnFanLeader = null;

        private LBUser m_user = null;

        //
        // Methods
        //
        public LeaderListItem(LBUser user)
        {
            m_user = user;
        }

        @Override
        public int getViewType()
        {
            // Marks this row as an item row rather than a header row, letting the list choose the
            // matching layout.
            return ListWithHeadersView.RowType.ITEM_ROW.ordinal();
        }

        @Override
        public View getView(int nPos, LayoutInflater inflater, View convertView, ViewGroup parent)
        {
            // convertView is the row's own UserTab when the list recycles it or the scroll listener
            // rebinds it after a fling; a new UserTab is built only when there is none.
            final UserTab tab = (convertView instanceof UserTab) ? (UserTab)convertView : new UserTab(inflater.getContext());
            // The fling flag is read when the row is bound, so rows bound during a fling are
            // bound again by the scroll listener.
            tab.setUser(m_user, Utilities.getStringFromResource(R.string.ga_event_action_fan_leaders), !m_bOnFlingActive);
            return tab;
        }
    }
}
