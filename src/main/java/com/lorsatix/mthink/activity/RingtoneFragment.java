/*
 * Shows a list of notification sounds, lets the user pick one and plays each sound on tap.
 * onCreate reads the current choice and the theme flag from the arguments, and onCreateView builds
 * the title bar and an initially empty list. onActivityCreated then fills the list on a background
 * executor and swaps in a new adapter on the UI thread. The list starts with items from the app's
 * actions, or with built-in silent and default entries when those are missing, followed by every
 * sound RingtoneManager reports. The chosen row is tracked by id, and the back button or
 * isRefreshEnabled reports its key to the listener.
 */
package com.lorsatix.mthink.activity;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.UiListView;

import java.util.ArrayList;

import adapter.SettingListAdapter;
import config.AppConfig;
import logging.Logger;

/**
 * RingtoneFragment
 */
public class RingtoneFragment extends PageFragment {

    /**
     * onRingtoneSelected receives the item key, not its id. onClose is used when nothing was
     * picked or when the picked id no longer matches an item.
     */
    public interface RingtoneListener {
        public void onClose(RingtoneFragment fragment);
        public void onRingtoneSelected(RingtoneFragment fragment, String uri);
    }

    private RingtoneListener listener = null;

    private LayoutInflater inflater = null;

    private TTTalkActivity activity = null;

    private View titleLayout = null;

    private View titleBackground = null;

    private TextView titleText = null;

    private Button leftButton = null;

    private Button rightButton = null;

    private UiListView listView = null;

    private SettingListAdapter adapter = null;

    /**
     * Replaced as a whole in the background task. The adapter built in onCreateView therefore
     * covers the old list, and a new adapter is made afterwards.
     */
    private ArrayList<RingtoneItem> ringtones = new ArrayList<>();

    private String groupId = null;

    private boolean isGroupTheme = false;

    /**
     * Key of the sound chosen before opening; it is matched against item keys to find the starting
     * selection.
     */
    private String selectedRingtoneUri = null;

    /**
     * Id of the checked row. The starting value 10002 equals the id of the built-in default entry,
     * so that entry stays checked when the stored key matches nothing.
     */
    private long selectedRingtoneId = 10002;

    private RingtoneManager ringtoneManager = null;

    /**
     * Set by the first row tap. Until then, leaving reports nothing and calls onClose.
     */
    private boolean hasSelection = false;

    /**
     * Preview player for the last tapped sound. The previous player is reset and released before a
     * new one is created, and onDestroy releases the last one.
     */
    private MediaPlayer mediaPlayer = null;

