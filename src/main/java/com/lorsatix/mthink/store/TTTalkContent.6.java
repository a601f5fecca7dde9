package com.lorsatix.mthink.store;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.JsonReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public abstract class TTTalkContent
{
	public long rowId	= -1;
	public Uri uri		= null;

	public static interface BooleanListener {
		public abstract void onResult(boolean result);
	}

	public static interface IntLongListener {
		public abstract void onResult(int intValue, long longValue);
	}

	public static class OrganizationMember
	{
		public String deptCode		= null;
		public String deptName		= null;
		public String gubun			= null;
		public String userDeptName	= null;
		public boolean appInstalled	= false;

		public OrganizationMember parseJson(JSONObject objData)
		{
			deptCode = objData.optString("deptCode");
			deptName = objData.optString("deptName");
			gubun = objData.optString("gubun");
			userDeptName = objData.optString("userDeptName");

			objData.optInt("childDeptCnt");
			objData.optInt("childCnt");
			objData.optInt("mbrCnt");

			String custId = objData.optString("custId");
			int appInstallYn = objData.optInt("appInstallYn", 0);
			// Only the value 1 counts as installed. A missing key reads as 0 and so as not
			// installed.
			appInstalled = (appInstallYn == 1) ? true : false;
			String chattRoomId = objData.optString("chattRoomId");
			gubun = objData.optString("gubun");

			return this;
		}
	}

	public static class ExtendMenu extends ChatMessage
	{
		public String menuName			= null;
		public int menuType				= 0;
		public JSONArray subMenu		= null;
		public String message			= null;

		public ArrayList<ExtendMenu> subMenus;

		@Override
		public void setContentText(String contentText) {}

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

		public ExtendMenu fromJson(JSONObject menuObj)
		{
			try {
				this.menuName = menuObj.optString("menuName");
				this.menuType = menuObj.optInt("menuType");
				// Only menuType 1 fills subMenu and only menuType 2 fills message. Any other type
				// leaves both null.
				if (this.menuType == 1) {
					this.subMenu = menuObj.optJSONArray("subMenu");
				} else if (this.menuType == 2) {
					this.message = menuObj.optString("message");
				}

			} catch(Exception e) {
				Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
				// Signals failure to the caller with null rather than a half-filled menu.
				return null;
			}

			return this;
		}
	}

	public static class Organization
	{
		public String[] nodeNames = null;

		public Organization parseJson(JSONObject orgObj)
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
			nodeNames = nodeNamePath.split("\\|_\\|");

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

	public static class ContentStore
	{
		private Context context = null;
		private ConcurrentHashMap<String, ContactInfo> cache = new ConcurrentHashMap<String, ContactInfo>();

		public PushMessage getNotificationByPushId(String pushId)
		{
			Cursor cursor = null;
			PushMessage message = null;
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
				cursor = resolver.query( NotificationItem.CONTENT_URI, null, sql, new String[] { pushId }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						// The getters below read by position in the columns list. Reordering or
						// inserting a column shifts every index that follows it. Only the first
						// matching row is used.
						message = new PushMessage();
						message.rowId		= cursor.getLong(0);
						message.pushId		= cursor.getString(1);
						message.state		= cursor.getInt(2);
						message.senderId	= cursor.getString(3);
						message.type		= cursor.getInt(4);
						message.check		= (cursor.getInt(5) == 1) ? true : false;
						message.timestamp	= cursor.getString(6);
						message.key			= cursor.getString(7);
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

		public PushMessage getNotification(int type, int state, String key)
		{
			PushMessage rvMsg = null;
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
				cursor = resolver.query( NotificationItem.CONTENT_URI, null, sql, new String[] { intToString(type), intToString(state), key }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						PushMessage msg = new PushMessage();
						msg.rowId		= cursor.getLong(0);
						msg.pushId		= cursor.getString(1);
						msg.state		= cursor.getInt(2);
						msg.senderId	= cursor.getString(3);
						msg.type		= cursor.getInt(4);
						msg.check		= (cursor.getInt(5) == 1) ? true : false;
						msg.timestamp	= cursor.getString(6);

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

		public PushMessage getNotificationByType(int type, String key)
		{
			PushMessage rvMsg = null;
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
				cursor = resolver.query( NotificationItem.CONTENT_URI, null, sql, new String[] { intToString(type), key }, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						PushMessage msg = new PushMessage();
						msg.rowId		= cursor.getLong(0);
						msg.pushId		= cursor.getString(1);
						msg.state		= cursor.getInt(2);
						msg.senderId	= cursor.getString(3);
						msg.type		= cursor.getInt(4);
						msg.check		= (cursor.getInt(5) == 1) ? true : false;
						msg.timestamp	= cursor.getString(6);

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
						PushMessage.NOTIFICATION_URI,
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
				cursor = resolver.query( GroupInfo.GROUP_URI, null, "SELECT _id FROM TTT_GROUP WHERE group_id=?", new String[] {grpId}, null);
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
				cursor = resolver.query( GroupInfo.GROUP_URI, null, "SELECT _id FROM TTT_GROUP WHERE group_name=?", new String[] {grpName}, null);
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
				cursor = resolver.query( GroupInfo.GROUP_URI, null, "SELECT _id FROM TTT_GROUP WHERE group_Id != ? AND group_name=?", new String[] {mGrpId , mGrpName}, null);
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
				cursor = resolver.query( GroupInfo.GROUP_URI, null, "SELECT msg_id FROM TTT_CHATT WHERE msg_id=?", new String[] {msgId}, null);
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
}
