package com.lorsatix.mthink.store;

import config.AppConfig;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Pair;
import api.HttpCallback;
import api.UrlBuilder;
import app.chat.ChannelManager;
import app.response.FeedResponse;
import app.settings.SettingsStore2;
import settings.UserSettings;
import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageDisplay;
import com.lorsatix.mthink.common.PhotoViewer;
import com.lorsatix.mthink.common.Session;
import com.lorsatix.mthink.khu.R;
import config.AppConfig;
import util.StringFormatter;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import response.CalendarEventParser;
import text.Helper;

public abstract class TTTalkContent {
    public static final Uri baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public int position;
    public long rowId;
    public Uri uri;
    private Uri cachedUri;

    public static <T extends TTTalkContent> T fromCursor(Cursor cursor, Class<T> clazz) {
        T instance;

        try {
            if (clazz.equals(ChatMessage.class)) {
                instance = (T) ChatMessage.createByType(cursor.getInt(5));
                instance.rowId = cursor.getLong(0);
                return instance.load(cursor);
            }
            instance = clazz.newInstance();
            instance.rowId = cursor.getLong(0);
            return instance.load(cursor);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } return null;
    }

    public static boolean isJsonNotNull(JsonReader jsonReader) throws IOException {
        JsonToken token = jsonReader.peek();
        boolean result = true;
        if (token != JsonToken.NULL) {
            return result;
        }
        result = false;
        return result;
    }

    public static long toDateInt(long time) {
        return Long.valueOf(dateFormat.format(new Date(time)));
    }

    public abstract <T extends TTTalkContent> T load(Cursor cursor);

    public abstract ContentValues toContentValues();

    private TTTalkContent() {
        this.rowId = -1L;
        this.uri = null;
        this.cachedUri = null;
        this.position = -1;
    }

