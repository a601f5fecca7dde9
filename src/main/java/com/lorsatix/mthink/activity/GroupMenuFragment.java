/*
 * Lists a group's members and lets the host add more: the add button hands the host the current
 * member ids, and the host later passes the picked contacts to addMembers. addMembers posts them
 * with the group id, which is null when the fragment was made without a group; the reply is parsed
 * and, when it did not fail, applied to the store before the success callback runs. On success the
 * fragment tells ChannelManager the groups changed and gives the host the updated group; on
 * failure it shows the error in a dialog.
 */
package com.lorsatix.mthink.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.Group;
import com.lorsatix.mthink.store.TTTalkContent.GroupMember;

import java.util.ArrayList;

import api.RequestCallback;
import api.UrlBuilder;
import app.chat.ChannelManager;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.GroupPostUpdateResponse;
import dialog.DialogHelper;

/**
 * A group's members, with an add button that asks the host for a member picker. Without a group
 * the picked members make a new work group. Added members are posted to the server and the
 * stored group is updated from its reply.
 */
public class GroupMenuFragment extends PageFragment
{
    public interface GroupMenuListener
    {
        void onClose(GroupMenuFragment fragment);

        void onGroupChanged(GroupMenuFragment fragment, Group group);

        void onMembersRequested(GroupMenuFragment fragment, ArrayList<String> members);
    }

    private GroupMenuListener listener = null;
    private String groupId = null;
    /**
     * Stays empty when there is no group id, so a new work group starts with no existing members.
     */
    private final ArrayList<GroupMember> members = new ArrayList<GroupMember>();

    /**
     * Makes the no-group form, whose added members create a new work group.
     */
    public static GroupMenuFragment newInstance()
    {
        return newInstance(null);
    }

    public static GroupMenuFragment newInstance(String groupId)
    {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        GroupMenuFragment fragment = new GroupMenuFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(GroupMenuListener listener)
    {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.chat_list_fragment, container, false);
        groupId = getArguments().getString("tttalk_fragment_group_id");
        // Without a group id no members are loaded and the title falls back to the work-group
        // string.
        if (groupId != null) {
            members.clear();
            members.addAll(ContentStore.getInstance().getGroupMembers(false, groupId));
            Group group = ContentStore.getInstance().getGroupInfo(groupId);
            ((TextView) rootView.findViewById(R.id.title_title_text)).setText(group != null ? group.groupName : "");
        } else {
            ((TextView) rootView.findViewById(R.id.title_title_text)).setText(R.string.group_work_group);
        }
        rootView.findViewById(R.id.title_left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClose(GroupMenuFragment.this);
            }
        });
        Button addButton = (Button) rootView.findViewById(R.id.title_right_button);
        addButton.setText(R.string.action_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ids of the members already shown, so the host's picker knows who is already
                // in the group.
                ArrayList<String> ids = new ArrayList<String>();
                for (GroupMember member : members) {
                    ids.add(member.userId);
                }
                if (listener != null) listener.onMembersRequested(GroupMenuFragment.this, ids);
            }
        });
        ((ListView) rootView.findViewById(R.id.list_view)).setAdapter(new ArrayAdapter<GroupMember>(getActivity(), android.R.layout.simple_list_item_1, members) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(getItem(position).userName);
                return row;
            }
        });
        return rootView;
    }

    /** Posts the picked members; the stored group follows the server's reply. */
    public void addMembers(ArrayList<ContactInfo> picked)
    {
        // groupId may be null here, which is the case that makes a new group from the picked
        // contacts.
        final UrlBuilder.GroupPostRequest request = new UrlBuilder.GroupPostRequest(groupId, ContactInfo.toIdArray(picked));
        UrlBuilder.requestGroupPost(getActivity(), 0, request, new RequestCallback() {
            @Override
            public BaseResponse parseResponse(int requestCode, String url, String body) {
                // Parsing and applying happen in the parse step, so the store already holds the
                // change by the time onSuccess runs.
                GroupPostUpdateResponse response = new GroupPostUpdateResponse(request).parse(body);
                if (!response.isFailed()) {
                    response.apply(TTTalkApplication.appContext);
                }
                return response;
            }

            @Override
            public void onSuccess(int requestCode, String url, BaseResponse response) {
                // Stops when the reply failed or the fragment has left its activity, since
                // getActivity would then be unusable.
                if (response.isFailed() || !isAdded()) {
                    return;
                }
                ChannelManager.getInstance(getActivity()).notifyGroupsChanged();
                if (listener != null) {
                    // The group is looked up by the id the reply carries rather than by groupId,
                    // which is null when a group is being created.
                    listener.onGroupChanged(GroupMenuFragment.this, ContentStore.getInstance().getGroupInfo(((GroupPostUpdateResponse) response).getGroupId()));
                }
            }

            @Override
            public void onFailure(int requestCode, int status, ErrorResponse error) {
                // The dialog needs an attached activity, so a failure after the fragment is gone
                // is dropped.
                if (isAdded()) {
                    DialogHelper.create(getActivity(), 0xFF000000L, error.message, null).show();
                }
            }
        });
    }

    @Override
    public int getInvalidId()
    {
        return 16;
    }
}
