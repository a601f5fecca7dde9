package com.lorsatix.mthink.store;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.PhotoViewer;
import com.lorsatix.mthink.khu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;
import api.HttpCallback;
import api.UrlBuilder;
import format.UserKeyFormatter;

/**
 * TTTalkContent is a database information container having all properties.
 * <p>
 * Every container has the ability to insert/update and retrieve themself.
 */
public abstract class TTTalkContent {
	public static final Uri baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");
	public long rowId = -1L;
	public Uri uri = null;

	public static final class ChattTimeOrder extends ChatMessage {
		public String textContent;
		public CharSequence styledContent;

		@Override
		public String getContent() {
			return textContent;
		}

		@Override
		public void setContentText(String text) {
			this.textContent = text;
		}

		@Override
		public String getDisplayText() {
			return textContent;
		}

		@Override
		public String getPreview() {
			return textContent;
		}
	}

	public static class MenuItem extends ChatMessage {
		public String menuName;
		public int menuType;
		public JSONArray subMenu;
		public ArrayList<MenuItem> subMenus;
		public String message;

		@Override
		public String getContent() {
			return null;
		}

		@Override
		public String getPreview() {
			return null;
		}

		@Override
		public void setContentText(String text) {
		}

		@Override
		public String getDisplayText() {
			return null;
		}


		/**
		 * Type 1 reads subMenu and type 2 reads message; any other type sets only name and type.
		 * Missing strings become "". subMenus is not filled here. Returns this so calls can be
		 * chained.
		 */
		public MenuItem fromJson(JSONObject jsonData) {
			try {
				menuName = jsonData.optString("menuName");
				menuType = jsonData.optInt("menuType");
		        if (menuType==1)  {
		            subMenu = jsonData.optJSONArray("subMenu");
		        } 		        
		        else if (menuType==2) {
		        	message = jsonData.optString("message");
		        }
				return this;
			} catch (Exception ex) {
				logging.Logger.error("MTHINK", "toRestore - Exception=" + ex.getMessage(), ex);
				return null;
			}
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
			return TTTalkApplication.c.getResources().getString(R.string.chatt_zoon_summary_video);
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
				File localFile = FileLoader.v(localVideoPath);
				return localFile.exists();
			}
			return false;
		}

		public String getThumbUri() {
			// When the local thumbnail file is missing, the remote URL is used and made absolute.
			if (hasLocalThumb()) {
				return localThumbPath.startsWith("file:///") ? localThumbPath : "file:///" + localThumbPath;
			}
			return UrlBuilder.toAbsoluteUrl(remoteThumbUrl);			
		}

		public String getVideoUri() {
			if (hasLocalVideo()) {
				return localVideoPath.startsWith("file:///") ? localVideoPath : "file:///" + localVideoPath;
			}
			return UrlBuilder.toAbsoluteUrl(remoteUrl);
		}

		@Override
		public void onChanged() {
			if (!TextUtils.isEmpty(localThumbPath)) {
				File file = new File(localThumbPath);
				if (file.exists()) {
					if (logging.Logger.DEBUG) {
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
			return TTTalkApplication.c.getResources().getString(R.string.chatt_zoon_summary_photo);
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
				File localFile = FileLoader.v(localPath);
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
			return UrlBuilder.toAbsoluteUrl(remoteUrl);			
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
				File file = FileLoader.v(localPath);
				if (file.exists()) {
					if (logging.Logger.DEBUG) {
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
			return TTTalkApplication.c.getResources().getString(R.string.chatt_zoon_summary_file);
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
				File localFile = FileLoader.v(localPath);
				return localFile.exists();
			}
			return false;
		}

		public String getLocalPathUri() {
			return localPath.startsWith("file:///") ? localPath : "file:///" + localPath;
		}

		public String getRemoteUri() {
			return UrlBuilder.toAbsoluteUrl(remoteUrl);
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
				update2(TTTalkApplication.c, values);
			}
		}

		@Override
		public void onChanged() {
			// The local file is deleted only when previewText is set; file entries with no preview
			// keep their local copy.
			if (!TextUtils.isEmpty(previewText) && !TextUtils.isEmpty(localPath)) {
				File file = FileLoader.v(localPath);
				if (file.exists()) {
					if (logging.Logger.DEBUG) {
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
		private GroupInfo group;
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
				return 1;
			}
			if (r2.roomType == 60) {
				return 1;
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
				if (!c.userId.equals(AccountManager.UserSession.getUserId())) {
					name.append(UserKeyFormatter.formatName(c.userName, c.realName));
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

		public GroupInfo getGroup() {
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
					lastSummary = TTTalkApplication.c
							.getResources()
							.getString(R.string.chatt_zoon_summary_file);
				}
				break;
			case 2:
				lastSummary = TTTalkApplication.c
					.getResources()
					.getString(R.string.chatt_zoon_summary_photo);
				break;
			case 3:
				lastSummary = TTTalkApplication.c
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
				setGroup(store.findGroup(groupId));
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

		public void setGroup(GroupInfo group) {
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
					if (logging.Logger.DEBUG || logging.Logger.TRACE) {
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
				if (logging.Logger.DEBUG || logging.Logger.TRACE) {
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
			if (logging.Logger.DEBUG || logging.Logger.TRACE) {
				logging.Logger.log("TTT_CHATT_ROOM",
						"updateRoomType ChattRoom - mTopic=" + topic + ", roomType="
								+ roomType);
			}
			ContentValues values = new ContentValues();
			values.put("type", Integer.valueOf(roomType));
			return context.getContentResolver().update(getItemUri(), values, null, null);
		}

		@Override
		public Uri insert2(Context context) {
			if (logging.Logger.DEBUG || logging.Logger.TRACE) {
				logging.Logger.log("TTT_CHATT_ROOM", "save ChattRoom - mTopic=" + topic);
			}
			return super.insert2(context);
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
}
