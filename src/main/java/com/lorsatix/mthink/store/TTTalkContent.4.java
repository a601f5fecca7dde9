package com.lorsatix.mthink.store;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import config.AppConfig;
import format.UserKeyFormatter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import log.Logger;
import app.settings.SettingsStore2;

public abstract class TTTalkContent {

	public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyyMMdd");
	public long rowId = -1L;
	public Uri uri = null;
	private Uri itemUri = null;
	public int index = -1;

// @formatter:on
//@formatter:off

public static final class ChattReader extends TTTalkContent {

	public static final Uri readerUri = Uri.parse(BASE_URI + "/reader");

	static {
		Uri.parse(BASE_URI + "/readerMessageIdField");
	}

	public String topic;

	public String msgId;

	public String readerId;

	public long msgTime;

	public ChattReader() {
		this.uri = ChattReader.readerUri;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("topic", topic);
		values.put("msg_id", msgId);
		values.put("reader_id", readerId);
		values.put("msg_time", msgTime);
		return values;
	}

	@Override
	public ChattReader load(Cursor cursor) {
		uri = ChattReader.readerUri;
		rowId = cursor.getLong(0);
		topic = cursor.getString(1);
		msgId = cursor.getString(2);
		readerId = cursor.getString(3);
		msgTime = cursor.getLong(4);
		return this;
	}
}

public static class ContentStore {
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
	private Context context = null;
	private ConcurrentHashMap<String, UserGroupContent> cache = new ConcurrentHashMap<String, UserGroupContent>();
	private ConcurrentHashMap<String, Group> groupCache = new ConcurrentHashMap<String, Group>();
	private ConcurrentHashMap<String, Boolean> commentCache = new ConcurrentHashMap<String, Boolean>();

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
	if (AppConfig.FeatureFlags.isUserNameRealSearchEnabled()) {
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
public int insertReaders(ChattMessage message, String[] readerIds) {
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
					message.update2(context, v);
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
				ops2.add(ContentProviderOperation.newUpdate(ChattMessage.messageIdUri(messageId)).withValues(v).build());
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
	if (AppConfig.FeatureFlags.isUserNameRealSearchEnabled()) {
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
		Logger.info("TTTalkDataSet", "applyBatchDelete - LastPathTime=" + UserKeyFormatter.formatTime(context, lastPatchTime, true));
	}
	if (now_minus_10.getTimeInMillis() >= lastPatchTime) {
		clear();
		TTTalkDBProvider.purgeOlder(60);
		SharedPreferences.Editor editor = settings.openEditor();
		settings.setLastPatchTime(editor, now.getTime());
		settings.commitEditor(editor);
	}
}

// @formatter:on
public Cursor searchGroups(final String userId, final String filter) {
	if (TextUtils.isEmpty(filter)) {
		return queryRecipients(userId);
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
}// @formatter:on

}
