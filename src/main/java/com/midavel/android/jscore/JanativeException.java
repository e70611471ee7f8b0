package com.midavel.android.jscore;

/**
 * Raised when a native JS component or widget cannot be created.
 */
public class JanativeException extends Exception {

    public JanativeException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public JanativeException(String message, Throwable cause) {
        super(message, cause);
    }
}
