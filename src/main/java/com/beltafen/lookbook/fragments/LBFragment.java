package com.beltafen.lookbook.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Spannable;
import android.text.SpannableString;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.util.CustomTypefaceSpan;

/**
 * Base class for all Lookbook fragments.
 * This type of Fragment may be loaded into the main fragment section.
 */
public class LBFragment extends Fragment
{
    /**
     * Implemented by the hosting activity; onAttach() fails fast if it does not.
     */
    public interface OnFragmentVisibleListener
    {
        /**
         * Callback for when the fragment's onStart() method has been called.
         *
         * @param sFragmentName The name of the fragment as an access key.
         */
        public void onFragmentVisible(String sFragmentName);
    }

    //
    // Attributes
    //

    /**
     * Listener for when the fragment becomes visible.
     * Set to the attached activity in onAttach().
     */
    protected OnFragmentVisibleListener m_listenerVisible = null;

    //
    // Methods
    //

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Set listener
            m_listenerVisible = (OnFragmentVisibleListener)activity;
        }
        catch(ClassCastException e)
        {
            // Rethrown with the activity name so a host that does not implement the listener is
            // reported when the fragment attaches.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentVisibleListener");
        }
    }

    /**
     * Handles setting a custom font for the title.
     *
     * @param sTitle Title string
     */
    public void setTitle(String sTitle)
    {
        // Requires the host to be an ActionBarActivity; any other activity throws
        // ClassCastException here, and a detached fragment has a null activity.
        ActionBar bar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        if (bar != null)
        {
            SpannableString spanTitle = new SpannableString(sTitle);
            // The span covers the whole title, from 0 to its length, so every character is drawn
            // in the bold Lookbook typeface.
            spanTitle.setSpan(new CustomTypefaceSpan("", LookbookApplication.getInstance().getLBTypefaceBold()), 0,
                              sTitle.length(),
                              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            bar.setTitle(spanTitle);
        }
    }

    public ActionBar getSupportActionBar()
    {
        // Same cast rule as setTitle(); may return null when the activity has no action bar.
        return ((ActionBarActivity)getActivity()).getSupportActionBar();
    }
}
