/*
 * Side menu header that finds its photo, name and department views once inflation is done and
 * exposes them as public fields for callers to fill.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;

/**
 * The side menu's header: the signed-in user's photo, name and department.
 */
public class HeaderSlidingMenu extends LinearLayout {
    public TextView nameText;
    public TextView detailText;
    public ImageView thumbView;

    public HeaderSlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Until inflation finishes these fields are null, so callers can fill them only after the
        // layout has been inflated.
        super.onFinishInflate();
        nameText = (TextView) findViewById(R.id.user_name_text);
        detailText = (TextView) findViewById(R.id.user_dept_text);
        thumbView = (ImageView) findViewById(R.id.user_photo_image);
    }
}
