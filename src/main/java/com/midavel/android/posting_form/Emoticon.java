package com.midavel.android.posting_form;

/**
 * One emoticon of the panel: a bundled drawable (resourceId) or a remote image (imageUrl), and
 * the text inserted for it.
 */
public class Emoticon {
    public final int resourceId;
    public final String imageUrl;
    public final String text;

    public Emoticon(int resourceId, String text) {
        this.resourceId = resourceId;
        // imageUrl is null for a bundled emoticon.
        this.imageUrl = null;
        this.text = text;
    }

    public Emoticon(String imageUrl, String symbol) {
        // -1 marks a remote emoticon, so check it before using resourceId.
        this.resourceId = -1;
        this.imageUrl = imageUrl;
        this.text = symbol;
    }
}
