package com.beltafen.lookbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.etsy.android.grid.StaggeredGridView;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.components.LooksGridAdapter;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LooksGridFragment extends LooksViewFragment
{
    //
    // Attributes
    //

    private StaggeredGridView m_gvLooks      = null;
    private LooksGridAdapter  m_adapterGrid  = null;
    private int               m_nPageNumber  = 1;      // Page load tracker
    private boolean           m_bMoreLooks   = true;   // Whether there are more Looks left to load from the server.

    // Raw Look data loaded from the server
    private ArrayList<JSONObject>     m_zLooksData = new ArrayList<JSONObject>();
    // Looks shown in the grid
    private ArrayList<LBLook>         m_zLooks     = new ArrayList<LBLook>();
    // To prevent duplicate entries
    private HashMap<String, String>   m_mapLookIDs = new HashMap<String, String>();

    //
    // Methods
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate layout
        View v = inflater.inflate(R.layout.looks_grid, container, false);

        m_gvLooks = (StaggeredGridView)v.findViewById(R.id.gvLooksGrid);
        // The adapter is kept across view recreation only until onDestroyView() nulls it, so
        // normally a new one is built here over the existing m_zLooks.
        if (m_adapterGrid == null)
        {
            m_adapterGrid = new LooksGridAdapter(getActivity(), m_zLooks);
        }
        m_gvLooks.setAdapter(m_adapterGrid);
        m_gvLooks.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScroll(AbsListView view, int nFirstVisibleItem, int nVisibleItemCount, int nTotalItemCount)
            {
            }

            @Override
            public void onScrollStateChanged(AbsListView v, int enScrollState)
            {
                switch (enScrollState)
                {
                    // Enumeration -> switch statements require case labels to be constant
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    {
                        // Add more Looks as necessary
                        if (isVisible() && m_gvLooks != null)
                        {
                            int nPos = m_gvLooks.getLastVisiblePosition();
                            int nLooksScrollBuffer = 4;

                            // Pre-load more Looks if the last tab is being viewed
                            if (nPos + nLooksScrollBuffer >= m_gvLooks.getCount())
                            {
                                addLook();
                            }
                        }
                    } break;
                }
            }
        });
        m_gvLooks.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                pushShowScreenFragment(position);
            }
        });

        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Refresh the grid
        if (m_adapterGrid != null)
        {
            m_adapterGrid.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        m_gvLooks = null;
        m_adapterGrid = null;
    }

    //
    // Public Methods
    //

    @Override
    public void addLooks(JSONArray jzNewLooks) throws JSONException
    {
        if (isVisible())
        {
            // Set metadata for the look
            int nNumNewLooks = jzNewLooks.length();

            // Are there any Looks to be found?
            if (nNumNewLooks == 0)
            {
                // An empty page marks the end of the data, so no further page requests are made.
                m_bMoreLooks = false;
            }

            if (m_zLooksData == null)
            {
                m_zLooksData = new ArrayList<JSONObject>();
            }

            // Insert new data into placeholder ArrayList
            for (int i = 0; i < nNumNewLooks; i++)
            {
                JSONObject jsonLook = jzNewLooks.getJSONObject(i);
                m_zLooksData.add(jsonLook);
            }

            // Populate the available spaces of the grid view
            if (m_zLooksData.size() != 0)
            {
                // The first fill shows eight Looks and later pages show four, and each addLook()
                // call adds at most one.
                if (m_adapterGrid.getCount() == 0)
                {
                    // FIXME: Remove this placeholder for loop
                    for (int i = 0; i < 8; i++)
                    {
                        addLook();
                    }
                }
                else
                {
                    for (int i = 0; i < 4; i++)
                    {
                        addLook();
                    }
                }
            }
        }
    }

    @Override
    public void addLook()
    {
        // Add the Looks as needed
        if (m_zLooksData != null)
        {
            try
            {
                int nIndex = m_adapterGrid.getCount();
                // m_zLooksData is indexed by the adapter count, so the raw data and the shown
                // Looks must stay aligned one to one.
                if (nIndex < m_zLooksData.size())  // FIXME: throws error if two users view they own tabs, then own grid view
                {
                    JSONObject jsonObj = m_zLooksData.get(nIndex);
                    // LBLook contained in field
                    JSONObject jsonLook = jsonObj.getJSONObject(Utilities.getStringFromResource(R.string.look_key));
                    LBLook look = new LBLook(jsonLook);

                    // Prevent duplicates: a Look already shown is taken out of the data, so the
                    // data stays aligned with the shown Looks
                    if (!m_mapLookIDs.containsKey(String.valueOf(look.getID())))
                    {
                        m_mapLookIDs.put(String.valueOf(look.getID()), "");
                        m_zLooks.add(look);
                        m_adapterGrid.notifyDataSetChanged();
                    }
                    else
                    {
                        m_zLooksData.remove(nIndex);
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // If few loaded Looks remain to be shown, fetch the next page
            if (m_bMoreLooks && (m_gvLooks.getCount() + 4 > m_zLooksData.size()))
            {
                notifyListenersListEnd();
            }
        }
    }

    @Override
    public void reloadLooks()
    {
    }

    @Override
    public void clearLooks()
    {
        // Only the shown Looks and the duplicate map are reset; the raw data and the page number
        // are kept until clearLooksData() runs.
        m_bMoreLooks  = true;
        m_zLooks.clear();
        m_mapLookIDs.clear();
        if (m_adapterGrid != null)
        {
            m_adapterGrid.notifyDataSetChanged();
        }
    }

    @Override
    public void clearLooksData()
    {
        m_zLooksData = new ArrayList<JSONObject>();
        m_nPageNumber = 1;
    }

    @Override
    public int getPageNumber()
    {
        return m_nPageNumber;
    }

    @Override
    public void incrementPageNumber()
    {
        m_nPageNumber++;
    }

    @Override
    public ArrayList<JSONObject> getData()
    {
        // Returns the live list, not a copy.
        return m_zLooksData != null ? m_zLooksData : null;
    }

    //
    // Private helper methods
    //
    /**
     * Builds a new ShowScreenFragment for the Look at the given index and pushes it
     * to the content area of the main_activity.
     *
     * @param nIndex    The index of the look
     */
    private void pushShowScreenFragment(int nIndex)
    {
        // Error check: is fragment visible when user attempts to browse detail view?
        if (isVisible())
        {
            // The Look should already be populated
            ShowScreenFragment frag = new ShowScreenFragment();
            // The position comes straight from the grid, so it must index m_zLooks in the same
            // order the adapter shows.
            frag.setLook(m_zLooks.get(nIndex));

            // Transition into the detail view
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lMainContent, frag, null)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }
}
