/*
 * Shows a group's members as a two-line list, with the group name and the member count in the
 * title, read once from ContentStore when the view is built. Its one callback, the back button,
 * goes to the host through an optional listener; nothing here refreshes the list afterwards.
 */
package com.lorsatix.mthink.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.store.TTTalkContent.GroupMember;

import java.util.ArrayList;

/**
 * A group's information: its name and member count in the title, its members below.
 */
public class GroupInfoFragment extends PageFragment
{
    public interface GroupInfoListener
    {
        void onClose(GroupInfoFragment infoFragment);
    }

    private GroupInfoListener listener = null;

    /**
     * The group id travels in the arguments Bundle so it is still there when Android recreates the
     * fragment.
     */
    public static GroupInfoFragment newGroupInstance(String groupId)
    {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        GroupInfoFragment fragment = new GroupInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCloseListener(GroupInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.chat_list_fragment, container, false);
        String groupId = getArguments().getString("tttalk_fragment_group_id");
        ContentStore store = ContentStore.getInstance();
        Group group = store.getGroupInfo(groupId);
        // Fetched once here; the title's count is this list's size, so a group of five shows as
        // its name followed by " (5)".
        ArrayList<GroupMember> members = store.getGroupMembers(false, groupId);
        ((TextView) rootView.findViewById(R.id.title_title_text)).setText(
                (group != null ? group.groupName : "") + " (" + members.size() + ")");
        rootView.findViewById(R.id.title_right_button).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a listener is set.
                if (listener != null) listener.onClose(GroupInfoFragment.this);
            }
        });
        ((ListView) rootView.findViewById(R.id.list_view)).setAdapter(new ArrayAdapter<GroupMember>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, members) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                GroupMember member = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(member.userName);
                ((TextView) row.findViewById(android.R.id.text2)).setText(member.deptName);
                return row;
            }
        });
        return rootView;
    }

    @Override
    public int getInvalidId()
    {
        return 7;
    }
}
