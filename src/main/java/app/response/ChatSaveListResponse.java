/*
 * Parses a saved chat history reply into ChatMessage objects. Entries that lack any required field
 * are skipped. Each kept message gets sender details from the shared ContentStore when the sender
 * is known.
 */
package app.response;

import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.ContactInfo;
import com.lorsatix.mthink.store.TTTalkContent.ContentStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.Logger;

public class ChatSaveListResponse extends BaseResponse {

    public ArrayList<ChatMessage> messages = new ArrayList<>();


    @Override
    public ChatSaveListResponse parse(String jsonData) {
        try {

            JSONObject jo = new JSONObject(jsonData);

            // getJSONArray throws when "list" is absent, so no messages are parsed.
            JSONArray jsonArray = jo.getJSONArray("list");

            for (int i=0; i < jsonArray.length(); i++) {

                JSONObject jo2 = jsonArray.getJSONObject(i);

                String messageId = jo2.optString("messageId", null);
                String topic = jo2.optString("topic", null);
                String senderId = jo2.optString("senderId", null);
                String contents = jo2.optString("contents", null);

                long timestamp = jo2.optLong("timestamp", 0);

                int contentType = jo2.optInt("contentType", 0);
                int msgType = jo2.optInt("msgType", 0);

                // A zero timestamp, contentType or msgType counts as missing, the same as a null
                // string.
                if (messageId == null || topic == null || senderId == null || contents == null || timestamp == 0 || contentType == 0 || msgType == 0) {
                    Logger.warn("ResponseChatSaveList", "ResponseChatSaveList parse - is empty parsing jsonResult = " + jo2.toString());
                    continue;
                }

                // The concrete message class depends on contentType, so the type has to be known
                // before the fields are filled.
                ChatMessage cm = ChatMessage.createByType(contentType);


                cm.topic = topic;
                cm.contentType = contentType;
                cm.msgType = msgType;
                cm.msgId = messageId;
                cm.senderId = senderId;

                cm.msgTime = timestamp;

                // Every loaded message gets the fixed state value 1 and is marked as read.
                cm.msgState = 1;

                cm.msgRead = true;

                // For a known sender, the name goes into text and the thumbnail URL into
                // extraInfo; for an unknown sender both keep their defaults.
                ContactInfo ci = ContentStore.getInstance().getUser(senderId);
                if (ci != null) {
                    cm.text = ci.userName;
                    cm.extraInfo = ci.thumbUrl;
                }

                // Contents are applied last, after the type-specific object and its fields are
                // set.
                cm.setContentText(contents);

                messages.add(cm);
            }

        } catch (Exception e) {
            // The exception is only logged here; messages parsed before it stay in the list.
            Logger.error("ResponseChatSaveList", "ResponseChatSaveList - Exception=" + e.getMessage(), e);
        }
        return this;
    }
}
