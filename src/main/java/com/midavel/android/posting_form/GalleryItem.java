package com.midavel.android.posting_form;

import java.io.File;

/**
 * A photo or video of the device gallery; duration is 0 for photos.
 */
public class GalleryItem {
    public final File file;
    public final long dateTaken;
    /**
     * Milliseconds: LinearGalleryAdapter divides it by 1000 for display.
     */
    public final long duration;

    public GalleryItem(String path, long dateTaken, long duration) {
        this.file = new File(path);
        this.dateTaken = dateTaken;
        this.duration = duration;
    }
}
