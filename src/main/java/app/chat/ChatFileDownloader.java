/*
 * Downloads message attachments through the Android DownloadManager and reports each outcome to
 * registered listeners through handler. registerDownloadReceiver must run before download, because
 * it fetches the DownloadManager and installs the completion receiver; download throws until it
 * has. download enqueues a request and records the download id against its message in
 * downloadingComments. The receiver removes that entry when the completion broadcast arrives,
 * queries the final status, stores the local path on success and posts onDownloadFinished or
 * onDownloadFailed. The same map serves as the in-flight set read by isDownloading and as the
 * backlog replayed when a receiver is registered again.
 */
package app.chat;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.store.TTTalkContent.TextMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;

public class ChatFileDownloader {

    private static String TAG = "ChattFileDownloader";

    /**
     * Created lazily by getInstance with no synchronization.
     */
    private static ChatFileDownloader instance;

    /**
     * Stays null until the first registerDownloadReceiver call; download cannot reach enqueue
     * before then, because it throws while downloadReceiver is null.
     */
    private DownloadManager downloadManager = null;
    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * every listener callback posted below runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Maps DownloadManager ids to the message being fetched. An entry lives from enqueue until the
     * receiver or the replay in registerDownloadReceiver consumes it, and it survives
     * unregisterDownloadReceiver so a later registration can still pick it up.
     */
    private ConcurrentHashMap<Long, TextMessage> downloadingComments = new ConcurrentHashMap<>();
    /**
     * Non-null only between a registerDownloadReceiver call and the next successful
     * unregisterDownloadReceiver; download checks it before enqueueing.
     */
    private DownloadReceiver downloadReceiver;
    /**
     * Guarded by synchronizing on the list itself, both for add and remove and while callbacks
     * iterate it.
     */
    private ArrayList<DownloadListener> listeners = new ArrayList<>();

    private ChatFileDownloader() {
    }

    public static ChatFileDownloader getInstance() {
        if (instance == null) {
            instance = new ChatFileDownloader();
        }
        return instance;
    }

