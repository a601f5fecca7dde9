package com.lorsatix.mthink.store;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import config.AppConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import log.Logger;

public abstract class TTTalkContent
{
    private Uri cachedUri = null;

	public static final class ChattTimeOrder extends ChatMessage
	{
	    public String text2;
	    public CharSequence styledText;

	    @Override
	    public void setContentText(String text)
	    {
	        text2 = text;
	    }

	    @Override
        public String getContent()
        {
            return text2;
        }

        @Override
        public String getPreview()
        {
            return text2;
        }

        @Override
        public String getDisplayText()
        {
            return text2;
        }
	}
	
    public static class ContentStore
    {
        private Context context = null;
        
        private ConcurrentHashMap<String, Boolean> commentCache = new ConcurrentHashMap<String, Boolean>();

        public boolean isCommentEnabled(String channelId)
        {
            if (commentCache.containsKey(channelId))
            {
                return commentCache.get(channelId);
            }
            
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null, "SELECT enable_cmnt FROM TTT_CHANNEL WHERE channel_id=?", new String[] {channelId}, null);
                if (c != null && c.moveToFirst())
                {
                    boolean enabled = c.getInt(0) == 1;
                    commentCache.put(channelId, enabled);
                    return enabled;
                }
                return true;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public Channel getChannel(String channelId)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
                        "SELECT _id, channel_id, channel_name, thumb_url, image_url, type, state, channel_order, subscribed, enable_cmnt FROM TTT_CHANNEL WHERE channel_id=?",
                        new String[] {channelId}, null);
                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, Channel.class);
                }
                return null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ArrayList<Channel> getChannels()
        {
            Cursor c = null;

            try
            {
                ArrayList<Channel> list = new ArrayList<Channel>();

                c = context.getContentResolver().query(ExtendMenuTable.CONTENT_URI, null,
                        "SELECT _id, channel_id, channel_name, thumb_url, image_url, type, state, channel_order, subscribed, enable_cmnt FROM TTT_CHANNEL WHERE NOT(type=? AND subscribed=?) AND state!=? ORDER BY channel_order ASC, channel_name ASC",
                        new String[] {intToString(30), intToString(0), intToString(2)}, null);
                while (c.moveToNext())
                {
                    list.add(fromCursor(c, Channel.class));
                }

                Collections.sort(list, new Channel());

                return list;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public boolean isGroupMember(String groupId, String channelId)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ContactInfo.CONTENT_URI, null, "SELECT user_id FROM TTT_USER_GROUP WHERE group_id=? AND state=?", new String[] {groupId, intToString(1)}, null);
                return c != null && c.moveToFirst();
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public int countMessages(String topic)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null, "SELECT COUNT(_id) FROM TTT_CHATT WHERE topic=?", new String[] {topic}, null);
                if (c != null && c.moveToFirst())
                {
                    return c.getInt(0);
                }
                return 0;
            }
            finally
            {
                c.close();
            }
        }

        public ChatMessage getMessage(String topic, String msgId)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null,
                        "SELECT _id, topic, msg_id, sender_id, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT WHERE topic=? AND msg_id=?",
                        new String[] {topic, msgId}, null);

                if (c != null && c.moveToFirst())
                {
                    ChatMessage message = ChatMessage.createByType(c.getInt(5));

                    message.rowId = c.getLong(0);
                    message.topic = c.getString(1);
                    message.msgId = c.getString(2);
                    message.senderId = c.getString(3);
                    message.msgType = c.getInt(4);
                    message.contentType = c.getInt(5);
                    message.msgTime = c.getLong(7);
                    message.msgState = c.getInt(8);
                    message.count = c.getInt(9);
                    message.msgRead = 1 == c.getInt(10);
                    message.setContentText(c.getString(6));

                    return message;
                }
                return null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public int loadMessagePage(ArrayList<ChatMessage> messages, String topic, int paging, final int total)
        {
            int restCount = total % 200;
            int totalPaging = (int)Math.ceil(total / 200.0F);

            String sql = (totalPaging == paging && restCount != 0 ? (
                    "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE topic=? ORDER BY msg_time ASC LIMIT " + restCount
                    ) : (
                    "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE topic=? ORDER BY msg_time DESC LIMIT 200 OFFSET " + (paging - 1) * 200
                    ));
            if (Logger.enabled) Logger.debug("TTTalkDataSet", "loadChattMessages - totalPaging=" + totalPaging + ", restCount=" + restCount + ", paging=" + paging + ", total=" + total);

            long startTime = System.currentTimeMillis();

            Cursor c = null;
            try
            {
                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null, sql,
                        new String[] {topic}, null);

                ChatMessage chatt;
                int rsCountLog = 0;

                while (c.moveToNext())
                {
                    chatt = ChatMessage.createByType(c.getInt(7));

                    chatt.rowId = c.getLong(0);
                    chatt.topic = c.getString(1);
                    chatt.msgId = c.getString(2);
                    chatt.senderId = c.getString(3);
                    chatt.text = c.getString(4);
                    chatt.extraInfo = c.getString(5);
                    chatt.msgType = c.getInt(6);
                    chatt.contentType = c.getInt(7);
                    chatt.msgTime = c.getLong(9);
                    chatt.msgState = c.getInt(10);
                    chatt.count = c.getInt(11);
                    chatt.msgRead = 1 == c.getInt(12);
                    chatt.setContentText(c.getString(8));

                    if (hasRowId(messages, chatt.rowId)) // 중복 메시지
                    {
                        if (Logger.enabled) Logger.info("TTTalkDataSet", "loadChattMessages - Already Exist message=" + c.getString(8));
                    }
                    else
                    {
                        messages.add(0, chatt);
                        rsCountLog++;
                    }
                }

                if (rsCountLog == 0)
                {
                    return 0;
                }

                Collections.sort(messages, new ChattTimeOrder());
                if (Logger.enabled)
                {
                    Logger.debug("TTTalkDataSet", "loadChattMessages - recordCount=" + rsCountLog);
                    Logger.info("TTTalkDataSet", "loadChattMessages - [LOAD MESSAGE TIME] time=" + (System.currentTimeMillis() - startTime));
                }
                return rsCountLog;
            }
            finally
            {
                c.close();
            }
        }

        public ChatRoom getRoomByTopic(String topic)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(
                        ChatRoom.CHAT_ROOM_URI,
                        null,
                        "SELECT _id, topic, type, members, create_date, update_date, 0 as content_type, '' as content, 0 as msg_time FROM TTT_CHATT_ROOM WHERE topic=?",
                        new String[] {topic}, null);

                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, ChatRoom.class);
                }
                return null;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        public ArrayList<ChatMessage> loadAllMessages(String topic)
        {
            if (Logger.enabled) Logger.debug("TTTalkDataSet", "loadChattMessage - all message");

            ChatMessage data;
            Cursor c = null;
            
            try
            {
                ArrayList<ChatMessage> messages;
                messages = new ArrayList<ChatMessage>();

                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null,
                        "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read " +
                                "FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) " +
                                "WHERE topic=? AND msg_state=?" +
                                "ORDER BY msg_time",
                        new String[] {topic, intToString(1)}, null);
                
                while (c.moveToNext())
                {
                    data = ChatMessage.createByType(c.getInt(7));

                    data.rowId = c.getLong(0);
                    data.topic = c.getString(1);
                    data.msgId = c.getString(2);
                    data.senderId = c.getString(3);
                    data.text = c.getString(4);
                    data.extraInfo = c.getString(5);
                    data.msgType = c.getInt(6);
                    data.contentType = c.getInt(7);
                    data.msgTime = c.getLong(9);
                    data.msgState = c.getInt(10);
                    data.count = c.getInt(11);
                    data.msgRead = 1 == c.getInt(12);
                    data.setContentText(c.getString(8));

                    if (hasRowId(messages, data.rowId)) // 중복 메시지
                    {
                        if (Logger.enabled) Logger.info("TTTalkDataSet", "loadChattMessages - Already Exist message=" + c.getString(8));
                    }
                    else
                    {
                        messages.add(data);
                    }
                }
                if (Logger.enabled) Logger.verbose("TTTalkDataSet", "loadChattSearch - rsCursor count=[" + c.getCount() + "]");
                return messages;
            }
            finally
            {
                c.close();
            }
        }

        public ChatRoom getRoomByMembers(String members)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatRoom.CHAT_ROOM_URI,
                        null,
                        "SELECT _id, topic, type, members, create_date, update_date, 0 as content_type, '' as content, 0 as msg_time FROM TTT_CHATT_ROOM WHERE members=? AND type=?",
                        new String[]{members, intToString(10)}, null);

                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, ChatRoom.class);
                }
                return null;
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ArrayList<ChatMessage> loadRecentMessages(String topic, IntLongListener listener)
        {
            Cursor c = null;

            try
            {
                ArrayList<ChatMessage> messages;
                messages = new ArrayList<ChatMessage>();

                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null,
                        "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read " +
                                "FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) " +
                                "WHERE topic=? " +
                                "ORDER BY msg_time DESC LIMIT 200",
                        new String[] {topic}, null);

                AppConfig.UserSession.getInstance();

                ChatMessage chatt;

                // the first unread row id is reported only when at least this many trailing messages are unread
                int unreadBoundary = 10;
                int unreadCount = 0;
                long lastUnreadId = -1;
                boolean readCursor = false;

                while (c.moveToNext())
                {
                    chatt = ChatMessage.createByType(c.getInt(7));

                    chatt.rowId = c.getLong(0);
                    chatt.topic = c.getString(1);
                    chatt.msgId = c.getString(2);
                    chatt.senderId = c.getString(3);
                    chatt.text = c.getString(4);
                    chatt.extraInfo = c.getString(5);
                    chatt.msgType = c.getInt(6);
                    chatt.contentType = c.getInt(7);
                    chatt.msgTime = c.getLong(9);
                    chatt.msgState = c.getInt(10);
                    chatt.count = c.getInt(11);
                    chatt.msgRead = 1 == c.getInt(12);
                    chatt.setContentText(c.getString(8));

                    messages.add(chatt);

                    if (!readCursor && !chatt.msgRead)
                    {
                        readCursor = true;
                    }
                }
                Collections.sort(messages, new ChattTimeOrder());

                if (readCursor)
                {
                    ChatMessage chatData;

                    for (int i = messages.size() - 1; i >= 0; --i)
                    {
                        chatData = messages.get(i);
                        if (chatData.msgRead)
                        {
                            break;
                        }
                        ++unreadCount;
                        lastUnreadId = chatData.rowId;
                    }
                    if (unreadCount < unreadBoundary)
                    {
                        lastUnreadId = -1;
                    }
                }

                if (listener != null)
                {
                    listener.onResult(unreadCount, lastUnreadId);
                }
                return messages;
            } finally
            {
                c.close();
            }
        }

        public ChatRoom getDirectRoom(String members)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatRoom.CHAT_ROOM_URI,
                        null,
                        "SELECT _id, topic, type, members, create_date, update_date, 0 as content_type, '' as content, 0 as msg_time FROM TTT_CHATT_ROOM WHERE members=? AND type IN(?, ?)",
                        new String[]{members, intToString(20), intToString(40)}, null);

                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, ChatRoom.class);
                }
                else
                {
                    c.close();

                    c = context.getContentResolver().query(ChatRoom.CHAT_ROOM_URI,
                            null,
                            "SELECT _id, topic, type, members, create_date, update_date, 0 as content_type, '' as content, 0 as msg_time FROM TTT_CHATT_ROOM WHERE members=? AND type IN(?, ?)",
                            new String[]{members, intToString(20), intToString(51)}, null);
                    if (c != null && c.moveToFirst())
                    {
                        return fromCursor(c, ChatRoom.class);
                    }
                }
                return null;
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ArrayList<ChatMessage> getPendingMessages()
        {
            Cursor c = null;
            ArrayList<ChatMessage> messages = null;

            try
            {
                messages = new ArrayList<ChatMessage>();

                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null,
                        "SELECT _id, topic, msg_id, sender_id, '' as user_name, '' as thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read " +
                                "FROM TTT_CHATT " +
                                "WHERE msg_state=? OR msg_state=? ",
                        new String[] {intToString(0), intToString(3)}, null);

                ChatMessage chatt;

                while (c.moveToNext())
                {
                    chatt = ChatMessage.createByType(c.getInt(7));

                    chatt.rowId = c.getLong(0);
                    chatt.topic = c.getString(1);
                    chatt.msgId = c.getString(2);
                    chatt.senderId = c.getString(3);
                    chatt.text = c.getString(4);
                    chatt.extraInfo = c.getString(5);
                    chatt.msgType = c.getInt(6);
                    chatt.contentType = c.getInt(7);
                    chatt.msgTime = c.getLong(9);
                    chatt.msgState = c.getInt(10);
                    chatt.count = c.getInt(11);
                    chatt.msgRead = 1 == c.getInt(12);
                    chatt.setContentText(c.getString(8));

                    messages.add(chatt);
                }
                return messages;
            }
            finally
            {
                c.close();
            }
        }

        public ChatMessage2 getDraft(String id)
        {
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatMessage2.DRAFT_URI,
                        null,
                        "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=?",
                        new String[]{id}, null);

                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, ChatMessage2.class);
                }
                return null;
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ArrayList<ChatRoom> getRoomList()
        {
            Cursor c = null;

            try
            {
                ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();

                c = context.getContentResolver()
                        .query(
                                ChatRoom.CHAT_ROOM_URI,
                                null,
                                "SELECT a._id, a.topic, a.type, a.members, a.create_date, a.update_date, v.content_type, v.content, v.reg_datetime FROM TTT_CHATT_ROOM a LEFT OUTER JOIN (SELECT b.topic, b.content_type, b.content, b.msg_time as reg_datetime FROM TTT_CHATT b, (SELECT topic, MAX(msg_time) as reg_datetime FROM TTT_CHATT group by topic) c WHERE b.topic=c.topic AND b.msg_time=c.reg_datetime) v ON(a.topic=v.topic) ORDER BY v.reg_datetime desc, a.update_date desc",
                                null, null);

                while (c.moveToNext())
                {
                    rooms.add(fromCursor(c, ChatRoom.class));
                }
                Collections.sort(rooms, new ChatRoom());

                return rooms;
            }
            finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }

        public ChatMessage2 getFeedDraft()
        {        
            Cursor c = null;

            try
            {
                c = context.getContentResolver().query(ChatMessage2.DRAFT_URI,
                        null,
                        "SELECT _id, type, parent_key, message FROM TTT_DRAFT WHERE parent_key=? AND type=?",
                        new String[] {"feed_draft_key", intToString(1)}, null);
                
                if (c != null && c.moveToFirst())
                {
                    return fromCursor(c, ChatMessage2.class);
                }
                return null;
            } finally
            {
                if (c != null)
                {
                    c.close();
                }
            }
        }
        
        public ArrayList<ChatMessage> searchMessages(String topic, final long aboveChattId, int paging, final int total)
        {
            int restCount = total % 200;
            int totalPaging = (int)Math.ceil(total / 200.0F);
            // the oldest, partial page ends the search
            boolean searchTarget = totalPaging == paging && restCount != 0;

            String sql = (totalPaging == paging && restCount != 0 ? (
                    "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE topic=? ORDER BY msg_time ASC LIMIT " + restCount
                    ) : (
                    "SELECT C._id, topic, C.msg_id, C.sender_id, U.user_name, U.thumb_url, msg_type, content_type, content, msg_time, msg_state, count, msg_read FROM TTT_CHATT C LEFT OUTER JOIN TTT_USER U ON(C.sender_id=U.user_id) WHERE topic=? ORDER BY msg_time DESC LIMIT 200 OFFSET " + (paging - 1) * 200
                    ));

            
            if (Logger.enabled) Logger.debug("TTTalkDataSet", "loadChattMessages - totalPaging=" + totalPaging + ", restCount=" + restCount + ", paging=" + paging + ", total=" + total);

            ChatMessage chatt;

            Cursor c = null;
            ArrayList<ChatMessage> messages = null;

            try
            {
                messages = new ArrayList<ChatMessage>();

                c = context.getContentResolver().query(ChatMessage.CHATT_URI, null, sql,
                        new String[] {topic}, null);

                while (c.moveToNext())
                {
                    chatt = ChatMessage.createByType(c.getInt(7));

                    chatt.rowId = c.getLong(0);
                    chatt.topic = c.getString(1);
                    chatt.msgId = c.getString(2);
                    chatt.senderId = c.getString(3);
                    chatt.text = c.getString(4);
                    chatt.extraInfo = c.getString(5);
                    chatt.msgType = c.getInt(6);
                    chatt.contentType = c.getInt(7);
                    chatt.msgTime = c.getLong(9);
                    chatt.msgState = c.getInt(10);
                    chatt.count = c.getInt(11);
                    chatt.msgRead = 1 == c.getInt(12);
                    chatt.setContentText(c.getString(8));

                    if (hasRowId(messages, chatt.rowId))
                        // 중복 메시지
                    {
                        if (Logger.enabled)
                            Logger.info("TTTalkDataSet", "loadChattSearch - Already Exist message=" + c.getString(8));
                    }
                    else
                    {
                        messages.add(chatt);
                    }
                    if (chatt.rowId == aboveChattId)
                    {
                        searchTarget = true;
                    }
                }
                if (Logger.enabled)
                    Logger.verbose("TTTalkDataSet", "loadChattSearch - rsCursor count=[" + c.getCount() + "]");
                if (!searchTarget)
                {
                    ArrayList<ChatMessage> loadMores = searchMessages(topic, aboveChattId, paging + 1, total);
                    if (Logger.enabled) Logger.verbose("TTTalkDataSet", "loadChattSearch - loadMores=[" + loadMores.size() + "]");
                    messages.addAll(loadMores);
                }
            }
            finally
            {
                c.close();
            }
            return messages;
        }
    }

	/**
	 * Receives the count of trailing unread messages and the row id of the first of them, or -1.
	 */
	public interface IntLongListener
	{
	    void onResult(int count, long id);
	}
}
