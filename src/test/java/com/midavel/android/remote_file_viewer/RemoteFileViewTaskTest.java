/*
 * Tests FileViewer.tryViewRemoteFile end to end. The app runs with mounted external storage, the
 * storage permission and a registered activity that handles application/pdf, so a finished
 * download shows up as a started VIEW intent whose data path is the local file. The open helper
 * calls the viewer and waits up to 10 seconds for that intent. The tests check three things: a
 * cached file whose recorded ETag differs is downloaded again to the same path, a missing file or
 * a connection cut mid-body starts no activity, and a later report.pdf still opens afterwards.
 */
package com.midavel.android.remote_file_viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.dorsator.app.AppRun;

/** The remote file viewer's rules: a changed ETag downloads the file again; a failed download leaves no file and frees the viewer. */
@RunWith(RobolectricTestRunner.class)
public class RemoteFileViewTaskTest {
    /**
     * Served from stubs/portal/site/mobile/files/report.pdf, which the first test compares byte
     * for byte with the downloaded file.
     */
    private static final String REPORT = "http://localhost:47080/mobile/files/report.pdf";

    /** The app started on a device with mounted storage, the storage permission given and a PDF viewer installed. */
    public static AppRun startWithStorageAndViewer() throws Exception {
        AppRun run = AppRun.start(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A viewer in a package the app does not ship; with the VIEW filter below, an intent to
        // view a PDF resolves to it.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.PdfActivity");
        shadowOf(run.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity match only filters that carry the default
        // category.
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        pdf.addDataType("application/pdf");
        shadowOf(run.activity.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        return run;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a later open waits for a new one
     * instead of seeing this one again.
     */
    private static Intent open(AppRun run, String url, String name) throws Exception {
        FileViewer.tryViewRemoteFile(run.activity, url, name);
        run.runUntil(() -> shadowOf(run.activity).peekNextStartedActivity() != null, 10000);
        return shadowOf(run.activity).getNextStartedActivity();
    }

    @Test
    public void aChangedETagDownloadsTheFileAgain() throws Exception {
        try (AppRun run = startWithStorageAndViewer()) {
            File file = new File(open(run, REPORT, "report.pdf").getData().getPath());
            Files.write(file.toPath(), "stale".getBytes(StandardCharsets.UTF_8));
            // Records an ETag for the file under the key built from the URL's hashCode and the
            // name, for example hash 123 gives "123_report.pdf". Together with the "stale" bytes
            // written above, only a fresh download can restore the portal's content.
            ViewedFilesDatabase.getInstance(run.activity).viewedFiles()
                    .insertFile(new ViewedFile(REPORT.hashCode() + "_report.pdf", "\"older\""));

            assertEquals(file.getPath(), open(run, REPORT, "report.pdf").getData().getPath());
            // A relative path, resolved from the working directory of the test run.
            assertEquals(new String(Files.readAllBytes(new File("stubs/portal/site/mobile/files/report.pdf").toPath())),
                    new String(Files.readAllBytes(file.toPath())));
        }
    }

    @Test
    public void aFailedDownloadLeavesNoFileAndTheNextDocumentOpens() throws Exception {
        try (AppRun run = startWithStorageAndViewer()) {
            String missing = "http://localhost:47080/mobile/files/missing.pdf";
            FileViewer.tryViewRemoteFile(run.activity, missing, "missing.pdf");
            // Waits until the portal logged the request, then idles a second so the failure can be
            // handled before checking that nothing opened.
            assertTrue(run.runUntil(() -> run.portal.requests().contains("GET /mobile/files/missing.pdf"), 10000));
            run.idle(1000);
            assertNull(shadowOf(run.activity).peekNextStartedActivity());
            // The folder this download would use: the public Downloads folder, the package name,
            // "downloads", then the URL's hashCode.
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    run.activity.getPackageName() + "/downloads/" + missing.hashCode());
            assertFalse(new File(folder, "missing.pdf").exists());

            // A different document still opens afterwards, so the failure left the viewer free.
            assertEquals("report.pdf", new File(open(run, REPORT, "report.pdf").getData().getPath()).getName());
        }
    }

    @Test
    public void aConnectionDroppedMidBodyClosesTheProgressAndTheNextDocumentOpens() throws Exception {
        // Ephemeral loopback port with a backlog of 1; the thread below serves a single
        // connection.
        try (AppRun run = startWithStorageAndViewer(); ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    // Promises 1000 body bytes but sends only the 7 of "partial", then closes the
                    // socket, so the client reaches end of stream mid-body.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npartial".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            FileViewer.tryViewRemoteFile(run.activity, "http://localhost:" + server.getLocalPort() + "/cut.pdf", "cut.pdf");
            // Passes once a dialog exists and is no longer showing, meaning the progress dialog
            // was closed after the failure.
            assertTrue(run.runUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing(), 10000));
            assertNull(shadowOf(run.activity).peekNextStartedActivity());

            assertEquals("report.pdf", new File(open(run, REPORT, "report.pdf").getData().getPath()).getName());
        }
    }
}
