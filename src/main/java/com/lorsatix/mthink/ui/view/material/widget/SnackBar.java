package com.lorsatix.mthink.ui.view.material.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar with a message and one action, hidden until shown. It keeps the error value of the
 * failed request that the action retries; tapping the action hides the bar.
 */
public class SnackBar extends LinearLayout {

    public interface OnSnackBarActionListener {
        void onActionClick(SnackBar snackBar, int error);
    }

    private final TextView textView;
    private final TextView actionView;
    private OnSnackBarActionListener listener;
    private int error;

    public SnackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        textView = new TextView(context);
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actionView = new TextView(context);
        actionView.setPadding(padding, 0, 0, 0);
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                if (listener != null) {
                    listener.onActionClick(SnackBar.this, error);
                }
            }
        });
        addView(actionView);
        setVisibility(GONE);
    }

    /**
     * Takes the background, the text colour and the action colour from the style.
     */
    public void setStyle(int styleId) {
        // Attributes in ascending id order, as obtainStyledAttributes needs.
        TypedArray a = getContext().obtainStyledAttributes(styleId,
                new int[]{android.R.attr.textColor, android.R.attr.textColorLink, android.R.attr.background});
        textView.setTextColor(a.getColor(0, 0xFFFFFFFF));
        actionView.setTextColor(a.getColor(1, 0xFFFFC107));
        setBackgroundColor(a.getColor(2, 0xFF323232));
        a.recycle();
    }

    public void setText(int textId) {
        textView.setText(textId);
    }

    public void setActionText(int textId) {
        actionView.setText(textId);
    }

    public void setAction(OnSnackBarActionListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void setError(int error) {
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
