/*
 * Builds the attachment tile in code from three layers stacked in a FrameLayout. The bottom layer
 * is a full-size preview image. Above it is a full-size centred column with a 32 dp icon and up to
 * two lines of name. On top is a 20 dp remove button in the top end corner. The children are
 * public so the code that binds an attachment can set images, text, visibility and a click on
 * removeButton; nothing here hides either of the first two layers.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * One tile of the attachment strip: an image preview, or a file-type icon with the file name,
 * and a remove button in the corner. It builds its own children, so its layout needs only the
 * root element.
 */
public class AttachmentView extends FrameLayout {
    public final SimpleDraweeView preview;
    public final LinearLayout iconContainer;
    public final SimpleDraweeView iconView;
    public final TextView iconTextView;
    public final View removeButton;

    public AttachmentView(Context context) {
        this(context, null);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One dp in pixels, cut to an int before it is multiplied: at density 2.75 it is 2, so the
        // icon is 64 px rather than 88.
        int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        preview = new SimpleDraweeView(context);
        // Added first, so the icon layer and the remove button are drawn over it.
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        iconContainer = new LinearLayout(context);
        iconContainer.setOrientation(LinearLayout.VERTICAL);
        iconContainer.setGravity(Gravity.CENTER);
        iconView = new SimpleDraweeView(context);
        iconContainer.addView(iconView, new LinearLayout.LayoutParams(32 * dp, 32 * dp));
        iconTextView = new TextView(context);
        // Long file names stop at two lines.
        iconTextView.setMaxLines(2);
        iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        iconTextView.setGravity(Gravity.CENTER);
        iconContainer.addView(iconTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(iconContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView remove = new TextView(context);
        remove.setText("\u2715");
        remove.setTextColor(Color.WHITE);
        // Black at 0x99 alpha, about 60% opaque, behind the white cross.
        remove.setBackgroundColor(0x99000000);
        remove.setGravity(Gravity.CENTER);
        removeButton = remove;
        // Added last, so it is drawn above both the preview and the icon layer.
        addView(removeButton, new LayoutParams(20 * dp, 20 * dp, Gravity.TOP | Gravity.END));
    }
}
