package com.lorsatix.mthink.ui.view.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

/**
 * An on/off switch whose listener is told which Switch changed. Only the user's taps and drags
 * reach the listener; a setChecked from code does not, so rows can be rebound without firing.
 */
public class Switch extends android.widget.Switch {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Switch view, boolean checked);
    }

    private boolean byUser;

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener == null ? null : new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (byUser) {
                    listener.onCheckedChanged(Switch.this, checked);
                }
            }
        });
    }

    @Override
    public boolean performClick() {
        byUser = true;
        try {
            return super.performClick();
        } finally {
            byUser = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        byUser = true;
        try {
            return super.onTouchEvent(event);
        } finally {
            byUser = false;
        }
    }
}
