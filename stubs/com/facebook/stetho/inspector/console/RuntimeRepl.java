// Stand-in for Stetho's RuntimeRepl (a debug bridge, not rebuilt): evaluates an expression typed in the console.
package com.facebook.stetho.inspector.console;

public interface RuntimeRepl {
    Object evaluate(String expression) throws Throwable;
}
