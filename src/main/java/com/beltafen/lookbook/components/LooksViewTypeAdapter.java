/*
 * Serves a ViewPager from a list of LooksViewFragment instances that callers fill through addItem.
 * getItem returns the stored instance for a position rather than building a new one, and getCount
 * is the list size, so pages appear in the order they were added.
 */
package com.beltafen.lookbook.components;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.beltafen.lookbook.fragments.LooksViewFragment;

import java.util.ArrayList;

public class LooksViewTypeAdapter extends FragmentStatePagerAdapter {

    /** METHODS */
    //
    // Constructors
    //

    public LooksViewTypeAdapter(FragmentManager fm) {
        super(fm);
    }


    //
    // Events
    //

    public void addItem(LooksViewFragment fragment){
        // Adding does not notify the pager. ViewPager expects notifyDataSetChanged after the count
        // changes, so add items before attaching the adapter or notify afterwards.
        m_zFragments.add(fragment);
    }


    //
    // FragmentStatePagerAdapter
    //

    @Override
    public LooksViewFragment getItem(int position) {
        // The position must be below getCount, or ArrayList.get throws.
        return m_zFragments.get(position);
    }

    @Override
    public int getCount() {
        return m_zFragments.size();
    }


    /** PROPERTIES */
    //
    // Members
    //

    // Data
    private ArrayList<LooksViewFragment> m_zFragments = new ArrayList<LooksViewFragment>();

}
