// Stand-in for J2V8's JavaVoidCallback (com.eclipsesource.v8), written from this project's callers; runs over Mozilla Rhino.
package com.eclipsesource.v8;

/** A Java method that JS calls and that returns nothing. */
public interface JavaVoidCallback {
    void invoke(V8Object receiver, V8Array parameters);
}
