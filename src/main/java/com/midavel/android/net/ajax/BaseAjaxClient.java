/*
 * Holds the request state for subclasses: open sets the method and URL, and setRequestHeader
 * collects headers, both before send. Subclasses implement send and abort and push progress into
 * onProgress and results into onComplete. Destroy completes both subjects. findContentType turns
 * the collected headers into the body's media type.
 */
package com.midavel.android.net.ajax;

import android.util.Pair;

import com.googlecode.totallylazy.Triple;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * An XMLHttpRequest-like client: open, set headers, send once. Progress comes as (100 upload | 101
 * download, event) pairs; completion as a (status, body, error) triple.
 */
public abstract class BaseAjaxClient {

    private static final String DEFAULT_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";

    protected String url;
    protected String method;
    protected final Map<String, String> requestHeaders = new HashMap<>();
    protected final Subject<Pair<Integer, ProgressEvent>, Pair<Integer, ProgressEvent>> onProgress = PublishSubject.create();
    protected final Subject<Triple<Integer, String, Exception>, Triple<Integer, String, Exception>> onComplete = PublishSubject.create();

    /**
     * The method is kept in upper case, as XMLHttpRequest normalises it.
     */
    public void open(String method, String url) {
        // A null method becomes GET. Locale.US keeps the upper-casing free of locale rules, for
        // example Turkish dotted and dotless i, so "get" always becomes "GET".
        this.method = method != null ? method.toUpperCase(Locale.US) : "GET";
        this.url = url;
    }

    public void setRequestHeader(String name, String value) {
        // A repeated exact name replaces the earlier value, but names differing only in case are
        // stored as separate entries.
        requestHeaders.put(name, value);
    }

    public abstract void send(String data, boolean withSession);

    public abstract void abort();

    public void destroy() {
        // Completing both subjects sends onCompleted to current subscribers; subscribers arriving
        // later receive only the completion.
        onProgress.onCompleted();
        onComplete.onCompleted();
    }

    public Observable<Pair<Integer, ProgressEvent>> onProgress() {
        return onProgress;
    }

    public Observable<Triple<Integer, String, Exception>> onComplete() {
        return onComplete;
    }

    protected ProgressEvent createProgressEvent(long loaded, long total, boolean lengthComputable) {
        // The constructor takes lengthComputable first, unlike this method's parameter order.
        return new ProgressEvent(lengthComputable, loaded, total);
    }

    /**
     * The Content-Type header the caller set, or a form's.
     */
    protected MediaType findContentType() {
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            // The name match ignores case, so "content-type" also counts; entries with null values
            // are skipped.
            if ("Content-Type".equalsIgnoreCase(header.getKey()) && header.getValue() != null) {
                // MediaType.parse returns null for a malformed value, and the search then moves on
                // to the next entry or to the default. Which of several matching entries wins
                // depends on HashMap iteration order.
                MediaType type = MediaType.parse(header.getValue());
                if (type != null) {
                    return type;
                }
            }
        }
        // With no usable Content-Type header, the body is typed as a UTF-8 URL-encoded form.
        return MediaType.parse(DEFAULT_CONTENT_TYPE);
    }

    /**
     * An immutable snapshot of bytes loaded against the total; the total is meaningful only when
     * lengthComputable is true.
     */
    public static class ProgressEvent {
        private final boolean lengthComputable;
        private final long loaded;
        private final long total;

        ProgressEvent(boolean lengthComputable, long loaded, long total) {
            this.lengthComputable = lengthComputable;
            this.loaded = loaded;
            this.total = total;
        }

        public boolean isLengthComputable() {
            return lengthComputable;
        }

        public long getLoaded() {
            return loaded;
        }

        public long getTotal() {
            return total;
        }
    }
}
