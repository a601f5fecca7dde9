/*
 * Downloads feed attachment files through the system DownloadManager into the public Downloads
 * directory and tells listeners when each one finishes. registerReceiver must run before download,
 * because it obtains the DownloadManager and registers the completion receiver; otherwise download
 * throws DownloadException. Each enqueued request is kept in downloadingFiles under its download
 * id. CompleteReceiver removes that entry when the completion broadcast arrives, checks the
 * status, records the local path and posts listener callbacks to the handler. unregisterReceiver
 * clears the receiver, so a later registerReceiver registers again.
 */
package app.chat;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lorsatix.mthink.common.FileLoader;
import com.lorsatix.mthink.store.TTTalkContent;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;
import api.UrlBuilder;

/**
  * 피드 첨부 파일 다운로더
  */
public class FeedFileDownloader {
    /**
     * Callbacks are posted through this object's Handler, so they run on the looper of the thread
     * that first called getInstance.
     */
    public interface DownloadListener {
        void onDownloadComplete(TTTalkContent.FeedAttachFile file);
        void onDownloadProgress(TTTalkContent.FeedAttachFile file, int progress);
    }

    /**
     * A non-static inner class, so creating one needs an enclosing FeedFileDownloader instance.
     */
    public class DownloadException extends Exception {
        public DownloadException(String message) {
            super(message);
        }
    }

    private static String TAG = "FeedFileDownloader";
    private static FeedFileDownloader instance;

    private TTTalkContent.ContentStore contentStore = TTTalkContent.ContentStore.getInstance();
    private DownloadManager downloadManager = null;
    private CompleteReceiver receiver;
    /**
     * Created with no arguments on the thread that first calls getInstance, and bound to that
     * thread's Looper.
     */
    private Handler handler = new Handler();
    /**
     * Maps DownloadManager download ids to the file being fetched. download adds entries,
     * CompleteReceiver removes them, and isDownloading scans the values.
     */
    private ConcurrentHashMap<Long, TTTalkContent.FeedAttachFile> downloadingFiles = new ConcurrentHashMap<>();
    /**
     * Guarded by synchronizing on the list itself in add and remove, and while iterating in the
     * posted callbacks.
     */
    private ArrayList<DownloadListener> listeners = new ArrayList<>();

    private FeedFileDownloader() {}

    public static FeedFileDownloader getInstance() {
        if (instance == null) {
            instance = new FeedFileDownloader();
        }

        return instance;
    }

