/*
 * Downloads a remote file into a per-URI folder under the public Downloads directory and opens it.
 * An earlier copy is reused when the server's ETag matches the one recorded in a local
 * viewed-files table. run checks that storage is mounted and creates the folder. runProcess then
 * either opens a local URI directly, starts a fresh download, or revalidates an existing file
 * behind a cancellable progress dialog. Response headers are checked before the body, the body
 * goes to a temp file that is renamed over the target, and table writes run on one executor
 * thread. Ending paths run the caller's completion callback.
 */
package com.midavel.android.remote_file_viewer;

import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.lang.Runnable1;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.EventListener;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

class RemoteFileViewTask {

	private final Runnable completionCallback;

	public Runnable getCompletionCallback() {
		return completionCallback;
	}

	/**
	 * A single thread runs table tasks one at a time in submission order, so removeFromTable
	 * always finishes before the following createInTable.
	 */
	private ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
	private File downloadingDirectory;
	/**
	 * Set from the response headers, then stored in the table and used in the temp file name.
	 */
	private String remoteETag;
	private String remoteFileName;
	private AppActivity activity;
	private String uri;
	private Call call;

	RemoteFileViewTask(AppActivity activity, String uri, String remoteFileName, Runnable completionCallback) {
		this.activity = activity;
		this.uri = uri;
		// A null name becomes "tmp_" plus the current millisecond time.
		this.remoteFileName = remoteFileName == null ? "tmp_" + String.valueOf(System.currentTimeMillis()) : remoteFileName;
		this.completionCallback = completionCallback;
	}

