package com.midavel.android.jscore.component.stack_js_component.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of one row of a JS list.
 *
 * @param <M> - the row's model
 * @param <P> - what the row is shown with (its section)
 */
public abstract class BaseViewHolder<M, P> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Called on every bind with the row's section as payload, so a recycled holder must reset all
     * of its state.
     */
    public abstract void bind(M model, P payload, int position);

    /**
     * This replaces any earlier listener, so a recycled holder reports only the row it was last
     * bound to.
     */
    public void onItemClick(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
