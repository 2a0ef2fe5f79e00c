/*
 * Shows one look as a photo with overlays: a hype button, a hype count, a tag count, and numbered
 * item tags drawn over the image on request. setLook stores the look and refreshes the hype state.
 * loadLookBitmap then fills the image from the image loader's memory cache or from a network load,
 * and both paths end in initLook, which attaches the caller's image listeners and reveals the
 * overlays. The image view's tag holds the URL of the bitmap it shows, which is how hasLookLoaded
 * tells whether a reload is needed. Hype taps post to the API, and a response handler updates the
 * shared session user and the look model; tag visibility changes go out to the registered
 * TagsStateListeners.
 */
package com.beltafen.lookbook.components;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.fragments.ShowScreenFragment;
import com.beltafen.lookbook.model.LBItem;
import com.beltafen.lookbook.model.LBLook;
import com.beltafen.lookbook.util.LBClient;
import com.beltafen.lookbook.util.LBHttpResponseHandler;
import com.beltafen.lookbook.util.LBSession;
import com.beltafen.lookbook.util.Utilities;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * m_look starts null, and most methods below dereference it without a check, so setLook must run
 * before loadLookBitmap, clearLookBitmap, getPhotoURL or initLook.
 */
public class LBLookView extends RelativeLayout
{
    
    /**
     * Its tag holds the URL of the bitmap on screen, and is null while the view is empty or still
     * loading.
     */
    private LBTouchableImageView		m_ivLook = null;
    private TextView					m_tvHypeBtn = null;
    /**
     * Its layout params are rebuilt by setData for the user's own looks, and it is hidden while
     * tags are drawn.
     */
    private RelativeLayout				m_lHypesCountContainer = null;
    private TextView					m_tvHypesCount = null;
    /**
     * Flashed in place of the count and faded out by hypeLook; the minus label below does the same
     * for unhypeLook.
     */
    private TextView					m_tvPlusOneHypeLbl = null;
    private TextView					m_tvMinusOneHypeLbl = null;
    /**
     * Overlay sized to the image by drawTags, which fills it with one inflated tag per item;
     * onHideTags empties it again.
     */
    private FrameLayout					m_lItemTagsContainer = null;
    private RelativeLayout				m_lTagsCountContainer = null;
    private TextView					m_tvTagsCount = null;
    /**
     * Shown by clearLookBitmap and hidden as soon as a bitmap is displayed.
     */
    private ProgressBar					m_vLookImageLoadingSpinner = null;
    private ProgressBar					m_vHypeProgress = null;
    /**
     * Set in onHype before the request is posted and cleared by both callbacks of
     * HypeResponseHandler.
     */
    private boolean						m_bHypingLook = false;
    
    /**
     * Chooses the photo size, where the tag count comes from, and whether a tag-count tap opens a
     * new screen or overlays the tags.
     */
    private boolean						m_bInListMode = false;
    
    private String						m_sScreen = null;	// Used for analytics
    private LBLook						m_look = null;
    private LayoutInflater				m_inflater = null;
    
    /**
     * These three are only stored by their setters and attached to the image in initLook, so they
     * take effect once a bitmap is shown.
     */
    private View.OnClickListener						m_listenerLookImageClick = null;
    private View.OnLongClickListener					m_listenerLookImageLongClick = null;
    private LBTouchableImageView.OnDoubleTapListener	m_listenerLookImageDoubleTap = null;
    
    /**
     * Every listener passed to setOnStateChangedListener is appended here, and notifyListeners
     * calls them in order of registration.
     */
    private ArrayList<TagsStateListener>				m_zListeners = new ArrayList<TagsStateListener>();
    /**
     * Only one is held; each call to the setter replaces it.
     */
    private LookLoadedListener                          m_listenerLookLoaded = null;
    
    //==========================================================================================
    //
    //------------------------------------------------------------------------------------------
    public static interface TagsStateListener
    {
        /**
         * Called with true after a tag-count tap outside list mode, and with false after a tap on
         * the tags overlay outside list mode.
         */
        public void onTagsVisibilityChanged(boolean bAreTagsVisible);
    }
    
