// Stand-in for Stetho's RuntimeReplFactory (a debug bridge, not rebuilt): makes the console's evaluator.
package com.facebook.stetho.inspector.console;

public interface RuntimeReplFactory {
    RuntimeRepl newInstance();
}
