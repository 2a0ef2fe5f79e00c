/*
 * Custom control-panel row that inflates its own layout and shows an icon, a title, a count badge
 * and a "new" marker, with an optional list of text sub-items below it. Callers set both icon
 * resources through setIcons before selection has any visible effect, because setSelected restyles
 * the row only once a selected icon is known. After setAsExpandableItem is called, clicking the
 * row toggles the sub-item container. expandContent and collapseContent keep the indicator arrow
 * in step with that container's visibility.
 */
package com.beltafen.lookbook.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltafen.LookbookApplication;
import com.beltafen.lookbook.R;
import com.beltafen.lookbook.util.Fx;

public class CtrlPanelItem extends RelativeLayout {
	private ImageView m_ivIcon = null;
	private TextView m_tvNewItemIndicator = null;
	private TextView m_tvTitle = null;
	private TextView m_tvCount = null;
    private ImageView m_ivExpandCollapseIndicator = null;
    private LinearLayout m_lExpandableContent = null;

	/**
	 * -1 marks that no icon has been set yet; setSelected checks the selected one against 0.
	 */
	private int m_nIconRes = -1;
	private int m_nSelectedIconRes = -1;
	
	/**
	 * Kept apart from the View's own selected state, since the override of setSelected does not
	 * call super and isSelected reads only this field.
	 */
	private boolean m_bIsSelected = false;

	public CtrlPanelItem(Context context) {		
		super(context);
		initViews(context);
	}
	
	public CtrlPanelItem(Context context, AttributeSet attrs) {		
		super(context, attrs);
		initViews(context);
	}
	
	public CtrlPanelItem(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);
		initViews(context);
	}

	/**
	 * Called from every constructor; inflating with this row as attached root lets the lookups
	 * below find the inflated children, and every later method relies on these fields being
	 * non-null.
	 */
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.ctrl_panel_item, this, true);
		
		m_ivIcon = (ImageView) findViewById(R.id.ivCtrlPanelItemIcon);
		m_tvNewItemIndicator = (TextView) findViewById(R.id.tvCtrlPanelItemNewItemIndicator);
		m_tvTitle = (TextView) findViewById(R.id.tvCtrlPanelItemTitle);
		m_tvCount = (TextView) findViewById(R.id.tvCtrlPanelItemCount);
        m_ivExpandCollapseIndicator = (ImageView) findViewById(R.id.ivExpandableViewIndicator);
        m_lExpandableContent = (LinearLayout) findViewById(R.id.lExpandableViewContent);
	}
	
	public void setTitle(String sTitle) {
		m_tvTitle.setText(sTitle);
	}
	
	/**
	 * Only the normal icon is shown here and the selected one is just stored, so calling this
	 * after setSelected(true) shows the normal icon until selection is set again.
	 */
	public void setIcons(int nIconRes, int nSelectedIconRes) {
		m_nIconRes = nIconRes;
		m_nSelectedIconRes = nSelectedIconRes;
		
		m_ivIcon.setImageResource(m_nIconRes);
	}
	
	public void setCount(int nCount) {
		// Zero or a negative count hides the badge; a count of 3 shows the text "3".
		if (nCount > 0) {
			m_tvCount.setVisibility(View.VISIBLE);
			m_tvCount.setText(String.valueOf(nCount));
		}
		else {
			m_tvCount.setVisibility(View.GONE);
		}
	}
	
	@Override	
	public void setSelected(boolean bIsSelected) {				
		m_bIsSelected = bIsSelected;
				
		// With no selected icon given (still -1), only the flag is recorded and the title style
		// and icon stay as they were.
		if (m_nSelectedIconRes > 0) {
			if (bIsSelected) {
				m_tvTitle.setTextAppearance(getContext(), R.style.CtrlPanelRowTitleSelectedStyle);
				// The typeface is set after the text appearance so that the style cannot replace
				// the app's bold font.
				m_tvTitle.setTypeface(LookbookApplication.getInstance().getLBTypefaceBold());
				m_ivIcon.setImageResource(m_nSelectedIconRes);
			}
			else {
                m_tvTitle.setTextAppearance(getContext(), R.style.CtrlPanelRowTitleStyle);
                m_tvTitle.setTypeface(LookbookApplication.getInstance().getLBTypeface());
                m_ivIcon.setImageResource(m_nIconRes);
            }
        }
    }

    public void setAsNewItem(boolean bShow) {
		if (bShow) {
			m_tvNewItemIndicator.setVisibility(View.VISIBLE);
		}
		else {
			m_tvNewItemIndicator.setVisibility(View.GONE);
		}
	}

    public void setAsExpandableItem() {
        m_ivExpandCollapseIndicator.setVisibility(View.VISIBLE);

        // Replaces any click listener set on the row earlier.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is false when the container or any ancestor is not visible, so in that
                // case a click expands.
                if (m_lExpandableContent.isShown()) {
                    collapseContent();
                } else {
                    expandContent();
                }
            }
        });
    }

	public String getTitle() {
		return m_tvTitle.getText().toString();
	}
	
	@Override
	public boolean isSelected() {
		return m_bIsSelected;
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

    public void addSubItem(String sTitle) {
        TextView tvSubItem = new TextView(getContext());
        tvSubItem.setText(sTitle);
        tvSubItem.setTextAppearance(getContext(), R.style.CtrlPanelRowTitleStyle);
        tvSubItem.setGravity(Gravity.CENTER_VERTICAL);
        // Left indent of 30 dp converted to pixels, e.g. 60 px at density 2.0.
        tvSubItem.setPadding((int)(30 * LookbookApplication.getInstance().getScreenDensity()), 0, 0, 0);

        // The row height comes from the same dimension resource used for control-panel items,
        // truncated to whole pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                (int) LookbookApplication.getInstance().getResources().getDimension(R.dimen.ctrl_panel_item_height));

        m_lExpandableContent.addView(tvSubItem, params);
    }

    public void removeAllContent() {
        // Keeps the first child; removes from the end so indices stay valid
        for (int i = m_lExpandableContent.getChildCount() - 1; i >= 1; i--) {
            m_lExpandableContent.removeViewAt(i);
        }
    }
}
