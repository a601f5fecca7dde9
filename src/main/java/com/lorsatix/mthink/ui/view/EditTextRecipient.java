/*
 * Keeps an ordered list of feed recipients and mirrors it into a text line above a single-line
 * input and an add button. Recipients come in through addRecipient, which skips an entry with the
 * same id and type as one already held. They leave only through the Delete key on an empty input.
 * Both paths end in refresh, which rebuilds the line from the list, and short display mode changes
 * only how refresh formats the names. The listener is called once when set, on each tap of the add
 * button, and on Back key releases, where its answer decides whether the key is consumed.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

/**
 * The "to" field of a feed: the chosen recipients above a text input that searches for more, and
 * a button that opens the picker. In short display mode the recipients show as the first name and
 * a count of the others. Delete in the empty input removes the last recipient.
 */
public class EditTextRecipient extends LinearLayout {

    /**
     * Callbacks for the owner: onInit runs as soon as the listener is set, onClick on each tap of
     * the add button, and onInterceptBack on a Back key release in the input, whose return value
     * tells whether that key is consumed.
     */
    public interface OnClickRecipientListener {
        void onInit(EditTextRecipient input);

        void onClick(EditTextRecipient input);

        boolean onInterceptBack(EditTextRecipient input);
    }

    /**
     * Insertion order matters: refresh reads the first entry in short mode, and the Delete key
     * removes the last one.
     */
    private final ArrayList<TTTalkContent.FeedRecipient> recipients = new ArrayList<TTTalkContent.FeedRecipient>();
    private final TextView recipientText;
    private final EditText inputText;
    private final Button addButton;
    private boolean shortDisplayMode;
    private OnClickRecipientListener listener;

    public EditTextRecipient(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        recipientText = new TextView(context);
        // Stays hidden until refresh finds at least one recipient.
        recipientText.setVisibility(GONE);
        addView(recipientText);
        LinearLayout row = new LinearLayout(context);
        inputText = new EditText(context);
        inputText.setSingleLine(true);
        // Width 0 with weight 1 gives the input all the row width the button leaves free.
        row.addView(inputText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addButton = new Button(context);
        addButton.setText(R.string.recipient_add);
        row.addView(addButton);
        addView(row);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(EditTextRecipient.this);
                }
            }
        });
        inputText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A recipient is removed only on key down and only while the input holds no text,
                // so with text present Delete edits it as usual; returning true keeps the empty
                // EditText from also handling the key.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && inputText.length() == 0 && !recipients.isEmpty()) {
                    recipients.remove(recipients.size() - 1);
                    refresh();
                    return true;
                }
                // Of the remaining keys, only a Back release with a listener that asks to
                // intercept is consumed; any other case returns false and leaves the key to
                // default handling.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && listener != null && listener.onInterceptBack(EditTextRecipient.this);
            }
        });
    }

    public void setOnClickRecipientListener(OnClickRecipientListener listener) {
        this.listener = listener;
        // onInit runs right away, so the listener can set up this view before any click or key
        // callback arrives.
        listener.onInit(this);
    }

    public void setVisibilityBtnAddRecipient(int visibility) {
        addButton.setVisibility(visibility);
    }

    public void setHintText(int resId) {
        inputText.setHint(resId);
    }

    public void addTextWatcher(TextWatcher watcher) {
        inputText.addTextChangedListener(watcher);
    }

    public void clearInput() {
        inputText.setText("");
    }

    public boolean isShortDisplayMode() {
        return shortDisplayMode;
    }

    public void setShortDisplayMode(boolean shortDisplayMode) {
        this.shortDisplayMode = shortDisplayMode;
        // Redraws at once so the switch applies to the recipients already shown.
        refresh();
    }

    /** Adds the recipient unless one with the same id is already there. */
    public void addRecipient(TTTalkContent.FeedRecipient recipient) {
        // A linear scan, so each add costs the list's length; TextUtils.equals counts two null ids
        // as equal, and a match on id and type returns without refreshing.
        for (TTTalkContent.FeedRecipient added : recipients) {
            if (TextUtils.equals(added.recipientId, recipient.recipientId) && added.recipientType == recipient.recipientType) {
                return;
            }
        }
        recipients.add(recipient);
        refresh();
    }

    public TTTalkContent.FeedRecipient[] getRecipients() {
        // toArray builds a new array on each call, so adding to or removing from the result does
        // not change the list held here.
        return recipients.toArray(new TTTalkContent.FeedRecipient[recipients.size()]);
    }

    private void refresh() {
        ArrayList<String> names = new ArrayList<String>();
        for (TTTalkContent.FeedRecipient recipient : recipients) {
            names.add(recipient.recipientName);
        }
        // Hidden again once the last recipient is removed.
        recipientText.setVisibility(names.isEmpty() ? GONE : VISIBLE);
        // Example: names A, B and C in short mode fill the format with A and 2; with a single
        // name, or outside short mode, the line reads "A, B, C".
        if (shortDisplayMode && names.size() > 1) {
            recipientText.setText(getResources().getString(R.string.recipient_short_format, names.get(0), names.size() - 1));
        } else {
            recipientText.setText(TextUtils.join(", ", names));
        }
    }
}
