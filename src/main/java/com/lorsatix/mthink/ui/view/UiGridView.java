package com.lorsatix.mthink.ui.view;

import android.app.Activity;
import android.content.Context;
import android.widget.GridView;

import java.util.List;

import adapter.SettingListAdapter;

/**
 * A grid view that makes its own adapter, with cells from the screen's provider.
 */
public class UiGridView extends GridView {
    private SettingListAdapter.ListItemViewProvider viewProvider;

    public UiGridView(Context context) {
        super(context);
    }

    public void setOnGetListViewEventListener(SettingListAdapter.ListItemViewProvider provider) {
        viewProvider = provider;
    }

    public SettingListAdapter createAdapter(Activity activity, List<?> items) {
        return new SettingListAdapter(items, viewProvider);
    }
}
