/*
 * Moves the activity's content into this FrameLayout, above a menu view. The content slides right
 * through its translationX, between 0 and the menu width, which is the measured width less
 * behindOffset. showMenu, showContent and drags all move it through slideTo or a direct
 * translation, and onSlid then sets the menu's visibility and fade and redraws so the edge shadow
 * follows. onInterceptTouchEvent and onTouchEvent share downX, startTranslation and dragging.
 * Until attachToActivity has run, slides and touches do nothing, since they return early without a
 * content view.
 */
package com.lorsatix.mthink.ui.view.slidingmenu;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu that lies behind the activity's content; the content slides right to show it, by
 * toggle() or by dragging from the left edge (touch mode 0: the margin only; 1: anywhere).
 */
public class SlidingMenu extends FrameLayout {

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnInterceptListener {
        void onInterceptMenuOpened();
    }

    private View menuView;
    private View contentView;
    private Drawable shadowDrawable;
    private int shadowWidth;
    /**
     * Pixels of content that stay showing when the menu is fully open.
     */
    private int behindOffset;
    /**
     * At 0 the menu stays fully opaque; at 1 it fades to clear as the content closes.
     */
    private float fadeDegree;
    private int touchModeAbove;
    private int marginThreshold;
    private boolean enabled = true;
    private boolean menuShowing;
    private boolean dragging;
    private float downX;
    /**
     * Content translation at the last down; a drag moves relative to it.
     */
    private float startTranslation;
    private final int touchSlop;
    private OnOpenListener openListener;
    private OnInterceptListener interceptListener;

    public SlidingMenu(Context context) {
        super(context);
        // Smallest move, in pixels for this screen, that counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setTouchmodeMarginThreshold(int threshold) {
        marginThreshold = threshold;
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnInterceptListener(OnInterceptListener listener) {
        interceptListener = listener;
    }

    public void setSlidingMenuEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Moves the activity's window content (mode 0) or its content view (mode 1) into this layout
     * above the menu.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        if (slideStyle == 0) {
            // Mode 0 moves the decor view's first child, a wider part of the window than the
            // content frame's first child that mode 1 moves.
            parent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        contentView = parent.getChildAt(0);
        // Removed first because a view can have only one parent.
        parent.removeView(contentView);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // This layout takes the content's old place in the parent.
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        if (menuView != null) {
            removeView(menuView);
        }
        menuView = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        // Index 0 makes the menu draw first, under the content.
        addView(menuView, 0);
        // Stays hidden until onSlid sees the content moved right.
        menuView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (menuView != null) {
            // Measured after the normal pass so its width equals the open distance: a measured
            // width of 1080 with an offset of 200 gives 880.
            menuView.measure(MeasureSpec.makeMeasureSpec(getMenuWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    private int getMenuWidth() {
        return Math.max(0, getMeasuredWidth() - behindOffset);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent(true);
        } else {
            showMenu(true);
        }
    }

    public void showMenu(boolean animate) {
        menuShowing = true;
        // Slides by the full menu width so the content's left edge lines up with the menu's right
        // edge.
        slideTo(getMenuWidth(), animate);
        if (openListener != null) {
            // Called as the slide starts, not when it ends, and on every showMenu even when the
            // menu is already open.
            openListener.onOpen();
        }
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        slideTo(0, animate);
    }

    private void slideTo(final float x, boolean animate) {
        if (contentView == null) {
            return;
        }
        // Cancels any running slide so two animations do not both set translationX.
        contentView.animate().cancel();
        if (animate) {
            contentView.animate().translationX(x).setDuration(250)
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // Each frame updates the menu's fade and the shadow position.
                            onSlid();
                        }
                    }).start();
        } else {
            contentView.setTranslationX(x);
            onSlid();
        }
    }

    /** Shows the menu while any of it is uncovered, faded by how far the content is open. */
    private void onSlid() {
        float open = contentView.getTranslationX();
        int width = getMenuWidth();
        if (menuView != null) {
            menuView.setVisibility(open > 0 ? View.VISIBLE : View.INVISIBLE);
            // With fadeDegree 0.5, width 800 and open 200, alpha is 1 - 0.5 * 0.75 = 0.625; fully
            // open gives 1.
            menuView.setAlpha(width == 0 ? 1f : 1f - fadeDegree * (1f - open / width));
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enabled || contentView == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = contentView.getTranslationX();
                dragging = false;
                // With the menu open, a tap on the uncovered content closes it.
                return menuShowing && downX >= startTranslation;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Mode 1, or an open menu, lets a drag start anywhere; otherwise the press must
                // start within marginThreshold of the left edge.
                boolean fromEdge = touchModeAbove == 1 || menuShowing || downX <= marginThreshold;
                // Takes over from the children only after a move past the slop, rightward when
                // closed or leftward when open.
                if (fromEdge && Math.abs(dx) > touchSlop && (menuShowing ? dx < 0 : dx > 0)) {
                    dragging = true;
                    if (!menuShowing && interceptListener != null) {
                        // Called only when a drag to open begins.
                        interceptListener.onInterceptMenuOpened();
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enabled || contentView == null) {
            return false;
        }
        // Clamped to the open range using the last down's values: width 800, start 0 and a move of
        // 900 give 800.
        float x = Math.max(0, Math.min(getMenuWidth(), startTranslation + ev.getX() - downX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = contentView.getTranslationX();
                dragging = false;
                // Returning false on a down means the rest of that gesture is not sent here.
                return menuShowing || touchModeAbove == 1 || downX <= marginThreshold;
            case MotionEvent.ACTION_MOVE:
                // Any move counts as a drag here; no slop is checked in this method.
                dragging = true;
                contentView.setTranslationX(x);
                onSlid();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release without a drag closes the menu, which is how a tap on uncovered
                // content intercepted at down ends.
                if (!dragging) {
                    showContent(true);
                } else if (x > getMenuWidth() / 2f) {
                    showMenu(true);
                } else {
                    showContent(true);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the shadow lies over the menu, just left of the content's
        // edge, and only while the content is moved.
        if (shadowDrawable != null && contentView != null && contentView.getTranslationX() > 0) {
            int left = (int) contentView.getTranslationX();
            // A translation of 300 with a shadow width of 20 gives bounds from 280 to 300.
            shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
            shadowDrawable.draw(canvas);
        }
    }
}
