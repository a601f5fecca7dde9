package com.lorsatix.mthink.common;

/**
 * The photo viewer's reading of a chat photo: who sent it, its file, size, text, uri and time.
 */
public final class PhotoViewer {

    public interface PhotoItem {
        String getSenderId();

        String getFileName();

        int getImageWidth();

        int getImageHeight();

        String getMessageText();

        String getImageUri();

        String getExtraInfo();

        long getMessageTime();
    }

    private PhotoViewer() {
    }
}
