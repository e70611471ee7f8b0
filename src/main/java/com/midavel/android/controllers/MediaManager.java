/*
 * Keeps a process-wide, lazily created cache of the device's photos and videos read from
 * MediaStore. loadGallery checks the storage permission, then queues a query on a single
 * low-priority thread. That query refills photoCache, videoCache and the date-sorted mediaCache
 * and publishes a copy of the list matching the requested type. enableContentObserver registers an
 * observer whose change callbacks, debounced on the main looper, call loadGallery again with the
 * same context and type. The type is 0 for photos, 1 for videos and 2 for both; any other value
 * queries nothing, empties mediaCache and publishes nothing.
 */
package com.midavel.android.controllers;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import com.midavel.android.posting_form.GalleryItem;
import com.midavel.tools.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Класс, занимиющийся синхронизацией фоток/видео с памятью устройства.
 */
public final class MediaManager {
    /**
     * Volatile lets the unlocked first read in getInstance see a fully constructed instance
     * published by another thread.
     */
    private static volatile MediaManager INSTANCE;

    /**
     * A single thread runs loads strictly in submission order, so two loads never fill the caches
     * at the same time.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        final Thread result = new Thread(r, "mediaManager");
        result.setPriority(Thread.MIN_PRIORITY);
        return result;
    });

    private GalleryObserver galleryObserver;

    /**
     * Bound to the main looper, so the debounced runnable and its loadGallery call start on the UI
     * thread; the query itself still runs on the executor.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper());
    private Runnable refreshRunnable;

    private final String[] imageProjection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN};
    private final String[] videoProjection = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION};

    private final PublishSubject<List<GalleryItem>> galleryUpdatedEvent = PublishSubject.create();

    /**
     * These lists are filled on the executor thread and are not synchronized; readers on other
     * threads may see them mid-update. Subscribers of onGalleryUpdated get a copy instead.
     */
    public final List<GalleryItem> photoCache = new ArrayList<>();
    public final List<GalleryItem> videoCache = new ArrayList<>();
    public final List<GalleryItem> mediaCache = new ArrayList<>();

    public static MediaManager getInstance() {
        // Double-checked locking: the lock is taken only while INSTANCE is still null, and the
        // second read inside it stops two threads from each creating an instance.
        MediaManager result = INSTANCE;
        if (result == null) {
            synchronized (MediaManager.class) {
                result = INSTANCE;
                if (result == null) {
                    INSTANCE = result = new MediaManager();
                }
            }
        }

        return result;
    }

    /**
     * Включаем контент обсервер. Обработка будет продолжаться даже если прикладфение свернут.
     * Включать только тогда когда активити на которой необходимо работать с галереей включено.
     *
     * @param type Фото/видео/все
     */
    public void enableContentObserver(final Context context, int type) {
        final ContentResolver cr = context.getContentResolver();
        // Replaces any previous observer reference; the new observer keeps this context and type
        // for its reloads.
        galleryObserver = new GalleryObserver(context, type);

        if (type == 0 || type == 2) {
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, galleryObserver);
        }

        if (type == 1 || type == 2) {
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, galleryObserver);
        }
    }

    /**
     * Выключаем контент обсервер
     */
    public void disableContentObserver(final Context context) {
        if (galleryObserver == null) {
            return;
        }

        final ContentResolver cr = context.getContentResolver();
        cr.unregisterContentObserver(galleryObserver);
        cr.unregisterContentObserver(galleryObserver);
        galleryObserver = null;
    }

    /**
     * Считываем галерею устройства и кешируем ее.
     *
     * @param type    Фото/видео/все
     */
    public boolean loadGallery(final Context context, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the permission is checked at run time; without it nothing is queued and
            // false tells the caller no load started. Below API 23 no check is made.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        exec.submit(() -> {
            List<GalleryItem> gis = new ArrayList<>();
            Cursor cursor = null;
            ContentResolver cr = context.getContentResolver();
            String selection = null;
            // Both queries order by this images column name, so each set arrives newest first
            // before the merge below.
            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";

            if (type == 0 || type == 2) {
                String filePath;

                try {
                    cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, selection, null, sortOrder);
                    long date;
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

                    while (cursor.moveToNext()) {
                        filePath = cursor.getString(dataColumn);
                        date = cursor.getLong(dateColumn);

                        // Rows without a path are dropped; photos are stored with duration 0.
                        if (filePath != null && filePath.length() != 0) {
                            gis.add(new GalleryItem(filePath, date, 0L));
                        }
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
                finally {
                    // The cache is refilled in finally, so a failed query still replaces the cache
                    // with whatever rows were read before the error, possibly none.
                    Utils.closeQuietly(cursor);
                    photoCache.clear();
                    photoCache.addAll(gis);
                }
            }

            // For type 2 gis already holds the photos; videoCache takes only the rows after them.
            final int firstVideo = gis.size();
            if (type == 1 || type == 2) {
                String filePath;

                try {
                    cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, selection, null, sortOrder);
                    long date;
                    long duration;
                    int dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    int dateColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

                    while (cursor.moveToNext()) {
                        filePath = cursor.getString(dataColumn);
                        date = cursor.getLong(dateColumn);
                        duration = cursor.getLong(durationColumn);

                        if (filePath != null && filePath.length() != 0) {
                            gis.add(new GalleryItem(filePath, date, duration));
                        }
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
                finally {
                    Utils.closeQuietly(cursor);
                    videoCache.clear();
                    // subList picks the videos only: for type 2 with 40 photos and 10 videos, gis
                    // holds 50 items and firstVideo is 40, so items 40 to 49 go to videoCache; for
                    // type 1 firstVideo is 0.
                    videoCache.addAll(gis.subList(firstVideo, gis.size()));
                }
            }

            // Merges photos and videos newest first by dateTaken; for type 0 or 1 this only
            // reorders one set.
            Collections.sort(gis, (o1, o2) -> Long.compare(o2.dateTaken, o1.dateTaken));
            mediaCache.clear();
            mediaCache.addAll(gis);

            // Subscribers receive a copy of the cache list, which a later load refills.
            if (type == 0) {
                galleryUpdatedEvent.onNext(new ArrayList<>(photoCache));
            }
            else if (type == 1) {
                galleryUpdatedEvent.onNext(new ArrayList<>(videoCache));
            }
            else if (type == 2) {
                galleryUpdatedEvent.onNext(new ArrayList<>(mediaCache));
            }
        });
        return true;
    }

    public Observable<List<GalleryItem>> onGalleryUpdated() {
        return galleryUpdatedEvent;
    }

    private class GalleryObserver extends ContentObserver {
        private final Context context;
        private final int type;

        GalleryObserver(Context context, int type) {
            // A null handler means onChange is not posted to any looper; the actual reload is
            // handed to refreshHandler below.
            super(null);
            this.context = context;
            this.type = type;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Обновление с задержкой, повторные изменения откладывают его
            if (refreshRunnable != null)
                refreshHandler.removeCallbacks(refreshRunnable);

            // Worked example: changes at 0, 500 and 1200 ms each replace the pending runnable,
            // ending in a single load at 3200 ms.
            refreshHandler.postDelayed(refreshRunnable = () -> {
                refreshRunnable = null;
                // getInstance reaches the same singleton that owns this observer.
                MediaManager.getInstance().loadGallery(context, type);
            }, 2000);
        }
    }
}
