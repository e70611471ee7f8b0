/*
 * Converts between BBCode and styled text, and keeps each styled piece whole while the user edits.
 * bbCodeToSpans turns tags into plain text carrying MentionStyle or DiskFileStyle spans.
 * getBBCodeText walks those spans back into tags, and insertTextWithStyles adds new styled text at
 * the caret. Every span is set through append, which records its length in spanLengths; after each
 * change, the watcher added in init compares every span with that length. Text watchers added from
 * outside are tracked so that setTextSilently can detach them for a moment.
 */
package com.midavel.android.posting_form.richedit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.midavel.android.posting_form.Attachment;
import com.midavel.android.posting_form.Attachments;
import com.midavel.android.posting_form.DiskFileStyle;
import com.midavel.android.posting_form.richedit.styles.CloneableStyle;
import com.midavel.tools.view.AfterTextChangedWatcher;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text field whose text is BBCode: a mention is shown as the name and written as
 * [USER=id]name[/USER]; an attached disk file is shown as its name and written as
 * [DISK FILE ID=id].
 */
public class RichEditText extends EditText {
    public interface KeyPreImeChange {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }

    /**
     * Groups 1 and 2 are the user id and shown name of a mention, group 3 is a disk file id. The
     * name part is lazy, so two mentions in one string match separately, and DOTALL lets a name
     * span lines.
     */
    private static final Pattern TAGS = Pattern.compile(
            "\\[USER=([^\\]]+)\\](.*?)\\[/USER\\]|\\[DISK FILE ID=([^\\]]+)\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** A mentioned person, drawn in the mention colours. */
    public static class MentionStyle extends CharacterStyle implements CloneableStyle {
        /**
         * Package-visible so that getBBCodeText can write it back into the USER tag.
         */
        final String userId;
        private final Option<Integer> textColor;
        private final Option<Integer> backgroundColor;

        MentionStyle(String userId, Option<Integer> textColor, Option<Integer> backgroundColor) {
            this.userId = userId;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // Without a text colour the paint's link colour is used; without a background colour
            // the paint's background is left as it is.
            tp.setColor(textColor.getOrElse(tp.linkColor));
            if (backgroundColor.isDefined())
                tp.bgColor = backgroundColor.get();
        }

        @Override
        public CloneableStyle cloneStyle() {
            return new MentionStyle(userId, textColor, backgroundColor);
        }
    }

    private KeyPreImeChange keyPreImeListener;
    /**
     * Holds the watchers added from outside. The span watcher from init goes through super and is
     * not listed, so setTextSilently never detaches it.
     */
    private final List<TextWatcher> watchers = new ArrayList<>();
    private Attachments attachments;
    private Option<Integer> mentionTextColor = Option.none();
    private Option<Integer> mentionBackgroundColor = Option.none();

    /** The length each mention or file span was given, so an edit inside one can be seen. */
    private final Map<Object, Integer> spanLengths = new WeakHashMap<>();
    /**
     * Set while the watcher edits the text itself, because the delete below calls the watcher
     * again.
     */
    private boolean fixingSpans;

    public RichEditText(Context context) {
        super(context);
        init();
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RichEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /** A mention or file name is one piece: cutting into it deletes it, typing into it unstyles it. */
    private void init() {
        super.addTextChangedListener(new AfterTextChangedWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (fixingSpans)
                    return;
                fixingSpans = true;
                // Example: a mention "Ann" recorded as 3. Deleting one letter leaves a span of 2,
                // so the span and both remaining letters are removed. Typing a letter inside gives
                // 4, so only the span goes and the text stays plain.
                for (CloneableStyle style : s.getSpans(0, s.length(), CloneableStyle.class)) {
                    Integer length = spanLengths.get(style);
                    int start = s.getSpanStart(style);
                    int end = s.getSpanEnd(style);
                    // Spans not set through append have no entry and are left alone. Spans are
                    // exclusive at both ends, so typing right before or after one does not change
                    // its length.
                    if (length == null || end - start == length)
                        continue;
                    s.removeSpan(style);
                    if (end - start < length)
                        s.delete(start, end);
                }
                fixingSpans = false;
            }
        });
    }

    /** Mentions use the given colours; disk files are looked up in attachments (may be null). */
    public void addDefaultBBTags(Attachments attachments, Option<Integer> textColor, Option<Integer> backgroundColor) {
        // A null attachments argument keeps the ones set earlier; the colours are replaced on
        // every call.
        if (attachments != null)
            this.attachments = attachments;
        mentionTextColor = textColor;
        mentionBackgroundColor = backgroundColor;
    }

    public void addDefaultAttachmentBBTag(Attachments attachments) {
        this.attachments = attachments;
    }

    public Sequence<CloneableStyle> createMentionStyles(String userId, Option<Integer> textColor, Option<Integer> backgroundColor) {
        // Colours passed here win over the defaults from addDefaultBBTags. The single style is a
        // template, and append applies a copy of it.
        return Sequences.sequence(Arrays.<CloneableStyle>asList(new MentionStyle(userId,
                textColor.isDefined() ? textColor : mentionTextColor,
                backgroundColor.isDefined() ? backgroundColor : mentionBackgroundColor)));
    }

