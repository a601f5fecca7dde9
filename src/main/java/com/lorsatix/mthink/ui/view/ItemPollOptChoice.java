/*
 * Row for one choice of an objective question, showing its number and text in preview, vote or
 * result mode. Each show method stores the choice and a voting flag, which ItemPollObjective's
 * click handler reads through package-private access, and sets the row's selected state from the
 * choice. Only result mode shows the count and rate line.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

/**
 * One choice of an objective poll question: its number and text, and in results its count and
 * rate. While voting it is tapped to be chosen (see ItemPollObjective); a chosen one shows
 * selected.
 */
public class ItemPollOptChoice extends LinearLayout {
    TTTalkContent.Poll.PollChoice choice;
    /**
     * Only showVote sets this to true; while it is false, the parent's handler ignores taps on the
     * row.
     */
    boolean voting;
    private TextView numberText;
    private TextView contentText;
    private TextView resultText;

    public ItemPollOptChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        numberText = (TextView) findViewById(R.id.opt_number_text);
        contentText = (TextView) findViewById(R.id.opt_content_text);
        resultText = (TextView) findViewById(R.id.opt_result_text);
    }

    public void setOptNumber(int optNumber) {
        numberText.setText(String.valueOf(optNumber));
    }

    public void showPreview(TTTalkContent.Poll.PollChoice choice) {
        show(choice, false);
        resultText.setVisibility(GONE);
    }

    public void showVote(TTTalkContent.Poll.PollChoice choice) {
        show(choice, true);
        resultText.setVisibility(GONE);
    }

    public void showResult(TTTalkContent.Poll.PollChoice choice) {
        show(choice, false);
        resultText.setVisibility(VISIBLE);
        // Fills the result format with the choice's answer count first, then its rate.
        resultText.setText(getResources().getString(R.string.poll_result_format, choice.answerCount, choice.answerRate));
    }

    private void show(TTTalkContent.Poll.PollChoice choice, boolean voting) {
        this.choice = choice;
        this.voting = voting;
        contentText.setText(choice.content);
        // The selected state follows the choice's flag in every mode, so a preview or result also
        // shows the choice as picked.
        setSelected(choice.selected);
    }
}
