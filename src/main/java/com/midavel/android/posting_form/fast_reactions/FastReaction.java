package com.midavel.android.posting_form.fast_reactions;

import android.graphics.drawable.Drawable;

/**
 * One reaction of the slider: its icon and the text sent for it.
 */
public class FastReaction {
    public final Drawable drawable;
    public final String text;

    /**
     * Both references are stored as given.
     */
    public FastReaction(Drawable drawable, String text) {
        this.drawable = drawable;
        this.text = text;
    }
}
