/*
 * Runs the store on one SQLite database whose tables are created from SCHEMA on first open, and
 * maps content uris onto tables through PATHS and the Rows helper. query runs a full SELECT or
 * write statement passed as the selection as it stands, and otherwise treats the selection as a
 * where clause joined to the uri's key columns. insert, update and delete resolve the table
 * through Rows in the same way and notify observers of the uri afterwards. applyBatch wraps a
 * batch in one transaction. The static helpers at the end reach the provider through the
 * application's content resolver to upsert, purge and delete rows.
 */
package com.lorsatix.mthink.store;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.lorsatix.mthink.TTTalkApplication;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

/**
 * The store's content provider over one SQLite database. A query runs the complete SQL statement
 * that the store passes as its selection; /<table>/<_id> and the /<x>Field/<value> paths pick
 * rows by their key columns.
 */
public class TTTalkDBProvider extends ContentProvider {

    /**
     * deleteGroup sends its batch of operations to this authority through the resolver.
     */
    public static final String AUTHORITY = "com.lorsatix.mthink.khu.store.provider";

    // First path segment, table, then the key columns that the following segments give
    private static final String[][] PATHS = {
            {"user", "TTT_USER"}, {"userUserIdField", "TTT_USER", "user_id"},
            {"group", "TTT_GROUP"}, {"groupGroupIdField", "TTT_GROUP", "group_id"},
            {"userGroup", "TTT_USER_GROUP"}, {"userGroupUserIdField", "TTT_USER_GROUP", "user_id"},
            {"groupAlarm", "TTT_GROUP_ALARM"}, {"groupAlarmGroupIdField", "TTT_GROUP_ALARM", "groupId"},
            {"chatt", "TTT_CHATT"}, {"chattMessageIdField", "TTT_CHATT", "msg_id"},
            {"chattTopicField", "TTT_CHATT", "topic"},
            {"chattRoom", "TTT_CHATT_ROOM"}, {"chattRoomTopicField", "TTT_CHATT_ROOM", "topic"},
            {"reader", "TTT_CHATT_READER"}, {"readerMessageIdField", "TTT_CHATT_READER", "msg_id"},
            {"feed", "TTT_FEED"}, {"feedMessageIdField", "TTT_FEED", "feed_id"},
            {"feedComment", "TTT_FEED_COMMENT"}, {"feedCommentMessageIdField", "TTT_FEED_COMMENT", "comment_id"},
            {"channel", "TTT_CHANNEL"}, {"channelIdField", "TTT_CHANNEL", "channel_id"},
            {"extendMenu", "TTT_EXTEND_MENU"}, {"extendMenuCodeField", "TTT_EXTEND_MENU", "menu_code"},
            {"notification", "TTT_NOTIFICATION"}, {"notificationIdField", "TTT_NOTIFICATION", "type", "id_key"},
            {"draft", "TTT_DRAFT"}};

