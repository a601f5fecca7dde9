package com.lorsatix.mthink.store;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import com.lorsatix.mthink.common.Session;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import util.UserKeyFormatter;

public abstract class TTTalkContent {

    public static final Uri baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    public long rowId = -1L;
    public Uri uri = null;
    private Uri cachedUri = null;

    public int position = -1;

    public static class BotInfo {
        public int botId;
        public String botName;
        public String thumbUrl;
        public int botSeq;

        /**
         * Missing botName or thumbUrl stay null, and missing numbers become 0.
         */
        public BotInfo fromJson(JSONObject jsonObject) {
            botId = jsonObject.optInt("botId", 0);
            botName = jsonObject.optString("botName", null);
            thumbUrl = jsonObject.optString("thumbUrl", null);
            botSeq = jsonObject.optInt("botSeq", 0);

            return this;
        }

    }



    public static class ExtendMenu extends ChatMessage {
        public String menuName;
        public int menuType;
        public String message;
        public ArrayList<ExtendMenu> subMenus;

        // subMenus
        public JSONArray subMenu;

        @Override
        public String getPreview() {
            return null;
        }

        @Override
        public String getDisplayText() {
            return null;
        }

        @Override
        public void setContentText(String text) {

        }

        @Override
        public String getContent() {
            return null;
        }

        /**
         * menuType 1 carries a subMenu array and 2 a message; for other types only name and type
         * are set. Returns null on failure.
         */
        public ExtendMenu fromJson(JSONObject jsonObject) {
            try {
                menuName = jsonObject.optString("menuName");
                menuType = jsonObject.optInt("menuType");

                if (menuType == 1) {
                    subMenu = jsonObject.optJSONArray("subMenu");
                } else if (menuType == 2) {
                    message = jsonObject.optString("message");
                }
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }

            return this;
        }

    }

    public static class Feed extends TTTalkContent implements Comparator<Feed> {

        public static final Uri FEED_URI = Uri.parse(baseUri + "/feed");
        public static final Uri FEED_MESSAGE_ID_URI = Uri.parse(baseUri + "/feedMessageIdField");

        public String feedId = null;
        public String senderId = null;
        public int feedType = 0;
        public int contentType = 0;
        public int feedFlag = 0;

        public int state = 0;
        public String title = null;
        public String message = null;
        public String sumupText = null;
        public boolean bookmark = false;

        public int likes;
        public boolean like = false;
        public int comments;

        public int reads;
        public boolean read = true;

        public long eventStart = 0L;
        public long eventEnd = 0L;
        public long eventStartDate = 0L;
        public long eventEndDate = 0L;
        public int eventRepeat = 0;
        public boolean eventAllday = false;

        public long createDate;
        public long updateDate;

        public ArrayList<FeedRecipient> recipients = new ArrayList<FeedRecipient>();

        public FeedShare share = null;

        protected ArrayList<FeedAttachFile> files = new ArrayList<FeedAttachFile>();
        protected ArrayList<FeedAttachImage> images = new ArrayList<FeedAttachImage>();
        protected FeedAttachPlace place = null;

        public HashSet<String> hashTags = new HashSet<String>();
        public String hashTagText = null;
        public String senderDept;
        public String senderTitle;
        public String userNameReal;

        /**
         * Feeds default to the feed table URI.
         */
        public Feed() {
            super();
            uri = FEED_URI;
        }

        /**
         * Missing string keys become "" through optString, not null. title is read only for
         * feedType 1. Returns null only on an unexpected exception.
         */
        public static Feed fromJson(JSONObject jsonObject) {
            try {
                Feed feed = new Feed();
                feed.feedId = jsonObject.optString("feedId");
                feed.feedType = jsonObject.optInt("feedType", 0);
                feed.senderId = jsonObject.optString("senderId");
                feed.sumupText = jsonObject.optString("sumupText");
                feed.createDate = jsonObject.optLong("dateCreate");
                feed.updateDate = jsonObject.optLong("dateUpdate");
                if (feed.feedType == 1) {
                    feed.title = jsonObject.optString("title");
                }
                return feed;
            } catch (Exception e) {
                Logger.error("MTHINK", "toNotiRestore - Exception=" + e.getMessage(), e);
            }

            return null;
        }