    public void addListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Compares by fileId rather than object identity, so a different FeedAttachFile instance for
     * the same file counts as in progress. A null file or null fileId returns false, and the scan
     * is linear in the number of active downloads.
     */
    public boolean isDownloading(TTTalkContent.FeedAttachFile thisFile) {
        if (thisFile != null && thisFile.fileId != null) {
            Enumeration<TTTalkContent.FeedAttachFile> elements = downloadingFiles.elements();

            while (elements.hasMoreElements()) {
                TTTalkContent.FeedAttachment element = elements.nextElement();
                if (thisFile.fileId.equals(element.fileId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 파일 다운로드 하기
     */
    public void download(final TTTalkContent.FeedAttachFile file) throws DownloadException {
        if (receiver == null) {
            if (Logger.enabled) {
                Logger.warn(TAG, "DownloadReceiver is not registered");
            }
            throw new DownloadException("DownloadReceiver is not registered");
        }

        // Files already on the device are skipped without contacting DownloadManager.
        if (file.hasLocalFile()) {
            if (Logger.enabled) {
                Logger.warn(TAG, "download - the file exist");
            }
            return;
        }

        // With no remote URL there is nothing to request, so the call returns silently.
        if (TextUtils.isEmpty(file.remoteFileUrl)) {
            return;
        }

        String url = UrlBuilder.buildUrl(file.remoteFileUrl);

        // Duplicate requests for a fileId already queued are dropped, so at most one download per
        // fileId is tracked at a time.
        if (!isDownloading(file)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

            request.setTitle(file.fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The attachment's file name is used as-is, both as the notification title and as the
            // file name under the public Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.fileName);
            request.setMimeType(FileLoader.getMimeType(file.fileName));
            request.allowScanningByMediaScanner();

            long downloadId = downloadManager.enqueue(request);

            // Stored after enqueue so the completion broadcast can map its download id back to
            // this file.
            downloadingFiles.put(downloadId, file);
        }
    }

    /**
     * DownloadReceiver 등록을 하는 메소드
     */
    public void registerReceiver(Context context) {
        try {
            // Repeated calls do nothing while a receiver is held. Any exception during setup is
            // only logged, not rethrown.
            if (receiver == null) {
                downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                receiver = new CompleteReceiver();
                context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                if (Logger.enabled) {
                    Logger.debug(TAG, "registerDownloadReceiver - register receiver");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "registerDownloadReceiver - Exception=" + e.getMessage(), e);
        }
    }

    public void removeListener(DownloadListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * DownloadReceiver 해제
     */
    public void unregisterReceiver(Context context) {
        try {
            // Setting receiver to null afterwards makes download throw again until
            // registerReceiver is called.
            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
                if (Logger.enabled) {
                    Logger.debug(TAG, "unregisterDownloadReceiver - unregister receiver");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "unregisterDownloadReceiver - Exception=" + e.getMessage(), e);
        }
    }

    /**
     * Download manager를 통한 파일 수신 처리
     */
    private class CompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            // -1 is the default returned when the broadcast carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadId == -1) {
                Logger.warn(TAG, "onReceive - downloadId is INVALID value");
                return;
            }

            if (Logger.enabled) {
                Logger.warn(TAG, "onReceive - downloadId=" + downloadId);
            }

            // remove both fetches and untracks the file. A broadcast for a download not started
            // here, or a repeated broadcast, finds null and is ignored.
            final TTTalkContent.FeedAttachFile thisFile = downloadingFiles.remove(downloadId);

            if (thisFile == null) {
                return;
            }

            DownloadManager.Query query = new DownloadManager.Query();

            query.setFilterById(downloadId);

            Cursor cursor = null;

            try {
                cursor = downloadManager.query(query);

                if (cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    // For any status other than success, the raw DownloadManager status code is
                    // handed to onDownloadProgress. The file is already untracked, so a later
                    // download call can enqueue it again.
                    if (status != DownloadManager.STATUS_SUCCESSFUL) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (listeners) {
                                    for (DownloadListener listener : listeners) {
                                        listener.onDownloadProgress(thisFile, status);
                                    }
                                }
                            }
                        });
                        return;
                    }

                    // The downloaded file's Uri is turned into a File so its absolute path can be
                    // stored.
                    Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
                    File localFile = FileLoader.getFileFromUri(uri);

                    if (Logger.enabled) {
                        Logger.debug(TAG, "onReceive - downloadUri=" + uri.toString() + ", localPath=" + localFile.getAbsolutePath());
                    }

                    if (localFile.exists()) {
                        // The cached feed is looked up so that its own attachment object gets the
                        // local path, not just thisFile.
                        TTTalkContent.Feed feed = contentStore.getFeed(0, thisFile.feedId);

                        if (feed != null) {
                            for (TTTalkContent.FeedAttachFile attachFile : feed.getFiles()) {
                                // Matching is by fileId; the first match is updated and the loop
                                // stops.
                                if (attachFile.fileId.equals(thisFile.fileId)) {
                                    attachFile.localPath = localFile.getAbsolutePath();

                                    ContentValues values = new ContentValues();

                                    feed.updateAttachment(context, values);
                                    break;
                                }
                            }
                        }

                        // thisFile is set as well, since it may be a different object from the one
                        // held by the cached feed.
                        thisFile.localPath = localFile.getAbsolutePath();
                        // Completion is posted to the handler rather than delivered from onReceive
                        // directly.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (listeners) {
                                    for (DownloadListener listener : listeners) {
                                        listener.onDownloadComplete(thisFile);
                                    }
                                }
                            }
                        });
                    } else {
                        Logger.warn(TAG, "onReceive - local File isn't exist !!!");
                    }
                }
            } catch(Exception e) {
                // Any exception, such as a failed query or a missing column, is logged and
                // swallowed so the receiver does not crash.
                Logger.error(TAG, "onReceive - Exception=" + e.getMessage(), e);
            } finally {
                // Closed in finally, so the cursor is released on every path, including the early
                // return for a failed status.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }
}