    /**
     * These statements run once, in order, when the database file is first created. Every table
     * has an autoincrement _id, which Rows uses when a plain table path carries a second segment.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE TTT_USER (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT, user_name TEXT, cell_phone TEXT, email TEXT, dept_name TEXT, thumb_url TEXT, image_url TEXT, open_cell_phone INTEGER, chatt_allow INTEGER, app_install INTEGER, user_state INTEGER, user_sort TEXT, user_name_real TEXT)",
            "CREATE TABLE TTT_GROUP (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, group_name TEXT, group_type INTEGER, group_order INTEGER, group_color INTEGER, thumb_url TEXT, image_url TEXT, group_chat INTEGER, member_count INTEGER, leaderYn INTEGER)",
            "CREATE TABLE TTT_USER_GROUP (_id INTEGER PRIMARY KEY AUTOINCREMENT, group_id TEXT, user_id TEXT, state INTEGER, member INTEGER)",
            "CREATE TABLE TTT_GROUP_ALARM (_id INTEGER PRIMARY KEY AUTOINCREMENT, groupId TEXT, notification INTEGER, ringtone TEXT)",
            "CREATE TABLE TTT_CHATT (_id INTEGER PRIMARY KEY AUTOINCREMENT, topic TEXT, msg_id TEXT, sender_id TEXT, msg_type INTEGER, content_type INTEGER, content TEXT, msg_time INTEGER, msg_state INTEGER, count INTEGER, msg_read INTEGER)",
            "CREATE TABLE TTT_CHATT_ROOM (_id INTEGER PRIMARY KEY AUTOINCREMENT, topic TEXT, type INTEGER, members TEXT, create_date INTEGER, update_date INTEGER)",
            "CREATE TABLE TTT_CHATT_READER (_id INTEGER PRIMARY KEY AUTOINCREMENT, topic TEXT, msg_id TEXT, reader_id TEXT, msg_time INTEGER)",
            "CREATE TABLE TTT_FEED (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id TEXT, sender_id TEXT, recipients TEXT, feed_type INTEGER, content_type INTEGER, share TEXT, title TEXT, sumuptext TEXT, bookmark INTEGER, state INTEGER, likes INTEGER, like INTEGER, comments INTEGER, reads INTEGER, read INTEGER, event_start INTEGER, event_end INTEGER, event_start_date INTEGER, event_end_date INTEGER, event_repeat INTEGER, event_allday INTEGER, attachments TEXT, hash_tags TEXT, create_date INTEGER, update_date INTEGER, message TEXT, likers TEXT, readers TEXT)",
            "CREATE TABLE TTT_FEED_COMMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id TEXT, comment_id TEXT, sender_id TEXT, state INTEGER, comment TEXT, attachments TEXT, create_date INTEGER, update_date INTEGER, temporary TEXT)",
            "CREATE TABLE TTT_CHANNEL (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id TEXT, channel_name TEXT, thumb_url TEXT, image_url TEXT, type INTEGER, state INTEGER, channel_order INTEGER, subscribed INTEGER, enable_cmnt INTEGER)",
            "CREATE TABLE TTT_EXTEND_MENU (_id INTEGER PRIMARY KEY AUTOINCREMENT, menu_code TEXT, menu_name TEXT, link_text TEXT, link_type TEXT, download_url TEXT, menu_type INTEGER, extend_menu_order INTEGER)",
            "CREATE TABLE TTT_NOTIFICATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, push_id TEXT, push_state INTEGER, sender_id TEXT, type INTEGER, state INTEGER, read INTEGER, create_date INTEGER, id_key TEXT, message TEXT)",
            "CREATE TABLE TTT_DRAFT (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, parent_key TEXT, message TEXT)"};

    /**
     * Created in onCreate; every query and write opens the database through it.
     */
    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // The version is fixed at 1, so SQLiteOpenHelper calls onCreate only when the file
            // does not exist yet, and onUpgrade never runs while the version stays 1.
            super(context, "tttalk.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    // The table, where clause and arguments that a uri and a selection name
    private static final class Rows {
        final String table;
        /**
         * May be null when neither keys nor a selection apply, which makes update and delete touch
         * every row of the table.
         */
        final String where;
        /**
         * Key values from the path come first, then the caller's selection args, in the same order
         * as the placeholders in where.
         */
        final String[] args;

        /**
         * For example, /notificationIdField/3/abc gives table TTT_NOTIFICATION with where (type=?)
         * AND (id_key=?) and args 3 and abc. /user/5 gives _id=? with 5, and /user gives no key at
         * all. A selection is then ANDed after the key clause.
         */
        Rows(Uri uri, String selection, String[] selectionArgs) {
            List<String> segments = uri.getPathSegments();
            String[] path = null;
            for (String[] p : PATHS) {
                // Only the first segment picks the entry, and an empty path never matches.
                if (!segments.isEmpty() && p[0].equals(segments.get(0))) {
                    path = p;
                }
            }
            // An unknown or empty path rejects the call with IllegalArgumentException, which
            // insert, update, delete and the where-clause branch of query all pass on.
            if (path == null) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            table = path[1];
            String key = null;
            // Sized to the segments after the first, so a bare table path yields an empty array
            // rather than null.
            String[] keyArgs = new String[segments.size() - 1];
            if (path.length > 2) {
                // Each key column from index 2 onward takes the segment one position earlier, so
                // columns and segments line up in order.
                for (int i = 2; i < path.length; i++) {
                    key = DatabaseUtils.concatenateWhere(key, path[i] + "=?");
                    keyArgs[i - 2] = segments.get(i - 1);
                }
            } else if (segments.size() == 2) {
                // A table without key columns takes a second segment as its row _id.
                key = "_id=?";
                keyArgs[0] = segments.get(1);
            }
            where = DatabaseUtils.concatenateWhere(key, selection);
            // With no selection args, the key args are used alone.
            args = selectionArgs == null ? keyArgs : DatabaseUtils.appendSelectionArgs(keyArgs, selectionArgs);
        }
    }

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Chooses one of three paths by the statement type of selection: a write statement runs
     * through execSQL, a SELECT runs raw, and anything else is used as a where clause on the uri's
     * table.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Writable, since the write branch below executes statements through this same handle.
        SQLiteDatabase db = helper.getWritableDatabase();
        int type = selection == null ? DatabaseUtils.STATEMENT_OTHER : DatabaseUtils.getSqlStatementType(selection);
        // getSqlStatementType judges only the first three letters, so a where clause such as
        // update_date > ? or deleted=1 would count as a write. The regex keeps write handling only
        // for selections that really begin with insert, update, replace or delete followed by
        // whitespace, case-insensitively and across lines. Everything else goes back to being a
        // where clause.
        if (type == DatabaseUtils.STATEMENT_UPDATE && !selection.trim().matches("(?is)(insert|update|replace|delete)\\s.*")) {
            type = DatabaseUtils.STATEMENT_OTHER;
        }
        if (type == DatabaseUtils.STATEMENT_UPDATE) {
            // The store runs UPDATE statements through query as well
            db.execSQL(selection, selectionArgs == null ? new Object[0] : selectionArgs);
            notifyChange(uri);
            // A write has nothing to read back, so callers get a cursor with no columns and no
            // rows.
            return new MatrixCursor(new String[0]);
        }
        Cursor cursor;
        if (type == DatabaseUtils.STATEMENT_SELECT) {
            // A complete SELECT runs as given; the uri, projection and sortOrder play no part in
            // it.
            cursor = db.rawQuery(selection, selectionArgs);
        } else {
            Rows rows = new Rows(uri, selection, selectionArgs);
            cursor = db.query(rows.table, projection, rows.where, rows.args, null, null, sortOrder);
        }
        // Ties the cursor to the uri, so the notifyChange sent after every write here marks it as
        // changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table is taken from the uri and key segments are ignored. insertOrThrow raises
        // an SQLException on failure instead of returning -1.
        long id = helper.getWritableDatabase().insertOrThrow(new Rows(uri, null, null).table, null, values);
        notifyChange(uri);
        // The new row id is appended to the given uri, e.g. inserting into /user with row id 12
        // returns /user/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Rows rows = new Rows(uri, selection, selectionArgs);
        // A null where (a bare table path with no selection) updates every row of the table.
        int count = helper.getWritableDatabase().update(rows.table, values, rows.where, rows.args);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Rows rows = new Rows(uri, selection, selectionArgs);
        // As with update, a bare table uri with no selection deletes every row, e.g. /chatt clears
        // TTT_CHATT.
        int count = helper.getWritableDatabase().delete(rows.table, rows.where, rows.args);
        notifyChange(uri);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        // super.applyBatch calls this provider's insert, update and delete once per operation, so
        // they all run inside this transaction.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            // Reached only when every operation succeeded. If any operation throws, endTransaction
            // rolls the whole batch back and the exception goes to the caller, although change
            // notifications have already gone out per operation.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri) {
        // A null observer means every registered observer of the uri is told, with none excluded.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static ContentResolver resolver() {
        // The static helpers have no provider instance, so they go through the application
        // context's resolver.
        return TTTalkApplication.appContext.getContentResolver();
    }

