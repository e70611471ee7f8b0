package com.midavel.android.posting_form;

import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.midavel.android.posting_form.richedit.styles.CloneableStyle;

/**
 * Marks the name of an attached file in the text. The text field writes it out as
 * [DISK FILE ID=id] and deletes it when its attachment is removed.
 */
public class DiskFileStyle extends ClickableSpan implements CloneableStyle {
    public interface OnClick {
        void onClick(View view, DiskFileStyle style);
    }

    public final Attachment attachment;
    private final OnClick onClick;

    public DiskFileStyle(Attachment attachment, OnClick onClick) {
        this.attachment = attachment;
        this.onClick = onClick;
    }

    /** The id written into the BBCode: the disk object id when there is one, else the file id. */
    public String fileId() {
        // Falls back to the file id, then to an empty string when neither is set, which is written
        // as [DISK FILE ID=].
        return attachment.objectId.orElse(attachment.id).getOrElse("");
    }

    @Override
    public void onClick(@NonNull View widget) {
        // onClick may be null, as it is for copies of an UploadFileStyle.
        if (onClick != null)
            onClick.onClick(widget, this);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        // Drawn in the link colour, without an underline.
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }

    @Override
    public CloneableStyle cloneStyle() {
        // The copy shares the attachment and the click handler.
        return new DiskFileStyle(attachment, onClick);
    }
}
