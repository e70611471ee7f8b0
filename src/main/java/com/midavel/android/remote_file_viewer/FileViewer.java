/*
 * Routes a named remote object to a viewer. If the MIME type derived from the name's extension is
 * an image, it is shown in a modal gallery page at the given navigator level; other objects that
 * are not cacheable go to a download-and-open task. A static box holds at most one pending task,
 * and requests made while a task is pending are ignored. The task's completion callback empties
 * the box again. When storage write permission is missing, the task waits for the first permission
 * result before it either runs or completes.
 */
package com.midavel.android.remote_file_viewer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.midavel.android.AppActivity;
import com.midavel.android.R;
import com.midavel.android.gallery.BXGalleryPagerFragment;
import com.midavel.android.navigation.Page;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.googlecode.totallylazy.Option;

import org.apache.commons.io.FilenameUtils;

public class FileViewer {

	/**
	 * Guarded by its own monitor: some(task) means a download is pending, so tryViewRemoteFile
	 * does nothing until the task's callback resets it to none.
	 */
	private static final Fn.Box<Option<RemoteFileViewTask>> currentTask = new Fn.Box<>(Option.none());

	public static void openFile(final AppActivity activity, final String objectName, String href, boolean isCacheable, final String navigatorLvl) {
		// A missing name or link returns silently with nothing opened.
		if(objectName == null || href == null)
			return;

		final String extension = FilenameUtils.getExtension(objectName);

		String mimeType = null;
		// An unknown extension leaves mimeType null, which skips the gallery branch.
		if(extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		}
		// Substring match, so a type such as "image/png" opens the gallery.
		if(mimeType != null && mimeType.contains("image")) {
			final BXGalleryPagerFragment galleryFragment = new BXGalleryPagerFragment();
			final DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			final BXGalleryPagerFragment.Photo photo = new BXGalleryPagerFragment.Photo(href, "", "");
			final Bundle bundle = new Bundle();
			// The gallery receives a one-element photo array plus the screen size in pixels.
			bundle.putParcelableArray("PHOTOS_BUNDLE", new BXGalleryPagerFragment.Photo[]{photo});
			bundle.putString("DEFAULT_PHOTO", "");
			bundle.putInt("SCREEN_HEIGHT", metrics.heightPixels);
			bundle.putInt("SCREEN_WIDTH", metrics.widthPixels);
			bundle.putString("ARGS_NAVIGATOR_LEVEL", navigatorLvl);
			galleryFragment.setArguments(bundle);
			final Page page = new Page(activity, galleryFragment, navigatorLvl);
			page.setTitle(activity.getString(R.string.post_gallery_title));
			page.setIsModal(true);
			page.setActionbarBackground(Option.some(new ColorDrawable(Color.BLACK)));
			page.setActionBarVisibility(false);
			activity.getNavigator(navigatorLvl).addPage(page);
		} else if(!isCacheable) {
			tryViewRemoteFile(activity, href, objectName);
		}
	}

	public static void tryViewRemoteFile(AppActivity activity, final String uri, String remoteFileName) {
		// Check and set happen under one lock, so two concurrent callers cannot both start a task.
		synchronized (currentTask) {
			Fn.ifNone(currentTask.get(), () -> {
				final RemoteFileViewTask nextTask = new RemoteFileViewTask(activity, uri, remoteFileName, () -> {
					synchronized (currentTask) {
						currentTask.put(Option.none());
					}
				});
				// The box is filled before permission is asked, so repeated taps during the prompt
				// are ignored.
				currentTask.put(Option.some(nextTask));
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					final RuntimePermissionHelper runtimePermissionHelper = RuntimePermissionHelper.getInstance(activity);
					runtimePermissionHelper.requestPermissions(
							new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
							},
							201
					);
					// take(1) reacts only to the first permission result after this request.
					runtimePermissionHelper.getOnPermissionGranted().take(1).subscribe(granted -> {
						if (granted) {
							nextTask.run();
						} else {
							// On denial the callback still runs, which frees the slot for the next
							// request.
							nextTask.getCompletionCallback().run();
							Toast.makeText(activity, activity.getString(R.string.permission_error_text,
									activity.getString(R.string.permission_target_storage)), Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					nextTask.run();
				}
			});
		}
	}

}