    // Updates the rows under keyUri, or inserts the values when there are none
    private static void upsert(Uri keyUri, Uri tableUri, ContentValues values) {
        // Null values skip the row entirely. An update count of zero means no row has that key
        // yet, so the values are inserted under the table uri instead. A key matching several rows
        // has all of them updated.
        if (values != null && resolver().update(keyUri, values, null, null) == 0) {
            resolver().insert(tableUri, values);
        }
    }

    /** Stores the chat rooms, each under its topic. */
    public static void upsertGroups(ArrayList<TTTalkContent.ChatRoom> rooms) {
        for (TTTalkContent.ChatRoom room : rooms) {
            // Each room goes through upsert with its topic uri, so an existing row for that topic
            // is updated in place rather than duplicated.
            upsert(TTTalkContent.ChatRoom.buildTopicFieldUri(room.topic), TTTalkContent.ChatRoom.CHAT_ROOM_URI, room.toContentValues());
        }
    }

    /** Stores the feeds, each under its feed id. */
    public static void upsertFeeds(ArrayList<TTTalkContent.Feed> feeds) {
        for (TTTalkContent.Feed feed : feeds) {
            upsert(TTTalkContent.Feed.buildMessageIdUri(feed.feedId), TTTalkContent.Feed.FEED_URI, feed.toContentValues());
        }
    }

