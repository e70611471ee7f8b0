package com.midavel.android.remote_file_viewer;

/**
 * A downloaded file: its key (uri hash and name) and the ETag the server sent with it.
 */
class ViewedFile {
    final String key;
    /**
     * May be null, since the etag column allows null.
     */
    final String etag;

    ViewedFile(String key, String etag) {
        this.key = key;
        this.etag = etag;
    }
}
