package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of a message thread whose adapters tell incoming from outgoing message rows by
 * MessageType.
 */
public class LBMessageListView extends ListView {

    /**
     * The ordinals noted here are used as view type indexes; reordering changes them.
     */
    public enum MessageType {
        /**
         * New types go after the last one so the existing ordinals stay valid.
         */
        INCOMING_MESSAGE, // 0
        OUTGOING_MESSAGE // 1
    }


    public LBMessageListView(Context context) {
        super(context);
    }


    public LBMessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public LBMessageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
