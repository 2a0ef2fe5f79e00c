// Stand-in for SlidingMenu 1.3 (not served by any registry): a plain side menu; showing a menu makes its panel visible over the content, no sliding.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends RelativeLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout content;
    private final View scrim;
    private final FrameLayout menuFrame;
    private final FrameLayout secondaryFrame;
    private int mode = LEFT;
    private int behindOffset = 0;
    private int behindWidth = -1;
    private int shadowWidth = 0;
    private float fadeDegree = 0.33f;
    private int touchModeAbove = TOUCHMODE_MARGIN;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Covers the content while a menu shows; tapping it goes back to the content.
        scrim = new View(context);
        scrim.setVisibility(GONE);
        scrim.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showContent();
            }
        });
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuFrame = newPanel(context);
        secondaryFrame = newPanel(context);
        addView(menuFrame);
        addView(secondaryFrame);
        // Until set, a 60dp strip of content stays visible beside an open menu (tap it to close).
        behindOffset = (int) (60 * getResources().getDisplayMetrics().density);
        applyLayout();
    }

    private static FrameLayout newPanel(Context context) {
        FrameLayout f = new FrameLayout(context);
        f.setBackgroundColor(Color.WHITE);
        f.setClickable(true); // taps on the panel never reach the content below
        f.setVisibility(GONE);
        return f;
    }

    /** Moves the activity's content (SLIDING_CONTENT) or whole window (SLIDING_WINDOW) into this menu; call after setContentView. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_WINDOW && slideStyle != SLIDING_CONTENT)
            throw new IllegalArgumentException("slideStyle must be either SLIDING_WINDOW or SLIDING_CONTENT");
        if (getParent() != null)
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < parent.getChildCount(); i++) views.add(parent.getChildAt(i));
        parent.removeAllViews();
        for (View v : views) content.addView(v);
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        content.removeAllViews();
        content.addView(detach(view));
    }

    public View getContent() {
        return content.getChildCount() > 0 ? content.getChildAt(0) : null;
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuFrame, false));
    }

    /** The menu on the left (on the right in RIGHT mode). */
    public void setMenu(View view) {
        menuFrame.removeAllViews();
        menuFrame.addView(detach(view), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return menuFrame.getChildCount() > 0 ? menuFrame.getChildAt(0) : null;
    }

    /** The right-hand menu used in LEFT_RIGHT mode. */
    public void setSecondaryMenu(View view) {
        secondaryFrame.removeAllViews();
        secondaryFrame.addView(detach(view), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public View getSecondaryMenu() {
        return secondaryFrame.getChildCount() > 0 ? secondaryFrame.getChildAt(0) : null;
    }

    private static View detach(View view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT)
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        this.mode = mode;
        if (mode != LEFT_RIGHT && isSecondaryMenuShowing()) showContent();
        applyLayout();
    }

    public int getMode() {
        return mode;
    }

    public void showMenu() {
        showMenu(true);
    }

    /**
     * The animate flag is ignored here and the panel appears at once; the real menu slides open,
     * animated unless false is passed.
     */
    public void showMenu(boolean animate) {
        show(menuFrame, secondaryFrame);
    }

    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    /** Only has an effect in LEFT_RIGHT mode. */
    public void showSecondaryMenu(boolean animate) {
        if (mode == LEFT_RIGHT) show(secondaryFrame, menuFrame);
    }

    private void show(View panel, View other) {
        other.setVisibility(GONE);
        panel.setVisibility(VISIBLE);
        scrim.setVisibility(VISIBLE);
        panel.bringToFront();
    }

    public void showContent() {
        showContent(true);
    }

    /**
     * The animate flag is ignored here and the panels disappear at once; the real menu slides
     * closed, animated unless false is passed.
     */
    public void showContent(boolean animate) {
        menuFrame.setVisibility(GONE);
        secondaryFrame.setVisibility(GONE);
        scrim.setVisibility(GONE);
    }

    public void toggle() {
        toggle(true);
    }

    /** Shows the content if a menu is showing, otherwise the (primary) menu. */
    public void toggle(boolean animate) {
        if (isMenuShowing()) showContent(animate); else showMenu(animate);
    }

    /** True while either menu shows. */
    public boolean isMenuShowing() {
        return menuFrame.getVisibility() == VISIBLE || secondaryFrame.getVisibility() == VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return secondaryFrame.getVisibility() == VISIBLE;
    }

    /** Width in px of the content left uncovered beside an open menu. */
    public void setBehindOffset(int px) {
        behindOffset = px;
        behindWidth = -1;
        applyLayout();
    }

    /** Width in px of an open menu. */
    public void setBehindWidth(int px) {
        behindWidth = px;
        applyLayout();
    }

    /**
     * Stored only: no shadow is drawn here, while the real menu draws its shadow drawable this
     * wide along the content's edge.
     */
    public void setShadowWidth(int px) {
        shadowWidth = px;
    }

    /** 0..1: how much the content is darkened while a menu shows. */
    public void setFadeDegree(float degree) {
        if (degree < 0 || degree > 1) throw new IllegalStateException("The FadeDegree must be between 0.0f and 1.0f");
        fadeDegree = degree;
        applyLayout();
    }

    /** Stored only: this menu opens and closes through calls, not swipes. */
    public void setTouchModeAbove(int touchMode) {
        if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN && touchMode != TOUCHMODE_NONE)
            throw new IllegalStateException("TouchMode must be set to either TOUCHMODE_FULLSCREEN or TOUCHMODE_MARGIN or TOUCHMODE_NONE.");
        touchModeAbove = touchMode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    private void applyLayout() {
        scrim.setBackgroundColor(Color.argb((int) (fadeDegree * 255), 0, 0, 0));
        menuFrame.setLayoutParams(panelParams(mode != RIGHT));
        secondaryFrame.setLayoutParams(panelParams(false));
    }

    private LayoutParams panelParams(boolean left) {
        LayoutParams lp = new LayoutParams(behindWidth > 0 ? behindWidth : LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        lp.addRule(left ? ALIGN_PARENT_LEFT : ALIGN_PARENT_RIGHT);
        if (behindWidth <= 0) {
            if (left) lp.rightMargin = behindOffset; else lp.leftMargin = behindOffset;
        }
        return lp;
    }
}
