/*
 * Collects a first name, email and gender so that a user who logged in with Facebook can be
 * registered. The launching intent supplies the photo URL, name, email and gender extras.
 * initViews fills the form from them and loads the photo in the background into a rounded avatar.
 * The finish menu item runs onFinish, which needs a Facebook access token and non-empty fields,
 * posts them to the register endpoint and shows a progress dialog. RegisterUserResponseHandler
 * then stores the returned user and finishes, or shows an error; m_dlgProgress is shared by
 * onFinish, the handler and the onStop/onDestroy cleanup.
 */
package com.beltafen.lookbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.Session;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.components.LBTextView;
import com.beltafen.lookbook.components.RoundedAvatarDrawable;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSignUpActivity extends ActionBarActivity {
    /**
     * Intent extra names read in initViews; a caller must put its values under these exact keys.
     * The photo value is passed to ImageLoader as the image URI.
     */
    public static final String USER_PHOTO_KEY = "user_photo";
    public static final String USER_FIRST_NAME_KEY = "user_first_name";
    public static final String USER_EMAIL_KEY = "email";
    public static final String USER_GENDER_KEY = "gender";

    private ImageView m_ivUserPhoto = null;
    private EditText m_edtFirstName = null;
    private EditText m_edtEmail = null;
    private TextView m_edtGender = null;
    /**
     * Created only in onFinish. It is dismissed on request failure, in onStop and in onDestroy,
     * and only onStop sets it back to null.
     */
    private ProgressDialog m_dlgProgress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews calls setContentView, so it must run before anything looks up views.
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.facebook_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true when the finish item is handled here; every other item takes the superclass's
        // answer.
        boolean retValue = true;
        // Handle item selection
        switch(item.getItemId())
        {
            case R.id.miFacebookSignUpFinish:
                onFinish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reported on every onStart, so coming back to this screen from the background counts as
        // another screen view.
        Utilities.trackScreen(this, R.string.ga_screen_facebook_sign_up);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from outliving the visible activity. Clearing the field
        // means the check in onDestroy finds nothing left to do.
        if(m_dlgProgress != null && m_dlgProgress.isShowing()) {
            m_dlgProgress.dismiss();
            m_dlgProgress = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Acts only if the field still points at a showing dialog, which is not the case once
        // onStop has cleared it.
        if(m_dlgProgress != null && m_dlgProgress.isShowing())
            m_dlgProgress.dismiss();
    }

    private void initViews() {
        setContentView(R.layout.facebook_sign_up);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // With no toolbar in the layout, the styled title and the support action bar are both
        // skipped.
        if(toolbar != null)
        {
            toolbar.setTitleTextAppearance(this,R.style.LBActionBarTitleStyle);
            String sTitle = getString(R.string.title_sign_up);
            SpannableString zSpannableTitle = new SpannableString(sTitle);
            // The span covers the whole title, from 0 to its length, so every character gets the
            // app's bold typeface.
            zSpannableTitle.setSpan (new CustomTypefaceSpan ("", LookbookApplication.getInstance().getLBTypefaceBold()), 0, sTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbar.setTitle(zSpannableTitle);
            setSupportActionBar(toolbar);
        }

        m_ivUserPhoto = (ImageView)findViewById(R.id.ivFacebookSignUpUserPhoto);
        m_edtFirstName = (EditText)findViewById(R.id.edtFacebookSignUpFirstName);
        m_edtEmail = (EditText)findViewById(R.id.edtFacebookSignUpEmail);
        m_edtGender = (TextView) findViewById(R.id.edtFacebookSignUpGender);

        // The first name capitalizes the start of each sentence, and the email field asks for the
        // email keyboard variant.
        m_edtFirstName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        m_edtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        ((LBTextView)findViewById(R.id.tvFacebookSignUpRequiredFieldsLbl)).setAsBold();

        // Gender is a read-only TextView that is filled only through the picker dialog, never by
        // typing.
        m_edtGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectGender();
            }
        });

        Intent i = getIntent();
        String sPhotoURL = i.getStringExtra(USER_PHOTO_KEY);
        String sName = i.getStringExtra(USER_FIRST_NAME_KEY);
        String sEmail = i.getStringExtra(USER_EMAIL_KEY);

        // getDimension returns pixels as a float, and the cast truncates, so 72.9 becomes 72. The
        // same value is used for width and height.
        int nUserPhotoSize = (int)LookbookApplication.getInstance().getResources().getDimension(R.dimen.user_photo_profile_header_size);
        ImageSize userPhotoSize = new ImageSize(nUserPhotoSize, nUserPhotoSize);
        // Image Loader
        ImageLoader.getInstance().loadImage(sPhotoURL, userPhotoSize, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Null or recycled bitmaps are skipped, so a failed load leaves the image view as
                // the layout defined it.
                if (loadedImage != null && !loadedImage.isRecycled())
                    m_ivUserPhoto .setImageDrawable(new RoundedAvatarDrawable(loadedImage));
            }
        });

        m_edtFirstName.setText(sName);
        // Email is filled only when the extra is present and differs from the null_string resource
        // text. Otherwise the field stays empty, and onFinish will ask the user for it.
        if(sEmail != null && !sEmail.equals(getString(R.string.null_string)) ) {
            m_edtEmail.setText(sEmail);
        }
        // Converts the raw gender extra into a display label; see setGender.
        setGender(i.getStringExtra(USER_GENDER_KEY));
    }

    private void onSelectGender() {
        // The tapped label is written straight into the field; onFinish later lowercases that
        // label and sends it.
        final String[] szGenders = this.getResources().getStringArray(R.array.user_gender);
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setItems(szGenders, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int nPos)
            {
                String sSelectedGender = szGenders[nPos];
                m_edtGender.setText(sSelectedGender);
            }
        });
        //disable cancel button
        AlertDialog dlgGender = dlgBuilder.setTitle(Utilities.getStringFromResource(R.string.dlg_title_select_gender)).create();
        // A touch outside closes the picker and keeps the previous gender.
        dlgGender.setCanceledOnTouchOutside(true);
        dlgGender.show();
        dlgGender.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
    }

    /**
     * Maps gender_guy to lbl_guy and gender_girl to lbl_girl. Null or any other value falls back
     * to lbl_guy, so the field is always given a label.
     */
    private void setGender(String sGender)
    {
        if(sGender == null)
        {
            m_edtGender.setText(getString(R.string.lbl_guy));
        }
        else
        {
            if(sGender.equals(getString(R.string.gender_guy)))
                m_edtGender.setText(getString(R.string.lbl_guy));
            else if(sGender.equals(getString(R.string.gender_girl)))
                m_edtGender.setText(getString(R.string.lbl_girl));
            else
                m_edtGender.setText(getString(R.string.lbl_guy));
        }
    }

    private void onFinish() {
        Session session = Session.getActiveSession();
        String token = session.getAccessToken();
        // Without a token, nothing else is validated and no request is sent.
        if(token == null) {
            Utilities.displayMsg(getString(R.string.error_msg_facebook_token));
            return;
        }
        // The token is added before the fields are validated; on an early return the params are
        // simply dropped.
        RequestParams params = new RequestParams();
        params.put(getString(R.string.login_key_facebook_token), token);

        String sFirstName = m_edtFirstName.getText().toString();
        // Only an empty string is rejected. Whitespace-only names pass, and the email gets no
        // format check.
        if(sFirstName.length() == 0) {
            Utilities.displayMsg(getString(R.string.error_msg_first_name));
            return;
        }
        String sEmail = m_edtEmail.getText().toString();
        if(sEmail.length() == 0) {
            Utilities.displayMsg(getString(R.string.error_msg_email));
            return;
        }
        String sGender = m_edtGender.getText().toString();
        if(sGender.length() == 0) {
            Utilities.displayMsg(getString(R.string.error_msg_gender));
            return;
        }

        params.put(getString(R.string.user_profile_key_first_name), sFirstName);
        // Locale.US keeps the lowercasing independent of the device locale; for example, a Turkish
        // locale would otherwise turn "I" into a dotless i.
        params.put(getString(R.string.user_profile_key_gender), m_edtGender.getText().toString().toLowerCase(Locale.US));
        params.put(getString(R.string.user_profile_key_email), sEmail);

        // The post is asynchronous; the handler's callbacks and the lifecycle methods dismiss the
        // dialog created below.
        LBClient.post(getString(R.string.api_register), params, new RegisterUserResponseHandler());

        m_dlgProgress = new ProgressDialog(this);
        m_dlgProgress.setTitle(getString(R.string.dlg_title_create_profile));
        m_dlgProgress.setMessage(getString(R.string.dlg_msg_default_progress));
        // Not cancelable, so the form stays blocked until the handler responds or the activity
        // stops.
        m_dlgProgress.setCancelable(false);
        m_dlgProgress.setIndeterminate(true);
        m_dlgProgress.show();
    }

    private class RegisterUserResponseHandler extends LBHttpResponseHandler {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
            // On success the new user is stored and RESULT_OK tells the sign-up screen, and the
            // activity finishes without dismissing the dialog here. The dismissal in
            // onStop/onDestroy takes care of it.
            LBSession.getSession().setAsLoggedInWithFacebook();
            try {
                // The logged-in flag is set before parsing, so it holds even if setUser throws. In
                // that case RESULT_OK is never set, yet finish still runs.
                LBSession.getSession().setUser(jsonObj);
                setResult(RESULT_OK);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finish();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj) {
            // The field is not cleared here, and tapping finish again builds a new dialog for the
            // retry.
            if(m_dlgProgress != null && m_dlgProgress.isShowing())
                m_dlgProgress.dismiss();
            Utilities.displayMsg(getString(R.string.error_msg_create_user));
        }
    }

}
