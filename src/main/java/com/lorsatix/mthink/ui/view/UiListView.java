package com.lorsatix.mthink.ui.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;

import adapter.MemberCursorAdapter;
import adapter.SettingListAdapter;

/**
 * A list view that makes its own adapters, with rows from the screen's provider or cursor
 * listener, and that tells whether the user is scrolling it or it is at its top.
 */
public class UiListView extends ListView {
    private SettingListAdapter.ListItemViewProvider viewProvider;
    private MemberCursorAdapter.CursorListener cursorListener;
    private boolean loadMoreFromTop;
    private boolean moreLoadEnabled;
    private boolean userScrolling;

    public UiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                userScrolling = scrollState != SCROLL_STATE_IDLE;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public void setOnGetListViewEventListener(SettingListAdapter.ListItemViewProvider provider) {
        viewProvider = provider;
    }

    public void setOnListCurosrEventListener(MemberCursorAdapter.CursorListener listener) {
        cursorListener = listener;
    }

    public SettingListAdapter createAdapter(Activity activity, List<?> items) {
        // Rows come from the list's provider at the time they are drawn, which may be set after the adapter is made.
        return new SettingListAdapter(items, new SettingListAdapter.ListItemViewProvider() {
            @Override
            public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
                return viewProvider.getView(adapter, position, convertView, parent);
            }
        });
    }

    public MemberCursorAdapter createCursorAdapter(Activity activity, Cursor cursor) {
        return new MemberCursorAdapter(activity, cursor, cursorListener);
    }

    public void setLoadMoreFromTop(boolean fromTop) {
        loadMoreFromTop = fromTop;
    }

    public void setMoreLoadEnable(boolean enabled) {
        moreLoadEnabled = enabled;
    }

    public boolean isUserScrolling() {
        return userScrolling;
    }

    /** True when the first row is shown with its top edge in place, or the list is empty. */
    public boolean isAtTop() {
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }
}
