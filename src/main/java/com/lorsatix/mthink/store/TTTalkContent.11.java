package com.lorsatix.mthink.store;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.TextUtils;
import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.common.ImageDisplay;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;
import remote.AttachmentOpener;
import text.Helper;
import user.UserKeyFormatter;

/**
 * Base class for MThink content (attachements, feeds, calendar events,...)
 */
public abstract class TTTalkContent {
	
	public static final Uri baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");

	// định dạng thời gian: "yyyyMMdd"
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	
	// chỉ số trong cơ sở dữ liệu
	public long rowId = -1; 
	
    // Provider URI
    public Uri uri = null;
    
    // Custom attribute
    public int position = -1;

	// hiển thị danh sách menu.
    public static class MenuItem extends ChatMessage {

        public String menuName;

        public int menuType;

        public String message;
        public JSONArray subMenu;

        public ArrayList<MenuItem> subMenus;

        @Override
        public String getContent() {
            return null;
        }

        @Override
        public void setContentText(String message) {

        }

        @Override
        public String getPreview() {
            return null;
        }

        @Override
        public String getDisplayText() {
            return null;
        }


        /**
         * Returns this so calls can be chained. Type 1 reads only subMenu and type 2 reads only
         * message; other types set just the name and type. Fields not read keep their previous
         * values. subMenus is not filled here.
         */
        public MenuItem fromJson(JSONObject json) {
            try {
                menuName = json.optString("menuName");
                menuType = json.optInt("menuType");

                if (menuType == 1) {
                    subMenu = json.optJSONArray("subMenu");
                } else if (menuType == 2) {
                    message = json.optString("message");
                }
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);

                return null;
            }

            return this;
        }
    }

	// Feed Attach Provider ===========================================================================
	/** base feed attachment class */
    public static abstract class FeedAttachment implements Parcelable {
        public String parentId;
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
            if (!TextUtils.isEmpty(parentId)) {
                json.put("parent_id", parentId);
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
         * org.json optString returns "" for a missing key, so parentId and fileId come back as ""
         * rather than null when toJson left them out.
         */
        protected FeedAttachment restoreFromJson(org.json.JSONObject json) {
            parentId = json.optString("parent_id");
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
            dest.writeString(parentId);
            dest.writeString(fileId);
            dest.writeInt(fileSeq);
            dest.writeString(fileName);
            dest.writeLong(fileSize);
            dest.writeString(localPath);
        }

        public FeedAttachment(Parcel src) {
            parentId = src.readString();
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
            
            return AttachmentOpener.resolve(remoteFileUrl);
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
            
            return AttachmentOpener.resolve(thumbUrl);
        }

        @Override
        public String getDisplayUrl() {
            if (hasLocalFile()) {
                return localPath.startsWith("file:///") ? localPath : "file:///" + localPath;
            }
            
            return AttachmentOpener.resolve(remotePathUrl);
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
            
            return AttachmentOpener.resolve(thumbUrl);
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
            
            return AttachmentOpener.resolve(remoteUrl);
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
        public int delete2(Context context) {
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
                    content = ContentWrapper.parse(json);

                rowId = c.getLong(0);

                title = c.getString(1);
                body = c.getString(2);

                viewCount = c.getInt(4);
                commentCount = c.getInt(5);

                regUserId = c.getString(7);
                senderKey = c.getString(8);

                status = c.getInt(10);
                pinned = (c.getInt(9) == 1);
                category = c.getInt(11);
                hidden = c.getInt(12) == 1;
                type = c.getInt(13);
                ordinal = c.getInt(14);
                deleted = c.getInt(15) == 1;
                regTime = c.getLong(16);
                updTime = c.getLong(17);

                startTime = c.getLong(18);
                endTime = c.getLong(19);
                flags = c.getInt(20);
                allDay = c.getInt(21) == 1;
                regDate = c.getLong(24);
                updDate = c.getLong(25);
                location = c.getString(26);
                extraText = c.getString(27);

                // The raw column value is read first and then replaced by its formatted form.
                senderKey = UserKeyFormatter.format(senderKey);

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
                others.clear();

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
                extras = c.getString(23);
                setExtras(extras);

            } catch (Exception e) {
                Logger.error("MTHINK", "restore - Exception=" + e.getMessage(), e);
            }
            return this;
        }
    }
}
