/*
 * Adds nothing to ListView except RowType, which names the two kinds of rows a list can hold,
 * looks and ads. The constructors only forward their arguments to ListView.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListWithAdsView extends ListView {

    public enum RowType {
        LOOK_ROW,
        AD_ROW
    }

    public ListWithAdsView(Context context) {
        super(context);
    }


    public ListWithAdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ListWithAdsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
