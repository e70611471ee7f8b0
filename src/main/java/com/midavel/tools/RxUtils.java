package com.midavel.tools;

import rx.Subscriber;
import rx.functions.Action1;

public class RxUtils {

    /**
     * A subscriber that hands each item to onNext; an error is printed instead of being thrown
     * as OnErrorNotImplementedException.
     */
    public static <T> Subscriber<T> onNextSubscriber(final Action1<? super T> onNext) {
        return new Subscriber<T>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // An error ends the subscription after its stack trace is printed; no further
                // items arrive.
                e.printStackTrace();
            }

            @Override
            public void onNext(T t) {
                onNext.call(t);
            }
        };
    }
}
