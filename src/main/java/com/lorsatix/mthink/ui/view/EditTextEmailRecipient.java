/*
 * Builds its own children: a text line listing the chosen contacts, hidden while there are none,
 * above a row holding the e-mail input and an add button. The button and the keyboard action only
 * notify onInputSubmitted; turning the typed text into a contact is left to the listener, which
 * calls addRecipient. Contacts are kept unique by e-mail address in the order added, and refresh
 * renders them, shortened to the first name and a count in short mode. Text changes, additions and
 * removals are all reported through the single RecipientListener.
 */
package com.lorsatix.mthink.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;

import java.util.ArrayList;

/**
 * The address field of an invitation: the chosen contacts above a text input for an e-mail
 * address. Done in the input submits the typed address; delete in the empty input removes the last
 * contact. In short display mode the contacts show as the first name and a count of the others.
 */
public class EditTextEmailRecipient extends LinearLayout {

    public interface RecipientListener {
        /**
         * Its return value is not read by this class.
         */
        boolean onRecipientAdded(EditTextEmailRecipient recipient);

        void onRecipientRemoved(EditTextEmailRecipient recipient);

        void onInputCleared(EditTextEmailRecipient recipient);

        void onInputChanged(EditTextEmailRecipient recipient);

        void onInputSubmitted(EditTextEmailRecipient recipient);
    }

    /**
     * Unique by e-mail address and kept in the order added; the last one is what delete in an
     * empty input removes.
     */
    private final ArrayList<TTTalkContent.Contact> recipients = new ArrayList<TTTalkContent.Contact>();
    private final TextView recipientText;
    private final EditText inputText;
    private final Button addButton;
    private boolean shortDisplayMode;
    private RecipientListener listener;

    public EditTextEmailRecipient(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        recipientText = new TextView(context);
        recipientText.setVisibility(GONE);
        addView(recipientText);
        LinearLayout row = new LinearLayout(context);
        inputText = new EditText(context);
        inputText.setSingleLine(true);
        inputText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Zero width with weight 1 lets the input take whatever room the button leaves in the row.
        row.addView(inputText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addButton = new Button(context);
        addButton.setText(R.string.recipient_add);
        row.addView(addButton);
        addView(row);
        addButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onInputSubmitted(EditTextEmailRecipient.this);
                }
            }
        });
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) {
                    listener.onInputSubmitted(EditTextEmailRecipient.this);
                }
                // Any editor action is consumed, whatever its id, so the keyboard never handles it
                // itself.
                return true;
            }
        });
        inputText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key down, so the matching key up does not remove a second contact.
                // It also acts only while the input is empty and at least one contact is left.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && inputText.length() == 0 && !recipients.isEmpty()) {
                    removeRecipient(recipients.get(recipients.size() - 1));
                    return true;
                }
                return false;
            }
        });
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // On an empty input, onInputCleared fires before onInputChanged. This also happens
                // when addRecipient empties a non-empty input, so both callbacks arrive before
                // onRecipientAdded.
                if (listener != null) {
                    if (s.length() == 0) {
                        listener.onInputCleared(EditTextEmailRecipient.this);
                    }
                    listener.onInputChanged(EditTextEmailRecipient.this);
                }
            }
        });
    }

    public void setOnClickEmailRecipientListener(RecipientListener listener) {
        this.listener = listener;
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

    public EditText getInputText() {
        return inputText;
    }

    public String getEditTextInputText() {
        // Trimmed, so an input of only spaces reads as empty.
        return inputText.getText().toString().trim();
    }

    public void setShortDisplayMode(boolean shortDisplayMode) {
        this.shortDisplayMode = shortDisplayMode;
        refresh();
    }

    /** A contact is there when one with the same address is. */
    public boolean containsRecipient(TTTalkContent.Contact contact) {
        return indexOf(contact) >= 0;
    }

    /** Adds the contact unless its address is already there, and empties the input. */
    public void addRecipient(TTTalkContent.Contact contact) {
        // A second contact with the same address is dropped without any callback.
        if (containsRecipient(contact)) {
            return;
        }
        recipients.add(contact);
        inputText.setText("");
        if (listener != null) {
            listener.onRecipientAdded(this);
        }
    }

    public void removeRecipient(TTTalkContent.Contact contact) {
        int index = indexOf(contact);
        if (index < 0) {
            return;
        }
        recipients.remove(index);
        // Refreshed before the listener hears of the removal, so it sees the updated text.
        refresh();
        if (listener != null) {
            listener.onRecipientRemoved(this);
        }
    }

    /** The contacts, or null when there are none. */
    public TTTalkContent.Contact[] getRecipients() {
        // Callers must handle null rather than an empty array.
        return recipients.isEmpty() ? null : recipients.toArray(new TTTalkContent.Contact[recipients.size()]);
    }

    /** Shows the current contacts. */
    public void refresh() {
        ArrayList<String> names = new ArrayList<String>();
        for (TTTalkContent.Contact contact : recipients) {
            // A contact with no name is shown by its e-mail address.
            names.add(TextUtils.isEmpty(contact.getName()) ? contact.getEmail() : contact.getName());
        }
        recipientText.setVisibility(names.isEmpty() ? GONE : VISIBLE);
        // With three contacts, short mode formats the first name and 2; with one contact it falls
        // through to the plain list.
        if (shortDisplayMode && names.size() > 1) {
            recipientText.setText(getResources().getString(R.string.recipient_short_format, names.get(0), names.size() - 1));
        } else {
            // Names are joined with a comma and a space, giving empty text when there are none.
            recipientText.setText(TextUtils.join(", ", names));
        }
    }

    private int indexOf(TTTalkContent.Contact contact) {
        for (int i = 0; i < recipients.size(); i++) {
            // TextUtils.equals is null-safe, so two contacts without an e-mail count as having the
            // same address.
            if (TextUtils.equals(recipients.get(i).getEmail(), contact.getEmail())) {
                return i;
            }
        }
        return -1;
    }
}
