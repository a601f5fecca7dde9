/*
 * Row for one level of an organisation path. Its setters restyle a title view and show or hide a
 * divider, both found in the inflated layout.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;

/**
 * One level of the organisation path above the member list: its title and a divider.
 */
public class ItemOrganizationObjective extends LinearLayout {
    private TextView titleText;

    public ItemOrganizationObjective(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Found once after inflation; every title setter below depends on it being set.
        titleText = (TextView) findViewById(R.id.section_title_text);
    }

    public void setSectionTitle(String title) {
        titleText.setText(title);
    }

    public void setSectionTitleColor(int color) {
        titleText.setTextColor(color);
    }

    public void setSectionTitleBackground(int resId) {
        titleText.setBackgroundResource(resId);
    }

    public void setDividerVisble(int visibility) {
        // The divider is looked up on each call rather than kept in a field.
        findViewById(R.id.section_divider).setVisibility(visibility);
    }
}
