/*
 * Adds one image to the owning task's activity and, only when the task holds exactly one image,
 * posts an attachment refresh to that activity's handler.
 */
package com.lorsatix.mthink.activity;

import com.lorsatix.mthink.common.FileLoader;

class ImageAddRunnable implements Runnable {

    final ImageAttachTask outer;
    final FileLoader.FileImage image;

    ImageAddRunnable(final ImageAttachTask task, final FileLoader.FileImage image) {
        this.outer = task;
        this.image = image;
    }

    @Override
    public void run()
    {
        this.outer.activity.addImage(this.image);
        if (this.outer.images.size() != 1)
            return;
        this.outer.activity.handler.post(new ComposeRefreshRunnable(this));
    }
}
