package com.midavel.tools.fabric;

import android.util.Log;

import rx.Subscriber;
import rx.functions.Action1;

/**
 * Error reporting helpers. The crash reporting service is not part of this build: an error is
 * written to the log.
 */
public class FabricUtils {

    private static final String TAG = "FabricUtils";

    public static void logException(Throwable e) {
        // Logged at error level with the stack trace, under the FabricUtils tag.
        Log.e(TAG, "logged exception", e);
    }

    /**
     * A subscriber that hands each item to onNext and reports an error instead of throwing
     * OnErrorNotImplementedException.
     */
    public static <T> Subscriber<T> fabricSubscriber(final Action1<? super T> onNext) {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // An error ends the subscription and is only logged; no further items arrive.
                logException(e);
            }

            @Override
            public void onNext(T t) {
                onNext.call(t);
            }
        };
    }
}
