package com.midavel.android.posting_form.fast_reactions;

import android.view.MotionEvent;

/**
 * Shows a built reaction slider over the activity content, feeds it the activity's touches while
 * it is shown, and keeps the last picked reaction. Picking the delete entry clears it.
 */
public class FastReactionSliderManager implements FastReactionSliderView.Listener {
    public interface OnReactionSelectedListener {
        void onReactionSelected(FastReaction reaction);
    }

    private FastReactionSliderBuilder builder;
    private OnReactionSelectedListener listener;
    private FastReaction selectedReaction;
    private boolean shown;

    public FastReactionSliderManager set(FastReactionSliderBuilder builder) {
        this.builder = builder;
        // The builder's listener replaces any listener set earlier through
        // setReactionSelectedListener.
        listener = builder.onSelectedlistener;
        return this;
    }

    public void show() {
        // The view is added to the layout only once. A view that is still attached is just shown
        // again.
        if (builder.view.getParent() == null)
            builder.layout.addView(builder.view);
        builder.view.show();
        shown = true;
    }

    /** @return true until a reaction is released on, as the slider takes every touch then. */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the slider is not shown, this returns false and touches pass on.
        return shown && builder.view.dispatchTouchEvent(ev);
    }

    @Override
    public void OnDismiss() {
        // Dismissal detaches the view, and show adds it back.
        builder.layout.removeView(builder.view);
    }

    @Override
    public void OnSelected(int index) {
        // Touch capture stops even when the index is out of range.
        shown = false;
        if (index < 0 || index >= builder.list.size())
            return;
        FastReaction reaction = builder.list.get(index);
        // With a delete button, delete is the last entry. Picking it clears the selection, but the
        // listener still receives the delete reaction.
        boolean isDelete = builder.withDelButton && index == builder.list.size() - 1;
        selectedReaction = isDelete ? null : reaction;
        if (listener != null)
            listener.onReactionSelected(reaction);
    }

    public FastReaction getSelectedReaction() {
        return selectedReaction;
    }

    public void setSelectedReaction(FastReaction reaction) {
        selectedReaction = reaction;
    }

    public void setReactionSelectedListener(OnReactionSelectedListener listener) {
        this.listener = listener;
    }
}
