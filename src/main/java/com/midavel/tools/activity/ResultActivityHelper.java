package com.midavel.tools.activity;

import android.net.Uri;

import rx.subjects.PublishSubject;

/**
 * Hands activity results on to whoever started the activity: the activity puts each result of
 * the file chooser (request 901) and the media capture (request 902) into these subjects.
 */
public class ResultActivityHelper {

    /**
     * One instance for the whole process, created when the class loads.
     */
    private static final ResultActivityHelper instance = new ResultActivityHelper();

    /**
     * PublishSubject keeps no past values: a result emitted before someone subscribes never
     * reaches that subscriber.
     */
    private final PublishSubject<Uri> onFileChooserResult = PublishSubject.create();
    /**
     * For the chooser that hands back several URIs at once.
     */
    private final PublishSubject<Uri[]> onLollipopFileChooserResult = PublishSubject.create();
    private final PublishSubject<Uri> onMediaCaptureResult = PublishSubject.create();

    public static ResultActivityHelper getInstance() {
        return instance;
    }

    public PublishSubject<Uri> getOnFileChooserResult() {
        return onFileChooserResult;
    }

    public PublishSubject<Uri[]> getOnLollipopFileChooserResult() {
        return onLollipopFileChooserResult;
    }

    public PublishSubject<Uri> onMediaCaptureResult() {
        return onMediaCaptureResult;
    }
}
