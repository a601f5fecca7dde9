package com.lorsatix.mthink.store;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Pair;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;

import config.AppConfig;
import display.NameFormatter;
import log.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TTTalkContent {
    public static final Uri baseUri = Uri.parse("content://com.lorsatix.mthink.khu.store.provider");
    /**
     * The pattern yields eight digits: year, then month, then day.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private Uri cachedUri = null;
    /**
     * -1 marks a row id or list position not yet assigned; ChatMessage2.load sets rowId from the
     * cursor.
     */
    public long rowId = -1L;
    public int position = -1;
    public Uri uri = null;

    public static class BotInfo {
        public int botId;
        public String botName;
        public String thumbUrl;
        public int botSeq;

        public BotInfo fromJson(JSONObject object) {
            botId = object.optInt("botId", 0);
            // With a null fallback these return null rather than "" when the key is absent;
            // missing ints become 0.
            botName = object.optString("botName", null);
            thumbUrl = object.optString("thumbUrl", null);
            botSeq = object.optInt("botSeq", 0);
            return this;
        }
    }

    public static class Poll extends TTTalkContent implements Parcelable {
        public static final Parcelable.Creator<TTTalkContent.Poll> CREATOR = new Parcelable.Creator<TTTalkContent.Poll>() {
            @Override
            public TTTalkContent.Poll createFromParcel(Parcel source) {
                return new TTTalkContent.Poll(source);
            }

            @Override
            public TTTalkContent.Poll[] newArray(int size) {
                return new TTTalkContent.Poll[size];
            }
        };
        public boolean anonymous;
        public boolean closed;
        public String endDate;
        public long endTime;
        public int maxSelections;
        public ArrayList<TTTalkContent.Poll.PollOption> options;
        public int pollType;
        public String pollId;
        public String title;
        public String senderId;
        public String startDate;
        public long startTime;
        public int status;
        public String subtitle;

        static {
            Uri.parse(TTTalkContent.baseUri + "/poll");
        }

        public static class ChoiceOption extends TTTalkContent.Poll.PollOption {
            public ArrayList<TTTalkContent.Poll.PollChoice> choices = new ArrayList<>();
            public boolean multiSelect = false;

            /**
             * Option kinds are told apart by getType: 1 pair, 2 text, 3 choice.
             */
            @Override
            public int getType() {
                return 3;
            }

            public boolean isMultiSelect() {
                return this.multiSelect;
            }

            public void addChoice(TTTalkContent.Poll.PollChoice choice) {
                this.choices.add(choice);
            }

            public ArrayList<TTTalkContent.Poll.PollChoice> getChoices() {
                return this.choices;
            }

            /**
             * Returns the first choice with that id, or null; later duplicates are never reached.
             */
            public TTTalkContent.Poll.PollChoice findChoice(int choiceId) {
                for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                    if (choice.id == choiceId) {
                        return choice;
                    }
                }
                return null;
            }

            /**
             * Selecting in multi-select mode marks only the matching choice and returns false when
             * no choice has that id. Selecting in single-select mode sets every choice's flag to
             * whether its id matches, so an unknown id clears them all and still returns true.
             * Deselecting in single-select mode changes nothing.
             */
            public boolean setChoiceSelected(int choiceId, boolean selected) {
                if (selected) {
                    if (isMultiSelect()) {
                        TTTalkContent.Poll.PollChoice choice = findChoice(choiceId);
                        if (choice != null) {
                            choice.selected = true;
                            return true;
                        }
                        return false;
                    }
                    for (TTTalkContent.Poll.PollChoice choice2 : this.choices) {
                        choice2.selected = choice2.id == choiceId;
                    }
                    return true;
                }
                if (isMultiSelect()) {
                    TTTalkContent.Poll.PollChoice choice = findChoice(choiceId);
                    if (choice != null) {
                        choice.selected = false;
                        return false;
                    }
                }
                return true;
            }

            public int countSelected() {
                int count = 0;
                for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                    if (choice.selected) {
                        count++;
                    }
                }
                return count;
            }

            /**
             * In multi-select mode the selected ids are converted by intToString and joined with
             * commas in list order. last is the index of the final selected choice, so no comma
             * trails: three selected choices give two commas. With nothing selected the pair is
             * still returned, holding an empty string. In single-select mode the first selected
             * choice wins, and null means none is selected.
             */
            public Pair<Integer, String> getSelectedValue() {
                if (isMultiSelect()) {
                    StringBuffer buff = new StringBuffer();
                    int last = countSelected() - 1;
                    int index = 0;
                    for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                        if (choice.selected) {
                            if (index != last) {
                                buff.append(TTTalkContent.ContentStore.intToString(choice.id));
                                buff.append(",");
                            } else {
                                buff.append(TTTalkContent.ContentStore.intToString(choice.id));
                            }
                            index++;
                        }
                    }
                    return Pair.create(Integer.valueOf(this.optionId), buff.toString());
                }
                for (TTTalkContent.Poll.PollChoice choice2 : this.choices) {
                    if (choice2.selected) {
                        return Pair.create(Integer.valueOf(this.optionId), TTTalkContent.ContentStore.intToString(choice2.id));
                    }
                }
                return null;
            }
        }

        public static class TextOption extends TTTalkContent.Poll.PollOption {
            public String prompt;
            public ArrayList<String> texts = new ArrayList<>();

            @Override
            public int getType() {
                return 2;
            }

            public void addText(String text) {
                this.texts.add(text);
            }

            public ArrayList<String> getTexts() {
                return this.texts;
            }
        }

        public static class PairOption extends TTTalkContent.Poll.PollOption {
            public ArrayList<TTTalkContent.Poll.PollChoice> choices = new ArrayList<>();

            @Override
            public int getType() {
                return 1;
            }

            public void addChoice(TTTalkContent.Poll.PollChoice choice) {
                this.choices.add(choice);
            }

            public TTTalkContent.Poll.PollChoice findChoice(int choiceId) {
                for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                    if (choice.id == choiceId) {
                        return choice;
                    }
                }
                return null;
            }

            /**
             * Throws if no choice has been added; getSecondChoice needs two.
             */
            public TTTalkContent.Poll.PollChoice getFirstChoice() {
                return this.choices.get(0);
            }

            public TTTalkContent.Poll.PollChoice getSecondChoice() {
                return this.choices.get(1);
            }

            // Selects the choice at the given index (0 or other) and clears the other one.
            public void selectChoice(int index) {
                if (index == 0) {
                    TTTalkContent.Poll.PollChoice first = this.choices.get(0);
                    if (first != null && !first.selected) {
                        first.selected = true;
                        TTTalkContent.Poll.PollChoice second = this.choices.get(1);
                        if (second != null) {
                            second.selected = false;
                        }
                    }
                } else {
                    TTTalkContent.Poll.PollChoice second = this.choices.get(1);
                    if (second != null && !second.selected) {
                        second.selected = true;
                        TTTalkContent.Poll.PollChoice first = this.choices.get(0);
                        if (first != null) {
                            first.selected = false;
                        }
                    }
                }
            }

            public Pair<Integer, String> getSelectedValue() {
                for (TTTalkContent.Poll.PollChoice choice : this.choices) {
                    if (choice.selected) {
                        return Pair.create(Integer.valueOf(this.optionId), TTTalkContent.ContentStore.intToString(choice.id));
                    }
                }
                return null;
            }
        }

        public abstract static class PollOption {
            public int optionId;
            public String title = null;
            public String description = null;

            public abstract int getType();
        }

        public Poll() {
            super();
            new ArrayList<>();
            options = new ArrayList<>();
        }

        /**
         * Poll headers arrive in three payload shapes; sender and list payloads differ only in the
         * key holding the sender, "sender" versus "userId".
         */
        public static TTTalkContent.Poll parseSender(JSONObject j) {
            try {
                TTTalkContent.Poll poll = new TTTalkContent.Poll();
                poll.pollId = j.optString("pollId");
                poll.title = j.optString("pollTitle");
                poll.senderId = j.optString("sender");
                return poll;
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public static TTTalkContent.Poll parseList(JSONObject j) {
            try {
                TTTalkContent.Poll poll = new TTTalkContent.Poll();
                poll.pollId = j.optString("pollId");
                poll.title = j.optString("pollTitle");
                poll.senderId = j.optString("userId");
                return poll;
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public static TTTalkContent.Poll parseAlert(JSONObject j) {
            try {
                TTTalkContent.Poll poll = new TTTalkContent.Poll();
                poll.pollId = j.optString("pollId");
                poll.senderId = j.optString("userId");
                // If "alert" is absent, optJSONObject gives null and this call throws; the catch
                // logs it and the method returns null. Other missing keys become empty strings,
                // because optString without a fallback returns "".
                poll.title = j.optJSONObject("alert").optString("message");
                return poll;
            } catch (Exception e) {
                Logger.error("MTHINK", "toRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public ArrayList<TTTalkContent.Poll.PollOption> getOptions() {
            return this.options;
        }

        /**
         * pollId and pollTitle use the same keys the parse methods read.
         */
        public String toJsonString() throws JSONException {
            JSONObject ret = new JSONObject();
            ret.put("pollId", this.pollId);
            ret.put("pollTitle", this.title);
            ret.put("senderId", this.senderId);
            return ret.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Poll(Parcel) constructor read for read. options,
            // pollType and status are not written, so a Poll rebuilt from a parcel has an empty
            // option list and zero pollType and status.
            dest.writeString(this.pollId);
            dest.writeString(this.title);
            dest.writeString(this.subtitle);
            dest.writeString(this.senderId);
            dest.writeString(this.startDate);
            dest.writeString(this.endDate);
            dest.writeLong(this.startTime);
            dest.writeLong(this.endTime);
            dest.writeInt(this.maxSelections);
            // Booleans travel as ints, 1 for true and 0 for false; the reader treats anything but
            // 1 as false.
            dest.writeInt(this.anonymous ? 1 : 0);
            dest.writeInt(this.closed ? 1 : 0);
        }

        public Poll(Parcel in) {
            super();
            new ArrayList<>();
            this.options = new ArrayList<>();
            this.pollId = in.readString();
            this.title = in.readString();
            this.subtitle = in.readString();
            this.senderId = in.readString();
            this.startDate = in.readString();
            this.endDate = in.readString();
            this.startTime = in.readLong();
            this.endTime = in.readLong();
            this.maxSelections = in.readInt();
            this.anonymous = in.readInt() == 1;
            this.closed = in.readInt() == 1;
        }

        @Override
        public ContentValues toContentValues() {
            return null;
        }

        @Override
        public <T extends TTTalkContent> T load(Cursor c) {
            return null;
        }

        public void addOption(TTTalkContent.Poll.PollOption option) {
            this.options.add(option);
        }

        /**
         * Returns the first option with that id, or null when none matches.
         */
        public TTTalkContent.Poll.PollOption findOption(int optionId) {
            for (TTTalkContent.Poll.PollOption option : this.options) {
                if (option.optionId == optionId) {
                    return option;
                }
            }
            return null;
        }

        public boolean hasNoOptions() {
            return this.options.isEmpty();
        }

        public static class PollChoice {
            public int id;
            public String text;
            public String value;
            public boolean selected;
            public int count;
            public int order;
        }
    }

    public static class Contact extends TTTalkContent implements Parcelable {
        public static final Parcelable.Creator<TTTalkContent.Contact> CREATOR = new Parcelable.Creator<TTTalkContent.Contact>() {
            @Override
            public TTTalkContent.Contact createFromParcel(Parcel source) {
                return null;
            }

            @Override
            public TTTalkContent.Contact[] newArray(int size) {
                return new TTTalkContent.Contact[size];
            }
        };
        public int contactId;
        public String name;
        public String email;
        public String thumbnail;

        public Contact() {
            super();
        }

        public void setContactId(int contactId2) {
            this.contactId = contactId2;
        }

        public void setEmail(String email2) {
            this.email = email2;
        }

        public void setName(String name2) {
            this.name = name2;
        }

        public void setThumbnail(String thumbnail2) {
            this.thumbnail = thumbnail2;
        }

        @Override
        public String toString() {
            return "contactId=" + this.contactId + ",name=" + this.name + ",email=" + this.email + ",thumnail=" + this.thumbnail;
        }

        public String getEmail() {
            return this.email;
        }

        public String getName() {
            return this.name;
        }

        public String getThumbnail() {
            return this.thumbnail;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        @Override
        public TTTalkContent.Notice load(Cursor c) {
            return null;
        }

        @Override
        public ContentValues toContentValues() {
            return null;
        }
    }

    public static class Notification extends TTTalkContent implements Comparator<TTTalkContent.Notification> {
        public static final Uri NOTIFICATION_ID_URI = Uri.parse(TTTalkContent.baseUri + "/notificationIdField");
        public static final Uri NOTIFICATION_URI = Uri.parse(TTTalkContent.baseUri + "/notification");
        public String contentId;
        public String senderId;
        public boolean deleted;
        public long timestamp;
        public String idKey;
        public String contentJson;
        public boolean read;
        public String nickName;
        public String subject;
        public TTTalkContent content;
        public String extraText;
        public Spanned styledMessage = null;
        public int type;
        public int state;
        public int category;

        /**
         * Builds baseUri/notificationIdField/contentId/idKey. appendPath encodes each segment, so
         * a slash inside an id stays within its segment.
         */
        public static Uri buildIdUri(String contentId2, String idKey2) {
            return NOTIFICATION_ID_URI.buildUpon().appendPath(contentId2).appendPath(idKey2).build();
        }

        /**
         * Every notification starts with this URI, type and state 0, and category 8. create
         * changes only the type among these.
         */
        public Notification() {
            super();
            this.uri = NOTIFICATION_URI;
            this.type = 0;
            this.state = 0;
            this.category = 8;
        }

        private String resolveText() {
            // The name comes from the stored user only when the feature flag is on and the type is
            // neither 2 nor 14. Otherwise, or when senderId has no stored user, nickName is used.
            if (AppConfig.FeatureFlags.isEnabled()) {
                int type2 = this.type;
                if (type2 != 2 && type2 != 14) {
                    TTTalkContent.ContactInfo contact = TTTalkContent.ContentStore.getInstance().getUser(this.senderId);
                    if (contact != null) {
                        return NameFormatter.format(contact.userName, contact.realName);
                    }
                }
            }
            return this.nickName;
        }

        public static TTTalkContent.Notification create(String contentId2, int type2, String extra) {
            TTTalkContent.Notification notification = new TTTalkContent.Notification();
            notification.contentId = contentId2;
            notification.type = type2;
            notification.contentJson = extra;
            return notification;
        }
    }

    public static class Notice extends TTTalkContent implements Parcelable {
        public static final Parcelable.Creator<TTTalkContent.Notice> CREATOR = new Parcelable.Creator<TTTalkContent.Notice>() {
            @Override
            public TTTalkContent.Notice createFromParcel(Parcel source) {
                return null;
            }

            @Override
            public TTTalkContent.Notice[] newArray(int size) {
                return new TTTalkContent.Notice[size];
            }
        };
        public String noticeId;
        public String message;
        public String sender;
        public String title;
        public boolean pinned;
        public int category;
        public int type;
        public long timestamp;

        public Notice() {
            super();
        }

        public static TTTalkContent.Notice parseGcm(JSONObject j) {
            try {
                TTTalkContent.Notice notice = new TTTalkContent.Notice();
                notice.noticeId = j.optString("notiMsgId");
                JSONObject alert = j.optJSONObject("alert");
                // A missing "alert" object makes this line throw, which the catch turns into a
                // null result.
                notice.title = alert.optString("message");
                notice.sender = alert.optString("sender");
                return notice;
            } catch (Exception e) {
                Logger.error("MTHINK", "toNotiGcmParse - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public static TTTalkContent.Notice parseMqtt(JSONObject j) {
            try {
                TTTalkContent.Notice notice = new TTTalkContent.Notice();
                notice.noticeId = j.optString("notiMsgId");
                notice.title = j.optString("notiTitle");
                notice.sender = j.optString("sendUserName");
                return notice;
            } catch (Exception e) {
                Logger.error("MTHINK", "toNotiMqttParse - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        /**
         * Key names differ by source: GCM and MQTT payloads use notiMsgId, while restore uses
         * noticeId, matching toJsonString.
         */
        public static TTTalkContent.Notice parseRestore(JSONObject j) {
            try {
                TTTalkContent.Notice notice = new TTTalkContent.Notice();
                notice.noticeId = j.optString("noticeId");
                notice.title = j.optString("noticeTitle");
                notice.sender = j.optString("senderName");
                return notice;
            } catch (Exception e) {
                Logger.error("MTHINK", "toNotiRestore - Exception=" + e.getMessage(), e);
                return null;
            }
        }

        public int getType() {
            return this.type;
        }

        public String toJsonString() throws JSONException {
            JSONObject ret = new JSONObject();
            ret.put("noticeId", this.noticeId);
            ret.put("noticeTitle", this.title);
            // senderName is left out when sender is null or empty. parseRestore reads these same
            // keys, and a missing senderName comes back as an empty string.
            if (!TextUtils.isEmpty(this.sender)) {
                ret.put("senderName", this.sender);
            }
            return ret.toString();
        }

        @Override
        public TTTalkContent.Notice load(Cursor c) {
            return null;
        }

        @Override
        public ContentValues toContentValues() {
            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }
    }

    public static class NoticeDetail extends TTTalkContent.Notice {
        public String message2;
        public boolean expanded;
        public ArrayList<TTTalkContent.NoticeDetail.NoticeFile> items = new ArrayList<>();

        public static class NoticeFile {
            public String id;
            public String label;
            public long timestamp;
            public String url;
        }

        public void addItem(TTTalkContent.NoticeDetail.NoticeFile item) {
            this.items.add(item);
        }

        public boolean hasItems() {
            return !this.items.isEmpty();
        }

        public ArrayList<TTTalkContent.NoticeDetail.NoticeFile> getItems() {
            return this.items;
        }

        /**
         * Here getType reports how many files are attached, not the inherited type field.
         */
        @Override
        public int getType() {
            return this.items.size();
        }
    }

    public static final class ChattTimeOrder extends TTTalkContent.ChatMessage {
        public String text2;
        public CharSequence styledText;

        /**
         * Content, preview and display text all share the single text2 field.
         */
        @Override
        public void setContentText(String text) {
            this.text2 = text;
        }

        @Override
        public String getContent() {
            return this.text2;
        }

        @Override
        public String getPreview() {
            return this.text2;
        }

        @Override
        public String getDisplayText() {
            return this.text2;
        }
    }

    public static class MenuItem extends TTTalkContent.ChatMessage {
        public ArrayList<TTTalkContent.MenuItem> subMenus;
        public String menuName;
        public String message;
        public int menuType;
        public JSONArray subMenu;

        // menuType 1 carries a sub menu, menuType 2 a message.
        public TTTalkContent.MenuItem fromJson(JSONObject json) {
            try {
                this.menuName = json.optString("menuName");
                this.menuType = json.optInt("menuType");
                // Any other menuType leaves subMenu and message untouched, and a missing menuType
                // reads as 0.
                if (this.menuType == 1) {
                    this.subMenu = json.optJSONArray("subMenu");
                } else if (this.menuType == 2) {
                    this.message = json.optString("message");
                }
                return this;
            } catch (Exception ex) {
                Logger.error("MTHINK", "toRestore - Exception=" + ex.getMessage(), ex);
                return null;
            }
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

        @Override
        public String getPreview() {
            return null;
        }
    }

    public static class ChatMessage2 extends TTTalkContent {
        public static final Uri DRAFT_URI = Uri.parse(TTTalkContent.baseUri + "/draft");
        public String parentKey;
        private String payload;
        public TTTalkContent content;
        // 1 and 2: feed, 3: comment with attachment, 4: message
        public int type;

        public ChatMessage2() {
            super();
            this.uri = DRAFT_URI;
            this.type = 0;
        }

        private String buildMessageJson(String message) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("message", message);
            return json.toString();
        }

        /**
         * Keys written here must match the ones load reads for types 1 and 2. Recipients, images,
         * files, place and event are written only when present, so load treats each as optional.
         * feed.recipients must not be null.
         */
        private String buildFeedJson(TTTalkContent.Feed feed) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("message", feed.message);
            if (!feed.recipients.isEmpty()) {
                JSONArray jsonArray = new JSONArray();
                for (TTTalkContent.FeedRecipient r : feed.recipients) {
                    JSONObject rjson = new JSONObject();
                    r.toJson(rjson);
                    jsonArray.put(rjson);
                }
                json.put("recipients", jsonArray);
            }
            if (feed.hasAttachImages()) {
                JSONArray jsonArray2 = new JSONArray();
                for (TTTalkContent.FeedAttachImage image : feed.attachImages) {
                    jsonArray2.put(image.toJson());
                }
                json.put("attachImages", jsonArray2);
            }
            if (feed.hasAttachFiles()) {
                JSONArray jsonArray3 = new JSONArray();
                for (TTTalkContent.FeedAttachFile file : feed.attachFiles) {
                    jsonArray3.put(file.toJson());
                }
                json.put("attachFiles", jsonArray3);
            }
            if (feed.hasAttachPlace()) {
                json.put("attachPlace", feed.attachPlace.toJson());
            }
            if (feed.hasEvent()) {
                JSONObject ej = new JSONObject();
                ej.put("eventStart", feed.eventStart);
                ej.put("eventEnd", feed.eventEnd);
                ej.put("eventAllday", feed.eventAllday);
                json.put("event", ej);
            }
            return json.toString();
        }

        private String buildAttachmentJson(String message, TTTalkContent.FeedAttachment attachment) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("message", message);
            if (attachment != null) {
                json.put("attachment", attachment.toJson());
            }
            return json.toString();
        }

        public void setFeedDraft(String parentKey, TTTalkContent.Feed feed) throws JSONException {
            this.type = 1;
            this.parentKey = parentKey;
            this.payload = buildFeedJson(feed);
        }

        public void setAttachmentDraft(String parentKey, String comment, TTTalkContent.FeedAttachment attachment) throws JSONException {
            this.type = 3;
            this.parentKey = parentKey;
            this.payload = buildAttachmentJson(comment, attachment);
        }

        public void setMessageDraft(String sessionId, String message) throws JSONException {
            this.type = 4;
            this.parentKey = sessionId;
            this.payload = buildMessageJson(message);
        }

        public void setDefaultFeedDraft(TTTalkContent.Feed feed) throws JSONException {
            this.type = 2;
            // Every default draft and default post shares this fixed parent key and is told apart
            // only by type, 2 or 1.
            this.parentKey = "feed_draft_key";
            this.payload = buildFeedJson(feed);
        }

        public void setDefaultFeedPost(TTTalkContent.Feed feed) throws JSONException {
            this.type = 1;
            this.parentKey = "feed_draft_key";
            this.payload = buildFeedJson(feed);
        }

        public void setFeedDraftWithKey(String parentKey, TTTalkContent.Feed feed) throws JSONException {
            this.type = 2;
            this.parentKey = parentKey;
            this.payload = buildFeedJson(feed);
        }

        @Override
        public TTTalkContent.ChatMessage2 load(Cursor c) {
            // Columns are read by position: 0 row id, 1 type, 2 parent key, 3 payload, so the
            // query projection must keep this order. These four fields are set before parsing, so
            // they keep their values even when the payload fails to parse.
            this.rowId = c.getLong(0);
            this.type = c.getInt(1);
            this.parentKey = c.getString(2);
            this.payload = c.getString(3);
            // Any exception while parsing is logged and swallowed here, including a failed cast
            // when an entry decodes to another FeedAttachment kind. content is then left
            // unassigned and this is still returned.
            try {
                JSONObject json = new JSONObject(this.payload);
                switch (this.type) {
                    case 1:
                    case 2: {
                        TTTalkContent.Feed feed = new TTTalkContent.Feed();
                        feed.message = json.optString("message");
                        JSONArray recipients = json.optJSONArray("recipients");
                        if (recipients != null) {
                            for (int i = 0; i < recipients.length(); i++) {
                                TTTalkContent.FeedRecipient r = new TTTalkContent.FeedRecipient().fromJson(recipients.getJSONObject(i));
                                feed.recipients.add(r);
                            }
                        }
                        JSONArray attachImages = json.optJSONArray("attachImages");
                        if (attachImages != null) {
                            for (int i2 = 0; i2 < attachImages.length(); i2++) {
                                TTTalkContent.FeedAttachImage image = (TTTalkContent.FeedAttachImage) TTTalkContent.FeedAttachment.fromJson(attachImages.getJSONObject(i2));
                                // Images for which hasLocalFile() is false are dropped from the
                                // restored draft; files and the place follow the same rule below.
                                if (image.hasLocalFile()) {
                                    feed.attachImages.add(image);
                                }
                            }
                        }
                        JSONArray attachFiles = json.optJSONArray("attachFiles");
                        if (attachFiles != null) {
                            for (int i3 = 0; i3 < attachFiles.length(); i3++) {
                                TTTalkContent.FeedAttachFile file = (TTTalkContent.FeedAttachFile) TTTalkContent.FeedAttachment.fromJson(attachFiles.getJSONObject(i3));
                                if (file.hasLocalFile()) {
                                    feed.attachFiles.add(file);
                                }
                            }
                        }
                        JSONObject attachPlace = json.optJSONObject("attachPlace");
                        if (attachPlace != null) {
                            TTTalkContent.FeedAttachPlace place = (TTTalkContent.FeedAttachPlace) TTTalkContent.FeedAttachment.fromJson(attachPlace);
                            if (place.hasLocalFile()) {
                                feed.attachPlace = place;
                            }
                        }
                        // Missing event keys default to 0 and false, and the two date fields are
                        // derived from the timestamps.
                        JSONObject event = json.optJSONObject("event");
                        if (event != null) {
                            feed.eventStart = event.optLong("eventStart", 0L);
                            feed.eventEnd = event.optLong("eventEnd", 0L);
                            feed.eventAllday = event.optBoolean("eventAllday", false);
                            feed.eventStartDate = TTTalkContent.toDateInt(feed.eventStart);
                            feed.eventEndDate = TTTalkContent.toDateInt(feed.eventEnd);
                        }
                        this.content = feed;
                        break;
                    }
                    case 3: {
                        TTTalkContent.FeedComment comment = new TTTalkContent.FeedComment();
                        comment.message = json.optString("message");
                        JSONObject attachment = json.optJSONObject("attachment");
                        if (attachment != null) {
                            // The attachment is read back through FeedAttachImage.restoreFromJson
                            // and stored as attachImage.
                            comment.attachImage = (TTTalkContent.FeedAttachImage) new TTTalkContent.FeedAttachImage().restoreFromJson(attachment);
                        }
                        this.content = comment;
                        break;
                    }
                    case 4: {
                        TTTalkContent.ChattTimeOrder text = new TTTalkContent.ChattTimeOrder();
                        text.text2 = json.optString("message");
                        this.content = text;
                        break;
                    }
                    // Unknown types leave content as it was.
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error("MTHINK", "restore [Draft] - Exception=" + e.getMessage(), e);
            }
            return this;
        }

        @Override
        public ContentValues toContentValues() {
            // These column names, type, parent_key and message, hold what load reads from
            // positions 1 to 3; the payload JSON goes in the message column.
            ContentValues contentValues = new ContentValues();
            contentValues.put("type", Integer.valueOf(this.type));
            contentValues.put("parent_key", this.parentKey);
            contentValues.put("message", this.payload);
            return contentValues;
        }
    }
}
