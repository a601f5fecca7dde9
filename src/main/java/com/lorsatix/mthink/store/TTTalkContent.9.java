package com.lorsatix.mthink.store;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.khu.R;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import attachment.AttachmentCallback;
import config.AppConfig;
import logging.Logger;

public abstract class TTTalkContent {
	public static final Uri baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");

	public long rowId = -1L;
	public Uri uri = null;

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
		public int groupColor;
		public String thumbUrl;
		public String imageUrl;
		public String chattId;
		public boolean groupChat;
		public int memberCount;
		public boolean leader;

		public String filter = null;

		public Group() {
			this.uri = GROUP_URI;
		}

		@Override
		public int delete2(Context context) {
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
		public int update2(Context context, ContentValues values) {
			// The row is written first and the cached group invalidated after, so the next cache
			// read sees the new values.
			final int ret = super.update2(context, values);

			final ContentStore store = ContentStore.getInstance();
			store.invalidateGroup(this.groupId);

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
			this.groupColor = cursor.getInt(5);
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
				this.update2(TTTalkApplication.context, values);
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
				this.update2(TTTalkApplication.context, values);
			} else
				throw new UnsupportedOperationException();
		}
	}

	public static final class ChattReader extends TTTalkContent {
		public static final Uri readerUri = Uri.parse(baseUri + "/reader");
		public static final Uri readerMessageIdUri = Uri.parse(baseUri + "/readerMessageIdField");

		public String topic;
		public String msgId;
		public String readerId;
		public long msgTime;

		public ChattReader() {
			this.uri = readerUri;
		}

		@Override
		public ContentValues toContentValues() {
			final ContentValues values = new ContentValues();

			values.put("topic", this.topic);
			values.put("msg_id", this.msgId);
			values.put("reader_id", this.readerId);
			values.put("msg_time", this.msgTime);

			return values;
		}

		@Override
		public ChattReader load(Cursor cursor) {
			this.uri = readerUri;

			this.rowId = cursor.getLong(0);
			this.topic = cursor.getString(1);
			this.msgId = cursor.getString(2);
			this.readerId = cursor.getString(3);
			this.msgTime = cursor.getLong(4);

			return this;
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
		 * Type 1 and any unknown type both map to ChattTimeOrder.
		 */
		public static ChatMessage createByType(int contentType) {
			switch (contentType) {
				case 1:
					return new TTTalkContent.ChattTimeOrder();
				case 2:
					return new TTTalkContent.ActionChatt();
				case 3:
					return new TTTalkContent.PhotoChatt();
				case 4:
					return new TTTalkContent.TextMessage();
				default:
					return new TTTalkContent.ChattTimeOrder();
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
		public String extraText;
		public String extraData;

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
				this.update2(TTTalkApplication.context, values);
			}
		}

		/**
		 * The field always changes; the row is written only when stored.
		 */
		public void setMsgState(int msgState) {
			this.msgState = msgState;

			if (this.isPersisted()) {
				ContentValues values = new ContentValues();
				values.put("msg_state", msgState);
				this.update2(TTTalkApplication.context, values);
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

	public static final class ChattTimeOrder extends ChatMessage {
		public CharSequence styledText;
		public String text2;

		@Override
		public void setContentText(String content) {
			this.text2 = content;
		}

		@Override
		public String getDisplayText() {
			return this.text2;
		}

		@Override
		public String getPreview() {
			return this.text2;
		}

		@Override
		public String getContent() {
			return this.text2;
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

	public static class Notification extends TTTalkContent implements Comparator<Notification> {
		public int category;
		public String contentId;
		public String senderId;
		public int type;
		public String idKey;
		public String contentJson;
		public int state;
		public boolean deleted;
		public boolean read;
		public long timestamp;
		public TTTalkContent content;
		public String extraText;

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
						if (event.allDayFlag == 1 && !TextUtils.isEmpty(event.place)) {
							return event.place;
						}
						return event.title;
					}
					break;
			}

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
		public int update2(Context context, ContentValues values) {
			if (this.isPersisted()) {
				ContentStore store = ContentStore.getInstance();

				// Unlike updateExisting, each member insert here is a separate provider call made
				// before the group update, not one batch.
				for (GroupMember m : this.members) {
					if (!store.existsUser(m.userId)) {
						m.insert2(context);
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

				return super.update2(context, values);
			} else {
				throw new UnsupportedOperationException();
			}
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
			this.groupColor = root.optInt("skinColor");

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

	public static abstract class AttachmentContent extends ChatMessage {
		protected int position2;

		public abstract String getLabel();

		public int getPosition() {
			return this.position2;
		}

		public void setPosition(int pos) {
			this.position2 = pos;
		}

		public abstract void execute(Context context, int command, String contentType, AttachmentCallback callback);
	}
}
