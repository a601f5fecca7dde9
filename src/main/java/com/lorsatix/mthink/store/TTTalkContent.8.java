package com.lorsatix.mthink.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import app.chat.ChannelManager;
import log.Logger;
import app.response.FeedResponse;
import response.GroupListFragment;
import app.settings.SettingsStore;
import com.lorsatix.mthink.khu.R;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TTTalkContent {

    protected static final String LOG_TAG = "MTHINK";

    public static class Notification extends TTTalkContent implements Comparator<Notification> {

        /**
         * These numbers are written to the store (column 4) and read back by load, so changing a
         * value breaks rows already saved. 13 is not used.
         */
        public static final int TYPE_FEED_POST = 1;
        public static final int TYPE_CHANNEL_FEED_POST = 2;
        public static final int TYPE_FEED_COMMENT_POST = 3;
        public static final int TYPE_NOTICE_POST = 4;
        public static final int TYPE_POLL_POST = 5;
        public static final int TYPE_INSTALL = 6;
        public static final int TYPE_USER_CHANGE = 7;
        public static final int TYPE_GROUP_INVITE = 8;
        public static final int TYPE_GROUP_JOIN_ACCEPT = 9;
        public static final int TYPE_GROUP_MEMBER_DROP = 10;
        public static final int TYPE_GROUP_MEMBER_REFUSE = 11;
        public static final int TYPE_UNINSTALL = 12;
        public static final int TYPE_GROUP_CLOSE = 14;
        public static final int TYPE_SCHEDULE_EVENT = 16;

        /**
         * 0 is also Java's default int, so a Notification whose type was never set reads as this
         * type.
         */
        public static final int TYPE_SHARE_MESSAGE = 0;
        public static final int TYPE_GROUP_JOIN_REQ = 17;
        public static final int TYPE_FEED_SHARE = 15;

        /**
         * Values written by setState and read from column 5; 2 is not used.
         */
        public static final int STATE_INITIAL = 0;
        public static final int STATE_READ = 1;
        public static final int STATE_BLOCK = 3;

        public String contentId;
        public int category;
        public String senderId;
        public int type;
        public int state;
        public boolean read;
        public long timestamp;
        public String idKey;
        public String contentJson;
        public boolean deleted;

        public String nickName;
        public String subject;
        public String extraText;
        public TTTalkContent content;

        /**
         * Returns null when a type's required name or group text is empty, or for any type not
         * listed. Callers must handle null. Feed-style types fall back to the unknown-user string
         * instead of returning null.
         */
        public String getText(Resources resources) {
            switch (type) {
                case TYPE_FEED_POST:
                    return resources.getString(R.string.notification_feed_posted, (!TextUtils.isEmpty(resolveText())) ?
                            resolveText() : resources.getString(R.string.user_unknown));
                case TYPE_FEED_SHARE:
                    return resources.getString(R.string.notification_feed_share_posted, (!TextUtils.isEmpty(resolveText())) ?
                            resolveText() : resources.getString(R.string.user_unknown));
                case TYPE_CHANNEL_FEED_POST:
                    return resources.getString(R.string.notification_channel_feed_posted, (!TextUtils.isEmpty(nickName)) ?
                            nickName : resources.getString(R.string.user_unknown));
                case TYPE_FEED_COMMENT_POST:
                    return resources.getString(R.string.notification_feed_comment_posted, (!TextUtils.isEmpty(resolveText())) ?
                            resolveText() : resources.getString(R.string.user_unknown));
                case TYPE_NOTICE_POST:
                    return resources.getString(R.string.notification_notice_posted);
                case TYPE_POLL_POST:
                    return resources.getString(R.string.notification_poll_posted, (!TextUtils.isEmpty(resolveText())) ?
                            resolveText() : resources.getString(R.string.user_unknown));
                case TYPE_INSTALL:
                    if (!TextUtils.isEmpty(nickName))
                        return resources.getString(R.string.notification_user_installed, nickName);
                    break;
                case TYPE_UNINSTALL:
                    if (!TextUtils.isEmpty(nickName))
                        return resources.getString(R.string.notification_user_uninstalled, nickName);
                    break;
                case TYPE_USER_CHANGE:
                    if (!TextUtils.isEmpty(resolveText()))
                        return resources.getString(R.string.notification_user_changed, resolveText());
                    break;
                case TYPE_GROUP_INVITE:
                    if (!TextUtils.isEmpty(extraText))
                        return resources.getString(R.string.notification_group_invited, extraText);
                    break;
                case TYPE_GROUP_JOIN_REQ:
                    if (!TextUtils.isEmpty(extraText))
                        return resources.getString(R.string.notification_group_joined, extraText);
                    break;
                case TYPE_GROUP_JOIN_ACCEPT:
                    if (!TextUtils.isEmpty(resolveText()) && !TextUtils.isEmpty(extraText))
                        return resources.getString(R.string.notification_group_accepted, resolveText(), extraText);
                    break;
                case TYPE_GROUP_MEMBER_DROP:
                    if (!TextUtils.isEmpty(resolveText()) && !TextUtils.isEmpty(extraText))
                        return resources.getString(R.string.notification_group_dropped, resolveText(), extraText);
                    break;
                case TYPE_GROUP_MEMBER_REFUSE:
                    if (!TextUtils.isEmpty(resolveText()) && !TextUtils.isEmpty(extraText))
                        return resources.getString(R.string.notification_group_refused, resolveText(), extraText);
                    break;
                case TYPE_GROUP_CLOSE:
                    if (!TextUtils.isEmpty(extraText))
                        return resources.getString(R.string.notification_group_closed, extraText);
                    break;
            }

            return null;
        }

        /**
         * Styled twin of getText with the same null rules. Each case must build its text from the
         * same resource and arguments it measures, because every span range is computed from those
         * lengths.
         */
        public SpannableStringBuilder buildStyledText(Resources resources) {
            String sourceText;
            String name;
            SpannableStringBuilder ssb;

            switch (type) {
                case TYPE_FEED_POST:
                    name = (!TextUtils.isEmpty(resolveText())) ? resolveText() : resources.getString(R.string.user_unknown);
                    sourceText = resources.getString(R.string.notification_feed_posted, name);
                    ssb = new SpannableStringBuilder(sourceText);
                    // Bolding from index 0 holds only while the translated string puts the name
                    // first. If a translation moves the placeholder, the bold range covers the
                    // wrong characters.
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ssb;
                case TYPE_FEED_SHARE:
                    name = (!TextUtils.isEmpty(resolveText())) ? resolveText() : resources.getString(R.string.user_unknown);
                    sourceText = resources.getString(R.string.notification_feed_share_posted, name);
                    ssb = new SpannableStringBuilder(sourceText);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ssb;
                case TYPE_CHANNEL_FEED_POST:
                    name = (!TextUtils.isEmpty(nickName)) ? nickName : resources.getString(R.string.user_unknown);
                    sourceText = resources.getString(R.string.notification_channel_feed_posted, name);
                    ssb = new SpannableStringBuilder(sourceText);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ssb;
                case TYPE_FEED_COMMENT_POST:
                    name = (!TextUtils.isEmpty(resolveText())) ? resolveText() : resources.getString(R.string.user_unknown);
                    sourceText = resources.getString(R.string.notification_feed_comment_posted, name);
                    ssb = new SpannableStringBuilder(sourceText);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ssb;
                case TYPE_NOTICE_POST:
                    sourceText = resources.getString(R.string.notification_notice_posted);
                    ssb = new SpannableStringBuilder(sourceText);
                    // The notice text has no name, so the whole string is bold.
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, sourceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ssb;
                case TYPE_POLL_POST:
                    name = (!TextUtils.isEmpty(resolveText())) ? resolveText() : resources.getString(R.string.user_unknown);
                    sourceText = resources.getString(R.string.notification_poll_posted, name);
                    ssb = new SpannableStringBuilder(sourceText);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    return ssb;
                case TYPE_INSTALL:
                    if (!TextUtils.isEmpty(resolveText())) {
                        sourceText = resources.getString(R.string.notification_user_installed, resolveText());
                        ssb = new SpannableStringBuilder(sourceText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, resolveText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
                case TYPE_UNINSTALL:
                    if (!TextUtils.isEmpty(resolveText())) {
                        sourceText = resources.getString(R.string.notification_user_uninstalled, resolveText());
                        ssb = new SpannableStringBuilder(sourceText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, resolveText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
                case TYPE_USER_CHANGE:
                    if (!TextUtils.isEmpty(resolveText())) {
                        sourceText = resources.getString(R.string.notification_user_changed, resolveText());
                        ssb = new SpannableStringBuilder(sourceText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, resolveText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
                case TYPE_GROUP_INVITE:
                    if (!TextUtils.isEmpty(extraText)) {
                        sourceText = resources.getString(R.string.notification_group_invited_format);
                        String showText = resources.getString(R.string.notification_group_invited, extraText);
                        String[] pos = sourceText.split(":");

                        // Only the first number of the _format resource is used here: it is the
                        // offset where the group name starts in the shown text. The bold span runs
                        // from that offset for extraText.length() characters, so the offset must
                        // be updated along with each translation of the text.
                        int begin = Integer.valueOf(pos[0]);

                        ssb = new SpannableStringBuilder(showText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), begin, begin + extraText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
                case TYPE_GROUP_JOIN_REQ:
                    if (!TextUtils.isEmpty(extraText)) {
                        sourceText = resources.getString(R.string.notification_group_joined_format);
                        String showText = resources.getString(R.string.notification_group_joined, extraText);
                        String[] pos = sourceText.split(":");

                        int begin = Integer.valueOf(pos[0]);

                        ssb = new SpannableStringBuilder(showText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), begin, begin + extraText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
                case TYPE_GROUP_JOIN_ACCEPT:
                    if (!TextUtils.isEmpty(resolveText()) && !TextUtils.isEmpty(extraText)) {
                        sourceText = resources.getString(R.string.notification_group_accepted_format);
                        String showText = resources.getString(R.string.notification_group_accepted, resolveText(), extraText);
                        String[] pos = sourceText.split(":");

                        // The matching _format resource must read "<int>:<int>". The first number
                        // is where the first name starts in the shown text. The second is the
                        // count of characters between the end of the first name and the start of
                        // the group name. For example, with "3:5" and a 4-character name, the
                        // first span covers 3..7 and the second starts at 3+5+4=12. A value that
                        // is not a number makes Integer.valueOf throw, and a format without ':'
                        // makes pos[1] throw. Neither exception is caught here.
                        int begin1 = Integer.valueOf(pos[0]);
                        int end1 = Integer.valueOf(pos[1]);
                        int begin2 = begin1 + end1 + resolveText().length();

                        ssb = new SpannableStringBuilder(showText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), begin1, begin1 + resolveText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), begin2, begin2 + extraText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
                case TYPE_GROUP_MEMBER_DROP:
                    if (!TextUtils.isEmpty(nickName) && !TextUtils.isEmpty(extraText)) {
                        sourceText = resources.getString(R.string.notification_group_dropped_format);
                        String showText = resources.getString(R.string.notification_group_dropped, resolveText(), extraText);
                        String[] pos = sourceText.split(":");

                        int begin1 = Integer.valueOf(pos[0]);
                        int end1 = Integer.valueOf(pos[1]);
                        int begin2 = begin1 + end1 + resolveText().length();

                        ssb = new SpannableStringBuilder(showText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), begin1, begin1 + resolveText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), begin2, begin2 + extraText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
                case TYPE_GROUP_MEMBER_REFUSE:
                    if (!TextUtils.isEmpty(resolveText()) && !TextUtils.isEmpty(extraText)) {
                        sourceText = resources.getString(R.string.notification_group_refused_format);
                        String showText = resources.getString(R.string.notification_group_refused, resolveText(), extraText);
                        String[] pos = sourceText.split(":");

                        int begin1 = Integer.valueOf(pos[0]);
                        int end1 = Integer.valueOf(pos[1]);
                        int begin2 = begin1 + end1 + resolveText().length();

                        ssb = new SpannableStringBuilder(showText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), begin1, begin1 + resolveText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), begin2, begin2 + extraText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
                case TYPE_GROUP_CLOSE:
                    if (!TextUtils.isEmpty(extraText)) {
                        sourceText = resources.getString(R.string.notification_group_closed, extraText);
                        ssb = new SpannableStringBuilder(sourceText);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, extraText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return ssb;
                    }
                    break;
            }

            return null;
        }

        /**
         * Only feed, comment and user-change types can be switched off in settings; every other
         * type always counts as enabled.
         */
        public boolean isEnabled(Context context) {
            SettingsStore settings = SettingsStore.getInstance(context);
            switch (type) {
                case TYPE_FEED_POST:
                case TYPE_CHANNEL_FEED_POST:
                case TYPE_FEED_SHARE:
                    return (settings.isFeedAlarmEnabled()) ? true : false;
                case TYPE_FEED_COMMENT_POST:
                    return (settings.isCommentAlarmEnabled()) ? true : false;
                case TYPE_USER_CHANGE:
                    return (settings.isUserChangeAlarmEnabled()) ? true : false;
            }

            return true;
        }

        /**
         * Channel feed posts never count as the user's own. curUserId must be non-null, since
         * equals is called on it.
         */
        public boolean isSameUser(String curUserId) {
            if (type == TYPE_CHANNEL_FEED_POST)
                return false;

            return (curUserId.equals(senderId)) ? true : false;
        }

        /**
         * These types are kept and stored but not shown in the list. This includes type 0, which
         * is also the value of an instance whose type was never assigned.
         */
        public boolean isDisplayable() {
            switch (type) {
                case TYPE_SHARE_MESSAGE:
                case TYPE_INSTALL:
                case TYPE_UNINSTALL:
                case TYPE_USER_CHANGE:
                    return false;
            }

            return true;
        }

        /**
         * Always returns this, even on bad input, so fields may be only partly filled. senderId
         * starts as curUserId and is replaced only by the cases that set it. A missing "contents"
         * object returns with just senderId and timestamp set. An unknown type code leaves type as
         * it was, which on a new instance is 0, i.e. TYPE_SHARE_MESSAGE.
         */
        public Notification parse(ContentStore docStore, String curUserId, String json, long timestamp) {
            this.senderId = curUserId;
            this.timestamp = timestamp;

            try {
                JSONObject jsonObj = new JSONObject(json);
                JSONObject contentObj = jsonObj.optJSONObject("contents");

                if (contentObj == null) {
                    Logger.warn(LOG_TAG, "parse - Exception=content is NULL");
                    return this;
                }

                contentId = jsonObj.optString("id");
                int method = jsonObj.optInt("type", -1);

                // The wire codes map onto TYPE_ constants: 20/21 feed post, 29 schedule, 30/31
                // comment, 40 notice, 80 poll, 70 install, 71 uninstall, 50 user change, 90 group
                // close, 60-64 group member events. Only 60, 62 and 64 assign state; every other
                // case keeps whatever state the instance already held.
                switch (method) {
                    case 20:
                    case 21: {
                        CalendarEvent event = new GroupListFragment().parse(contentObj);

                        if(event.feedType == 1) {
                            type = TYPE_CHANNEL_FEED_POST;
                        }
                        else if(event.feedType == 2) {
                            type = TYPE_FEED_SHARE;
                        }
                        else {
                            type = TYPE_FEED_POST;
                        }

                        // update calendar start & end time if not exist
                        if (event.startTime == 0 || event.endTime == 0)
                            event.endTime = event.startTime = System.currentTimeMillis();

                        // Because of the chained assignment above, a missing start or end both
                        // become the same current time, so the event has zero length rather than a
                        // one-sided range.
                        contentJson = event.toJsonString();
                        content = event;
                        nickName = event.userName;
                        subject = event.thumbUrl;
                        senderId = event.senderId;
                        idKey = event.eventId;
                        break;
                    }
                    case 29: {
                        CalendarEvent event = new GroupListFragment().parse(contentObj);

                        type = TYPE_SCHEDULE_EVENT;

                        // update calendar start & end time if not exist
                        if (event.startTime == 0 || event.endTime == 0)
                            event.endTime = event.startTime = System.currentTimeMillis();

                        contentJson = event.toJsonString();
                        content = event;
                        nickName = event.userName;
                        subject = event.thumbUrl;
                        senderId = event.senderId;
                        idKey = event.eventId;
                        break;
                    }
                    case 30:
                    case 31: {
                        type = TYPE_FEED_COMMENT_POST;
                        FeedResponse resp = new FeedResponse();
                        FeedComment feedComment = resp.parse(contentObj);

                        contentJson = contentObj.toString();
                        content = feedComment;
                        nickName = feedComment.senderName;
                        subject = feedComment.senderDisplayName;
                        idKey = feedComment.feedId;
                        break;
                    }
                    case 40: {
                        type = TYPE_NOTICE_POST;
                        Notice notice = Notice.parseMqtt(contentObj);

                        contentJson = notice.toJsonString();
                        content = notice;
                        idKey = notice.noticeId;
                        break;
                    }
                    case 80: {
                        // A poll carries no sender name here. nickName and subject come from the
                        // current user's own contact entry, and stay unset when the store has no
                        // such user.
                        type = TYPE_POLL_POST;
                        Poll poll = Poll.parseList(contentObj);

                        contentJson = poll.toJsonString();
                        content = poll;
                        idKey = poll.pollId;
                        ContactInfo user = docStore.getUser(curUserId);
                        if (user != null) {
                            nickName = user.userName;
                            subject = user.thumbUrl;
                        }
                        break;
                    }
                    case 70: {
                        type = TYPE_INSTALL;
                        ContactInfo user = ChannelManager.JsonParser.parseUser(contentObj);

                        contentJson = contentObj.toString();
                        nickName = user.userName;
                        subject = user.thumbUrl;
                        content = user;
                        idKey = user.userId;
                        break;
                    }
                    case 71: {
                        String userId = contentObj.optString("userId");

                        contentJson = contentObj.toString();
                        content = null;
                        type = TYPE_UNINSTALL;
                        idKey = userId;
                        break;
                    }
                    case 50: {
                        type = TYPE_USER_CHANGE;
                        ContactInfo user = ChannelManager.JsonParser.parseUser(contentObj);

                        contentJson = contentObj.toString();
                        content = user;
                        nickName = user.userName;
                        subject = user.thumbUrl;
                        idKey = user.userId;
                        break;
                    }
                    case 90: {
                        type = TYPE_GROUP_CLOSE;
                        Group groupInfo = ChannelManager.JsonParser.parseGroup(contentObj);

                        contentJson = contentObj.toString();
                        content = groupInfo;
                        nickName = groupInfo.groupName;
                        subject = groupInfo.thumbUrl;
                        extraText = groupInfo.groupName;
                        idKey = groupInfo.groupId;
                        break;
                    }
                    case 60: {
                        type = TYPE_GROUP_INVITE;
                        state = STATE_READ;
                        GroupMember member = GroupMember.parseJson(contentObj);

                        contentJson = contentObj.toString();
                        content = member;
                        nickName = member.userName;
                        subject = member.thumbUrl;
                        extraText = member.groupName;
                        idKey = member.groupId;
                        break;
                    }
                    case 61: {
                        type = TYPE_GROUP_JOIN_ACCEPT;
                        GroupMember member = GroupMember.parseJson(contentObj);

                        contentJson = contentObj.toString();
                        content = member;
                        nickName = member.userName;
                        subject = member.thumbUrl;
                        extraText = member.groupName;
                        idKey = member.groupId;
                        break;
                    }
                    case 62: {
                        type = TYPE_GROUP_MEMBER_REFUSE;
                        state = STATE_BLOCK;
                        GroupMember member = GroupMember.parseJson(contentObj);

                        contentJson = contentObj.toString();
                        content = member;
                        nickName = member.userName;
                        subject = member.thumbUrl;
                        extraText = member.groupName;
                        idKey = member.groupId;
                        break;
                    }
                    case 63: {
                        type = TYPE_GROUP_MEMBER_DROP;
                        GroupMember member = GroupMember.parseJson(contentObj);

                        contentJson = contentObj.toString();
                        content = member;
                        nickName = member.userName;
                        subject = member.thumbUrl;
                        extraText = member.groupName;
                        idKey = member.groupId;

                        // When the dropped member is someone other than the current user, the
                        // thumbnail is swapped for that member's entry in the store, if present.
                        // nickName keeps the name from the payload.
                        if (!curUserId.equals(member.userId)) {
                            ContactInfo manager = docStore.getUser(member.userId);
                            if (manager != null) {
                                subject = manager.thumbUrl;
                            }
                        }
                        break;
                    }
                    case 64: {
                        type = TYPE_GROUP_JOIN_REQ;
                        state = STATE_INITIAL;
                        GroupMember member = GroupMember.parseJson(contentObj);

                        contentJson = contentObj.toString();
                        content = member;
                        nickName = member.userName;
                        subject = member.thumbUrl;
                        extraText = member.groupName;
                        idKey = member.groupId;

                        break;
                    }
                    default: {
                        if (Logger.DEBUG)
                            Logger.warn(LOG_TAG, "parse = unKnown type, type=" + method);
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "parse - Exception=" + e.getMessage(), e);
            }

            return this;
        }

        @Override
        public Notification load(Cursor c) {
            rowId = c.getLong(0);
            contentId = c.getString(1);
            category = c.getInt(2);
            senderId = c.getString(3);
            type = c.getInt(4);
            state = c.getInt(5);
            // The read flag is stored as an int; only 1 counts as read.
            read = (c.getInt(6) == 1);
            timestamp = c.getLong(7);
            idKey = c.getString(8);
            contentJson = c.getString(9);
            nickName = c.getString(10);
            subject = c.getString(11);

            try {
                switch (type) {
                    case TYPE_FEED_POST:
                    case TYPE_CHANNEL_FEED_POST:
                    case TYPE_FEED_SHARE: {
                        JSONObject jsonObj = new JSONObject(contentJson);

                        content = CalendarEvent.fromJson(jsonObj);
                        break;
                    }
                    case TYPE_FEED_COMMENT_POST: {
                        JSONObject jsonObj = new JSONObject(contentJson);
                        FeedResponse resp = new FeedResponse();
                        FeedComment feedComment = resp.parse(jsonObj);

                        content = feedComment;

                        // nickName from the row wins; the comment's field fills it only when the
                        // stored name is empty.
                        if (content != null && TextUtils.isEmpty(nickName)) {
                            nickName = feedComment.temporary;
                        }
                        break;
                    }
                    case TYPE_POLL_POST: {
                        JSONObject jsonObj = new JSONObject(contentJson);

                        content = Poll.parseSender(jsonObj);
                        break;
                    }
                    case TYPE_NOTICE_POST: {
                        JSONObject jsonObj = new JSONObject(contentJson);

                        content = Notice.parseRestore(jsonObj);
                        break;
                    }
                    case TYPE_INSTALL: {
                        JSONObject jsonObj = new JSONObject(contentJson);
                        ContactInfo user = ChannelManager.JsonParser.parseUser(jsonObj);

                        content = user;

                        if (content != null && TextUtils.isEmpty(nickName)) {
                            ContactInfo info = (ContactInfo) content;

                            nickName = info.userName;
                            subject = info.thumbUrl;
                        }
                        break;
                    }
                    case TYPE_USER_CHANGE: {
                        JSONObject jsonObj = new JSONObject(contentJson);
                        ContactInfo user = ChannelManager.JsonParser.parseUser(jsonObj);

                        content = user;

                        if (content != null && TextUtils.isEmpty(nickName)) {
                            ContactInfo info = (ContactInfo) content;

                            nickName = info.userName;
                            subject = info.thumbUrl;
                        }
                        break;
                    }
                    // content is filled only while the user still exists in ContentStore;
                    // otherwise it stays as it was. nickName is never set here, so it keeps
                    // whatever the row held.
                    case TYPE_UNINSTALL: {
                        JSONObject jsonObj = new JSONObject(contentJson);
                        String userId = jsonObj.optString("userId");

                        if (!TextUtils.isEmpty(userId)) {
                            ContentStore docStore = ContentStore.getInstance();
                            ContactInfo user = docStore.getUser(userId);

                            if (user != null) {
                                content = user;
                                type = TYPE_UNINSTALL;
                                idKey = userId;
                            }
                        }
                        break;
                    }
                    case TYPE_GROUP_INVITE:
                    case TYPE_GROUP_MEMBER_DROP:
                    case TYPE_GROUP_MEMBER_REFUSE:
                    case TYPE_GROUP_JOIN_ACCEPT:
                    case TYPE_GROUP_JOIN_REQ: {
                        JSONObject jsonObj = new JSONObject(contentJson);
                        GroupMember member = GroupMember.parseJson(jsonObj);

                        content = member;

                        if (content != null) {
                            if (type == TYPE_GROUP_MEMBER_DROP) {
                                // senderId comes from column 3 and must be non-null here. For a
                                // drop, the member's name and thumbnail replace the row values
                                // only when the member is not the sender.
                                if (!senderId.equals(member.userId)) {
                                    nickName = member.userName;
                                    subject = member.thumbUrl;
                                }
                            } else {
                                if (TextUtils.isEmpty(nickName))
                                    nickName = member.userName;
                            }

                            extraText = member.groupName;
                        }
                        break;
                    }
                    case TYPE_GROUP_CLOSE: {
                        JSONObject jsonObj = new JSONObject(contentJson);
                        Group group = ChannelManager.JsonParser.parseGroup(jsonObj);

                        content = group;
                        extraText = group.groupName;
                        subject = group.thumbUrl;
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "restore - Exception=" + e.getMessage(), e);
            }

            return this;
        }

        /**
         * Only for a notification that is already persisted; otherwise throws
         * UnsupportedOperationException. The in-memory flag is set before the provider update, so
         * it stays true even when the update touches no row. Returns the provider's count of
         * updated rows.
         */
        public int markRead(Context context) {
            if (!isPersisted())
                throw new UnsupportedOperationException();

            read = true;

            ContentValues v = new ContentValues();
            v.put("read", 1);

            ContentResolver r = context.getContentResolver();
            return r.update(getItemUri(), v, null, null);
        }

        /**
         * Same rules as markRead: persisted rows only, memory updated first, and returns the
         * updated row count. newState is expected to be one of the STATE_ values.
         */
        public int setState(Context context, int newState) {
            if (!isPersisted())
                throw new UnsupportedOperationException();

            state = newState;

            ContentValues v = new ContentValues();
            v.put("state", newState);

            ContentResolver r = context.getContentResolver();
            return r.update(getItemUri(), v, null, null);
        }

        @Override
        public int compare(Notification lhs, Notification rhs) {
            return (lhs.timestamp > rhs.timestamp) ? 1 : (lhs.timestamp < rhs.timestamp) ? -1 :
                            ((lhs.category > rhs.category) ? 1 : (lhs.category < rhs.category) ? -1 :
                                    ((lhs.type > rhs.type) ? 1 : (lhs.type < rhs.type) ? -1 : 0));
        }
    }

    public static class MenuItem extends ChatMessage {

        public String message;
        public JSONArray subMenu;
        public int menuType;

        public ArrayList<MenuItem> subMenus;

        public String menuName;

        /**
         * menuType 1 keeps the raw subMenu array and 2 keeps the message; any other value leaves
         * both null. Returns null only if the catch is hit.
         */
        public MenuItem fromJson(JSONObject json) {
            try {

                menuName = json.optString("menuName");
                menuType = json.optInt("menuType");

                // 1: has a sub menu, 2: sends a message
                if (menuType == 1)
                    subMenu = json.optJSONArray("subMenu");
                else if (menuType == 2)
                    message = json.optString("message");
            }
            catch (Exception e) {
                Logger.error(LOG_TAG, "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }
            return this;
        }

        @Override
        public String getContent() {
            return null;
        }

        @Override
        public void setContentText(String sourceText) {

        }

        @Override
        public String getPreview() {
            return null;
        }

        @Override
        public String getDisplayText() {
            return null;
        }
    }

    public static class MinorCodeInfo {

        public String minorName;
        public int minorCode;

        /**
         * Absent keys give 0 for minorCode and an empty string for minorName, not null.
         */
        public MinorCodeInfo parseJson(JSONObject json) {
            try {
                minorCode = json.optInt("minorCode");
                minorName = json.optString("minorName");
            }
            catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }

            return this;
        }
    }

    public static class BotInfo {

        public String botName;
        public int botId;
        public String thumbUrl;

        public int botSeq;

        public BotInfo fromJson(JSONObject json) {

            // Missing keys fall back to 0 for numbers and null for strings, so callers must check
            // botName and thumbUrl for null.
            botId   = json.optInt("botId",0);
            botName = json.optString("botName",null);
            thumbUrl = json.optString("thumbUrl",null);
            botSeq = json.optInt("botSeq",0);

            return this;
        }
    }

    public static final Uri baseUri;

    /**
     * Stays -1 until load copies the row id from the cursor.
     */
    public long rowId = -1;
    public Uri uri = null;

    static {
        // Authority of this app's content provider; item URIs are built from it.
        baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");
    }
}
