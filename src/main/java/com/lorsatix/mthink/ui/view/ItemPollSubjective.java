/*
 * Row for one subjective poll question that switches between an answer box and a read-only answer
 * with a more button. showPreview and showVote both show the box, and only showVote enables it.
 * showResult hides the box and shows the question's answer with the button. The button hands the
 * listener the question stored by setQuestion, not the one given to a show method.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

/**
 * A subjective poll question: its title and image, an answer typed while voting, and in results
 * the user's answer with a button that opens all answers.
 */
public class ItemPollSubjective extends LinearLayout {

    public interface OnMoreClickListener {
        void onMoreClick(TTTalkContent.Poll.PollOption pollOption);
    }

    /**
     * Set only by setQuestion and passed to the more listener; the show methods leave it
     * unchanged.
     */
    private TTTalkContent.Poll.PollOption question;
    private OnMoreClickListener moreClickListener;
    private TextView sectionTitleText;
    private ImageView pollImage;
    private EditText answerEdit;
    private TextView answerText;
    private Button moreButton;

    public ItemPollSubjective(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sectionTitleText = (TextView) findViewById(R.id.section_title_text);
        pollImage = (ImageView) findViewById(R.id.poll_image);
        answerEdit = (EditText) findViewById(R.id.answer_edit);
        answerText = (TextView) findViewById(R.id.answer_text);
        moreButton = (Button) findViewById(R.id.more_button);
        // Registered once after inflation; taps do nothing until a listener is set.
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener != null) {
                    moreClickListener.onMoreClick(question);
                }
            }
        });
    }

    public TTTalkContent.Poll.PollOption getQuestion() {
        return question;
    }

    public void setQuestion(TTTalkContent.Poll.PollOption question) {
        this.question = question;
    }

    public void setSectionTitle(String title) {
        sectionTitleText.setText(title);
    }

    public void setOnClickSubjective(OnMoreClickListener listener) {
        moreClickListener = listener;
    }

    public void loadImage(RequestManager requestManager, String url) {
        // An empty or null URL leaves the image view as it was.
        if (!TextUtils.isEmpty(url)) {
            pollImage.setVisibility(VISIBLE);
            ImageLoader.loadImage(requestManager, url, pollImage);
        }
    }

    public String getVoteAnswerText() {
        // Trimmed, so an answer made only of spaces comes back empty.
        return answerEdit.getText().toString().trim();
    }

    public void showPreview(TTTalkContent.Poll.PollOption question) {
        // Preview shows the answer box disabled, so nothing can be typed into it.
        show(true, false);
    }

    public void showVote(TTTalkContent.Poll.PollOption question) {
        show(true, true);
    }

    public void showResult(TTTalkContent.Poll.PollOption question) {
        show(false, false);
        // Shows the answer from the question passed here, not from the stored one.
        answerText.setText(question.answer);
    }

    /**
     * editing picks between the box and the read-only answer with its more button; enabled only
     * has an effect while the box is shown.
     */
    private void show(boolean editing, boolean enabled) {
        answerEdit.setVisibility(editing ? VISIBLE : GONE);
        answerEdit.setEnabled(enabled);
        answerText.setVisibility(editing ? GONE : VISIBLE);
        moreButton.setVisibility(editing ? GONE : VISIBLE);
    }
}
