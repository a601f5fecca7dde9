/*
 * Reads picked images on a new background thread, skips any that load as null, keeps each loaded
 * one in images and posts it to the compose activity's handler wrapped in an ImageAddRunnable.
 */
package com.lorsatix.mthink.activity;

import android.net.Uri;

import com.lorsatix.mthink.common.FileLoader;

import java.util.ArrayList;

/**
 * Reads picked images off the main thread and hands each to the compose screen.
 */
class ImageAttachTask {
    final FeedComposeActivity activity;
    final ArrayList<FileLoader.FileImage> images = new ArrayList<>();

    ImageAttachTask(FeedComposeActivity activity) {
        this.activity = activity;
    }

    void execute(final Uri... uris) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Uri uri : uris) {
                    FileLoader.FileImage image = FileLoader.loadFileImage(uri);
                    if (image != null) {
                        images.add(image);
                        // Posting hands the image to the handler's thread, one runnable per image,
                        // in the order the URIs were given.
                        activity.handler.post(new ImageAddRunnable(ImageAttachTask.this, image));
                    }
                }
            }
        }).start();
    }
}
