/*
 * Collapsible section with a bold header, an indicator arrow and a content container that callers
 * fill through addContent. Clicking anywhere on the layout toggles the container through
 * collapseContent or expandContent and then passes the new visibility to every registered
 * listener. Calling those two methods directly changes the view without notifying anyone, so
 * callers that need listeners informed must also call notifyListeners themselves.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Fx;

import java.util.ArrayList;

public class ExpandableLayout extends LinearLayout {
    private TextView m_tvHeader = null;
    private ImageView m_ivExpandCollapseIndicator = null;
    private LinearLayout m_lExpandableContent = null;
    /**
     * Listeners are appended and never removed; each one is called in registration order.
     */
    private ArrayList<ExpandableLayoutStateListener> m_zListeners = new ArrayList<>();

    public ExpandableLayout(Context context) {
        super(context);
        initViews(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.expandable_layout, this, true);

        m_tvHeader = (TextView) findViewById(R.id.tvExpandableViewHeader);
        m_ivExpandCollapseIndicator = (ImageView) findViewById(R.id.ivExpandableViewIndicator);
        m_lExpandableContent = (LinearLayout) findViewById(R.id.lExpandableViewContent);

        m_tvHeader.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown also checks ancestors, so content hidden by a parent counts as collapsed
                // and a click expands it.
                if (m_lExpandableContent.isShown()) {
                    collapseContent();
                    notifyListeners(false);
                } else {
                    expandContent();
                    notifyListeners(true);
                }
            }
        });
    }

    public void collapseContent() {
        Fx.collapse(getContext(), m_lExpandableContent);
        m_lExpandableContent.setVisibility(View.GONE);
        m_ivExpandCollapseIndicator.setImageDrawable(getResources().getDrawable(R.drawable.icon_next));
    }

    public void expandContent() {
        Fx.expandView(getContext(), m_lExpandableContent);
        m_lExpandableContent.setVisibility(View.VISIBLE);
        m_ivExpandCollapseIndicator.setImageDrawable(getResources().getDrawable(R.drawable.icon_expand));
    }

    public void setHeader(String sHeader) {
        m_tvHeader.setText(sHeader);
    }

    public void addContent(View v, LinearLayout.LayoutParams params) {
        m_lExpandableContent.addView(v, params);
    }

    public void removeAllContent() {
        // Removes every child of the content container, unlike CtrlPanelItem.removeAllContent,
        // which keeps the first child.
        m_lExpandableContent.removeAllViews();
    }

    /**
     * Appends to the list instead of replacing the earlier listener, so registering the same
     * listener twice makes it fire twice on each toggle.
     */
    public void setOnStateChangedListener(ExpandableLayoutStateListener l) {
        m_zListeners.add(l);
    }

    /**
     * Public so that code toggling through expandContent or collapseContent can report the change
     * to listeners too.
     */
    public void notifyListeners(boolean bIsContentVisible) {
        for (ExpandableLayoutStateListener l : m_zListeners) {
            l.onContentVisibilityChanged(bIsContentVisible);
        }
    }

    public interface ExpandableLayoutStateListener {
        void onContentVisibilityChanged(boolean bIsContentVisible);
    }
}
