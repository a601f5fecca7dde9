/*
 * Runnable that makes the activity of the task behind its parent image-add runnable refresh its
 * attachments, passing that activity's own handler.
 */
package com.lorsatix.mthink.activity;

class ComposeRefreshRunnable implements Runnable
{
    final ImageAddRunnable parent;

    ComposeRefreshRunnable(ImageAddRunnable runnable)
    {
        this.parent = runnable;
    }

    @Override
    public void run()
    {
        this.parent.outer.activity.refreshAttachments(this.parent.outer.activity.handler);
    }
}
