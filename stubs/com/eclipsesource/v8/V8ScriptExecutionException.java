// Stand-in for J2V8's V8ScriptExecutionException (com.eclipsesource.v8), written from this project's callers;
// carries the error of a script that failed in Mozilla Rhino.
package com.eclipsesource.v8;

public class V8ScriptExecutionException extends RuntimeException {
    public V8ScriptExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