        /**
         * messageId is appended as one path segment under feedMessageIdField.
         */
        public static Uri buildMessageIdUri(String messageId) {
            return FEED_MESSAGE_ID_URI.buildUpon().appendPath(messageId).build();
        }

        public void addImage(FeedAttachImage image) {
            images.add(image);
        }

        /**
         * Empty or null tags are ignored. The set drops duplicates, and hashTagText is rebuilt
         * after every add.
         */
        public void addHashTag(String tag) {

            if (!TextUtils.isEmpty(tag)) {
                hashTags.add(tag);
                hashTagText = joinHashTags();
            }
        }

        /**
         * Replaces all tags. A null or empty array leaves hashTagText null.
         */
        public void setHashTags(String[] tags) {
            hashTags.clear();

            if (tags != null && tags.length > 0) {
                for (String tag : tags) {
                    if (!TextUtils.isEmpty(tag))
                        hashTags.add(tag);
                }
            }

            hashTagText = joinHashTags();
        }

        /**
         * Only a larger state in o1 moves it later; after that, newer createDate sorts first. For
         * example, createDate 200 comes before 100 when states are equal.
         */
        @Override
        public int compare(Feed o1, Feed o2) {
            if ((o1.state - o2.state) > 0) {
                return 1;
            }
            if (o1.createDate < o2.createDate) {
                return 1;
            } else if (o1.createDate > o2.createDate) {
                return -1;
            }
            return 0;
        }

        /**
         * Content type 20 marks a photo; the first match is returned.
         */
        public FeedAttachImage getPhotoImage() {
            for (FeedAttachImage image : images) {
                if (image.getContentType() == 20)
                    return image;
            }

            return null;
        }

        public FeedAttachPlace getPlace() {
            return place;
        }

        /**
         * Content type 30 is assumed to be a FeedAttachVideo; the cast fails for any other image
         * subclass with that type.
         */
        public FeedAttachVideo getVideo() {
            for (FeedAttachImage image : images) {
                if (image.getContentType() == 30)
                    return (FeedAttachVideo) image;
            }

            return null;
        }

        /**
         * Returns the first recipient with a row id, or else the first recipient. An empty list
         * throws IndexOutOfBoundsException.
         */
        public FeedRecipient getPrimaryRecipient() {
            for (FeedRecipient recipient : recipients) {
                if (recipient.rowId != -1L)
                    return recipient;
            }

            return recipients.get(0);
        }

        public FeedShare getShare() {
            return share;
        }

        public boolean hasFiles() {
            return !files.isEmpty();
        }

        public boolean hasImages() {
            return !images.isEmpty();
        }

        public boolean hasPlace() {
            // A place only counts here when it has coordinates, unlike hasAttachments and
            // getAttachmentCount.
            return place != null && place.hasCoordinates();
        }

        public boolean hasAttachments() {
            return !images.isEmpty() || !files.isEmpty() || place != null;
        }

        public boolean hasEventStart() {
            return eventStart != 0;
        }

        /**
         * A recipient is selected when selectState is non-zero.
         */
        public boolean hasSelectedRecipient() {
            for (FeedRecipient recipient : recipients) {
                if (recipient.selectState != 0)
                    return true;
            }

            return false;
        }

        /**
         * An empty or null userId never matches.
         */
        public boolean isSelectedRecipient(String userId) {
            if (!TextUtils.isEmpty(userId)) {
                for (FeedRecipient recipient : recipients) {
                    if (recipient.selectState != 0 && recipient.userId.equals(userId))
                        return true;
                }
            }

            return false;
        }

        public boolean hasShare() {
            return share != null && share.isValid();
        }

        public HashSet<String> getHashTags() {
            return hashTags;
        }

        public boolean hasNoHashTags() {
            return hashTags.isEmpty();
        }

        public List<FeedAttachFile> getFiles() {
            return files;
        }

        public List<FeedAttachImage> getImages() {
            return images;
        }

        public ArrayList<FeedRecipient> getSelectedRecipients() {
            ArrayList<FeedRecipient> selected_recipients = new ArrayList<FeedRecipient>();

            for (FeedRecipient recipient : recipients) {
                if (recipient.selectState != 0)
                    selected_recipients.add(recipient);
            }

            return selected_recipients;
        }

