package com.lorsatix.mthink.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lorsatix.mthink.TTTalkApplication;

import logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Local files of the app: paths and uris turned into files, the cache, capture files, saved
 * bitmaps, and a file's extension, MIME type and kind.
 */
public class FileLoader {

    /** An image file with its size in bytes and its pixel size. */
    public static class FileImage {
        public String fileName;
        public String filePath;
        public long fileSize;
        public int width;
        public int height;

        public FileImage(String fileName, String filePath, long fileSize, int width, int height) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.fileSize = fileSize;
            this.width = width;
            this.height = height;
        }
    }

    /** Sorts file names into kinds by their MIME type. */
    public static class FileTypeHelper {
        public static final int TYPE_OTHER = 0;
        public static final int TYPE_IMAGE = 1;
        public static final int TYPE_VIDEO = 2;
        public static final int TYPE_AUDIO = 3;
        public static final int TYPE_TEXT = 4;

        private static final FileTypeHelper instance = new FileTypeHelper();

        public static FileTypeHelper getInstance() {
            return instance;
        }

        public int getFileType(String fileName) {
            String mimeType = getMimeType(fileName);
            if (mimeType == null) {
                return TYPE_OTHER;
            }
            if (mimeType.startsWith("image/")) {
                return TYPE_IMAGE;
            }
            if (mimeType.startsWith("video/")) {
                return TYPE_VIDEO;
            }
            if (mimeType.startsWith("audio/")) {
                return TYPE_AUDIO;
            }
            return mimeType.startsWith("text/") ? TYPE_TEXT : TYPE_OTHER;
        }
    }

    /** The text after the name's last dot, or "" when it has none. */
    public static String getExtension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    /** The MIME type that the name's extension stands for, or null when it is unknown. */
    public static String getMimeType(String fileName) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(fileName).toLowerCase(Locale.US));
    }

    /** The public directory that downloads are saved in. */
    public static String getDownloadDirectory(Context context) {
        return Environment.DIRECTORY_DOWNLOADS;
    }

    /** A stored path, either plain or as a file uri. */
    public static File getFile(String path) {
        if (path.startsWith("file:")) {
            return new File(Uri.parse(path).getPath());
        }
        return new File(path);
    }

    /**
     * The file behind a uri. A content uri whose provider gives no path is copied into the cache
     * under its display name; the returned file does not exist when that copy fails.
     */
    public static File getFileFromUri(Uri uri) {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        ContentResolver resolver = TTTalkApplication.appContext.getContentResolver();
        String name = uri.getLastPathSegment();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column >= 0 && !TextUtils.isEmpty(cursor.getString(column))) {
                    return new File(cursor.getString(column));
                }
                column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && !TextUtils.isEmpty(cursor.getString(column))) {
                    String displayName = new File(cursor.getString(column)).getName();
                    if (!TextUtils.isEmpty(displayName) && !".".equals(displayName) && !"..".equals(displayName)) {
                        name = displayName;
                    }
                }
            }
        } catch (RuntimeException e) {
            Logger.error("FileLoader", "getFileFromUri - query failed, uri=" + uri, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        File file = getCacheFile(name);
        try {
            InputStream input = resolver.openInputStream(uri);
            if (input != null) {
                OutputStream output;
                try {
                    output = new FileOutputStream(file);
                } catch (IOException e) {
                    input.close();
                    throw e;
                }
                copy(input, output);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error("FileLoader", "getFileFromUri - copy failed, uri=" + uri, e);
            file.delete();
        }
        return file;
    }

    /** The file kept under this name in the app's cache directory. */
    public static File getCacheFile(String fileName) {
        return new File(TTTalkApplication.appContext.getCacheDir(), fileName);
    }

    /** A new empty file in the cache directory. */
    public static File createTempFile(Context context) throws IOException {
        return File.createTempFile("tmp_", null, context.getCacheDir());
    }

    /** A new file for the camera to write a photo into, or null when none can be made. */
    public static File createImageFile(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            directory = context.getFilesDir();
        }
        try {
            directory.mkdirs();
            return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", directory);
        } catch (IOException e) {
            Logger.error("FileLoader", "createImageFile - " + e.getMessage(), e);
            return null;
        }
    }

    /** The image at the uri with its sizes, or null when it is no readable image. */
    public static FileImage loadFileImage(Uri uri) {
        File file = getFileFromUri(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (!file.exists() || options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new FileImage(file.getName(), file.getAbsolutePath(), file.length(), options.outWidth, options.outHeight);
    }

    /** Writes the bitmap as a JPEG into the cache; null when it cannot be written. */
    public static FileImage saveBitmap(Bitmap bitmap) {
        File file = getCacheFile("IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                    return null;
                }
            } finally {
                output.close();
            }
        } catch (IOException e) {
            Logger.error("FileLoader", "saveBitmap - " + e.getMessage(), e);
            return null;
        }
        return new FileImage(file.getName(), file.getAbsolutePath(), file.length(), bitmap.getWidth(), bitmap.getHeight());
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        } finally {
            input.close();
            output.close();
        }
    }
}
