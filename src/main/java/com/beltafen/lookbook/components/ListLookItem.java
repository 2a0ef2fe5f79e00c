/*
 * Shows one look as a list row: a header with the author's round avatar, name and time since the
 * look was created, above an LBLookView that holds the look itself. initViews inflates the row and
 * wires its gestures. A header tap opens the user's screen, an image tap opens the show screen, a
 * long press opens an options dialog and a double tap hypes the look. setLook binds the data and
 * must run before any gesture, since every handler reads m_look and the dialog reads
 * m_szShareOptions. Screens opened from the row replace the activity's main content and go on the
 * back stack.
 */
package com.beltafen.lookbook.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.fragments.CollectionsFragment;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.fragments.UserFragment;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.model.LBUser;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.text.ParseException;
import java.util.Date;

public class ListLookItem extends RelativeLayout {


	/** METHODS */
	//
	// Constructors
    //

	public ListLookItem(Context context){
		super(context);

		// Each constructor ends here, so a row inflated from XML or built in code gets the same
		// children and listeners.
		initViews(context);
	}

    public ListLookItem(Context context, AttributeSet attrs){
        super(context, attrs);

        initViews(context);
    }

    public ListLookItem(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        initViews(context);
    }


    //
    // Events
    //

    private void initViews(Context context){

        m_inflater = LayoutInflater.from(context);
        // With attachToRoot true the layout's views become children of this RelativeLayout, which
        // is why the findViewById calls below can search this row directly.
        m_inflater.inflate(R.layout.looks_list_look, this, true);

        m_lHeader = (RelativeLayout)findViewById(R.id.lLooksListItemHeader);
        // The avatar is reached through ImageViewAware, and the tag of the wrapped ImageView
        // records which photo URL it currently shows.
        m_ivUserPhoto = new ImageViewAware((ImageView)findViewById(R.id.ivLooksListItemUserPhoto));
        m_tvTitle = (TextView)findViewById(R.id.tvLookTitle);
        m_tvUserName = (TextView)findViewById(R.id.tvLookUserName);
        m_tvDateCreated= (TextView)findViewById(R.id.tvLookDateCreated);
        m_vLook = (LBLookView)findViewById(R.id.vLook);

        m_tvTitle.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());

