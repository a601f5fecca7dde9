package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A popup frame whose first child is the panel; a tap outside the panel is reported to the
 * outside-click listener.
 */
public class DrawerPopLayout extends FrameLayout {
    private final Rect panelRect = new Rect();
    private View.OnClickListener outsideListener;

    public DrawerPopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickOutsideListener(View.OnClickListener listener) {
        outsideListener = listener;
    }

    /** How far the panel is moved down from its place. */
    public int getTopOffset() {
        return getChildCount() == 0 ? 0 : (int) getChildAt(0).getTranslationY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() > 0) {
            getChildAt(0).getHitRect(panelRect);
            if (!panelRect.contains((int) event.getX(), (int) event.getY())) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP && outsideListener != null) {
                    outsideListener.onClick(this);
                }
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
