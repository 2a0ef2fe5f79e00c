/*
 * A segmented toggle that lays out one labeled item per string in a row and highlights exactly
 * one. setItems rebuilds every item view and selects the first without notifying. An item click
 * finds its index by label and selects it with notification. setSelectedItem moves the highlight,
 * giving the first and last items their own edge backgrounds, and setItemCount shows or hides a
 * count badge on one item. setItems must run before selecting, counting or reading the selection.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltafen.lookbook.R;

import java.util.ArrayList;

public class MultiStateToggle extends RelativeLayout {

    public interface MultiStateToggleListener {
        public void onToggleStateChanged();
    }


    /** METHODS */
    //
    // Constructors
    //

    public MultiStateToggle(Context context) {
        super(context);
        // Each constructor calls init, so the lists and the item container exist however the
        // toggle is created.
        init(context);
    }


    public MultiStateToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    public MultiStateToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    //
    // Events
    //

    private void init(Context context){
        m_context = context;

        m_zItems = new ArrayList<View>();
        m_zListeners = new ArrayList<MultiStateToggleListener>();

        m_inflater = LayoutInflater.from(context);
        m_inflater.inflate(R.layout.multi_state_toggle, this, true);

        m_lItems = (LinearLayout)findViewById(R.id.lMultiStateToggleItems);
    }


    //
    // Controller
    //

    public void setItems(String[] szItems){

        m_szItems = szItems;

        // Both the views and the parallel list are cleared, so indexes restart at zero for the new
        // labels.
        m_lItems.removeAllViews();
        m_zItems.clear();
        // The old index may be past the end of the new items.
        m_nSelectedIndex = 0;

        // construct
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        // Every item shares the same params with weight 1, so the items split the row's space
        // equally.
        for ( int i = 0; i < m_szItems.length; i++ ) {
            View vItem = m_inflater.inflate(R.layout.multi_state_toggle_item, m_lItems, false);
            vItem.setBackgroundResource(R.drawable.bg_multi_state_toggle);
            vItem.setBackgroundColor(Color.TRANSPARENT);

            // The label doubles as the item's tag, and the click handler uses it to find the
            // item's index.
            vItem.setTag(m_szItems[i]);

            TextView tvItemName = (TextView)vItem.findViewById(R.id.tvMultiStateToggleItemName);
            tvItemName.setText(m_szItems[i]);

            vItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Labels are compared with equals, so duplicates all match. With labels A, B,
                    // A, a click on either A selects index 0 and then index 2, ending on 2, and
                    // notifies listeners twice.
                    for ( int i = 0; i < m_zItems.size(); i++ ) {
                        if ( v.getTag().equals(m_zItems.get(i).getTag()) ) {
                            setSelectedItem(i, true);
                        }
                    }
                }
            });

            m_zItems.add(vItem);
            m_lItems.addView(vItem, params);
        }

        // No notification here: rebuilding the items is not reported as a state change.
        setSelectedItem(0, false);
    }

    public void setSelectedItem(int nIndex, boolean bNotifyListeners){
        // The check is on the old index. With no items it fails, so nothing is selected and no
        // listener is called.
        if ( m_nSelectedIndex >= 0 && m_nSelectedIndex < m_zItems.size()) {
            // deselect old one
            View vPreviousItem = m_zItems.get(m_nSelectedIndex);
            vPreviousItem.setBackgroundColor(Color.TRANSPARENT);
            TextView tvPreviousItem = (TextView)vPreviousItem.findViewById(R.id.tvMultiStateToggleItemName);
            tvPreviousItem.setTextAppearance(m_context, R.style.MultiStateToggleTextStyle);

            // select new one
            m_nSelectedIndex = nIndex;

            // nIndex must lie between zero and the last item, or get throws.
            View vSelectedItem = m_zItems.get(m_nSelectedIndex);

            // With three items, index 0 takes the left edge background, 2 the right one and 1 the
            // middle one. A single item counts as index 0 and takes the left one.
            if ( m_nSelectedIndex == 0 ) {
                vSelectedItem.setBackgroundResource(R.drawable.bg_multi_state_toggle_selected_item_left);
            }
            else if ( m_nSelectedIndex == m_zItems.size()-1 ) {
                vSelectedItem.setBackgroundResource(R.drawable.bg_multi_state_toggle_selected_item_right);
            }
            else {
                vSelectedItem.setBackgroundResource(R.drawable.bg_multi_state_toggle_selected_item);
            }

            TextView tvSelectedItem = (TextView)vSelectedItem.findViewById(R.id.tvMultiStateToggleItemName);
            tvSelectedItem.setTextAppearance(m_context, R.style.MultiStateToggleSelectedItemTextStyle);

            // notify listeners
            if ( bNotifyListeners )
                notifyListeners();
        }
    }

    /**
     * nIndex must be a valid item. A count of zero or below hides the badge, and any positive
     * count shows it as plain digits.
     */
    public void setItemCount(int nIndex, int nCount){
        View vMultiStateToggleItem = m_zItems.get(nIndex);
        TextView tvItemCount = (TextView)vMultiStateToggleItem.findViewById(R.id.tvMutliStateToggleItemCount);
        if ( nCount > 0 ) {
            tvItemCount.setText(String.valueOf(nCount));
            tvItemCount.setVisibility(VISIBLE);
        } else {
            tvItemCount.setVisibility(GONE);
        }
    }

    //
    // Other
    //

    public int getSelectedItemIndex(){
        return m_nSelectedIndex;
    }

    public String getSelectedItem(){
        // setItems must have run first, since m_szItems is null until then.
        return m_szItems[m_nSelectedIndex];
    }

    /**
     * Listeners are added, never replaced, so registering the same one twice makes it fire twice.
     */
    public void setOnStateChangedListener(MultiStateToggleListener l){
        m_zListeners.add(l);
    }

    /**
     * Fires every listener in the order they were registered, without changing the selection.
     */
    public void notifyListeners(){
        for ( MultiStateToggleListener l : m_zListeners ) {
            l.onToggleStateChanged();
        }
    }


    /** PROPERTIES */
    //
    // Members
    //

    // UI
    private LinearLayout m_lItems = null;

    // Data
    private LayoutInflater m_inflater;
    private String[] m_szItems;
    /**
     * Index of the highlighted item, reset to 0 by setItems.
     */
    private int m_nSelectedIndex = 0;
    /**
     * Item views in the same order as m_szItems, so an index means the same item in both.
     */
    private ArrayList<View> m_zItems;
    private ArrayList<MultiStateToggleListener> m_zListeners = null;
    private Context m_context;

}
