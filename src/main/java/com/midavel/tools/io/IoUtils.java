package com.midavel.tools.io;

import android.content.Context;

import com.midavel.tools.cache.stream.JsonStreamIO;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class IoUtils {

    /**
     * Copies the stream to the end and closes both. False when reading or writing failed.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        // Both streams are closed even when the copy fails; close errors are ignored and do not
        // change the result.
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Flushing before returning true lets a failed buffered write make the result false.
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException ignore) {
            }
            try {
                out.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * Writes the length (4 bytes, big-endian) and then the bytes at the channel's position.
     */
    public static void serializeByteArray(FileChannel channel, byte[] data) throws IOException {
        // The 4-byte prefix means 5 bytes of data take 9 bytes on the channel. Null data throws
        // NullPointerException.
        final ByteBuffer buffer = ByteBuffer.allocate(4 + data.length);
        buffer.putInt(data.length).put(data).flip();
        // A single write may take only part of the buffer.
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    /**
     * Reads what serializeByteArray wrote.
     */
    public static byte[] deserializeByteArray(FileChannel channel) throws IOException {
        final ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
        readFully(channel, lengthBuffer);
        // Absolute read, big-endian as written, independent of the buffer's position after the
        // read.
        final int length = lengthBuffer.getInt(0);
        // Limits the length to the bytes left in the file, so a corrupt prefix cannot cause a huge
        // allocation.
        if (length < 0 || length > channel.size() - channel.position()) {
            throw new IOException("Invalid byte array length " + length);
        }
        final ByteBuffer data = ByteBuffer.allocate(length);
        readFully(channel, data);
        return data.array();
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            // A negative count means the file ended before the buffer filled.
            if (channel.read(buffer) < 0) {
                throw new IOException("Unexpected end of file");
            }
        }
    }

    /**
     * Looks the name up in the raw JSON resource, an object from component name to full class
     * name. An empty string when the name is not there or the resource cannot be read.
     */
    public static String findFullClassName(Context context, String name, int rawResId) {
        try {
            // The resource is read and parsed again on every call; a JSON array or plain value
            // gives ClassCastException and so "".
            final JSONObject map = (JSONObject) JsonStreamIO.INSTANCE.read(context.getResources().openRawResource(rawResId));
            return map.optString(name, "");
        } catch (IOException | ClassCastException e) {
            e.printStackTrace();
            return "";
        }
    }
}
