package com.midavel.android.jscore.j2v8;

import com.eclipsesource.v8.V8;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * One V8 runtime and the one thread that may touch it. run/call from any thread execute on that
 * thread and wait for the result; on the JS thread itself they execute at once.
 */
public class J2V8Context {

    private final ExecutorService executor;
    private volatile Thread jsThread;
    private volatile boolean released;
    private V8 v8;

    public J2V8Context() {
        // A single thread runs JS work one task at a time, in the order it was submitted.
        executor = Executors.newSingleThreadExecutor(r -> {
            jsThread = new Thread(r, "janative-js");
            return jsThread;
        });
        // Waits until the runtime exists; it is created on the JS thread, which is the only thread
        // that uses it.
        run(ignored -> v8 = V8.createV8Runtime());
    }

    public V8 getV8() {
        return v8;
    }

    public void run(Consumer<V8> action) {
        call(v -> {
            action.accept(v);
            return null;
        });
    }

    public <T> T call(Function<V8, T> function) {
        return call(function, 0);
    }

    /**
     * Like call, but gives up after timeOut ms (0: waits as long as it takes).
     */
    public <T> T call(Function<V8, T> function, int timeOut) {
        // Submitting from the JS thread and waiting would block that thread on itself, so the
        // function runs inline.
        if (Thread.currentThread() == jsThread) {
            return function.apply(v8);
        }
        // After release nothing is queued; callers get null.
        if (released) {
            return null;
        }
        Future<T> result = executor.submit(() -> function.apply(v8));
        try {
            return timeOut > 0 ? result.get(timeOut, TimeUnit.MILLISECONDS) : result.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Unwraps the task's exception so the caller sees the original RuntimeException.
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the queued JS work may still run.
            Thread.currentThread().interrupt();
            return null;
        } catch (TimeoutException e) {
            // The caller gets an exception even if the script is still running.
            result.cancel(true);
            throw new RuntimeException("JS did not finish in " + timeOut + " ms", e);
        }
    }

    public boolean isReleased() {
        return released;
    }

    /**
     * Releases the runtime and ends its thread; later run/call do nothing.
     */
    public void release() {
        if (released) {
            return;
        }
        // The runtime is freed on its own thread before the flag is set, because calls made after
        // the flag skip the queue.
        run(V8::release);
        released = true;
        // shutdown lets queued work finish and then ends the thread.
        executor.shutdown();
    }
}
