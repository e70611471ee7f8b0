/*
 * Keeps a list of objects in step with the token spans in the text. addObject puts the object's
 * text plus ", " in place of the completion text and covers the text and comma with a span that
 * draws the object's view. tokensEnd finds where the completion text begins. Every text change
 * runs removeLostTokens, which deletes any token whose span no longer covers its first length,
 * then drops each object left with no span and reports it to the listener. removeObject only
 * deletes text, so that same pass updates the list and the listener.
 */
package com.midavel.android.posting_form.spannable_searchbar;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import com.midavel.tools.view.AfterTextChangedWatcher;

/**
 * A text field holding objects as tokens: each token is its text covered by a span that draws the
 * object's view (a bubble). The text typed after the last token is the completion text. Deleting
 * any of a token's text, or removeObject(), removes the whole token and tells the listener.
 */
public abstract class TokenCompleteTextView<T> extends EditText {
    public interface TokenListener<T> {
        void onTokenAdded(T token);

        void onTokenRemoved(T token);
    }

    private final ArrayList<T> objects = new ArrayList<>();
    private TokenListener<T> listener;

    private class TokenSpan extends ViewSpan {
        final T token;
        /**
         * Length of the text plus comma when the span was set; a different span length later means
         * the user cut into the token.
         */
        final int length;

        TokenSpan(View view, T token, int length) {
            // The view gets the field's width less its padding, but never less than 600.
            super(view, Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 600));
            this.token = token;
            this.length = length;
        }
    }

    private boolean cleaning;

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                removeLostTokens(s);
            }
        });
    }

    protected abstract View getViewForObject(T object);

    public void setTokenListener(TokenListener<T> listener) {
        this.listener = listener;
    }

    /**
     * The live list, not a copy.
     */
    public ArrayList<T> getObjects() {
        return objects;
    }

    /** Replaces the completion text with a token for the object. */
    public void addObject(T object, CharSequence text) {
        // Duplicates are found by equals.
        if (object == null || objects.contains(object))
            return;
        Editable editable = getText();
        int start = tokensEnd(editable);
        SpannableStringBuilder token = new SpannableStringBuilder(text).append(", ");
        // For text "Ann" the token is "Ann, " of length 5; the span covers "Ann," at 0..4 and
        // leaves the trailing space outside it.
        token.setSpan(new TokenSpan(getViewForObject(object), object, token.length() - 1), 0, token.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        objects.add(object);
        editable.replace(start, editable.length(), token);
        setSelection(editable.length());
        if (listener != null)
            listener.onTokenAdded(object);
    }

    public void removeObject(T object) {
        Editable editable = getText();
        // Spans are matched by identity. The deleted range also takes the space after the span,
        // capped at the text end. The deletion fires the watcher, whose pass removes the object
        // from the list and tells the listener.
        for (TokenSpan span : editable.getSpans(0, editable.length(), TokenSpan.class))
            if (span.token == object)
                editable.delete(editable.getSpanStart(span), Math.min(editable.getSpanEnd(span) + 1, editable.length()));
    }

    public void clear() {
        getText().clear();
    }

    /** The text typed after the last token. */
    public String currentCompletionText() {
        Editable editable = getText();
        return editable.subSequence(tokensEnd(editable), editable.length()).toString().trim();
    }

    private int tokensEnd(Editable editable) {
        int end = 0;
        for (TokenSpan span : editable.getSpans(0, editable.length(), TokenSpan.class))
            end = Math.max(end, editable.getSpanEnd(span) + 1);
        return Math.min(end, editable.length());
    }

    /** A token whose text was cut into is deleted whole; objects without a token are removed. */
    private void removeLostTokens(Editable editable) {
        // The deletions below change the text again and re-enter this method through the watcher;
        // the flag makes those nested calls return at once.
        if (cleaning)
            return;
        cleaning = true;
        ArrayList<T> present = new ArrayList<>();
        for (TokenSpan span : editable.getSpans(0, editable.length(), TokenSpan.class)) {
            int start = editable.getSpanStart(span);
            int end = editable.getSpanEnd(span);
            // After backspacing the comma of "Ann, ", the span covers 0..3, a length of 3 instead
            // of 4, so "Ann" is deleted and only the space is left.
            if (end - start == span.length) {
                present.add(span.token);
            } else {
                editable.removeSpan(span);
                editable.delete(start, end);
            }
        }
        cleaning = false;
        // Iterates over a copy because objects are removed inside the loop.
        for (T object : new ArrayList<>(objects)) {
            if (!present.contains(object)) {
                objects.remove(object);
                if (listener != null)
                    listener.onTokenRemoved(object);
            }
        }
    }
}