    public Spanned bbCodeToSpans(String bbCode) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        // A null code gives an empty result.
        Matcher m = TAGS.matcher(bbCode == null ? "" : bbCode);
        int last = 0;
        while (m.find()) {
            // Text between tags is copied as is.
            result.append(bbCode, last, m.start());
            last = m.end();
            if (m.group(1) != null) {
                append(result, m.group(2), createMentionStyles(m.group(1), Option.none(), Option.none()));
            } else {
                // When there are no attachments or the id is not found, the tag text is kept
                // unchanged, so getBBCodeText writes it back as plain text.
                Option<Attachment> attachment = attachments != null ? attachments.findAttachmentById(m.group(3)) : Option.none();
                if (attachment.isDefined()) {
                    Attachment a = attachment.get();
                    // Example: "[DISK FILE ID=5]", with attachment 5 named "a.pdf", becomes
                    // "a.pdf" with a span that opens the attachment on tap.
                    append(result, a.filename, Sequences.sequence(Arrays.<CloneableStyle>asList(
                            new DiskFileStyle(a, (view, style) -> attachments.openAttachment(a)))));
                } else {
                    result.append(m.group());
                }
            }
        }
        // Then the text after the last tag.
        result.append(bbCode == null ? "" : bbCode.substring(last));
        return result;
    }

    private void append(SpannableStringBuilder builder, String text, Iterable<CloneableStyle> styles) {
        int start = builder.length();
        builder.append(text);
        for (CloneableStyle style : styles) {
            // A fresh copy per insertion, so each span has its own entry in spanLengths and the
            // caller's style object can be reused.
            CloneableStyle copy = style.cloneStyle();
            spanLengths.put(copy, text.length());
            // Exclusive at both ends, so text typed right next to the span is not styled.
            builder.setSpan(copy, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public String getBBCodeText() {
        Editable text = getText();
        StringBuilder out = new StringBuilder();
        int position = 0;
        while (position < text.length()) {
            // Each step ends where the next style span starts or ends, or at the end of the text.
            int next = text.nextSpanTransition(position, text.length(), CloneableStyle.class);
            CloneableStyle[] styles = text.getSpans(position, next, CloneableStyle.class);
            CloneableStyle style = null;
            // Only a span that starts exactly at this position is written as a tag.
            for (CloneableStyle s : styles)
                if (text.getSpanStart(s) == position)
                    style = s;
            // Example: "Hi Ann!" with a mention of user 7 over "Ann" gives "Hi ", then
            // "[USER=7]Ann[/USER]", then "!".
            if (style instanceof MentionStyle) {
                int end = text.getSpanEnd(style);
                out.append("[USER=").append(((MentionStyle) style).userId).append(']')
                        .append(text, position, end).append("[/USER]");
                position = end;
            } else if (style instanceof DiskFileStyle) {
                out.append("[DISK FILE ID=").append(((DiskFileStyle) style).fileId()).append(']');
                position = text.getSpanEnd(style);
            } else {
                out.append(text, position, next);
                position = next;
            }
        }
        return out.toString();
    }

    /** Replaces the selection with the text. */
    public void insertText(String text) {
        insertTextWithStyles(text, Sequences.<CloneableStyle>empty());
    }

    /** Replaces the selection with the text and applies a copy of each style to it. */
    public void insertTextWithStyles(String text, Sequence<CloneableStyle> styles) {
        Editable editable = getText();
        // Start and end are ordered because a backward selection has its start after its end. Both
        // are clamped at 0 because a field without a selection reports -1.
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        SpannableStringBuilder inserted = new SpannableStringBuilder();
        append(inserted, text, styles);
        // The span watcher runs on this replace; the new span has the length that append just
        // recorded, so it is kept.
        editable.replace(start, end, inserted);
        // The caret goes right after the inserted text.
        setSelection(start + text.length());
    }

    /** Sets the text without telling the text watchers. */
    public void setTextSilently(Spanned text) {
        // Only watchers added from outside are detached; the span watcher still runs on the new
        // text.
        List<TextWatcher> current = new ArrayList<>(watchers);
        for (TextWatcher watcher : current)
            super.removeTextChangedListener(watcher);
        setText(text);
        // The caret is placed at the end of the new text.
        setSelection(length());
        for (TextWatcher watcher : current)
            super.addTextChangedListener(watcher);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        super.addTextChangedListener(watcher);
        // Field initialisers run after the superclass constructor, so a call made from that
        // constructor finds watchers still null and the watcher is not tracked.
        if (watchers != null)
            watchers.add(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        super.removeTextChangedListener(watcher);
        watchers.remove(watcher);
    }

    public void setKeyPreImeChangeListener(KeyPreImeChange listener) {
        keyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // The listener only observes: the key still goes to the default handling, and that result
        // is returned.
        if (keyPreImeListener != null)
            keyPreImeListener.onKeyPreIme(keyCode, event);
        return super.onKeyPreIme(keyCode, event);
    }
}