        public ArrayList<FeedRecipient> getRecipients() {
            return recipients;
        }

        /**
         * Tags are joined with single spaces, in HashSet iteration order, which is not insertion
         * order. An empty set gives null, not "".
         */
        protected String joinHashTags() {

            if (!hashTags.isEmpty()) {
                int index = 0;
                StringBuffer buffer = new StringBuffer();
                for (String hashTag : hashTags) {

                    if (TextUtils.isEmpty(hashTag))
                        continue;

                    if (index == 0) {
                        buffer.append(hashTag);
                    } else {
                        buffer.append(" ");
                        buffer.append(hashTag);
                    }
                    index++;
                }

                return buffer.toString();

            }

            return null;
        }

        /**
         * Columns are read by fixed position, so this must match the projection order of the feed
         * query; only user_name_real is looked up by name. Any exception is logged and the partly
         * filled object is still returned.
         */
        @Override
        public Feed load(Cursor cursor) {
            try {
                String shareJson = cursor.getString(6);

                if (!TextUtils.isEmpty(shareJson)) {
                    share = FeedShare.fromJson(shareJson);
                }

                rowId = cursor.getLong(0);
                feedId = cursor.getString(1);
                senderId = cursor.getString(2);
                feedType = cursor.getInt(4);
                contentType = cursor.getInt(5);
                title = cursor.getString(7);
                message = cursor.getString(28);
                sumupText = cursor.getString(8);
                state = cursor.getInt(10);
                bookmark = (cursor.getInt(9) == 1);
                likes = cursor.getInt(11);
                like = (cursor.getInt(12) == 1);
                comments = cursor.getInt(13);
                reads = cursor.getInt(14);
                read = (cursor.getInt(15) == 1);
                eventStart = cursor.getLong(16);
                eventEnd = cursor.getLong(17);
                eventStartDate = cursor.getLong(18);
                eventEndDate = cursor.getLong(19);
                eventRepeat = cursor.getInt(20);
                eventAllday = (cursor.getInt(21) == 1);
                createDate = cursor.getLong(24);
                updateDate = cursor.getLong(25);
                senderDept = cursor.getString(26);
                senderTitle = cursor.getString(27);

                sumupText = UserKeyFormatter.normalize(sumupText);

                {
                    // user_name_real may be absent from some projections; getColumnIndex gives -1
                    // then and userNameReal keeps its previous value.
                    int columnIndex = cursor.getColumnIndex("user_name_real");

                    if (columnIndex != -1) {
                        userNameReal = cursor.getString(columnIndex);
                    }

                }

                // The lists and tags are cleared before refilling so that loading into a reused
                // object does not append to the old row's data.
                recipients.clear();

                files.clear();
                images.clear();

                hashTags.clear();

                String recipientsJson = cursor.getString(3);
                if (!TextUtils.isEmpty(recipientsJson)) {
                    JSONArray array = new JSONArray(recipientsJson);

                    for (int index = 0; index < array.length(); index++) {
                        JSONObject jsonObject = array.getJSONObject(index);

                        FeedRecipient recipient = new FeedRecipient().fromJson(jsonObject);
                        recipients.add(recipient);
                    }
                }

                String attachmentsJson = cursor.getString(22);

                if (!TextUtils.isEmpty(attachmentsJson)) {
                    JSONArray array = new JSONArray(attachmentsJson);

                    for (int index = 0; index < array.length(); index++) {

                        JSONObject jsonObject = array.getJSONObject(index);

                        FeedAttachment attachment = FeedAttachment.fromJson(jsonObject);

                        if (attachment != null) {
                            // 10: file, 20/30: image or video, 50: place
                            switch (attachment.getContentType()) {

                                case 10:

                                    files.add((FeedAttachFile) attachment);

                                    break;

                                case 20:
                                case 30:

                                    images.add((FeedAttachImage) attachment);

                                    break;

                                case 50:

                                    place = (FeedAttachPlace) attachment;

                                    break;
                            }
                        }
                    }
                }

                hashTagText = cursor.getString(23);
                // hash_tags is stored as one space-separated string; parseHashTags rebuilds the
                // set from it after the clear above.
                parseHashTags(hashTagText);
            } catch (Exception e) {
                Logger.error("MTHINK", "restore - Exception=" + e.getMessage(), e);
            }

            return this;
        }

