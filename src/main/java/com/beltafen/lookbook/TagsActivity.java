package com.beltafen.lookbook;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.components.LBLookImageView;
import com.beltafen.lookbook.components.LBTextView;
import com.beltafen.lookbook.model.LBItem;
import com.beltafen.lookbook.util.CustomTypefaceSpan;
import com.beltafen.lookbook.util.Utilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where the user taps the photo to place numbered item tags, then passes the photo path and
 * a JSON array of tagged items on to the upload screen.
 */
public class TagsActivity extends ActionBarActivity
{
    public static final int REQ_CODE_ADD_ITEM = 1;
    public static final int REQ_CODE_EDIT_ITEM = 2;

/**
 * Member variables.
 **/
    private LBLookImageView m_ivLook = null;
    private FrameLayout m_lTagsContainer = null;
    private LinearLayout m_lTagsList = null;
    private RelativeLayout m_lEmptyTagList = null;
    /**
     * Last tap position in view coordinates, read by addItem when TagInfoActivity returns; -1
     * until the first tap.
     */
    private int m_nX = -1;
    private int m_nY = -1;
    /**
     * Index of the row being edited, or -1 when no edit is pending; editItem ignores a result
     * while it is -1.
     */
    private int m_nItemToEditIndex = -1;
    /**
     * Set by the decode so that getItems can map view coordinates back to full-resolution pixels.
     */
    private int m_nInSampleSize = 1;
    private String m_sPath = "";
    private GestureDetectorCompat m_detector;
    /**
     * Item order matches the numbered markers and the list rows; a row's tag holds its index into
     * this list.
     */
    private ArrayList<LBItem> m_zItems = new ArrayList<LBItem> ();

/**
 * Lifecycle methods.
 **/
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

    // Initialize the views
        initViews ();

    // Pull out the intent extra data
        m_sPath = getIntent ().getStringExtra (getString (R.string.post_look_param_photo));
        // Decodes at roughly screen width to limit memory, and records the sample size used.
        Bitmap bm = decodeSampledBitmapFromFile (m_sPath, LookbookApplication.getInstance ().getScreenWidth ());
        m_ivLook.setImageBitmap (bm);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate (R.menu.tags, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean bResult = false;

        switch (item.getItemId ())
        {
            case R.id.miTagsNext:
            {
                onUploadLook ();
                bResult = true;
                break;
            }

            default:
            {
                bResult = super.onOptionsItemSelected (item);
                break;
            }
        }

        return (bResult);
    }

