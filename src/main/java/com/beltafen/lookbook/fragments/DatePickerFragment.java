package com.beltafen.lookbook.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class DatePickerFragment extends DialogFragment {

    /**
     * Argument keys read by setArguments; a missing key reads as 0.
     */
    public final static String KEY_YEAR = "year";
    public final static String KEY_MONTH = "month";
    public final static String KEY_DAY = "day";

    private DatePickerDialog.OnDateSetListener m_listenerDateSet;
    private int nYear;
    private int nMonth;
    private int nDay;

    public void setCallBack( DatePickerDialog.OnDateSetListener listener ) {
        m_listenerDateSet = listener;
    }

    /**
     * Reads the initial date from the arguments.
     */
    @Override
    public void setArguments( Bundle args ) {
        super.setArguments( args );
        // Read here rather than in onCreateDialog, so the date must be in the Bundle passed to
        // this call. The month is zero-based, as DatePickerDialog expects.
        nYear = args.getInt( KEY_YEAR );
        nMonth = args.getInt( KEY_MONTH );
        nDay = args.getInt( KEY_DAY );
    }

    /**
     * Return the Dialog to be displayed.
     */
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {

        // m_listenerDateSet is the listener from setCallBack; it is not kept in any Bundle, so a
        // picker the framework recreates (after a rotation) reports to its activity instead.
        if( m_listenerDateSet == null && getActivity() instanceof DatePickerDialog.OnDateSetListener )
            m_listenerDateSet = (DatePickerDialog.OnDateSetListener)getActivity();

        return new DatePickerDialog( getActivity(), m_listenerDateSet, nYear, nMonth, nDay );

    }
}