        public void setPlace(FeedAttachPlace place) {
            this.place = place;
        }

        /**
         * Lists and hash tags are appended to, not replaced, and the copied list elements are the
         * same objects as in the source feed.
         */
        public void copyFrom(Feed feed) {
            recipients.addAll(feed.recipients);

            rowId = feed.rowId;
            feedId = feed.feedId;
            state = feed.state;
            senderId = feed.senderId;
            feedType = feed.feedType;
            contentType = feed.contentType;
            title = feed.title;
            message = feed.message;
            sumupText = feed.sumupText;
            bookmark = feed.bookmark;
            likes = feed.likes;
            like = feed.like;
            comments = feed.comments;
            reads = feed.reads;
            read = feed.read;
            eventStart = feed.eventStart;
            eventEnd = feed.eventEnd;
            eventStartDate = feed.eventStartDate;
            eventEndDate = feed.eventEndDate;
            eventRepeat = feed.eventRepeat;
            eventAllday = feed.eventAllday;
            createDate = feed.createDate;
            updateDate = feed.updateDate;
            files.addAll(feed.getFiles());
            images.addAll(feed.getImages());
            place = feed.getPlace();
            hashTags.addAll(feed.getHashTags());
            senderDept = feed.senderDept;
            senderTitle = feed.senderTitle;
            userNameReal = feed.userNameReal;
        }

        public void setShare(String feedId, int feedType, String senderId, String senderName, String thumbUrl, long timeStamp) {
            if (share == null)
                share = new FeedShare();

            share.feedId = feedId;
            share.feedType = feedType;
            share.senderId = senderId;
            share.senderName = senderName;
            share.thumbUrl = thumbUrl;
            share.timeStamp = timeStamp;
        }

        public int getFileCount() {
            return files.size();
        }

        public int getImageCount() {
            return images.size();
        }

        public int getAttachmentCount() {
            // The place adds one whenever it is set, with or without coordinates.
            return images.size() + files.size() + (place == null ? 0 : 1);
        }

        public String getDisplayName() {

            return UserKeyFormatter.formatName(senderDept, userNameReal);
        }

        /**
         * title is sent only for feedType 1 with a non-empty title; otherwise sumupText is sent in
         * its place.
         */
        public String toJsonString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("feedId", feedId);
            jsonObject.put("feedType", feedType);
            jsonObject.put("senderId", senderId);

            if (feedType == 1 && !TextUtils.isEmpty(title)) {
                jsonObject.put("title", this.title);
            } else {
                jsonObject.put("sumupText", this.sumupText);
            }

            jsonObject.put("dateCreate", this.createDate);
            jsonObject.put("dateUpdate", this.updateDate);

            return jsonObject.toString();
        }

        /**
         * Splitting on spaces means a tag that itself contains a space comes back as several tags.
         */
        protected void parseHashTags(String hashTags) {

            if (!TextUtils.isEmpty(hashTags)) {
                StringTokenizer tokenizer = new StringTokenizer(hashTags, " ");
                while (tokenizer.hasMoreElements()) {
                    String tag = tokenizer.nextToken();
                    if (!TextUtils.isEmpty(tag))
                        this.hashTags.add(tag);
                }
            }
        }

        /**
         * Each of these setters requires a persisted row and throws UnsupportedOperationException
         * otherwise. The field is set first, then the single column is updated through
         * getItemUri().
         */
        public void setBookmark(Context context, boolean bookmark) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            this.bookmark = bookmark;

