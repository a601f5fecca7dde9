/*
 * Displays one objective poll question and sends taps on its choice rows back into the question
 * model. The owner sets the question, fills the titles and image, then adds one ItemPollOptChoice
 * per choice. Each tap changes the model's selection through the question and then repaints every
 * row from the choices' selected flags, so the model decides which choices end up chosen.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

/**
 * An objective poll question: its title, image, the title over its choices, and the choices.
 * While voting, a tap on a choice chooses it (alone, unless the question takes several).
 */
public class ItemPollObjective extends LinearLayout {
    /**
     * Must be set before a choice is tapped while voting, because the click handler writes the
     * selection into it.
     */
    private TTTalkContent.Poll.ObjectiveQuestion question;
    private TextView sectionTitleText;
    private TextView choiceTitleText;
    private ImageView pollImage;
    private ViewGroup choiceList;

    public ItemPollObjective(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        sectionTitleText = (TextView) findViewById(R.id.section_title_text);
        choiceTitleText = (TextView) findViewById(R.id.choice_title_text);
        pollImage = (ImageView) findViewById(R.id.poll_image);
        choiceList = (ViewGroup) findViewById(R.id.choice_list);
    }

    public TTTalkContent.Poll.ObjectiveQuestion getQuestion() {
        return question;
    }

    public void setQuestion(TTTalkContent.Poll.ObjectiveQuestion question) {
        this.question = question;
    }

    public void setSectionTitle(String title) {
        sectionTitleText.setText(title);
    }

    public void setChoiceTitle(String title) {
        choiceTitleText.setText(title);
    }

    public void loadImage(RequestManager requestManager, String url) {
        // An empty or null URL leaves the image view as it was.
        if (!TextUtils.isEmpty(url)) {
            pollImage.setVisibility(VISIBLE);
            ImageLoader.loadImage(requestManager, url, pollImage);
        }
    }

    /**
     * Each added row gets its own handler, and a row that is not in voting state ignores taps.
     */
    public void addChoice(ItemPollOptChoice choiceItem) {
        choiceList.addView(choiceItem);
        choiceItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!((ItemPollOptChoice) v).voting) {
                    return;
                }
                TTTalkContent.Poll.PollChoice choice = ((ItemPollOptChoice) v).choice;
                // Flips the tapped choice's flag through the question, which may also change other
                // choices.
                question.setChoiceSelected(choice.id, !choice.selected);
                // Every row is synced, not only the tapped one, so any other choice the question
                // changed shows its new state too.
                for (int i = 0; i < choiceList.getChildCount(); i++) {
                    ItemPollOptChoice item = (ItemPollOptChoice) choiceList.getChildAt(i);
                    item.setSelected(item.choice.selected);
                }
            }
        });
    }
}
