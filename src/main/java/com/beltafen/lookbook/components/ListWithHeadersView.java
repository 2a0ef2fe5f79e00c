/*
 * Adds nothing to ListView except RowType, which names the two kinds of rows a sectioned list can
 * hold, section headers and items. The constructors only forward their arguments to ListView.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ListWithHeadersView extends ListView {

    public enum RowType {
        HEADER_ROW, // 0
        ITEM_ROW // 1
    }


    public ListWithHeadersView(Context context) {
        super(context);
    }


    public ListWithHeadersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public ListWithHeadersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
