package com.midavel.android.posting_form;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

/**
 * Marks the name of a file that is still to be uploaded from the device. It is a DiskFileStyle,
 * so the span queries by DiskFileStyle.class also find it and its text goes with its attachment.
 */
public class UploadFileStyle extends DiskFileStyle {
    public UploadFileStyle(Attachment attachment, OnClick onClick) {
        super(attachment, onClick);
    }

    @Override
    public CloneableStyle cloneStyle() {
        // The copy has no click handler, so clicking a copied span does nothing.
        return new UploadFileStyle(attachment, null);
    }
}
