package com.lorsatix.mthink.store;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import config.AppConfig;
import logging.Logger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TTTalkContent {
	
	public static final Uri baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");
	
	public long rowId = -1;
	public Uri uri = null;
	private Uri cachedUri = null;
	
	public interface BooleanListener {
		void onResult(boolean result);
	}
	

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	public static class MenuItem extends ChatMessage {
		public String menuName;
		public JSONArray subMenu;
		public int menuType;
		public String message;
		public ArrayList<MenuItem> subMenus;

		public MenuItem fromJson(JSONObject json) {
			try {
				menuName = json.optString("menuName");

				menuType = json.optInt("menuType");
				if (menuType == 1) {
					subMenu = json.optJSONArray("subMenu");
				} else if (menuType == 2) {
					message = json.optString("message");
				}
				return this;

			} catch (Exception ex) {
				Logger.error("MTHINK", "toRestore - Exception=" + ex.getMessage(), ex);
				return null;
			}
		}

		@Override
		public String getPreview() {
			return null;
		}

		@Override
		public String getContent() {
			return null;
		}

		@Override
		public void setContentText(String text) {

		}

		@Override
		public String getDisplayText() {
			return null;
		}
	}

	public static class ContentStore {

		private Context context = null;
		private static final char jamoChars[] = {'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ',
				'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};

		private ConcurrentHashMap<String, ContactInfo> cache = new ConcurrentHashMap<String, ContactInfo>();
		private ConcurrentHashMap<String, GroupInfo> groupCache = new ConcurrentHashMap<String, GroupInfo>();
		private ConcurrentHashMap<String, Boolean> commentCache = new ConcurrentHashMap<String, Boolean>();

		public void saveFeedComments(ArrayList<FeedComment> jsonArray) {
			TTTalkDBProvider.saveFeedComments(jsonArray);
		}

		public GroupInfo getGroupInfo(String param) {
			if (groupCache.containsKey(param)) {
				return groupCache.get(param);
			}
			Cursor cursor = null;
			try {
				final ContentResolver resolver = context.getContentResolver();

				cursor = resolver.query(GroupInfo.GROUP_URI, null, "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP WHERE group_id=?", new String[]{String.valueOf(param)}, null);
				if (cursor != null && cursor.moveToFirst()) {
					final GroupInfo info = TTTalkContent.fromCursor(cursor, GroupInfo.class);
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

		public ArrayList<PushMessage> getPushMessages(BooleanListener listener) {
			Cursor cursor = null;
			boolean cosume = false;
			try {
				final ArrayList<PushMessage> contents = new ArrayList<PushMessage>();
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
				cursor = resolver.query(PushMessage.NOTIFICATION_URI, null, sql, new String[] {intToString(2), intToString(2)}, null);
				while (cursor.moveToNext()) {
					PushMessage message = TTTalkContent.fromCursor(cursor, PushMessage.class);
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
				cursor = resolver.query(PushMessage.NOTIFICATION_URI, null, "SELECT _id FROM TTT_NOTIFICATION ORDER BY _id DESC LIMIT 1 OFFSET 300", null, null);
				if (cursor != null && cursor.moveToFirst()) {
					long idx = cursor.getLong(0);
					resolver.delete(PushMessage.NOTIFICATION_URI, "state != ? AND _id <= ?", new String[]{intToString(1), longToString(idx)});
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

				cursor = resolver.query(PushMessage.NOTIFICATION_URI, null, "SELECT id_key FROM TTT_NOTIFICATION WHERE type <> ?", new String[]{intToString(8)}, null);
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
				String loginUser = AppConfig.UserSession.getLoginUserId();
				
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

		public ArrayList<GroupInfo> getGroupsByType(int i) {
			Cursor cursor = null;
			try {
				final ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
				final ContentResolver resolver = context.getContentResolver();
				String query = "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP WHERE group_type=? ORDER BY group_order ASC, group_name ASC";
				if (TTTalkApplication.AppComponent.getInstance().isEnabled(13)) {
					query = "SELECT _id, group_id, group_name, group_type, group_order, group_color, thumb_url, image_url, group_chat, member_count, leaderYn FROM TTT_GROUP WHERE group_type=? ORDER BY group_order ASC, _id ASC";
				}
				cursor = resolver.query(GroupInfo.GROUP_URI, null, query, new String[]{Integer.toString(i)}, null);
				while(cursor.moveToNext()) {
					groups.add(TTTalkContent.fromCursor(cursor, GroupInfo.class));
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
				String loginUser = AppConfig.UserSession.getLoginUserId();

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
				String loginUser = AppConfig.UserSession.getLoginUserId();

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
				String loginUser = AppConfig.UserSession.getLoginUserId();
				String extClause = " ";
				if (AppConfig.FeatureFlags.isRealNameEnabled()) {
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
			Cursor cursor = resolver.query(FeedComment.CONTENT_URI, null, "UPDATE TTT_FEED SET read=1 WHERE read=?", new String [] { intToString(0) }, null);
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
			Cursor cursor = resolver.query(FeedComment.CONTENT_URI, null, "UPDATE TTT_NOTIFICATION SET read=1 WHERE read=?", new String [] { intToString(0) }, null);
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
	}
}
