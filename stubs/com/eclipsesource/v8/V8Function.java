// Stand-in for J2V8's V8Function (com.eclipsesource.v8), written from this project's callers; wraps a Mozilla
// Rhino Function and calls it in the runtime's global scope.
package com.eclipsesource.v8;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

public class V8Function extends V8Object {

    V8Function(V8 v8, Function function) {
        super(v8, function);
    }

    /** Calls the function with {@code receiver} as {@code this}; a null receiver or args is allowed. */
    public Object call(V8Object receiver, V8Array parameters) {
        Context cx = V8.enter();
        try {
            Scriptable thisObj = receiver == null || receiver.isUndefined() ? v8.scope : receiver.object;
            Object[] args = new Object[parameters == null ? 0 : parameters.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = V8.toJs(parameters.get(i));
            }
            return v8.toJava(((Function) object).call(cx, v8.scope, thisObj, args));
        } catch (RhinoException e) {
            throw new V8ScriptExecutionException(e.details(), e);
        } finally {
            Context.exit();
        }
    }

    @Override
    public V8Function twin() {
        return new V8Function(v8, (Function) object);
    }
}
