package com.midavel.android.jscore.j2v8;

import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

/**
 * A property of an exported object that both JS and Java read and write. get() gives a new handle
 * for objects (the caller releases it), or null when the JS value is not of the property's type.
 */
public class V8Property<T> {

    private final V8Object holder;
    private final String name;
    private final Class<?> type;

    public V8Property(V8Object holder, String name, Class<?> type) {
        // The property owns holder; release() frees it.
        this.holder = holder;
        this.name = name;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        Object value = holder.get(name);
        if (type.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof V8Value) {
            ((V8Value) value).release();
        }
        return null;
    }

    public void set(T value) {
        // Takes what J2V8Utils.add accepts; other objects are converted first.
        J2V8Utils.add(holder, name, value);
    }

    /**
     * Whether the JS value has the given V8Value type (V8Value.BOOLEAN and so on).
     */
    public boolean isTypeOf(int v8Type) {
        // Reads only the type, so no handle is created.
        return holder.getType(name) == v8Type;
    }

    public void release() {
        // holder is a twin of the exported object (see V8JavaAdapter), so freeing it leaves the JS
        // object and the other properties usable.
        holder.release();
    }
}