    //==========================================================================================
    //
    //------------------------------------------------------------------------------------------
    public static interface LookLoadedListener
    {
        /**
         * Called from initLook after a bitmap is shown, only when the look has at least one item.
         */
        public void onLookLoaded();
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public LBLookView(Context context)
    {
        super(context);
        // Every constructor ends in the same inflation, so views created in code and from XML get
        // the same children and listeners.
        initViews(context);
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public LBLookView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context);
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public LBLookView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context);
    }
    
    //==========================================================================================
    //
    //------------------------------------------------------------------------------------------
    private void initViews(Context context)
    {
        m_inflater = LayoutInflater.from(context);
        // Because attachToRoot is true, the layout's children become children of this view, which
        // lets the findViewById calls below find them.
        m_inflater.inflate(R.layout.look, this, true);
        
        m_ivLook = (LBTouchableImageView) findViewById(R.id.ivLookImage);
        m_tvHypeBtn = (TextView) findViewById(R.id.tvLookHypeBtn);
        m_lHypesCountContainer = (RelativeLayout) findViewById(R.id.lLookHypesCountContainer);
        m_tvHypesCount = (TextView) findViewById(R.id.tvLookHypesCount);
        m_tvPlusOneHypeLbl = (TextView) findViewById(R.id.tvLookPlusOneLbl);
        m_tvMinusOneHypeLbl = (TextView) findViewById(R.id.tvLookMinusOneLbl);
        m_lItemTagsContainer = (FrameLayout) findViewById(R.id.lLookTagsContainer);
        m_lTagsCountContainer = (RelativeLayout) findViewById(R.id.lLookTagsCountContainer);
        m_tvTagsCount = (TextView) findViewById(R.id.tvLookTagsCount);
        m_vLookImageLoadingSpinner = (ProgressBar) findViewById(R.id.vLookProgress);
        m_vHypeProgress = (ProgressBar) findViewById(R.id.vLookHypeProgress);

        // Hide the tags when we click the tags container
        m_lItemTagsContainer.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // In list mode a tap on the overlay does nothing, because tags are never drawn
                // inline there.
                if(!m_bInListMode)
                {
                    onHideTags();
                    notifyListeners(false);
                }
            }
        });

        // Custom hype button
        m_tvHypeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onHype();
            }
        });

        m_lTagsCountContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // In list mode the tags open in a full-screen fragment rather than over this row.
                if(m_bInListMode)
                    pushShowScreenFragment();
                else
                {
                    // The listeners hear true even when onTags draws nothing because the view is
                    // hidden or has no drawable.
                    onTags();
                    notifyListeners(true);
                }
            }
        });
    }
    
    //==========================================================================================
    // Sets all the data that changes upon inflation or viewing of a new look
    //------------------------------------------------------------------------------------------
    public void setLook(LBLook look, String sScreen)
    {
        m_look = look;
        m_sScreen = sScreen;

        // Only the hype state and count are refreshed here; the image still needs a separate
        // loadLookBitmap call.
        setData();
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void setImageOnClickListener(View.OnClickListener listener)
    {
        // Stored only; it is attached to the image the next time initLook runs.
        m_listenerLookImageClick = listener;
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void setImageOnLongClickListener(View.OnLongClickListener listener)
    {
        m_listenerLookImageLongClick = listener;
    }
    
    public void setImageOnDoubleTapListener(LBTouchableImageView.OnDoubleTapListener listener)
    {
        m_listenerLookImageDoubleTap = listener;
    }
    
    //==========================================================================================
    // Updates the hype button and the hypes count from the look
    //------------------------------------------------------------------------------------------
    private void setData()
    {
        // A null look leaves every widget as it was.
        if(m_look != null)
        {
            // Set the hype button
            if(LBSession.getSession().isLoggedIn() && LBSession.getSession().getUser().hasLookHyped(m_look.getID()))
                m_tvHypeBtn.setBackgroundColor(getResources().getColor(R.color.teal_semi_transparent));
            else
                m_tvHypeBtn.setBackgroundColor(getResources().getColor(R.color.black_semi_transparent));
            
            // Set the hypes count
            m_tvHypesCount.setText(NumberFormat.getNumberInstance(Locale.US).format(m_look.getNumHypes()));
            // The count above uses US grouping whatever the device locale, so 1234567 shows as
            // 1,234,567.
            m_lHypesCountContainer.setBackgroundColor(getResources().getColor(R.color.black_semi_transparent));
            
            // Reposition the hypes count for own looks
            if(m_look.isOwnLook())
            {
                // Fresh params anchor the count right of the hype button id and to the image's
                // bottom edge, replacing whatever params the container had.
                RelativeLayout.LayoutParams lpHypesCount = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lpHypesCount.addRule(RelativeLayout.RIGHT_OF, R.id.tvLookHypeBtn);
                lpHypesCount.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.ivLookImage);
                // getDimension returns pixels as a float, and the cast truncates it; the margin
                // goes on the left and bottom only.
                int nMargin = (int) getResources().getDimension(R.dimen.hypes_margin);
                lpHypesCount.setMargins(nMargin, 0, 0, nMargin);
                m_lHypesCountContainer.setLayoutParams(lpHypesCount);
            }
        }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public String getPhotoURL()
    {
        String sPhotoURL = null;
        
        // The full view always asks for the large photo; list mode asks for it only on large and
        // extra-large screens. For example, a normal-size phone in list mode gets the medium URL.
        if(!m_bInListMode)
            sPhotoURL = m_look.getPhotoLargeURL();
        else
        {
            switch(LookbookApplication.getInstance().getScreenSize())
            {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:                        
                    sPhotoURL = m_look.getPhotoLargeURL();
                    break;
                
                default:                        
                    sPhotoURL = m_look.getPhotoMediumURL();
                    break;
            }
        }
        
        return sPhotoURL;
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public ImageView getLookImageView()
    {
        return m_ivLook;
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public boolean hasLookLoaded()
    {
        // The tag is set only once a bitmap is on screen, so this is false while loading, and also
        // false after the look, list mode or screen size changes the URL that getPhotoURL returns.
        String sLookURL = (String) m_ivLook.getTag();
        return (sLookURL != null && sLookURL.equals(getPhotoURL()));
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void loadLookBitmap(boolean bLoadImage)
    {
        // When the current URL is already shown, nothing changes, and the bitmap and overlays stay
        // as they are.
        if(!hasLookLoaded())
        {
            // Clearing first shows the spinner and hides the overlays before either the cache or
            // the network supplies the bitmap.
            clearLookBitmap();
            
            // Try to get the image out of the memory cache
            List<Bitmap> bmzCachedLooks = MemoryCacheUtils.findCachedBitmapsForImageUri(getPhotoURL(), ImageLoader.getInstance().getMemoryCache());
            // A cache hit with a recycled bitmap is loaded again like a miss.
            if(bmzCachedLooks.size() > 0)
            {
                // Only the first cached bitmap for this URI is tried, whatever its size.
                Bitmap bmCachedLook = bmzCachedLooks.get(0);
                if(bmCachedLook != null && !bmCachedLook.isRecycled())
                {
                    // A usable cache hit is shown at once, without the fade used for network
                    // loads.
                    m_vLookImageLoadingSpinner.setVisibility(View.GONE);
                    m_ivLook.setImageBitmap(bmCachedLook);
                    // The tag is set before initLook so hasLookLoaded already reports true. When
                    // bLoadImage is false and there is no usable hit, the view is left cleared
                    // with the spinner, and a later call with true loads it.
                    m_ivLook.setTag(getPhotoURL());
                    initLook();
                }
                else if(bLoadImage)
                    getLookImage();
            }
            else if(bLoadImage)
                getLookImage();
        }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    private void initLook()
    {
        // Set the listeners
        if(m_listenerLookImageClick != null)
            m_ivLook.setOnSingleTapListener(m_listenerLookImageClick);
        
        // Each listener is attached only when non-null, so a null setter call leaves the image's
        // earlier listener in place.
        if(m_listenerLookImageLongClick != null)
            m_ivLook.setOnLongClickListener(m_listenerLookImageLongClick);
        
        if(m_listenerLookImageDoubleTap != null)
            m_ivLook.setOnDoubleTapListener(m_listenerLookImageDoubleTap);
        
        // Render the look
        if(m_look.isOwnLook())
            m_tvHypeBtn.setVisibility(View.GONE);
        else
            m_tvHypeBtn.setVisibility(View.VISIBLE);
        
        // The hype button visibility above matches onTags and onHideTags: own looks get GONE, so
        // the button takes no space.
        m_lHypesCountContainer.setVisibility(View.VISIBLE);
        m_tvHypesCount.setVisibility(View.VISIBLE);
        
        // List mode reads the item count from getItemsCount, while the full view counts the
        // entries of the items JSON array that drawTags iterates.
        int nItemsCount = 0;
        if(m_bInListMode)
            nItemsCount = m_look.getItemsCount();
        else
            nItemsCount = m_look.getItems().length();
           
        // INVISIBLE keeps the container's space in the layout, so nothing around it moves for
        // looks without items.
        if(nItemsCount == 0)
            m_lTagsCountContainer.setVisibility(View.INVISIBLE);
        else
        {
            m_lTagsCountContainer.setVisibility(View.VISIBLE);
            m_tvTagsCount.setText(String.valueOf(nItemsCount));
            
            // Looks with zero items return before this, so the loaded listener never hears about
            // them.
            if(m_listenerLookLoaded != null)
                m_listenerLookLoaded.onLookLoaded();
        }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void clearLookBitmap()
    {
        // The previous bitmap and its URL tag are removed and the controls are hidden before a
        // new load, so a recycled view never shows the old look's image or counts while the
        // spinner runs, and a view bound back to the old look loads it again.
        m_ivLook.setImageDrawable(null);
        m_ivLook.setTag(null);
        
        // Set the desired defaults of the look        
        int nScreenWidth = LookbookApplication.getInstance().getScreenWidth();
        // The height keeps the look's aspect ratio at full screen width, rounded up. For example,
        // a screen 1080 wide and a look of 500x333 give 1080*333/500 = 719.28, so the height is
        // 720.
        int nHeight = (int) Math.ceil(((float) nScreenWidth) * m_look.getHeight() / m_look.getWidth());
        // New params replace any layout rules the image had, so it sits at the top left of this
        // layout at the computed size.
        m_ivLook.setLayoutParams(new RelativeLayout.LayoutParams(nScreenWidth, nHeight));
        
        // The hype button and counts stay hidden until initLook reveals them after a bitmap
        // arrives.
        m_tvHypeBtn.setVisibility(View.INVISIBLE);
        m_lHypesCountContainer.setVisibility(View.INVISIBLE);
        m_lTagsCountContainer.setVisibility(View.INVISIBLE);
        m_vLookImageLoadingSpinner.setVisibility(View.VISIBLE);
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    private void getLookImage()
    {
        // The image loader puts the bitmap into m_ivLook itself. The listener only adds the fade,
        // marks the view as loaded and runs initLook. A null or recycled result leaves the spinner
        // up and the tag null, so the next loadLookBitmap tries again.
        ImageLoader.getInstance().displayImage(getPhotoURL(), m_ivLook, new SimpleImageLoadingListener()
        {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
            {
                if(loadedImage != null && !loadedImage.isRecycled())
                {
                    m_vLookImageLoadingSpinner.setVisibility(View.GONE);
                    // Fades the image in over 250 ms.
                    FadeInBitmapDisplayer.animate(m_ivLook, 250);
                    m_ivLook.setTag(getPhotoURL());
                    initLook();
                }
            }
        });
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void setAsInListMode(boolean bInListMode)
    {
        // Read later by getPhotoURL, initLook and the click handlers, so set it before
        // loadLookBitmap to get the right photo size and tag count.
        m_bInListMode = bInListMode;
    }
    
    //==========================================================================================
    //
    //------------------------------------------------------------------------------------------
    private void drawTags()
    {
        // Logs one show-tags analytics event, with only the category set, each time the tags are
        // drawn.
        EasyTracker oEasyTracker = EasyTracker.getInstance(getContext());
        if(oEasyTracker != null)
            oEasyTracker.send(MapBuilder.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_show_tags), null, null, null).build());
        
        // Measured sizes are zero until the view has been laid out; onTags calls this only while
        // the view is shown.
        int nImageWidth = m_ivLook.getMeasuredWidth();
        int nImageHeight = m_ivLook.getMeasuredHeight();
        
        // Lay the tags down atop the look
        m_lItemTagsContainer.setVisibility(View.VISIBLE);
        // The overlay takes exactly the image's size, so tag padding is measured from the image's
        // top left corner.
        m_lItemTagsContainer.setLayoutParams(new RelativeLayout.LayoutParams(nImageWidth, nImageHeight));
        
        // The loaded bitmap may differ in size from the view, so the ratio between them
        // is needed to calculate the item tag coordinates.
        Drawable d = m_ivLook.getDrawable();
        // For example, a view 720 wide showing a bitmap 1080 wide gives a factor of about 0.667;
        // factors below 1 mean the bitmap was scaled down to fit.
        float fWidthScalingFactor = (float) nImageWidth / d.getIntrinsicWidth();
        float fHeightScalingFactor = (float) nImageHeight / d.getIntrinsicHeight();
        
        // Screen size and density choose the adjustment applied to every tag in the loop below.
        int nScreenSize = LookbookApplication.getInstance().getScreenSize();
        float fScreenDensity = LookbookApplication.getInstance().getScreenDensity();
        
        try
        {
            double dScreenDensity = fScreenDensity;
            JSONArray jzItems = m_look.getItems();
            for(int i = 0; i < jzItems.length(); i++)
            {
                // Items are wrapped in order, and getX and getY give the raw tag coordinates that
                // the cases below rescale.
                final LBItem item = new LBItem(jzItems.getJSONObject(i));
                int nX = item.getX();
                int nY = item.getY();
                
                // *****************************************************************************
                // Adjust the tag coordinates for the screen size
                // *****************************************************************************
                switch(nScreenSize)
                {
                    // Undefined, large and extra-large screens change coordinates only when the
                    // bitmap was scaled down: first to view scale, then by the fixed 1.7142857.
                    // For example, x 300 with factor 0.5 becomes 150 and then 257.
                    case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        if(fWidthScalingFactor < 1)					// Only when the bitmap was scaled down
                        {
                            nX = (int) (nX * fWidthScalingFactor);
                            nY = (int) (nY * fHeightScalingFactor);

                            float fScale = 1.7142857f;
                            nX = (int) (nX * fScale);
                            nY = (int) (nY * fScale);
                        }
                        
                        break;
                    
                    // Small screens just halve with integer division, so x 301 becomes 150.
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        nX /= 2;
                        nY /= 2;
                        break;
                    
                    // Normal screens scale to the view, multiply by the fixed 2.7142856, then
                    // divide by the density, or by 1.7 when the density is above 1.5. For example,
                    // x 200 with factor 0.5 gives 100, then 271, then 180 at density 1.5 or 159 at
                    // density 3.
                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        nX = (int) (nX * fWidthScalingFactor);
                        nY = (int) (nY * fHeightScalingFactor);
                        float fScale = 2.7142856f;
                        nX = (int) (nX * fScale);
                        nY = (int) (nY * fScale);
                        
                        if(dScreenDensity <= 1.5)
                        {
                            nX = (int) (nX / dScreenDensity);
                            nY = (int) (nY / dScreenDensity);
                        }
                        else
                        {
                            nX = (int) (nX / 1.7);
                            nY = (int) (nY / 1.7);
                        }
                        break;
                    
                    // Any other screen size uses the raw item coordinates.
                    default:
                        break;
                }
                
                // Rescale tags that fall outside the view
                if(nImageWidth < nX)
                {
                    // A coordinate past the view's edge is mapped from the look's size to the
                    // view's size and moved 15 px back in. For example, view width 720, look width
                    // 1000 and x 900 give 648, then 633.
                    nX = (int) (nX * (((float) nImageWidth) / m_look.getWidth()));
                    nX -= 15;
                }
                if(nImageHeight < nY)
                {
                    nY = (int) (nY * (((float) nImageHeight) / m_look.getHeight()));
                    nY -= 15;
                }
                
                // Inflate a new tag
                FrameLayout lContainer = (FrameLayout) m_inflater.inflate(R.layout.item_tag, m_lItemTagsContainer, false);
                // The tag is placed through top and left padding, 15 px up and left of the
                // computed point; x 633 becomes a left padding of 618.
                lContainer.setPadding(nX - 15, nY - 15, 0, 0);
                
                // Labels are 1-based and follow the order of the items JSON array, and the view's
                // tag repeats the label text.
                String sTagNumber = String.valueOf(i + 1);
                TextView tvTag = (TextView) lContainer.findViewById(R.id.tvItemIndex);
                tvTag.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
                tvTag.setText(sTagNumber);
                tvTag.setTag(sTagNumber);
                tvTag.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Analytics
                        EasyTracker oEasyTracker = EasyTracker.getInstance(getContext());
                        if(oEasyTracker != null)
                            oEasyTracker.send(MapBuilder.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_look_item_tag), Utilities.getStringFromResource(R.string.ga_event_action_look_item_tag_outbound_url), null, null).build());
                        
                        // The Skimlinks URL wins when both links exist, and a toast is shown when
                        // neither does.
                        if(item.hasSkimlinksURL())
                        {
                            String sURL = item.getSkimlinksURL();
                            if(!sURL.startsWith("http://") && !sURL.startsWith("https://"))
                                sURL = "http://" + sURL;
                            
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(sURL));
                            
                            try
                            {
                                // If no installed app handles the URI, startActivity throws
                                // ActivityNotFoundException, and a message is shown instead.
                                getContext().startActivity(i);
                            }
                            catch(ActivityNotFoundException e)
                            {
                                Utilities.displayMsg("No activity found to view item");
                            }
                        }
                        else if(item.hasURL())
                        {
                            // The plain item URL gets the same scheme rule and fallback message as
                            // the Skimlinks branch above.
                            String sURL = item.getURL();
                            if(!sURL.startsWith("http://") && !sURL.startsWith("https://"))
                                sURL = "http://" + sURL;
                            
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(sURL));
                            
                            try
                            {
                                getContext().startActivity(i);
                            }
                            catch(ActivityNotFoundException e)
                            {
                                Utilities.displayMsg("No activity found to view item");
                            }
                        }
                        else
                            Utilities.displayMsg("No link associated with this item");
                    }
                });
                
                // Every drawTags call adds a full new set of tags; onHideTags is what removes
                // them.
                m_lItemTagsContainer.addView(lContainer);
            }
        }
        catch(JSONException e1)
        {
            // A malformed item ends the loop there, and tags already added stay visible.
            e1.printStackTrace();
        }
    }
    
    //==========================================================================================
    //
    //------------------------------------------------------------------------------------------
    public void onTags()
    {
        // drawTags needs a drawable for its intrinsic size and a measured image, so without them
        // the overlays stay unchanged.
        if(isShown() && (m_ivLook.getDrawable() != null))
        {
            // The tags are recalculated every time since the view size may have changed
            drawTags();

            // While tags are shown the other overlays are hidden but keep their space, except an
            // own look's hype button, which stays GONE.
            if(m_look.isOwnLook())
                m_tvHypeBtn.setVisibility(View.GONE);
            else
                m_tvHypeBtn.setVisibility(View.INVISIBLE);
            
            m_tvHypesCount.setVisibility(View.INVISIBLE);
            m_lHypesCountContainer.setVisibility(View.INVISIBLE);
            m_lTagsCountContainer.setVisibility(View.INVISIBLE);
        }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void onHideTags()
    {
        // When the view is not shown, tags and overlays keep their current state.
        if(isShown())
        {
            // Hide the tags
            m_lItemTagsContainer.removeAllViews();
            m_lItemTagsContainer.setVisibility(View.INVISIBLE);
            
            // This branch checks m_look for null, unlike onTags, and falls back to a visible hype
            // button.
            if(m_look != null && m_look.isOwnLook())
                m_tvHypeBtn.setVisibility(View.GONE);
            else
                m_tvHypeBtn.setVisibility(View.VISIBLE);
            
            m_tvHypesCount.setVisibility(View.VISIBLE);
            m_lHypesCountContainer.setVisibility(View.VISIBLE);
            m_lTagsCountContainer.setVisibility(View.VISIBLE);
        }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    private void pushShowScreenFragment()
    {
        if(isShown())
        {
            // The new screen gets this look and is asked to open with its tags shown.
            ShowScreenFragment frag = new ShowScreenFragment();
            frag.setLook(m_look);
            frag.initWithTags(true);
            
            // The cast requires this view's context to be a FragmentActivity; any other context
            // throws ClassCastException.
            FragmentManager fragmentManager = ((FragmentActivity)getContext()).getSupportFragmentManager();
            // The screen replaces the main content and joins the back stack so Back returns here.
            // commitAllowingStateLoss lets it commit even after the activity saved its state.
            fragmentManager.beginTransaction().replace(R.id.lMainContent, frag, null).addToBackStack(null).commitAllowingStateLoss();	
        }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void onHype()
    {
        // Only one hype request may be in flight. The flag is cleared in the response handler.
        if(m_bHypingLook == false)
            if(LBSession.getSession().checkLogin(getContext()))
            {
                // Nothing is sent unless checkLogin returns true and a look is bound.
                if(m_look != null)
                {
                    // Setting the flag before posting makes any further tap ignored until a
                    // callback clears it.
                    m_bHypingLook = true;
                    
                    // The hype API path template from resources is filled in with the look's ID.
                    final String sURL = String.format(Utilities.getStringFromResource(R.string.api_hype_look), m_look.getID());
                    LBClient.post(sURL, null, new HypeResponseHandler());
                    
                    // The button is swapped for a spinner until either callback swaps them back.
                    m_tvHypeBtn.setVisibility(View.INVISIBLE);
                    m_vHypeProgress.setVisibility(View.VISIBLE);
                }
            }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    private class HypeResponseHandler extends LBHttpResponseHandler
    {
        // The look the request was sent for
        private final LBLook m_lookHyped = m_look;
        
        //==========================================================================================
        // 
        //------------------------------------------------------------------------------------------
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj)
        {
            // The in-progress state ends with any response. The status is applied while the view
            // still holds the hyped look, even when it arrives while the view is not shown, such
            // as a list row scrolled away; a view rebound to another look leaves it.
            m_vHypeProgress.setVisibility(View.INVISIBLE);
            m_tvHypeBtn.setVisibility(View.VISIBLE);
            m_bHypingLook = false;
            
            // Compared by reference, so the result is dropped once setLook has bound any other
            // look object.
            if(m_look == m_lookHyped)
            {
                // Apply the returned hype status
                try
                {
                    // The status is matched against the hyped and unhyped resource strings; any
                    // other value is shown to the user as a message.
                    String sStatus = jsonObj.getString(Utilities.getStringFromResource(R.string.response_key_status));
                    if(sStatus.equals(Utilities.getStringFromResource(R.string.status_hyped)))
                        hypeLook();
                    else if(sStatus.equals(Utilities.getStringFromResource(R.string.status_unhyped)))
                        unhypeLook();
                    else
                        Utilities.displayMsg(sStatus);
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        //==========================================================================================
        // 
        //------------------------------------------------------------------------------------------
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonObj)
        {
            // Failure resets the same in-progress state as success; messages and re-login happen
            // only while the view is shown.
            m_vHypeProgress.setVisibility(View.INVISIBLE);
            m_tvHypeBtn.setVisibility(View.VISIBLE);
            m_bHypingLook = false;
            
            if(isShown())
            {
                switch(statusCode)
                {
                    // On 401 the session is logged out without the flag's side effect and
                    // checkLogin runs again.
                    case HttpStatus.SC_UNAUTHORIZED:
                        LBSession.getSession().logout(false);
                        LBSession.getSession().checkLogin(getContext());
                        break;
                    
                    default:
                        // Only the first entry of the errors array is shown; a response without
                        // JSON shows nothing.
                        if(jsonObj != null)
                        {
                            try
                            {
                                JSONArray jzErrors = jsonObj.getJSONArray(Utilities.getStringFromResource(R.string.response_key_errors));
                                if(jzErrors != null && jzErrors.length() > 0 && isShown())
                                {
                                    final String sError = jzErrors.getString(0);
                                    Utilities.displayMsg(sError);
                                }
                            }
                            catch(JSONException ex)
                            {
                                // A missing or malformed errors array is only logged.
                                if(ex != null)
                                    ex.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    private void hypeLook()
    {
        // Analytics
        EasyTracker oEasyTracker = EasyTracker.getInstance(getContext());
        // The hype analytics event is sent only when a screen name was given to setLook, and it
        // uses that name as its action.
        if(oEasyTracker != null)
            if(m_sScreen != null)
                oEasyTracker.send(MapBuilder.createEvent(Utilities.getStringFromResource(R.string.ga_event_category_hype), m_sScreen, null, null).build());
        
        // The guard stops a repeated hyped status from adding the look twice to the user's list or
        // raising the count twice.
        if(!LBSession.getSession().getUser().hasLookHyped(m_look.getID()))
        {
            // Update our lists
            LBSession.getSession().getUser().addHypedLook(m_look.getID());
            // The model changes first, so setData then shows the new count; the teal colour below
            // repeats what setData has just set.
            m_look.hypeLook();
            
            setData();
            m_tvHypeBtn.setBackgroundColor(getResources().getColor(R.color.teal_semi_transparent));
            // The count is hidden while the +1 label fades out, and the animation listener shows
            // it again at the end.
            m_tvHypesCount.setVisibility(View.INVISIBLE);
            m_tvPlusOneHypeLbl.setVisibility(View.VISIBLE);
            final Animation aFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            // Clearing stops any fade still running, so a quick second hype restarts it cleanly.
            m_tvPlusOneHypeLbl.clearAnimation();
            aFadeOut.setAnimationListener(
                new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        m_tvPlusOneHypeLbl.setVisibility(View.INVISIBLE);
                        m_tvHypesCount.setVisibility(View.VISIBLE);
                    }
                });
            m_tvPlusOneHypeLbl.startAnimation(aFadeOut);
        }
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    private void unhypeLook()
    {
        // Update our lists
        LBSession.getSession().getUser().removeHypedLook(m_look.getID());
        // Unlike hypeLook there is no membership check here, so every unhyped status runs
        // unhypeLook on the model.
        m_look.unhypeLook();
        
        setData();
        m_tvHypeBtn.setBackgroundColor(getResources().getColor(R.color.black_semi_transparent));
        m_tvHypesCount.setVisibility(View.INVISIBLE);
        m_tvMinusOneHypeLbl.setVisibility(View.VISIBLE);
        final Animation aFadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        m_tvMinusOneHypeLbl.clearAnimation();
        aFadeOut.setAnimationListener(
            new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    m_tvMinusOneHypeLbl.setVisibility(View.INVISIBLE);
                    m_tvHypesCount.setVisibility(View.VISIBLE);
                }
            });
        m_tvMinusOneHypeLbl.startAnimation(aFadeOut);
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public BitmapDrawable getDrawable()
    {
        // Returns null while the image is cleared; a drawable that is not a BitmapDrawable makes
        // this cast throw.
        return (BitmapDrawable) m_ivLook.getDrawable();
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void setOnStateChangedListener(TagsStateListener l)
    {
        // Despite the name this appends; the same listener added twice is notified twice.
        m_zListeners.add(l);
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void notifyListeners(boolean bAreTagsVisible)
    {
        // Listeners run synchronously in the order they were added.
        for(TagsStateListener l : m_zListeners)
            l.onTagsVisibilityChanged(bAreTagsVisible);
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public void setOnLookLoadedListener(LookLoadedListener listener)
    {
        m_listenerLookLoaded = listener;
    }
    
    //==========================================================================================
    // 
    //------------------------------------------------------------------------------------------
    public int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth)
    {
        // Raw width of image
        final int width = options.outWidth;
        // The sample size stays a power of two and doubles while half the width divided by it is
        // still above the required width. For example, 4000 wide with 1000 required gives 2
        // (2000/2 = 1000 is not above 1000); 1500 wide gives 1.
        int inSampleSize = 1;
        
        if(width > requiredWidth)
        {
            // Double the sample size while half the width is still above the required width
            final int halfWidth = width / 2;
            while((halfWidth / inSampleSize) > requiredWidth)
                inSampleSize *= 2;
        }

        return inSampleSize;
    }

    public Bitmap decodeSampledBitmapFromFile(String sPath, int requiredWidth)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth and
        // outHeight in options.
        BitmapFactory.decodeFile(sPath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, requiredWidth);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // The second pass decodes at 1/inSampleSize of each dimension and returns null if the file
        // cannot be decoded.
        return BitmapFactory.decodeFile(sPath, options);
    }
    
    //==========================================================================================
    // Drops the reference to the look image view
    //------------------------------------------------------------------------------------------
    public void clearBitmap()
    {
        // Only this field is cleared; the view stays in the layout, and later methods that use
        // m_ivLook can no longer reach it.
        m_ivLook = null;
    }
}
