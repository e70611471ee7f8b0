/*
 * Wraps a request body so that each chunk the upload writes is counted and passed to a listener
 * with the running total and the full length.
 */
package com.midavel.tools.okhttp;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A request body that reports the bytes written so far as it is sent.
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private final ProgressResponseBody.ProgressListener listener;

    public ProgressRequestBody(RequestBody body, ProgressResponseBody.ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing, so every update reports the same total; done turns true when
        // the count equals it.
        final long contentLength = contentLength();
        final BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            long bytesWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // The bytes go on before the count grows, so a write that throws is never
                // reported.
                super.write(source, byteCount);
                bytesWritten += byteCount;
                listener.update(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        });
        body.writeTo(progressSink);
        // The wrapping buffer holds bytes until flushed; without this the last chunk would neither
        // reach the real sink nor be counted.
        progressSink.flush();
    }
}