            ContentValues extras = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            extras.put("bookmark", bookmark);
            resolver.update(getItemUri(), extras, null, null);
        }

        public void setComments(Context context, int comments) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            this.comments = comments;

            ContentValues extras = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            extras.put("comments", comments);
            resolver.update(getItemUri(), extras, null, null);
        }

        public void setLike(Context context, boolean like, int likes) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            this.like = like;
            // The in-memory count is floored at zero, so -1 becomes 0.
            this.likes = (likes < 0 ? 0 : likes);

            ContentValues extras = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            extras.put("like", like);
            extras.put("likes", likes);
            resolver.update(getItemUri(), extras, null, null);
        }

        public void setState(Context context, int state) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            this.state = state;

            ContentValues extras = new ContentValues();
            ContentResolver resolver = context.getContentResolver();
            extras.put("state", state);

            resolver.update(getItemUri(), extras, null, null);
        }

        /**
         * The caller's extras are modified: the attachments JSON is added to the same
         * ContentValues before the update. Any failure is logged and rethrown as
         * UnsupportedOperationException.
         */
        public void updateAttachment(Context context, ContentValues extras) {

            if (!isPersisted())
                throw new UnsupportedOperationException();

            try {
                ContentResolver resolver = context.getContentResolver();

                // Only keys present in extras overwrite the in-memory fields.
                if (extras.containsKey("state"))
                    this.state = extras.getAsInteger("state");

                if (extras.containsKey("feed_id"))
                    this.feedId = extras.getAsString("feed_id");

                if (extras.containsKey("create_date"))
                    this.createDate = extras.getAsLong("create_date");

                if (extras.containsKey("update_date"))
                    this.updateDate = extras.getAsLong("update_date");

                if (hasAttachments()) {
                    JSONArray array = new JSONArray();

                    if (hasAttachments()) {
                        for (FeedAttachFile attachFile : files) {
                            array.put(attachFile.toJson());
                        }

                        for (FeedAttachImage attachImage : images) {
                            array.put(attachImage.toJson());
                        }

                        if (hasPlace())
                            array.put(place.toJson());
                    }

                    extras.put("attachments", array.toString());
                }

                resolver.update(getItemUri(), extras, null, null);
            } catch (Exception e) {
                Logger.error("MTHINK", "updateFeedAttachment - Exception=" + e.getMessage(), e);
                throw new UnsupportedOperationException();
            }
        }

        /**
         * The row is deleted first and its count is returned even if the cleanup below fails;
         * cleanup failures are only logged.
         */
        @Override
        public int delete2(Context context) {

            int deleted = super.delete2(context);

            try {
                ContentResolver resolver = context.getContentResolver();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                // The push message type is derived from feedType: 1 maps to 2, 2 maps to 15, any
                // other value keeps 1.
                int messageType = 1;

                switch (this.feedType) {
                    case 1:
                        messageType = 2;
                        break;

                    case 2:
                        messageType = 15;
                        break;
                }

                {
                    Uri removeUri = PushMessage.buildIdUri(String.valueOf(messageType), feedId);
                    operations.add(ContentProviderOperation.newDelete(removeUri).build());
                }

                // The batch goes to the provider named by baseUri's authority.
                resolver.applyBatch(baseUri.getAuthority(), operations);

                Session.getInstance(context).removeFeed(feedId);

                // position is set to 2 after the push message and session entry are removed.
                this.position = 2;

                // With an empty feedId, comment rows, comment push messages (type 3) and local
                // attachment files are left untouched.
                if (!TextUtils.isEmpty(this.feedId)) {
                    ArrayList<FeedItem> feedComments = ContentStore.getInstance().getFeedComments(this.feedId);

                    if (!feedComments.isEmpty()) {
                        operations = new ArrayList<>();

                        {
                            Uri removeUri = PushMessage.buildIdUri(String.valueOf(3), this.feedId);

                            operations.add(ContentProviderOperation.newDelete(removeUri).build());
                        }

                        for (FeedItem feedComment : feedComments) {

                            Uri removeUri = FeedItem.buildMessageIdUri(feedComment.commentId);

                            operations.add(ContentProviderOperation.newDelete(removeUri).build());

                            FeedAttachImage image = feedComment.getAttachment();

                            if (image != null) {
                                image.deleteLocalFile();
                            }
                        }

                        // Comment rows and their push messages are removed in one batch, and only
                        // when the feed has comments.
                        resolver.applyBatch(baseUri.getAuthority(), operations);
                    }

                    for (FeedAttachImage image : images) {
                        image.deleteLocalFile();
                    }

                    if (place != null) {
                        place.deleteLocalFile();
                    }
                }

            } catch (Exception e) {
                Logger.error("MTHINK", "delete - [FEED] Exception=" + e.getMessage(), e);
            }

            return deleted;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();

            try {
                // share is written only for feedType 2 and only when it has both feedId and
                // senderId.
                if (feedType == 2 && hasShare()) {
                    values.put("share", share.toJsonString());
                }

                values.put("feed_id", feedId);
                values.put("sender_id", senderId);
                values.put("feed_type", feedType);

                values.put("content_type", contentType);

                values.put("title", title);
                values.put("message", this.message);
                values.put("sumuptext", sumupText);
                values.put("bookmark", bookmark ? 1 : 0);
                values.put("state", this.state);
                values.put("likes", likes);
                values.put("like", like ? 1 : 0);
                values.put("comments", comments);
                values.put("reads", reads);
                values.put("read", read ? 1 : 0);
                values.put("event_start", eventStart);
                values.put("event_end", eventEnd);
                values.put("event_start_date", eventStartDate);
                values.put("event_end_date", eventEndDate);
                values.put("event_repeat", eventRepeat);
                values.put("event_allday", eventAllday);
                values.put("create_date", createDate);
                values.put("update_date", updateDate);

                {
                    JSONArray array = new JSONArray();

                    for (FeedRecipient recipientInfo : recipients) {
                        JSONObject recipient = new JSONObject();

                        recipientInfo.toJson(recipient);

                        array.put(recipient);
                    }

                    // recipients is always written, as "[]" when the list is empty.
                    values.put("recipients", array.toString());
                }

                // The attachments key is left out when there are none. A place without coordinates
                // counts for hasAttachments but is not serialized.
                if (hasAttachments()) {
                    JSONArray array = new JSONArray();

                    {
                        for (FeedAttachFile attachFile : files) {
                            array.put(attachFile.toJson());
                        }

                        for (FeedAttachImage attachImage : images) {
                            array.put(attachImage.toJson());
                        }

                        if (hasPlace())
                            array.put(place.toJson());
                    }

                    values.put("attachments", array.toString());
                }

                values.put("hash_tags", hashTagText);
            } catch (Exception e) {
                Logger.error("MTHINK", "toContentValues - Exception=" + e.getMessage(), e);
            }

            return values;
        }

        public void addFile(int index, FeedAttachFile file) {
            files.add(index, file);
        }

        public void addFile(FeedAttachFile file) {
            files.add(file);
        }

        public void addImage(int index, FeedAttachImage image) {
            images.add(index, image);
        }
    }

    public static class FeedShare implements Serializable {
        public String feedId = null;
        public int feedType = 0;
        public String senderId = null;
        public String senderName = null;
        public String thumbUrl = null;
        public long timeStamp = 0;

        /**
         * A FeedShare is always returned. If parsing fails its fields keep their defaults, so
         * isValid() is false.
         */
        public static FeedShare fromJson(String share) {
            FeedShare feedShare = new FeedShare();

            try {
                JSONObject jsonObject = new JSONObject(share);

                feedShare.feedId = jsonObject.optString("feedId");
                feedShare.feedType = jsonObject.optInt("feedType");
                feedShare.senderId = jsonObject.optString("senderId");
                feedShare.senderName = jsonObject.optString("senderName");
                feedShare.thumbUrl = jsonObject.optString("thumbUrl");
                // The key is read and written with this exact spelling in toJsonString; changing
                // one side alone loses the timestamp.
                feedShare.timeStamp = jsonObject.optLong("timeStampe", 0);
            } catch (Exception e) {
                Logger.error("MTHINK", "FeedShare.toRestroeContent - Exception=" + e.getMessage(), e);
            }

            return feedShare;
        }

        /**
         * Both feedId and senderId must be non-empty.
         */
        public boolean isValid() {
            return !(TextUtils.isEmpty(feedId) || TextUtils.isEmpty(senderId));
        }

        public String toJsonString() throws JSONException {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("feedId", feedId);
            jsonObject.put("feedType", feedType);
            jsonObject.put("senderId", senderId);

            if (senderName != null)
                jsonObject.put("senderName", senderName);

            if (thumbUrl != null)
                jsonObject.put("thumbUrl", thumbUrl);

            jsonObject.put("timeStampe", timeStamp);

            return jsonObject.toString();
        }
    }

}