    public int delete(Context context) {
        if (!isPersisted()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().delete(getItemUri(), null, null);
    }

    public Uri getItemUri() {
        if (cachedUri == null) {
            cachedUri = ContentUris.withAppendedId(uri, rowId);
        }
        return cachedUri;
    }

    public boolean isPersisted() {
        return rowId != -1L;
    }

    public Uri insert(Context context) {
        if (isPersisted()) {
            throw new UnsupportedOperationException();
        }
        Uri retval = context.getContentResolver().insert(uri, toContentValues());
        rowId = Long.parseLong(retval.getPathSegments().get(1));
        return retval;
    }

    public int update(Context context, ContentValues values) {
        if (!isPersisted()) {
            throw new UnsupportedOperationException();
        }

        return context.getContentResolver().update(getItemUri(), values, null, null);
    }

    public static String intToString(int value) {
        return Integer.toString(value);
    }

    public static String longToString(long value) {
        return Long.toString(value);
    }

    private static String toSqlListFromArray(String[] values) {
        StringBuffer buffer = new StringBuffer();
        int size = values.length;
        int last = size - 1;
        for (int i = 0; i < values.length; i++) {
            buffer.append("'");
            buffer.append(values[i]);
            buffer.append("'");
            if (i != last) {
                buffer.append(", ");
            }
        }
        return buffer.toString();
    }

    public static final class ChattReader extends TTTalkContent {
        public static final Uri readerUri;
        public String readerId;
        public String msgId;
        public long msgTime;
        public String topic;

        static {
            readerUri = Uri.parse(TTTalkContent.baseUri + "/reader");
            Uri.parse(TTTalkContent.baseUri + "/readerMessageIdField");
        }

        public ChattReader() {
            uri = readerUri;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            cv.put("topic", topic);
            cv.put("msg_id", msgId);
            cv.put("reader_id", readerId);
            cv.put("msg_time", msgTime);
            return cv;
        }

        @Override
        public ChattReader load(Cursor cursor) {
            uri = readerUri;
            rowId = cursor.getLong(0);
            topic = cursor.getString(1);
            msgId = cursor.getString(2);
            readerId = cursor.getString(3);
            msgTime = cursor.getLong(4);
            return this;
        }
    }

    public static class ContentStore {
        private static ContentStore instance_ = null;
        private Context context = null;
        private ConcurrentHashMap<String, ContactInfo> cache = new ConcurrentHashMap<>();
        private ConcurrentHashMap<String, Group> groupCache = new ConcurrentHashMap<>();
        private ConcurrentHashMap<String, Boolean> commentCache = new ConcurrentHashMap<>();

        private ContentStore() {
            this.context = TTTalkApplication.appContext;
        }

        private boolean hasRowId(ArrayList<ChatMessage> msgs, long rowId) {
            for (TTTalkContent.ChatMessage m : msgs) {
                if (m.rowId == rowId) {
                    return true;
                }
            }
            return false;
        }

        // Korean initial consonants (choseong)
        private static final char[] jamo = new char[]{12593, 12594, 12596, 12599, 12600, 12601, 12609, 12610, 12611, 12613, 12614, 12615, 12616, 12617, 12618, 12619, 12620, 12621, 12622};

        private static boolean isJamo(char value) {
            for (char j : jamo) {
                if (j == value) {
                    return true;
                }
            }

            return false;
        }



        // Escapes a single character for use inside a quoted SQL literal
        private static String quoteSafe(char value) {
            return String.valueOf(value).replace("'", "''");
        }

        // Builds a WHERE clause matching either a substring or, for an initial-consonant search,
        // the leading consonants of the first characters of the field
        private String buildNameClause(String field, String text) {
            boolean isJamo = isJamo(text.charAt(0));
            if (!isJamo) {
                return field + " like '%" + text.replace("'", "''") + "%' ";
            } else {
                StringBuffer sb = new StringBuffer();
                int size = text.length();
                String result;
                String c2;
                String c3;
                String c4;
                if (size != 1) {
                    if (size != 2) {
                        if (size != 3) {
                            result = quoteSafe(text.charAt(0));
                            c2 = quoteSafe(text.charAt(1));
                            c3 = quoteSafe(text.charAt(2));
                            c4 = quoteSafe(text.charAt(3));
                            sb.append("(");
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 1, String.valueOf(result)));
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 2, String.valueOf(c2)));
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 3, String.valueOf(c3)));
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s'", field, 4, String.valueOf(c4)));
                            sb.append(") ");
                        } else {
                            result = quoteSafe(text.charAt(0));
                            c2 = quoteSafe(text.charAt(1));
                            c3 = quoteSafe(text.charAt(2));
                            sb.append("(");
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 1, String.valueOf(result)));
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 2, String.valueOf(c2)));
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s'", field, 3, String.valueOf(c3)));
                            sb.append(") OR ");
                            sb.append("(");
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 2, String.valueOf(result)));
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 3, String.valueOf(c2)));
                            sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s'", field, 4, String.valueOf(c3)));
                            sb.append(") ");
                        }
                    } else {
                        result = quoteSafe(text.charAt(0));
                        c2 = quoteSafe(text.charAt(1));
                        sb.append("(");
                        sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 1, String.valueOf(result)));
                        sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s'", field, 2, String.valueOf(c2)));
                        sb.append(") OR ");
                        sb.append("(");
                        sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 2, String.valueOf(result)));
                        sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s'", field, 3, String.valueOf(c2)));
                        sb.append(") OR ");
                        sb.append("(");
                        sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' AND ", field, 3, String.valueOf(result)));
                        sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s'", field, 4, String.valueOf(c2)));
                        sb.append(") ");
                    }
                } else {
                    result = quoteSafe(text.charAt(0));
                    sb.append("(");
                    sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' OR ", field, 1, String.valueOf(result)));
                    sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' OR ", field, 2, String.valueOf(result)));
                    sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s' OR ", field, 3, String.valueOf(result)));
                    sb.append(String.format("SUBSTR('ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ', ROUND((UNICODE(SUBSTR(%s, %d,1)) - 44032 ) / 588) + 1 , 1)='%s'", field, 4, String.valueOf(result)));
                    sb.append(") ");
                }

                return sb.toString();
            }
        }

        private static String toSqlListFromList(ArrayList<String> values) {
            StringBuffer buffer = new StringBuffer();
            int size = values.size();
            int last = size - 1;
            for (int i = 0; i < values.size(); i++) {
                buffer.append("'");
                buffer.append(values.get(i));
                buffer.append("'");
                if (i != last) {
                    buffer.append(", ");
                }
            }
            return buffer.toString();
        }


        public static ContentStore getInstance() {
            if (instance_ == null) {
                instance_ = new ContentStore();
            }
            return instance_;
        }

        public boolean existsUser(String userId) {
            Cursor cursor = null;
            try {
                cursor = this.context.getContentResolver().query(ContactInfo.CONTENT_URI, null, "SELECT _id FROM TTT_USER WHERE user_id=?", new String[]{userId}, null);
                return cursor != null && cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public HashMap<String, Integer> getUnreadCounts() {
            Cursor cursor = null;
            try {
                HashMap<String, Integer> unreadCounts = new HashMap<>();
                cursor = this.context.getContentResolver().query(TTTalkContent.ChattReader.readerUri, null, "SELECT topic, COUNT(_id) FROM TTT_CHATT WHERE msg_read=0 AND msg_type=? AND topic IN (SELECT topic FROM TTT_CHATT_ROOM) GROUP BY topic", new String[]{intToString(1)}, null);
                while (cursor.moveToNext()) {
                    unreadCounts.put(cursor.getString(0), cursor.getInt(1));
                }
                return unreadCounts;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public ArrayList<TTTalkContent.Group> getGroups() {
            String order = TTTalkApplication.AppComponent.getActions().isFeatureEnabled(13) ?
                    "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP ORDER BY group_order ASC, _id ASC" :
                    "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP ORDER BY group_order ASC, group_name ASC";
            Cursor cursor = null;
            try {
                ArrayList<Group> groups = new ArrayList<>();
                cursor = this.context.getContentResolver().query(Group.GROUP_URI, null, order, null, null);
                while (cursor.moveToNext()) {
                    groups.add(fromCursor(cursor, Group.class));
                }
                return groups;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public int getUnreadFeedCount() {
            Cursor cursor = null;
            try {
                cursor = this.context.getContentResolver().query(TTTalkContent.Feed.FEED_URI, null, "SELECT COUNT(_id) FROM TTT_FEED WHERE read=? AND bookmark=0 AND sender_id != ?", new String[]{intToString(0), AppConfig.UserSession.getUserId()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int unreadCount = cursor.getInt(0);
                    return unreadCount;
                }
            } finally {
                if (cursor != null)
                cursor.close();
            } return 0;
        }

        public ArrayList<ContactInfo> getActiveUsers() {
            Cursor cursor = null;
            try {
                ArrayList<ContactInfo> list = new ArrayList<>();
                cursor = this.context.getContentResolver().query(ContactInfo.CONTENT_URI, null, "SELECT _id, user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, user_sort, user_name_real FROM TTT_USER WHERE user_state=1 AND email IS NOT NULL ORDER BY user_sort ASC, user_name ASC", null, null);
                while (cursor.moveToNext()) {
                    list.add(fromCursor(cursor, TTTalkContent.ContactInfo.class));
                }
                return list;
            } finally {
                if (cursor != null)
                cursor.close();
            }
        }

        public TTTalkContent.ContactInfo getUser(String userId) {
            if (this.cache.containsKey(userId)) {
                return this.cache.get(userId);
            }

            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(ContactInfo.CONTENT_URI, null, "SELECT _id, user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, user_sort, user_name_real FROM TTT_USER WHERE user_id=?", new String[]{userId}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    TTTalkContent.ContactInfo user = fromCursor(cursor, TTTalkContent.ContactInfo.class);
                    if (user != null) {
                        this.cache.put(userId, user);
                        return user;
                    }

                    return null;
                } else {
                    return null;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public Cursor getUserCursor() {
            String myUserId = AppConfig.UserSession.getUserId();
            return this.context.getContentResolver().query(ContactInfo.CONTENT_URI, null, "SELECT _id, user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, user_sort, user_name_real FROM TTT_USER WHERE user_state=1 ORDER BY CASE WHEN user_id=? THEN 1 ELSE 2 END, user_sort ASC, user_name ASC", new String[]{myUserId}, null);
        }

        public ArrayList<ContactInfo> getUsersByIds(ArrayList<String> userIds) {
            String query = String.format("SELECT _id, user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, user_sort, user_name_real FROM TTT_USER WHERE user_state=1 AND user_id IN ( %s ) ORDER BY user_sort ASC, user_name ASC", toSqlListFromList(userIds));
            Cursor cursor = null;
            try {
                ArrayList<ContactInfo> contacts = new ArrayList<>();
                cursor = context.getContentResolver().query(ContactInfo.CONTENT_URI, null, query, null, null);

                while (cursor.moveToNext()) {
                    ContactInfo contact = fromCursor(cursor, ContactInfo.class);
                    contacts.add(contact);
                    userIds.remove(contact.userId);
                }

                return contacts;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        public Cursor searchUsers(String text, boolean searchProfile) {
            if (TextUtils.isEmpty(text)) {
                return this.getUserCursor();
            } else {
                String finalQuery = "";
                Locale.KOREAN.getLanguage();

                if (searchProfile) {
                    if (AppConfig.AppFeatures.isShowRealName()) {
                        finalQuery = " OR " + this.buildNameClause("user_name_real", text);
                    }

                    finalQuery = "SELECT _id, user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, user_sort, user_name_real FROM TTT_USER WHERE user_state=1 AND ( " + this.buildNameClause("user_name", text) + " OR " + this.buildNameClause("dept_name", text) + finalQuery + " ) ORDER BY user_sort ASC, user_name ASC";
                } else {
                    finalQuery = "SELECT _id, user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, user_sort, user_name_real FROM TTT_USER WHERE user_state=1 AND ( " + this.buildNameClause("user_name", text) + " )ORDER BY user_sort ASC, user_name ASC";
                }

                return this.context.getContentResolver().query(ContactInfo.CONTENT_URI, null, finalQuery, null, null);
            }
        }

        public boolean isCommentEnabled(String channelId)
        {
            if (commentCache.containsKey(channelId))
            {
                return commentCache.get(channelId);
            }
            
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null, "SELECT enable_cmnt FROM TTT_CHANNEL WHERE channel_id=?", new String[] {channelId}, null);
                if (c != null && c.moveToFirst())
                {
                    boolean enabled = c.getInt(0) == 1;
                    commentCache.put(channelId, enabled);
                    return enabled;
                }
                return true;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public Channel getChannel(String channelId)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
                        "SELECT _id, channel_id, channel_name, thumb_url, image_url, type, state, channel_order, subscribed, enable_cmnt FROM TTT_CHANNEL WHERE channel_id=?",
                        new String[] {channelId}, null);
                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, Channel.class);
                }
                return null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ArrayList<Channel> getChannels()
        {
            Cursor c = null;

            try
            {
                ArrayList<Channel> list = new ArrayList<Channel>();

                c = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
                        "SELECT _id, channel_id, channel_name, thumb_url, image_url, type, state, channel_order, subscribed, enable_cmnt FROM TTT_CHANNEL WHERE NOT(type=? AND subscribed=?) AND state!=? ORDER BY channel_order ASC, channel_name ASC",
                        new String[] {intToString(30), intToString(0), intToString(2)}, null);
                while (c.moveToNext())
                {
                    list.add(fromCursor(c, Channel.class));
                }

                Collections.sort(list, new Channel());

                return list;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public boolean isGroupMember(String groupId, String channelId)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ContactInfo.CONTENT_URI, null, "SELECT user_id FROM TTT_USER_GROUP WHERE group_id=? AND state=?", new String[] {groupId, intToString(1)}, null);
                return c != null && c.moveToFirst();
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public int countMessages(String topic)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null, "SELECT COUNT(_id) FROM TTT_CHATT WHERE topic=?", new String[] {topic}, null);
                if (c != null && c.moveToFirst())
                {
                    return c.getInt(0);
                }
                return 0;
            }
            finally
            {
                c.close();
            }
        }

        public ChatMessage getMessage(String topic, String msgId)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null,
                        "SELECT _id, topic, msg_id, sender_id, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT WHERE topic=? AND msg_id=?",
                        new String[] {topic, msgId}, null);

                if (c != null && c.moveToFirst())
                {
                    ChatMessage message = ChatMessage.createByType(c.getInt(5));

                    message.rowId = c.getLong(0);
                    message.topic = c.getString(1);
                    message.msgId = c.getString(2);
                    message.senderId = c.getString(3);
                    message.msgType = c.getInt(4);
                    message.contentType = c.getInt(5);
                    message.msgTime = c.getLong(7);
                    message.msgState = c.getInt(8);
                    message.count = c.getInt(9);
                    message.msgRead = 1 == c.getInt(10);
                    message.setContentText(c.getString(6));

                    return message;
                }
                return null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public int loadMessagePage(ArrayList<ChatMessage> messages, String topic, int paging, final int total)
        {
            int restCount = total % 200;
            int totalPaging = (int)Math.ceil(total / 200.0F);

            String sql = (totalPaging == paging && restCount != 0 ? (
                    "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE topic=? ORDER BY msg_time ASC LIMIT " + restCount
                    ) : (
                    "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE topic=? ORDER BY msg_time DESC LIMIT 200 OFFSET " + (paging - 1) * 200
                    ));
            if (Logger.enabled) Logger.debug("TTTalkDataSet", "loadChattMessages - totalPaging=" + totalPaging + ", restCount=" + restCount + ", paging=" + paging + ", total=" + total);

            long startTime = System.currentTimeMillis();

            Cursor c = null;
            try
            {
                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null, sql,
                        new String[] {topic}, null);

                ChatMessage chatt;
                int rsCountLog = 0;

                while (c.moveToNext())
                {
                    chatt = ChatMessage.createByType(c.getInt(7));

                    chatt.rowId = c.getLong(0);
                    chatt.topic = c.getString(1);
                    chatt.msgId = c.getString(2);
                    chatt.senderId = c.getString(3);
                    chatt.text = c.getString(4);
                    chatt.extraInfo = c.getString(5);
                    chatt.msgType = c.getInt(6);
                    chatt.contentType = c.getInt(7);
                    chatt.msgTime = c.getLong(9);
                    chatt.msgState = c.getInt(10);
                    chatt.count = c.getInt(11);
                    chatt.msgRead = 1 == c.getInt(12);
                    chatt.setContentText(c.getString(8));

                    if (hasRowId(messages, chatt.rowId)) // 중복 메시지
                    {
                        if (Logger.enabled) Logger.info("TTTalkDataSet", "loadChattMessages - Already Exist message=" + c.getString(8));
                    }
                    else
                    {
                        messages.add(0, chatt);
                        rsCountLog++;
                    }
                }

                if (rsCountLog == 0)
                {
                    return 0;
                }

                Collections.sort(messages, new TextChatt());
                if (Logger.enabled)
                {
                    Logger.debug("TTTalkDataSet", "loadChattMessages - recordCount=" + rsCountLog);
                    Logger.info("TTTalkDataSet", "loadChattMessages - [LOAD MESSAGE TIME] time=" + (System.currentTimeMillis() - startTime));
                }
                return rsCountLog;
            }
            finally
            {
                c.close();
            }
        }

        public ChatRoom getRoomByTopic(String topic)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(
                        ChatRoom.CHAT_ROOM_URI,
                        null,
                        "SELECT _id, topic, type, members, create_date, update_date, 0 as content_type, '' as content, 0 as msg_time FROM TTT_CHATT_ROOM WHERE topic=?",
                        new String[] {topic}, null);

                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, ChatRoom.class);
                }
                return null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        public ArrayList<ChatMessage> loadAllMessages(String topic)
        {
            if (Logger.enabled) Logger.debug("TTTalkDataSet", "loadChattMessage - all message");

            ChatMessage data;
            Cursor c = null;
            
            try
            {
                ArrayList<ChatMessage> messages;
                messages = new ArrayList<ChatMessage>();

                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null,
                        "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read " +
                                "FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) " +
                                "WHERE topic=? AND msg_state=?" +
                                "ORDER BY msg_time",
                        new String[] {topic, intToString(1)}, null);
                
                while (c.moveToNext())
                {
                    data = ChatMessage.createByType(c.getInt(7));

                    data.rowId = c.getLong(0);
                    data.topic = c.getString(1);
                    data.msgId = c.getString(2);
                    data.senderId = c.getString(3);
                    data.text = c.getString(4);
                    data.extraInfo = c.getString(5);
                    data.msgType = c.getInt(6);
                    data.contentType = c.getInt(7);
                    data.msgTime = c.getLong(9);
                    data.msgState = c.getInt(10);
                    data.count = c.getInt(11);
                    data.msgRead = 1 == c.getInt(12);
                    data.setContentText(c.getString(8));

                    if (hasRowId(messages, data.rowId)) // 중복 메시지
                    {
                        if (Logger.enabled) Logger.info("TTTalkDataSet", "loadChattMessages - Already Exist message=" + c.getString(8));
                    }
                    else
                    {
                        messages.add(data);
                    }
                }
                if (Logger.enabled) Logger.log("TTTalkDataSet", "loadChattSearch - rsCursor count=[" + c.getCount() + "]");
                return messages;
            }
            finally
            {
                c.close();
            }
        }

        public ChatRoom getRoomByMembers(String members)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatRoom.CHAT_ROOM_URI,
                        null,
                        "SELECT _id, topic, type, members, create_date, update_date, 0 as content_type, '' as content, 0 as msg_time FROM TTT_CHATT_ROOM WHERE members=? AND type=?",
                        new String[]{members, intToString(10)}, null);

                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, ChatRoom.class);
                }
                return null;
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ArrayList<ChatMessage> loadRecentMessages(String topic, IntLongListener listener)
        {
            Cursor c = null;

            try
            {
                ArrayList<ChatMessage> messages;
                messages = new ArrayList<ChatMessage>();

                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null,
                        "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read " +
                                "FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) " +
                                "WHERE topic=? " +
                                "ORDER BY msg_time DESC LIMIT 200",
                        new String[] {topic}, null);

                AppConfig.UserSession.getInstance();

                ChatMessage chatt;

                // the first unread row id is reported only when at least this many trailing messages are unread
                int unreadBoundary = 10;
                int unreadCount = 0;
                long lastUnreadId = -1;
                boolean readCursor = false;

                while (c.moveToNext())
                {
                    chatt = ChatMessage.createByType(c.getInt(7));

                    chatt.rowId = c.getLong(0);
                    chatt.topic = c.getString(1);
                    chatt.msgId = c.getString(2);
                    chatt.senderId = c.getString(3);
                    chatt.text = c.getString(4);
                    chatt.extraInfo = c.getString(5);
                    chatt.msgType = c.getInt(6);
                    chatt.contentType = c.getInt(7);
                    chatt.msgTime = c.getLong(9);
                    chatt.msgState = c.getInt(10);
                    chatt.count = c.getInt(11);
                    chatt.msgRead = 1 == c.getInt(12);
                    chatt.setContentText(c.getString(8));

                    messages.add(chatt);

                    if (!readCursor && !chatt.msgRead)
                    {
                        readCursor = true;
                    }
                }
                Collections.sort(messages, new TextChatt());

                if (readCursor)
                {
                    ChatMessage chatData;

                    for (int i = messages.size() - 1; i >= 0; --i)
                    {
                        chatData = messages.get(i);
                        if (chatData.msgRead)
                        {
                            break;
                        }
                        ++unreadCount;
                        lastUnreadId = chatData.rowId;
                    }
                    if (unreadCount < unreadBoundary)
                    {
                        lastUnreadId = -1;
                    }
                }

                if (listener != null)
                {
                    listener.onResult(unreadCount, lastUnreadId);
                }
                return messages;
            } finally
            {
                c.close();
            }
        }

        public ChatRoom getDirectRoom(String members)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatRoom.CHAT_ROOM_URI,
                        null,
                        "SELECT _id, topic, type, members, create_date, update_date, 0 as content_type, '' as content, 0 as msg_time FROM TTT_CHATT_ROOM WHERE members=? AND type IN(?, ?)",
                        new String[]{members, intToString(20), intToString(40)}, null);

                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, ChatRoom.class);
                }
                else
                {
                    c.close();

                    c = context.getContentResolver().query(ChatRoom.CHAT_ROOM_URI,
                            null,
                            "SELECT _id, topic, type, members, create_date, update_date, 0 as content_type, '' as content, 0 as msg_time FROM TTT_CHATT_ROOM WHERE members=? AND type IN(?, ?)",
                            new String[]{members, intToString(20), intToString(51)}, null);
                    if (c != null && c.moveToFirst())
                    {
                        return fromCursor(c, ChatRoom.class);
                    }
                }
                return null;
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ArrayList<ChatMessage> getPendingMessages()
        {
            Cursor c = null;
            ArrayList<ChatMessage> messages = null;

            try
            {
                messages = new ArrayList<ChatMessage>();

                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null,
                        "SELECT _id, topic, msg_id, sender_id, '' as user_name, '' as thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read " +
                                "FROM TTT_CHATT " +
                                "WHERE msg_state=? OR msg_state=? ",
                        new String[] {intToString(0), intToString(3)}, null);

                ChatMessage chatt;

                while (c.moveToNext())
                {
                    chatt = ChatMessage.createByType(c.getInt(7));

                    chatt.rowId = c.getLong(0);
                    chatt.topic = c.getString(1);
                    chatt.msgId = c.getString(2);
                    chatt.senderId = c.getString(3);
                    chatt.text = c.getString(4);
                    chatt.extraInfo = c.getString(5);
                    chatt.msgType = c.getInt(6);
                    chatt.contentType = c.getInt(7);
                    chatt.msgTime = c.getLong(9);
                    chatt.msgState = c.getInt(10);
                    chatt.count = c.getInt(11);
                    chatt.msgRead = 1 == c.getInt(12);
                    chatt.setContentText(c.getString(8));

                    messages.add(chatt);
                }
                return messages;
            }
            finally
            {
                c.close();
            }
        }

        public Draft getDraft(String id)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(Draft.DRAFT_URI,
                        null,
                        "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=?",
                        new String[]{id}, null);

                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, Draft.class);
                }
                return null;
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ArrayList<ChatRoom> getRoomList()
        {
            Cursor c = null;

            try
            {
                ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();

                c = context.getContentResolver()
                        .query(
                                ChatRoom.CHAT_ROOM_URI,
                                null,
                                "SELECT a._id, a.topic, a.type, a.members, a.create_date, a.update_date, v.content_type, v.content, v.reg_datetime FROM TTT_CHATT_ROOM a LEFT OUTER JOIN (SELECT b.topic, b.content_type, b.content, b.msg_time as reg_datetime FROM TTT_CHATT b, (SELECT topic, MAX(msg_time) as reg_datetime FROM TTT_CHATT group by topic) c WHERE b.topic=c.topic AND b.msg_time=c.reg_datetime) v ON(a.topic=v.topic) ORDER BY v.reg_datetime desc, a.update_date desc",
                                null, null);

                while (c.moveToNext())
                {
                    rooms.add(fromCursor(c, ChatRoom.class));
                }
                Collections.sort(rooms, new ChatRoom());

                return rooms;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public Draft getFeedDraft()
        {        
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(Draft.DRAFT_URI,
                        null,
                        "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=? AND type=?",
                        new String[] {"feed_draft_key", intToString(1)}, null);
                
                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, Draft.class);
                }
                return null;
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        public ArrayList<ChatMessage> searchMessages(String topic, final long aboveChattId, int paging, final int total)
        {
            int restCount = total % 200;
            int totalPaging = (int)Math.ceil(total / 200.0F);
            // the oldest page ends the search
            boolean searchTarget = paging >= totalPaging;

            String sql = (totalPaging == paging && restCount != 0 ? (
                    "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE topic=? ORDER BY msg_time ASC LIMIT " + restCount
                    ) : (
                    "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE topic=? ORDER BY msg_time DESC LIMIT 200 OFFSET " + (paging - 1) * 200
                    ));

            
            if (Logger.enabled) Logger.debug("TTTalkDataSet", "loadChattMessages - totalPaging=" + totalPaging + ", restCount=" + restCount + ", paging=" + paging + ", total=" + total);

            ChatMessage chatt;

            Cursor c = null;
            ArrayList<ChatMessage> messages = null;

            try
            {
                messages = new ArrayList<ChatMessage>();

                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null, sql,
                        new String[] {topic}, null);

                while (c.moveToNext())
                {
                    chatt = ChatMessage.createByType(c.getInt(7));

                    chatt.rowId = c.getLong(0);
                    chatt.topic = c.getString(1);
                    chatt.msgId = c.getString(2);
                    chatt.senderId = c.getString(3);
                    chatt.text = c.getString(4);
                    chatt.extraInfo = c.getString(5);
                    chatt.msgType = c.getInt(6);
                    chatt.contentType = c.getInt(7);
                    chatt.msgTime = c.getLong(9);
                    chatt.msgState = c.getInt(10);
                    chatt.count = c.getInt(11);
                    chatt.msgRead = 1 == c.getInt(12);
                    chatt.setContentText(c.getString(8));

                    if (hasRowId(messages, chatt.rowId))
                        // 중복 메시지
                    {
                        if (Logger.enabled)
                            Logger.info("TTTalkDataSet", "loadChattSearch - Already Exist message=" + c.getString(8));
                    }
                    else
                    {
                        messages.add(chatt);
                    }
                    if (chatt.rowId == aboveChattId)
                    {
                        searchTarget = true;
                    }
                }
                if (Logger.enabled)
                    Logger.log("TTTalkDataSet", "loadChattSearch - rsCursor count=[" + c.getCount() + "]");
                if (!searchTarget)
                {
                    ArrayList<ChatMessage> loadMores = searchMessages(topic, aboveChattId, paging + 1, total);
                    if (Logger.enabled) Logger.log("TTTalkDataSet", "loadChattSearch - loadMores=[" + loadMores.size() + "]");
                    messages.addAll(loadMores);
                }
            }
            finally
            {
                c.close();
            }
            return messages;
        }

        /**
         * feedType -1 means no lookup. Types 0 and 2 take the sender from the user table, and
         * every other type takes it from the channel table. Returns null when no row matches
         * feedId.
         */
        public CalendarEvent getFeed(int feedType, String feedId) {
            Cursor rsCursor = null;
            CalendarEvent feed;
            try {
                if (feedType == -1) {
                    return null;
                }
                if (feedType == 0 || feedType == 2) {
                    // The whole SELECT goes in the selection argument. The user arm also returns
                    // user_name_real, which the channel arm does not.
                    rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, F.message, U.user_name_real  FROM TTT_FEED F LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id) WHERE feed_id=?", new String[]{feedId}, null);
                } else {
                    rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.channel_name, U.thumb_url, F.message FROM TTT_FEED F LEFT JOIN TTT_CHANNEL U ON(F.sender_id=U.channel_id) WHERE feed_id=?", new String[]{feedId}, null);
                }
                if (Logger.enabled) {
                    Logger.debug("MTHINK", "getFeed - rsCursor.COUNT=" + rsCursor.getCount());
                }
                if (rsCursor != null && rsCursor.moveToFirst()) {
                    // Only the first row is read. If feed_id repeats, later rows are ignored.
                    feed = TTTalkContent.fromCursor(rsCursor, CalendarEvent.class);
                    return feed;
                }
                return null;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Returns the newest feeds, up to count. Non-admins get types 0 and 2 only. Admins also
         * get type 1 channel feeds through a UNION.
         */
        public ArrayList<Feed> getFeedList(boolean isAdmin, int count) {
            Cursor rsCursor = null;
            Feed feed;
            try {
                ArrayList<Feed> feedList = new ArrayList<>();
                if (isAdmin) {
                    // The channel arm pads '' AS user_name_real so both arms have the same column
                    // count. ORDER BY and LIMIT apply to the combined result, so count 20 gives
                    // the 20 newest across both arms. Bind order: 0 and 2 for IN, 1 for the
                    // channel arm, count for LIMIT.
                    rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real FROM TTT_FEED F LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id) WHERE feed_type IN (?, ?) UNION SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.channel_name, U.thumb_url, '' AS user_name_real FROM TTT_FEED F LEFT JOIN TTT_CHANNEL U ON(F.sender_id=U.channel_id) WHERE feed_type=? ORDER BY create_date DESC LIMIT ?", new String[]{TTTalkContent.intToString(0), TTTalkContent.intToString(2), TTTalkContent.intToString(1), TTTalkContent.intToString(count)}, null);
                } else {
                    rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real FROM TTT_FEED F LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id) WHERE feed_type IN (?, ?) ORDER BY create_date DESC LIMIT ?", new String[]{TTTalkContent.intToString(0), TTTalkContent.intToString(2), TTTalkContent.intToString(count)}, null);
                }
                while (rsCursor.moveToNext()) {
                    // Every row is built as an EventEntity, whatever its feed type.
                    feed = TTTalkContent.fromCursor(rsCursor, EventEntity.class);
                    feedList.add(feed);
                }
                return feedList;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Comments come back oldest first, so new ones append at the end of a list view. A feed
         * with no comments gives an empty list.
         */
        public ArrayList<FeedComment> getFeedComments(String feedId) {
            Cursor rsCursor = null;
            FeedComment comment;
            try {
                ArrayList<FeedComment> commentList = new ArrayList<>();
                rsCursor = this.context.getContentResolver().query(FeedComment.feedCommentUri, null, "SELECT C._id, feed_id, comment_id, sender_id, state, comment, attachments, create_date, update_date, temporary, U.user_name, U.thumb_url, U.user_name_real FROM TTT_FEED_COMMENT C LEFT JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE feed_id=? ORDER BY create_date ASC", new String[]{feedId}, null);
                while (rsCursor.moveToNext()) {
                    comment = TTTalkContent.fromCursor(rsCursor, FeedComment.class);
                    commentList.add(comment);
                }
                return commentList;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Looks up by comment_id, the server-side key, not the local _id. Returns null when it is
         * absent.
         */
        public FeedComment getCommentById(String commentId) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(FeedComment.feedCommentUri, null, "SELECT C._id, feed_id, comment_id, sender_id, state, comment, attachments, create_date, update_date, temporary, U.user_name, U.thumb_url, U.user_name_real FROM TTT_FEED_COMMENT C LEFT JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE comment_id=?", new String[]{commentId}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                return TTTalkContent.fromCursor(rsCursor, FeedComment.class);
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Returns local _id values, not comment_id, for comments whose state is 1. The state is
         * bound as the string "1".
         */
        public ArrayList<Long> getActiveCommentIds(String feedId) {
            Cursor rsCursor = null;
            try {
                ArrayList<Long> idList = new ArrayList<>();
                rsCursor = this.context.getContentResolver().query(FeedComment.feedCommentUri, null, "SELECT _id FROM TTT_FEED_COMMENT WHERE feed_id=? AND state=?", new String[]{feedId, Long.toString(1L)}, null);
                while (rsCursor.moveToNext()) {
                    idList.add(Long.valueOf(rsCursor.getLong(0)));
                }
                return idList;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Reads the comments counter stored on the feed row, not a count of comment rows. A
         * missing feed gives 0.
         */
        public int getCommentCount(String feedId) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT comments FROM TTT_FEED WHERE feed_id=?", new String[]{feedId}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return 0;
                }
                int i = rsCursor.getInt(0);
                return i;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Keys the result by feedId, so a repeated id keeps only the last row read. Types and
         * binds follow getFeedList, but there is no LIMIT and the order is ascending.
         */
        public HashMap<String, Feed> getFeedMapByIds(boolean isAdmin, String[] feedIds) {
            Cursor rsCursor = null;
            Feed feed;
            try {
                HashMap<String, Feed> feedMap = new HashMap<>();
                if (isAdmin) {
                    // The id list is formatted in twice because each UNION arm has its own IN
                    // (%s). The list is built into the SQL text, not bound. Bind order: 0 and 2
                    // for the user arm, 1 for the channel arm.
                    rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, String.format("SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real  FROM TTT_FEED F LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id) WHERE feed_type IN (? ,?) AND feed_id IN (%s) UNION SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.channel_name, U.thumb_url, '' AS user_name_real FROM TTT_FEED F LEFT JOIN TTT_CHANNEL U ON(F.sender_id=U.channel_id) WHERE feed_type=? AND feed_id IN (%s) ORDER BY create_date", new Object[]{TTTalkContent.toSqlListFromArray(feedIds), TTTalkContent.toSqlListFromArray(feedIds)}), new String[]{TTTalkContent.intToString(0), TTTalkContent.intToString(2), TTTalkContent.intToString(1)}, null);
                } else {
                    // There is only one %s here. String.format ignores the second argument.
                    rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, String.format("SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real FROM TTT_FEED F LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id) WHERE feed_type IN (?, ?) AND feed_id IN (%s) ORDER BY create_date", new Object[]{TTTalkContent.toSqlListFromArray(feedIds), TTTalkContent.toSqlListFromArray(feedIds)}), new String[]{TTTalkContent.intToString(0), TTTalkContent.intToString(2)}, null);
                }
                while (rsCursor.moveToNext()) {
                    feed = TTTalkContent.fromCursor(rsCursor, EventEntity.class);
                    feedMap.put(feed.feedId, feed);
                }
                return feedMap;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Bind order matters: 0 and 2 are the user feed types and 1 is the bookmark flag for the
         * first arm. Then come 1 for the channel feed type, 1 for its bookmark flag, and count for
         * the LIMIT over the whole union.
         */
        public ArrayList<Feed> getBookmarkedFeeds(int count) {
            Cursor rsCursor = null;
            Feed feed;
            try {
                ArrayList<Feed> feedList = new ArrayList<>();
                rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real FROM TTT_FEED F LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id) WHERE feed_type IN (?, ?) AND bookmark=? UNION SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.channel_name, U.thumb_url , '' AS user_name_real FROM TTT_FEED F LEFT JOIN TTT_CHANNEL U ON(F.sender_id=U.channel_id) WHERE feed_type=? AND bookmark=? ORDER BY create_date DESC LIMIT ?", new String[]{TTTalkContent.intToString(0), TTTalkContent.intToString(2), TTTalkContent.intToString(1), TTTalkContent.intToString(1), TTTalkContent.intToString(1), TTTalkContent.intToString(count)}, null);
                while (rsCursor.moveToNext()) {
                    feed = TTTalkContent.fromCursor(rsCursor, EventEntity.class);
                    feedList.add(feed);
                }
                return feedList;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * The filter on U.channel_id drops feeds with no matching channel row, so the LEFT JOIN
         * acts as an inner join. Only type 1 feeds, newest first, up to count.
         */
        public ArrayList<Feed> getChannelFeeds(String channelId, int count) {
            Cursor rsCursor = null;
            Feed feed;
            try {
                ArrayList<Feed> feedList = new ArrayList<>();
                rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.channel_name, U.thumb_url FROM TTT_FEED F LEFT JOIN TTT_CHANNEL U ON(F.sender_id=U.channel_id) WHERE U.channel_id=? AND feed_type=? ORDER BY create_date DESC LIMIT ?", new String[]{channelId, TTTalkContent.intToString(1), TTTalkContent.intToString(count)}, null);
                while (rsCursor.moveToNext()) {
                    feed = TTTalkContent.fromCursor(rsCursor, EventEntity.class);
                    feedList.add(feed);
                }
                return feedList;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Same filter as getChannelFeeds, but with no ORDER BY and no LIMIT, so every matching
         * feed comes back in whatever order the store gives.
         */
        public ArrayList<Feed> getChannelFeedsByChannel(String channelId) {
            Cursor rsCursor = null;
            Feed feed;
            try {
                ArrayList<Feed> feedList = new ArrayList<>();
                rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.channel_name, U.thumb_url FROM TTT_FEED F LEFT JOIN TTT_CHANNEL U ON(F.sender_id=U.channel_id) WHERE U.channel_id=? AND feed_type=? ", new String[]{channelId, TTTalkContent.intToString(1)}, null);
                while (rsCursor.moveToNext()) {
                    feed = TTTalkContent.fromCursor(rsCursor, EventEntity.class);
                    feedList.add(feed);
                }
                return feedList;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Only type 1 feeds among the given ids. Keyed by feedId, so the ascending ORDER BY does
         * not survive in the map.
         */
        public HashMap<String, Feed> getChannelFeedMapByIds(String[] feedIds) {
            Cursor rsCursor = null;
            Feed feed;
            try {
                HashMap<String, Feed> feedMap = new HashMap<>();
                rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, String.format("SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.channel_name, U.thumb_url FROM TTT_FEED F LEFT JOIN TTT_CHANNEL U ON(F.sender_id=U.channel_id) WHERE feed_type=? AND feed_id IN (%s) ORDER BY create_date", new Object[]{TTTalkContent.toSqlListFromArray(feedIds)}), new String[]{TTTalkContent.intToString(1)}, null);
                while (rsCursor.moveToNext()) {
                    feed = TTTalkContent.fromCursor(rsCursor, EventEntity.class);
                    feedMap.put(feed.feedId, feed);
                }
                return feedMap;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Only types 0 and 2 among the given ids. The DESC ordering is lost once rows go into the
         * HashMap.
         */
        public HashMap<String, Feed> getUserFeedMapByIds(String[] feedIds) {
            Cursor rsCursor = null;
            Feed feed;
            try {
                HashMap<String, Feed> feedMap = new HashMap<>();
                rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, String.format("SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real FROM TTT_FEED F LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id) WHERE feed_type IN (?, ?) AND feed_id IN (%s) ORDER BY create_date DESC", new Object[]{TTTalkContent.toSqlListFromArray(feedIds)}), new String[]{TTTalkContent.intToString(0), TTTalkContent.intToString(2)}, null);
                while (rsCursor.moveToNext()) {
                    feed = TTTalkContent.fromCursor(rsCursor, EventEntity.class);
                    feedMap.put(feed.feedId, feed);
                }
                return feedMap;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Several rows can share a menu_code. The first by extend_menu_order, then menu_name, is
         * returned, or null when none match.
         */
        public ExtendMenu findExtendMenu(String menuCode) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null, "SELECT _id, menu_code, menu_name, link_text, link_type, download_url, menu_type, extend_menu_order FROM TTT_EXTEND_MENU WHERE menu_code=? ORDER BY extend_menu_order ASC, menu_name ASC", new String[]{menuCode}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                return TTTalkContent.fromCursor(rsCursor, ExtendMenu.class);
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * The SQL order is replaced by Collections.sort with ExtendMenu as the comparator, so the
         * final order is whatever that comparator defines. Rows it ranks equal keep the SQL order
         * because the sort is stable.
         */
        public ArrayList<ExtendMenu> getExtendMenus(int menuType) {
            Cursor rsCursor = null;
            try {
                ArrayList<ExtendMenu> menuList = new ArrayList<>();
                rsCursor = this.context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null, "SELECT _id, menu_code, menu_name, link_text, link_type, download_url, menu_type, extend_menu_order FROM TTT_EXTEND_MENU WHERE menu_type=? ORDER BY extend_menu_order ASC, menu_name ASC", new String[]{TTTalkContent.intToString(menuType)}, null);
                while (rsCursor.moveToNext()) {
                    menuList.add(TTTalkContent.fromCursor(rsCursor, ExtendMenu.class));
                }
                Collections.sort(menuList, new ExtendMenu());
                return menuList;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Matches any draft type for the key. If several exist, only the first row is returned.
         */
        public Draft findDraftByParentKey(String parentKey) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(Draft.DRAFT_URI, null, "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=?", new String[]{parentKey}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                return TTTalkContent.fromCursor(rsCursor, Draft.class);
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Same lookup restricted to type 2 drafts.
         */
        public Draft parentKeyDraft(String parentKey) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(Draft.DRAFT_URI, null, "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=? AND type=?", new String[]{parentKey, TTTalkContent.intToString(2)}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                return TTTalkContent.fromCursor(rsCursor, Draft.class);
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Same lookup restricted to type 1 drafts.
         */
        public Draft findTypedDraft(String parentKey) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(Draft.DRAFT_URI, null, "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=? AND type=?", new String[]{parentKey, TTTalkContent.intToString(1)}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                return TTTalkContent.fromCursor(rsCursor, Draft.class);
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Equivalent to parentKeyDraft with the fixed key "feed_draft_key". The feed composer's
         * draft is stored under that key as type 2.
         */
        public Draft findFeedDraft() {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(Draft.DRAFT_URI, null, "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=? AND type=?", new String[]{"feed_draft_key", TTTalkContent.intToString(2)}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                return TTTalkContent.fromCursor(rsCursor, Draft.class);
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Looks up by the local _id, not feed_id. Returns null when no row matches or the message
         * column is null.
         */
        public String getFeedMessage(long feedId) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(Feed.FEED_URI, null, "SELECT message FROM TTT_FEED WHERE _id=?", new String[]{Long.toString(feedId)}, null);
                if (rsCursor.moveToNext()) {
                    return rsCursor.getString(0);
                }
                return null;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }
	// @formatter:on
	public ArrayList<Feed> getEventFeeds(String user_id) {
		Cursor c = null;
		try {
			ArrayList<Feed> l = new ArrayList<Feed>();
			c = context.getContentResolver().query(Feed.FEED_URI, null,
					"SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real"
							+ " FROM TTT_FEED F"
							+ " LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id)"
							+ " WHERE event_start != 0 AND state=? ORDER BY create_date ASC",
					new String[] { intToString(0) }, null);
			while (c.moveToNext()) {
				Feed feed = fromCursor(c, EventEntity.class);
				if (user_id != null) {
					if (feed.isVisibleTo(user_id)) {
						l.add(feed);
					}
				} else {
					l.add(feed);
				}
			}
			return l;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	private static ContentStore instance;

// @formatter:off
public Cursor queryRecipients(final String userId) {
	return context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
			"SELECT _id, user_id as recpt_id, user_name as recpt_name, dept_name as recpt_dept, "
					+ "0 as recpt_type, thumb_url as thumb_url, user_sort AS sort_seq"
					+ " FROM TTT_USER" + " WHERE user_id != ? AND user_state=1" + " UNION"
					+ " SELECT _id, group_id as recpt_id, group_name as recpt_name, '' as recpt_dept, group_type as recpt_type, thumb_url as thumb_url, '999999' AS sort_seq"
					+ " FROM TTT_GROUP"
					+ " ORDER BY recpt_type DESC, sort_seq ASC, recpt_name ASC",
			new String[] { userId }, null);
}

// @formatter:on
public ArrayList<Feed> getFeedsLimited(String user_id, int limit) {
	Cursor c = null;
	try {
		ArrayList<Feed> l = new ArrayList<Feed>();
		c = context.getContentResolver().query(
				Feed.FEED_URI,
				null,
				"SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real"
						+ " FROM TTT_FEED F"
						+ " LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id)"
						+ " WHERE feed_type IN (?, ?) ORDER BY create_date DESC",
				new String[] { intToString(0), intToString(2) }, null);
		int n = 0;
		while (c.moveToNext()) {
			Feed feed = fromCursor(c, EventEntity.class);
			if (feed.isVisibleTo(user_id)) {
				l.add(feed);
				++n;
				if (n >= limit) {
					return l;
				}
			}
		}
		return l;
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:off
public Cursor searchRecipients(final String userId, final String filter) {
	if (TextUtils.isEmpty(filter)) {
		return queryRecipients(userId);
	}
	String s = " ";
	if (AppConfig.AppFeatures.isShowRealName()) {
		s = " OR " + buildNameClause("user_name_real", filter);
	}
	return context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
			"SELECT _id, user_id as recpt_id, user_name as recpt_name, dept_name as recpt_dept, "
					+ "0 as recpt_type, thumb_url as thumb_url, user_sort AS sort_seq"
					+ " FROM TTT_USER" + " WHERE user_id != ? AND user_state=1"
					+ " AND ( " + buildNameClause("user_name", filter)
					+ " OR " + buildNameClause("dept_name", filter)
					+ s
					+ " )"
					+ " UNION"
					+ " SELECT _id, group_id as recpt_id, group_name as recpt_name, '' as recpt_dept, group_type as recpt_type, thumb_url as thumb_url, '999999' AS sort_seq"
					+ " FROM TTT_GROUP"
					+ " WHERE " + buildNameClause("group_name", filter)
					+ " ORDER BY recpt_type DESC, sort_seq ASC, recpt_name ASC",
			new String[] { userId }, null);
}

// @formatter:on
public ArrayList<Feed> searchFeedsByHashTag(String hashTag, int limit) {
	Cursor c = null;
	try {
		ArrayList<Feed> l = new ArrayList<Feed>();
		c = context
				.getContentResolver()
				.query(Feed.FEED_URI,
						null,
						"SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real"
								+ " FROM TTT_FEED F"
								+ " LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id)"
								+ " WHERE feed_type IN (?, ?) AND (hash_tags like ?) ORDER BY create_date DESC LIMIT ?",
						new String[] { intToString(0), intToString(2), "%" + hashTag + "%",
								intToString(limit) }, null);
		while (c.moveToNext()) {
			final String hashTags = c.getString(23);
			if (EventEntity.containsWord(hashTags, hashTag)) {
				l.add(fromCursor(c, EventEntity.class));
			}
		}
		return l;
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:off
public int insertReaders(ChatMessage message, String[] readerIds) {
	try {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (String readerId : readerIds) {
			ChattReader chattReader = new ChattReader();
			chattReader.topic = message.topic;
			chattReader.msgId = message.msgId;
			chattReader.msgTime = message.msgTime;
			chattReader.readerId = readerId;
			ops.add(ContentProviderOperation.newInsert(ChattReader.readerUri).withValues(chattReader.toContentValues()).build());
		}
		if (!ops.isEmpty()) {
			context.getContentResolver().applyBatch("com.lorsatix.mthink.khu.store.provider", ops);
			Cursor c = null;
			try {
				c = context.getContentResolver().query(ChattReader.readerUri, null,
						"SELECT msg_id, COUNT(reader_id) FROM TTT_CHATT_READER WHERE msg_id=? GROUP BY msg_id", new String[] { message.msgId }, null);
				if (c != null && c.moveToFirst()) {
					int count = c.getInt(1);
					if (Logger.enabled)
						Logger.debug("MTHINK", "applyBatchChattReadCounts - [update] messageId=" + message.msgId + ", count=" + count);
					ContentValues v = new ContentValues();
					v.put("count", count);
					message.update(context, v);
					return count;
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	} catch (Exception e) {
		Logger.error("MTHINK", "batchReaderCount - Exception=" + e.getMessage(), e);
	}
	return 0;
}

// @formatter:on
public Cursor queryAllRecipients() {
	return context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
			"SELECT _id, user_id as recpt_id, user_name as recpt_name, dept_name as recpt_dept, "
					+ "0 as recpt_type, thumb_url as thumb_url, user_sort AS sort_seq"
					+ " FROM TTT_USER" + " WHERE user_state=1" + " UNION"
					+ " SELECT _id, group_id as recpt_id, group_name as recpt_name, '' as recpt_dept, group_type as recpt_type, thumb_url as thumb_url, '999999' AS sort_seq"
					+ " FROM TTT_GROUP"
					+ " ORDER BY recpt_type DESC, sort_seq ASC, recpt_name ASC", new String[] {},
			null);
}

// @formatter:on
public HashMap<String, Feed> getFeedsByIds(String[] feedIds) {
	Cursor c = null;
	try {
		final String s = "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real"
				+ " FROM TTT_FEED F"
				+ " LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id)"
				+ " WHERE feed_type IN (?, ?) AND feed_id IN (%s) ORDER BY create_date DESC";
		c = context.getContentResolver().query(Feed.FEED_URI, null,
				String.format(s, toSqlListFromArray(feedIds)),
				new String[] { intToString(0), intToString(2) }, null);
		HashMap<String, Feed> map = new HashMap<String, Feed>();
		while (c.moveToNext()) {
			Feed feed = fromCursor(c, EventEntity.class);
			map.put(feed.feedId, feed);
		}
		return map;
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:off
public HashMap<String, Integer> markChattRead(String topic, String senderId, String readerId, long sentTime) throws OperationApplicationException, RemoteException {
	Cursor c = null;
	try {
		ContentResolver cr = context.getContentResolver();
		ArrayList<ContentProviderOperation> ops1 = new ArrayList<ContentProviderOperation>();
		c = context.getContentResolver().query(ChattReader.readerUri, null,
				"SELECT msg_id, msg_time FROM TTT_CHATT WHERE topic=? AND sender_id=? AND msg_time >= ? AND msg_state=?"
						+ " AND msg_id NOT IN (SELECT msg_id FROM TTT_CHATT_READER WHERE topic=? AND reader_id=? AND msg_time >= ?)",
				new String[] { topic, senderId, longToString(sentTime), intToString(1), topic, readerId, longToString(sentTime), }, null);
		while (c.moveToNext()) {
			ChattReader item = new ChattReader();
			item.topic = topic;
			item.readerId = readerId;
			item.msgId = c.getString(0);
			item.msgTime = c.getLong(1);
			ops1.add(ContentProviderOperation.newInsert(ChattReader.readerUri).withValues(item.toContentValues()).build());
			if (Logger.enabled)
				Logger.debug("MTHINK", "applyBatchChattReadCounts - [insert] messageId=" + item.msgId + ", topic=" + topic);
		}
		if (ops1.isEmpty()) {
			return null;
		}
		cr.applyBatch("com.lorsatix.mthink.khu.store.provider", ops1);
		
		ArrayList<ContentProviderOperation> ops2 = new ArrayList<ContentProviderOperation>();
		HashMap<String, Integer> updatedCounts = null;
		Cursor counts = null;
		try {
			counts = context.getContentResolver().query(ChattReader.readerUri, null,
					"SELECT C.msg_id, COUNT(DISTINCT reader_id) FROM TTT_CHATT_READER R INNER JOIN TTT_CHATT C ON (R.msg_id = C.msg_id) WHERE C.topic=? AND C.msg_time >= ? GROUP BY R.msg_id",
					new String[] { topic, longToString(sentTime) }, null);
			updatedCounts = new HashMap<String, Integer>();
			while (counts.moveToNext()) {
				String messageId = counts.getString(0);
				int count = counts.getInt(1);
				ContentValues v = new ContentValues();
				v.put("count", count);
				ops2.add(ContentProviderOperation.newUpdate(ChatMessage.messageIdUri(messageId)).withValues(v).build());
				if (Logger.enabled)
					Logger.debug("MTHINK", "applyBatchChattReadCounts - [update] messageId=" + messageId + ", count=" + count);
				updatedCounts.put(messageId, count);
			}
			if (!ops2.isEmpty()) {
				cr.applyBatch("com.lorsatix.mthink.khu.store.provider", ops2);
			}
		} finally {
			if (counts != null) {
				counts.close();
			}
		}
		return updatedCounts;
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:on
public Cursor searchRecipientsByName(final String userId, final String filter) {
	if (TextUtils.isEmpty(filter)) {
		return queryRecipients(userId);
	}
	String str = " ";
	if (AppConfig.AppFeatures.isShowRealName()) {
		str = " OR " + buildNameClause("user_name_real", filter);
	}
	return context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
			"SELECT _id, user_id as recpt_id, user_name as recpt_name, dept_name as recpt_dept, "
					+ "0 as recpt_type, thumb_url as thumb_url, user_sort AS sort_seq "
					+ " FROM TTT_USER"
					+ " WHERE user_state=1"
					+ " AND ("
					+ buildNameClause("user_name", filter)
					+ " OR "
					+ buildNameClause("dept_name", filter)
					+ str
					+ " )"
					+ "UNION"
					+ " SELECT _id, group_id as recpt_id, group_name as recpt_name, '' as recpt_dept, "
					+ "group_type as recpt_type, thumb_url as thumb_url, '999999' AS sort_seq"
					+ " FROM TTT_GROUP" + " WHERE " + buildNameClause("group_name", filter)
					+ " ORDER BY recpt_type DESC, sort_seq ASC, recpt_name ASC", new String[] {}, null);
}

// @formatter:off
public ArrayList<Feed> getFeedsBySender(String senderId, int limit) {
	Cursor c = null;
	try {
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		c = context.getContentResolver().query(Feed.FEED_URI, null,
				"SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real "
						+ "FROM TTT_FEED F "
						+ "LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id) "
						+ "WHERE sender_id=? ORDER BY create_date DESC LIMIT ?", new String[] {
						senderId, intToString(limit) }, null);
		while (c.moveToNext()) {
			feeds.add(fromCursor(c, EventEntity.class));
		}
		return feeds;
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:on
public void saveGroups(ArrayList<ChatRoom> groups) {
	TTTalkDBProvider.upsertGroups(groups);
}

// @formatter:off
public Cursor queryGroups(String userId) {
	return context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
			"SELECT _id, group_id as recpt_id, group_name as recpt_name, '' as recpt_dept, "
					+ "group_type as recpt_type, thumb_url as thumb_url, '999999' AS sort_seq"
					+ " FROM TTT_GROUP" + " ORDER BY recpt_type DESC, sort_seq ASC, recpt_name ASC", new String[] {},
			null);
}

// @formatter:on
public HashMap<String, Feed> getFeedsBySenderAndIds(String userId, String[] feedIds) {
	final String s = "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real"
			+ " FROM TTT_FEED F"
			+ " LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id)"
			+ " WHERE sender_id=? AND feed_id IN (%s)" + "ORDER BY create_date DESC";
	Cursor c = null;
	try {
		HashMap<String, Feed> map = new HashMap<String, Feed>();
		c = context.getContentResolver().query(Feed.FEED_URI, null,
				String.format(s, toSqlListFromArray(feedIds)),
				new String[] { userId }, null);
		while (c.moveToNext()) {
			Feed feed = fromCursor(c, EventEntity.class);
			map.put(feed.feedId, feed);
		}
		return map;
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:off
public void cleanupExpiredFeeds() {
	SettingsStore2 settings = SettingsStore2.getInstance(context);
	Date now = new Date();
	// 10일 전 날짜
	final Calendar now_minus_10 = Calendar.getInstance();
	now_minus_10.setTime(now);
	now_minus_10.set(Calendar.HOUR, 0);
	now_minus_10.set(Calendar.MINUTE, 0);
	now_minus_10.set(Calendar.SECOND, 0);
	now_minus_10.add(Calendar.DATE, -10);
	final long lastPatchTime = settings.getLastPatchTime();
	if (Logger.enabled) {
		Logger.info("TTTalkDataSet", "applyBatchDelete - LastPathTime=" + StringFormatter.formatRelativeTime(context, lastPatchTime, true));
	}
	if (now_minus_10.getTimeInMillis() >= lastPatchTime) {
		clearCaches();
		TTTalkDBProvider.purgeOlder(60);
		SharedPreferences.Editor editor = settings.openEditor();
		settings.setLastPatchTime(editor, now.getTime());
		settings.commitEditor(editor);
	}
}

// @formatter:on
public Cursor searchGroups(final String userId, final String filter) {
	if (TextUtils.isEmpty(filter)) {
		return queryGroups(userId);
	}
	return context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
			"SELECT _id, group_id as recpt_id, group_name as recpt_name, '' as recpt_dept, "
					+ "group_type as recpt_type, thumb_url as thumb_url, '999999' AS sort_seq"
					+ " FROM TTT_GROUP WHERE "
									+ buildNameClause(
									"group_name", filter) + " ORDER BY recpt_type DESC, sort_seq ASC, recpt_name ASC",
					new String[] {}, null);
}

// @formatter:on
public ArrayList<Feed> getUnreadFeeds(String user_id) {
	final String s = "SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.user_name, U.thumb_url, U.user_name_real"
			+ " FROM TTT_FEED F"
			+ " LEFT JOIN TTT_USER U ON(F.sender_id=U.user_id)"
			+ " WHERE feed_type IN (0, 2) AND read=0 AND bookmark=0 AND sender_id != ?"
			+ " UNION"
			+ " SELECT F._id, feed_id, sender_id, recipients, feed_type, content_type, share, title, sumuptext, bookmark, F.state, likes, like, comments, reads, read, event_start, event_end, event_start_date, event_end_date, event_repeat, event_allday, attachments, hash_tags, create_date, update_date, U.channel_name, U.thumb_url, '' AS user_name_real"
			+ " FROM TTT_FEED F"
			+ " LEFT JOIN TTT_CHANNEL U ON(F.sender_id=U.channel_id)"
			+ " WHERE feed_type=1 AND read=0 AND bookmark=0"
			+ " ORDER BY create_date DESC";

	Cursor c = null;
	try {
		ArrayList<Feed> feeds = new ArrayList<Feed>();
		c = context.getContentResolver().query(Feed.FEED_URI, null, s,
				new String[] { user_id }, null);
		while (c.moveToNext()) {
			feeds.add(fromCursor(c, EventEntity.class));
		}
		return feeds;
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:on
public void saveFeeds(ArrayList<Feed> items) {
	TTTalkDBProvider.upsertFeeds(items);
}

// @formatter:on
public int getFeedType(String feedId) {
	Cursor c = null;
	try {
		c = context.getContentResolver().query(Feed.FEED_URI, null,
				"SELECT feed_type FROM TTT_FEED WHERE feed_id=?", new String[] { feedId }, null);
		if (c == null || !c.moveToFirst()) {
			return -1;
		}
		return c.getInt(0);
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:on
/** Fills the ids of the members who liked and who read the feed, kept in its row. */
public void loadFeedUsers(Feed feed) {
	Cursor c = null;
	try {
		c = context.getContentResolver().query(Feed.FEED_URI, null,
				"SELECT likers, readers FROM TTT_FEED WHERE feed_id=?", new String[] { feed.feedId }, null);
		if (c != null && c.moveToFirst()) {
			feed.likers = new ArrayList<String>(Arrays.asList(TextUtils.split(c.isNull(0) ? "" : c.getString(0), ",")));
			feed.readers = new ArrayList<String>(Arrays.asList(TextUtils.split(c.isNull(1) ? "" : c.getString(1), ",")));
		}
	} finally {
		if (c != null) {
			c.close();
		}
	}
}

// @formatter:off
public ArrayList<Long> getActiveFeedIds() {
	Cursor c = null;
	try {
		ArrayList<Long> ids = new ArrayList<Long>();
		c = context.getContentResolver().query(Feed.FEED_URI, null,
				"SELECT _id FROM TTT_FEED WHERE state=?",
				new String[] { Long.toString(1L) }, null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
		}
		return ids;
	} finally {
		if (c != null) {
			c.close();
		}
	}
}
		private static final char jamoChars[] = {'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
				'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};

		public void saveFeedComments(ArrayList<FeedComment> jsonArray) {
			TTTalkDBProvider.saveFeedComments(jsonArray);
		}

		public Group getGroupInfo(String param) {
			if (groupCache.containsKey(param)) {
				return groupCache.get(param);
			}
			Cursor cursor = null;
			try {
				final ContentResolver resolver = context.getContentResolver();

				cursor = resolver.query(Group.GROUP_URI, null, "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP WHERE group_id=?", new String[]{String.valueOf(param)}, null);
				if (cursor != null && cursor.moveToFirst()) {
					final Group info = TTTalkContent.fromCursor(cursor, Group.class);
					groupCache.put(param, info);
					return info;
				}
				return null;

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public ArrayList<Notification> getNotifications(BooleanListener listener) {
			Cursor cursor = null;
			boolean cosume = false;
			try {
				final ArrayList<Notification> contents = new ArrayList<Notification>();
				final ContentResolver resolver = context.getContentResolver();

				String sql = "SELECT " +
						"N._id, " +
						"push_id, " +
						"push_state, " +
						"sender_id, " +
						"N.type, " +
						"N.state, " +
						"read, " +
						"create_date, " +
						"id_key, " +
						"message, " +
						"U.user_name, " +
						"U.thumb_url, " +
						"(CASE WHEN N.state=1 THEN 0 ELSE 1 END) as stateOrder " +
						"FROM TTT_NOTIFICATION N " +
						"LEFT OUTER JOIN TTT_USER U ON(N.sender_id=U.user_id) " +
						"WHERE N.type!=? " +
						"UNION " +
						"SELECT " +
						"N._id, " +
						"push_id, " +
						"push_state, " +
						"sender_id, " +
						"N.type, " +
						"N.state, " +
						"read, " +
						"create_date, " +
						"id_key, " +
						"message, " +
						"U.channel_name, " +
						"U.thumb_url, " +
						"(CASE WHEN N.state=1 THEN 0 ELSE 1 END) as stateOrder " +
						"FROM TTT_NOTIFICATION N " +
						"LEFT OUTER JOIN TTT_CHANNEL U ON(N.sender_id=U.channel_id) " +
						"WHERE N.type=? " +
						"ORDER BY stateOrder ASC, create_date DESC";
				cursor = resolver.query(Notification.NOTIFICATION_URI, null, sql, new String[] {intToString(2), intToString(2)}, null);
				while (cursor.moveToNext()) {
					Notification message = TTTalkContent.fromCursor(cursor, Notification.class);
					// the listener is told only once, on the first message in state 1
					if ( !cosume && message.state == 1) {
						cosume = true;
						if (listener != null) {
							listener.onResult(true);
						}
					}

					contents.add(message);
				}
				return contents;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public void deleteOldNotifications() {
			Cursor cursor = null;
			try {
				final ContentResolver resolver = context.getContentResolver();
				// keeps the newest 300 notifications; older ones are deleted unless their state is 1
				cursor = resolver.query(Notification.NOTIFICATION_URI, null, "SELECT _id FROM TTT_NOTIFICATION ORDER BY _id DESC LIMIT 1 OFFSET 300", null, null);
				if (cursor != null && cursor.moveToFirst()) {
					long idx = cursor.getLong(0);
					resolver.delete(Notification.NOTIFICATION_URI, "state != ? AND _id <= ?", new String[]{intToString(1), longToString(idx)});
				}
			} catch(Exception ex) {
				Logger.error("TTTalkDataSet", "applyBatchNotiDelete - Exception=" + ex.getMessage(), ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public GroupAlarm getGroupAlarm(String groupId) {
			Cursor cursor = null;
			try {
				final ContentResolver resolver = context.getContentResolver();

				cursor = resolver.query(GroupAlarm.ALARM_URI, null,
						"SELECT _id, groupId, notification, ringtone FROM TTT_GROUP_ALARM WHERE groupId=?", new String[] { groupId }, null);
				if (cursor != null && cursor.moveToFirst()) {
					return TTTalkContent.fromCursor(cursor, GroupAlarm.class);
				}
				GroupAlarm item = new GroupAlarm();
				item.groupId = groupId;
				return item;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public HashSet<String> getIdKeys() {
			Cursor cursor = null;
			try {
				final ContentResolver resolver = context.getContentResolver();
				final HashSet<String> idKeys = new HashSet<String>();

				cursor = resolver.query(Notification.NOTIFICATION_URI, null, "SELECT id_key FROM TTT_NOTIFICATION WHERE type <> ?", new String[]{intToString(8)}, null);
				while (cursor.moveToNext()) {
					String key = cursor.getString(0);
					if ( !TextUtils.isEmpty(key) ) {
						idKeys.add(key);
					}
				}
				return idKeys;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public void clearCaches() {
			cache.clear();
			groupCache.clear();
			commentCache.clear();
		}

		public ArrayList<GroupMember> getActiveGroupMembers(String param) {
			Cursor cursor = null;
			try {
				final ArrayList<GroupMember> members = new ArrayList<GroupMember>();
				final ContentResolver resolver = context.getContentResolver();
				String loginUser = AppConfig.UserSession.getUserId();
				
				cursor = resolver.query(ExtendMenuTable.CONTENT_URI, null, "SELECT U._id, U.user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, G.group_id, G.state, G.member, user_sort FROM TTT_USER U INNER JOIN TTT_USER_GROUP G ON(U.user_id=G.user_id) WHERE group_id=? AND G.state=? AND user_state=1 ORDER BY user_sort ASC, CASE WHEN U.user_id=? THEN user_name END DESC, CASE WHEN member=0 THEN user_name END ASC, CASE WHEN member>=1 THEN user_name END ASC", new String[]{ param, intToString(1), loginUser }, null);
				while(cursor.moveToNext()) {
					GroupMember content = TTTalkContent.fromCursor(cursor, GroupMember.class);
					members.add(content);
				}
				return members;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}			
		}

		public void evictGroup(String id) {
			if (id != null && groupCache.containsKey(id)) {
				groupCache.remove(id);
			}
		}

		public ArrayList<Group> getGroups(int i) {
			Cursor cursor = null;
			try {
				final ArrayList<Group> groups = new ArrayList<Group>();
				final ContentResolver resolver = context.getContentResolver();
				String query = "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP WHERE group_type=? ORDER BY group_order ASC, group_name ASC";
				if (TTTalkApplication.AppComponent.getActions().isFeatureEnabled(13)) {
					query = "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP WHERE group_type=? ORDER BY group_order ASC, _id ASC";
				}
				cursor = resolver.query(Group.GROUP_URI, null, query, new String[]{Integer.toString(i)}, null);
				while(cursor.moveToNext()) {
					groups.add(TTTalkContent.fromCursor(cursor, Group.class));
				}
				return groups;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public void evictComment(String id) {
			if (id != null && commentCache.containsKey(id)) {
				commentCache.remove(id);
			}
		}

		public GroupMember getGroupMember(String groupId, String userId) {
			Cursor cursor = null;
			try {
				final ContentResolver resolver = context.getContentResolver();
				cursor = resolver.query(ExtendMenuTable.CONTENT_URI, null,
						"SELECT U._id, U.user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, G.group_id, G.state, G.member " +
								"FROM TTT_USER U INNER JOIN TTT_USER_GROUP G ON(U.user_id=G.user_id) " +
								"WHERE group_id=? and U.user_id=?",

						new String[]{groupId, userId}, null);
				if (cursor != null && cursor.moveToFirst()) {
					return TTTalkContent.fromCursor(cursor, GroupMember.class);
				}
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public void evictContact(String key) {
			if (key != null && cache.containsKey(key)) {
				cache.remove(key);
			}
		}

		public ArrayList<GroupMember> getGroupMembers(boolean needAll, String param) {
			Cursor cursor = null;
			try {
				final ArrayList<GroupMember> members = new ArrayList<GroupMember>();
				final ContentResolver resolver = context.getContentResolver();
				String loginUser = AppConfig.UserSession.getUserId();

				String query = "SELECT U._id, U.user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, G.group_id, G.state, G.member, user_sort FROM TTT_USER U INNER JOIN TTT_USER_GROUP G ON(U.user_id=G.user_id) WHERE group_id=? AND user_state=1 ORDER BY user_sort ASC, CASE WHEN U.user_id=? THEN user_name END DESC, CASE WHEN member = 0 THEN user_name END ASC, CASE WHEN member>=1 THEN user_name END ASC";
				if (needAll) {
					query = "SELECT U._id, U.user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, G.group_id, G.state, G.member, user_sort FROM TTT_USER U INNER JOIN TTT_USER_GROUP G ON(U.user_id=G.user_id) WHERE group_id=? ORDER BY user_sort ASC, CASE WHEN U.user_id=? THEN user_name END DESC, CASE WHEN member=0 THEN user_name END ASC, CASE WHEN member>=1 THEN user_name END ASC";
				}
				cursor = resolver.query(ExtendMenuTable.CONTENT_URI, null, query, new String[]{ param, loginUser }, null);
				while(cursor.moveToNext()) {
					members.add(TTTalkContent.fromCursor(cursor, GroupMember.class));
				}
				return members;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		public int countChattsBefore(long timestamp, String userId) {
			Cursor cursor = null;
			try {
				int count = 0;

				final String typeText = String.valueOf(2);
				final String typeReply = String.valueOf(3);
				cursor = context.getContentResolver().query(ChatMessage.CHATT_URI, null, "SELECT content_type, content FROM TTT_CHATT WHERE sender_id=? AND msg_time < ?", new String[]{ userId, String.valueOf(timestamp)}, null);
				while(cursor.moveToNext()) {
					int contentType = cursor.getInt(0);
					final ChatMessage content = ChatMessage.createByType(contentType);
					content.setContentText(cursor.getString(1));
					content.onChanged();

					count++;
				}
				return count;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public Cursor getMemberCursor(boolean needAll, String param) {
			Cursor cursor = null;
			try {
				String loginUser = AppConfig.UserSession.getUserId();

				if (needAll) {
					cursor = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null, "SELECT U._id, U.user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, G.group_id, G.state, G.member, user_sort FROM TTT_USER U INNER JOIN TTT_USER_GROUP G ON(U.user_id=G.user_id) WHERE group_id=? AND user_state=1 ORDER BY user_sort ASC, CASE WHEN U.user_id=? THEN user_name END DESC, CASE WHEN member=0 THEN user_name END ASC, CASE WHEN member>=1 THEN user_name END ASC",
							new String[]{ param, loginUser }, null);

				} else {
					cursor = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null, "SELECT U._id, U.user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, G.group_id, G.state, G.member, user_sort FROM TTT_USER U INNER JOIN TTT_USER_GROUP G ON(U.user_id=G.user_id) WHERE group_id=? AND G.state=? AND user_state=1 ORDER BY user_sort  ASC, CASE WHEN U.user_id=? THEN user_name END DESC, CASE WHEN member=0 THEN user_name END ASC, CASE WHEN member>=1 THEN user_name END ASC",
							new String[]{ param, intToString(1), loginUser }, null);
				}

				final MatrixCursor mcursor = new MatrixCursor(GroupMember.PROJECTION2);
				while(cursor.moveToNext()) {
					GroupMember.addRowTo(mcursor, cursor);
				}
				return mcursor;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

		}

		public int countTopicSent(String topic, String userId) {
			Cursor cursor = null;
			try {
				int count = 0;
				final String typeText = String.valueOf(2);
				final String typeReply = String.valueOf(3);
				cursor = context.getContentResolver().query(ChatMessage.CHATT_URI, null, "SELECT content_type, content FROM TTT_CHATT WHERE topic=? AND sender_id=? AND content_type IN (? , ?) ", new String[]{ topic, userId, typeText, typeReply }, null);
				while(cursor.moveToNext()) {
					int contentType = cursor.getInt(0);
					final ChatMessage content = ChatMessage.createByType(contentType);
					content.setContentText(cursor.getString(1));
					content.onChanged();

					count++;
				}
				return count;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public Cursor searchMemberCursor(boolean needAll, String param, String word) {
			Cursor cursor = null;
			if (TextUtils.isEmpty(word)) {
				return getMemberCursor(needAll, param);
			}
			try {
				String loginUser = AppConfig.UserSession.getUserId();
				String extClause = " ";
				if (AppConfig.AppFeatures.isShowRealName()) {
					extClause = " OR " + buildNameClause( "I.user_name_real", word);
				}
				String query = "SELECT U._id, U.user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, G.group_id, G.state, G.member, user_sort FROM TTT_USER U INNER JOIN TTT_USER_GROUP G ON(U.user_id=G.user_id) " +
						"WHERE G.group_id=? AND G.state=? AND G.user_id IN (SELECT I.user_id FROM TTT_USER I WHERE user_state=1 AND ( " + buildNameClause("I.user_name", word) + " OR " + buildNameClause("I.dept_name", word) + extClause +  "))" +
						" ORDER BY user_sort ASC, CASE WHEN U.user_id=? THEN user_name END DESC, CASE WHEN member=0 THEN user_name END ASC, CASE WHEN member>=1 THEN user_name END ASC";
				if (needAll) {
					query = "SELECT U._id, U.user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, G.group_id, G.state, G.member, user_sort FROM TTT_USER U INNER JOIN TTT_USER_GROUP G ON(U.user_id=G.user_id) " +
							"WHERE group_id=? AND G.user_id IN (SELECT I.user_id FROM TTT_USER I WHERE user_state=1 AND ( " + buildNameClause("I.user_name", word) + " OR " + buildNameClause("I.dept_name", word) + extClause + "))" +
							" ORDER BY user_sort ASC, CASE WHEN U.user_id=? THEN user_name END DESC, CASE WHEN member=0 THEN user_name END ASC, CASE WHEN member>=1 THEN user_name END ASC";

					cursor = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null, query, new String[]{ param, loginUser }, null);
				} else {
					cursor = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null, query, new String[]{ param, intToString(1), loginUser }, null);
				}
				final MatrixCursor mcursor = new MatrixCursor(GroupMember.PROJECTION2);
				while(cursor.moveToNext()) {
					GroupMember.addRowTo(mcursor, cursor);
				}
				return mcursor;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public void markAllFeedRead() {
			final ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(FeedComment.feedCommentUri, null, "UPDATE TTT_FEED SET read=1 WHERE read=?", new String [] { intToString(0) }, null);
			if (cursor != null) {
				cursor.close();
			}
		}

		public int deleteFeedCache(long lastSync, String accountId) {
			Cursor cursor = null;
			try {
				int deleted = 0;
				final ContentResolver resolver = context.getContentResolver();
				cursor = resolver.query(CalendarEvent.FEED_URI, null, "SELECT attachments FROM TTT_FEED WHERE sender_id=? AND create_date < ?", new String[] { accountId, String.valueOf(lastSync) }, null);
				while (cursor.moveToNext()) {
					final String json = cursor.getString(0);
					if ( !TextUtils.isEmpty(json) ) {
						final JSONArray attatches = new JSONArray(json);
						for (int i = 0; i < attatches.length(); i++) {
							final JSONObject jsonItem = attatches.getJSONObject(i);
							FeedAttachment content = FeedAttachment.fromJson(jsonItem);
							if (content != null && content.getContentType() != 10) {
								content.deleteLocalFile();
								deleted++;
							}
						}
					}
				}

				return deleted;
			} catch (Exception ex) {
				Logger.error("MTHINK", "deleteFeedAllCacheFile - Exception=" + ex.getMessage(), ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return 0;
		}

		public ExtendMenuTable getUserGroup(String param1, String param2) {
			Cursor cursor = null;
			try {
				final ContentResolver resolver = context.getContentResolver();

				cursor = resolver.query(ExtendMenuTable.CONTENT_URI, null,
						"SELECT _id, group_id, user_id, state, member " +
								"FROM TTT_USER_GROUP WHERE user_id=? AND group_id=?",

						new String[] { param1, param2 }, null);
				if (cursor != null && cursor.moveToFirst()) {
					return TTTalkContent.fromCursor(cursor, ExtendMenuTable.class);
				}
				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		public void markAllNotificationRead() {
			final ContentResolver resolver = context.getContentResolver();
			Cursor cursor = resolver.query(FeedComment.feedCommentUri, null, "UPDATE TTT_NOTIFICATION SET read=1 WHERE read=?", new String [] { intToString(0) }, null);
			if (cursor != null) {
				cursor.close();
			}
		}

		public int deleteCommentCache(long lastSync, String accountId) {
			Cursor cursor = null;
			try {
				int deleted = 0;
				final ContentResolver resolver = context.getContentResolver();
				cursor = resolver.query(CalendarEvent.FEED_URI, null, "SELECT attachments FROM TTT_FEED_COMMENT WHERE sender_id=? AND create_date < ?", new String[] { accountId, String.valueOf(lastSync) }, null);
				while (cursor.moveToNext()) {
					final String json = cursor.getString(0);
					if ( !TextUtils.isEmpty(json) ) {
						final JSONArray attatches = new JSONArray(json);
						for (int i = 0; i < attatches.length(); i++) {
							final JSONObject jsonItem = attatches.getJSONObject(i);
							FeedAttachment content = FeedAttachment.fromJson(jsonItem);
							if (content != null ) {
								content.deleteLocalFile();
								deleted++;
							}
						}
					}
				}

				return deleted;
			} catch (Exception ex) {
				Logger.error("MTHINK", "deleteFeedAllCacheFile - Exception=" + ex.getMessage(), ex);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return 0;
		}

		public Notification getNotificationByPushId(String pushId)
		{
			Cursor cursor = null;
			Notification message = null;
			try {
				String columns = " _id" +
								 ", push_id" +
								 ", push_state" +
								 ", sender_id" +
								 ", type" +
								 ", state" +
								 ", read" +
								 ", create_date" +
								 ", id_key" +
								 ", message";

				ContentResolver resolver = this.context.getContentResolver();
				String sql = "SELECT" +
						columns +
						" FROM TTT_NOTIFICATION" +
						" WHERE" +
						" push_id=? ";
				cursor = resolver.query( Notification.NOTIFICATION_URI, null, sql, new String[] { pushId }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// The getters below read by position in the columns list. Reordering or
						// inserting a column shifts every index that follows it. Only the first
						// matching row is used.
						message = new Notification();
						message.rowId		= cursor.getLong(0);
						message.contentId	= cursor.getString(1);
						message.category	= cursor.getInt(2);
						message.senderId	= cursor.getString(3);
						message.type		= cursor.getInt(4);
						message.state		= cursor.getInt(5);
						message.read		= (cursor.getInt(6) == 1) ? true : false;
						message.timestamp	= cursor.getLong(7);
						message.idKey		= cursor.getString(8);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return message;
		}

		public Notification getNotification(int type, int state, String key)
		{
			Notification rvMsg = null;
			Cursor cursor = null;
			try {
				String columns = " _id" +
						", push_id" +
						", push_state" +
						", sender_id" +
						", type" +
						", state" +
						", read" +
						", create_date" +
						", id_key";
				ContentResolver resolver = this.context.getContentResolver();
				String sql = "SELECT" +
						columns +
						" FROM TTT_NOTIFICATION" +
						" WHERE" +
						" type==?" +
						" AND state=?" +
						" AND id_key=?";
				// Only the first matching row is returned, or null if none matches.
				cursor = resolver.query( Notification.NOTIFICATION_URI, null, sql, new String[] { intToString(type), intToString(state), key }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						Notification msg = new Notification();
						msg.rowId		= cursor.getLong(0);
						msg.contentId	= cursor.getString(1);
						msg.category	= cursor.getInt(2);
						msg.senderId	= cursor.getString(3);
						msg.type		= cursor.getInt(4);
						msg.state		= cursor.getInt(5);
						msg.read		= (cursor.getInt(6) == 1) ? true : false;
						msg.timestamp	= cursor.getLong(7);

						rvMsg = msg;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return rvMsg;
		}

		public Notification getNotificationByType(int type, String key)
		{
			Notification rvMsg = null;
			Cursor cursor = null;
			try {
				String columns = " _id" +
						", push_id" +
						", push_state" +
						", sender_id" +
						", type" +
						", state" +
						", read" +
						", create_date" +
						", id_key";
				ContentResolver resolver = this.context.getContentResolver();
				String sql = "SELECT" +
						columns +
						" FROM TTT_NOTIFICATION" +
						" WHERE" +
						" type==?" +
						" AND id_key=?";
				cursor = resolver.query( Notification.NOTIFICATION_URI, null, sql, new String[] { intToString(type), key }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						Notification msg = new Notification();
						msg.rowId		= cursor.getLong(0);
						msg.contentId	= cursor.getString(1);
						msg.category	= cursor.getInt(2);
						msg.senderId	= cursor.getString(3);
						msg.type		= cursor.getInt(4);
						msg.state		= cursor.getInt(5);
						msg.read		= (cursor.getInt(6) == 1) ? true : false;
						msg.timestamp	= cursor.getLong(7);

						rvMsg = msg;
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return rvMsg;
		}

		public void deleteAllNotifications()
		{
			try {
				ContentResolver resolver = this.context.getContentResolver();
				// Removes every notification except those whose state is 1.
				resolver.delete(
						Notification.NOTIFICATION_URI,
						" state != ? ",
						new String[] { intToString(1) }
				);
			} catch (Exception e) {
				Logger.error("TTTalkDataSet", "deleteNotificaionAll - Exception=" + e.getMessage(), e);
			}
		}

		public Cursor getLatestChattRooms(String searchText)
		{
			final String sql = "SELECT" +
					" v._id as _id" +
					", a.topic" +
					", a.type" +
					", a.members" +
					", a.create_date" +
					", a.update_date" +
					", v.content_type" +
					", v.content" +
					", v.reg_datetime" +
					" FROM TTT_CHATT_ROOM a INNER JOIN (" +
					"SELECT" +
					" b._id" +
					", b.topic" +
					", b.content_type" +
					", b.content" +
					", b.msg_time as reg_datetime" +
					" FROM TTT_CHATT b," +
					" (SELECT topic, MAX(msg_time) as reg_datetime FROM TTT_CHATT" +
					" WHERE content_type=?" +
					" AND msg_state=?" + " AND content like ?" + " group by topic) c" +
					" WHERE b.topic=c.topic AND b.msg_time=c.reg_datetime" +
					") v ON(a.topic=v.topic) ORDER BY v.reg_datetime desc";

			ContentResolver resolver = this.context.getContentResolver();
			// The search text is placed between % marks unescaped, so any % or _ it contains also
			// acts as a wildcard. An empty text matches every non-null content. The caller owns
			// the returned cursor and must close it.
			return resolver.query( ChatMessage.CHATT_URI, null, sql, new String[] { String.valueOf(1), intToString(1), "%" + searchText + "%" }, null);
		}

		public Cursor searchFeeds(String searchText)
		{
			String like = "%" + searchText + "%";
			String sql = "SELECT" +
					" F1._id as _id" +
					", feed_id" +
					", sender_id" +
					", recipients" +
					", F1.feed_type" +
					", content_type" +
					", share" +
					", title" +
					", sumuptext" +
					", bookmark" +
					", F1.state" +
					", likes" +
					", like" +
					", comments" +
					", reads" +
					", read" +
					", event_start" +
					", event_end" +
					", event_start_date" +
					", event_end_date" +
					", event_repeat" +
					", event_allday" +
					", attachments" +
					", hash_tags" +
					", create_date" +
					", update_date" +
					", U1.user_name" +
					", U1.thumb_url" +
					", U1.user_name_real" +
					" FROM TTT_FEED F1 LEFT JOIN TTT_USER U1 ON(F1.sender_id=U1.user_id)" +
					" WHERE F1.feed_type IN (?, ?) AND F1.state=?" +
					" AND (U1.user_name like ? OR F1.sumuptext like ?)" +
					" UNION " +
					"SELECT" +
					" F2._id as _id" +
					", feed_id" +
					", sender_id" +
					", recipients" +
					", F2.feed_type" +
					", content_type" +
					", share" +
					", title" +
					", sumuptext" +
					", bookmark" +
					", F2.state" +
					", likes" +
					", like" +
					", comments" +
					", reads" +
					", read" +
					", event_start" +
					", event_end" +
					", event_start_date" +
					", event_end_date" +
					", event_repeat" +
					", event_allday" +
					", attachments" +
					", hash_tags" +
					", create_date" +
					", update_date" +
					", U2.channel_name" +
					", U2.thumb_url" +
					", '' AS user_name_real" +
					" FROM TTT_FEED F2 LEFT JOIN TTT_CHANNEL U2 ON(F2.sender_id=U2.channel_id)" +
					" WHERE F2.feed_type=?" +
					" AND (U2.channel_name like ? OR F2.title like ? OR F2.sumuptext like ?)" +
					" ORDER BY create_date DESC";

			ContentResolver resolver = this.context.getContentResolver();
			// The arguments bind to the ? marks in order. The first SELECT takes feed types 0 and
			// 2, state 0 and two patterns. The second takes feed type 1 and three patterns. Adding
			// or moving a placeholder shifts every later value.
			return resolver.query(ExtendMenuTable.CONTENT_URI, null, sql, new String[] { intToString(0), intToString(2), intToString(0), like, like, intToString(1), like, like, like }, null);
		}

		public long getOldestUnreadTime(String topic, String userId)
		{
			long timestamp = 0;
			Cursor cursor = null;
			try {
				ContentResolver resolver = this.context.getContentResolver();
				String sql = "SELECT MIN(msg_time) FROM TTT_CHATT WHERE topic=? AND sender_id != ? AND msg_read=?";
				// MIN over no rows still yields one row holding NULL, and getLong reads NULL as 0.
				// So 0 means there is no unread message from anyone but userId.
				cursor = resolver.query(ChatMessage.CHATT_URI, null, sql, new String[]{ topic, userId, String.valueOf(0) }, null);
				if (cursor != null && cursor.moveToFirst()) {
					timestamp = cursor.getLong(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return timestamp;
		}

		public Cursor getUsersExcept(String userId)
		{
			String sql = "SELECT" +
					" _id" +
					", user_id" +
					", user_name" +
					", cell_phone" +
					", email" +
					", dept_name" +
					", thumb_url" +
					", image_url" +
					", open_cell_phone" +
					", chatt_allow" +
					", app_install" +
					", user_state" +
					", user_sort" +
					", user_name_real" +
					" FROM TTT_USER" +
					" WHERE user_id != ? AND user_state=1 ORDER BY user_sort ASC, user_name ASC";

			ContentResolver resolver = this.context.getContentResolver();
			// Only users whose user_state is 1 are listed, ordered by user_sort and then by name.
			// The caller must close the cursor.
			return resolver.query(ContactInfo.CONTENT_URI, null, sql, new String[] { userId }, null);
		}

		public Cursor searchEventFeeds(String searchText)
		{
			String like = "%" + searchText + "%";
			String sql = "SELECT" +
					" F1._id as _id" +
					", feed_id" +
					", sender_id" +
					", recipients" +
					", F1.feed_type" +
					", content_type" +
					", share" +
					", title" +
					", sumuptext" +
					", bookmark" +
					", F1.state" +
					", likes" +
					", like" +
					", comments" +
					", reads" +
					", read" +
					", event_start" +
					", event_end" +
					", event_start_date" +
					", event_end_date" +
					", event_repeat" +
					", event_allday" +
					", attachments" +
					", hash_tags" +
					", create_date" +
					", update_date" +
					", U1.user_name" +
					", U1.thumb_url" +
					", U1.user_name_real" +
					" FROM TTT_FEED F1 LEFT JOIN TTT_USER U1 ON(F1.sender_id=U1.user_id)" +
					" WHERE F1.feed_type IN (?, ?) AND F1.state=?" +
					" AND event_start != 0" +
					" AND (U1.user_name like ? OR F1.sumuptext like ?)" +
					" ORDER BY event_start DESC";

			ContentResolver resolver = this.context.getContentResolver();
			// Rows whose event_start is 0 are left out. The rest come latest event first.
			return resolver.query(ExtendMenuTable.CONTENT_URI, null, sql, new String[] { intToString(0), intToString(2), intToString(0), like, like }, null);
		}

		public boolean hasGroup(String grpId)
		{
			boolean value = false;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				// True when at least one group row has this id.
				cursor = resolver.query( Group.GROUP_URI, null, "SELECT _id FROM TTT_GROUP WHERE group_id=?", new String[] {grpId}, null);
				if (cursor != null && cursor.moveToFirst()) {
					value = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return value;
		}

		public boolean hasGroupName(String grpName)
		{
			boolean value = false;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				// Matching on group_name is exact, so case and spacing must agree.
				cursor = resolver.query( Group.GROUP_URI, null, "SELECT _id FROM TTT_GROUP WHERE group_name=?", new String[] {grpName}, null);
				if (cursor != null && cursor.moveToFirst()) {
					value = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return value;
		}

		public boolean hasOtherGroupWithName(String mGrpId, String mGrpName)
		{
			boolean hasValue = false;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				// True only when a group with this name exists under a different group id, so a
				// group that matches its own name does not count.
				cursor = resolver.query( Group.GROUP_URI, null, "SELECT _id FROM TTT_GROUP WHERE group_Id != ? AND group_name=?", new String[] {mGrpId , mGrpName}, null);
				if (cursor != null && cursor.moveToFirst()) {
					hasValue = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return hasValue;
		}

		public boolean existsChatRoom(String topic)
		{
			boolean exists = false;
			Cursor cursor = null;
			try {
				ContentResolver resolver = this.context.getContentResolver();
				String sql = "SELECT _id FROM TTT_CHATT_ROOM WHERE topic=?";
				cursor = resolver.query( ChatRoom.CHAT_ROOM_URI, null, sql, new String[] { topic }, null);
				// On a fresh cursor, moveToNext moves to the first row, so this is true when at
				// least one room has the topic.
				if (cursor.moveToNext()) {
					exists = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return exists;
		}

		public int countGroupUsers(String groupId)
		{
			int counts = 0;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				// 사용자 건수 조회
				String query = "SELECT COUNT(_id) FROM TTT_USER_GROUP WHERE group_id=?";
				cursor = resolver.query( Feed.FEED_URI, null, query, new String[] { groupId }, null);
				if (cursor != null && cursor.moveToFirst()) {
					// Stays 0 when the query returns no cursor.
					counts = cursor.getInt(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return counts;
		}

		public boolean isUserInGroup(String userId, String groupId)
		{
			boolean value = false;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				cursor = resolver.query( ExtendMenuTable.CONTENT_URI, null, "SELECT _id FROM TTT_USER_GROUP WHERE user_id=? AND group_id=?", new String[] {userId, groupId}, null);
				if (cursor != null && cursor.moveToFirst()) {
					value = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return value;
		}

		public boolean hasMessage(String msgId)
		{
			boolean value = false;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				cursor = resolver.query( Group.GROUP_URI, null, "SELECT msg_id FROM TTT_CHATT WHERE msg_id=?", new String[] {msgId}, null);
				if (cursor != null && cursor.moveToFirst()) {
					value = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return value;
		}

		public boolean hasFeed(String feedId)
		{
			boolean value = false;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				cursor = resolver.query( Feed.FEED_URI, null, "SELECT _id FROM TTT_FEED WHERE feed_id=?", new String[] {feedId}, null);
				if (cursor != null && cursor.moveToFirst()) {
					value = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return value;
		}

		public boolean hasFeedComment(String feedId, String commId)
		{
			boolean value = false;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				// Both ids must match, so the same comment id under another feed is not found.
				cursor = resolver.query( Feed.FEED_URI, null, "SELECT _id FROM TTT_FEED_COMMENT WHERE comment_id=? AND feed_id=?", new String[] {commId, feedId}, null);
				if (cursor != null && cursor.moveToFirst()) {
					value = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return value;
		}

		public boolean hasPushId(String msgId)
		{
			boolean value = false;
			Cursor cursor = null;

			try {
				ContentResolver resolver = this.context.getContentResolver();
				// True when a notification with this push id is already stored.
				cursor = resolver.query( ChatMessage.CHATT_URI, null, "SELECT push_id FROM TTT_NOTIFICATION WHERE push_id=?", new String[] {msgId}, null);
				if (cursor != null && cursor.moveToFirst()) {
					value = true;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return value;
		}

		public ChatMessage getOldestChatt(String topicId)
		{
			ChatMessage message = null;
			Cursor cursor = null;
			try {
				String columns =
						" _id" +
						", topic" +
						", msg_id" +
						", sender_id" +
						", msg_type" +
						", content_type" +
						", content" +
						", msg_time" +
						", msg_state" +
						", count" +
						", msg_read";

				ContentResolver resolver = this.context.getContentResolver();
				String sql = "SELECT" +
						columns +
						" FROM TTT_CHATT" +
						" WHERE" +
						" topic=?" +
						" AND msg_type=?" +
						"ORDER BY msg_time ASC LIMIT 1";
				// Considers only messages of type 1 and returns the one with the smallest
				// msg_time, or null if the topic has none.
				cursor = resolver.query(ChatMessage.CHATT_URI, null, sql, new String[] {topicId, intToString(1)}, null);
				if (cursor != null) {
					if( cursor.moveToFirst()) {
						message = fromCursor(cursor, ChatMessage.class);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return message;
		}

		public ArrayList<Long> searchChattIds(String topic, String searchText)
		{
			ArrayList<Long> ids = new ArrayList<Long>();
			Cursor cursor = null;
			try {
				ContentResolver resolver = this.context.getContentResolver();
				String type = String.valueOf(1);
				String sql = "SELECT _id FROM TTT_CHATT WHERE topic=? AND content_type=? AND msg_state=? AND content like ? ORDER BY msg_time DESC";
				// Row ids are returned newest first. The list is empty, never null, when nothing
				// matches.
				cursor = resolver.query( ChatMessage.CHATT_URI, null, sql, new String[] { topic, type, intToString(1), "%" + searchText + "%" }, null);
				while (cursor.moveToNext()) {
					long rowId = cursor.getLong(0);
					ids.add(rowId);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return ids;
		}

		public ArrayList<ContactInfo> getChattReaders(String topic, String msgId)
		{
			Cursor cursor = null;
			ArrayList<ContactInfo> infos = null;
			try {
				// Created before the query, so callers get an empty list rather than null when
				// there are no readers.
				infos = new ArrayList<ContactInfo>();
				ContentResolver resolver = this.context.getContentResolver();
				String sql = "SELECT" +
						" _id" +
						", user_id" +
						", user_name" +
						", cell_phone" +
						", email" +
						", dept_name" +
						", thumb_url" +
						", image_url" +
						", open_cell_phone" +
						", chatt_allow" +
						", app_install" +
						", user_state" +
						", user_sort" +
						", user_name_real" +
						" FROM TTT_USER" +
						" WHERE user_id IN ( SELECT reader_id FROM TTT_CHATT_READER WHERE topic=? AND msg_id=? ) ORDER BY user_sort ASC, user_name ASC";
				cursor = resolver.query(ContactInfo.CONTENT_URI, null, sql, new String[] { topic, msgId }, null);
				while (cursor.moveToNext()) {
					ContactInfo user = fromCursor(cursor, ContactInfo.class);
					infos.add(user);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}

			return infos;
		}
    }

	public static final class TextChatt extends ChatMessage
	{
	    public String contentText;
	    public CharSequence styledText;

	    @Override
	    public void setContentText(String text)
	    {
	        contentText = text;
	    }

	    @Override
        public String getContent()
        {
            return contentText;
        }

        @Override
        public String getPreview()
        {
            return contentText;
        }

        @Override
        public String getDisplayText()
        {
            return contentText;
        }
	}

	/**
	 * Receives the count of trailing unread messages and the row id of the first of them, or -1.
	 */
	public interface IntLongListener
	{
	    void onResult(int count, long id);
	}
    /**
     * One menu entry parsed from JSON. The chat text accessors below return null and
     * setContentText ignores its input, so a menu item never yields text of its own.
     */
    public static class MenuItem extends ChatMessage {
        public String menuName;
        public int menuType;
        public String message;
        public JSONArray subMenu;
        public ArrayList<MenuItem> subMenus;

        @Override
        public void setContentText(String text) {
        }

        @Override
        public String getContent() {
            return null;
        }

        @Override
        public String getPreview() {
            return null;
        }

        @Override
        public String getDisplayText() {
            return null;
        }

        // Menu type 1 carries a sub menu, menu type 2 a message.
        public MenuItem fromJson(JSONObject jsonObject) {
            try {
                // optString and optInt do not throw on a missing key: a missing name becomes an
                // empty string and a missing type becomes 0.
                this.menuName = jsonObject.optString("menuName");
                this.menuType = jsonObject.optInt("menuType");
                // Any type other than 1 or 2, including a missing one, leaves both subMenu and
                // message as they were. A reused instance keeps its earlier values.
                if (this.menuType == 1) {
                    this.subMenu = jsonObject.optJSONArray("subMenu");
                } else if (this.menuType == 2) {
                    this.message = jsonObject.optString("message");
                }
                // Returns this instead of a new object, so the caller's instance is filled in
                // place. subMenus is not populated here.
                return this;
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }
    }

	public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd");
	
	public interface BooleanListener {
		void onResult(boolean result);
	}

	public static class OrganizationMember
	{
		public String deptCode		= null;
		public String deptName		= null;
		public String gubun			= null;
		public String userDeptName	= null;
		public boolean appInstalled	= false;
		public String custId		= null;

		public OrganizationMember parse(JSONObject objData)
		{
			deptCode = objData.optString("deptCode");
			deptName = objData.optString("deptName");
			gubun = objData.optString("gubun");
			userDeptName = objData.optString("userDeptName");

			objData.optInt("childDeptCnt");
			objData.optInt("childCnt");
			objData.optInt("mbrCnt");

			custId = objData.optString("custId");
			int appInstallYn = objData.optInt("appInstallYn", 0);
			// Only the value 1 counts as installed. A missing key reads as 0 and so as not
			// installed.
			appInstalled = (appInstallYn == 1) ? true : false;
			String chattRoomId = objData.optString("chattRoomId");
			gubun = objData.optString("gubun");

			return this;
		}
	}

	/********************************************************************************
	 * Extend Menu Table class
	 ********************************************************************************/
	public static class ExtendMenu extends TTTalkContent implements Parcelable, Comparator<ExtendMenu> {

		public static final Parcelable.Creator<ExtendMenu> CREATOR
		= new Parcelable.Creator<ExtendMenu>() {
			public ExtendMenu createFromParcel(Parcel in) {
				return new ExtendMenu(in);
			}

			public ExtendMenu[] newArray(int size) {
				return new ExtendMenu[size];
			}
		};

		public static final Uri CONTENT_URI = Uri.parse(baseUri + "/extendMenu");
		public static final Uri CODE_FIELD_URI = Uri.parse(baseUri + "/extendMenuCodeField");

		/**
		 * The code becomes one encoded path segment under CODE_FIELD_URI.
		 */
		public static Uri buildCodeUri(String code) {
			return CODE_FIELD_URI.buildUpon().appendPath(code).build();
		}
		
		/**
		 * For id 5 this gives CONTENT_URI followed by "/5".
		 */
		public static Uri buildIdUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

		public String menuCode;
		public String menuName;
		public String linkText;
		public String linkType;
		public String downloadUrl;
		public int menuType;
		public int menuOrder;

		public String menuLabel;
		public String menuNote;

		public ExtendMenu() {
			uri = CONTENT_URI;
			menuOrder = 0;
		}

		/**
		 * Reads mirror writeToParcel field for field. rowId, menuLabel and menuNote are not
		 * parcelled, so an unparcelled menu has rowId -1 and null label and note.
		 */
		public ExtendMenu(Parcel in) {
			this();
			menuCode = in.readString();
			menuName = in.readString();
			linkText = in.readString();
			linkType = in.readString();
			downloadUrl = in.readString();
			menuType = in.readInt();
			menuOrder = in.readInt();
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(menuCode);
			out.writeString(menuName);
			out.writeString(linkText);
			out.writeString(linkType);
			out.writeString(downloadUrl);
			out.writeInt(menuType);
			out.writeInt(menuOrder);
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Sorts ascending by menuOrder. For orders 3 and 1, the result is 2, so the second menu
		 * comes first.
		 */
		@Override
		public int compare(ExtendMenu lhs, ExtendMenu rhs) {
			return lhs.menuOrder - rhs.menuOrder;
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("menu_code", this.menuCode);
			values.put("menu_name", this.menuName);
			values.put("link_text", this.linkText);
			values.put("link_type", this.linkType);
			values.put("download_url", this.downloadUrl);
			values.put("menu_type", this.menuType);
			values.put("extend_menu_order", this.menuOrder);
			return values;
		}

		/**
		 * Two nulls are equal, and null against non-null is not.
		 */
		public boolean equalsNullable(String lhs, String rhs) {
			return (lhs == null && rhs == null)
					|| (lhs != null && rhs != null && lhs.equals(rhs));
		}

		/**
		 * Compares the text fields only, with null equal to null. menuType and menuOrder are
		 * ignored, so a reorder alone still counts as the same menu.
		 */
		public boolean isSameMenu(ExtendMenu m2) {
			return equalsNullable(menuCode, m2.menuCode) &&
					equalsNullable(menuName, m2.menuName) &&
					equalsNullable(linkText, m2.linkText) &&
					equalsNullable(linkType, m2.linkType) &&
					equalsNullable(menuNote, m2.menuNote) &&
					equalsNullable(downloadUrl, m2.downloadUrl);
		}
		
		/**
		 * Cursor columns: _id, code, name, link text, link type, download URL, type, order.
		 */
		@Override
		public ExtendMenu load(Cursor cursor) {
			this.rowId = cursor.getLong(0);
			this.menuCode = cursor.getString(1);
			this.menuName = cursor.getString(2);
			this.linkText = cursor.getString(3);
			this.linkType = cursor.getString(4);
			this.downloadUrl = cursor.getString(5);
			this.menuType = cursor.getInt(6);
			this.menuOrder = cursor.getInt(7);
			return this;
		}
		
		@Override public String toString() {
			return "mMenuName = " + menuName + ", mLinkText = " + linkText + ", mOrder = " + menuOrder + ", mMenuCode = " + menuCode;
		}
	}

	public static class Organization
	{
		public String[] items = null;

		public Organization parse(JSONObject orgObj)
		{
			String custId = orgObj.optString("custId");
			String gubun = orgObj.optString("gubun");
			String deptCode = orgObj.optString("deptCode");
			String deptName = orgObj.optString("deptName");
			int mbrCnt = orgObj.optInt("mbrCnt");

			String nodeNamePath = orgObj.optString("nodeNamePath");
			// The separator is the literal three-character sequence "|_|", with each '|' escaped
			// for the regex. "A|_|B|_|C" gives {"A", "B", "C"}. A missing key gives "", which
			// splits to a one-element array holding "", never an empty array.
			items = nodeNamePath.split("\\|_\\|");

			return this;
		}
	}

	public static class MinorCodeInfo
	{
		public int minorCode	= 0;
		public String minorName	= null;

		public MinorCodeInfo parseJson(JSONObject objData)
		{
			try {
				// A missing or non-numeric minorCode gives 0.
				this.minorCode = objData.optInt("minorCode", 0);
				this.minorName = objData.optString("minorName");
			} catch(Exception e) {
				Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
				return null;
			}

			return this;
		}
	}

	public static class BotInfo
	{
		public int botId		= 0;
		public String botName	= null;
		public String thumbUrl	= null;
		public int botSeq		= 0;

		public BotInfo fromJson(JSONObject objData)
		{
			this.botId = objData.optInt("botId", 0);
			// Passing null as the fallback makes a missing key give null, unlike the one-argument
			// optString, which gives "".
			this.botName = objData.optString("botName", null);
			this.thumbUrl = objData.optString("thumbUrl", null);
			this.botSeq = objData.optInt("botSeq", 0);

			return this;
		}
	}

	/**
	 * Implements Comparator on the element type itself, so any instance can be passed as the
	 * comparator for a list of members.
	 */
	public static class MemberInfo implements Comparator<MemberInfo>
	{
		public String userName		= null;
		public String userId		= null;
		public String deptName		= null;
		public String state			= null;
		public int leaderType;
		public int mbrStatus;
		public String userNameReal	= null;
		public String thumbUrl		= null;
		public String userSortSeq	= null;

		/**
		 * Fields absent from the object keep their previous values, so reusing an instance can
		 * leave data from an earlier read.
		 */
		public MemberInfo readFrom(JsonReader reader) throws IOException
		{
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("userId") && isJsonNotNull(reader)) {
					this.userId = reader.nextString();
					continue;
				} else if (name.equals("grpId") && isJsonNotNull(reader)) {
					// The value is read and then dropped. It still has to be consumed here because
					// the continue skips the skipValue below.
					String groupId = reader.nextString();
					continue;
				} else if (name.equals("leaderType") && isJsonNotNull(reader)) {
					// nextString also returns JSON numbers as text, so 3 and "3" both parse.
					// Non-numeric text throws NumberFormatException out of readFrom.
					this.leaderType = Integer.valueOf(reader.nextString());
					continue;
				} else if (name.equals("deptName") && isJsonNotNull(reader)) {
					this.deptName = reader.nextString();
					continue;
				} else if (name.equals("mbrStatus") && isJsonNotNull(reader)) {
					this.mbrStatus = Integer.valueOf(reader.nextString());
					continue;
				} else if (name.equals("state") && isJsonNotNull(reader)) {
					this.state = reader.nextString();
					continue;
				} else if (name.equals("userName") && isJsonNotNull(reader)) {
					this.userName = reader.nextString();
					continue;
				} else if (name.equals("userNameReal") && isJsonNotNull(reader)) {
					this.userNameReal = reader.nextString();
					continue;
				} else if (name.equals("imageUrl") && isJsonNotNull(reader)) {
					String imageUrl = reader.nextString();
					continue;
				} else if (name.equals("thumbUrl") && isJsonNotNull(reader)) {
					this.thumbUrl = reader.nextString();
					continue;
				} else if (name.equals("userSortSeq") && isJsonNotNull(reader)) {
					this.userSortSeq = reader.nextString();
					continue;
				}
				// Reached when the name is not recognised or its condition fails. skipValue
				// consumes the pending value so the next nextName call lands on a name and not on
				// a value.
				reader.skipValue();
			}
			reader.endObject();
			return this;
		}

		@Override
		public int compare(MemberInfo memberA, MemberInfo memberB)
		{
			// A member with a null userSortSeq or userName compares equal to every other member,
			// so where it lands in a sort depends on the order the sort visits elements.
			if (memberA.userSortSeq == null || memberA.userName == null ||
					memberB.userSortSeq == null || memberB.userName == null) {
				return 0;
			}

			String compA, compB;

			// Sort by sort sequence first, then by user name
			if (memberA.userSortSeq.compareTo(memberB.userSortSeq) == 0) {
				compA = memberA.userName;
				compB = memberB.userName;
			} else {
				compA = memberA.userSortSeq;
				compB = memberB.userSortSeq;
			}

			return compA.compareTo(compB);
		}
	}

	public static class SearchPlace
	{
		public String placeId	= null;
		public String establish	= null;
		public String location	= null;

		public SearchPlace(String placeId, String establish, String location)
		{
			this.placeId = placeId;
			this.establish = establish;
			this.location = location;
		}

		@Override
		public String toString() {
			String sP = ", ";
			return "mPlaceId = " + placeId +
				   sP + "mEstablish = " + establish +
				   sP + "mLocation = " + location;
		}
	}

    public static class Poll extends TTTalkContent implements Parcelable {
        public static final Parcelable.Creator<TTTalkContent.Poll> CREATOR = new Parcelable.Creator<TTTalkContent.Poll>() {
            @Override
            public TTTalkContent.Poll createFromParcel(Parcel source) {
                return new TTTalkContent.Poll(source);
            }

            @Override
            public TTTalkContent.Poll[] newArray(int size) {
                return new TTTalkContent.Poll[size];
            }
        };
        public boolean anonymous;
        public boolean closed;
        public String endDate;
        public long endDatetime;
        public int maxSelections;
        public ArrayList<TTTalkContent.Poll.PollQuestion> options;
        public int pollType;
        public String pollId;
        public String title;
        public String senderId;
        public String startDate;
        public long startDatetime;
        public int state;
        public String subtitle;
        public String content;
        public String senderName;
        public String senderPhoto;
        public boolean isVoted;
        public boolean isMyPoll;
        public boolean shared;
        public int elecCount;
        public int joinCount;

        static {
            Uri.parse(TTTalkContent.baseUri + "/poll");
        }

        public static class ObjectiveQuestion extends TTTalkContent.Poll.PollQuestion {
            public ArrayList<TTTalkContent.Poll.PollChoice> choices = new ArrayList<>();
            public boolean multiSelect = false;
            public String choiceTitle;

            /**
             * Option kinds are told apart by getType: 1 pair, 2 text, 3 choice.
             */
            @Override
            public int getType() {
                return 3;
            }

            public boolean isMultiSelect() {
                return this.multiSelect;
            }

            // After a vote the rows keep the title they had while voting.
            public String getResultChoiceTitle() {
                return this.choiceTitle;
            }

            public void addChoice(TTTalkContent.Poll.PollChoice choice) {
                this.choices.add(choice);
            }

            public ArrayList<TTTalkContent.Poll.PollChoice> getChoices() {
                return this.choices;
            }

            /**
             * Returns the first choice with that id, or null; later duplicates are never reached.
             */
            public TTTalkContent.Poll.PollChoice findChoice(int choiceId) {
                for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                    if (choice.id == choiceId) {
                        return choice;
                    }
                }
                return null;
            }

            /**
             * Selecting in multi-select mode marks only the matching choice and returns false when
             * no choice has that id. Selecting in single-select mode sets every choice's flag to
             * whether its id matches, so an unknown id clears them all and still returns true.
             * Deselecting in single-select mode changes nothing.
             */
            public boolean setChoiceSelected(int choiceId, boolean selected) {
                if (selected) {
                    if (isMultiSelect()) {
                        TTTalkContent.Poll.PollChoice choice = findChoice(choiceId);
                        if (choice != null) {
                            choice.selected = true;
                            return true;
                        }
                        return false;
                    }
                    for (TTTalkContent.Poll.PollChoice choice2 : this.choices) {
                        choice2.selected = choice2.id == choiceId;
                    }
                    return true;
                }
                if (isMultiSelect()) {
                    TTTalkContent.Poll.PollChoice choice = findChoice(choiceId);
                    if (choice != null) {
                        choice.selected = false;
                        return false;
                    }
                }
                return true;
            }

            public int countSelected() {
                int count = 0;
                for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                    if (choice.selected) {
                        count++;
                    }
                }
                return count;
            }

            /**
             * In multi-select mode the selected ids are converted by intToString and joined with
             * commas in list order. last is the index of the final selected choice, so no comma
             * trails: three selected choices give two commas. With nothing selected the pair is
             * still returned, holding an empty string. In single-select mode the first selected
             * choice wins, and null means none is selected.
             */
            public Pair<Integer, String> getSelectedAnswer() {
                if (isMultiSelect()) {
                    StringBuffer buff = new StringBuffer();
                    int last = countSelected() - 1;
                    int index = 0;
                    for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                        if (choice.selected) {
                            if (index != last) {
                                buff.append(TTTalkContent.intToString(choice.id));
                                buff.append(",");
                            } else {
                                buff.append(TTTalkContent.intToString(choice.id));
                            }
                            index++;
                        }
                    }
                    return last < 0 ? null : Pair.create(Integer.valueOf(this.itemNo), buff.toString());
                }
                for (TTTalkContent.Poll.PollChoice choice2 : this.choices) {
                    if (choice2.selected) {
                        return Pair.create(Integer.valueOf(this.itemNo), TTTalkContent.intToString(choice2.id));
                    }
                }
                return null;
            }
        }

        public static class PollOption extends TTTalkContent.Poll.PollQuestion {
            public String prompt;
            public String answer;
            public ArrayList<String> texts = new ArrayList<>();

            @Override
            public int getType() {
                return 2;
            }

            public void addText(String text) {
                this.texts.add(text);
            }

            public ArrayList<String> getTexts() {
                return this.texts;
            }
        }

        public static class VsQuestion extends TTTalkContent.Poll.PollQuestion {
            public ArrayList<TTTalkContent.Poll.PollChoice> choices = new ArrayList<>();

            @Override
            public int getType() {
                return 1;
            }

            public void addChoice(TTTalkContent.Poll.PollChoice choice) {
                this.choices.add(choice);
            }

            public TTTalkContent.Poll.PollChoice findChoice(int choiceId) {
                for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                    if (choice.id == choiceId) {
                        return choice;
                    }
                }
                return null;
            }

            /**
             * Throws if no choice has been added; getSecondChoice needs two.
             */
            public TTTalkContent.Poll.PollChoice getFirstChoice() {
                return this.choices.get(0);
            }

            public TTTalkContent.Poll.PollChoice getSecondChoice() {
                return this.choices.get(1);
            }

            // Selects the choice at the given index (0 or other) and clears the other one.
            public void selectChoice(int index) {
                if (index == 0) {
                    TTTalkContent.Poll.PollChoice first = this.choices.get(0);
                    if (first != null && !first.selected) {
                        first.selected = true;
                        TTTalkContent.Poll.PollChoice second = this.choices.get(1);
                        if (second != null) {
                            second.selected = false;
                        }
                    }
                } else {
                    TTTalkContent.Poll.PollChoice second = this.choices.get(1);
                    if (second != null && !second.selected) {
                        second.selected = true;
                        TTTalkContent.Poll.PollChoice first = this.choices.get(0);
                        if (first != null) {
                            first.selected = false;
                        }
                    }
                }
            }

            public Pair<Integer, String> getSelectedAnswer() {
                for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                    if (choice.selected) {
                        return Pair.create(Integer.valueOf(this.itemNo), TTTalkContent.intToString(choice.id));
                    }
                }
                return null;
            }
        }

        public abstract static class PollQuestion {
            public int itemNo;
            public String name = null;
            public String description = null;
            public String imageUrl;

            public abstract int getType();
        }

        public Poll() {
            super();
            new ArrayList<>();
            options = new ArrayList<>();
        }

        /**
         * Poll headers arrive in three payload shapes; sender and list payloads differ only in the
         * key holding the sender, "sender" versus "userId".
         */
        public static TTTalkContent.Poll parseSender(JSONObject j) {
            try {
                TTTalkContent.Poll poll = new TTTalkContent.Poll();
                poll.pollId = j.optString("pollId");
                poll.title = j.optString("pollTitle");
                poll.senderId = j.optString("sender");
                return poll;
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public static TTTalkContent.Poll parseList(JSONObject j) {
            try {
                TTTalkContent.Poll poll = new TTTalkContent.Poll();
                poll.pollId = j.optString("pollId");
                poll.title = j.optString("pollTitle");
                poll.senderId = j.optString("userId");
                return poll;
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public static TTTalkContent.Poll parseAlert(JSONObject j) {
            try {
                TTTalkContent.Poll poll = new TTTalkContent.Poll();
                poll.pollId = j.optString("pollId");
                poll.senderId = j.optString("userId");
                // If "alert" is absent, optJSONObject gives null and this call throws; the catch
                // logs it and the method returns null. Other missing keys become empty strings,
                // because optString without a fallback returns "".
                poll.title = j.optJSONObject("alert").optString("message");
                return poll;
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public ArrayList<TTTalkContent.Poll.PollQuestion> getQuestions() {
            return this.options;
        }

        /**
         * pollId and pollTitle use the same keys the parse methods read.
         */
        public String toJsonString() throws JSONException {
            JSONObject ret = new JSONObject();
            ret.put("pollId", this.pollId);
            ret.put("pollTitle", this.title);
            ret.put("sender", this.senderId);
            return ret.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Poll(Parcel) constructor read for read. options,
            // pollType and state are not written, so a Poll rebuilt from a parcel has an empty
            // option list and zero pollType and state.
            dest.writeString(this.pollId);
            dest.writeString(this.title);
            dest.writeString(this.subtitle);
            dest.writeString(this.senderId);
            dest.writeString(this.startDate);
            dest.writeString(this.endDate);
            dest.writeLong(this.startDatetime);
            dest.writeLong(this.endDatetime);
            dest.writeInt(this.maxSelections);
            // Booleans travel as ints, 1 for true and 0 for false; the reader treats anything but
            // 1 as false.
            dest.writeInt(this.anonymous ? 1 : 0);
            dest.writeInt(this.closed ? 1 : 0);
        }

        public Poll(Parcel in) {
            super();
            new ArrayList<>();
            this.options = new ArrayList<>();
            this.pollId = in.readString();
            this.title = in.readString();
            this.subtitle = in.readString();
            this.senderId = in.readString();
            this.startDate = in.readString();
            this.endDate = in.readString();
            this.startDatetime = in.readLong();
            this.endDatetime = in.readLong();
            this.maxSelections = in.readInt();
            this.anonymous = in.readInt() == 1;
            this.closed = in.readInt() == 1;
        }

        @Override
        public ContentValues toContentValues() {
            return null;
        }

        @Override
        public <T extends TTTalkContent> T load(Cursor c) {
            return null;
        }

        public void addItem(TTTalkContent.Poll.PollQuestion option) {
            this.options.add(option);
        }

        /**
         * Returns the first option with that id, or null when none matches.
         */
        public TTTalkContent.Poll.PollQuestion findOption(int optionId) {
            for (TTTalkContent.Poll.PollQuestion option : this.options) {
                if (option.itemNo == optionId) {
                    return option;
                }
            }
            return null;
        }

        public boolean isEmpty() {
            return this.options.isEmpty();
        }

        public static class PollChoice {
            public int id;
            public String content;
            public String value;
            public boolean selected;
            public int answerCount;
            public int answerRate;
            public String imageUrl;
            public int order;
        }
    }

    public static class Contact extends TTTalkContent implements Parcelable {
        public static final Parcelable.Creator<TTTalkContent.Contact> CREATOR = new Parcelable.Creator<TTTalkContent.Contact>() {
            @Override
            public TTTalkContent.Contact createFromParcel(Parcel source) {
                return null;
            }

            @Override
            public TTTalkContent.Contact[] newArray(int size) {
                return new TTTalkContent.Contact[size];
            }
        };
        public int contactId;
        public String name;
        public String email;
        public String thumbnail;

        public Contact() {
            super();
        }

        public void setContactId(int contactId2) {
            this.contactId = contactId2;
        }

        public void setEmail(String email2) {
            this.email = email2;
        }

        public void setName(String name2) {
            this.name = name2;
        }

        public void setThumbnail(String thumbnail2) {
            this.thumbnail = thumbnail2;
        }

        @Override
        public String toString() {
            return "contactId=" + this.contactId + ",name=" + this.name + ",email=" + this.email + ",thumnail=" + this.thumbnail;
        }

        public String getEmail() {
            return this.email;
        }

        public String getName() {
            return this.name;
        }

        public String getThumbnail() {
            return this.thumbnail;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        @Override
        public TTTalkContent.Notice load(Cursor c) {
            return null;
        }

        @Override
        public ContentValues toContentValues() {
            return null;
        }
    }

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
            UserSettings settings = UserSettings.getInstance(context);
            switch (type) {
                case TYPE_FEED_POST:
                case TYPE_CHANNEL_FEED_POST:
                case TYPE_FEED_SHARE:
                    return (settings.isNotiFeed()) ? true : false;
                case TYPE_FEED_COMMENT_POST:
                    return (settings.isNotiCmnt()) ? true : false;
                case TYPE_USER_CHANGE:
                    return (settings.isNotiProfile()) ? true : false;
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
                        CalendarEvent event = new CalendarEventParser().parse(contentObj);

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
                        CalendarEvent event = new CalendarEventParser().parse(contentObj);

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
                        FeedComment feedComment = resp.parseComment(contentObj);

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
                        if (Logger.enabled)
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
                        FeedComment feedComment = resp.parseComment(jsonObj);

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

		/**
		 * A state-1 lhs sorts ahead of any rhs. Two state-1 entries, or an lhs that is not state
		 * 1, order newest timestamp first.
		 */
		@Override
		public int compare(Notification lhs, Notification rhs) {
			long lt = lhs.timestamp;
			long rt = rhs.timestamp;

			boolean lu = lhs.state == 1;
			boolean ru = rhs.state == 1;

			if (lu && ru) {
				if (rt < lt) {
					return -1;
				} else if (rt > lt) {
					return 1;
				} else {
					return 0;
				}
			} else if (lu) {
				return -1;
			} else if (lt < rt) {
				return 1;
			} else if (lt > rt) {
				return -1;
			} else {
				return 0;
			}
		}

        public static final Uri NOTIFICATION_ID_URI = Uri.parse(TTTalkContent.baseUri + "/notificationIdField");
        public static final Uri NOTIFICATION_URI = Uri.parse(TTTalkContent.baseUri + "/notification");
        public Spanned styledMessage = null;

        /**
         * Builds baseUri/notificationIdField/contentId/idKey. appendPath encodes each segment, so
         * a slash inside an id stays within its segment.
         */
        public static Uri buildIdUri(String contentId2, String idKey2) {
            return NOTIFICATION_ID_URI.buildUpon().appendPath(contentId2).appendPath(idKey2).build();
        }

        /**
         * Every notification starts with this URI, type and state 0, and category 8. create
         * changes only the type among these.
         */
        public Notification() {
            super();
            this.uri = NOTIFICATION_URI;
            this.type = 0;
            this.state = 0;
            this.category = 8;
        }

        private String resolveText() {
            // The name comes from the stored user only when the feature flag is on and the type is
            // neither 2 nor 14. Otherwise, or when senderId has no stored user, nickName is used.
            if (AppConfig.AppFeatures.isShowRealName()) {
                int type2 = this.type;
                if (type2 != 2 && type2 != 14) {
                    TTTalkContent.ContactInfo contact = TTTalkContent.ContentStore.getInstance().getUser(this.senderId);
                    if (contact != null) {
                        return StringFormatter.formatName(contact.userName, contact.realName);
                    }
                }
            }
            return this.nickName;
        }

        public static TTTalkContent.Notification create(String contentId2, int type2, String extra) {
            TTTalkContent.Notification notification = new TTTalkContent.Notification();
            notification.contentId = contentId2;
            notification.type = type2;
            notification.contentJson = extra;
            return notification;
        }

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();

			// contentId is stored as push_id and category as push_state. The deleted, content and
			// extraText fields are not stored.
			values.put("push_id", this.contentId);
			values.put("push_state", this.category);
			values.put("sender_id", this.senderId);
			values.put("type", this.type);
			values.put("id_key", this.idKey);
			values.put("message", this.contentJson);
			values.put("state", this.state);
			values.put("read", this.read ? 1 : 0);
			values.put("create_date", this.timestamp);

			return values;
		}

		/**
		 * Returns null when content is missing or its class does not match the type.
		 */
		public String getSummaryText(Resources resources) {
			if (this.content == null) {
				return null;
			}

			switch (this.type) {
				case 3:
					if (this.content instanceof FeedComment) {
						FeedComment fc = (FeedComment)this.content;
						String text = fc.getRenderedComment().toString();

						// A comment with no text falls back to the photo summary string.
						if (TextUtils.isEmpty(text)) {
							text = resources.getString(R.string.feed_deatil_summary_photo);
						}

						return text;
					}
					break;
				case 4:
					if (this.content instanceof Notice) {
						Notice notice = (Notice)this.content;
						return notice.title;
					}
					break;

				case 5:
					if (this.content instanceof Poll) {
						Poll poll = (Poll)this.content;
						return poll.title;
					}
					break;

				case 1:
				case 2:
				case 15:
					if (this.content instanceof CalendarEvent) {
						CalendarEvent event = (CalendarEvent)this.content;

						// An all-day event with a place shows the place instead of the title.
						if (event.eventAllday && event.hasPlace() && !TextUtils.isEmpty(event.place.address)) {
							return event.place.address;
						}
						return event.title;
					}
					break;
			}

			return null;
		}
    }

    public static class Notice extends TTTalkContent implements Parcelable {
        public static final Parcelable.Creator<TTTalkContent.Notice> CREATOR = new Parcelable.Creator<TTTalkContent.Notice>() {
            @Override
            public TTTalkContent.Notice createFromParcel(Parcel source) {
                return null;
            }

            @Override
            public TTTalkContent.Notice[] newArray(int size) {
                return new TTTalkContent.Notice[size];
            }
        };
        public String noticeId;
        public String message;
        public String sender;
        public String title;
        public boolean pinned;
        public int category;
        public int type;
        public long timestamp;
        public boolean read;
        public int readCount;

        public Notice() {
            super();
        }

        public static TTTalkContent.Notice parseGcm(JSONObject j) {
            try {
                TTTalkContent.Notice notice = new TTTalkContent.Notice();
                notice.noticeId = j.optString("notiMsgId");
                JSONObject alert = j.optJSONObject("alert");
                // A missing "alert" object makes this line throw, which the catch turns into a
                // null result.
                notice.title = alert.optString("message");
                notice.sender = alert.optString("sender");
                return notice;
            } catch (Exception e) {
                Logger.error("MTHINK", "toNotiGcmParse - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public static TTTalkContent.Notice parseMqtt(JSONObject j) {
            try {
                TTTalkContent.Notice notice = new TTTalkContent.Notice();
                notice.noticeId = j.optString("notiMsgId");
                notice.title = j.optString("notiTitle");
                notice.sender = j.optString("sendUserName");
                return notice;
            } catch (Exception e) {
                Logger.error("MTHINK", "toNotiMqttParse - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        /**
         * Key names differ by source: GCM and MQTT payloads use notiMsgId, while restore uses
         * noticeId, matching toJsonString.
         */
        public static TTTalkContent.Notice parseRestore(JSONObject j) {
            try {
                TTTalkContent.Notice notice = new TTTalkContent.Notice();
                notice.noticeId = j.optString("noticeId");
                notice.title = j.optString("noticeTitle");
                notice.sender = j.optString("senderName");
                return notice;
            } catch (Exception e) {
                Logger.error("MTHINK", "toNotiRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public int getType() {
            return this.type;
        }

        public String toJsonString() throws JSONException {
            JSONObject ret = new JSONObject();
            ret.put("noticeId", this.noticeId);
            ret.put("noticeTitle", this.title);
            // senderName is left out when sender is null or empty. parseRestore reads these same
            // keys, and a missing senderName comes back as an empty string.
            if (!TextUtils.isEmpty(this.sender)) {
                ret.put("senderName", this.sender);
            }
            return ret.toString();
        }

        @Override
        public TTTalkContent.Notice load(Cursor c) {
            return null;
        }

        @Override
        public ContentValues toContentValues() {
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    public static class NoticeDetail extends TTTalkContent.Notice {
        public String message2;
        public boolean expanded;
        public boolean html;
        public String senderId;
        public ArrayList<TTTalkContent.NoticeDetail.NoticeFile> items = new ArrayList<>();

        public static class NoticeFile {
            public String id;
            public String label;
            public long timestamp;
            public String url;
            public long fileSize;
        }

        public void addItem(TTTalkContent.NoticeDetail.NoticeFile item) {
            this.items.add(item);
        }

        public boolean hasItems() {
            return !this.items.isEmpty();
        }

        public ArrayList<TTTalkContent.NoticeDetail.NoticeFile> getItems() {
            return this.items;
        }

        /**
         * Here getType reports how many files are attached, not the inherited type field.
         */
        @Override
        public int getType() {
            return this.items.size();
        }
    }

    public static class Draft extends TTTalkContent {
        public static final Uri DRAFT_URI = Uri.parse(TTTalkContent.baseUri + "/draft");
        public String parentKey;
        private String payload;
        public TTTalkContent content;
        // 1 and 2: feed, 3: comment with attachment, 4: message
        public int type;

        public Draft() {
            super();
            this.uri = DRAFT_URI;
            this.type = 0;
        }

        private String buildMessageJson(String message) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("message", message);
            return json.toString();
        }

        /**
         * Keys written here must match the ones load reads for types 1 and 2. Recipients, images,
         * files, place and event are written only when present, so load treats each as optional.
         * feed.recipients must not be null.
         */
        private String buildFeedJson(TTTalkContent.Feed feed) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("message", feed.message);
            if (!feed.recipients.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (TTTalkContent.FeedRecipient r : feed.recipients) {
                    JSONObject rjson = new JSONObject();
                    r.toJson(rjson);
                    jsonArray.put(rjson);
                }
                json.put("recipients", jsonArray);
            }
            if (feed.hasImages()) {
                JSONArray jsonArray2 = new JSONArray();
                for (TTTalkContent.FeedAttachImage image : feed.images) {
                    jsonArray2.put(image.toJson());
                }
                json.put("attachImages", jsonArray2);
            }
            if (feed.hasFiles()) {
                JSONArray jsonArray3 = new JSONArray();
                for (TTTalkContent.FeedAttachFile file : feed.files) {
                    jsonArray3.put(file.toJson());
                }
                json.put("attachFiles", jsonArray3);
            }
            if (feed.hasPlace()) {
                json.put("attachPlace", feed.place.toJson());
            }
            if (feed.hasEventStart()) {
                JSONObject ej = new JSONObject();
                ej.put("eventStart", feed.eventStart);
                ej.put("eventEnd", feed.eventEnd);
                ej.put("eventAllday", feed.eventAllday);
                json.put("event", ej);
            }
            return json.toString();
        }

        private String buildAttachmentJson(String message, TTTalkContent.FeedAttachment attachment) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("message", message);
            if (attachment != null) {
                json.put("attachment", attachment.toJson());
            }
            return json.toString();
        }

        public void setFeedDraft(String parentKey, TTTalkContent.Feed feed) throws JSONException {
            this.type = 1;
            this.parentKey = parentKey;
            this.payload = buildFeedJson(feed);
        }

        public void setAttachmentDraft(String parentKey, String comment, TTTalkContent.FeedAttachment attachment) throws JSONException {
            this.type = 3;
            this.parentKey = parentKey;
            this.payload = buildAttachmentJson(comment, attachment);
        }

        public void setMessageDraft(String sessionId, String message) throws JSONException {
            this.type = 4;
            this.parentKey = sessionId;
            this.payload = buildMessageJson(message);
        }

        public void setDefaultFeedDraft(TTTalkContent.Feed feed) throws JSONException {
            this.type = 2;
            // Every default draft and default post shares this fixed parent key and is told apart
            // only by type, 2 or 1.
            this.parentKey = "feed_draft_key";
            this.payload = buildFeedJson(feed);
        }

        public void setDefaultFeedPost(TTTalkContent.Feed feed) throws JSONException {
            this.type = 1;
            this.parentKey = "feed_draft_key";
            this.payload = buildFeedJson(feed);
        }

        public void setFeedDraftWithKey(String parentKey, TTTalkContent.Feed feed) throws JSONException {
            this.type = 2;
            this.parentKey = parentKey;
            this.payload = buildFeedJson(feed);
        }

        @Override
        public TTTalkContent.Draft load(Cursor c) {
            // Columns are read by position: 0 row id, 1 type, 2 parent key, 3 payload, so the
            // query projection must keep this order. These four fields are set before parsing, so
            // they keep their values even when the payload fails to parse.
            this.rowId = c.getLong(0);
            this.type = c.getInt(1);
            this.parentKey = c.getString(2);
            this.payload = c.getString(3);
            // Any exception while parsing is logged and swallowed here, including a failed cast
            // when an entry decodes to another FeedAttachment kind. content is then left
            // unassigned and this is still returned.
            try {
                JSONObject json = new JSONObject(this.payload);
                switch (this.type) {
                    case 1:
                    case 2: {
                        TTTalkContent.Feed feed = new TTTalkContent.Feed();
                        feed.message = json.optString("message");
                        JSONArray recipients = json.optJSONArray("recipients");
                        if (recipients != null) {
                            for (int i = 0; i < recipients.length(); i++) {
                                TTTalkContent.FeedRecipient r = new TTTalkContent.FeedRecipient().fromJson(recipients.getJSONObject(i));
                                feed.recipients.add(r);
                            }
                        }
                        JSONArray attachImages = json.optJSONArray("attachImages");
                        if (attachImages != null) {
                            for (int i2 = 0; i2 < attachImages.length(); i2++) {
                                TTTalkContent.FeedAttachImage image = (TTTalkContent.FeedAttachImage) TTTalkContent.FeedAttachment.fromJson(attachImages.getJSONObject(i2));
                                // Images for which hasLocalFile() is false are dropped from the
                                // restored draft; files and the place follow the same rule below.
                                if (image.hasLocalFile()) {
                                    feed.images.add(image);
                                }
                            }
                        }
                        JSONArray attachFiles = json.optJSONArray("attachFiles");
                        if (attachFiles != null) {
                            for (int i3 = 0; i3 < attachFiles.length(); i3++) {
                                TTTalkContent.FeedAttachFile file = (TTTalkContent.FeedAttachFile) TTTalkContent.FeedAttachment.fromJson(attachFiles.getJSONObject(i3));
                                if (file.hasLocalFile()) {
                                    feed.files.add(file);
                                }
                            }
                        }
                        JSONObject attachPlace = json.optJSONObject("attachPlace");
                        if (attachPlace != null) {
                            TTTalkContent.FeedAttachPlace place = (TTTalkContent.FeedAttachPlace) TTTalkContent.FeedAttachment.fromJson(attachPlace);
                            if (place.hasLocalFile()) {
                                feed.place = place;
                            }
                        }
                        // Missing event keys default to 0 and false, and the two date fields are
                        // derived from the timestamps.
                        JSONObject event = json.optJSONObject("event");
                        if (event != null) {
                            feed.eventStart = event.optLong("eventStart", 0L);
                            feed.eventEnd = event.optLong("eventEnd", 0L);
                            feed.eventAllday = event.optBoolean("eventAllday", false);
                            feed.eventStartDate = TTTalkContent.toDateInt(feed.eventStart);
                            feed.eventEndDate = TTTalkContent.toDateInt(feed.eventEnd);
                        }
                        this.content = feed;
                        break;
                    }
                    case 3: {
                        TTTalkContent.FeedComment comment = new TTTalkContent.FeedComment();
                        comment.comment = json.optString("message");
                        JSONObject attachment = json.optJSONObject("attachment");
                        if (attachment != null) {
                            // The attachment is read back through FeedAttachImage.restoreFromJson
                            // and stored as attachImage.
                            comment.attachment = (TTTalkContent.FeedAttachImage) new TTTalkContent.FeedAttachImage().restoreFromJson(attachment);
                        }
                        this.content = comment;
                        break;
                    }
                    case 4: {
                        TTTalkContent.TextChatt text = new TTTalkContent.TextChatt();
                        text.contentText = json.optString("message");
                        this.content = text;
                        break;
                    }
                    // Unknown types leave content as it was.
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error("MTHINK", "restore [Draft] - Exception=" + e.getMessage(), e);
            }
            return this;
        }

        @Override
        public ContentValues toContentValues() {
            // These column names, type, parent_key and message, hold what load reads from
            // positions 1 to 3; the payload JSON goes in the message column.
            ContentValues contentValues = new ContentValues();
            contentValues.put("type", Integer.valueOf(this.type));
            contentValues.put("parent_key", this.parentKey);
            contentValues.put("message", this.payload);
            return contentValues;
        }
    }

    protected static final String LOG_TAG = "MTHINK";

	public static class Group extends TTTalkContent implements Comparator<TTTalkContent.Group> {
		public static final Uri GROUP_URI = Uri.parse(baseUri + "/group");
		public static final Uri GROUP_ID_URI = Uri.parse(baseUri + "/groupGroupIdField");

		public static Uri groupUri(String groupId) {
			return GROUP_ID_URI.buildUpon().appendPath(groupId).build();
		}

		public String groupId;
		public String groupName;
		public int groupType;
		public int groupOrder;
		public String groupColor;
		public String thumbUrl;
		public String imageUrl;
		public String chattId;
		public boolean groupChat;
		public int memberCount;
		public boolean leader;
		public boolean changed;
		public int status;
		/** Unread count shown beside the name in the group browser. */
		public int unreadCount;

		public String filter = null;

		public Group() {
			this.uri = GROUP_URI;
		}

		@Override
		public int delete(Context context) {
			// Only a stored group can be deleted; any other throws.
			if (this.isPersisted()) {
				return TTTalkDBProvider.deleteGroup(this);
			} else
				throw new UnsupportedOperationException();
		}

		@Override
		public ContentValues toContentValues() {
			final ContentValues values = new ContentValues();

			values.put("group_id", this.groupId);
			values.put("group_name", this.groupName);
			values.put("group_type", this.groupType);
			values.put("group_order", this.groupOrder);
			values.put("group_color", this.groupColor);
			values.put("thumb_url", this.thumbUrl);
			values.put("image_url", this.imageUrl);
			values.put("group_chat", this.groupChat);
			values.put("member_count", this.memberCount);
			values.put("leaderYn", this.leader);

			return values;
		}

		@Override
		public int update(Context context, ContentValues values) {
			// The row is written first and the cached group invalidated after, so the next cache
			// read sees the new values.
			final int ret = super.update(context, values);

			final ContentStore store = ContentStore.getInstance();
			store.evictGroup(this.groupId);

			return ret;
		}

		@Override
		public int compare(Group lhs, Group rhs) {
			return lhs.groupOrder - rhs.groupOrder;
		}

		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer("toString - Group=");

			buf.append("mId=").append(this.rowId);
			buf.append("mGroupoId=").append(this.groupId).append(", ");
			buf.append("mGroupName=").append(this.groupName).append(", ");
			buf.append("mGroupType=").append(this.groupType).append(", ");
			buf.append("mGroupOrder=").append(this.groupOrder);

			return buf.toString();
		}

		@Override
		public Group load(Cursor cursor) {
			this.uri = GROUP_URI;

			// Column positions are fixed: 0 is the row id, followed by the fields in the order
			// they are written by toContentValues. They must match the provider's column order.
			this.rowId = cursor.getLong(0);
			this.groupId = cursor.getString(1);
			this.groupName = cursor.getString(2);
			this.groupType = cursor.getInt(3);
			this.groupOrder = cursor.getInt(4);
			this.groupColor = cursor.getString(5);
			this.thumbUrl = cursor.getString(6);
			this.imageUrl = cursor.getString(7);
			// Booleans are stored as integers, and only 1 reads as true.
			this.groupChat = cursor.getInt(8) == 1;
			this.memberCount = cursor.getInt(9);
			this.leader = cursor.getInt(10) == 1;

			return this;
		}
	}

	public static final class GroupAlarm extends TTTalkContent {
		public static final Uri ALARM_URI = Uri.parse(baseUri + "/groupAlarm");
		public static final Uri GROUP_ID_URI = Uri.parse(baseUri + "/groupAlarmGroupIdField");

		public String groupId;
		public int notification;
		public String ringtone;

		public GroupAlarm() {
			this.uri = ALARM_URI;
			// 63 sets bits 1, 2, 4, 8, 16 and 32, so isNotify, isBanner, isVibrate and isPopup all
			// start true. For example, 63 & 4 == 4.
			this.notification = 63;
		}

		@Override
		public ContentValues toContentValues() {
			final ContentValues values = new ContentValues();

			values.put("groupId", this.groupId);
			values.put("notification", this.notification);
			values.put("ringtone", this.ringtone);

			return values;
		}

		@Override
		public GroupAlarm load(Cursor cursor) {
			this.uri = ALARM_URI;

			this.rowId = cursor.getLong(0);
			this.groupId = cursor.getString(1);
			this.notification = cursor.getInt(2);
			this.ringtone = cursor.getString(3);

			return this;
		}

		/**
		 * Each flag tests one bit of notification: 1 notify, 4 banner, 8 vibrate, 32 popup.
		 */
		public boolean isNotify() {
			return (this.notification & 1) == 1;
		}

		public boolean isBanner() {
			return (this.notification & 4) == 4;
		}

		public boolean isVibrate() {
			return (this.notification & 8) == 8;
		}

		public boolean isPopup() {
			return (this.notification & 32) == 32;
		}

		public int getNotification() {
			return this.notification;
		}

		public String getRingtone() {
			final String ret;
			if (this.ringtone == null) {
				ret = "default";
			} else {
				ret = this.ringtone;
			}

			return ret;
		}

		/**
		 * Updates both the field and the stored row. A group alarm that has not been stored throws
		 * instead.
		 */
		public void setNotification(int type) {
			if (this.isPersisted()) {
				this.notification = type;

				ContentValues values = new ContentValues();
				values.put("notification", type);
				this.update(TTTalkApplication.appContext, values);
			} else
				throw new UnsupportedOperationException();
		}

		public void setRingtone(String uri) {
			if (this.isPersisted()) {
				// In memory a null argument becomes "", so getRingtone then returns "" rather than
				// "default". The column receives the argument exactly as passed.
				this.ringtone = uri == null ? "" : uri;

				ContentValues values = new ContentValues();
				values.put("ringtone", uri);
				this.update(TTTalkApplication.appContext, values);
			} else
				throw new UnsupportedOperationException();
		}
	}

	public static abstract class ChatMessage extends TTTalkContent implements Comparator<TTTalkContent.ChatMessage> {
		public static final Uri CHATT_URI = Uri.parse(baseUri + "/chatt");
		public static final Uri CHATT_MESSAGE_ID_URI = Uri.parse(baseUri + "/chattMessageIdField");
		public static final Uri CHATT_TOPIC_URI = Uri.parse(baseUri + "/chattTopicField");

		public static Uri messageIdUri(String msgId) {
			return CHATT_MESSAGE_ID_URI.buildUpon().appendPath(msgId).build();
		}

		public static Uri topicUri(String topic) {
			return CHATT_TOPIC_URI.buildUpon().appendPath(topic).build();
		}

		/**
		 * Type 1 and any unknown type both map to TextChatt.
		 */
		public static ChatMessage createByType(int contentType) {
			switch (contentType) {
				case 1:
					return new TTTalkContent.TextChatt();
				case 2:
					return new TTTalkContent.ActionChatt();
				case 3:
					return new TTTalkContent.PhotoChatt();
				case 4:
					return new TTTalkContent.TextMessage();
				default:
					return new TTTalkContent.TextChatt();
			}
		}

		public String topic;
		public String msgId;
		public String senderId;
		public int msgType;
		public int contentType;
		public long msgTime;
		public int msgState;
		public int count;
		public boolean msgRead;
		public String text;
		public String extraInfo;

		public String[] readers;

		public ChatMessage() {
			this.uri = CHATT_URI;

			this.msgState = 0;
			this.msgRead = false;
		}

		/**
		 * Only contentType 1 counts as text.
		 */
		public boolean isNonText() {
			return this.contentType != 1;
		}

		/** A photo, video or file whose upload has not yet succeeded (new, or failed with state 5). */
		public boolean needsUpload() {
			return this instanceof AttachmentContent && (this.msgState == 0 || this.msgState == 5);
		}

		public abstract void setContentText(String content);

		public abstract String getContent() throws JSONException;

		public abstract String getPreview() throws JSONException;

		public abstract String getDisplayText();

		public void onChanged() { // noop
		}

		@Override
		public ChatMessage load(Cursor cursor) {
			this.uri = CHATT_URI;

			this.rowId = cursor.getLong(0);
			this.topic = cursor.getString(1);
			this.msgId = cursor.getString(2);
			this.senderId = cursor.getString(3);
			this.msgType = cursor.getInt(4);
			this.contentType = cursor.getInt(5);
			this.msgTime = cursor.getLong(7);
			this.msgState = cursor.getInt(8);
			this.count = cursor.getInt(9);
			this.msgRead = cursor.getInt(10) == 1;
			// Content is applied last, so an override of setContentText can rely on the other
			// fields already being loaded.
			this.setContentText(cursor.getString(6));

			return this;
		}

		@Override
		public ContentValues toContentValues() {
			// Any failure, including one from getContent, is logged and yields null. Callers must
			// handle a null result.
			try {
				final ContentValues values = new ContentValues();

				values.put("topic", this.topic);
				values.put("msg_id", this.msgId);
				values.put("sender_id", this.senderId);
				values.put("msg_type", this.msgType);
				values.put("content_type", this.contentType);
				values.put("content", this.getContent());
				values.put("msg_time", this.msgTime);
				values.put("msg_state", this.msgState);
				values.put("count", this.count);
				// Stored as 1 or 0, matching the == 1 read in load.
				values.put("msg_read", this.msgRead ? 1 : 0);

				return values;
			} catch (Exception e) {
				Logger.error("MTHINK", "toContentValues - TTTalkContent.Chatt, Exception=" + e.getMessage(), e);
			}

			return null;
		}

		/**
		 * Writes the stored row only and leaves the in-memory content unchanged. Does nothing when
		 * not stored.
		 */
		public void updateContent(String content) {
			if (this.isPersisted()) {
				final ContentValues values = new ContentValues();
				values.put("content", content);
				this.update(TTTalkApplication.appContext, values);
			}
		}

		/**
		 * The field always changes; the row is written only when stored.
		 */
		public void setState(int msgState) {
			this.msgState = msgState;

			if (this.isPersisted()) {
				ContentValues values = new ContentValues();
				values.put("msg_state", msgState);
				this.update(TTTalkApplication.appContext, values);
			}
		}

		/**
		 * Never returns null; an unset list gives an empty array.
		 */
		public String[] getReaders() {
			final String[] ret;

			if (this.readers == null) {
				ret = new String[0];
			} else {
				ret = this.readers;
			}

			return ret;
		}

		/**
		 * With hideReaders set, the argument is ignored and the list is empty. Otherwise the
		 * argument must be non-null.
		 */
		public void setReaders(Set<String> readers) {
			if (AppConfig.hideReaders) {
				this.readers = new String[0];
			} else {
				this.readers = readers.toArray(new String[0]);
			}
		}

		/**
		 * Messages with msgState 1 sort after all others. Two such messages order by msgTime, then
		 * by msgId. Two others order by rowId alone, ignoring msgTime.
		 */
		@Override
		public int compare(ChatMessage lhs, ChatMessage rhs) {
			if (lhs.msgState == 1 && rhs.msgState == 1) { // 양쪽 모두 state 1 인 경우
				// do nothing
			} else if (lhs.msgState == 1 || rhs.msgState == 1) { // 한쪽만 state 1 인 경우
				if (lhs.msgState != 1 && rhs.msgState == 1) {
					return 1;
				} else if (lhs.msgState == 1 && rhs.msgState != 1) {
					return -1;
				}
			} else {
				if (lhs.rowId > rhs.rowId) {
					return 1;
				} else if (lhs.rowId < rhs.rowId) {
					return -1;
				} else {
					return 0;
				}
			}

			if (lhs.msgTime > rhs.msgTime) {
				return 1;
			} else if (lhs.msgTime < rhs.msgTime) {
				return -1;
			} else if (lhs.msgTime == rhs.msgTime) {
				return lhs.msgId.compareTo(rhs.msgId);
			} else {
				return 0;
			}
		}
	}

	public static class MenuChatt extends ChatMessage {
		public ArrayList<MenuChatt> subMenus;
		public String menuName;
		public String message;
		public int menuType;
		public JSONArray subMenuArray;

		/**
		 * menuType 1 keeps the subMenu array and menuType 2 keeps message. Other types keep only
		 * name and type. Returns null if parsing fails.
		 */
		public MenuChatt fromJson(JSONObject object) {
			try {
				this.menuName = object.optString("menuName");
				this.menuType = object.optInt("menuType");
				if (this.menuType == 1) {
					this.subMenuArray = object.optJSONArray("subMenu");
				} else if (this.menuType == 2) {
					this.message = object.optString("message");
				}

				return this;
			} catch (Exception e) {
				Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
				return null;
			}
		}

		@Override
		public void setContentText(String content) {
		}

		@Override
		public String getContent() {
			return null;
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

	public static class GroupMembers extends Group {
		public ChatRoom chatRoom;
		public ArrayList<GroupMember> members;

		public HashSet<String> allowedUserIds = new HashSet<String>();

		/**
		 * chatRoom and members start non-null, so fromJson can fill them directly.
		 */
		public GroupMembers() {
			this.chatRoom = new ChatRoom();
			this.members = new ArrayList<>();
		}

		public void addAllowedUser(String userId) {
			this.allowedUserIds.add(userId);
		}

		/**
		 * Only for a group not yet stored. All inserts go into one applyBatch call: missing
		 * contacts, missing membership rows, then the chat room and the group row.
		 */
		public void insertNew(Context context) throws OperationApplicationException, RemoteException {
			if (!this.isPersisted()) {
				ContentStore store = ContentStore.getInstance();

				final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				for (GroupMember m : this.members) {
					// The existence checks run before the batch is applied. Two entries in members
					// with the same userId therefore both produce inserts.
					if (!store.existsUser(m.userId)) {
						ops.add(
							ContentProviderOperation.newInsert(ContactInfo.CONTENT_URI)
								.withValues(m.toContentValues())
								.build()
						);
					}

					if (!store.isUserInGroup(m.userId, this.groupId)) {
						ContentValues values = new ContentValues();
						values.put("group_id", this.groupId);
						values.put("user_id", m.userId);
						values.put("state", m.memberStatus);
						values.put("member", m.leaderType);

						ops.add(
							ContentProviderOperation.newInsert(ExtendMenuTable.CONTENT_URI)
								.withValues(values)
								.build()
						);
					}
				}

				ops.add(
					ContentProviderOperation.newInsert(ChatRoom.CHAT_ROOM_URI)
						.withValues(chatRoom.toContentValues())
						.build()
				);

				ops.add(
					ContentProviderOperation.newInsert(Group.GROUP_URI)
						.withValues(this.toContentValues())
						.build()
				);

				context
					.getContentResolver()
					.applyBatch(baseUri.getAuthority(), ops);
			} else {
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * Same member handling as insertNew, but the group row is updated through its groupId path
		 * and no chat room row is written.
		 */
		public void updateExisting(Context context) throws OperationApplicationException, RemoteException {
			if (this.isPersisted()) {
				ContentStore store = ContentStore.getInstance();

				final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				for (GroupMember m : this.members) {
					if (!store.existsUser(m.userId)) {
						ops.add(
							ContentProviderOperation.newInsert(ContactInfo.CONTENT_URI)
								.withValues(m.toContentValues())
								.build()
						);
					}

					if (!store.isUserInGroup(m.userId, this.groupId)) {
						ContentValues values = new ContentValues();
						values.put("group_id", this.groupId);
						values.put("user_id", m.userId);
						values.put("state", m.memberStatus);
						values.put("member", m.leaderType);

						ops.add(
							ContentProviderOperation.newInsert(ExtendMenuTable.CONTENT_URI)
								.withValues(values)
								.build()
						);
					}
				}

				ops.add(
					ContentProviderOperation.newUpdate(groupUri(this.groupId))
						.withValues(this.toContentValues())
						.build()
				);

				context
					.getContentResolver()
					.applyBatch(baseUri.getAuthority(), ops);
			} else {
				throw new UnsupportedOperationException();
			}
		}

		@Override
		public int update(Context context, ContentValues values) {
			if (this.isPersisted()) {
				ContentStore store = ContentStore.getInstance();

				// Unlike updateExisting, each member insert here is a separate provider call made
				// before the group update, not one batch.
				for (GroupMember m : this.members) {
					if (!store.existsUser(m.userId)) {
						m.insert(context);
					}

					if (!store.isUserInGroup(m.userId, this.groupId)) {
						ContentValues extValues = new ContentValues();
						extValues.put("group_id", this.groupId);
						extValues.put("user_id", m.userId);
						extValues.put("state", m.memberStatus);
						extValues.put("member", m.leaderType);

						context
							.getContentResolver()
							.insert(ExtendMenuTable.CONTENT_URI, extValues);
					}
				}

				return super.update(context, values);
			} else {
				throw new UnsupportedOperationException();
			}
		}

		/**
		 * Writes a group reply to the store: a group not stored yet is inserted with its chat room
		 * and members, a stored one is updated. changed then tells the caller to refresh the group.
		 */
		public void apply(Context context) throws OperationApplicationException, RemoteException {
			ContentStore store = ContentStore.getInstance();
			Group stored = store.getGroupInfo(this.groupId);
			if (stored == null) {
				insertNew(context);
			} else {
				this.rowId = stored.rowId;
				updateExisting(context);
			}
			store.evictGroup(this.groupId);
			this.changed = true;
		}

		public GroupMembers fromJsonString(String string) throws Exception {
			return this.fromJson(new JSONObject(string));
		}

		/**
		 * This appends to members and does not clear it first. It throws on a missing or empty
		 * chattRoomId, on a missing members array, on a member without a user object, and when no
		 * member is kept.
		 */
		public GroupMembers fromJson(JSONObject root) throws Exception {
			this.groupId = root.optString("grpId");
			this.groupName = root.optString("grpName");
			this.groupType = root.optInt("grpType");
			this.thumbUrl = root.optString("thumbUrl");
			this.imageUrl = root.optString("imageUrl");
			this.groupColor = root.optString("skinColor");

			// A missing grpChatYn or leaderYn counts as 1 (true), and a missing mbrCnt counts as
			// 0.
			this.groupChat = root.optInt("grpChatYn", 1) == 1;
			this.memberCount = root.optInt("mbrCnt", 0);
			this.leader = root.optInt("leaderYn", 1) == 1;

			final String chatRoomId = root.optString("chattRoomId");
			if (!TextUtils.isEmpty(chatRoomId)) {
				final long now = System.currentTimeMillis();

				this.chatRoom.topic = ChatRoom.getTopicPath(chatRoomId);
				// The room's createDate and updateDate both get the same timestamp taken here.
				this.chatRoom.roomType = 10;
				this.chatRoom.createDate = now;
				this.chatRoom.updateDate = now;

				this.chatRoom.setGroup(this);
			} else {
				throw new Exception("Not found chattRoomId !!!");
			}

			final JSONArray memberArray = root.getJSONArray("members");
			for (int i = 0, size = memberArray.length(); i < size; i++) {
				final JSONObject memberObj = memberArray.getJSONObject(i);

				final JSONObject userObject = memberObj.optJSONObject("user");
				if (userObject != null) {
					// An empty allowedUserIds keeps every member. Otherwise only members whose
					// userId is in the set are kept. A user object is still required for every
					// member, kept or not.
					if (this.allowedUserIds.isEmpty()) {
						// take every member
						final GroupMember member = new GroupMember();
						member.groupId = this.groupId;
						member.userId = memberObj.optString("userId");
						member.leaderType = memberObj.optInt("leaderType");
						member.memberStatus = memberObj.optInt("mbrStatus");

						member.userName = userObject.optString("userName");
						member.deptName = userObject.optString("deptName");
						member.cellPhone = userObject.optString("tel");
						member.thumbUrl = userObject.optString("thumbUrl");
						member.imageUrl = userObject.optString("imageUrl");
						member.openCellPhone = userObject.optInt("telOpenYn") == 1;
						member.chattAllowed = userObject.optInt("chattingAllowYn") == 1;
						member.appInstalled = userObject.optInt("appInstallYn") == 1;

						// A missing userSortSeq becomes "999999".
						member.sortKey = userObject.optString("userSortSeq", "999999");

						this.members.add(member);
					} else {
						// take only the allowed members
						final String userId = memberObj.optString("userId");
						if (userId != null) {
							if (this.allowedUserIds.contains(userId)) {
								final GroupMember member = new GroupMember();
								member.groupId = this.groupId;
								member.userId = userId;
								member.leaderType = memberObj.optInt("leaderType");
								member.memberStatus = memberObj.optInt("mbrStatus");

								member.userName = userObject.optString("userName");
								member.deptName = userObject.optString("deptName");
								member.cellPhone = userObject.optString("tel");
								member.thumbUrl = userObject.optString("thumbUrl");
								member.imageUrl = userObject.optString("imageUrl");
								member.openCellPhone = userObject.optInt("telOpenYn") == 1;
								member.chattAllowed = userObject.optInt("chattingAllowYn") == 1;
								member.appInstalled = userObject.optInt("appInstallYn") == 1;

								member.sortKey = userObject.optString("userSortSeq", "999999");

								this.members.add(member);
							}
						}
					}
				} else {
					throw new Exception("Not found User !!!");
				}
			}

			if (this.members.isEmpty()) {
				throw new Exception("member count is zero");
			}

			return this;
		}
	}

	/**
	 * An attachment keeps its position and uploads itself through execute with the room type and
	 * topic.
	 */
	public static abstract class AttachmentContent extends ChatMessage {
		protected int position2;

		public abstract String getLabel();

		public int getPosition() {
			return position2;
		}

		public void setPosition(int position) {
			this.position2 = position;
		}

		public abstract void execute(Context context, int roomType, String roomTopic,
				HttpCallback callback);
	}

	public static final class PhotoChatt extends AttachmentContent {
		public String remoteThumbUrl;
		public String remoteUrl;
		public String fileName;
		public long fileSize;
		public int width;
		public int height;
		public String localThumbPath;
		public String localVideoPath;

		@Override
		public String getContent() throws JSONException {
			// Local paths are written only when set. getPreview writes the same fields without any
			// local path.
			JSONObject jsonData = new JSONObject();
			if (!TextUtils.isEmpty(localThumbPath)) {
				jsonData.put("local_thumb_path", localThumbPath);
			}
			if (!TextUtils.isEmpty(localVideoPath)) {
				jsonData.put("local_video_path", localVideoPath);
			}
			jsonData.put("remote_thumb_url", remoteThumbUrl);
			jsonData.put("remote_path_url", remoteUrl);
			jsonData.put("file_name", fileName);
			jsonData.put("file_size", fileSize);
			jsonData.put("width", width);
			jsonData.put("height", height);
			return jsonData.toString();
		}

		@Override
		public String getPreview() throws JSONException {
			JSONObject jsonData = new JSONObject();
			jsonData.put("remote_thumb_url", remoteThumbUrl);
			jsonData.put("remote_path_url", remoteUrl);
			jsonData.put("file_name", fileName);
			jsonData.put("file_size", fileSize);
			jsonData.put("width", width);
			jsonData.put("height", height);
			return jsonData.toString();
		}

		@Override
		public void setContentText(String text) {
			try {
				JSONObject jsonData = new JSONObject(text);
				fileName = jsonData.optString("file_name");
				fileSize = jsonData.optLong("file_size", 0);
				width = jsonData.optInt("width", 0);
				height = jsonData.optInt("height", 0);
				// Missing local or remote keys leave those fields as they were, while file_name,
				// size and dimensions are always reset, with "" or 0 when absent. A parse failure
				// is logged and changes no field.
				if (jsonData.has("local_thumb_path")) {
					localThumbPath = jsonData.optString("local_thumb_path");
				}
				if (jsonData.has("local_video_path")) {
					localVideoPath = jsonData.optString("local_video_path");
				}
				if (jsonData.has("remote_thumb_url")) {
					remoteThumbUrl = jsonData.optString("remote_thumb_url");
				}
				if (jsonData.has("remote_path_url")) {
					remoteUrl = jsonData.optString("remote_path_url");
				}
			} catch (Exception ex) {
				logging.Logger.error("MTHINK", "setContent - ChattViode Exception=" + ex.getMessage(), ex);
			}
		}

		@Override
		public String getDisplayText() {
			return TTTalkApplication.appContext.getResources().getString(R.string.chatt_zoon_summary_video);
		}

		@Override
		public String getLabel() {
			return localVideoPath;
		}

		@Override
		public void execute(Context context, int roomType, String roomTopic,
				HttpCallback callback) {
			UrlBuilder.uploadVideo(context, roomType, roomTopic, this, callback);
		}

		public boolean hasLocalThumb() {
			if (!TextUtils.isEmpty(localThumbPath)) {
				File localFile = new File(localThumbPath);
				return localFile.exists();
			}
			return false;
		}

		public boolean hasLocalVideo() {
			if (!TextUtils.isEmpty(localVideoPath)) {
				File localFile = FileLoader.getFile(localVideoPath);
				return localFile.exists();
			}
			return false;
		}

		public String getThumbUri() {
			// When the local thumbnail file is missing, the remote URL is used and made absolute.
			if (hasLocalThumb()) {
				return localThumbPath.startsWith("file:///") ? localThumbPath : "file:///" + localThumbPath;
			}
			return UrlBuilder.buildUrl(remoteThumbUrl);			
		}

		public String getVideoUri() {
			if (hasLocalVideo()) {
				return localVideoPath.startsWith("file:///") ? localVideoPath : "file:///" + localVideoPath;
			}
			return UrlBuilder.buildUrl(remoteUrl);
		}

		@Override
		public void onChanged() {
			if (!TextUtils.isEmpty(localThumbPath)) {
				File file = new File(localThumbPath);
				if (file.exists()) {
					if (logging.Logger.enabled) {
						logging.Logger.debug("MTHINK", "deleteCache - [CHAT] video thumbpath="
								+ localThumbPath);
					}
					// If the file cannot be deleted now, it is marked for deletion when the VM
					// exits.
					if (!file.delete()) {
						file.deleteOnExit();
					}
				}
			}
		}
	}

	public static final class ActionChatt extends AttachmentContent
	implements PhotoViewer.PhotoItem {
		public String remoteThumbUrl;
		public String remoteUrl;
		public String fileName;
		public String localPath;
		public int width;
		public int height;

		@Override
		public String getContent() throws JSONException {
			JSONObject jsonData = new JSONObject();
			if (!TextUtils.isEmpty(localPath)) {
				jsonData.put("local_cache_path", localPath);
			}
			jsonData.put("remote_thumb_url", remoteThumbUrl);
			jsonData.put("remote_path_url", remoteUrl);
			jsonData.put("file_name", fileName);
			jsonData.put("width", width);
			jsonData.put("height", height);
			return jsonData.toString();
		}

		@Override
		public String getPreview() throws JSONException {
			JSONObject jsonData = new JSONObject();
			jsonData.put("remote_thumb_url", remoteThumbUrl);
			jsonData.put("remote_path_url", remoteUrl);
			jsonData.put("file_name", fileName);
			jsonData.put("width", width);
			jsonData.put("height", height);
			return jsonData.toString();
		}

		@Override
		public void setContentText(String text) {
			try {
				// Parse failures are swallowed here, and every field keeps its old value.
				JSONObject jsonData = new JSONObject(text);
				width = jsonData.optInt("width", 0);
				height = jsonData.optInt("height", 0);
				fileName = jsonData.optString("file_name");
				if (jsonData.has("local_cache_path")) {
					localPath = jsonData.optString("local_cache_path");
				}
				if (jsonData.has("remote_thumb_url")) {
					remoteThumbUrl = jsonData.optString("remote_thumb_url");
				}
				if (jsonData.has("remote_path_url")) {
					remoteUrl = jsonData.optString("remote_path_url");
				}
			} catch (Exception ex) {
			}
		}

		@Override
		public String getDisplayText() {
			return TTTalkApplication.appContext.getResources().getString(R.string.chatt_zoon_summary_photo);
		}

		@Override
		public String getLabel() {
			return localPath;
		}

		@Override
		public void execute(Context context, int roomType, String roomTopic, HttpCallback callback) {
			UrlBuilder.uploadPhoto(context, roomType, roomTopic, this, callback);
		}

		public boolean hasLocalFile() {
			if (!TextUtils.isEmpty(localPath)) {
				File localFile = FileLoader.getFile(localPath);
				return localFile.exists();
			}
			return false;
		}

		@Override
		public String getSenderId() {
			return senderId;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public int getImageHeight() {
			return height;
		}

		@Override
		public String getMessageText() {
			return text;
		}

		@Override
		public int getImageWidth() {
			return width;
		}

		@Override
		public String getImageUri() {
			if (hasLocalFile()) {
				return localPath.startsWith("file:///") ? localPath : "file:///" + localPath;
			}
			return UrlBuilder.buildUrl(remoteUrl);			
		}

		@Override
		public String getExtraInfo() {
			return extraInfo;
		}

		@Override
		public long getMessageTime() {
			return msgTime;
		}

		@Override
		public void onChanged() {
			if (!TextUtils.isEmpty(localPath)) {
				File file = FileLoader.getFile(localPath);
				if (file.exists()) {
					if (logging.Logger.enabled) {
						logging.Logger.debug("MTHINK", "deleteCache - [CHAT] photo path="
								+ localPath);
					}
					// If the delete fails, the file is marked for deletion when the VM exits.
					if (!file.delete()) {
						file.deleteOnExit();
					}
				}
			}
		}
	}

	public static final class TextMessage extends AttachmentContent {
		public String remoteUrl;
		public String fileName;
		public long fileSize;
		public String previewText;
		public String localPath;

		@Override
		public String getContent() throws JSONException {
			JSONObject jsonData = new JSONObject();
			if (!TextUtils.isEmpty("local_file_path")) {
				jsonData.put("local_file_path", localPath);
			}
			jsonData.put("remote_path_url", remoteUrl);
			jsonData.put("file_name", fileName);
			jsonData.put("file_size", fileSize);
			if (!TextUtils.isEmpty(previewText)) {
				jsonData.put("preview_text", previewText);
			}
			return jsonData.toString();
		}

		@Override
		public String getPreview() throws JSONException {
			JSONObject jsonData = new JSONObject();
			jsonData.put("remote_path_url", remoteUrl);
			jsonData.put("file_name", fileName);
			jsonData.put("file_size", fileSize);
			if (!TextUtils.isEmpty(previewText)) {
				jsonData.put("preview_text", previewText);
			}
			return jsonData.toString();
		}

		@Override
		public void setContentText(String text) {
			try {
				JSONObject jsonData = new JSONObject(text);
				fileName = jsonData.optString("file_name");
				fileSize = jsonData.optLong("file_size", 0);
				if (jsonData.has("preview_text")) {
					// A JSON null is skipped, so it is never stored as text and the earlier
					// preview stays.
					if (!jsonData.isNull("preview_text")) {
						previewText = jsonData.optString("preview_text");
					}
				}
				if (jsonData.has("local_file_path")) {
					localPath = jsonData.optString("local_file_path");
				}
				if (jsonData.has("remote_path_url")) {
					remoteUrl = jsonData.optString("remote_path_url");
				}
			} catch (Exception ex) {
				logging.Logger.error("MTHINK", "setContent - ChattFile Exception=" + ex.getMessage(), ex);
			}
		}

		@Override
		public String getDisplayText() {
			if (!TextUtils.isEmpty(previewText)) {
				return previewText;
			}
			return TTTalkApplication.appContext.getResources().getString(R.string.chatt_zoon_summary_file);
		}

		@Override
		public String getLabel() {
			return localPath;
		}

		@Override
		public void execute(Context context, int roomType, String roomTopic,
				HttpCallback callback) {
			UrlBuilder.uploadFile(context, roomType, roomTopic, this, callback);
		}

		public boolean hasLocalFile() {
			if (!TextUtils.isEmpty(localPath)) {
				File localFile = FileLoader.getFile(localPath);
				return localFile.exists();
			}
			return false;
		}

		public String getLocalPathUri() {
			return localPath.startsWith("file:///") ? localPath : "file:///" + localPath;
		}

		public String getRemoteUri() {
			return UrlBuilder.buildUrl(remoteUrl);
		}

		public boolean hasPreview() {
			return !TextUtils.isEmpty(previewText);
		}

		public void setLocalPath(String localPath) throws JSONException {
			this.localPath = localPath;
			// The content column is rewritten only for a stored row; otherwise only the field
			// changes.
			if (isPersisted()) {
				ContentValues values = new ContentValues();
				values.put("content", getContent());
				update(TTTalkApplication.appContext, values);
			}
		}

		@Override
		public void onChanged() {
			// The local file is deleted only when previewText is set; file entries with no preview
			// keep their local copy.
			if (!TextUtils.isEmpty(previewText) && !TextUtils.isEmpty(localPath)) {
				File file = FileLoader.getFile(localPath);
				if (file.exists()) {
					if (logging.Logger.enabled) {
						logging.Logger.debug("MTHINK", "deleteCache - [CHAT] text preview file="
								+ localPath);
					}
					if (!file.delete()) {
						file.deleteOnExit();
					}
				}
			}
		}
	}

	public static final class ChatRoom extends TTTalkContent implements Comparator<ChatRoom> {
		public static final Uri CHAT_ROOM_URI = Uri.parse(baseUri + "/chattRoom");
		public static final Uri TOPIC_FIELD_URI = Uri.parse(baseUri + "/chattRoomTopicField");
		public String topic;
		private Group group;
		public int roomType;
		public long createDate;
		public long updateDate;
		public int memberStatus;
		public String lastSummary;
		public long lastActiveTime;
		private String roomName;
		private ArrayList<ContactInfo> members = new ArrayList();

		@Override
		public int compare(ChatRoom r1, ChatRoom r2) {
			if (r1.roomType == 60) {
				return r2.roomType == 60 ? 0 : 1;
			}
			if (r2.roomType == 60) {
				return -1;
			}
			// A later lastActiveTime sorts first.
			if (r2.lastActiveTime < r1.lastActiveTime) {
				return -1;
			} else if (r2.lastActiveTime > r1.lastActiveTime) {
				return 1;
			} else {
				return 0;
			}
		}

		public ChatRoom() {
			// Rows built by load set this same URI again.
			uri = CHAT_ROOM_URI;
		}

		public void removeMember(ContactInfo user) {
			for (ContactInfo contact : members) {
				if (contact.hasSameUserId(user)) {
					// Only the first matching member is removed. The break right after remove ends
					// the loop before the iterator is used again on the changed list.
					members.remove(contact);
					break;
				}
			}
			updateRoomName(members);
		}

		public void removeMemberByTopic(String topic) {
			for (ContactInfo contact : members) {
				if (topic != null && topic.equals(contact.userId)) {
					members.remove(contact);
					break;
				}
			}
			updateRoomName(members);
		}

		// Builds the room name from the display names of all members except the current user
		private void updateRoomName(ArrayList<ContactInfo> members) {
			StringBuffer name = new StringBuffer();
			int tail = members.size() - 1;
			for (int i = 0; i <= tail; i++) {
				ContactInfo c = members.get(i);
				if (!c.userId.equals(AppConfig.UserSession.getUserId())) {
					name.append(StringFormatter.formatName(c.userName, c.realName));
					if (i != tail) {
						name.append(",");
					}
				}
			}
			roomName = name.toString();
			// A comma is skipped only after the last index, so a name can end with one when the
			// current user is last. For example, members [A, B, me] give "A,B," which is trimmed
			// to "A,B".
			if (!TextUtils.isEmpty(roomName)) {
				if (roomName.endsWith(",")) {
					roomName = roomName.substring(0, roomName.lastIndexOf(","));
				}
			}			
		}

		public boolean containsMember(ContactInfo user) {
			for (ContactInfo contact : members) {
				if (contact.hasSameUserId(user)) {
					return true;
				}
			}
			return false;
		}

		public boolean containsTopic(String code) {
			for (ContactInfo contact : members) {
				if (contact.userId != null && contact.userId.equals(code)) {
					return true;
				}
			}
			return false;
		}

		public Group getGroup() {
			return group;
		}

		public String getRoomName() {
			return roomName;
		}

		public String getDisplayName(Context context) {
			// Type 10 returns roomName even when it is empty; other types fall back to a
			// placeholder string.
			if (roomType != 10 && TextUtils.isEmpty(roomName)) {
				return context.getResources()
						.getString(R.string.chatt_zone_room_empty_name);
			}
			return roomName;
		}

		public boolean isTopic(String code) {
			return topic != null && code != null && topic.equals(code);
		}

		public ArrayList<ContactInfo> getMembers() {
			return members;
		}

		public void sortMembers() {
			Collections.sort(this.members, new  Comparator<ContactInfo>() {

				@Override
				public int compare(ContactInfo lhs,
						ContactInfo rhs) {
					// A null sortKey or userName on either side compares as equal. Otherwise
					// members sort by sortKey, then by userName.
					if ((lhs.sortKey == null || lhs.userName == null)) {
						return 0;
					} else if ((rhs.sortKey == null || rhs.userName == null)) {
						return 0;
					} else if (lhs.sortKey.compareTo(rhs.sortKey) == 0) {
						return lhs.userName.compareTo(rhs.userName);
					} else {
						return lhs.sortKey.compareTo(rhs.sortKey);
					}
				}
			});
		}

		@Override
		public ChatRoom load(Cursor cursor) {
			this.uri = CHAT_ROOM_URI;
			// Columns are read by position: 0 row id, 1 topic, 2 type, 3 members or group id, 4
			// and 5 dates, 6 status, 7 summary, 8 last active time. The query projection must keep
			// this order.
			rowId = cursor.getLong(0);
			topic = cursor.getString(1);
			roomType = cursor.getInt(2);
			createDate = cursor.getLong(4);
			updateDate = cursor.getLong(5);
			memberStatus = cursor.getInt(6);
			lastSummary = cursor.getString(7);
			lastActiveTime = cursor.getLong(8);
			// 4: file, 2: photo, 3: video
			switch (memberStatus) {
			case 4:
				// For kind 4, lastSummary holds TextMessage JSON content; its preview text is
				// shown with newlines turned into spaces, so the summary stays on one line.
				TextMessage c = new TextMessage();
				c.setContentText(lastSummary);
				if (c.hasPreview()) {
					lastSummary = c.previewText.replaceAll("\\n", " ");
				} else {
					lastSummary = TTTalkApplication.appContext
							.getResources()
							.getString(R.string.chatt_zoon_summary_file);
				}
				break;
			case 2:
				lastSummary = TTTalkApplication.appContext
					.getResources()
					.getString(R.string.chatt_zoon_summary_photo);
				break;
			case 3:
				lastSummary = TTTalkApplication.appContext
					.getResources()
					.getString(R.string.chatt_zoon_summary_video);
				break;
			}
			ArrayList<ContactInfo> members;
			ContactInfo member;
			ContentStore store = ContentStore.getInstance();
			// For type 10, column 3 holds a group id rather than member ids. The room gets its
			// name from that group, and an empty id makes load return null.
			if (roomType == 10) {
				String groupId = cursor.getString(3);
				if (TextUtils.isEmpty(groupId)) {
					logging.Logger.warn("MTHINK",
							"[ChattRoom] resoter - empty groupId");
					return null;
				}
				setGroup(store.getGroupInfo(groupId));
			} else {
				// Column 3 holds comma-separated user ids. An empty value leaves members as they
				// were and still returns this room.
				String memberStr = cursor.getString(3);
				if (TextUtils.isEmpty(memberStr)) {
					logging.Logger.warn("MTHINK",
							"[ChattRoom] resoter - empty membrs");
				} else {
					members = new ArrayList();
					String contacts[] = memberStr.split(",");
					int s = contacts.length;
					// Ids the store cannot resolve are dropped, so getMemberCount can be lower
					// than the number of stored ids.
					for (int i = 0; i < s; i++) {
						String userId = contacts[i];
						if ((member = store.getUser(userId)) != null) {
							members.add(member);
						}
					}
					setMembers(members);
				}
			}
			return this;
		}

		public void setGroup(Group group) {
			this.group = group;
			// A null group leaves roomName unchanged.
			if (group != null) {
				roomName = group.groupName;
			}
		}

		public void setRoomName(String roomName) {
			this.roomName = roomName;
		}

		public int getMemberCount() {
			return members.size();
		}

		public String getMemberIds() {
			return joinMemberIds(members);
		}

		/**
		 * Ids are joined in list order, so u1 and u2 give "u1,u2"; an empty list gives "". load
		 * splits this same format.
		 */
		private String joinMemberIds(ArrayList<ContactInfo> members) {
			StringBuffer membersText = new StringBuffer();
			int tail = members.size() - 1;
			for (int i = 0; i < members.size(); i++) {
				membersText.append(((members.get(i)).userId));
				if (i != tail) {
					membersText.append(",");
				}
			}
			return membersText.toString();
		}

		/**
		 * Throws if the room has no row yet. Only type 30 can change members; other types return 0
		 * and write nothing. The whole member list is written back, and the result is the count of
		 * rows updated.
		 */
		public int addMembers(Context context, ArrayList<ContactInfo> members) {
			if (!isPersisted()) {
				throw new UnsupportedOperationException();
			}
			if (roomType != 30) {
				return 0;
			}
			for (ContactInfo user : members) {
				if (!containsMember(user)) {
					if (logging.Logger.enabled || logging.Logger.traceEnabled) {
						logging.Logger.log("TTT_CHATT_ROOM",
								"updateAddMember ChattRoom - mTopic=" + topic + ", user="
										+ user.userName);
					}					
					addMember(user);
				}
			}
			ContentValues values = new ContentValues();
			values.put("members", joinMemberIds(this.members));
			return context.getContentResolver().update(getItemUri(), values, null, null);
		}

		/**
		 * Same rules as addMembers. An unknown user returns 0 without a write.
		 */
		public int deleteMember(Context context, ContactInfo user) {
			if (!isPersisted()) {
				throw new UnsupportedOperationException();
			}
			if (roomType != 30) {
				return 0;
			}			
			if (containsMember(user)) {
				if (logging.Logger.enabled || logging.Logger.traceEnabled) {
					logging.Logger.log("TTT_CHATT_ROOM",
							"updateDelMember ChattRoom - mTopic=" + topic + ", user="
									+ user.userName);
				}				
				removeMember(user);
				ContentValues values = new ContentValues();
				values.put("members", joinMemberIds(this.members));
				return context.getContentResolver().update(getItemUri(), values, null, null);
			}
			return 0;
		}

		public int setRoomType(Context context, int roomType) {
			if (!isPersisted()) {
				throw new UnsupportedOperationException();
			}
			// The field changes before the write, so it keeps the new type even when no row is
			// updated.
			this.roomType = roomType;
			if (logging.Logger.enabled || logging.Logger.traceEnabled) {
				logging.Logger.log("TTT_CHATT_ROOM",
						"updateRoomType ChattRoom - mTopic=" + topic + ", roomType="
								+ roomType);
			}
			ContentValues values = new ContentValues();
			values.put("type", Integer.valueOf(roomType));
			return context.getContentResolver().update(getItemUri(), values, null, null);
		}

		@Override
		public Uri insert(Context context) {
			if (logging.Logger.enabled || logging.Logger.traceEnabled) {
				logging.Logger.log("TTT_CHATT_ROOM", "save ChattRoom - mTopic=" + topic);
			}
			return super.insert(context);
		}

		@Override
		public ContentValues toContentValues() {
			try {
				ContentValues values = new ContentValues();
				values.put("topic", topic);
				values.put("type", roomType);
				values.put("create_date", createDate);
				values.put("update_date", updateDate);
				// This mirrors load: type 10 stores the group id in the members column. Any
				// exception while building, such as having no group, makes this return null.
				if (roomType == 10) {
					values.put("members", group.groupId);
				} else {
					values.put("members", joinMemberIds(members));
				}
				return values;
			} catch (Exception ex) {
				logging.Logger.error("MTHINK",
						"toContentValues - TTTalkContent.ChattRoom, Exception="
								+ ex.getMessage(), ex);
				return null;
			}
		} 

		@Override
		public String toString() {
			StringBuffer text = new StringBuffer("toString - ChattRoom=");
			text.append("mId=" + rowId);
			text.append(", mTopic=" + topic);
			text.append(", mType=" + roomType);
			text.append(", mRoomName=" + roomName);
			text.append(", mMembers=" + members.size());
			text.append(",[");
			for (ContactInfo contact : members) {
				text.append(contact.userName);
				text.append(",");
			}
			text.append("]");
			return text.toString();
		}		

		public static String getTopicPath(String topic) {
			// For topic "abc" this gives "chat/abc".
			return String.format("chat/%s", topic);
		}

		// Appends the topic to the topic-field URI
		public static Uri buildTopicFieldUri(String topic) {
			// appendPath encodes the topic as one segment, so a slash in a topic does not add
			// another segment.
			return TOPIC_FIELD_URI.buildUpon().appendPath(topic).build();
		}

		// Returns the second path segment of a two-segment path
		public static String parseTopicFromUri(String path) {
			// For ".../chattRoomTopicField/abc" the segments are [chattRoomTopicField, abc],
			// giving "abc". Any other segment count gives null.
			List<String> segments = Uri.parse(path).getPathSegments();
			if (segments.size() == 2)
				return segments.get(1);
			return null;
		}
		
		/**
		 * The given list is copied into this room's own list. Sorting happens before the name is
		 * rebuilt, so the room name follows sort order.
		 */
		public void setMembers(ArrayList<ContactInfo> members) {
			this.members.clear();
			this.members.addAll(members);
			sortMembers();
			updateRoomName(this.members);
		}

		public void addMember(ContactInfo member) {
			this.members.add(member);
			sortMembers();
			updateRoomName(this.members);
		}
	}

	/** The body of a reply that carries only a status (ResponseDefault). */
	public static class DefaultContent {
	}

	/** A tag list entry of ChannelListener.onTagsLoaded; no part of the app loads tags yet. */
	public static class Tag {
	}

	// Feed Attach Provider ===========================================================================
	/** base feed attachment class */
    public static abstract class FeedAttachment implements Parcelable {
        public String feedId;
        public String fileId;   // attachment id
        public int fileSeq = 0;
        public String fileName;
        public long fileSize;
        public String localPath;

        public abstract int getContentType();
        public abstract String getDisplayUrl(); // url to display on UI
        protected abstract void writeExtras(JSONObject json) throws org.json.JSONException;
        protected abstract void readExtras(JSONObject json);

        /**
         * This needs both a non-empty path and an existing file, so a stale cached path reads as
         * false.
         */
        public boolean hasLocalFile() {
            if (!TextUtils.isEmpty(localPath)) {
                return FileLoader.getFile(localPath).exists();
            }

            return false;
        }

        public File getLocalFile() {
            if (!TextUtils.isEmpty(localPath)) {
                return FileLoader.getFile(localPath);
            }

            return null;
        }

        /**
         * The base attachment only logs and leaves the file in place. Subclasses that own a cached
         * copy override this to delete it.
         */
        public void deleteLocalFile() {
            if (!TextUtils.isEmpty(localPath)) {
                if (Logger.enabled) {
                    Logger.debug("MTHINK", "delete - [FeedAttachment] not allow detete, type=" + getContentType() + ", mLocalPath=" + localPath);
                }
            }
        }

        // content_type: 10 file, 20 image, 30 video, 50 place
        public static FeedAttachment fromJson(JSONObject json) {
            // A missing or unknown content_type (10 file, 20 image, 30 video, 50 place) reads as 0
            // or another value and returns null, so callers must check for null.
            int type = json.optInt("content_type");
            switch (type) {
                case 50:    return new FeedAttachPlace().restoreFromJson(json);
                case 30:    return new FeedAttachVideo().restoreFromJson(json);
                case 20:    return new FeedAttachImage().restoreFromJson(json);
                case 10:    return new FeedAttachFile().restoreFromJson(json);

                default:
                    return null;
            }
        }

        public FeedAttachment() {

        }

        public org.json.JSONObject toJson() throws org.json.JSONException {
            org.json.JSONObject json = new org.json.JSONObject();
            json.put("content_type", getContentType());
            if (!TextUtils.isEmpty(feedId)) {
                json.put("parent_id", feedId);
            }

            if (!TextUtils.isEmpty(fileId)) {
                json.put("file_id", fileId);
            }
            json.put("file_seq", fileSeq);
            json.put("file_name", fileName);
            json.put("file_size", fileSize);

            writeExtras(json);
            return json;
        }

        /**
         * org.json optString returns "" for a missing key, so feedId and fileId come back as ""
         * rather than null when toJson left them out.
         */
        protected FeedAttachment restoreFromJson(org.json.JSONObject json) {
            feedId = json.optString("parent_id");
            fileId = json.optString("file_id");
            fileSeq = json.optInt("file_seq", 0);
            fileName = json.optString("file_name");
            fileSize = json.optLong("file_size", 0);

            readExtras(json);
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Subclasses write their fields after these and read them back in the same order in their
         * Parcel constructors. Reordering any write without its matching read corrupts every later
         * field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(feedId);
            dest.writeString(fileId);
            dest.writeInt(fileSeq);
            dest.writeString(fileName);
            dest.writeLong(fileSize);
            dest.writeString(localPath);
        }

        public FeedAttachment(Parcel src) {
            feedId = src.readString();
            fileId = src.readString();
            fileSeq = src.readInt();
            fileName = src.readString();
            fileSize = src.readLong();
            localPath = src.readString();
        }
    }

    // đính kèm UPLOAD
    public static abstract class FeedAttachUpload extends FeedAttachment {
        public FeedAttachUpload() {

        }

        public FeedAttachUpload(Parcel src) {
            super(src);
        }

    }

    //đính kèm tệp tin.
    public static class FeedAttachFile extends FeedAttachUpload {
        public static final Parcelable.Creator<FeedAttachFile> CREATOR = new Parcelable.Creator<FeedAttachFile>() {
            @Override
            public FeedAttachFile createFromParcel(Parcel in) {
                return new FeedAttachFile(in);
            }

            @Override
            public FeedAttachFile[] newArray(int size) {
                return new FeedAttachFile[size];
            }
        };

        public FeedAttachFile() {

        }

        @Override
        public String getDisplayUrl() {
            if (hasLocalFile()) {
                return localPath.startsWith("file:///") ? localPath : "file:///" + localPath;
            }
            
            return UrlBuilder.buildUrl(remoteFileUrl);
        }

        @Override
        protected void writeExtras(org.json.JSONObject json) throws org.json.JSONException {
            if (!TextUtils.isEmpty("local_cache_path")) {
                json.put("local_cache_path", localPath);
            }

            json.put("remote_file_url", remoteFileUrl);
        }

        @Override
        protected void readExtras(org.json.JSONObject json) {
            if (json.has("local_cache_path")) {
                localPath = json.optString("local_cache_path");
            }

            if (json.has("remote_file_url")) {
                remoteFileUrl = json.optString("remote_file_url");
            }
        }

        @Override
        public int getContentType() {
            return 10;
        }

        public String remoteFileUrl;
        /**
         * Written after the base fields, and read back at the same position.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(remoteFileUrl);
        }

        public FeedAttachFile(Parcel src) {
            super(src);
            remoteFileUrl = src.readString();
        }
    }

    // đính kèm ảnh
    public static class FeedAttachImage extends FeedAttachUpload implements ImageDisplay.ImageInfo {
        public static final Parcelable.Creator<FeedAttachImage> CREATOR = new Parcelable.Creator<FeedAttachImage>() {
            @Override
            public FeedAttachImage createFromParcel(Parcel in) {
                return new FeedAttachImage(in);
            }

            @Override
            public FeedAttachImage[] newArray(int size) {
                return new FeedAttachImage[size];
            }
        };

        public int width;
        public int height;
        public String thumbUrl;
        public String remotePathUrl;

        public String sourceName;
        public String altText;
        public String caption;
        public long lastModified;

        public FeedAttachImage() {
        }

        @Override
        public String getSourceName() { return sourceName; }
        @Override
        public long getLastModified() { return lastModified; }
        @Override
        public String getAltText() { return altText; }
        @Override
        public String getCaption() { return caption; }
        @Override
        public int getWidth() { return width; }
        @Override
        public int getHeight() { return height; }
        @Override
        public String getFileName() { return fileName; }

        /**
         * This is the preview source: the local file if it exists, otherwise the remote thumbnail.
         * getDisplayUrl falls back to the full remote path instead.
         */
        public String getDisplayPath() {
            if (hasLocalFile()) {
                return localPath.startsWith("file:///") ? localPath : "file:///" + localPath;
            }
            
            return UrlBuilder.buildUrl(thumbUrl);
        }

        @Override
        public String getDisplayUrl() {
            if (hasLocalFile()) {
                return localPath.startsWith("file:///") ? localPath : "file:///" + localPath;
            }
            
            return UrlBuilder.buildUrl(remotePathUrl);
        }

        @Override
        public void deleteLocalFile() {
            if (!TextUtils.isEmpty(localPath)) {
                File file = FileLoader.getFile(localPath);
                if (file.exists()) {
                    if (Logger.enabled) {
                        Logger.debug("MTHINK", "delete - [FeedAttachImage] mLocalPath=" + localPath);
                    }

                    // If the immediate delete fails, the file is marked for deletion when the VM
                    // exits.
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }
            }
        }

        @Override
        protected void writeExtras(org.json.JSONObject json) throws org.json.JSONException {
            if (!TextUtils.isEmpty(localPath)) {
                json.put("local_cache_path", localPath);
            }

            json.put("remote_thumb_url", thumbUrl);
            json.put("remote_path_url", remotePathUrl);

            json.put("width", width);
            json.put("height", height);
        }

        @Override
        protected void readExtras(org.json.JSONObject json) {
            width = json.optInt("width", 0);
            height = json.optInt("height", 0);
            fileName = json.optString("file_name");

            if (json.has("local_cache_path")) {
                localPath = json.optString("local_cache_path");
            }

            if (json.has("remote_thumb_url")) {
                thumbUrl = json.optString("remote_thumb_url");
            }

            if (json.has("remote_path_url")) {
                remotePathUrl = json.optString("remote_path_url");
            }
        }

        @Override
        public int getContentType() {
            return 20;
        }

        /**
         * The order thumb URL, path URL, width, height must match FeedAttachImage(Parcel).
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(thumbUrl);
            dest.writeString(remotePathUrl);
            dest.writeInt(width);
            dest.writeInt(height);
        }

        public FeedAttachImage(Parcel src) {
            super(src);
            thumbUrl = src.readString();
            remotePathUrl = src.readString();
            width = src.readInt();
            height = src.readInt();
        }
    }

    // đính kèm video
    public static class FeedAttachVideo extends FeedAttachImage {

        public String localThumbPath;

        /**
         * Only the local thumbnail is deleted here; the local video at localPath is left in place.
         * This path is opened directly as a File, not through FileLoader.
         */
        @Override
        public void deleteLocalFile() {
            if (!TextUtils.isEmpty(localThumbPath)) {
                File localFile = new File(localThumbPath);
                if (localFile.exists()) {
                    if (Logger.enabled) {
                        Logger.debug("MTHINK", "delete - [FeedAttachVideo] mLocalThumbFile=" + localThumbPath);
                    }

                    if (!localFile.delete()) {
                        localFile.deleteOnExit();
                    }
                }
            }
        }

        /**
         * The local video path is stored under local_video_path, not local_cache_path, and
         * readExtras must use the same key.
         */
        @Override
        protected void writeExtras(org.json.JSONObject json) throws org.json.JSONException {
            if (!TextUtils.isEmpty(localThumbPath)) {
                json.put("local_thumb_path", localThumbPath);
            }
            if (!TextUtils.isEmpty(localPath)) {
                json.put("local_video_path", localPath);
            }
            
            json.put("remote_thumb_url", thumbUrl);
            json.put("remote_path_url", remotePathUrl);

            json.put("width", width);
            json.put("height", height);
        }

        @Override
        protected void readExtras(org.json.JSONObject json) {
            width = json.optInt("width", 0);
            height = json.optInt("height", 0);

            if (json.has("local_thumb_path")) {
                localThumbPath = json.optString("local_thumb_path");
            }
            if (json.has("local_video_path")) {
                localPath = json.optString("local_video_path");
            }

            if (json.has("remote_thumb_url")) {
                thumbUrl = json.optString("remote_thumb_url");
            }

            if (json.has("remote_path_url")) {
                remotePathUrl = json.optString("remote_path_url");
            }
        }

        @Override
        public int getContentType() {
            return 30;
        }

        /**
         * Unlike the image version, this prefers the local thumbnail over localPath and falls back
         * to the remote thumbnail URL.
         */
        @Override
        public String getDisplayPath() {
            if (hasLocalThumb()) {
                return localThumbPath.startsWith("file:///") ? localThumbPath : "file:///" + localThumbPath;
            }
            
            return UrlBuilder.buildUrl(thumbUrl);
        }

        public boolean hasLocalThumb() {
            if (!TextUtils.isEmpty(localThumbPath)) {
                return new File(localThumbPath).exists();
            }
            return false;
        }
    }

    // đính kèm bản đồ
    public static class FeedAttachPlace extends FeedAttachUpload {
        public static final Parcelable.Creator<FeedAttachPlace> CREATOR = new Parcelable.Creator<FeedAttachPlace>() {
            @Override
            public FeedAttachPlace createFromParcel(Parcel source) {
                return new FeedAttachPlace(source);
            }

            @Override
            public FeedAttachPlace[] newArray(int size) {
                return new FeedAttachPlace[size];
            }
        };

        public double latitude;     
        public double longitude;    
        public String remoteUrl;
        public String address = null;
        public int width;
        public int height;

        public FeedAttachPlace() {}

        @Override
        public String getDisplayUrl() {
            if (hasLocalFile()) {
                return localPath.startsWith("file:///") ? localPath : "file:///" + localPath;
            }
            
            return UrlBuilder.buildUrl(remoteUrl);
        }

        /**
         * A value of exactly 0 on either axis counts as having no coordinates.
         */
        public boolean hasCoordinates() {
            return longitude != 0 && latitude != 0;
        }
        
        @Override
        public int getContentType() {
            return 50;
        }

        @Override
        public void deleteLocalFile() {
            if (!TextUtils.isEmpty(localPath)) {
                File file = FileLoader.getFile(localPath);
                if (file.exists()) {
                    if (Logger.enabled) {
                        Logger.debug("MTHINK", "delete - [FeedAttachPlace] mLocalPath=" + localPath);
                    }

                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }
            }
        }

        @Override
        protected void writeExtras(org.json.JSONObject json) throws org.json.JSONException {
            if (!TextUtils.isEmpty(localPath)) {
                json.put("local_cache_path", localPath);
            }
            json.put("remote_path_url", remoteUrl);

            json.put("width", width);
            json.put("height", height);

            json.put("address", address);
            json.put("latitude", latitude);
            json.put("longitude", longitude);
        }

        @Override
        protected void readExtras(org.json.JSONObject json) {
            width = json.optInt("width", 0);
            height = json.optInt("height", 0);

            if (json.has("local_cache_path")) {
                localPath = json.optString("local_cache_path");
            }
            if (json.has("remote_path_url")) {
                remoteUrl = json.optString("remote_path_url");
            }

            address = json.optString("address");
            // org.json optDouble returns NaN for a missing key, and optString returns "" for a
            // missing address.
            latitude = json.optDouble("latitude");
            longitude = json.optDouble("longitude");
        }

        /**
         * This order must match FeedAttachPlace(Parcel) field for field.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(remoteUrl);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeString(address);
            dest.writeDouble(latitude);
            dest.writeDouble(longitude);
        }

        public FeedAttachPlace(Parcel src) {
            super(src);
            remoteUrl = src.readString();
            width = src.readInt();
            height = src.readInt();

            address = src.readString();
            latitude = src.readDouble();
            longitude = src.readDouble();
        }
    }

    // Feed Comment Provider ===========================================================================
    // bình luận cho các feed
    public static class FeedComment extends TTTalkContent {
        public static final Uri feedCommentUri;
        public static final Uri feedCommentMessageIdUri;

        // feed_comment table:
        public String feedId;
        public String commentId;
        public String senderId;
        public String senderName;
        public String senderDisplayName;
        public String temporary;    // fallback for senderName
        public String thumbUrl;
        public int state;
        public String comment;
        private Spanned renderedComment;  // parsed comment
        public long createDate;
        public long updateDate;

        public int visibility;

        private TTTalkContent.FeedAttachImage attachment;
        public boolean hasAttachment() { return attachment != null; }
        public void setAttachment(TTTalkContent.FeedAttachImage attachment) {
            this.attachment = attachment;
        }
        public TTTalkContent.FeedAttachImage getAttachment() { return attachment; }
        /** Uploads the attached image; the reply is a FeedAttachmentResponse2. */
        public api.HttpTasks.HttpTask uploadAttachment(Context context, String userId, api.HttpCallback callback) {
            return api.UrlBuilder.uploadFeedFile(context, (int) rowId, attachment.localPath, callback);
        }

        // comment parser
        private Helper emojiParser = new Helper();

        public int extraCount;

        static {
            feedCommentUri = Uri.parse(baseUri + "/feedComment");
            feedCommentMessageIdUri = Uri.parse(baseUri + "/feedCommentMessageIdField");
        }

        /**
         * appendPath encodes messageId as a single path segment, so a slash inside it is escaped
         * rather than treated as a separator.
         */
        public static Uri buildMessageIdUri(String messageId) {
            return feedCommentMessageIdUri.buildUpon().appendPath(messageId).build();
        }

        /**
         * A new comment starts with state and visibility 0 and points at the feedComment URI until
         * it is stored.
         */
        public FeedComment() {
            uri = feedCommentUri;

            visibility = 0;
            state = 0;
        }

        /**
         * Columns are read by fixed position: 0 row id, 1 feed id, 2 comment id, 3 sender id, 4
         * state, 5 comment, 6 attachment JSON, 7 create date, 8 update date, 9 temporary, 10
         * sender name, 11 sender display name. On any exception the error is logged and the partly
         * loaded comment is still returned.
         */
        @Override
        public TTTalkContent.FeedComment load(Cursor c) {
            try {
                rowId = c.getLong(0);
                feedId = c.getString(1);
                commentId = c.getString(2);
                senderId = c.getString(3);
                state = c.getInt(4);
                comment = c.getString(5);
                createDate = c.getLong(7);
                updateDate = c.getLong(8);

                temporary = c.getString(9);
                senderName = c.getString(10);
                senderDisplayName = c.getString(11);

                // The attachment column is expected to hold an image or video attachment. Other
                // content types do not fit the FeedAttachImage cast, and an unknown type yields
                // null.
                String json = c.getString(6);
                if (!TextUtils.isEmpty(json)) {
                    JSONObject tmp = new JSONObject(json);
                    attachment = (TTTalkContent.FeedAttachImage)FeedAttachment.fromJson(tmp);
                }

                renderedComment = emojiParser.toSpanned(comment);
                // When the name column is empty, temporary is used as the sender name.
                if (TextUtils.isEmpty(senderName))
                    senderName = temporary;
            } catch (Exception e) {
                Logger.error("MTHINK", "restore - Exception=" + e.getMessage(), e);
            }
            return this;
        }

        /**
         * The attachment reference is shared with the source, not copied, and renderedComment is
         * not copied.
         */
        public void copyFrom(TTTalkContent.FeedComment comment) {
            this.rowId = comment.rowId;
            this.feedId = comment.feedId;;
            this.commentId = comment.commentId;
            this.senderId = comment.senderId;
            this.state = comment.state;
            this.comment = comment.comment;
            this.createDate = comment.createDate;
            this.updateDate = comment.updateDate;

            this.temporary = comment.temporary;
            this.attachment = comment.attachment;

            this.senderName = comment.senderName;
            this.senderDisplayName = comment.senderDisplayName;
        }

        public void setRenderedComment(String comment) {
            renderedComment = emojiParser.toSpanned(comment);
        }

        /**
        * {
             "feedId": "",               // feed ID
             "feedCmntId": "",           // feed sub comment ID
             "commentContent": "",       // feed comment
             "regUserId": "",            // user ID
             "regUserName": "",          // user name
             "regDatetime": ...,         // created datetime
             "updDatetime": ...
         }
        */
        public String toJsonString() throws JSONException {
            // Only feed, comment, sender and date fields are sent. State, attachment and display
            // name are not included.
            JSONObject json = new JSONObject();
            json.put("feedId"           , feedId);
            json.put("feedCmntId"       , commentId);
            json.put("commentContent"   , comment);
            json.put("regUserId"        , senderId);
            json.put("regUserName"      , senderName);
            json.put("regDatetime"      , createDate);
            json.put("updDatetime"      , updateDate);

            return json.toString();
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            try {
                values.put("feed_id", feedId);
                values.put("comment_id", commentId);
                values.put("sender_id", senderId);
                values.put("state", state);
                values.put("comment", comment);
                values.put("create_date", createDate);
                values.put("update_date", updateDate);
                values.put("temporary", temporary);

                // A missing attachment is written as an explicit NULL so an update clears any
                // stored attachment. A JSON error is logged and the values built so far are
                // returned.
                if (hasAttachment()) {
                    values.put("attachments", attachment.toJson().toString());
                } else {
                    values.putNull("attachments");
                }
            } catch (Exception e) {
                Logger.error("MTHINK", "toContentValues - Exception=" + e.getMessage(), e);
            }

            return values;
        }

        /**
         * Only for a stored row. The local attachment file is removed before the provider row, so
         * the file is gone even if the row delete affects nothing.
         */
        @Override
        public int delete(Context context) {
            if (!isPersisted()) {
                throw new UnsupportedOperationException();
            }

            if (attachment != null)
                attachment.deleteLocalFile();

            ContentResolver resolver = context.getContentResolver();
            return resolver.delete(getItemUri(), null, null);
        }

        /**
         * Only fields whose keys are present in values change in memory. The caller's values are
         * modified by adding attachments, and a null attachment writes SQL NULL. Any failure,
         * including a present key holding null, is logged and rethrown as
         * UnsupportedOperationException.
         */
        public void updateFromValues(Context context, ContentValues values) {
            if (!isPersisted()) {
                throw new UnsupportedOperationException();
            }

            try {
                ContentResolver resolver = context.getContentResolver();
                if (values.containsKey("state")) {
                    state = values.getAsInteger("state");
                }
                if (values.containsKey("comment_id")) {
                    commentId = values.getAsString("comment_id");
                }
                if (values.containsKey("create_date")) {
                    createDate = values.getAsLong("create_date");
                }
                if (values.containsKey("update_date")) {
                    updateDate = values.getAsLong("update_date");
                }

                if (hasAttachment()) {
                    values.put("attachments", attachment.toJson().toString());
                } else {
                    values.putNull("attachments");
                }

                resolver.update(getItemUri(), values, null, null);
            } catch (Exception e) {
                Logger.error("MTHINK", "updateFeedAttachment - Exception=" + e.getMessage(), e);

                throw new UnsupportedOperationException();
            }
        }

        /**
         * The in-memory state changes before the provider update and is not rolled back if the
         * update fails.
         */
        public void updateState(Context context, int newState) {
            if (!isPersisted()) {
                throw new UnsupportedOperationException();
            }

            this.state = newState;

            ContentValues values = new ContentValues();
            ContentResolver resolver = context.getContentResolver();

            values.put("state", newState);

            resolver.update(getItemUri(), values, null, null);
        }

        /**
         * Parsed lazily and cached, so later changes to comment are not seen until
         * setRenderedComment is called.
         */
        public Spanned getRenderedComment() {
            if (renderedComment != null)
                return renderedComment;
            renderedComment = emojiParser.toSpanned(comment);
            return renderedComment;
        }

        /** Stores the comment under the given feed: updates its row, or inserts it when it has none. */
        public void save(Context context, String feedId) {
            this.feedId = feedId;
            if (isPersisted()) {
                update(context, toContentValues());
            } else {
                insert(context);
            }
        }
    }

    /**
     * A feed or schedule event as the push and server parsers hand it on: a Feed with the sender's
     * name and thumb, the event id, and the event's start and end times.
     */
    public static class CalendarEvent extends Feed {
        public String userName;
        public String thumbUrl;
        public String eventId;
        public long startTime;
        public long endTime;

        /** A stored notification's feed, read back as the event that the notification rows show. */
        public static CalendarEvent fromJson(JSONObject json) {
            CalendarEvent event = new CalendarEvent();
            Feed feed = Feed.fromJson(json);
            if (feed != null) {
                event.copyFrom(feed);
            }
            return event;
        }
    }

    // event entity read from the database cursor
    public static class EventEntity extends CalendarEvent {

        // true when search equals one of the space separated words of contentStr
        public static boolean containsWord(String contentStr, String search) {
            // A match needs a whole word split on single spaces only, and an empty input on either
            // side gives false. For "ab cd", "cd" matches but "c" does not, and tabs or newlines
            // do not split words.
            if (!TextUtils.isEmpty(contentStr) && !TextUtils.isEmpty(search)) {
                StringTokenizer tokens = new StringTokenizer(contentStr, " ");
                while (tokens.hasMoreElements()) {
                    String token = tokens.nextToken();
                    if (!TextUtils.isEmpty(token) && token.equals(search)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Cursor columns are read by fixed position, so the query projection must keep this order:
         * 0 row id, 1 title, 2 body, 3 recipients JSON, 4 view count, 5 comment count, 6 content
         * JSON, 7 user id, 8 sender key, 9 pinned, 10 status, and so on up to 27 extra text. Any
         * exception is logged and the partly filled entity is still returned.
         */
        @Override
        public TTTalkContent.EventEntity load(Cursor c) {
            try {
                String json = c.getString(6);
                if (!TextUtils.isEmpty(json))
                    share = FeedShare.fromJson(json);

                rowId = c.getLong(0);

                feedId = c.getString(1);
                senderId = c.getString(2);

                feedType = c.getInt(4);
                contentType = c.getInt(5);

                title = c.getString(7);
                sumupText = c.getString(8);

                state = c.getInt(10);
                bookmark = (c.getInt(9) == 1);
                likes = c.getInt(11);
                like = c.getInt(12) == 1;
                comments = c.getInt(13);
                reads = c.getInt(14);
                read = c.getInt(15) == 1;
                eventStart = c.getLong(16);
                eventEnd = c.getLong(17);

                eventStartDate = c.getLong(18);
                eventEndDate = c.getLong(19);
                eventRepeat = c.getInt(20);
                eventAllday = c.getInt(21) == 1;
                createDate = c.getLong(24);
                updateDate = c.getLong(25);
                senderDept = c.getString(26);
                userName = senderDept;
                senderTitle = c.getString(27);

                // The raw column value is read first and then replaced by its formatted form.
                sumupText = StringFormatter.normalize(sumupText);

                // user_name_real is looked up by name because not every projection has it; when it
                // is absent, userNameReal keeps its previous value.
                int columnIdx = c.getColumnIndex("user_name_real");
                if (columnIdx != -1) {
                    userNameReal = c.getString(columnIdx);
                }

                // The lists are cleared before they are filled, so loading a reused entity from
                // another cursor row does not add duplicates.
                recipients.clear();
                files.clear();
                images.clear();

                json = c.getString(3);
                if (!TextUtils.isEmpty(json)) {
                    JSONArray array = new JSONArray(json);

                    for (int idx = 0; idx < array.length(); idx++) {
                        JSONObject recipientJson = array.getJSONObject(idx);
                        FeedRecipient recipient = new FeedRecipient().fromJson(recipientJson);
                        recipients.add(recipient);
                    }
                }
                json = c.getString(22);
                if (!TextUtils.isEmpty(json)) {
                    JSONArray array = new JSONArray(json);

                    for (int idx = 0; idx < array.length(); idx++) {
                        JSONObject arrayJson = array.getJSONObject(idx);

                        FeedAttachment attachment = FeedAttachment.fromJson(arrayJson);
                        if (attachment == null) {
                            continue;
                        }

                        // Images and videos both go to images; the cast holds because
                        // FeedAttachVideo extends FeedAttachImage. Each place attachment
                        // overwrites the last, so only the final one in the array is kept. Unknown
                        // types were already skipped as null.
                        int attachType = attachment.getContentType();

                        // 10 file, 20 image, 30 video, 50 place
                        if (attachType == 20 || attachType == 30) {
                            images.add((FeedAttachImage) attachment);
                        } else if (attachType == 10) {
                            files.add((FeedAttachFile) attachment);
                        } else if (attachType == 50) {
                            place = (FeedAttachPlace) attachment;
                        }
                    }
                }
                hashTags.clear();
                parseHashTags(c.getString(23));

            } catch (Exception e) {
                Logger.error("MTHINK", "restore - Exception=" + e.getMessage(), e);
            }
            return this;
        }
    }

    public static class Feed extends TTTalkContent implements Comparator<Feed> {

        public static final Uri FEED_URI = Uri.parse(baseUri + "/feed");
        public static final Uri FEED_MESSAGE_ID_URI = Uri.parse(baseUri + "/feedMessageIdField");

        public String feedId = null;
        public String senderId = null;
        public int feedType = 0;
        public int contentType = 0;
        public int feedFlag = 0;

        public int state = 0;
        public String title = null;
        public String message = null;
        public String sumupText = null;
        public boolean bookmark = false;

        public int likes;
        public boolean like = false;
        public int comments;

        public int reads;
        public boolean read = true;

        public long eventStart = 0L;
        public long eventEnd = 0L;
        public long eventStartDate = 0L;
        public long eventEndDate = 0L;
        public int eventRepeat = 0;
        public boolean eventAllday = false;

        public long createDate;
        public long updateDate;

        public ArrayList<FeedRecipient> recipients = new ArrayList<FeedRecipient>();

        public FeedShare share = null;

        protected ArrayList<FeedAttachFile> files = new ArrayList<FeedAttachFile>();
        protected ArrayList<FeedAttachImage> images = new ArrayList<FeedAttachImage>();
        protected FeedAttachPlace place = null;

        public HashSet<String> hashTags = new HashSet<String>();
        public String hashTagText = null;
        public String senderDept;
        public String senderTitle;
        public String userNameReal;
        // Shown by the feed list: the channel a channel feed came from, the pin and mute marks,
        // the upload progress while sending, and the ids of the members who liked and read the feed.
        public String channelId;
        public boolean pinned;
        public boolean muted;
        public int progressValue;
        public ArrayList<String> likers = new ArrayList<String>();
        public ArrayList<String> readers = new ArrayList<String>();

        public int getLikeSummary() {
            return likes;
        }

        /** The like summary is hidden while nobody likes the feed. */
        public boolean isHidden() {
            return likes <= 0;
        }

        /** Members among the recipients who have not read the feed yet. */
        public int getUnreadCount() {
            int members = 0;
            for (FeedRecipient recipient : recipients) {
                if (recipient.recipientType == 0)
                    members++;
            }
            return Math.max(0, members - reads);
        }

        public boolean hasUnreadCount() {
            return getUnreadCount() > 0;
        }

        /** Channel feeds are the organisation's notices. */
        public boolean isNoticeFeed() {
            return feedType == 1;
        }

        /**
         * Feeds default to the feed table URI.
         */
        public Feed() {
            super();
            uri = FEED_URI;
        }

        /**
         * Missing string keys become "" through optString, not null. title is read only for
         * feedType 1. Returns null only on an unexpected exception.
         */
        public static Feed fromJson(JSONObject jsonObject) {
            try {
                Feed feed = new Feed();
                feed.feedId = jsonObject.optString("feedId");
                feed.feedType = jsonObject.optInt("feedType", 0);
                feed.senderId = jsonObject.optString("senderId");
                feed.sumupText = jsonObject.optString("sumupText");
                feed.createDate = jsonObject.optLong("dateCreate");
                feed.updateDate = jsonObject.optLong("dateUpdate");
                if (feed.feedType == 1) {
                    feed.title = jsonObject.optString("title");
                }
                return feed;
            } catch (Exception e) {
                Logger.error("MTHINK", "toNotiRestore - Exception=" + e.getMessage(), e);
            }

            return null;
        }

        /**
         * messageId is appended as one path segment under feedMessageIdField.
         */
        public static Uri buildMessageIdUri(String messageId) {
            return FEED_MESSAGE_ID_URI.buildUpon().appendPath(messageId).build();
        }

        public void addImage(FeedAttachImage image) {
            images.add(image);
        }

        /**
         * Empty or null tags are ignored. The set drops duplicates, and hashTagText is rebuilt
         * after every add.
         */
        public void addHashTag(String tag) {

            if (!TextUtils.isEmpty(tag)) {
                hashTags.add(tag);
                hashTagText = joinHashTags();
            }
        }

        /**
         * Replaces all tags. A null or empty array leaves hashTagText null.
         */
        public void setHashTags(String[] tags) {
            hashTags.clear();

            if (tags != null && tags.length > 0) {
                for (String tag : tags) {
                    if (!TextUtils.isEmpty(tag))
                        hashTags.add(tag);
                }
            }

            hashTagText = joinHashTags();
        }

        /**
         * Only a larger state in o1 moves it later; after that, newer createDate sorts first. For
         * example, createDate 200 comes before 100 when states are equal.
         */
        @Override
        public int compare(Feed o1, Feed o2) {
            if ((o1.state - o2.state) > 0) {
                return 1;
            }
            if (o1.createDate < o2.createDate) {
                return 1;
            } else if (o1.createDate > o2.createDate) {
                return -1;
            }
            return 0;
        }

        /**
         * Content type 20 marks a photo; the first match is returned.
         */
        public FeedAttachImage getPhotoImage() {
            for (FeedAttachImage image : images) {
                if (image.getContentType() == 20)
                    return image;
            }

            return null;
        }

        public FeedAttachPlace getPlace() {
            return place;
        }

        /**
         * Content type 30 is assumed to be a FeedAttachVideo; the cast fails for any other image
         * subclass with that type.
         */
        public FeedAttachVideo getVideo() {
            for (FeedAttachImage image : images) {
                if (image.getContentType() == 30)
                    return (FeedAttachVideo) image;
            }

            return null;
        }

        /**
         * Returns the first recipient with a row id, or else the first recipient. An empty list
         * throws IndexOutOfBoundsException.
         */
        public FeedRecipient getPrimaryRecipient() {
            for (FeedRecipient recipient : recipients) {
                if (recipient.rowId != -1L)
                    return recipient;
            }

            return recipients.get(0);
        }

        public FeedShare getShare() {
            return share;
        }

        public boolean hasFiles() {
            return !files.isEmpty();
        }

        public boolean hasImages() {
            return !images.isEmpty();
        }

        public boolean hasPlace() {
            // A place only counts here when it has coordinates, unlike hasAttachments and
            // getAttachmentCount.
            return place != null && place.hasCoordinates();
        }

        public boolean hasAttachments() {
            return !images.isEmpty() || !files.isEmpty() || place != null;
        }

        public boolean hasEventStart() {
            return eventStart != 0;
        }

        /**
         * The sender sees the feed; with no recipients everyone does; otherwise the user must be a
         * recipient (type 0) or belong to a recipient group.
         */
        public boolean isVisibleTo(String userId) {
            if (userId.equals(senderId) || recipients.isEmpty())
                return true;
            ContentStore store = ContentStore.getInstance();
            for (FeedRecipient recipient : recipients) {
                if (recipient.recipientType == 0 ? userId.equals(recipient.recipientId)
                        : store.isUserInGroup(userId, recipient.recipientId))
                    return true;
            }
            return false;
        }

        /**
         * A recipient is selected when selectState is non-zero.
         */
        public boolean hasSelectedRecipient() {
            for (FeedRecipient recipient : recipients) {
                if (recipient.selectState != 0)
                    return true;
            }

            return false;
        }

        /**
         * An empty or null userId never matches.
         */
        public boolean isSelectedRecipient(String userId) {
            if (!TextUtils.isEmpty(userId)) {
                for (FeedRecipient recipient : recipients) {
                    if (recipient.selectState != 0 && recipient.recipientId.equals(userId))
                        return true;
                }
            }

            return false;
        }

        public boolean hasShare() {
            return share != null && share.isValid();
        }

        public HashSet<String> getHashTags() {
            return hashTags;
        }

        public boolean hasNoHashTags() {
            return hashTags.isEmpty();
        }

        public List<FeedAttachFile> getFiles() {
            return files;
        }

        public List<FeedAttachImage> getImages() {
            return images;
        }

        public ArrayList<FeedRecipient> getSelectedRecipients() {
            ArrayList<FeedRecipient> selected_recipients = new ArrayList<FeedRecipient>();

            for (FeedRecipient recipient : recipients) {
                if (recipient.selectState != 0)
                    selected_recipients.add(recipient);
            }

            return selected_recipients;
        }

        public ArrayList<FeedRecipient> getRecipients() {
            return recipients;
        }

        /**
         * Tags are joined with single spaces, in HashSet iteration order, which is not insertion
         * order. An empty set gives null, not "".
         */
        protected String joinHashTags() {

            if (!hashTags.isEmpty()) {
                int index = 0;
                StringBuffer buffer = new StringBuffer();
                for (String hashTag : hashTags) {

                    if (TextUtils.isEmpty(hashTag))
                        continue;

                    if (index == 0) {
                        buffer.append(hashTag);
                    } else {
                        buffer.append(" ");
                        buffer.append(hashTag);
                    }
                    index++;
                }

                return buffer.toString();

            }

            return null;
        }

        /**
         * Columns are read by fixed position, so this must match the projection order of the feed
         * query; only user_name_real is looked up by name. Any exception is logged and the partly
         * filled object is still returned.
         */
        @Override
        public Feed load(Cursor cursor) {
            try {
                String shareJson = cursor.getString(6);

                if (!TextUtils.isEmpty(shareJson)) {
                    share = FeedShare.fromJson(shareJson);
                }

                rowId = cursor.getLong(0);
                feedId = cursor.getString(1);
                senderId = cursor.getString(2);
                feedType = cursor.getInt(4);
                contentType = cursor.getInt(5);
                title = cursor.getString(7);
                message = cursor.getString(28);
                sumupText = cursor.getString(8);
                state = cursor.getInt(10);
                bookmark = (cursor.getInt(9) == 1);
                likes = cursor.getInt(11);
                like = (cursor.getInt(12) == 1);
                comments = cursor.getInt(13);
                reads = cursor.getInt(14);
                read = (cursor.getInt(15) == 1);
                eventStart = cursor.getLong(16);
                eventEnd = cursor.getLong(17);
                eventStartDate = cursor.getLong(18);
                eventEndDate = cursor.getLong(19);
                eventRepeat = cursor.getInt(20);
                eventAllday = (cursor.getInt(21) == 1);
                createDate = cursor.getLong(24);
                updateDate = cursor.getLong(25);
                senderDept = cursor.getString(26);
                senderTitle = cursor.getString(27);

                sumupText = StringFormatter.normalize(sumupText);

                {
                    // user_name_real may be absent from some projections; getColumnIndex gives -1
                    // then and userNameReal keeps its previous value.
                    int columnIndex = cursor.getColumnIndex("user_name_real");

                    if (columnIndex != -1) {
                        userNameReal = cursor.getString(columnIndex);
                    }

                }

                // The lists and tags are cleared before refilling so that loading into a reused
                // object does not append to the old row's data.
                recipients.clear();

                files.clear();
                images.clear();

                hashTags.clear();

                String recipientsJson = cursor.getString(3);
                if (!TextUtils.isEmpty(recipientsJson)) {
                    JSONArray array = new JSONArray(recipientsJson);

                    for (int index = 0; index < array.length(); index++) {
                        JSONObject jsonObject = array.getJSONObject(index);

                        FeedRecipient recipient = new FeedRecipient().fromJson(jsonObject);
                        recipients.add(recipient);
                    }
                }

                String attachmentsJson = cursor.getString(22);

                if (!TextUtils.isEmpty(attachmentsJson)) {
                    JSONArray array = new JSONArray(attachmentsJson);

                    for (int index = 0; index < array.length(); index++) {

                        JSONObject jsonObject = array.getJSONObject(index);

                        FeedAttachment attachment = FeedAttachment.fromJson(jsonObject);

                        if (attachment != null) {
                            // 10: file, 20/30: image or video, 50: place
                            switch (attachment.getContentType()) {

                                case 10:

                                    files.add((FeedAttachFile) attachment);

                                    break;

                                case 20:
                                case 30:

                                    images.add((FeedAttachImage) attachment);

                                    break;

                                case 50:

                                    place = (FeedAttachPlace) attachment;

                                    break;
                            }
                        }
                    }
                }

                hashTagText = cursor.getString(23);
                // hash_tags is stored as one space-separated string; parseHashTags rebuilds the
                // set from it after the clear above.
                parseHashTags(hashTagText);
            } catch (Exception e) {
                Logger.error("MTHINK", "restore - Exception=" + e.getMessage(), e);
            }

            return this;
        }

        public void setPlace(FeedAttachPlace place) {
            this.place = place;
        }

        /**
         * Lists and hash tags are appended to, not replaced, and the copied list elements are the
         * same objects as in the source feed.
         */
        public void copyFrom(Feed feed) {
            recipients.addAll(feed.recipients);

            rowId = feed.rowId;
            feedId = feed.feedId;
            state = feed.state;
            senderId = feed.senderId;
            feedType = feed.feedType;
            contentType = feed.contentType;
            title = feed.title;
            message = feed.message;
            sumupText = feed.sumupText;
            bookmark = feed.bookmark;
            likes = feed.likes;
            like = feed.like;
            comments = feed.comments;
            reads = feed.reads;
            read = feed.read;
            eventStart = feed.eventStart;
            eventEnd = feed.eventEnd;
            eventStartDate = feed.eventStartDate;
            eventEndDate = feed.eventEndDate;
            eventRepeat = feed.eventRepeat;
            eventAllday = feed.eventAllday;
            createDate = feed.createDate;
            updateDate = feed.updateDate;
            files.addAll(feed.getFiles());
            images.addAll(feed.getImages());
            place = feed.getPlace();
            hashTags.addAll(feed.getHashTags());
            hashTagText = joinHashTags();
            senderDept = feed.senderDept;
            senderTitle = feed.senderTitle;
            userNameReal = feed.userNameReal;
        }

        public void setShare(String feedId, int feedType, String senderId, String senderName, String thumbUrl, long timeStamp) {
            if (share == null)
                share = new FeedShare();

            share.feedId = feedId;
            share.feedType = feedType;
            share.senderId = senderId;
            share.senderName = senderName;
            share.thumbUrl = thumbUrl;
            share.timeStamp = timeStamp;
        }

        public int getFileCount() {
            return files.size();
        }

        public int getImageCount() {
            return images.size();
        }

        public int getAttachmentCount() {
            // The place adds one whenever it is set, with or without coordinates.
            return images.size() + files.size() + (place == null ? 0 : 1);
        }

        public String getDisplayName() {

            return StringFormatter.formatName(senderDept, userNameReal);
        }

        /**
         * title is sent only for feedType 1 with a non-empty title; otherwise sumupText is sent in
         * its place.
         */
        public String toJsonString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("feedId", feedId);
            jsonObject.put("feedType", feedType);
            jsonObject.put("senderId", senderId);

            if (feedType == 1 && !TextUtils.isEmpty(title)) {
                jsonObject.put("title", this.title);
            } else {
                jsonObject.put("sumupText", this.sumupText);
            }

            jsonObject.put("dateCreate", this.createDate);
            jsonObject.put("dateUpdate", this.updateDate);

            return jsonObject.toString();
        }

        /**
         * Splitting on spaces means a tag that itself contains a space comes back as several tags.
         */
        protected void parseHashTags(String hashTags) {

            if (!TextUtils.isEmpty(hashTags)) {
                StringTokenizer tokenizer = new StringTokenizer(hashTags, " ");
                while (tokenizer.hasMoreElements()) {
                    String tag = tokenizer.nextToken();
                    if (!TextUtils.isEmpty(tag))
                        this.hashTags.add(tag);
                }
            }
        }

        /**
         * Each of these setters requires a persisted row and throws UnsupportedOperationException
         * otherwise. The field is set first, then the single column is updated through
         * getItemUri().
         */
        public void setBookmark(Context context, boolean bookmark) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            this.bookmark = bookmark;

            ContentValues extras = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            extras.put("bookmark", bookmark);
            resolver.update(getItemUri(), extras, null, null);
        }

        public void setComments(Context context, int comments) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            this.comments = comments;

            ContentValues extras = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            extras.put("comments", comments);
            resolver.update(getItemUri(), extras, null, null);
        }

        public void setLike(Context context, boolean like, int likes) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            this.like = like;
            // The in-memory count is floored at zero, so -1 becomes 0.
            this.likes = (likes < 0 ? 0 : likes);

            ContentValues extras = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            extras.put("like", like);
            extras.put("likes", likes);
            resolver.update(getItemUri(), extras, null, null);
        }

        public void updateState(Context context, int state) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            this.state = state;

            ContentValues extras = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            extras.put("state", state);

            resolver.update(getItemUri(), extras, null, null);
        }

        /**
         * The caller's extras are modified: the attachments JSON is added to the same
         * ContentValues before the update. Any failure is logged and rethrown as
         * UnsupportedOperationException.
         */
        public void updateAttachment(Context context, ContentValues extras) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            try {
                ContentResolver resolver = context.getContentResolver();

                // Only keys present in extras overwrite the in-memory fields.
                if (extras.containsKey("state"))
                    this.state = extras.getAsInteger("state");

                if (extras.containsKey("feed_id"))
                    this.feedId = extras.getAsString("feed_id");

                if (extras.containsKey("create_date"))
                    this.createDate = extras.getAsLong("create_date");

                if (extras.containsKey("update_date"))
                    this.updateDate = extras.getAsLong("update_date");

                if (hasAttachments()) {
                    JSONArray array = new JSONArray();

                    if (hasAttachments()) {
                        for (FeedAttachFile attachFile : files) {
                            array.put(attachFile.toJson());
                        }

                        for (FeedAttachImage attachImage : images) {
                            array.put(attachImage.toJson());
                        }

                        if (hasPlace())
                            array.put(place.toJson());
                    }

                    extras.put("attachments", array.toString());
                }

                resolver.update(getItemUri(), extras, null, null);
            } catch (Exception e) {
                Logger.error("MTHINK", "updateFeedAttachment - Exception=" + e.getMessage(), e);
                throw new UnsupportedOperationException();
            }
        }

        /**
         * The row is deleted first and its count is returned even if the cleanup below fails;
         * cleanup failures are only logged.
         */
        @Override
        public int delete(Context context) {

            int deleted = super.delete(context);

            try {
                ContentResolver resolver = context.getContentResolver();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // The push message type is derived from feedType: 1 maps to 2, 2 maps to 15, any
                // other value keeps 1.
                int messageType = 1;

                switch (this.feedType) {
                    case 1:
                        messageType = 2;
                        break;

                    case 2:
                        messageType = 15;
                        break;
                }

                {
                    Uri removeUri = Notification.buildIdUri(String.valueOf(messageType), feedId);
                    operations.add(ContentProviderOperation.newDelete(removeUri).build());
                }

                // The batch goes to the provider named by baseUri's authority.
                resolver.applyBatch(baseUri.getAuthority(), operations);

                Session.getInstance(context).removeFeed(feedId);

                // position is set to 2 after the push message and session entry are removed.
                this.position = 2;

                // With an empty feedId, comment rows, comment push messages (type 3) and local
                // attachment files are left untouched.
                if (!TextUtils.isEmpty(this.feedId)) {
                    ArrayList<FeedComment> feedComments = ContentStore.getInstance().getFeedComments(this.feedId);

                    if (!feedComments.isEmpty()) {
                        operations = new ArrayList<>();

                        {
                            Uri removeUri = Notification.buildIdUri(String.valueOf(3), this.feedId);

                            operations.add(ContentProviderOperation.newDelete(removeUri).build());
                        }

                        for (FeedComment feedComment : feedComments) {

                            Uri removeUri = FeedComment.buildMessageIdUri(feedComment.commentId);

                            operations.add(ContentProviderOperation.newDelete(removeUri).build());

                            FeedAttachImage image = feedComment.getAttachment();

                            if (image != null) {
                                image.deleteLocalFile();
                            }
                        }

                        // Comment rows and their push messages are removed in one batch, and only
                        // when the feed has comments.
                        resolver.applyBatch(baseUri.getAuthority(), operations);
                    }

                    for (FeedAttachImage image : images) {
                        image.deleteLocalFile();
                    }

                    if (place != null) {
                        place.deleteLocalFile();
                    }
                }

            } catch (Exception e) {
                Logger.error("MTHINK", "delete - [FEED] Exception=" + e.getMessage(), e);
            }

            return deleted;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();

            try {
                // share is written only for feedType 2 and only when it has both feedId and
                // senderId.
                if (feedType == 2 && hasShare()) {
                    values.put("share", share.toJsonString());
                }

                values.put("feed_id", feedId);
                values.put("sender_id", senderId);
                values.put("feed_type", feedType);

                values.put("content_type", contentType);

                values.put("title", title);
                values.put("message", this.message);
                values.put("sumuptext", sumupText);
                values.put("bookmark", bookmark ? 1 : 0);
                values.put("state", this.state);
                values.put("likes", likes);
                values.put("like", like ? 1 : 0);
                values.put("comments", comments);
                values.put("reads", reads);
                values.put("read", read ? 1 : 0);
                values.put("likers", TextUtils.join(",", likers));
                values.put("readers", TextUtils.join(",", readers));
                values.put("event_start", eventStart);
                values.put("event_end", eventEnd);
                values.put("event_start_date", eventStartDate);
                values.put("event_end_date", eventEndDate);
                values.put("event_repeat", eventRepeat);
                values.put("event_allday", eventAllday);
                values.put("create_date", createDate);
                values.put("update_date", updateDate);

                {
                    JSONArray array = new JSONArray();

                    for (FeedRecipient recipientInfo : recipients) {
                        JSONObject recipient = new JSONObject();

                        recipientInfo.toJson(recipient);

                        array.put(recipient);
                    }

                    // recipients is always written, as "[]" when the list is empty.
                    values.put("recipients", array.toString());
                }

                // The attachments key is left out when there are none. A place without coordinates
                // counts for hasAttachments but is not serialized.
                if (hasAttachments()) {
                    JSONArray array = new JSONArray();

                    {
                        for (FeedAttachFile attachFile : files) {
                            array.put(attachFile.toJson());
                        }

                        for (FeedAttachImage attachImage : images) {
                            array.put(attachImage.toJson());
                        }

                        if (hasPlace())
                            array.put(place.toJson());
                    }

                    values.put("attachments", array.toString());
                }

                values.put("hash_tags", hashTagText);
            } catch (Exception e) {
                Logger.error("MTHINK", "toContentValues - Exception=" + e.getMessage(), e);
            }

            return values;
        }

        public void addFile(int index, FeedAttachFile file) {
            files.add(index, file);
        }

        public void addFile(FeedAttachFile file) {
            files.add(file);
        }

        public void addImage(int index, FeedAttachImage image) {
            images.add(index, image);
        }
    }

    public static class FeedShare implements Serializable {
        public String feedId = null;
        public int feedType = 0;
        public String senderId = null;
        public String senderName = null;
        public String thumbUrl = null;
        public long timeStamp = 0;

        /**
         * A FeedShare is always returned. If parsing fails its fields keep their defaults, so
         * isValid() is false.
         */
        public static FeedShare fromJson(String share) {
            FeedShare feedShare = new FeedShare();

            try {
                JSONObject jsonObject = new JSONObject(share);

                feedShare.feedId = jsonObject.optString("feedId");
                feedShare.feedType = jsonObject.optInt("feedType");
                feedShare.senderId = jsonObject.optString("senderId");
                feedShare.senderName = jsonObject.optString("senderName");
                feedShare.thumbUrl = jsonObject.optString("thumbUrl");
                // The key is read and written with this exact spelling in toJsonString; changing
                // one side alone loses the timestamp.
                feedShare.timeStamp = jsonObject.optLong("timeStampe", 0);
            } catch (Exception e) {
                Logger.error("MTHINK", "FeedShare.toRestroeContent - Exception=" + e.getMessage(), e);
            }

            return feedShare;
        }

        /**
         * Both feedId and senderId must be non-empty.
         */
        public boolean isValid() {
            return !(TextUtils.isEmpty(feedId) || TextUtils.isEmpty(senderId));
        }

        public String toJsonString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("feedId", feedId);
            jsonObject.put("feedType", feedType);
            jsonObject.put("senderId", senderId);

            if (senderName != null)
                jsonObject.put("senderName", senderName);

            if (thumbUrl != null)
                jsonObject.put("thumbUrl", thumbUrl);

            jsonObject.put("timeStampe", timeStamp);

            return jsonObject.toString();
        }
    }	

	/********************************************************************************
	 * Feed Recipient class
	 ********************************************************************************/
	public static class FeedRecipient extends TTTalkContent implements Parcelable {

		public static final Parcelable.Creator<FeedRecipient> CREATOR
		= new Parcelable.Creator<FeedRecipient>() {
			public FeedRecipient createFromParcel(Parcel in) {
				return new FeedRecipient(in);
			}

			public FeedRecipient[] newArray(int size) {
				return new FeedRecipient[size];
			}
		};

		public String recipientId;
		public String recipientName;
		public String recipientDept;
		public int recipientType;
		public String thumbUrl;
		public int selectState;

		public FeedRecipient() {
		}

		/**
		 * Reads must follow the same order and types as writeToParcel. rowId is not parcelled, so
		 * a copy comes back with -1.
		 */
		public FeedRecipient(Parcel in) {
			recipientId = in.readString();
			recipientName = in.readString();
			recipientDept = in.readString();
			recipientType = in.readInt();
			thumbUrl = in.readString();
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(recipientId);
			out.writeString(recipientName);
			out.writeString(recipientDept);
			out.writeInt(recipientType);
			out.writeString(thumbUrl);
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Same recipient means equal id and equal type. The same id under a different type is a
		 * different recipient. recipientId must not be null.
		 */
		public boolean isSameRecipient(FeedRecipient recpt2) {
			if (this.recipientId.equals(recpt2.recipientId)
					&& this.recipientType == recpt2.recipientType)
				return true;

			return false;
		}

		public ContentValues toContentValues() {
			return null;
		}

		@Override
		public FeedRecipient load(Cursor cursor) {
			this.rowId = cursor.getLong(0);
			this.recipientId = cursor.getString(1);
			this.recipientName = cursor.getString(2);
			this.recipientDept = cursor.getString(3);
			this.recipientType = cursor.getInt(4);
			this.thumbUrl = cursor.getString(5);
			
			// An empty department marks a group recipient: the name is replaced by the stored
			// group's name when one is stored, and for types 10 and 20 the department falls back to the base or work
			// group section from settings.
			if (TextUtils.isEmpty(this.recipientDept)) {
				TTTalkApplication.appContext.getResources();
				Group group = ContentStore.getInstance().getGroupInfo(this.recipientId);
				if (group != null)
					this.recipientName = group.groupName;
				if (this.recipientType == 10)
					this.recipientDept = SettingsStore2.getInstance(TTTalkApplication.appContext).getBaseGroupSection();
				else if (this.recipientType == 20)
					this.recipientDept = SettingsStore2.getInstance(TTTalkApplication.appContext).getWorkGroupSection();
			} 

			return this;
		}

		public FeedRecipient fromJson(final JSONObject json) {
			try {
				// A missing "id" leaves rowId at -1.
				this.rowId = json.optLong("id", -1);
				this.recipientId = json.optString("recpt_id");
				this.recipientDept = json.optString("recpt_dept");
				this.recipientType = json.optInt("recpt_type");
				this.recipientName = json.optString("recpt_name");
				this.thumbUrl = json.optString("thumb_url");
				// Type 0 is looked up as a user and every other type as a group. Name and
				// thumbnail from the JSON are replaced only when the local store has that id.
				if (this.recipientType == 0) {
					ContactInfo user = ContentStore.getInstance().getUser(recipientId);
					if (user != null) {
						this.recipientName = user.userName;
						this.thumbUrl = user.thumbUrl;
					}
				} else {
					Group group = ContentStore.getInstance().getGroupInfo(recipientId);
					if (group != null) {
						this.recipientName = group.groupName;
						this.thumbUrl = group.thumbUrl;
					}
				}
				// Runs after the lookup above, so the settings section is used only when both the
				// JSON and the group left the department empty.
				if (TextUtils.isEmpty(this.recipientDept)) {
					if (this.recipientType == 10)
						this.recipientDept = SettingsStore2.getInstance(TTTalkApplication.appContext).getBaseGroupSection();
					else if (this.recipientType == 20)
						this.recipientDept = SettingsStore2.getInstance(TTTalkApplication.appContext).getWorkGroupSection();
				}
			} catch (Exception e) {
				Logger.error("MTHINK", "restore - ChattFile Exception=" + e.getMessage(), e);
			}
			return this;
		}

		/**
		 * Keys mirror fromJson, so a round trip keeps rowId, with -1 meaning no row.
		 */
		public JSONObject toJson(JSONObject json) throws JSONException {
			json.put("id", this.rowId);
			json.put("recpt_id", this.recipientId);
			json.put("recpt_dept", this.recipientDept);
			json.put("recpt_type", this.recipientType);
			json.put("recpt_name", this.recipientName);
			json.put("thumb_url", this.thumbUrl);
			return json;
		}
	}

	/********************************************************************************
	 * Channel Table class
	 ********************************************************************************/
	public static class Channel extends TTTalkContent implements Parcelable, Comparator<Channel> {

		public static final Parcelable.Creator<Channel> CREATOR
		= new Parcelable.Creator<Channel>() {
			public Channel createFromParcel(Parcel in) {
				return new Channel(in);
			}

			public Channel[] newArray(int size) {
				return new Channel[size];
			}
		};

		public static final Uri CONTENT_URI = Uri.parse(baseUri + "/channel");
		public static final Uri ID_FIELD_URI = Uri.parse(baseUri + "/channelIdField");

		/**
		 * channelId is appended as one encoded path segment, so slashes in it do not add segments.
		 */
		public static Uri buildIdFieldUri(String channelId) {
			return ID_FIELD_URI.buildUpon().appendPath(channelId).build();
		}
		
		public static Uri buildIdUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

		public String channelId;
		public String channelName;
		public String thumbUrl;
		public String imageUrl;
		public int channelType;
		public int channelState;
		public int channelOrder;
		public boolean subscribed;
		public boolean enableComments;
		public boolean online;

		/**
		 * Comments are enabled and order is 0 unless a cursor or parcel says otherwise.
		 */
		public Channel() {
			uri = CONTENT_URI;
			channelOrder = 0;
			enableComments = true;
		}

		/**
		 * Order must match writeToParcel. Booleans travel as ints, and only 1 reads back as true.
		 */
		public Channel(Parcel in) {
			this();
			channelId = in.readString();
			channelName = in.readString();
			thumbUrl = in.readString();
			imageUrl = in.readString();
			channelType = in.readInt();
			channelState = in.readInt();
			channelOrder = in.readInt();
			subscribed = (in.readInt() == 1) ? true : false;
			enableComments = (in.readInt() == 1) ? true : false;
		}

		public void writeToParcel(Parcel out, int flags) {
			out.writeString(channelId);
			out.writeString(channelName);
			out.writeString(thumbUrl);
			out.writeString(imageUrl);
			out.writeInt(channelType);
			out.writeInt(channelState);
			out.writeInt(channelOrder);
			out.writeInt(subscribed ? 1 : 0);
			out.writeInt(enableComments ? 1 : 0);
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Sorts ascending by channelOrder.
		 */
		@Override
		public int compare(Channel lhs, Channel rhs) {
			return (lhs.channelOrder - rhs.channelOrder);
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("channel_id", this.channelId);
			values.put("channel_name", this.channelName);
			values.put("thumb_url", this.thumbUrl);
			values.put("image_url", this.imageUrl);
			values.put("type", this.channelType);
			values.put("state", this.channelState);
			values.put("channel_order", this.channelOrder);
			values.put("subscribed", this.subscribed);
			values.put("enable_cmnt", this.enableComments);
			return values;
		}

		/**
		 * Requires a persisted row, otherwise UnsupportedOperationException. Only the "subscribed"
		 * column is written, and the in-memory flag changes before the update call.
		 */
		public void setSubscribed(Context context, boolean subscribed) {
			if (!isPersisted())
				throw new UnsupportedOperationException();

			this.subscribed = subscribed;

			ContentValues values = new ContentValues();
			ContentResolver cr = context.getContentResolver();
			values.put("subscribed", subscribed);
			cr.update(getItemUri(), values, null, null);
		}

		/**
		 * Returns false for a different id. For the same id, any change in name, state, type,
		 * subscription, comment flag or either URL (null counts as a value) makes it differ.
		 * channelOrder is not compared. channelId and channelName must not be null.
		 */
		public boolean isSameChannel(Channel diff) {
			/* same channel id */
			if (channelId.equals(diff.channelId)) {
				if (!channelName.equals(diff.channelName)
						|| channelState != diff.channelState
						|| channelType != diff.channelType
						|| subscribed != diff.subscribed
						|| enableComments != diff.enableComments) {
					return false;
				}
				if (thumbUrl == null && diff.thumbUrl != null
						|| thumbUrl != null && diff.thumbUrl == null
						|| (thumbUrl != null && !thumbUrl.equals(diff.thumbUrl))) {
					return false;
				}
				if (imageUrl == null && diff.imageUrl != null
						|| imageUrl != null && diff.imageUrl == null
						|| (imageUrl != null && !imageUrl.equals(diff.imageUrl))) {
					return false;
				}
				return true;
			}

			return false;
		}

		/**
		 * Cursor columns 0 to 9 follow the parcel field order. Any value other than 1 in columns 8
		 * and 9 reads as false.
		 */
		@Override
		public Channel load(Cursor cursor) {
			this.rowId = cursor.getLong(0);
			this.channelId = cursor.getString(1);
			this.channelName = cursor.getString(2);
			this.thumbUrl = cursor.getString(3);
			this.imageUrl = cursor.getString(4);
			this.channelType = cursor.getInt(5);
			this.channelState = cursor.getInt(6);
			this.channelOrder = cursor.getInt(7);
			this.subscribed = (cursor.getInt(8) == 1) ? true : false;
			this.enableComments = (cursor.getInt(9) == 1) ? true : false;
			return this;
		}

		/**
		 * Identity is channelId alone. isSameChannel checks the displayed fields.
		 */
		@Override
		public boolean equals(Object o) {
			if(!(o instanceof Channel))
				return false;
			
			Channel c = (Channel) o;
			return c.channelId.equals(this.channelId);
		}
	}

	/********************************************************************************
	 * Group member (user with group membership) class
	 ********************************************************************************/
	public static class GroupMember extends ContactInfo {

		/**
		 * Column order here must match the indices used by addRowTo and load: 8 to 11, 13 and 14
		 * are ints, the rest strings. Reordering one without the others shifts every later field.
		 */
		public static final String[] PROJECTION2 = new String[] {
			"_id", "user_id", "user_name", "cell_phone", "email", "dept_name",
			"thumb_url", "image_url", "open_cell_phone", "chatt_allow", "app_install",
			"user_state", "group_id", "state", "member"
		};

		public String groupId;
		public int memberStatus;
		public int leaderType;
		public String groupName;

		public static void addRowTo(MatrixCursor cursor, Cursor cmr) {
			MatrixCursor.RowBuilder builder = cursor.newRow();
			builder.add(cmr.getLong(0));
			builder.add(cmr.getString(1));
			builder.add(cmr.getString(2));
			builder.add(cmr.getString(3));
			builder.add(cmr.getString(4));
			builder.add(cmr.getString(5));
			builder.add(cmr.getString(6));
			builder.add(cmr.getString(7));
			builder.add(cmr.getInt(8));
			builder.add(cmr.getInt(9));
			builder.add(cmr.getInt(10));
			builder.add(cmr.getInt(11));
			builder.add(cmr.getString(12));
			builder.add(cmr.getInt(13));
			builder.add(cmr.getInt(14));
		}

		/**
		 * Returns null instead of throwing when the JSON has no "user" object or parsing fails.
		 * The error is logged.
		 */
		public static GroupMember parseJson(final JSONObject json) {
			GroupMember groupUser = null;
			try {
				groupUser = new GroupMember().fillFromJson(json);
			} catch (Exception e) {
				Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
			}
			return groupUser;
		}

		/**
		 * userId and the group fields come from the outer object, and the profile fields come from
		 * the nested "user" object. email is never set here. A missing "user" throws, so parseJson
		 * returns null.
		 */
		public GroupMember fillFromJson(final JSONObject json) throws Exception {
			this.groupId = json.optString("grpId");
			this.groupName = json.optString("grpName");
			this.userId = json.optString("userId");
			this.leaderType = json.optInt("leaderType");
			this.memberStatus = json.optInt("mbrStatus");
			JSONObject user = json.optJSONObject("user");
			if (user == null)
				throw new Exception("Not found User !!!");

			this.userName = user.optString("userName");
			this.deptName = user.optString("deptName");
			this.cellPhone = user.optString("tel");
			this.thumbUrl = user.optString("thumbUrl");
			this.imageUrl = user.optString("imageUrl");
			this.openCellPhone = (user.optInt("telOpenYn") == 1) ? true : false;
			this.chattAllowed = (user.optInt("chattingAllowYn") == 1) ? true : false;
			this.appInstalled = (user.optInt("appInstallYn") == 1) ? true : false;
			// Without "userSortSeq" the sort key is "999999".
			this.sortKey = user.optString("userSortSeq", "999999");
			return this;
		}

		public ExtendMenuTable toGroupUser() {
			ExtendMenuTable groupUser = new ExtendMenuTable();
			groupUser.groupId = this.groupId;
			groupUser.userId = this.userId;
			// leaderType is stored in the "member" column and memberStatus in the "state" column.
			groupUser.member = this.leaderType;
			groupUser.state = this.memberStatus;
			return groupUser;
		}

		@Override
		public GroupMember load(Cursor cursor) {
			// CONTENT_URI resolves to ContactInfo's user table URI, so getItemUri on a loaded
			// member addresses the user row.
			uri = CONTENT_URI;
			rowId = cursor.getLong(0);
			userId = cursor.getString(1);
			userName = cursor.getString(2);
			cellPhone = cursor.getString(3);
			email = cursor.getString(4);
			deptName = cursor.getString(5);
			thumbUrl = cursor.getString(6);
			imageUrl = cursor.getString(7);
			openCellPhone = (cursor.getInt(8) == 1) ? true : false;
			chattAllowed = (cursor.getInt(9) == 1) ? true : false;
			appInstalled = (cursor.getInt(10) == 1) ? true : false;
			userState = cursor.getInt(11);
			groupId = cursor.getString(12);
			memberStatus = cursor.getInt(13);
			// Column 13 ("state") feeds memberStatus and column 14 ("member") feeds leaderType.
			// toGroupUser maps them back the same way.
			leaderType = cursor.getInt(14);
			return this;
		}

		/**
		 * Members report as groups, unlike plain ContactInfo.
		 */
		@Override
		public boolean isGroup() {
			return true;
		}
	}
	
	/********************************************************************************
	 * Group User Table class
	 ********************************************************************************/
	public static class ExtendMenuTable extends TTTalkContent {

		public static final Uri CONTENT_URI = Uri.parse(baseUri + "/userGroup");

		static {
			Uri.parse(baseUri + "/userGroupUserIdField");
		}
		
		public static Uri buildIdUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

		public String userId;
		public String groupId;
		public int state;
		public int member;
		
		public ExtendMenuTable() {
			uri = CONTENT_URI;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer("toString - GroupUser=");
			buffer.append("mId=" + rowId);
			buffer.append("mUserId=" + userId + ", ");
			buffer.append("mGroupId=" + groupId);
			return buffer.toString();
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("group_id", groupId);
			values.put("user_id", userId);
			values.put("state", state);
			values.put("member", member);
			return values;
		}

		/**
		 * Column 1 is group_id and column 2 is user_id, which is the reverse of the field
		 * declaration order.
		 */
		@Override
		public ExtendMenuTable load(Cursor cursor) {
			uri = CONTENT_URI;
			rowId = cursor.getLong(0);
			groupId = cursor.getString(1);
			userId =cursor.getString(2);
			state = cursor.getInt(3);
			member = cursor.getInt(4);
			return this;
		}

		/**
		 * Same contract as setState: persisted row only, one column updated, and the field changes
		 * before the write.
		 */
		public void setMember(Context context, int member) {
			if (!isPersisted())
				throw new UnsupportedOperationException();

			this.member = member;

			ContentValues values = new ContentValues();
			ContentResolver cr = context.getContentResolver();
			values.put("member", member);
			cr.update(getItemUri(), values, null, null);
		}

		public void setState(Context context, int state) {
			if (!isPersisted())
				throw new UnsupportedOperationException();

			this.state = state;

			ContentValues values = new ContentValues();
			ContentResolver cr = context.getContentResolver();
			values.put("state", state);
			cr.update(getItemUri(), values, null, null);
		}
	}

	/********************************************************************************
	 * User Table class
	 ********************************************************************************/
	public static class ContactInfo extends TTTalkContent {

		public static final String[] PROJECTION = new String[] {
			"_id", "user_id", "user_name", "cell_phone", "email", "dept_name",
			"thumb_url", "image_url", "open_cell_phone", "chatt_allow", "app_install",
			"user_state", "user_sort", "user_name_real"
		};

		public static final Uri CONTENT_URI = Uri.parse(baseUri + "/user");
		public static final Uri USER_ID_FIELD_URI = Uri.parse(baseUri + "/userUserIdField");

		/**
		 * Returns an empty array for an empty list. The list itself must not be null.
		 */
		public static String[] toIdArray(ArrayList<ContactInfo> list) {
			if (!list.isEmpty()) {
				String[] arr = new String[list.size()];
				for (int i = 0; i < list.size(); i++) {
					arr[i] = list.get(i).userId;
				}
				return arr;
			}
			return new String[0];
		}

		public static ArrayList<String> toIdList(ArrayList<ContactInfo> list) {
			ArrayList<String> arr = new ArrayList<String>();
			for (ContactInfo c : list) {
				arr.add(c.userId);
			}
			return arr;
		}
		
		public static Uri buildUserIdUri(String userId) {
            return USER_ID_FIELD_URI.buildUpon().appendPath(userId).build();
        }

		public String userId;
		public String userName;
		public String realName;
		public String cellPhone;
		public String email;
		public String deptName;
		public String thumbUrl;
		public String imageUrl;
		public String sortKey;
		public boolean openCellPhone;
		public boolean chattAllowed;
		public boolean appInstalled;
		public int userState;
		public int userFlag;

		/**
		 * Defaults used until load or fillFromJson: phone shown, state 1, flag 1. userFlag is not
		 * written to ContentValues.
		 */
		public ContactInfo() {
			uri = CONTENT_URI;
			openCellPhone = true;
			userState = 1;
			userFlag = 1;
		}

		/**
		 * Indices follow PROJECTION. Column 12 is the sort key and column 13 the real name.
		 */
		@Override
		public ContactInfo load(Cursor cursor) {
			uri = CONTENT_URI;
			rowId = cursor.getLong(0);
			userId = cursor.getString(1);
			userName = cursor.getString(2);
			cellPhone = cursor.getString(3);
			email = cursor.getString(4);
			deptName = cursor.getString(5);
			thumbUrl = cursor.getString(6);
			imageUrl = cursor.getString(7);
			openCellPhone = (cursor.getInt(8) == 1) ? true : false;
			chattAllowed = (cursor.getInt(9) == 1) ? true : false;
			appInstalled = (cursor.getInt(10) == 1) ? true : false;
			userState = cursor.getInt(11);
			sortKey = cursor.getString(12);
			realName = cursor.getString(13);
			return this;
		}
		
		@Override public String toString() {
			StringBuffer buffer = new StringBuffer("toString - User=");
			buffer.append("mId=" + rowId + ", ");
			buffer.append("mUserId=" + userId + ", ");
			buffer.append("mUserName=" + userName + ", ");
			buffer.append("mAppInstall=" + appInstalled + ", ");
			buffer.append("mThumbUrl=" + thumbUrl + ", ");
			buffer.append("mSort=" + sortKey);
			return buffer.toString();
		}

		@Override
		public ContentValues toContentValues() {
			ContentValues values = new ContentValues();
			values.put("user_id", this.userId);
			values.put("user_name", this.userName);
			values.put("cell_phone", this.cellPhone);
			values.put("email", this.email);
			values.put("dept_name", this.deptName);
			values.put("thumb_url", this.thumbUrl);
			values.put("image_url", this.imageUrl);
			// Booleans are stored as 1 or 0, matching the == 1 test in load.
			values.put("open_cell_phone", this.openCellPhone ? 1 : 0);
			values.put("chatt_allow", this.chattAllowed ? 1 : 0);
			values.put("app_install", this.appInstalled ? 1 : 0);
			values.put("user_state", this.userState);
			values.put("user_sort", this.sortKey);
			values.put("user_name_real", this.realName);
			return values;
		}

		/**
		 * The store entry for this userId is invalidated only after the superclass update has run.
		 * The row count is passed through unchanged.
		 */
		@Override
		public int update(Context context, ContentValues contentValues) {
			int rows = super.update(context, contentValues);
			ContentStore.getInstance().evictContact(this.userId);
			return rows;
		}
		
		public String getDisplayName() {
			return StringFormatter.formatName(userName, realName);
		}

		/**
		 * False whenever either id is null, including when both are null.
		 */
		public boolean hasSameUserId(ContactInfo user) {
			return (this.userId == null || user == null || user.userId == null) ? false : this.userId.equals(user.userId);
		}

		public boolean isGroup() {
			return false;
		}
	}
}
