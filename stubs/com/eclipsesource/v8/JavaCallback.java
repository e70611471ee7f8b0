// Stand-in for J2V8's JavaCallback (com.eclipsesource.v8), written from this project's callers; runs over Mozilla Rhino.
package com.eclipsesource.v8;

/** A Java method that JS calls and that returns a value to JS. */
public interface JavaCallback {
    Object invoke(V8Object receiver, V8Array parameters);
}
