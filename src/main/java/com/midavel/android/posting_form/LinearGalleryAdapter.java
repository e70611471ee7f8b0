/*
 * Shows the shared GalleryAdapter item list as fixed square cells built in code. Each cell holds a
 * thumbnail loaded through Fresco at cell size, a translucent check overlay shown only for
 * selected items, and the video length in the bottom end corner. A tap calls the inherited toggle,
 * whose change notification makes the RecyclerView rebind the cell, and that rebind shows or hides
 * the overlay.
 */
package com.midavel.android.posting_form;

import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.AppActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The one-row mini gallery of the attachment sheet: square thumbnails, a check mark on selected
 * ones and the length of videos.
 */
class LinearGalleryAdapter extends GalleryAdapter {
    private final AppActivity activity;
    /**
     * Cell edge in pixels: 96 dp, e.g. 288 px at density 3.
     */
    private final int size;

    LinearGalleryAdapter(AppActivity activity, int maxSelectable) {
        super(maxSelectable);
        this.activity = activity;
        size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, activity.getResources().getDisplayMetrics());
    }

    /**
     * Keeps the three child views so that binding does not have to look them up.
     */
    private static class Holder extends RecyclerView.ViewHolder {
        final SimpleDraweeView image;
        final TextView mark;
        final TextView duration;

        Holder(FrameLayout view, SimpleDraweeView image, TextView mark, TextView duration) {
            super(view);
            this.image = image;
            this.mark = mark;
            this.duration = duration;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(activity);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        // These margins are raw pixels, not dp.
        params.setMargins(2, 4, 2, 4);
        frame.setLayoutParams(params);
        SimpleDraweeView image = new SimpleDraweeView(activity);
        frame.addView(image, new FrameLayout.LayoutParams(size, size));
        TextView mark = new TextView(activity);
        mark.setText("\u2713");
        mark.setTextColor(Color.WHITE);
        mark.setGravity(Gravity.CENTER);
        // The check overlay covers the whole cell at 0x88 alpha, so the photo stays visible under
        // it.
        mark.setBackgroundColor(0x880070C0);
        frame.addView(mark, new FrameLayout.LayoutParams(size, size));
        TextView duration = new TextView(activity);
        duration.setTextColor(Color.WHITE);
        // The shadow keeps the white text readable on light photos.
        duration.setShadowLayer(2, 0, 0, Color.BLACK);
        frame.addView(duration, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        Holder holder = new Holder(frame, image, mark, duration);
        // The position is read at tap time, so it stays right after items move; a holder that is
        // no longer bound gives -1, which the range check in toggle ignores.
        frame.setOnClickListener(v -> toggle(holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        Holder holder = (Holder) viewHolder;
        GalleryItem item = items.get(position);
        // ResizeOptions has Fresco decode at cell size rather than full resolution; passing the
        // old controller lets a recycled cell reuse it.
        holder.image.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(item.file))
                        .setResizeOptions(new ResizeOptions(size, size))
                        .build())
                .setOldController(holder.image.getController())
                .build());
        // Cells are recycled, so the mark is set on every bind, not only for selected items.
        holder.mark.setVisibility(isSelected(item) ? TextView.VISIBLE : TextView.GONE);
        // Duration is in milliseconds: 75500 gives 75 seconds, shown as "1:15"; photos have
        // duration 0 and get empty text.
        long seconds = item.duration / 1000;
        holder.duration.setText(item.duration > 0 ? String.format("%d:%02d", seconds / 60, seconds % 60) : "");
    }
}
