package com.lorsatix.mthink.common;

/**
 * The image display's reading of an attached image: its source, date, texts, size and file name.
 */
public final class ImageDisplay {

    public interface ImageInfo {
        String getSourceName();

        long getLastModified();

        String getAltText();

        String getCaption();

        int getWidth();

        int getHeight();

        String getFileName();
    }

    private ImageDisplay() {
    }
}
