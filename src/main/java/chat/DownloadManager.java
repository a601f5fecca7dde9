/*
 * Singleton that queues notice attachments with the system DownloadManager. Each queued file is
 * keyed by the id that enqueue returns. Calls go getInstance, then init with a context, then
 * download. A receiver registered by init catches each completion, looks up the file, records its
 * local path on success, and posts the outcome to listeners on the main thread. release
 * unregisters the receiver, and isDownloaded answers from the recorded paths.
 */
package chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.store.TTTalkContent.NoticeDetail.NoticeFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import api.UrlBuilder;
import logging.Logger;

/**
 * 공지 첨부 파일 다운로더: fetches a notice's attachments through the system download manager,
 * like FeedFileDownloader does for feed files, and remembers where each finished file lies.
 */
public class DownloadManager {

    /** Both callbacks run on the main thread; onProgress gets the system status of a failed download. */
    public interface DownloadListener {
        void onProgress(NoticeFile file, int percentage);
        void onComplete(NoticeFile file);
    }

    private static final String TAG = "DownloadManager";
    private static DownloadManager instance;

    /**
     * Stays null until init runs. While it is null, download does nothing.
     */
    private android.app.DownloadManager systemManager = null;
    private CompleteReceiver receiver = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * System download id to queued file. An entry is removed when its completion broadcast
     * arrives.
     */
    private final HashMap<Long, NoticeFile> downloadingFiles = new HashMap<>();
    /**
     * File id to the absolute path of its finished download, kept in memory only.
     */
    private final HashMap<String, String> downloadedPaths = new HashMap<>();
    /**
     * Guarded by synchronizing on the list itself, both when changing it and when iterating it on
     * the main thread.
     */
    private final ArrayList<DownloadListener> listeners = new ArrayList<>();

    private DownloadManager() {}

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /** Registers the completion receiver on the given context; release undoes it. */
    public void init(Context context) {
        // The receiver check makes a repeated init do nothing.
        if (receiver == null) {
            systemManager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            receiver = new CompleteReceiver();
            context.registerReceiver(receiver, new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

    /**
     * Must be given the same context that init registered the receiver on.
     */
    public void release(Context context) {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void addListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public boolean isDownloaded(NoticeFile file) {
        String path = downloadedPaths.get(file.id);
        // A path recorded earlier counts only while the file still exists on disk. A deleted file
        // reads as not downloaded.
        return path != null && new File(path).exists();
    }

    /** Queues the file's download unless it is already on its way; needs init first. */
    public void download(NoticeFile file) {
        // containsValue skips a file already queued and not yet completed.
        if (systemManager == null || TextUtils.isEmpty(file.url) || downloadingFiles.containsValue(file)) {
            return;
        }
        // The file's url is expanded by UrlBuilder before it is parsed into a Uri.
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(UrlBuilder.buildUrl(file.url)));
        request.setTitle(file.label);
        request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved in the public Downloads folder, using the label as the file name. The MIME type is
        // also derived from the label.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.label);
        request.setMimeType(FileLoader.getMimeType(file.label));
        // The id from enqueue becomes the key the receiver later looks up.
        downloadingFiles.put(systemManager.enqueue(request), file);
    }

    private class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the extra is missing. That id is not among the enqueue keys, so
            // the broadcast is ignored.
            long downloadId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Removing the entry, rather than just reading it, means each download is handled
            // once. It also lets the same file be queued again.
            final NoticeFile file = downloadingFiles.remove(downloadId);
            if (file == null) {
                return;
            }
            Cursor cursor = systemManager.query(new android.app.DownloadManager.Query().setFilterById(downloadId));
            try {
                // With no row for the id, no listener hears about this download.
                if (cursor == null || !cursor.moveToFirst()) {
                    return;
                }
                final int status = cursor.getInt(cursor.getColumnIndex(android.app.DownloadManager.COLUMN_STATUS));
                // A path is recorded only on success, and only when the download's Uri resolves to
                // a local file.
                if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                    File localFile = FileLoader.getFileFromUri(systemManager.getUriForDownloadedFile(downloadId));
                    if (localFile != null) {
                        downloadedPaths.put(file.id, localFile.getAbsolutePath());
                    }
                }
                // The status is captured as final, and the listeners run on the main thread
                // through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (listeners) {
                            for (DownloadListener listener : listeners) {
                                if (status == android.app.DownloadManager.STATUS_SUCCESSFUL) {
                                    listener.onComplete(file);
                                } else {
                                    // Any status other than STATUS_SUCCESSFUL, for example
                                    // STATUS_FAILED, arrives in the percentage argument.
                                    listener.onProgress(file, status);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // An exception thrown before the post leaves listeners unnotified.
                Logger.error(TAG, "onReceive - Exception=" + e.getMessage(), e);
            } finally {
                // Closes the cursor on every path, including the early return when it has no row.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
