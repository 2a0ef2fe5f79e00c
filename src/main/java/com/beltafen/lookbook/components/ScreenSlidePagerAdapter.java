/*
 * Serves a ViewPager from an in-memory list of fragments, where the list index is the page
 * position. None of the mutators calls notifyDataSetChanged, so the caller must call it after
 * changing the pages.
 */
package com.beltafen.lookbook.components;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<Fragment> m_zFragments = new ArrayList<Fragment>();
	
    public ScreenSlidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addItem(Fragment fragment) {
    	m_zFragments.add(fragment);
    }
    
    /**
     * Copies the elements, so later changes to the caller's list do not reach the adapter.
     */
    public void setItems(ArrayList<Fragment> zFragments) {
    	m_zFragments.clear();
    	m_zFragments.addAll(zFragments);
    }
    
    public void clearItems() {
    	m_zFragments.clear();
    }
    
    @Override
    public Fragment getItem(int position) {
        return m_zFragments.get(position);
    }

    @Override
    public int getCount() {
        return m_zFragments.size();
    }
}