	void run() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// The folder is Downloads/<package>/downloads/<uri hash code>, so different URIs with
			// equal hash codes share one folder.
			downloadingDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
					activity.getPackageName() + File.separator + "downloads/" + uri.hashCode());
			if (!downloadingDirectory.exists()) {
				if (!downloadingDirectory.mkdirs()) {
					completionCallback.run();
					return;
				}
			}
			runProcess();
		} else {
			completionCallback.run();
		}
	}

	private void runProcess() {
		// Non-external URIs are opened as local file URIs, with spaces escaped to %20 so
		// URI.create accepts them.
		if (!NetUtils.isExternal(uri)) {
			completionCallback.run();
			openDownloadedFile(new File(URI.create(uri.replace(" ", "%20"))));
			return;
		}
		final File file = new File(downloadingDirectory, remoteFileName);
		// Canonical paths reject names like "../x" that resolve outside the folder. The added
		// separator stops a sibling folder with the same name prefix from passing.
		if (!isInsideDownloadingDirectory(file)) {
			completionCallback.run();
			return;
		}
		if (!file.exists()) {
			// No file on disk: a leftover table row is dropped and a full download starts; isNew
			// keeps the header check from stopping it.
			checkFileInDB(fileExist -> {
				if (fileExist) {
					removeFromTable();
				}
				showDownloadingProcess(file, true);
			});
		} else {
			showDownloadingProcess(file, false);
		}
	}

	private boolean isInsideDownloadingDirectory(File file) {
		try {
			return file.getCanonicalPath().startsWith(downloadingDirectory.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private void showDownloadingProcess(File file, boolean isNew) {
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.notification_downloading));
		progressDialog.setMessage(remoteFileName);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgressNumberFormat(null);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMax(100);
		// Acts only while a call exists; handleRequestEnd clears it once the request ends.
		progressDialog.setOnCancelListener(dialog -> {
			if (call != null) {
				call.cancel();
				completionCallback.run();
			}
		});
		progressDialog.show();
		startDownload(progressDialog, file, isNew);
	}

	private void startDownload(ProgressDialog progressDialog, File file, boolean isNew) {

		// Uses whatever ETag is held when the call is built, before this response's headers are
		// read.
		final String fileTempName = "tmp_" + remoteETag;
		final File tempFile = new File(downloadingDirectory, fileTempName);
		final File newFile = new File(downloadingDirectory, remoteFileName);

		final UserAccount userAccount = AccountStorage.fromPreferences(activity);
		final OkHttpClient.Builder baseOkHttpClientBuilder = userAccount != null ?
				new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder())
						.basicAuthorization(userAccount.login, userAccount.password).defaultBuilder() :
				NetUtils.getOkHttpClientBuilder();

		call = new AdvancedOkHttpClientBuilder(baseOkHttpClientBuilder)
				.downloadProgress((bytesRead, contentLength, done) -> progressDialog.setProgress((int) (100 * bytesRead / contentLength)))
				.defaultBuilder()
				.eventListener(new EventListener() {
					@Override
					public void responseHeadersEnd(Call call, Response response) {
						// Runs once headers arrive, before the body is read.
						processHeaders(response.headers(), file, isNew);
					}
				})
				.build()
				.newCall(new Request.Builder().url(uri).build());

		call.enqueue(new Callback() {
			@Override
			public void onFailure(final Call call, final IOException e) {
				// A "Canceled" message skips the toast. This covers user cancels, header-match
				// cancels and non-success responses routed below.
				if (!"Canceled".equalsIgnoreCase(e.getMessage())) {
					activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.downloading_files_error_download), Toast.LENGTH_SHORT).show());
				}
				completionCallback.run();
				handleRequestEnd();
			}

			@Override
			public void onResponse(final Call call, final Response response) throws IOException {
				if (response.isSuccessful()) {
					// Writing to a temp file first leaves any earlier copy at newFile untouched if
					// the body write fails.
					try (BufferedSink sink = Okio.buffer(Okio.sink(tempFile))) {
						sink.writeAll(response.body().source());
					} catch (IOException e) {
						onFailure(call, e);
						return;
					}
					// Order: drop the old file and row, move the temp file into place, then record
					// the new ETag.
					newFile.delete();
					removeFromTable();
					tempFile.renameTo(newFile);
					createInTable();
					openDownloadedFile(newFile);
					completionCallback.run();
					handleRequestEnd();
				} else {
					onFailure(call, new IOException("Canceled"));
				}
			}

			private void handleRequestEnd() {
				progressDialog.dismiss();
				// Clearing the call turns the dialog's cancel listener into a no-op after the
				// request ends.
				if (RemoteFileViewTask.this.call != null) {
					RemoteFileViewTask.this.call = null;
				}
			}
		});
	}

	private void processHeaders(Headers headers, File file, boolean isNew) {
		this.remoteETag = headers.get("etag");
		// The existing file is reused when the server sends no ETag or the stored one. For
		// example, stored "abc" and header "abc" cancels the call and opens the local file. A
		// missing row reads as "", so any real ETag differs from it.
		if (!isNew && (remoteETag == null || remoteETag.equals(getLocalETag()))) {
			if (call != null) {
				call.cancel();
			}
			completionCallback.run();
			openDownloadedFile(file);
		}
	}

	private void checkFileInDB(Runnable1<Boolean> callback) {
		dbExecutor.execute(() -> {
			final ViewedFile[] files = ViewedFilesDatabase.getInstance(activity).viewedFiles().getFile(uri.hashCode() + "_" + remoteFileName);
			// The result is posted to the main looper because the callback shows a dialog.
			new Handler(Looper.getMainLooper()).post(() -> callback.run(files.length > 0));
		});
	}

	private String getLocalETag() {
		String etag = ViewedFilesDatabase.getInstance(activity).viewedFiles().getLocalETag(uri.hashCode() + "_" + remoteFileName);
		return etag == null ? "" : etag;
	}

	private void createInTable() {
		dbExecutor.execute(() -> ViewedFilesDatabase.getInstance(activity).viewedFiles().insertFile
				(new ViewedFile(uri.hashCode() + "_" + remoteFileName, remoteETag)));
	}

	private void removeFromTable() {
		dbExecutor.execute(() -> ViewedFilesDatabase.getInstance(activity).viewedFiles().deleteFile(uri.hashCode() + "_" + remoteFileName));
	}

	private void openDownloadedFile(File file) {
		if (!Utils.openFile(activity, file)) {
			// Reached from network threads too, so the toast goes through runOnUiThread.
			activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.downloading_files_error_open), Toast.LENGTH_SHORT).show());
		}
	}

}