        // Only the header opens the user's screen, so a tap on the look image below it does not.
        m_lHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushUserFragment();
            }
        });

        m_vLook.setImageOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushShowScreenFragment();
            }
        });

        m_vLook.setImageOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onShareLook();

                // Returning true consumes the long press, so no click is delivered to the image
                // after the dialog opens.
                return true;
            }
        });

        m_vLook.setImageOnDoubleTapListener(new LBTouchableImageView.OnDoubleTapListener() {
            @Override
            public void onDoubleTap() {
                m_vLook.onHype();
            }
        });
    }


    //
    // UI
    //

    public void setLook(LBLook look, String sScreen, boolean bLoadImages){
        // Stored first because setData and every gesture handler read m_look.
        m_look = look;

        m_vLook.setLook(look, sScreen);
        m_vLook.setAsInListMode(true);

        setData(bLoadImages);

        // Reloaded on each bind; onShareLook builds its dialog from this array and matches choices
        // against it.
        m_szShareOptions = LookbookApplication.getInstance().getResources().getStringArray(R.array.share_look_options);
    }

    private void setData(boolean bLoadImages){
        // With a null look nothing is rebound, and the row keeps whatever it showed before.
        if ( m_look != null ) {
            LBUser user = m_look.getUser();

            // Skips the network load when a recycled row already shows this user's photo.
            if ( !hasUserPhotoLoaded() ) {
                // Cleared first, with its tag, so a recycled row never shows the previous user's
                // avatar while the new one loads, and a row bound back to that user loads it again.
                m_ivUserPhoto.setImageDrawable(null);
                m_ivUserPhoto.getWrappedView().setTag(null);

                final String sURL = m_look.getUser().getUserPhotoURL();
                // getDimension returns pixels as a float; the cast truncates, and the same value
                // is used for width and height to request a square image.
                int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
                ImageSize size = new ImageSize(nUserPhotoSize, nUserPhotoSize);
                ImageLoader.getInstance().loadImage(sURL, size, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The bitmap may be null or already recycled by the cache; drawing a
                        // recycled bitmap would throw. A row rebound to another user meanwhile
                        // keeps that user's avatar.
                        if ( loadedImage != null && !loadedImage.isRecycled() && m_look.getUser() == user ) {
                            m_ivUserPhoto.setImageDrawable(new RoundedAvatarDrawable(loadedImage));
                            m_ivUserPhoto.getWrappedView().setTag(sURL);
                        }
                    }
                });
            }

            m_tvTitle.setText(m_look.getTitle());
            // The localized label and a space are put before the author's name.
            m_tvUserName.setText(Utilities.getStringFromResource(R.string.lbl_look_by) + " " + user.getName());

            // If the stored date cannot be parsed, the stack trace is printed and the date field
            // keeps whatever text it had.
            try {
                Date date = Utilities.parseDateFromString(m_look.getCreatedAt());
                m_tvDateCreated.setText(Utilities.convertDateToTimeSince(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The caller's flag is passed on unchanged, and LBLookView decides what to load from
            // it.
            m_vLook.loadLookBitmap(bLoadImages);
        }
    }

    /**
     * The tag is set only after a usable bitmap arrives, so a failed or still pending load reads
     * as not loaded and the next bind tries again.
     */
    private boolean hasUserPhotoLoaded(){
        String sTag = (String)m_ivUserPhoto.getWrappedView().getTag();
        return ( sTag != null && sTag.equals(m_look.getUser().getUserPhotoURL()) );
    }

    private void pushUserFragment() {
        // isShown is false unless this row and all of its ancestors are visible and attached to a
        // window, so gestures on a hidden or detached row open nothing.
        if ( isShown() ) {
            UserFragment frag = new UserFragment();
            frag.setUserID(m_look.getUser().getUserID());
            frag.setUserName(m_look.getUser().getFirstName());

            // The context must be a FragmentActivity, or this cast throws ClassCastException.
            FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            // The transaction is tagged and named with the same string. commitAllowingStateLoss
            // lets it run even after the activity has saved its state, but then it may not be
            // restored.
            fragmentManager.beginTransaction().replace(R.id.lMainContent, frag, Utilities.getStringFromResource(R.string.fragment_user))
                    .addToBackStack(Utilities.getStringFromResource(R.string.fragment_user)).commitAllowingStateLoss();
        }
    }

    private void pushShowScreenFragment() {
        if ( isShown() ) {
            ShowScreenFragment frag = new ShowScreenFragment();
            // The show screen is handed the whole look object rather than an ID.
            frag.setLook(m_look);

            FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.lMainContent, frag, null).addToBackStack(null).commitAllowingStateLoss();
        }
    }

    private void pushCollectionsFragment() {
        if ( isShown() ) {
            LBSession session = LBSession.getSession();
            // The flow continues only when checkLogin returns true, so a signed-out user never
            // reaches the collections screen.
            if ( session.checkLogin(getContext()) ) {
                CollectionsFragment frag = new CollectionsFragment();
                // The collections listed are the signed-in user's, not those of the look's author,
                // and this look is the one to be added.
                frag.setUserID(session.getUser().getUserID());
                frag.setLookToAdd(m_look);

                FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.lMainContent, frag, null).addToBackStack(null).commitAllowingStateLoss();
            }
        }
    }

    private void onShareLook() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext());
        // The option is found by comparing its label text with string resources. The array entries
        // must therefore equal those strings exactly, and a label that matches none does nothing.
        dlgBuilder.setItems(m_szShareOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int nPos) {
                String sSelectedOption = m_szShareOptions[nPos];
                if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_zoom_image)) ){
                    // Zoom and Twitter get the drawable currently shown, so they work from the
                    // image on screen rather than reloading it.
                    Utilities.onZoomImage(getContext(), m_look, m_vLook.getDrawable());
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_about)) ){
                    Utilities.onAboutThisLook(getContext(), m_look);
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_add_to_collection)) ){
                    pushCollectionsFragment();
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_facebook)) ){
                    // This and the email option need an Activity, so here the context is cast to
                    // one.
                    Utilities.onShareWithFacebook((Activity)getContext(), m_look);
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_twitter)) ) {
                    Utilities.onShareWithTwitter(getContext(), m_vLook.getDrawable(), m_look);
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_tumblr)) ) {
                    Utilities.onShareWithTumblr(getContext(), m_look);
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_pinterest)) ) {
                    Utilities.onShareWithPinterest(getContext(), m_look);
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_save_image)) ){
                    Utilities.onSaveImage(getContext(), m_look, m_vLook);
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_email)) ){
                    Utilities.onShareWithEmail((Activity)getContext(), m_look);
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_share_with_message)) ){
                    Utilities.onMessage(getContext(), m_look);
                } else if ( sSelectedOption.equals(Utilities.getStringFromResource(R.string.more_options_flag)) ){
                    Utilities.onFlagLook(getContext(), m_look);
                }
            }
        });

        AlertDialog dlgMoreOptions = dlgBuilder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_look_options)).create();
        // A tap outside the list dismisses the dialog without choosing an option.
        dlgMoreOptions.setCanceledOnTouchOutside(true);
        dlgMoreOptions.show();
        dlgMoreOptions.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
    }


    /** PUBLIC METHODS **/

    public LBLook getLook(){
        return m_look;
    }

    public String getPhotoURL() {
        return m_vLook.getPhotoURL();
    }

    public ImageView getLookImageView(){
        return m_vLook.getLookImageView();
    }

    /**
     * Gives callers direct access to the inner look view, for example to drive its image loading
     * from outside the row.
     */
    public LBLookView getLBLookView(){
        return m_vLook;
    }


    /** PROPERTIES */
    //
    // Members
    //

    // UI
    private RelativeLayout m_lHeader;
    /**
     * The tag on its wrapped view is the URL of the avatar last shown, or null while nothing
     * usable is shown.
     */
    private ImageViewAware m_ivUserPhoto;
    private TextView m_tvTitle;
    private TextView m_tvUserName;
    private TextView m_tvDateCreated;
    private LBLookView m_vLook;

    // Data
    private LayoutInflater m_inflater;
    /**
     * The look bound by the last setLook, null until then.
     */
    private LBLook m_look;
    /**
     * Option labels, in the order the dialog shows them.
     */
    private String[] m_szShareOptions;
}
