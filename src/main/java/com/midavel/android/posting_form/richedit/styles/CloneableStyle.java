package com.midavel.android.posting_form.richedit.styles;

/**
 * A text span that can be applied more than once: each insertion gets its own copy, because one
 * span object can mark only one range of an Editable.
 */
public interface CloneableStyle {
    /**
     * Each call gives a new span, so every range gets its own copy.
     */
    CloneableStyle cloneStyle();
}
