/*
 * Builds a horizontal progress dialog whose maximum is the number of picked URIs and starts one
 * background thread for the upload. That thread reads each URI fully into memory and posts it with
 * the storage and folder ids as a multipart form. It advances the progress by one per file,
 * whether or not that file succeeded. When the loop ends it switches to the UI thread to report
 * failures, dismiss the dialog and run the callback, so setCallback must be called before the
 * uploads finish for the list to reload.
 */
package com.midavel.android.disk_uploading;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.net.NetUtils;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the picked files (ARGUMENTS.DATA) one by one into the disk folder a list page shows
 * (ARGUMENTS.STORAGE_ID, ARGUMENTS.FOLDER_ID), showing the progress, then closes and calls back
 * (the list reloads). Each file goes as a multipart POST to the portal's disk upload address.
 */
public class DiskUploadingDialog extends DialogFragment {
    /**
     * Argument keys are this prefix plus DATA, STORAGE_ID or FOLDER_ID, so whoever fills the
     * arguments must build the keys from the same string.
     */
    private static final String PREFIX = "com.midavel.android.disk_uploading.DiskUploadingFragment.ARGUMENTS.";
    /**
     * Relative path, resolved against the portal by UrlRecognizer.getFinalURL before the first
     * request.
     */
    static final String UPLOAD_PATH = "/mobile/disk/upload.php";

    private Runnable callback;
    private Thread uploading;

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        ArrayList<Uri> files = getArguments().getParcelableArrayList(PREFIX + "DATA");
        // A missing list gives a maximum of 0, and the upload loop then does nothing before
        // closing.
        dialog.setMax(files == null ? 0 : files.size());
        // The user cannot dismiss the dialog while the thread runs; the thread dismisses it itself
        // when done.
        setCancelable(false);
        // The guard keeps a second onCreateDialog on the same instance from starting a second
        // upload of the same files.
        if (uploading == null) {
            uploading = new Thread(() -> upload(dialog, files), "diskUploading");
            uploading.start();
        }
        return dialog;
    }

    private void upload(ProgressDialog dialog, ArrayList<Uri> files) {
        final Context context = dialog.getContext().getApplicationContext();
        final ContentResolver resolver = context.getContentResolver();
        final OkHttpClient client = NetUtils.getOkHttpClientBuilder().build();
        final String url = UrlRecognizer.getFinalURL(UPLOAD_PATH);
        // Each non-successful response and each exception (unreadable URI, network error) adds
        // one, and the loop still goes on to the next file.
        int failed = 0;
        for (int i = 0; files != null && i < files.size(); i++) {
            Uri uri = files.get(i);
            try (InputStream in = resolver.openInputStream(uri)) {
                byte[] content = readAll(in);
                // A URI with no known MIME type is sent as application/octet-stream.
                String type = resolver.getType(uri);
                RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("storageId", getArguments().getString(PREFIX + "STORAGE_ID", ""))
                        .addFormDataPart("folderId", getArguments().getString(PREFIX + "FOLDER_ID", ""))
                        .addFormDataPart("file", fileName(resolver, uri),
                                RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), content))
                        .build();
                // execute blocks until the server answers, which is fine here because this runs
                // off the UI thread; the response is closed either way.
                try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                    if (!response.isSuccessful())
                        failed++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed++;
            }
            // Set after every file, failed or not, so after the third file the bar shows 3 of the
            // maximum.
            dialog.setProgress(i + 1);
        }
        final int failedCount = failed;
        // If the fragment is no longer attached there is no activity, so no toast, dismissal or
        // callback happens.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (failedCount > 0)
                    Toast.makeText(context, failedCount + " / " + files.size(), Toast.LENGTH_LONG).show();
                // Allows state loss because the thread can finish after the activity has saved its
                // state.
                dismissAllowingStateLoss();
                if (callback != null)
                    callback.run();
            });
        }
    }

    /**
     * Copies the stream in 8 KB chunks until read reports no more bytes, so the whole file is held
     * in memory.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Asks the provider for the display name, swallowing any query error; without one it uses the
     * last path segment, and failing that "file".
     */
    private static String fileName(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst())
                return c.getString(0);
        } catch (Exception ignored) {
        }
        return uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "file";
    }
}
