package com.midavel.android.jscore;

/**
 * Level of a message printed to a JS context's console.
 */
public enum ConsoleLevel {
    /**
     * Lower-case names, the same as the JS console methods, so valueOf maps a method name
     * directly.
     */
    log, info, warn, error
}
