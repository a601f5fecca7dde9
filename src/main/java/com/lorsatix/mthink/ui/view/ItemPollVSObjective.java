/*
 * Displays a two-sided VS poll question and lets the user pick a side while voting. One click
 * handler serves both side layouts. It tells them apart by identity, asks the question to select
 * index 0 or 1, then reads both choices back to set each side's selected state. The show methods
 * set the voting flag and fill each side's text, result line and selection from the question's two
 * choices. Only showResult makes the result lines visible.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

/**
 * A VS poll question: two choices side by side, each with its image and text, and in results
 * their counts and rates. While voting, a tap on one side chooses it and not the other.
 */
public class ItemPollVSObjective extends LinearLayout {
    /**
     * Set through setQuestion and used by the click handler, while the show methods read the
     * question passed to them.
     */
    private TTTalkContent.Poll.VsQuestion question;
    /**
     * True only after showVote; otherwise taps on either side do nothing.
     */
    private boolean voting;
    private TextView sectionTitleText;
    private View firstLayout;
    private View secondLayout;

    public ItemPollVSObjective(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sectionTitleText = (TextView) findViewById(R.id.section_title_text);
        firstLayout = findViewById(R.id.first_layout);
        secondLayout = findViewById(R.id.second_layout);
        OnClickListener choose = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voting) {
                    // Any view other than the first layout counts as the second side, index 1.
                    question.selectChoice(v == firstLayout ? 0 : 1);
                    // Both sides are read back from the model after the selection, so the side
                    // that was not tapped also shows its new state.
                    firstLayout.setSelected(question.getFirstChoice().selected);
                    secondLayout.setSelected(question.getSecondChoice().selected);
                }
            }
        };
        firstLayout.setOnClickListener(choose);
        secondLayout.setOnClickListener(choose);
    }

    public TTTalkContent.Poll.VsQuestion getQuestion() {
        return question;
    }

    public void setQuestion(TTTalkContent.Poll.VsQuestion question) {
        this.question = question;
    }

    public void setSectionTitle(String title) {
        sectionTitleText.setText(title);
    }

    public void loadImages(RequestManager requestManager, String firstUrl, String secondUrl) {
        // The image views are looked up by id on each call; an empty or null URL leaves that
        // side's image as it was.
        loadImage(requestManager, firstUrl, (ImageView) findViewById(R.id.first_image));
        loadImage(requestManager, secondUrl, (ImageView) findViewById(R.id.second_image));
    }

    public void showPreview(TTTalkContent.Poll.VsQuestion question) {
        show(question, false, false);
    }

    public void showVote(TTTalkContent.Poll.VsQuestion question) {
        show(question, true, false);
    }

    public void showResult(TTTalkContent.Poll.VsQuestion question) {
        show(question, false, true);
    }

    private void show(TTTalkContent.Poll.VsQuestion question, boolean voting, boolean result) {
        this.voting = voting;
        showChoice(question.getFirstChoice(), firstLayout, R.id.first_text, R.id.first_result_text, result);
        showChoice(question.getSecondChoice(), secondLayout, R.id.second_text, R.id.second_result_text, result);
    }

    private void showChoice(TTTalkContent.Poll.PollChoice choice, View layout, int textId, int resultId, boolean result) {
        ((TextView) findViewById(textId)).setText(choice.content);
        TextView resultText = (TextView) findViewById(resultId);
        resultText.setVisibility(result ? VISIBLE : GONE);
        // The text is set even while the line is hidden, filled with the choice's answer count and
        // then its rate.
        resultText.setText(getResources().getString(R.string.poll_result_format, choice.answerCount, choice.answerRate));
        layout.setSelected(choice.selected);
    }

    /**
     * Static because it touches only the view passed in; both sides share it.
     */
    private static void loadImage(RequestManager requestManager, String url, ImageView imageView) {
        if (!TextUtils.isEmpty(url)) {
            imageView.setVisibility(VISIBLE);
            ImageLoader.loadImage(requestManager, url, imageView);
        }
    }
}
