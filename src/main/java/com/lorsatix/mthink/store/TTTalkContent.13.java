package com.lorsatix.mthink.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.settings.SettingsStore2;
import logging.Logger;
import formatting.UserKeyFormatter;
import com.lorsatix.mthink.TTTalkApplication;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TTTalkContent {

	/**
	 * Every table URI below is built from this authority, so changing it moves all of them.
	 */
	public static final Uri baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

	/**
	 * -1 means not loaded from or stored to a table yet. Subclasses set uri to their table URI.
	 */
	public long rowId = -1L;
	public Uri uri = null;

	/********************************************************************************
	 * Menu Item class
	 ********************************************************************************/
	public static class MenuItem extends ChatMessage {

		public String menuName;
		public int menuType;
		public JSONArray subMenu;
		public String message;
		public ArrayList<MenuItem> subMenus;

		/**
		 * Type 1 keeps the raw subMenu array and type 2 the message. Other types set only the name
		 * and type. subMenus is not filled here. Returns this, or null if an exception escapes.
		 */
		public MenuItem fromJson(final JSONObject json) {
			MenuItem chatMsg = null;
			try {
				this.menuName = json.optString("menuName");
				this.menuType = json.optInt("menuType");
				if (menuType == 1) {
					this.subMenu = json.optJSONArray("subMenu");
				} else if (menuType == 2) {
					this.message = json.optString("message");
				}
				chatMsg = this;
			} catch (Exception e) {
				Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
			}
			return chatMsg;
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

		@Override
		public String getPreview() {
			return null;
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
			// group's name, and for types 10 and 20 the department falls back to the base or work
			// group section from settings.
			if (TextUtils.isEmpty(this.recipientDept)) {
				TTTalkApplication.appContext.getResources();
				Group group = ContentStore.getInstance().getGroup(this.recipientId);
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
					Group group = ContentStore.getInstance().getGroup(recipientId);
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
		public int update2(Context context, ContentValues contentValues) {
			int rows = super.update2(context, contentValues);
			ContentStore.getInstance().invalidateUser(this.userId);
			return rows;
		}
		
		public String getDisplayName() {
			return UserKeyFormatter.format(userName, realName);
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