    /** Stores the comments, each under its comment id. */
    public static void saveFeedComments(ArrayList<TTTalkContent.FeedComment> comments) {
        for (TTTalkContent.FeedComment comment : comments) {
            upsert(TTTalkContent.FeedComment.buildMessageIdUri(comment.commentId), TTTalkContent.FeedComment.feedCommentUri, comment.toContentValues());
        }
    }

    /** Deletes the feeds created more than the given days ago, with their comments. */
    public static void purgeOlder(int days) {
        // days is widened to long before multiplying, so large values don't overflow int; 7 days
        // puts the cutoff 604800000 ms before now.
        String[] before = {Long.toString(System.currentTimeMillis() - days * 86400000L)};
        // Comments go first because their subquery finds the old feeds in TTT_FEED. Deleting the
        // feeds first would leave the subquery nothing to match, and the comments would stay.
        resolver().delete(TTTalkContent.FeedComment.feedCommentUri,
                "feed_id IN (SELECT feed_id FROM TTT_FEED WHERE create_date < ?)", before);
        resolver().delete(TTTalkContent.Feed.FEED_URI, "create_date < ?", before);
    }

    /** Deletes the group with its members and alarm, and returns the group rows deleted. */
    public static int deleteGroup(TTTalkContent.Group group) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // The three operations run in this order inside one transaction: rows with this group_id
        // under the ExtendMenuTable uri, then alarm rows under the group-id alarm uri with the id
        // appended as a path segment, then the group's own item uri.
        operations.add(ContentProviderOperation.newDelete(TTTalkContent.ExtendMenuTable.CONTENT_URI)
                .withSelection("group_id=?", new String[]{group.groupId}).build());
        operations.add(ContentProviderOperation.newDelete(
                TTTalkContent.GroupAlarm.GROUP_ID_URI.buildUpon().appendPath(group.groupId).build()).build());
        operations.add(ContentProviderOperation.newDelete(group.getItemUri()).build());
        try {
            // Index 2 is the third operation, the group row delete, so its count is what is
            // returned.
            int count = resolver().applyBatch(AUTHORITY, operations)[2].count;
            // Eviction happens only after the batch has committed.
            TTTalkContent.ContentStore.getInstance().evictGroup(group.groupId);
            return count;
        } catch (Exception e) {
            // Any failure, including a rolled-back batch, is logged and reported as 0 deleted
            // rows, without eviction.
            Logger.error("TTTalkDBProvider", "deleteGroup - Exception=" + e.getMessage(), e);
            return 0;
        }
    }
}
