package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.model.LBLook;

import java.util.ArrayList;

/**
 * Grid of look thumbnails, each sized to half the screen width with the look's aspect ratio kept.
 */
public class LooksGridAdapter extends ArrayAdapter<LBLook> {

    /** METHODS */
    //
    // Constructors
    //

    public LooksGridAdapter(Context context, ArrayList<LBLook> zItems) {
        super(context, 0, zItems);
        m_inflater = LayoutInflater.from(context);
    }


    //
    // Events
    //

    @Override
    public View getView(int nPos, View convertView, ViewGroup parent) {

        // Stays null when a recycled view carries some other tag; the row is then returned without
        // binding.
        GridItemWrapper wrapper = null;

        if ( convertView == null ) {
            convertView = m_inflater.inflate(R.layout.looks_list_grid_item, parent, false);
            wrapper = new GridItemWrapper();
            wrapper.ivLook = (LBLookImageView)convertView.findViewById(R.id.ivUserLookItem);
            convertView.setTag(wrapper);
        } else if ( convertView.getTag() instanceof GridItemWrapper ) {
            wrapper = (GridItemWrapper)convertView.getTag();
        }

        LBLook look = getItem(nPos);
        if ( look != null && wrapper != null ) {
            // show the look image
            final String sURL = look.getPhotoMediumURL();
            // The tag holds the URL of the image last shown, so a recycled cell already showing
            // this look is not reloaded. It goes with the image, so a cell bound back to that
            // look loads it again.
            if ( !hasLookLoaded(wrapper.ivLook, sURL) ) {
                wrapper.ivLook.setImageDrawable(null);
                wrapper.ivLook.setTag(null);

                // we need to set the bounds of the look image in the grid view
                // base the size on half of the screen width
                int nWidth = LookbookApplication.getInstance().getScreenWidth()/2-10;
                // Keeps the aspect ratio: 530 wide for an 800x1200 look gives ceil(795.0) = 795
                // high. A look width of 0 divides by zero in float and gives an unusable size.
                int nHeight = (int)Math.ceil((float)nWidth*look.getHeight()/look.getWidth());
                wrapper.ivLook.setLayoutParams(new RelativeLayout.LayoutParams(nWidth, nHeight));

                ImageLoader.getInstance().displayImage(sURL, wrapper.ivLook, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if ( loadedImage != null && !loadedImage.isRecycled() ) {
                            // 250 is the fade-in time in milliseconds.
                            FadeInBitmapDisplayer.animate(view, 250);
                            if ( view != null ) {
                                // Tagged only after a good load, so a failed cell is retried on
                                // the next bind.
                                view.setTag(sURL);
                            }
                        }
                    }
                });
            }
        }

        return convertView;
    }

    public boolean hasLookLoaded(ImageView ivLook, String sURL){
        String sTag = (String)ivLook.getTag();
        return ( sTag != null && sTag.equals(sURL) );
    }



    /** PROPERTIES */
    //
    // Members
    //

    // Data
    private LayoutInflater m_inflater = null;


    /** CLASSES */
    //
    // GridItemWrapper
    //

    public class GridItemWrapper {

        public LBLookImageView ivLook;

    }
}
