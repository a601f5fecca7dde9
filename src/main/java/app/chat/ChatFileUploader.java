package app.chat;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent.AudioMessage;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.TextMessage;
import com.lorsatix.mthink.store.TTTalkContent.UploadMessage;
import com.lorsatix.mthink.store.TTTalkContent.VideoMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import config.AppConfig;
import http.HttpCallback;
import log.Logger;
import push.PushManager;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.UploadResponse;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

/**
 * Singleton that uploads file-carrying chat messages over HTTP and then publishes them through the
 * push client. In-flight uploads are keyed by message id truncated to int.
 */
public class ChatFileUploader {

    private static ChatFileUploader instance;

    /**
     * The key doubles as the HTTP request code, so every callback finds its message by
     * requestCode. Ids that differ only above 32 bits share a key; for example, 4294967297 and 1
     * both map to 1.
     */
    private ConcurrentHashMap<Integer, UploadMessage> uploadingChatts = new ConcurrentHashMap<>();
    private Handler handler = new Handler();
    private ArrayList<UploadListener> listeners = new ArrayList<>();

    public static ChatFileUploader getInstance() {

        if (instance == null) {
            instance = new ChatFileUploader();
        }
        return instance;
    }

    private Integer getKey(UploadMessage message) {
        return (int) message.id;
    }

