/*
 * Lets the user drag a list row by a handle view inside it and drop it at another position.
 * onInterceptTouchEvent claims a gesture only when it starts on a visible handle and records the
 * row, its position and the start y. onTouchEvent then moves that row with the finger; on release
 * it works out the target position and hands both positions, less the header count, to the drop
 * listener. The list moves no data itself: the listener reorders the adapter, and moveCheckState
 * can keep checked rows in step.
 */
package com.lorsatix.mthink.ui.view.sortlist;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import adapter.SettingListAdapter;

/**
 * A list whose rows can be dragged by their handle view (the id given) to another place while
 * dragging is enabled. The drop listener gets the positions and moves the item in the adapter.
 */
public class DragSortListView extends ListView {

    /**
     * Receives adapter positions with the header rows already subtracted.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    /** An array adapter whose rows come from the screen's view provider. */
    public static class DragSortAdapter<T> extends ArrayAdapter<T> {
        /**
         * Must be set before the list asks for rows, because getView hands every row to it.
         */
        private SettingListAdapter.ListItemViewProvider viewProvider;

        public DragSortAdapter(Context context, List<T> items) {
            // The resource id of 0 goes unused, since getView never lets ArrayAdapter inflate a
            // row.
            super(context, 0, items);
        }

        public void setViewProvider(SettingListAdapter.ListItemViewProvider provider) {
            viewProvider = provider;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return viewProvider.getView(this, position, convertView, parent);
        }
    }

    private final int handleId;
    private final Rect handleRect = new Rect();
    private boolean dragEnabled = true;
    private int collapsedHeight;
    private DropListener dropListener;
    private View dragView;
    /**
     * INVALID_POSITION means no drag is in progress; onTouchEvent checks dragView for this.
     */
    private int dragFrom = INVALID_POSITION;
    private float downY;

    public DragSortListView(Context context, int handleId) {
        super(context);
        this.handleId = handleId;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /** Height, in pixels, that the dragged row's place shrinks to while it is dragged. */
    public void setHeightCollapsed(int height) {
        collapsedHeight = height;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /** Moves the checked state of the row at from to to, shifting the rows between. */
    public void moveCheckState(int from, int to) {
        boolean moved = isItemChecked(from);
        // Walks from the source toward the target, copying each neighbour's state one step back.
        // Moving 2 to 4 sets row 2 from row 3 and row 3 from row 4, then gives row 4 the saved
        // state of row 2.
        int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step) {
            setItemChecked(i, isItemChecked(i + step));
        }
        setItemChecked(to, moved);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION) {
                // The child index is the position minus the first visible position, because only
                // visible rows exist as children.
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(handleId);
                // Compares in screen coordinates, the handle's global rect against the raw touch
                // point, so layouts nested inside the row need no offset math.
                if (handle != null && handle.getVisibility() == View.VISIBLE && handle.getGlobalVisibleRect(handleRect)
                        && handleRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    dragView = row;
                    dragFrom = position;
                    downY = ev.getY();
                    // Returning true takes the gesture from the children and sends the rest of it
                    // to onTouchEvent.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no drag in progress, the list scrolls and handles clicks as usual.
        if (dragView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The row follows the finger by its distance from the down point and is dimmed
                // while it moves.
                dragView.setTranslationY(ev.getY() - downY);
                dragView.setAlpha(0.7f);
                break;
            case MotionEvent.ACTION_UP:
                dragView.setTranslationY(0); // the dragged row lies over its drop place otherwise
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                // A release outside any row drops above the list onto the first item after the
                // headers, and otherwise onto the last item before the footers.
                if (to == INVALID_POSITION) {
                    to = ev.getY() < 0 ? getHeaderViewsCount() : getCount() - getFooterViewsCount() - 1;
                }
                // Read before endDrag resets dragFrom.
                int from = dragFrom;
                endDrag();
                if (dropListener != null) {
                    dropListener.drop(from - getHeaderViewsCount(), to - getHeaderViewsCount());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Restores the row's look and clears the drag state, so later events go to the list again.
     */
    private void endDrag() {
        dragView.setTranslationY(0);
        dragView.setAlpha(1f);
        dragView = null;
        dragFrom = INVALID_POSITION;
    }
}
