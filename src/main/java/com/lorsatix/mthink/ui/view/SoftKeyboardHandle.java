package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A screen's root layout that tells whether the soft keyboard covers part of the window.
 */
public class SoftKeyboardHandle extends LinearLayout {
    private final Rect visibleFrame = new Rect();

    public SoftKeyboardHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True when the window's visible part is shorter than the screen by more than a quarter. */
    public boolean isKeyboardShown() {
        getWindowVisibleDisplayFrame(visibleFrame);
        int screenHeight = getRootView().getHeight();
        return screenHeight > 0 && screenHeight - visibleFrame.bottom > screenHeight / 4;
    }
}
