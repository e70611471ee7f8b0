package com.midavel.tools.view;

import android.text.TextWatcher;

/**
 * A {@link TextWatcher} for callers that only act once the text has changed.
 */
public interface AfterTextChangedWatcher extends TextWatcher {

    /**
     * The empty defaults leave afterTextChanged as the only method an implementer writes.
     */
    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    default void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
