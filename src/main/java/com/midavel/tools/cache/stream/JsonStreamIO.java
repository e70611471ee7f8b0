package com.midavel.tools.cache.stream;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one JSON value from a stream.
 */
public class JsonStreamIO {

    public static final JsonStreamIO INSTANCE = new JsonStreamIO();

    private JsonStreamIO() {
    }

    /**
     * Reads the whole stream as UTF-8 and parses it: a JSONObject, a JSONArray or a plain value.
     * The stream is closed; malformed JSON is an IOException.
     */
    public Object read(InputStream inputStream) throws IOException {
        try {
            // The whole stream is held in memory, because JSONTokener needs the complete text.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            final byte[] chunk = new byte[8192];
            int n;
            while ((n = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // Only the first value is parsed and any text after it is ignored; an empty stream
            // throws JSONException, which becomes an IOException.
            return new JSONTokener(buffer.toString("UTF-8")).nextValue();
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            // Closed even when reading or parsing fails.
            inputStream.close();
        }
    }
}