    public void addListener(UploadListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(UploadListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * onSuccess does nothing. onFailure calls the listeners directly on the push client's callback
     * thread, without posting to the handler.
     */
    private void publishMessage(final UploadMessage message) {

        String userId = AppConfig.UserSession.getUserId();
        Context appContext = TTTalkApplication.appContext;

        PushManager pushManager = PushManager.getInstance(appContext);
        pushManager.publish(appContext, userId, message, new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken iMqttToken) {

            }

            // This failure arrives after onUploadFinished has already been posted, so listeners
            // can see finished and then failed for the same message.
            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

                synchronized (listeners) {

                    Iterator<UploadListener> iterator = listeners.iterator();
                    while (iterator.hasNext()) {
                        UploadListener uploadListener = iterator.next();
                        uploadListener.onUploadFailed(message);
                    }
                }
            }
        });
    }

    /**
     * Skips unsaved messages, messages that need no upload, and messages whose key is already in
     * flight. members is attached to each message only after its upload succeeds.
     */
    public void launchUpload(final Context context,
                             final int groupId,
                             final String groupName,
                             ChatMessage[] chatts,
                             final Set<String> members) {


        final String userId = AppConfig.UserSession.getUserId();

        for (ChatMessage message : chatts) {

            if (!message.isSaved()) {
                continue;
            }

            if (message.needsUpload()) {

                final UploadMessage chatt = (UploadMessage) message;

                Integer key = getKey(chatt);
                if (this.uploadingChatts.containsKey(key)) {
                    continue;
                }

                // Marked in flight before the path check, and the empty-path branch does not
                // remove the entry.
                this.uploadingChatts.put(key, chatt);

                String uploadFile = chatt.getFilePath();

                if (TextUtils.isEmpty(uploadFile)) {

                    if (Logger.isLoggable) {
                        Logger.warn("ChattFileUploader", "launchUpLoadFile - UploadFile is Null !!!");
                    }

                    // 5 is the same state the HTTP failure path sets.
                    chatt.setState(5);

                    // These listener calls run synchronously on the caller's thread, while the
                    // HTTP callbacks post to the handler.
                    synchronized (this.listeners) {
                        Iterator<UploadListener> listenerIterator = this.listeners.iterator();
                        while (listenerIterator.hasNext()) {

                            UploadListener listener = listenerIterator.next();
                            listener.onUploadFailed(chatt);
                        }

                    }
                } else {

                    if (Logger.isLoggable) {
                        Logger.info("ChattFileUploader", "launchUploadFile - mId=" + message.id + ", filaPath=" + uploadFile);
                    }

                    // onUploadStarted is also posted from onHttpSendStart, so listeners may get it
                    // twice for one upload.
                    synchronized (this.listeners) {
                        Iterator<UploadListener> listenerIterator = this.listeners.iterator();
                        while (listenerIterator.hasNext()) {

                            UploadListener listener = listenerIterator.next();
                            listener.onUploadStarted(chatt);
                        }

                    }

                    chatt.upload(context, key, userId, new HttpCallback() {

                        @Override
                        public void onHttpSendStart(int requestCode, final String url) {

                            // Uses get rather than remove, so the entry stays until success or
                            // failure. It can be null if the entry is already gone.
                            final UploadMessage chatt = uploadingChatts.get(requestCode);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (listeners) {
                                        Iterator<UploadListener> iterator = listeners.iterator();
                                        while (iterator.hasNext()) {
                                            UploadListener listener = iterator.next();
                                            listener.onUploadStarted(chatt);
                                        }
                                    }
                                }

                            });
                        }

                        @Override
                        public void onHttpSendProgress(int requestCode, String url, float progress) {

                            if (Logger.isLoggable) {
                                Logger.info("ChattFileUploader", "onHttpSendProgress - reqCode=" + requestCode + ", pregress=" + progress);
                            }

                            final UploadMessage chatt = uploadingChatts.get(requestCode);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    synchronized (listeners) {
                                        Iterator<UploadListener> iterator = listeners.iterator();
                                        while (iterator.hasNext()) {
                                            UploadListener listener = iterator.next();
                                            listener.onUploadProgress(chatt, progress);
                                        }
                                    }
                                }

                            });
                        }

                        @Override
                        public BaseResponse parseResponse(int requestCode, String url, String responseText) {

                            return BaseResponse.parseAs(UploadResponse.class, responseText);
                        }

                        @Override
                        public void onHttpSendSuccess(int requestCode, String url, BaseResponse baseResponse) {

                            try {

                                UploadResponse response = (UploadResponse) baseResponse;


                                if (Logger.isLoggable) {
                                    Logger.info("ChattFileUploader", "onHttpSendSuccess - reqCode=" + requestCode + ", End Of Uploading...");
                                }

                                // Removing the entry ends the in-flight state. A null result means
                                // this request code was already handled.
                                final UploadMessage chatt = uploadingChatts.remove(requestCode);
                                if (chatt == null) {

                                    Logger.warn("ChattFileUploader", "onHttpSendSuccess - reqCode=" + requestCode + ", chatt is NULL");
                                    return;
                                }

                                // A final 100 percent progress is posted before the record update
                                // and before onUploadFinished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        synchronized (listeners) {
                                            Iterator<UploadListener> iterator = listeners.iterator();
                                            while (iterator.hasNext()) {
                                                UploadListener listener = iterator.next();
                                                listener.onUploadProgress(chatt, 100.0f);
                                            }
                                        }
                                    }

                                });

                                // Set before publishMessage is called with the same message
                                // object.
                                chatt.setMembers(members);

                                // Type codes follow the casts: 4 is text, 3 is audio, 2 is video.
                                // Any other type gets no record update and is not published, but
                                // listeners still get onUploadFinished.
                                switch (chatt.type) {
                                    case 4:
                                        TextMessage textMessage = (TextMessage) chatt;
                                        if (textMessage.isSaved()) {
                                            // Text keeps only webUrl; audio and video also take
                                            // thumbUrl. State 4 follows a successful upload.
                                            textMessage.webUrl = response.webUrl;
                                            textMessage.setState(4);
                                            textMessage.updateRecord(textMessage.toContentValues());
                                        }

                                        publishMessage(textMessage);
                                        break;

                                    case 3:

                                        AudioMessage audioMessage = (AudioMessage) chatt;
                                        if (audioMessage.isSaved()) {
                                            audioMessage.thumbUrl = response.thumbUrl;
                                            audioMessage.webUrl = response.webUrl;
                                            audioMessage.setState(4);
                                            audioMessage.updateRecord(audioMessage.toContentValues());
                                        }

                                        publishMessage(audioMessage);
                                        break;


                                    case 2:

                                        VideoMessage videoMessage = (VideoMessage) chatt;
                                        if (videoMessage.isSaved()) {
                                            videoMessage.thumbUrl = response.thumbUrl;
                                            videoMessage.webUrl = response.webUrl;
                                            videoMessage.setState(4);
                                            videoMessage.updateRecord(videoMessage.toContentValues());
                                        }

                                        publishMessage(videoMessage);
                                        break;
                                }

                                // Posted right after publishing starts, so finished does not mean
                                // the push was delivered.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        synchronized (listeners) {
                                            Iterator<UploadListener> iterator = listeners.iterator();
                                            while (iterator.hasNext()) {
                                                UploadListener listener = iterator.next();
                                                listener.onUploadFinished(chatt);
                                            }
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                // An exception here, such as a failed cast, is only logged, and no
                                // listener gets onUploadFailed.
                                Logger.error("ChattFileUploader", "onHttpSendSuccess - Exception=" + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onHttpSendFailure(int requestCode, int statusCode, ErrorResponse errorResponse) {

                            try {

                                final UploadMessage chatt = uploadingChatts.remove(requestCode);

                                // The state changes only while the message is still saved, but
                                // listeners are told either way.
                                if (chatt.isSaved()) {
                                    chatt.setState(5);
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        synchronized (listeners) {
                                            Iterator<UploadListener> iterator = listeners.iterator();
                                            while (iterator.hasNext()) {
                                                UploadListener listener = iterator.next();
                                                listener.onUploadFailed(chatt);
                                            }

                                        }
                                    }

                                });
                            } catch (Exception e) {
                                Logger.error("ChattFileUploader", "onHttpSendFailure - Exception=" + e.getMessage(), e);
                            } finally {
                                // Repeats the removal so the entry is gone even if the code above
                                // throws.
                                uploadingChatts.remove(requestCode);
                            }
                        }
                    });
                }
            }
        }
    }

    public interface UploadListener {

        public void onUploadStarted(UploadMessage chatt);

        public void onUploadProgress(UploadMessage chatt, float progressValue);

        public void onUploadFailed(UploadMessage chatt);

        public void onUploadFinished(UploadMessage chatt);
    }
}