    public void addListener(DownloadListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (this.listeners) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Starts at most one download per message: it returns quietly when the file is already local,
     * when the remote URI is null or empty, or when a message with the same rowId is already in
     * flight. Example: two calls for rowId 42 before completion enqueue one request, because the
     * second finds rowId 42 among the map values.
     */
    public void download(TextMessage message) throws ReceiverNotRegisteredException {

        // Without a registered receiver no completion broadcast would be handled, and before the
        // first registration downloadManager is still null.
        if (this.downloadReceiver == null) {

            if (Logger.enabled) {
                Logger.warn(TAG, "DownloadReceiver is not registered");
            }

            throw new ReceiverNotRegisteredException("DownloadReceiver is not registered");
        }

        if (message.hasLocalFile()) { //이미 파일이 내 Storage에 존재하면 중복다운로드 하지 않아야 하니 return한다. 


            if (Logger.enabled) {
                Logger.warn(TAG, "download - the file exist");
            }

            return;
        }

        String url = message.getRemoteUri();
        if (TextUtils.isEmpty(url) || isDownloading(message)) {
            return;
        }


        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        String title = message.fileName;
        request.setTitle(title);

        // The system notification stays visible while downloading and after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The title is turned into a single file name first, so a title such as a/b.txt is saved
        // as a_b.txt directly in Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toLocalFileName(title));

        // enqueue file
        request.allowScanningByMediaScanner();

        // The id is recorded right after enqueue returns; the receiver ignores any completion
        // whose id is not in this map.
        long downloadId = this.downloadManager.enqueue(request);
        downloadingComments.put(downloadId, message);

    }

    /**
     * Makes a title usable as one file name: each '/' and '\' becomes '_', and a name that is
     * exactly '.' or '..' becomes '_' or '__'. Example: 'docs/../x.pdf' becomes 'docs_.._x.pdf'
     * and is left like that, since only the whole name is compared with the dot names.
     */
    private static String toLocalFileName(String name) {
        if (name == null) {
            return null;
        }
        String result = name.replace('/', '_').replace('\\', '_');
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }

    /**
     * Matches on rowId, not on object identity, so a new TextMessage instance for the same row
     * still counts as downloading; the scan is linear in the number of pending downloads.
     */
    public boolean isDownloading(TextMessage message) {
        Collection<TextMessage> values = this.downloadingComments.values();
        Iterator<TextMessage> iterator = values.iterator();
        while (iterator.hasNext()) {
            TextMessage tmp = iterator.next();
            if (tmp.rowId == message.rowId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both callbacks are posted through handler; statusCode is the DownloadManager COLUMN_STATUS
     * value, or STATUS_FAILED when the status query throws.
     */
    public interface DownloadListener {

        public void onDownloadFinished(TextMessage message);

        public void onDownloadFailed(TextMessage message, int statusCode);
    }

    /**
     * Does nothing while a receiver is already set. Otherwise it fetches DownloadManager,
     * registers for ACTION_DOWNLOAD_COMPLETE and then replays downloads that already ended. Any
     * exception is logged and not rethrown.
     */
    public void registerDownloadReceiver(Context context) {

        try {

            if (this.downloadReceiver == null) {

                this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                this.downloadReceiver = new DownloadReceiver();

                IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                context.registerReceiver(this.downloadReceiver, intentFilter);

                // Downloads that ended while no receiver was registered are handled now.
                for (Long pendingId : this.downloadingComments.keySet()) {
                    Cursor pending = this.downloadManager.query(new DownloadManager.Query().setFilterById(pendingId));
                    // A null cursor skips this id but keeps its entry, so a later registration
                    // queries it again.
                    if (pending == null) {
                        continue;
                    }
                    try {
                        // No row means DownloadManager no longer has this id, so the entry is
                        // dropped without notifying listeners.
                        if (!pending.moveToFirst()) {
                            this.downloadingComments.remove(pendingId);
                            continue;
                        }
                        int pendingStatus = pending.getInt(pending.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Only terminal states are replayed; other ids keep their entry for the
                        // live receiver. The built intent carries the id as the system broadcast
                        // does, so onReceive takes its usual path, and its remove during this loop
                        // is tolerated by the weakly consistent ConcurrentHashMap key iterator.
                        if (pendingStatus == DownloadManager.STATUS_SUCCESSFUL || pendingStatus == DownloadManager.STATUS_FAILED) {
                            this.downloadReceiver.onReceive(context, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, pendingId.longValue()));
                        }
                    } finally {
                        pending.close();
                    }
                }

                if (Logger.enabled) {
                    Logger.info(TAG, "registerDownloadReceiver - register receiver");
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, "registerDownloadReceiver - Exception=" + e.getMessage(), e);
        }
    }

    /**
     * Clears downloadReceiver only after unregisterReceiver returns; pending ids stay in
     * downloadingComments for the replay at the next registration.
     */
    public void unregisterDownloadReceiver(Context context) {

        try {

            if (this.downloadReceiver != null) {

                context.unregisterReceiver(this.downloadReceiver);
                this.downloadReceiver = null;

                if (Logger.enabled) {
                    Logger.info(TAG, "unregisterDownloadReceiver - unregister receiver");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "unregisterDownloadReceiver - Exception=" + e.getMessage(), e);
        }
    }

    /**
     * A non-static inner class, so an instance can only be built against a ChatFileDownloader
     * instance.
     */
    public class ReceiverNotRegisteredException extends Exception {

        public ReceiverNotRegisteredException(String msg) {
            super(msg);
        }
    }

    /**
     * Handles both system completion broadcasts and the intents built by
     * registerDownloadReceiver's replay.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {

            // -1 is returned when the extra is missing, so it marks an intent without a download
            // id.
            long downloadId = arg1.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadId == -1) {

                Logger.warn(TAG, "onReceive - downloadId is INVALID value");
                return;
            }

            if (Logger.enabled) {
                Logger.warn(TAG, "onReceive - downloadId=" + downloadId);
            }

            // Removing before querying means each id is handled once: if a replayed and a system
            // broadcast both arrive, only the first remove returns the message and the other call
            // returns here.
            final TextMessage message = downloadingComments.remove(downloadId);
            if (message == null) {
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor cursor = null;
            try {

                cursor = ChatFileDownloader.this.downloadManager.query(query);
                // An empty cursor ends the call with no listener callback; the entry is already
                // gone.
                if (cursor.moveToFirst()) {

                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    final int status = cursor.getInt(columnIndex);
                    // Every status other than STATUS_SUCCESSFUL reaches the failure branch with
                    // that raw status.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {

                        Uri downloadUri = ChatFileDownloader.this.downloadManager.getUriForDownloadedFile(downloadId);
                        if (Logger.enabled) {
                            Logger.info(TAG, "onReceive - downloadUri=" + downloadUri.toString());
                        }

                        // The path is stored on the message before the post, so listeners read it
                        // from the message they receive.
                        message.setLocalPath(FileLoader.getFileFromUri(downloadUri).getAbsolutePath());

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (listeners) {
                                    Iterator<DownloadListener> iterator = listeners.iterator();
                                    while (iterator.hasNext()) {
                                        DownloadListener listener = iterator.next();
                                        listener.onDownloadFinished(message);
                                    }
                                }
                            }
                        });
                    } else {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (listeners) {
                                    Iterator<DownloadListener> iterator = listeners.iterator();
                                    while (iterator.hasNext()) {
                                        DownloadListener listener = iterator.next();
                                        listener.onDownloadFailed(message, status);
                                    }
                                }
                            }
                        });
                    }

                }
            } catch (Exception e) {
                // Exceptions from the query or the path conversion, including a null cursor, are
                // reported as STATUS_FAILED; the entry was removed above, so this class does not
                // retry the id.
                Logger.error(TAG, "onReceive - Exception=" + e.getMessage(), e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            Iterator<DownloadListener> iterator = listeners.iterator();
                            while (iterator.hasNext()) {
                                DownloadListener listener = iterator.next();
                                listener.onDownloadFailed(message, DownloadManager.STATUS_FAILED);
                            }
                        }
                    }
                });
            } finally {

                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
