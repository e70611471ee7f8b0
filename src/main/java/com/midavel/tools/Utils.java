package com.midavel.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class Utils {

    /**
     * "yes" and "true", in any case, are true; anything else, null included, is false.
     */
    public static boolean yesOrTrue(String value) {
        // Only the exact words match: "1", "on" and " yes" with a space are all false.
        return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }

    public static void closeQuietly(Closeable closeable) {
        // Null is ignored, and a failing close is swallowed, so the caller cannot tell it failed.
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The URI of the file at the path, or the default when the path is empty or names no file.
     */
    public static Uri createFromFile(Context context, String path, Uri defaultUri) {
        if (TextUtils.isEmpty(path)) return defaultUri;
        final File file = new File(path);
        // exists is also true for a directory, so a directory path gives a URI too.
        return file.exists() ? Uri.fromFile(file) : defaultUri;
    }
}
