package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;

/**
 * One tab of the main tab strip: an icon that changes when the tab is selected, and a badge count.
 */
public class TabItemView extends LinearLayout {
    private ImageView iconView;
    private TextView badgeText;
    private int iconRes;
    private int selectedIconRes;

    public TabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.tab_icon);
        badgeText = (TextView) findViewById(R.id.tab_badge_text);
    }

    public void setIcons(int iconRes, int selectedIconRes) {
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        iconView.setImageResource(isSelected() ? selectedIconRes : iconRes);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (iconView != null && iconRes != 0) {
            iconView.setImageResource(selected ? selectedIconRes : iconRes);
        }
    }

    /**
     * Zero or less hides the badge; more than 99 shows "99+".
     */
    public void setBadgeNumber(int count) {
        badgeText.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        badgeText.setText(count > 99 ? "99+" : String.valueOf(count));
    }
}
