/*
 * Moves one job between threads. A Task filled by chained setters posts itself to the main looper,
 * runs before there, hands action to a shared cached pool, and posts after or onException back to
 * the main looper. execute returns at once, even on the UI thread.
 */
package com.midavel.tools.concurrency;

import android.os.Handler;
import android.os.Looper;

import com.midavel.tools.functional.Fn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Async {

    /**
     * Idle threads are reused, otherwise a new one is started, with no upper bound.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * before runs on the UI thread, then action in the background, then after on the UI thread.
     * An exception from action goes to onException, on the UI thread, and after is skipped.
     */
    public static class Task {
        private Fn.VoidProcedure before;
        private Fn.VoidProcedure action;
        private Fn.VoidProcedure after;
        private Fn.VoidUnary<Throwable> onException;

        public Task before(Fn.VoidProcedure before) {
            this.before = before;
            return this;
        }

        public Task action(Fn.VoidProcedure action) {
            this.action = action;
            return this;
        }

        public Task after(Fn.VoidProcedure after) {
            this.after = after;
            return this;
        }

        public Task onException(Fn.VoidUnary<Throwable> onException) {
            this.onException = onException;
            return this;
        }

        public void execute() {
            // Fields are read when each step runs, not when execute is called. A Throwable from
            // before is not caught, and action is never submitted.
            UI_HANDLER.post(() -> {
                if (before != null) before.call();
                EXECUTOR.execute(() -> {
                    try {
                        if (action != null) action.call();
                    } catch (final Throwable e) {
                        UI_HANDLER.post(() -> {
                            if (onException != null) onException.apply(e);
                        });
                        return;
                    }
                    UI_HANDLER.post(() -> {
                        if (after != null) after.call();
                    });
                });
            });
        }
    }
}
