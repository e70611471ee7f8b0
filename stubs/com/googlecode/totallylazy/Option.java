// Stand-in for totallylazy's Option (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * An optional value: Some holds one, none holds nothing. It iterates over its value, if any.
 */
public abstract class Option<T> implements Iterable<T> {

    Option() {
    }

    /**
     * None for null, else some(value).
     */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    /**
     * Calls the callable now; none when it gives null.
     */
    public static <T> Option<T> option(Callable<? extends T> callable) {
        return option((T) Callers.call(callable));
    }

    public static <T> Option<T> some(T value) {
        return new Some<T>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) None.NONE;
    }

    public abstract boolean isEmpty();

    public boolean isDefined() {
        return !isEmpty();
    }

    /**
     * The value; throws NoSuchElementException on none.
     */
    public abstract T get();

    public T value() {
        return get();
    }

    public T getOrNull() {
        return isEmpty() ? null : get();
    }

    public T getOrElse(T other) {
        return isEmpty() ? other : get();
    }

    /**
     * The callable is only called on none.
     */
    public T getOrElse(Callable<? extends T> callable) {
        return isEmpty() ? Callers.call(callable) : get();
    }

    @SuppressWarnings("unchecked")
    public Option<T> orElse(Option<? extends T> other) {
        return isEmpty() ? (Option<T>) other : this;
    }

    @SuppressWarnings("unchecked")
    public Option<T> orElse(Callable<? extends Option<? extends T>> callable) {
        return isEmpty() ? (Option<T>) Callers.call(callable) : this;
    }

    /**
     * A null result gives none.
     */
    public <S> Option<S> map(Callable1<? super T, ? extends S> callable) {
        return isEmpty() ? Option.<S>none() : Option.<S>option(callable.apply(get()));
    }

    @SuppressWarnings("unchecked")
    public <S> Option<S> flatMap(Callable1<? super T, ? extends Option<? extends S>> callable) {
        return isEmpty() ? Option.<S>none() : (Option<S>) callable.apply(get());
    }

    public Option<T> filter(Predicate<? super T> predicate) {
        return isDefined() && predicate.matches(get()) ? this : Option.<T>none();
    }

    /**
     * Whether there is a value and it matches.
     */
    public boolean is(Predicate<? super T> predicate) {
        return isDefined() && predicate.matches(get());
    }

    public void each(Block<? super T> block) {
        if (isDefined()) {
            block.apply(get());
        }
    }

    public void each(Callable1<? super T, ?> callable) {
        if (isDefined()) {
            callable.apply(get());
        }
    }

    public <S> S fold(S seed, Callable2<? super S, ? super T, ? extends S> callable) {
        return isEmpty() ? seed : Sequences.call(callable, seed, get());
    }

    /**
     * Applies the function in the given option to this value; none unless both are there.
     */
    public <R> Option<R> applicate(Option<? extends Callable1<? super T, ? extends R>> callable) {
        return isDefined() && callable.isDefined() ? Option.<R>option(callable.get().apply(get())) : Option.<R>none();
    }

    @Override
    public Iterator<T> iterator() {
        return isEmpty() ? Collections.<T>emptyIterator() : Collections.singletonList(get()).iterator();
    }

    private static final class None extends Option<Object> {
        static final None NONE = new None();

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public Object get() {
            throw new NoSuchElementException("none");
        }

        @Override
        public String toString() {
            return "none()";
        }
    }
}
