/*
 * Shows a multiple-choice list of active users from the content store, leaving out the user whose
 * id equals the session's user id. The title bar's left button reports cancel; the right button,
 * relabelled done, hands the checked users to the listener in list order. The user list is rebuilt
 * each time the view is created, reusing the chat list layout with the chat title.
 */
package com.lorsatix.mthink.activity;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;

import java.util.ArrayList;

import config.AppConfig;

/**
 * Picks the members to start a chat with: every active member but the current user, several at
 * once.
 */
public class UserPickerFragment extends PageFragment
{
    public interface UserPickListener
    {
        void onUsersPicked(UserPickerFragment picker, ArrayList<ContactInfo> users);

        void onCancelled(UserPickerFragment picker);
    }

    private UserPickListener listener = null;
    private int requestType = 0;
    /**
     * Backing list of the adapter; index i here is row position i in the list, which the done
     * handler relies on.
     */
    private final ArrayList<ContactInfo> users = new ArrayList<ContactInfo>();

    public static UserPickerFragment newInstance()
    {
        return new UserPickerFragment();
    }

    public void setListener(UserPickListener listener)
    {
        this.listener = listener;
    }

    /** The fragment type of the screen that asks (4 for the chat tab). */
    public void setRequestType(int requestType)
    {
        this.requestType = requestType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.chat_list_fragment, container, false);
        ((TextView) rootView.findViewById(R.id.title_title_text)).setText(R.string.main_title_chat);
        final ListView list = (ListView) rootView.findViewById(R.id.list_view);
        rootView.findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancelled(UserPickerFragment.this);
            }
        });
        Button doneButton = (Button) rootView.findViewById(R.id.title_right_button);
        doneButton.setText(R.string.action_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<ContactInfo> picked = new ArrayList<ContactInfo>();
                // The array holds positions, and get(i) is false for rows never checked. Example:
                // rows 0 and 2 checked out of 3 gives picked users 0 and 2, in that order.
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < users.size(); i++) {
                    if (checked.get(i)) {
                        picked.add(users.get(i));
                    }
                }
                // When nothing is checked an empty list is passed; nothing here blocks it.
                if (listener != null) listener.onUsersPicked(UserPickerFragment.this, picked);
            }
        });
        String me = AppConfig.UserSession.getUserId();
        // Cleared first so a recreated view does not list the users twice.
        users.clear();
        for (ContactInfo user : ContentStore.getInstance().getActiveUsers()) {
            if (!user.userId.equals(me)) {
                users.add(user);
            }
        }
        // Multiple choice mode makes row taps toggle checks, which the done handler reads back.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<ContactInfo>(getActivity(), android.R.layout.simple_list_item_multiple_choice, users) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The stock multiple-choice row is a single CheckedTextView, so the cast holds;
                // its text is set to the user's name.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).userName);
                return row;
            }
        });
        return rootView;
    }

    @Override
    public int getInvalidId()
    {
        return 21;
    }
}