    @Override
    public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu (menu, v, menuInfo);
        menu.setHeaderTitle (getString (R.string.dlg_title_tag_options));
        // The menu item id carries the row's list index, so onContextItemSelected can delete by
        // id.
        menu.add (Menu.NONE, (Integer) v.getTag (), Menu.NONE, getString (R.string.more_options_delete));
    }

    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        boolean bResult = false;

        // Matches on the title, so every context item with the delete title deletes the item whose
        // index is its id.
        if (item.getTitle ().equals (getString (R.string.more_options_delete)))
        {
            onDeleteItem (item.getItemId ());
            bResult = true;
        }

        return (bResult);
    }

    @Override
    public void onDestroy ()
    {
        super.onDestroy ();

    // Recycle the bitmaps in the image view
        BitmapDrawable d = (BitmapDrawable) m_ivLook.getDrawable ();

        if (d != null)
        {
            Bitmap bm = d.getBitmap ();

            if (bm != null)
            {
                bm.recycle ();
            }
        }

        m_ivLook = null;
        m_lEmptyTagList = null;
        m_lTagsContainer = null;
        m_lTagsList = null;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQ_CODE_ADD_ITEM:
                {
                    addItem (data);
                    break;
                }

                case REQ_CODE_EDIT_ITEM:
                {
                    editItem (data);
                    break;
                }

                case 1337:
                {
                    setResult (RESULT_OK, data);
                    finish ();
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }


/**
 * UI utility methods.
 **/
    private void initViews ()
    {
    // Inflate the view
        setContentView (R.layout.tags);

    // Set up the action bar
        Toolbar toolbar = (Toolbar) findViewById (R.id.toolbar);

        if (toolbar != null)
        {
            toolbar.setTitleTextAppearance (this, R.style.LBActionBarTitleStyle);

            final String sTitle = getString (R.string.title_add_tags);
            SpannableString spanTitle = new SpannableString (sTitle);
            // The bold typeface is applied over the whole title, from 0 to its length.
            spanTitle.setSpan (new CustomTypefaceSpan ("", LookbookApplication.getInstance ().getLBTypefaceBold ()), 0, sTitle.length (), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbar.setTitle (spanTitle);

            this.setSupportActionBar (toolbar);
        }

    // Construct the gesture detector we need
        m_detector = new GestureDetectorCompat (this, new PlaceItemTagListener ());

    // Get a handle to the image view and add an on touch listener to it
        m_ivLook = (LBLookImageView) findViewById (R.id.ivTagsLook);
        m_ivLook.setOnTouchListener (new View.OnTouchListener ()
        {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch (View v, MotionEvent event)
            {
                boolean bResult = false;

                if (v.getId () == R.id.ivTagsLook)
                {
                    // Events go to the detector so that only a confirmed single tap places a tag,
                    // not a double tap or a drag.
                    m_detector.onTouchEvent (event);
                    bResult = true;
                }

                return (bResult);
            }
        });

    // Other UI widgets
        m_lTagsContainer = (FrameLayout) findViewById (R.id.lTagsTagContainer);
        m_lTagsList = (LinearLayout) findViewById (R.id.lTagsItemList);
        m_lEmptyTagList = (RelativeLayout) findViewById (R.id.lTagsEmptyTagList);
    }


/**
 * Implementation methods.
 **/
    private void onPlaceItemTag (MotionEvent event)
    {
    // Store the place for the tag
        m_nX = (int) event.getX ();
        // Kept in view coordinates; getItems converts them to image pixels when uploading.
        m_nY = (int) event.getY ();

    // Push a new intent onto the stack to get user input
        Intent intent = new Intent (this, TagInfoActivity.class);

        startActivityForResult (intent, REQ_CODE_ADD_ITEM);
    }

    private void onUploadLook ()
    {
    // Push an new intent onto the stack to upload the look
        Intent intent = new Intent (this, UploadLookActivity.class);
        intent.putExtra (getString (R.string.post_look_param_photo), m_sPath);
        intent.putExtra (getString (R.string.look_param_items), getItems ());

        // Result code 1337 is handled in onActivityResult.
        startActivityForResult (intent, 1337);
    }

    private void onEditItem (LBItem item)
    {
    // Find the index of the item to edit
        for (int i = 0; i < m_zItems.size (); i++)
        {
            // Matches by name, so when names repeat the first match is the one edited.
            if (m_zItems.get (i).getName ().equals (item.getName ()))
            {
                m_nItemToEditIndex = i;
                break;
            }
        }

    // Push an new intent onto the stack to edit the item
        Intent intent = new Intent (this, TagInfoActivity.class);
        intent.putExtra (getString (R.string.item_param_name), item.getName ());
        intent.putExtra (getString (R.string.item_param_brand_name), item.getBrand ());
        intent.putExtra (getString (R.string.item_param_url), item.getURL ());
        intent.putExtra (getString (R.string.item_param_category_id), item.getCategory ());

        startActivityForResult (intent, REQ_CODE_EDIT_ITEM);
    }

    /**
     * Rebuilds every marker and row from the list so that numbers and row indexes stay contiguous
     * after a removal.
     */
    private void onDeleteItem (int nItemIndex)
    {
    // Make sure we got a valid item index
        if (nItemIndex < m_zItems.size ())
        {
        // Remove the item from our list
            m_zItems.remove (nItemIndex);

        // Remove the list items from the table
            m_lTagsList.removeAllViews ();
            m_lTagsContainer.removeAllViews ();

        // Reinitialize the tags and item list UI
            for (int i = 0; i < m_zItems.size (); i++)
            {
                final LBItem item = m_zItems.get (i);

            // Create the layout params for the tag on the look, offsetting by 5
                int nX = item.getX () - 5;
                int nY = item.getY () - 5;

            // Add a tag to the looks image view
                FrameLayout lContainer = (FrameLayout) getLayoutInflater ().inflate (R.layout.item_tag, m_lTagsContainer, false);
                lContainer.setPadding (nX, nY, 0, 0);

            // Set the index on the tag
                TextView vTag = (TextView) lContainer.findViewById (R.id.tvItemIndex);
                vTag.setText (String.valueOf (i + 1));
                m_lTagsContainer.addView (lContainer);

            // Inflate a new tag row
                View vRow = getLayoutInflater ().inflate (R.layout.tab_item, m_lTagsList, false);

            // Get references to the item's UI widgets
                LBTextView tvIndex = (LBTextView) vRow.findViewById (R.id.tvItemTabIndex);
                LBTextView tvName = (LBTextView) vRow.findViewById (R.id.tvItemTabName);
                TextView tvBrand = (TextView) vRow.findViewById (R.id.tvItemTabBrand);
                ImageView ivArrow = (ImageView) vRow.findViewById (R.id.ivItemTabLinkIndicator);

            // Make sure the fonts used in the tab is styled appropriately
                tvIndex.setAsBold ();
                tvName.setAsBold ();

            // Enable the necessary UI widgets
                tvIndex.setVisibility (View.VISIBLE);
                ivArrow.setVisibility (View.VISIBLE);

            // Set the tab text for the new tab
                tvIndex.setText (String.valueOf (i + 1));
                tvIndex.setTextSize (18);
                tvName.setText (item.getName ());

                String sBrand = item.getBrand ();
                if (sBrand != null && sBrand.length () > 0)
                {
                    tvBrand.setText (sBrand);
                    tvBrand.setVisibility (View.VISIBLE);
                }

                vRow.setTag (i);
                vRow.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View  v)
                    {
                        int nIndex = (Integer) v.getTag ();
                        LBItem item = m_zItems.get (nIndex);

                        onEditItem (item);
                    }
                });

            // Register the row for a context menu
                registerForContextMenu (vRow);

            // Add the new tag row to the table
                m_lTagsList.addView (vRow, m_lTagsList.getChildCount ());
            }

        // Toggle the table visibility if necessary
            if (m_zItems.size () == 0)
            {
                m_lEmptyTagList.setVisibility (View.VISIBLE);
                findViewById (R.id.lTagsItemListContainer).setVisibility (View.GONE);
            }
        }
    }

    /**
     * Returns the items as a JSON array string with x and y in original-image pixels, or the error
     * key string when the view has no image.
     */
    private String getItems ()
    {
        String sResult = "";

    // Get the information we need to create the JSONObjects to save the items
        Drawable d = m_ivLook.getDrawable ();

    // Make sure the image view didn't fail to receive data for some reason
        if (d == null)
        {
            sResult = getString (R.string.response_key_errors);
            Utilities.displayMsg (getString (R.string.error_msg_create_look_data));
        }
        else
        {
        // Work out the scaling factors between the image view and its drawable
            float fWidthScalingFactor = (float) m_ivLook.getMeasuredWidth () / d.getIntrinsicWidth ();
            float fHeightScalingFactor = (float) m_ivLook.getMeasuredHeight () / d.getIntrinsicHeight ();

        // Create a look data representation so we can keep track of the items positions
            JSONArray jzItems = new JSONArray ();

        // Add each itemData to the array
            if (m_zItems != null)
            {
                for (int i = 0; i < m_zItems.size (); i++)
                {
                    final LBItem item = m_zItems.get (i);

                // Add the data to the array
                    jzItems.put (item.toJSONObject ());
                }
            }

        // Calculate the scaled x and y coordinates for each of the items
            try
            {
                for (int i = 0; i < jzItems.length (); i++)
                {
                    JSONObject jzItem = jzItems.getJSONObject (i);
                    int nX = jzItem.getInt (getString (R.string.item_param_x));
                    int nY = jzItem.getInt (getString (R.string.item_param_y));

                // Adjust the coordinates by the scaling factors
                    nX /= fWidthScalingFactor;
                    nY /= fHeightScalingFactor;

                // Adjust the coordinates by the drawing scaling factor
                    nX *= m_nInSampleSize;
                    nY *= m_nInSampleSize;

                // Store the adjusted coordinates on the item
                    jzItem.put (getString (R.string.item_param_x), nX);
                    jzItem.put (getString (R.string.item_param_y), nY);

                // If the item does not have a category, do not submit the value to the server
                    int nCategoryID = jzItem.getInt (getString (R.string.item_param_category_id));
                    // addItem stores -1 when no category was returned, and that value is left out
                    // of the request.
                    if (nCategoryID < 0)
                    {
                        jzItem.remove (getString (R.string.item_param_category_id));
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace ();
            }

            sResult = jzItems.toString ();
        }

        return (sResult);
    }

    private void addItem (Intent data)
    {
    // Create an item and set its information
        LBItem item = new LBItem ();
        item.setX (m_nX);
        item.setY (m_nY);
        item.setName (data.getStringExtra (getString (R.string.item_param_name)));
        item.setBrand (data.getStringExtra (getString (R.string.item_param_brand_name)));
        item.setURL (data.getStringExtra (getString (R.string.item_param_url)));
        item.setCategory (data.getIntExtra (getString (R.string.item_param_category_id), -1));

    // Store the item in our list
        m_zItems.add (item);

    // Add the look tag
        int nTagCount = m_lTagsList.getChildCount ();
        int nX = m_nX - 5;
        int nY = m_nY - 5;

    // Add a tag to the looks image view
        FrameLayout lContainer = (FrameLayout) getLayoutInflater ().inflate (R.layout.item_tag, m_lTagsContainer, false);
        lContainer.setPadding (nX, nY, 0, 0);

    // Set the index on the tag
        TextView vTag = (TextView) lContainer.findViewById (R.id.tvItemIndex);
        vTag.setText (String.valueOf (nTagCount + 1));
        m_lTagsContainer.addView (lContainer);

    // Inflate a new tag row
        View vRow = getLayoutInflater ().inflate (R.layout.tab_item, m_lTagsList, false);

    // Get references to the item's UI widgets
        LBTextView tvIndex = (LBTextView) vRow.findViewById (R.id.tvItemTabIndex);
        LBTextView tvName = (LBTextView) vRow.findViewById (R.id.tvItemTabName);
        TextView tvBrand = (TextView) vRow.findViewById (R.id.tvItemTabBrand);
        ImageView ivArrow = (ImageView) vRow.findViewById (R.id.ivItemTabLinkIndicator);

    // Make sure the fonts used in the tab is styled appropriately
        tvIndex.setAsBold ();
        tvName.setAsBold ();

    // Enable the necessary UI widgets
        tvIndex.setVisibility (View.VISIBLE);
        ivArrow.setVisibility (View.VISIBLE);

    // Set the tab text for the new tab
        tvIndex.setText (String.valueOf (nTagCount + 1));
        tvIndex.setTextSize (18);
        tvName.setText (item.getName ());

        String sBrand = item.getBrand ();
        if (sBrand != null && sBrand.length () > 0)
        {
            tvBrand.setText (sBrand);
            tvBrand.setVisibility (View.VISIBLE);
        }

        vRow.setTag (nTagCount);
        vRow.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View  v)
            {
                int nIndex = (Integer) v.getTag ();
                LBItem item = m_zItems.get (nIndex);

                onEditItem (item);
            }
        });

    // Register the row for a context menu
        registerForContextMenu (vRow);

    // Add the new tag row to the table
        m_lTagsList.addView (vRow, m_lTagsList.getChildCount ());

    // Toggle the table visibility if necessary
        if (m_zItems.size () == 1)
        {
            m_lEmptyTagList.setVisibility (View.GONE);
            findViewById (R.id.lTagsItemListContainer).setVisibility (View.VISIBLE);
        }
    }

    private void editItem (Intent data)
    {
        if (m_nItemToEditIndex >= 0)
        {
        // Store the item data in the editing item
            final LBItem item = m_zItems.get (m_nItemToEditIndex);
            item.setName (data.getStringExtra (getString (R.string.item_param_name)));
            item.setBrand (data.getStringExtra (getString (R.string.item_param_brand_name)));
            item.setURL (data.getStringExtra (getString (R.string.item_param_url)));
            item.setCategory (data.getIntExtra (getString (R.string.item_param_category_id), -1));

        // Remove the tab at the specified location
            m_lTagsList.removeViewAt (m_nItemToEditIndex);

        // Add a new tab
            View vRow = getLayoutInflater ().inflate (R.layout.tab_item, m_lTagsList, false);

        // Get references to the item's UI widgets
            LBTextView tvIndex = (LBTextView) vRow.findViewById (R.id.tvItemTabIndex);
            LBTextView tvName = (LBTextView) vRow.findViewById (R.id.tvItemTabName);
            TextView tvBrand = (TextView) vRow.findViewById (R.id.tvItemTabBrand);
            ImageView ivArrow = (ImageView) vRow.findViewById (R.id.ivItemTabLinkIndicator);

        // Make sure the fonts used in the tab is styled appropriately
            tvIndex.setAsBold ();
            tvName.setAsBold ();

        // Enable the necessary UI widgets
            tvIndex.setVisibility (View.VISIBLE);
            ivArrow.setVisibility (View.VISIBLE);

        // Set the tab text for the new tab
            tvIndex.setText (String.valueOf (m_nItemToEditIndex + 1));
            tvIndex.setTextSize (18);
            tvName.setText (item.getName ());

            String sBrand = item.getBrand ();
            if (sBrand != null && sBrand.length () > 0)
            {
                tvBrand.setText (sBrand);
                tvBrand.setVisibility (View.VISIBLE);
            }

            vRow.setTag (m_nItemToEditIndex);
            vRow.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (View  v)
                {
                    // Captures the item directly, where the other rows look it up by their tag
                    // index.
                    onEditItem (item);
                }
            });

        // Register the row for a context menu
            registerForContextMenu (vRow);

        // Add the new tag row to the table
            m_lTagsList.addView (vRow, m_nItemToEditIndex);

        // Reset the item edit index
            m_nItemToEditIndex = -1;
        }
    }


/**
 * Image utility methods.
 **/
    public int calculateInSampleSize (BitmapFactory.Options options, int reqWidth)
    {
    // Get the raw width of the image
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images no wider than reqWidth are decoded at full size.
        if (width > reqWidth)
        {
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps
            // the halved width larger than the requested width.
            while ((halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public Bitmap decodeSampledBitmapFromFile (String sPath, int reqWidth)
    {
    // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options ();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
        // bitmap.
        BitmapFactory.decodeFile (sPath, options);

    // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize (options, reqWidth);

    // Store the in sample size
        m_nInSampleSize = options.inSampleSize;

    // Decode the bitmap for real
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile (sPath, options);
    }


/**
 * Inner classes.
 **/
    private class PlaceItemTagListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapConfirmed (MotionEvent event)
        {
            onPlaceItemTag (event);
            return (true);
        }
    }
}
