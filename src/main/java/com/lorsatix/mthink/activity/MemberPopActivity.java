/*
 * Shows a slide-up popup list of members inside a DrawerPopLayout, filled according to an integer
 * mode carried in the "popfragment_put_type" extra. The static starters put the mode into the
 * intent together with user IDs, FeedRecipient parcels, or a room and message pair. onCreate reads
 * the mode back, sets the title, and then either builds the adapter at once (mode 4) or starts a
 * background task: MemberListTask for modes 0 to 3, ChatReadsTask for mode 5. Both
 * itemViewProvider and itemClickListener switch on the same popType field, so a row item must be a
 * ContactInfo in every mode except 4, where it is a FeedRecipient. A tap opens the shared
 * ProfileViewer, which a back press closes first and onDestroy releases.
 */
package com.lorsatix.mthink.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import adapter.SettingListAdapter;
import api.UrlBuilder;
import config.AppConfig.AppFeatures;
import logging.Logger;
import app.chat.ProfileViewer;
import util.StringFormatter;
import util.TaskRunner;

import com.bumptech.glide.RequestManager;
import com.lorsatix.mthink.common.ImageLoader;
import com.lorsatix.mthink.common.ImageLoader.BitmapPool;
import com.lorsatix.mthink.khu.R;
import com.lorsatix.mthink.store.TTTalkContent;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;
import com.lorsatix.mthink.store.TTTalkContent.FeedRecipient;
import com.lorsatix.mthink.ui.ViewFinder;
import com.lorsatix.mthink.ui.view.CircleImageView;
import com.lorsatix.mthink.ui.view.DrawerPopLayout;
import com.lorsatix.mthink.ui.view.UiListView;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberPopActivity extends TTTalkActivity {

    /**
     * Set in onCreate and used both for the list header and for every row built by
     * itemViewProvider.
     */
    private LayoutInflater inflater = null;
    /**
     * Glide request manager tied to this activity; it is shared by row thumbnails and by
     * ProfileViewer.showProfile.
     */
    private RequestManager glideRequests = null;

    private TextView titleText = null;
    private DrawerPopLayout drawerLayout = null;

    private UiListView listView = null;
    /**
     * Replaced whenever a load finishes, so the latest task to complete decides what the list
     * shows.
     */
    private SettingListAdapter listAdapter = null;

    private ContentStore contentStore = ContentStore.getInstance();
    /**
     * Photo bitmaps for row clicks are read from this pool; onDestroy clears it.
     */
    private BitmapPool bitmapCache = new BitmapPool();
    /**
     * Launch mode, 0 until onCreate reads the intent. Modes 0 and 2 use the reads title, 1 and 3
     * the likes title, 4 lists recipients and 5 lists chat readers.
     */
    private int popType = 0;

    /**
     * Filled only in modes 2 and 3 and keyed by recipientId, so a later recipient with the same ID
     * replaces an earlier one. MemberListTask reads it on a background thread after onCreate has
     * filled it.
     */
    private HashMap<String, FeedRecipient> recipientMap = new HashMap<String, FeedRecipient>();

    /**
     * Mode 0. A non-empty title replaces the default reads title, and the popup slides in from the
     * bottom while the caller holds still.
     */
    public static void startWithTitle(Activity activity, ArrayList<String> idList, String title) {
        Intent intent = new Intent(activity, MemberPopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("popfragment_put_type", 0);
        intent.putExtra("extra_title", title);
        intent.putStringArrayListExtra("popfragment_put_bundle", idList);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }


    /**
     * Mode 1 sends no title, so the likes title resource is shown.
     */
    public static void startWithUserIds(Activity activity, ArrayList<String> idList) {
        Intent intent = new Intent(activity, MemberPopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("popfragment_put_type", 1);
        intent.putStringArrayListExtra("popfragment_put_bundle", idList);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }


    /**
     * Mode 4 sends the recipients themselves under the bundle key, and onCreate shows them without
     * any store lookup.
     */
    public static void startWithRecipientList(Activity activity, ArrayList<FeedRecipient> recipientList) {
        Intent intent = new Intent(activity, MemberPopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("popfragment_put_type", 4);
        intent.putParcelableArrayListExtra("popfragment_put_bundle", recipientList);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }


    /**
     * Mode 2 sends the IDs under the bundle key and the recipients under a separate key. Each
     * recipient whose ID is requested becomes an extra row in MemberListTask.
     */
    public static void startWithRecipients(Activity activity, ArrayList<String> idList, ArrayList<FeedRecipient> recipientList) {
        Intent intent = new Intent(activity, MemberPopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("popfragment_put_type", 2);
        intent.putStringArrayListExtra("popfragment_put_bundle", idList);
        intent.putParcelableArrayListExtra("popfragment_put_recipients", recipientList);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    /**
     * Mode 5 packs the message's topic as the room ID together with its msgId, and starts the
     * popup for a result with the caller's request code.
     */
    public static void startForReads(Activity activity,
                                     ChatMessage message,
                                     int requestCode) {
        Intent intent = new Intent(activity, MemberPopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("popfragment_put_type", 5);
        BundleChattRead bundle = new BundleChattRead(
                message.topic, message.msgId);
        intent.putExtra("popfragment_put_bundle", bundle);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.slide_from_bottom, R.anim.hold);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.member_pop_activity;
    }

    /**
     * Closes the popup and slides it out downward. Used by back presses and by taps outside the
     * drawer.
     */
    @Override
    public void onPreload() {
        finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_to_bottom);
    }

    /**
     * The first back press only hides an open profile viewer; the popup closes on a later press.
     */
    @Override
    public void onBackPressed() {
        ProfileViewer viewer = ProfileViewer.getInstance();
        if ( viewer.isOpen() ) {
            viewer.hide();
        } else {
            onPreload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Goes through the override below, which skips the request on Android O.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Exception ignore) {}
        glideRequests = ImageLoader.withActivity(this);
        inflater = getLayoutInflater();

        // Bind views
        drawerLayout = (DrawerPopLayout) ViewFinder.find(this,R.id.content_panel);
        drawerLayout.setOnClickOutsideListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if(Logger.enabled) Logger.debug("MemberPopFragment", "setOnClickOutsideListener.onClick - clicked !!!");
                onPreload();
            }
        });

        // Inflated without a parent and added as a list header, so it scrolls with the rows and
        // shifts adapter positions by one. Clicks are resolved through view tags rather than
        // positions, so this shift does not matter.
        View headerView = inflater.inflate(R.layout.header_member_pop, null);
        titleText = (TextView) ViewFinder.find(headerView, R.id.pop_title_text);

        // Setup list
        listView = (UiListView) ViewFinder.find(this, R.id.list_member);
        listView.addHeaderView(headerView);
        listView.setOnGetListViewEventListener(itemViewProvider);
        // Decides whether a drag scrolls the list or moves the drawer. While the drawer is pulled
        // down (top offset above 0), every event returns false and goes to the list's normal
        // handling.
        listView.setOnTouchListener(new View.OnTouchListener() {
            private float lastY = 0.0f;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if ( drawerLayout.getTopOffset() > 0  ) {
                    return false;
                }
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        Logger.debug("MemberPopFragment", "onTouch [ACTION_DOWN] - **************************");
                        // lastY is set only on DOWN, so each MOVE measures its distance from the
                        // starting point of the touch.
                        lastY = event.getY();
                        drawerLayout.requestDisallowInterceptTouchEvent(true);
                        // A cancel copy of the DOWN is dispatched to the list. It re-enters this
                        // listener, where ACTION_CANCEL falls to the final return true; the DOWN
                        // itself is consumed here.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        view.dispatchTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Positive yDiff means the finger moved up. Example: lastY 300 and y 340
                        // give -40, a downward drag, which hands the gesture to the drawer only if
                        // the first visible child's top is exactly 0.
                        float yDiff = lastY - event.getY();
                        Logger.debug("MemberPopFragment", "onTouch [ACTION_MOVE] - ************************** yDiff=" + yDiff);
                        if (yDiff < 0  && listView.getChildAt(0).getTop() == 0) { //容器down滑动到顶部,然后listview再向下滑动
                            drawerLayout.requestDisallowInterceptTouchEvent(false); //不拦截touch事件交给父容器处理
                        } else {
                            drawerLayout.requestDisallowInterceptTouchEvent(true);
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        Logger.debug("MemberPopFragment", "onTouch [ACTION_UP] - **************************");
                        // Releasing the finger always lifts the intercept block, so the next
                        // gesture starts with the drawer free to intercept.
                        drawerLayout.requestDisallowInterceptTouchEvent(false);
                        return false;
                }
                // Actions the switch does not name, such as CANCEL, are consumed here.
                return true;
            }
        });
        listView.setOnItemClickListener(itemClickListener);

        // Check parameter
        Intent intent = getIntent();
        // A missing extra falls back to mode 0.
        popType = intent.getIntExtra("popfragment_put_type", 0);
        switch (popType) {
            case 0:
            case 1:
                ArrayList<String> userIds = intent.getStringArrayListExtra("popfragment_put_bundle");
                String titleStr = intent.getStringExtra("extra_title");
                boolean isReadList = true;
                if ( userIds != null && !userIds.isEmpty() ) isReadList=false;

                if ( popType == 0 ) {
                    titleText.setText(R.string.popup_title_member_reads);
                } else {
                    titleText.setText(R.string.popup_title_member_likes);
                }

                // A caller-supplied title overrides the title resource chosen above.
                if ( !TextUtils.isEmpty(titleStr) ) {
                    titleText.setText(titleStr);
                }
                new MemberListTask(userIds).execute();
                break;

            case 2:
            case 3:
                // recipientMap must be filled before the task starts, because doInBackground looks
                // up each requested ID in it.
                ArrayList<FeedRecipient> recipients = intent.getParcelableArrayListExtra("popfragment_put_recipients");
                if ( recipients != null && !recipients.isEmpty() ) {
                    for ( FeedRecipient recipient : recipients ) {
                        recipientMap.put(recipient.recipientId, recipient);
                    }
                }

                userIds = intent.getStringArrayListExtra("popfragment_put_bundle");
                if ( popType == 2 ) {
                    titleText.setText(R.string.popup_title_member_reads);
                } else {
                    titleText.setText(R.string.popup_title_member_likes);
                }
                new MemberListTask(userIds).execute();
                break;

            // Mode 4 builds the adapter synchronously on the UI thread, straight from the
            // parcelled recipients.
            case 4:
                recipients = intent.getParcelableArrayListExtra("popfragment_put_bundle");
                if ( recipients != null && !recipients.isEmpty() );
                titleText.setText(R.string.popup_title_member_recipients);
                listAdapter = listView.createAdapter(this, recipients);
                listView.setAdapter(listAdapter);
                break;

            case 5:
                // ChatReadsTask checks roomId and messageId itself. If either is empty it returns
                // null, and the list stays without an adapter.
                BundleChattRead readBundle = intent.getParcelableExtra("popfragment_put_bundle");
                String roomId = readBundle.roomId;
                String messageId = readBundle.messageId;
                boolean isSummonList = false;
                if ( !TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(messageId) ) isSummonList=true;

                titleText.setText(R.string.popup_title_member_reads);
                new ChatReadsTask(readBundle).execute();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProfileViewer viewer = ProfileViewer.getInstance();
        viewer.release();
        // Runs after the shared viewer has been released, so it drops the bitmaps that viewer
        // could have been showing.
        bitmapCache.clear();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Orientation requests are applied on every SDK level except Android O (API 26), where
        // they are silently dropped.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public int getInvalidId() {
        return 140;
    }

    /**
     * Stored as the row view's tag. item holds the row's content so the click listener can reach
     * it without an adapter position.
     */
    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        public TTTalkContent item;
        public CircleImageView photoView;
        public TextView nameView;
        public TextView deptView;

        public MemberViewHolder(View itemView) {
            super(itemView);

            photoView = (CircleImageView) ViewFinder.find(itemView, R.id.user_photo_image);
            nameView = (TextView) ViewFinder.find(itemView, R.id.user_name_text);
            deptView = (TextView) ViewFinder.find(itemView, R.id.user_dept_text);
        }

    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Logger.debug("MemberPopFragment", "onItemClick - position=" + position);
            // A view without a holder tag, or a holder not yet bound, is ignored.
            MemberViewHolder holder = (MemberViewHolder) view.getTag();
            if(holder == null || holder.item == null) {
                return;
            }

            CircleImageView photoView = holder.photoView;

            ContactInfo contactInfo;
            Bitmap bitmap;

            ProfileViewer viewer;
            switch (popType) {
                case 0:
                case 1:
                case 5:
                case 2:
                case 3:
                    contactInfo = (ContactInfo) holder.item;
                    // The profile opens only when the pool returns a bitmap for this user's photo
                    // view; a null result makes the click do nothing.
                    bitmap = bitmapCache.getDrawableBitmap(contactInfo.userId, photoView);
                    if ( bitmap != null ) {
                        viewer = ProfileViewer.getInstance();
                        viewer.attach(MemberPopActivity.this);
                        viewer.showProfile(glideRequests, photoView, bitmap, contactInfo);
                    }
                    break;

                case 4:
                    FeedRecipient recipient = (FeedRecipient) holder.item;
                    // Only recipients of type 0 are looked up as users; clicks on other types, or
                    // on users missing from the store, do nothing.
                    if ( recipient.recipientType == 0 ) {
                        contactInfo = contentStore.getUser(recipient.recipientId);
                        if ( contactInfo != null ) {
                            bitmap = bitmapCache.getDrawableBitmap(contactInfo.userId, photoView);
                            if ( bitmap != null ) {
                                viewer = ProfileViewer.getInstance();
                                viewer.attach(MemberPopActivity.this);
                                viewer.showProfile(glideRequests, photoView, bitmap, contactInfo);
                            }
                        }
                    }
                    break;
            }
        }
    };

    private SettingListAdapter.ListItemViewProvider itemViewProvider = new SettingListAdapter.ListItemViewProvider() {

        @Override
        public View getView(ListAdapter adapter, int position, View convertView, ViewGroup parent) {
            MemberViewHolder holder;
            // Standard view recycling: a new row gets a new holder kept in its tag, and a recycled
            // row reuses its holder.
            if ( convertView == null ) {
                convertView = inflater.inflate(R.layout.item_list_member_pop, parent, false);
                holder = new MemberViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MemberViewHolder) convertView.getTag();
            }

            // The cast below must agree with popType; a ContactInfo is expected in every mode
            // except 4.
            TTTalkContent content = (TTTalkContent) adapter.getItem(position);

            holder.item = content;

            switch (popType) {
                case 0:
                case 1:
                case 5:
                case 2:
                case 3:
                    ContactInfo contactInfo = (ContactInfo) content;
                    String name = contactInfo.getDisplayName();
                    // A null or empty display name falls back to the user_unknown string.
                    if ( !TextUtils.isEmpty(name) )
                        holder.nameView.setText(name);
                    else holder.nameView.setText(R.string.user_unknown);

                    holder.deptView.setText(contactInfo.deptName);
                    ImageLoader.loadUserThumb(glideRequests, UrlBuilder.getThumbUrl(contactInfo.thumbUrl), holder.photoView);
                    break;

                case 4:
                    FeedRecipient recipient = (FeedRecipient) content;
                    // Starts from the recipient's own name. When the real-name feature is on and
                    // the recipient is a type 0 user found in the store, it is replaced by a name
                    // formatted from userName and realName.
                    holder.nameView.setText(recipient.recipientName);
                    if ( AppFeatures.isShowRealName() ) {
                        if ( recipient.recipientType == 0 ) {
                            ContactInfo contact = ContentStore.getInstance().getUser(recipient.recipientId);
                            if (contact != null) {
                                String newName = StringFormatter.formatName(contact.userName, contact.realName);
                                holder.nameView.setText(newName);
                            }
                        }
                    }
                    // Reads back whatever was just set, so an empty name from either source ends
                    // up as user_unknown.
                    if (TextUtils.isEmpty(holder.nameView.getText().toString())){
                        holder.nameView.setText(R.string.user_unknown );
                    }

                    holder.deptView.setText(recipient.recipientDept);
                    ImageLoader.loadUserThumb(glideRequests, UrlBuilder.getThumbUrl(recipient.thumbUrl), holder.photoView);
                    break;
            }

            return convertView;
        }
    };

    /**
     * Resolves user IDs to contacts off the UI thread and installs the result as the list adapter.
     */
    public class MemberListTask extends AsyncTask<Void, Void, ArrayList<ContactInfo>> {
        private ArrayList<String> userIds = new ArrayList<String>();

        public MemberListTask(ArrayList<String> ids) {
            // Copies the IDs into the task's own list.
            userIds.addAll(ids);
        }


        public void execute() {
            TaskRunner.execute(this, new Void[0]);
        }

        @Override
        protected ArrayList<ContactInfo> doInBackground(Void... voids) {
            // Store results come first, then one synthetic contact for each requested ID found in
            // recipientMap. Example: IDs [a, b], where the store knows only a and recipientMap
            // holds b, give [a, b'].
            ArrayList<ContactInfo> list = contentStore.getUsersByIds(userIds);

            for ( String userId : userIds ) {
                FeedRecipient recipient = recipientMap.get(userId);
                if ( recipient != null ) {
                    // The synthetic contact carries only the ID, name and department, so its row
                    // has nothing else to show.
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.userId = recipient.recipientId;
                    contactInfo.userName = recipient.recipientName;
                    contactInfo.deptName = recipient.recipientDept;
                    list.add(contactInfo);
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactInfo> list) {
            // A null list leaves the current adapter unchanged.
            if ( list != null ) {
                listAdapter = listView.createAdapter(MemberPopActivity.this, list);
                listView.setAdapter(listAdapter);
            }
        }

    }

    /**
     * Loads the contacts stored as readers of one chat message, then shows them in the list.
     */
    private class ChatReadsTask extends AsyncTask<Void, Void, ArrayList<ContactInfo>> {
        private final String roomId;
        private final String messageId;

        public ChatReadsTask(BundleChattRead input) {
            this.roomId = input.roomId;
            this.messageId = input.messageId;
        }

        public void execute() {
            TaskRunner.execute(this, new Void[0]);
        }

        @Override
        protected ArrayList<ContactInfo> doInBackground(Void... voids) {
            ArrayList<ContactInfo> output = null;
            // Both IDs must be non-empty for the store to be queried at all.
            if ( !TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(messageId) ) {
                output = contentStore.getChattReaders(roomId, messageId);
            }
            return output;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactInfo> list) {
            if ( list != null ) {
                listAdapter = listView.createAdapter(MemberPopActivity.this, list);
                listView.setAdapter(listAdapter);
            }
        }
    }

    /**
     * Carries a room ID and message ID through the intent in mode 5. The parcel constructor must
     * read the strings in the same order writeToParcel writes them.
     */
    private static class BundleChattRead implements Parcelable {
        public String roomId;
        public String messageId;

        public BundleChattRead( String roomId, String messageId ) {
            this.roomId = roomId;
            this.messageId = messageId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(roomId);
            dest.writeString(messageId);
        }


        public static final Creator<BundleChattRead> CREATOR
                = new Creator<BundleChattRead>() {
            @Override
            public BundleChattRead createFromParcel(Parcel in) {
                return new BundleChattRead(in);
            }

            @Override
            public BundleChattRead[] newArray(int size) {
                return new BundleChattRead[size];
            }
        };

        /**
         * Reads roomId and then messageId, matching the order used in writeToParcel.
         */
        public BundleChattRead( Parcel in ) {
            roomId = in.readString();
            messageId = in.readString();
        }
    }
}
