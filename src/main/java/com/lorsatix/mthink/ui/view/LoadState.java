/*
 * List footer that switches between a progress bar and a message line, and can also hide both.
 * showEmpty goes through setMessage with a fixed string. The click listener is attached to the
 * message text only, so taps register only while a message is shown.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;

/**
 * A list footer that shows loading progress, an empty notice or a message the user can tap.
 */
public class LoadState extends LinearLayout {
    private ProgressBar progressBar;
    private TextView messageText;

    public LoadState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.load_state_progress);
        messageText = (TextView) findViewById(R.id.load_state_text);
    }

    public void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        // Hides any earlier message so only the progress bar shows.
        messageText.setVisibility(View.GONE);
    }

    public void showEmpty() {
        setMessage(R.string.load_state_empty);
    }

    /** Shows the message in place of the progress. */
    public void setMessage(int resId) {
        progressBar.setVisibility(View.GONE);
        messageText.setText(resId);
        messageText.setVisibility(View.VISIBLE);
    }

    public void hide() {
        progressBar.setVisibility(View.GONE);
        // Both parts are hidden, but the footer's own visibility is left unchanged.
        messageText.setVisibility(View.GONE);
    }

    public void setOnClickStateListener(View.OnClickListener listener) {
        messageText.setOnClickListener(listener);
    }

    public void setTextColor(int color) {
        messageText.setTextColor(color);
    }

    public void setTextBackgroudResource(int resId) {
        // Sets the background of the whole footer, not only of the message text.
        setBackgroundResource(resId);
    }
}
