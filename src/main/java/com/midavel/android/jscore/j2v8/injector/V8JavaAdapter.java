/*
 * Exposes Java objects to JS through reflection. injectObject builds a fresh JS object for a Java
 * object, binds its exported V8Property fields to that JS object and registers each exported
 * method as a callback. injectClass registers a JS function that builds such a Java object and
 * returns its injected form. Arguments from JS have undefined turned into null and are coerced to
 * the Java parameter types, and results go back through J2V8Utils.toJsValue.
 */
package com.midavel.android.jscore.j2v8.injector;

import com.midavel.android.jscore.j2v8.J2V8BaseContext;
import com.midavel.android.jscore.j2v8.J2V8Utils;
import com.midavel.android.jscore.j2v8.V8Property;
import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.V8Value;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Makes Java objects visible to JS: methods and V8Property fields marked {@link jsexport} become
 * members of a JS object; nothing else is visible.
 */
public final class V8JavaAdapter {

    /**
     * Marks a public method or V8Property field that JS may use, under its Java name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.FIELD})
    public @interface jsexport {
    }

    private V8JavaAdapter() {
    }

    /**
     * A JS object for {@code javaObject}; a V8Object is its own JS object.
     */
    public static V8Object injectObject(Object javaObject, V8 v8) {
        // A V8Object comes back as it is, with no new handle, so the caller holds the same handle
        // it passed.
        if (javaObject instanceof V8Object) {
            return (V8Object) javaObject;
        }
        V8Object jsObject = new V8Object(v8);
        // getFields lists public fields only, inherited ones included; each exported V8Property
        // field is overwritten with a new property bound to a twin of the new JS object, so Java
        // reads and writes the JS member of the same name.
        for (Field field : javaObject.getClass().getFields()) {
            if (field.isAnnotationPresent(jsexport.class) && field.getType() == V8Property.class) {
                try {
                    field.set(javaObject, new V8Property<>(jsObject.twin(), field.getName(), propertyType(field)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        for (Method method : javaObject.getClass().getMethods()) {
            // getMethods lists public methods only; bridge methods are skipped so a generic
            // override is registered once. Overloads share one JS name, so only one of them ends
            // up registered.
            if (method.isAnnotationPresent(jsexport.class) && !method.isBridge()) {
                jsObject.registerJavaMethod(exportedMethod(javaObject, method), method.getName());
            }
        }
        return jsObject;
    }

    /**
     * Defines {@code name} in {@code parent} as a JS constructor of {@code type}, which must have a
     * (J2V8BaseContext, Object...) constructor: {@code new name(a, b)} builds the Java object with the
     * context and the arguments a and b.
     */
    public static void injectClass(String name, Class<?> type, J2V8BaseContext context, V8Object parent) {
        final Constructor<?> constructor;
        try {
            // Only the (J2V8BaseContext, Object[]) signature is accepted; a varargs constructor
            // matches it.
            constructor = type.getConstructor(J2V8BaseContext.class, Object[].class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type + " has no (J2V8BaseContext, Object...) constructor", e);
        }
        parent.registerJavaMethod((JavaCallback) (receiver, parameters) -> {
            // JS arguments go to the constructor unconverted, apart from undefined becoming null;
            // handles among them are passed as they are.
            Object[] args = new Object[parameters.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = fromJs(parameters.get(i));
            }
            try {
                // Returning the injected object means new Name(...) gives the object carrying the
                // exported members.
                return injectObject(constructor.newInstance(context, args), receiver.getRuntime());
            } catch (InvocationTargetException e) {
                // An exception from the Java constructor reaches JS wrapped in a RuntimeException.
                throw new RuntimeException(e.getTargetException());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }, name);
    }

    private static JavaCallback exportedMethod(Object target, Method method) {
        return (receiver, parameters) -> {
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                // Missing JS arguments count as null and extra ones are ignored; each is coerced
                // to the declared type, e.g. 2.7 for an int parameter gives 2, and a string for a
                // boolean parameter gives false.
                args[i] = coerce(i < parameters.length() ? fromJs(parameters.get(i)) : null, types[i]);
            }
            try {
                Object result = method.invoke(target, args);
                // Void methods give undefined; any other result, null included, goes through
                // toJsValue.
                return method.getReturnType() == void.class
                        ? V8.getUndefined()
                        : J2V8Utils.toJsValue(receiver.getRuntime(), result);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getTargetException());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static Object fromJs(Object value) {
        return value instanceof V8Value && ((V8Value) value).isUndefined() ? null : value;
    }

    private static Object coerce(Object value, Class<?> type) {
        if (type == String.class) {
            // String parameters take any value through String.valueOf, e.g. 5 becomes "5"; null
            // stays null.
            return value == null || value instanceof String ? value : String.valueOf(value);
        } else if (type == int.class || type == Integer.class) {
            // Non-numbers become 0 for a primitive parameter and null for a boxed one.
            return value instanceof Number ? ((Number) value).intValue() : (type == int.class ? 0 : null);
        } else if (type == double.class || type == Double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : (type == double.class ? 0d : null);
        } else if (type == boolean.class || type == Boolean.class) {
            return value instanceof Boolean ? value : (type == boolean.class ? false : null);
        }
        // Other types keep the value only when it already has that type; otherwise the parameter
        // gets null.
        return type.isInstance(value) ? value : null;
    }

    private static Class<?> propertyType(Field field) {
        Type generic = field.getGenericType();
        if (generic instanceof ParameterizedType) {
            // The type argument of V8Property<T>, e.g. String for V8Property<String>; a raw field
            // or a wildcard falls back to Object.class, which accepts any non-null value.
            Type argument = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
        }
        return Object.class;
    }
}
