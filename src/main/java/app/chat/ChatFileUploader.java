/*
 * Uploads the files behind attachment messages over HTTP, records the returned URLs, then
 * publishes the message over MQTT through PushManager. launchUpload walks a batch, skips unsaved
 * messages and those already in uploadingChatts, and starts each remaining upload with the
 * message's int rowId as its request code. The HTTP callbacks find the message again by that code,
 * so uploadingChatts is both the duplicate guard and the request-code-to-message table. An entry
 * leaves the map on success, on failure or when the upload path is empty. Listener callbacks are
 * posted to handler, except the onUploadStarted and empty-path onUploadFailed calls made directly
 * inside launchUpload.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.lorsatix.mthink.TTTalkApplication;
import com.lorsatix.mthink.store.TTTalkContent.PhotoChatt;
import com.lorsatix.mthink.store.TTTalkContent.ChatMessage;
import com.lorsatix.mthink.store.TTTalkContent.TextMessage;
import com.lorsatix.mthink.store.TTTalkContent.AttachmentContent;
import com.lorsatix.mthink.store.TTTalkContent.ActionChatt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import config.AppConfig;
import api.HttpCallback;
import logging.Logger;
import push.PushManager;
import app.response.BaseResponse;
import app.response.ErrorResponse;
import app.response.UploadResponse;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;

public class ChatFileUploader {

    /**
     * Created lazily by getInstance with no synchronization.
     */
    private static ChatFileUploader instance;

    /**
     * Keyed by getKey(message); the same int is the request code of that message's upload.
     */
    private ConcurrentHashMap<Integer, AttachmentContent> uploadingChatts = new ConcurrentHashMap<>();
    /**
     * Bound to the looper of the thread that first calls getInstance; every posted listener
     * callback runs there.
     */
    private Handler handler = new Handler();
    /**
     * Guarded by synchronizing on the list itself, both for add and remove and while callbacks
     * iterate it.
     */
    private ArrayList<UploadListener> listeners = new ArrayList<>();

    public static ChatFileUploader getInstance() {

        if (instance == null) {
            instance = new ChatFileUploader();
        }
        return instance;
    }

    /**
     * Narrows the long rowId with a plain cast, so values above Integer.MAX_VALUE wrap: 4294967297
     * becomes 1, and such a row shares a key with row 1.
     */
    private Integer getKey(AttachmentContent message) {
        return (int) message.rowId;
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
     * onSuccess does nothing. onFailure marks the message failed and posts the listener calls to
     * the handler.
     */
    private void publishMessage(final AttachmentContent message) {

        String userId = AppConfig.UserSession.getUserId();
        Context appContext = TTTalkApplication.appContext;

        PushManager pushManager = PushManager.getInstance(appContext);
        pushManager.publish(appContext, userId, message, new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken iMqttToken) {

            }

            @Override
            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {

                // Only persisted messages get state 5; an unsaved one still reaches listeners
                // through onUploadFailed.
                if (message.isPersisted()) {
                    message.setState(5);
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {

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
        });
    }

    /**
     * For each message: unpersisted ones and those whose needsUpload is false are skipped, and one
     * whose key is already in uploadingChatts is skipped so a repeated batch does not start a
     * second upload. members is set as the message readers only after its upload succeeds.
     */
    public void launchUpload(final Context context,
                             final int groupId,
                             final String groupName,
                             ChatMessage[] chatts,
                             final Set<String> members) {


        final String userId = AppConfig.UserSession.getUserId();

        for (ChatMessage message : chatts) {

            if (!message.isPersisted()) {
                continue;
            }

            if (message.needsUpload()) {

                // Precondition: a message whose needsUpload returns true must be an
                // AttachmentContent, otherwise this cast throws out of launchUpload.
                final AttachmentContent chatt = (AttachmentContent) message;

                Integer key = getKey(chatt);
                // Skips a row already in flight, whether started earlier in this batch or by an
                // earlier call.
                if (this.uploadingChatts.containsKey(key)) {
                    continue;
                }

                // Marked in flight before the path check; the empty-path branch removes the entry.
                this.uploadingChatts.put(key, chatt);

                // getLabel supplies the path of the file to upload; a null or empty value fails
                // the message at once.
                String uploadFile = chatt.getLabel();

                if (TextUtils.isEmpty(uploadFile)) {

                    if (Logger.enabled) {
                        Logger.warn("ChattFileUploader", "launchUpLoadFile - UploadFile is Null !!!");
                    }

                    // State 5 is set here without the persisted check used elsewhere, and
                    // listeners are called on the caller's thread rather than through handler.
                    chatt.setState(5);
                    this.uploadingChatts.remove(key);

                    synchronized (this.listeners) {
                        Iterator<UploadListener> listenerIterator = this.listeners.iterator();
                        while (listenerIterator.hasNext()) {

                            UploadListener listener = listenerIterator.next();
                            listener.onUploadFailed(chatt);
                        }

                    }
                } else {

                    if (Logger.enabled) {
                        Logger.info("ChattFileUploader", "launchUploadFile - mId=" + message.rowId + ", filaPath=" + uploadFile);
                    }

                    // Listeners hear onUploadStarted here, before execute; onStart below posts it
                    // once more if the HTTP layer calls onStart.
                    synchronized (this.listeners) {
                        Iterator<UploadListener> listenerIterator = this.listeners.iterator();
                        while (listenerIterator.hasNext()) {

                            UploadListener listener = listenerIterator.next();
                            listener.onUploadStarted(chatt);
                        }

                    }

                    // key is passed as the request code, which is how each callback below finds
                    // its message in uploadingChatts.
                    chatt.execute(context, key, userId, new HttpCallback() {

                        @Override
                        public void onStart(int requestCode, final String url) {

                            // get rather than remove, because the entry must stay for progress and
                            // for the final success or failure callback.
                            final AttachmentContent chatt = uploadingChatts.get(requestCode);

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
                        public void onProgress(int requestCode, String url, float progress) {

                            if (Logger.enabled) {
                                Logger.info("ChattFileUploader", "onHttpSendProgress - reqCode=" + requestCode + ", pregress=" + progress);
                            }

                            // progress is forwarded as given; onSuccess later sends a final
                            // 100.0f.
                            final AttachmentContent chatt = uploadingChatts.get(requestCode);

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

                            // Parses into UploadResponse, the type onSuccess casts baseResponse
                            // to.
                            return BaseResponse.parseAs(UploadResponse.class, responseText);
                        }

                        @Override
                        public void onSuccess(int requestCode, String url, BaseResponse baseResponse) {

                            try {

                                UploadResponse response = (UploadResponse) baseResponse;


                                if (Logger.enabled) {
                                    Logger.info("ChattFileUploader", "onHttpSendSuccess - reqCode=" + requestCode + ", End Of Uploading...");
                                }

                                // remove ends the in-flight state for this row; when no entry
                                // exists for the code, nothing further runs and listeners are not
                                // called.
                                final AttachmentContent chatt = uploadingChatts.remove(requestCode);
                                if (chatt == null) {

                                    Logger.warn("ChattFileUploader", "onHttpSendSuccess - reqCode=" + requestCode + ", chatt is NULL");
                                    return;
                                }

                                // Handler runs posts in order, so this 100 progress reaches
                                // listeners before onUploadFinished, which is posted after the row
                                // update and publish.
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

                                chatt.setReaders(members);

                                // Case 4 treats the message as a TextMessage and stores only
                                // webUrl; cases 3 and 2 also store thumbUrl. Any other contentType
                                // updates and publishes nothing, yet onUploadFinished is still
                                // posted below.
                                switch (chatt.contentType) {
                                    case 4:
                                        TextMessage textMessage = (TextMessage) chatt;
                                        // The row is written only for persisted messages, while
                                        // publishMessage runs either way.
                                        if (textMessage.isPersisted()) {
                                            textMessage.remoteUrl = response.webUrl;
                                            textMessage.setState(4);
                                            // State 4 and the remote URL are in the stored row
                                            // before publishMessage is called.
                                            textMessage.update(context, textMessage.toContentValues());
                                        }

                                        publishMessage(textMessage);
                                        // Once sent, a long text's own file goes; a picked file has no preview and stays.
                                        textMessage.onChanged();
                                        break;

                                    case 3:

                                        PhotoChatt audioMessage = (PhotoChatt) chatt;
                                        if (audioMessage.isPersisted()) {
                                            audioMessage.remoteThumbUrl = response.thumbUrl;
                                            audioMessage.remoteUrl = response.webUrl;
                                            audioMessage.setState(4);
                                            audioMessage.update(context, audioMessage.toContentValues());
                                        }

                                        publishMessage(audioMessage);
                                        break;


                                    case 2:

                                        ActionChatt videoMessage = (ActionChatt) chatt;
                                        if (videoMessage.isPersisted()) {
                                            videoMessage.remoteThumbUrl = response.thumbUrl;
                                            videoMessage.remoteUrl = response.webUrl;
                                            videoMessage.setState(4);
                                            videoMessage.update(context, videoMessage.toContentValues());
                                        }

                                        publishMessage(videoMessage);
                                        break;
                                }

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
                                // Exceptions here are only logged; no listener callback is posted
                                // for them.
                                Logger.error("ChattFileUploader", "onHttpSendSuccess - Exception=" + e.getMessage(), e);
                            }
                        }

                        @Override
                        public void onFailure(int requestCode, int statusCode, ErrorResponse errorResponse) {

                            try {

                                final AttachmentContent chatt = uploadingChatts.remove(requestCode);

                                if (chatt.isPersisted()) {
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
                                uploadingChatts.remove(requestCode);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * onUploadProgress gets the HTTP layer's values and a final 100.0f on success;
     * onUploadFinished follows a successful upload, after publishMessage has been started.
     */
    public interface UploadListener {

        public void onUploadStarted(AttachmentContent chatt);

        public void onUploadProgress(AttachmentContent chatt, float progressValue);

        public void onUploadFailed(AttachmentContent chatt);

        public void onUploadFinished(AttachmentContent chatt);
    }
}
