package com.lorsatix.mthink.store;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import com.lorsatix.mthink.TTTalkApplication;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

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
        private ConcurrentHashMap<String, GroupInfo> groupCache = new ConcurrentHashMap<>();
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

        public static String intToString(int value) {
            return Integer.toString(value);
        }

        public static String longToString(long value) {
            return Long.toString(value);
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

        public ArrayList<TTTalkContent.GroupInfo> getGroups() {
            String order = TTTalkApplication.AppComponent.getFeatureHolder().isEnabled(13) ?
                    "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP ORDER BY group_order ASC, _id ASC" :
                    "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP ORDER BY group_order ASC, group_name ASC";
            Cursor cursor = null;
            try {
                ArrayList<GroupInfo> groups = new ArrayList<>();
                cursor = this.context.getContentResolver().query(GroupInfo.GROUP_URI, null, order, null, null);
                while (cursor.moveToNext()) {
                    groups.add(fromCursor(cursor, GroupInfo.class));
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
                    if (AppConfig.FeatureFlags.isRealNameSearchEnabled()) {
                        finalQuery = " OR " + this.buildNameClause("user_name_real", text);
                    }

                    finalQuery = "SELECT _id, user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, user_sort, user_name_real FROM TTT_USER WHERE user_state=1 AND ( " + this.buildNameClause("user_name", text) + " OR " + this.buildNameClause("dept_name", text) + finalQuery + " ) ORDER BY user_sort ASC, user_name ASC";
                } else {
                    finalQuery = "SELECT _id, user_id, user_name, cell_phone, email, dept_name, thumb_url, image_url, open_cell_phone, chatt_allow, app_install, user_state, user_sort, user_name_real FROM TTT_USER WHERE user_state=1 AND ( " + this.buildNameClause("user_name", text) + " )ORDER BY user_sort ASC, user_name ASC";
                }

                return this.context.getContentResolver().query(ContactInfo.CONTENT_URI, null, finalQuery, null, null);
            }
        }
    }
}