    private Cursor cursor = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.title_left_button) {
                if (listener != null) {
                    // A selection is reported only when its id still maps to a list item;
                    // otherwise the back button falls through to onClose.
                    if (hasSelection == true) {
                        RingtoneItem item = findRingtoneById(selectedRingtoneId);
                        if (item != null) {
                            listener.onRingtoneSelected(RingtoneFragment.this, item.key);
                            return;
                        }
                    }

                    listener.onClose(RingtoneFragment.this);
                }
            }
        }
    };

    /**
     * Linear search that returns the first item with that id, or null when none matches.
     */
    private RingtoneItem findRingtoneById(long id) {
        for (RingtoneItem ringtoneItem : ringtones) {
            if (ringtoneItem.id == id) {
                return ringtoneItem;
            }
        }
        return null;
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Set before the holder check, so a tap on a row without a holder still counts as a
            // selection.
            hasSelection = true;

            RingtoneViewHolder viewHolder = (RingtoneViewHolder) view.getTag();
            if (viewHolder != null) {
                RingtoneItem ringtoneItem = viewHolder.item;

                selectedRingtoneId = ringtoneItem.id;

                // Rebinding all rows moves the check mark, since getView compares each item's id
                // with selectedRingtoneId.
                adapter.notifyDataSetChanged();

                if (ringtoneItem.uri != null) {
                    // Any exception while creating or starting the preview is logged, and the
                    // selection already made stays.
                    try {
                        if (mediaPlayer != null) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                        mediaPlayer = MediaPlayer.create(activity, Uri.parse(ringtoneItem.uri));
                        mediaPlayer.setLooping(false);
                        mediaPlayer.start();
                    } catch (Exception ex) {
                        Logger.error("SettingsRingToneFragment", "onItemClick - Exception=" + ex.getMessage(), ex);
                    }
                }
            }

        }
    };

    private SettingListAdapter.ListItemViewProvider adapterListener = new SettingListAdapter.ListItemViewProvider() {
        @Override
        public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            // View recycling: a new row gets a holder stored as the view's tag, and a recycled row
            // reuses the holder from its tag.
            RingtoneViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_list_ringtone, null);
                viewHolder = new RingtoneViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RingtoneViewHolder) convertView.getTag();
            }

            RingtoneItem item = (RingtoneItem) adapter.getItem(position);
            // The holder keeps the bound item so the click listener can read it back from the
            // row's tag.
            viewHolder.item = item;

            viewHolder.nameText.setText(item.title);

            if (selectedRingtoneId == item.id) {
                viewHolder.checkedIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.checkedIcon.setVisibility(View.GONE);
            }


            return convertView;
        }
    };

    public RingtoneFragment() {
        super();
    }

    public static RingtoneFragment newInstance(final String groupId, final String ringtone) {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        args.putString("com.lorsatix.mthink.SettingsRingToneFragment.ringtone", ringtone);
        // newInstance colours the title with the group's colour; newInstanceWithoutTheme leaves the default
        // title colour.
        args.putBoolean("tttalk_fragment_group_theme", true);
        RingtoneFragment f = new RingtoneFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Omits the theme flag, so onCreate falls back to false and the title keeps its default
     * colour.
     */
    public static RingtoneFragment newInstanceWithoutTheme(final String groupId, final String ringtone) {
        Bundle args = new Bundle();
        args.putString("tttalk_fragment_group_id", groupId);
        args.putString("com.lorsatix.mthink.SettingsRingToneFragment.ringtone", ringtone);
        RingtoneFragment f = new RingtoneFragment();
        f.setArguments(args);
        return f;
    }

    public void setListener(RingtoneListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isRefreshEnabled() {
        // When a selection exists and a listener is set, the choice is reported here if its id
        // still matches an item, and false is returned. Otherwise the method returns true.
        if (hasSelection == true && listener != null) {
            RingtoneItem item = findRingtoneById(selectedRingtoneId);

            if (item != null) {
                listener.onRingtoneSelected(this, item.key);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs off the UI thread. Whatever happens, including a caught exception, the list is
        // rebound on the UI thread afterwards with whatever ringtones holds at that point.
        TTTalkApplication.AppExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<RingtoneItem> rList = TTTalkApplication.AppComponent.getActions().getGroupItems(activity);
                    // A non-empty list from the actions is used as the base. Otherwise the list is
                    // rebuilt, starting from the two built-in entries.
                    if (rList != null && rList.size() > 0) {
                        ringtones = rList;

                        ringtoneManager = new RingtoneManager(activity);
                        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                        cursor = ringtoneManager.getCursor();

                        if (cursor != null && cursor.moveToFirst()) {
                            if (Logger.enabled) {
                                Logger.debug("SettingsRingToneFragment", "onActivityCreated - Load RingTone, RingTone Count=[" + cursor.getCount() + "]");
                            }
                            do {
                                RingtoneItem item = new RingtoneItem();
                                // Columns 0, 1 and 2 of the RingtoneManager cursor are the id, the
                                // title and the URI.
                                item.id = cursor.getLong(0);
                                item.title = cursor.getString(1);
                                item.uri = cursor.getString(2);
                                // Key and uri both become the base URI plus "/" and the row id;
                                // for example, id 7 gives a key ending in "/7". A key stored in
                                // this form matches back to its row.
                                item.key = item.uri = item.uri + "/" + item.id;

                                ringtones.add(item);

                            } while (cursor.moveToNext());
                        }
                    } else {

                        ringtones = new ArrayList<>();
                        RingtoneItem item1 = new RingtoneItem();
                        item1.id = 10001;
                        item1.title = getResources().getString(R.string.settings_notification_ringtone_silent);
                        // The literal string "null", not a null reference, so it can equal a
                        // stored key of "null".
                        item1.uri = "null";
                        item1.key = "null";
                        ringtones.add(item1);

                        RingtoneItem item2 = new RingtoneItem();
                        item2.id = 10002;
                        item2.title = getResources().getString(R.string.settings_notification_ringtone_default);
                        item2.uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
                        // A stored key of "default" maps to this entry, and "default" is also the
                        // fallback key onCreate uses when no ringtone argument is given.
                        item2.key = "default";
                        ringtones.add(item2);

                        ringtoneManager = new RingtoneManager(activity);
                        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                        cursor = ringtoneManager.getCursor();

                        if (cursor != null && cursor.moveToFirst()) {
                            if (Logger.enabled) {
                                Logger.debug("SettingsRingToneFragment", "onActivityCreated - Load RingTone, RingTone Count=[" + cursor.getCount() + "]");
                            }
                            do {
                                RingtoneItem item = new RingtoneItem();
                                item.id = cursor.getLong(0);
                                item.title = cursor.getString(1);
                                item.uri = cursor.getString(2);
                                item.key = item.uri = item.uri + "/" + item.id;

                                ringtones.add(item);

                            } while (cursor.moveToNext());
                        }
                    }
                    // The first item whose key equals the stored key becomes the checked row. With
                    // no match, the earlier id stays.
                    for (RingtoneItem item : ringtones) {
                        if (selectedRingtoneUri.equals(item.key)) {
                            selectedRingtoneId = item.id;
                            break;
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("SettingsRingToneFragment", "onActivityCreated - Exception=[" + ex.getMessage() + "]", ex);
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh adapter replaces the one made in onCreateView, because ringtones
                        // may now refer to a different list. onActivityCreated runs after
                        // onCreateView, so listView is already set here.
                        adapter = listView.createAdapter(activity, ringtones);
                        listView.setAdapter(adapter);
                    }
                });
            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (TTTalkActivity) this.getActivity();

        Bundle bundle = this.getArguments();
        groupId = bundle.getString("tttalk_fragment_group_id");
        isGroupTheme = bundle.getBoolean("tttalk_fragment_group_theme", false);
        // Falls back to "default" when the argument is absent, which matches the built-in default
        // entry's key.
        selectedRingtoneUri = bundle.getString("com.lorsatix.mthink.SettingsRingToneFragment.ringtone", "default");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        this.inflater = inflater;

        if (Logger.enabled) {
            Logger.debug("SettingsRingToneFragment", "onCreateView - create view of ChattListFragment");
        }

        titleLayout = ViewFinder.find(view, R.id.layout_title);
        titleLayout.setVisibility(View.VISIBLE);

        titleBackground = ViewFinder.find(titleLayout, R.id.title_background);
        titleText = (TextView) ViewFinder.find(titleLayout, R.id.title_title_text);
        leftButton = (Button) ViewFinder.find(titleLayout, R.id.title_left_button);
        rightButton = (Button) ViewFinder.find(titleLayout, R.id.title_right_button);

        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);

        leftButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        rightButton.setVisibility(View.INVISIBLE);

        titleText.setText(R.string.settings_title);

        // The group info is used without a null check, so a themed fragment needs a group id that
        // the store knows.
        if (isGroupTheme == true && groupId != null) {
            TTTalkContent.Group group = TTTalkContent.ContentStore.getInstance().getGroupInfo(groupId);
            int groupColor = AppConfig.parseColor(group.groupColor);
            titleBackground.setBackgroundColor(groupColor);
        }

        listView = (UiListView) ViewFinder.find(view, R.id.list_view);

        listView.setOnGetListViewEventListener(adapterListener);
        listView.setOnItemClickListener(itemClickListener);

        // Starts with the current list, which may still be empty; the background task in
        // onActivityCreated supplies the filled one.
        adapter = listView.createAdapter(activity, ringtones);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        // Stops any ringtone played through the manager and releases the preview player before the
        // fragment goes away.
        if (ringtoneManager != null) {
            ringtoneManager.stopPreviousRingtone();
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Holds the row's views and the item bound to the row; it is stored as the row's tag.
     */
    private class RingtoneViewHolder extends RecyclerView.ViewHolder {
        public RingtoneItem item = null;

        public TextView nameText;

        public ImageView  checkedIcon;

        public RingtoneViewHolder(View itemView) {
            super(itemView);

            nameText = (TextView) ViewFinder.find(itemView, R.id.ringtone_name);
            checkedIcon = (ImageView) ViewFinder.find(itemView, R.id.checked_icon);
        }
    }

    /**
     * One list entry: id picks the checked row, key is what the listener receives, and uri is what
     * the preview plays.
     */
    public static class RingtoneItem {
        public long   id = 0;
        public String title = null;
        public String uri = null;
        public String key = null;
    }
}
