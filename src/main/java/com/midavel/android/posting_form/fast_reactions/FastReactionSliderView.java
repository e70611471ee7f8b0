/*
 * Shows the reaction row and turns one drag gesture into a choice. build() makes a single
 * horizontal LinearLayout child with one ImageView per reaction, hidden and shifted down until
 * show() fades it in. Each move enlarges and lifts the icon under the finger and lowers the rest,
 * with flags tracking which icons are raised. On release, the hovered index goes to the listener
 * and dismiss() animates the row out, calling OnDismiss when done.
 */
package com.midavel.android.posting_form.fast_reactions;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class FastReactionSliderView extends RelativeLayout {
    private final int ANIMATION_DURATION_LAYOUT = 100;
    private final int ANIMATION_DURATION_VIEW = 150;

    private Listener listener;
    /**
     * One entry per icon, true while that icon is raised, so animations start only when an icon's
     * state changes.
     */
    private boolean[] flags;
    private Rect boundary;

    /**
     * -1 when the finger is outside boundary; it is reported as is on release.
     */
    private int index;
    private boolean isReversed;

    public FastReactionSliderView(Context context) {
        super(context);

        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setClipChildren(false);
        setClipToPadding(false);
        index = -1;
        isReversed = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                process(ev.getX(), ev.getY());
                break;
            }

            case MotionEvent.ACTION_UP: {
                if(listener != null)
                    listener.OnSelected(index);
                dismiss();
                break;
            }
        }
        return true;
    }

    public void build(FastReactionSliderBuilder builder) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundResource(builder.backgroundResId);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);

        for (FastReaction item : builder.list) {
            LinearLayout.LayoutParams innerLayoutParams = new LinearLayout.LayoutParams(builder.size, builder.size);
            innerLayoutParams.setMargins(builder.margin, builder.margin, builder.margin, builder.margin);
            ImageView imageView = new ImageView(getContext());
            imageView.setLayoutParams(innerLayoutParams);
            imageView.setImageDrawable(item.drawable);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            layout.addView(imageView);
        }

        // The row starts transparent and one item height lower; show() animates alpha and offset
        // back to their rest values.
        layout.setAlpha(0);
        layout.setTranslationY(builder.margin*2+builder.size);
        addView(layout);
        // flags is sized here, so build must run before any touch or dismiss.
        flags = new boolean[builder.list.size()];
        boundary = builder.boundary;
        isReversed = builder.isReversed;
    }

    public void show() {
        LinearLayout layout = (LinearLayout)getChildAt(0);
        layout.animate().alpha(1).translationY(0).setDuration(ANIMATION_DURATION_LAYOUT).start();
    }

    public void dismiss() {
        LinearLayout layout = (LinearLayout)getChildAt(0);

        boolean isSelected = false;
        // Only a real selection flies up and fades, and it delays the row's fade by 150 ms so that
        // it stays visible.
        if (index > -1 && index < flags.length){
            isSelected = true;
            View v =  layout.getChildAt(index);
            v.animate().cancel();
            v.animate().scaleX(1).scaleY(1).alpha(0).translationY(-2*v.getMeasuredHeight()).setDuration(ANIMATION_DURATION_VIEW).start();
        }

        // OnDismiss fires only after the fade finishes; this view does not remove itself.
        layout.animate().alpha(0).translationY(layout.getMeasuredHeight()).setDuration(ANIMATION_DURATION_LAYOUT).setStartDelay(isSelected ? ANIMATION_DURATION_VIEW : 0).withEndAction(() -> {
            if(listener != null)
                listener.OnDismiss();
        }).start();
    }

    private void process(float x, float y) {
        index = -1;
        LinearLayout layout = (LinearLayout) getChildAt(0);
        x -= getX();
        y -= getY() - getPaddingBottom()/2;

        // Example: a 200 px row with 5 icons gives 40 px slots, so x minus left padding = 95
        // floors to index 2.
        if(boundary.contains((int)x, (int)y)) {
            // Assumes equal icon widths; the icon row starts after the left padding, and its width
            // divided by the count gives the slot width.
            index = (int) Math.floor((x - getPaddingLeft()) / (layout.getWidth() / flags.length));

            // Points past the last slot give an index beyond the list and stop here without
            // lowering other icons.
            if (index == -1 || index >= flags.length)
                return;

            if (!flags[index]) {
                flags[index] = true;
                View v = layout.getChildAt(index);
                // Scales the icon by 1.5 and moves it half its height up, or down when the row
                // sits below the target.
                v.animate()
                    .translationY((isReversed ? v.getHeight() : -v.getHeight())/2)
                    .scaleX(1.5f).scaleY(1.5f)
                    .setDuration(ANIMATION_DURATION_VIEW)
                    .start();
            }
        }

        // All other raised icons drop back to rest, so moving between slots swaps which one is
        // enlarged.
        for (int i = 0; i < flags.length; i++) {
            if (i == index)
                continue;

            if (flags[i]) {
                flags[i] = false;
                layout.getChildAt(i).animate()
                    .translationY(0)
                    .scaleX(1).scaleY(1)
                    .setDuration(ANIMATION_DURATION_VIEW)
                    .start();
            }
        }
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * OnSelected receives the position in the builder's list, or -1 when released outside the row.
     */
    public interface Listener{
        void OnDismiss();
        void OnSelected(int index);
    }
}
