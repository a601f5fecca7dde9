package com.lorsatix.mthink.store;
import android.content.Context;
import android.database.Cursor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import log.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the menu item model and the content store, which reads local tables through the content
 * resolver.
 */
public abstract class TTTalkContent {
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

    // Reads drafts, feeds, comments and extension menus through the content resolver.
    public static class ContentStore {
        private Context context = null;

        /**
         * feedType -1 means no lookup. Types 0 and 2 take the sender from the user table, and
         * every other type takes it from the channel table. Returns null when no row matches
         * feedId.
         */
        public Feed getFeed(int feedType, String feedId) {
            Cursor rsCursor = null;
            Feed feed;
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
                if (Logger.DEBUG) {
                    Logger.debug("MTHINK", "getFeed - rsCursor.COUNT=" + rsCursor.getCount());
                }
                if (rsCursor != null && rsCursor.moveToFirst()) {
                    // Only the first row is read. If feed_id repeats, later rows are ignored.
                    feed = TTTalkContent.fromCursor(rsCursor, Feed.class);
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
                    feed = (EventEntity) TTTalkContent.fromCursor(rsCursor, EventEntity.class);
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
                FeedComment fromCursor = TTTalkContent.fromCursor(rsCursor, FeedComment.class);
                return fromCursor;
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
                    feed = (EventEntity) TTTalkContent.fromCursor(rsCursor, EventEntity.class);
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
                    feed = (EventEntity) TTTalkContent.fromCursor(rsCursor, EventEntity.class);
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
                    feed = (EventEntity) TTTalkContent.fromCursor(rsCursor, EventEntity.class);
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
                    feed = (EventEntity) TTTalkContent.fromCursor(rsCursor, EventEntity.class);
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
                ExtendMenu fromCursor = TTTalkContent.fromCursor(rsCursor, ExtendMenu.class);
                return fromCursor;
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
                    menuList.add((ExtendMenu) TTTalkContent.fromCursor(rsCursor, ExtendMenu.class));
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
        public ChatMessage2 findDraftByParentKey(String parentKey) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(ChatMessage2.DRAFT_URI, null, "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=?", new String[]{parentKey}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                ChatMessage2 fromCursor = TTTalkContent.fromCursor(rsCursor, ChatMessage2.class);
                return fromCursor;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Same lookup restricted to type 2 drafts.
         */
        public ChatMessage2 parentKeyDraft(String parentKey) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(ChatMessage2.DRAFT_URI, null, "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=? AND type=?", new String[]{parentKey, TTTalkContent.intToString(2)}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                ChatMessage2 fromCursor = TTTalkContent.fromCursor(rsCursor, ChatMessage2.class);
                return fromCursor;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }

        /**
         * Same lookup restricted to type 1 drafts.
         */
        public ChatMessage2 findTypedDraft(String parentKey) {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(ChatMessage2.DRAFT_URI, null, "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=? AND type=?", new String[]{parentKey, TTTalkContent.intToString(1)}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                ChatMessage2 fromCursor = TTTalkContent.fromCursor(rsCursor, ChatMessage2.class);
                return fromCursor;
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
        public ChatMessage2 findFeedDraft() {
            Cursor rsCursor = null;
            try {
                rsCursor = this.context.getContentResolver().query(ChatMessage2.DRAFT_URI, null, "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=? AND type=?", new String[]{"feed_draft_key", TTTalkContent.intToString(2)}, null);
                if (rsCursor == null || !rsCursor.moveToFirst()) {
                    return null;
                }
                ChatMessage2 fromCursor = TTTalkContent.fromCursor(rsCursor, ChatMessage2.class);
                return fromCursor;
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
                    String string = rsCursor.getString(0);
                    return string;
                }
                return null;
            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
            }
        }
    }
}
