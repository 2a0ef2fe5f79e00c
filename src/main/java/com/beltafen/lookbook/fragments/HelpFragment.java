package com.beltafen.lookbook.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Utilities;

public class HelpFragment extends LBFragment {
    private ImageView m_ivCoverPhoto = null;

    /**
     * Called to do initial creation of the fragment.
     * @param savedInstanceState
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The title is set each time the view is created.
        setTitle(Utilities.getStringFromResource(R.string.title_about_lookbook));

        View v = inflater.inflate( R.layout.about_lookbook, container, false );
        m_ivCoverPhoto = (ImageView)v.findViewById( R.id.ivAboutLookbookCoverPhoto );

        return v;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // put the flag indicating that we are saving the state, to work around a save-state bug
        outState.putString(Utilities.getStringFromResource(R.string.save_state_bug_fix_key), Utilities.getStringFromResource(R.string.save_state_bug_fix_val));
        super.onSaveInstanceState( outState );
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        // send google analytics that the screen is visible
        Utilities.trackScreen( getActivity(), R.string.ga_screen_help );

        // send msg
        m_listenerVisible.onFragmentVisible( getString(R.string.fragment_help) );

        // put the image in

        Bitmap bm = Utilities.decodeBitmapFromResource( R.drawable.img_about_cover_photo, LookbookApplication.getInstance().getScreenWidth() );

        // A bitmap from an earlier onStart is replaced but not recycled here; only the one shown
        // when the view is destroyed is freed.
        m_ivCoverPhoto.setImageBitmap( bm );
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {

        // Runs only after onCreateView, so m_ivCoverPhoto is set here.
        super.onDestroyView();

        // free the cover photo bitmap
        BitmapDrawable d = (BitmapDrawable)m_ivCoverPhoto.getDrawable();

        if( d != null ) {
            Bitmap bm = d.getBitmap();

            if (bm != null) {
                // Recycled because the view is gone and nothing else shows this bitmap.
                bm.recycle();
            }
        }

        // Cleared so the destroyed view's ImageView is not kept.
        m_ivCoverPhoto = null;
    }
}
