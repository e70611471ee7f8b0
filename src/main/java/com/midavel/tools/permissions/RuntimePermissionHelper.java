package com.midavel.tools.permissions;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

import rx.subjects.PublishSubject;

/**
 * Requests runtime permissions from the activity; the activity hands the result of a request
 * with one of {@link #requestCodes} to {@link #getOnPermissionGranted()}.
 */
public class RuntimePermissionHelper {

    /**
     * The request codes this helper uses: 201 storage, 204 location.
     */
    public static final int[] requestCodes = {201, 204};

    private static RuntimePermissionHelper instance;

    /**
     * A PublishSubject hands results only to current subscribers; earlier results are not
     * replayed.
     */
    private final PublishSubject<Boolean> onPermissionGranted = PublishSubject.create();
    private Activity activity;

    /**
     * One helper per process. Each call with an Activity makes it the target of later requests;
     * other contexts keep the last activity.
     */
    public static synchronized RuntimePermissionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new RuntimePermissionHelper();
        }
        if (context instanceof Activity) {
            instance.activity = (Activity) context;
        }
        return instance;
    }

    public void requestPermissions(String[] permissions, int requestCode) {
        // Requires an earlier getInstance call with an Activity.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public PublishSubject<Boolean> getOnPermissionGranted() {
        return onPermissionGranted;
    }
}
