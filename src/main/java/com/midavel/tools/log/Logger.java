/*
 * Each log call formats once, sends the text to the Android log at the matching priority, and then
 * appends a timestamped line to the file if one is set. The file is opened and closed for every
 * message, with writes serialized per Logger.
 */
package com.midavel.tools.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes formatted messages to the Android log under a tag and, once a file name is set, appends
 * them to that file in the temporary directory (the app's cache on a device).
 */
public class Logger {

    public enum Level {
        ERROR, WARNING, INFO
    }

    private final String tag;
    private File file;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void setFileName(String fileName) {
        // Only the path is stored; the file is created on the first write.
        file = new File(System.getProperty("java.io.tmpdir"), fileName);
    }

    public void log(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void log(Level level, String format, Object... args) {
        // Without arguments the format is used as is, so a plain message containing '%' cannot
        // make String.format throw.
        final String message = args.length > 0 ? String.format(format, args) : format;
        switch (level) {
            case ERROR:
                Log.e(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;
            default:
                Log.i(tag, message);
        }
        writeToFile(level, message);
    }

    public void logObject(Object object) {
        // Passing the object as an argument keeps any '%' in its text literal; null logs "null".
        log(Level.INFO, "%s", object);
    }

    private synchronized void writeToFile(Level level, String message) {
        if (file == null) return;
        try (Writer writer = new FileWriter(file, true)) {
            final String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            writer.write(time + " " + level + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            // A failed write only warns in the Android log; the caller never sees it.
            Log.w(tag, "cannot write log file " + file, e);
        }
    }
}
