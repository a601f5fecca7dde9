/*
 * Shows and hides the last child of a vertical row with a 200 ms fade. The opened flag is set by
 * open, close and closeImmediately, and the end action of the close fade reads it. The content is
 * hidden once inflation has added the children, so the row needs at least one child before
 * getContentView is used.
 */
package com.lorsatix.mthink.ui.view.expandable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row whose last child opens below the rest and closes again. Screens find it by its tag, the
 * class name. While expanding is disabled, open does nothing.
 */
public class ItemExpandableLayout extends LinearLayout {
    private boolean opened;
    private boolean expandable = true;

    public ItemExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setTag(ItemExpandableLayout.class.getName());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after inflation, when the children exist, so the last child can be hidden from the
        // start.
        getContentView().setVisibility(View.GONE);
    }

    private View getContentView() {
        return getChildAt(getChildCount() - 1);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setEnableExpandable(boolean enable) {
        expandable = enable;
    }

    public void open() {
        if (!expandable) {
            return;
        }
        opened = true;
        View content = getContentView();
        // Starts from fully transparent so each open fades in from zero, even when a close fade
        // was midway.
        content.setAlpha(0f);
        content.setVisibility(View.VISIBLE);
        content.animate().alpha(1f).setDuration(200).start();
    }

    public void close() {
        opened = false;
        final View content = getContentView();
        content.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the fade ends, so an open called during the fade keeps
                // the content shown.
                if (!opened) {
                    content.setVisibility(View.GONE);
                }
            }
        }).start();
    }

    public void closeImmediately() {
        opened = false;
        // Stops any running fade before hiding; a cancelled fade does not run its end action, and
        // the next open resets alpha to zero anyway.
        getContentView().animate().cancel();
        getContentView().setVisibility(View.GONE);
    }
}
