/*
 * Gives callback interfaces and static helpers for acting on totallylazy Options and Eithers
 * without explicit branching: single checks such as ifSome and eitherSwitch, a first-match switch
 * on runtime class, and chained matchers whose cases run depending on whether an option holds a
 * value. The helpers run their callbacks synchronously on the calling thread.
 */
package com.midavel.tools.functional;

import com.googlecode.totallylazy.Callable1;
import com.googlecode.totallylazy.Either;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Pair;
import com.googlecode.totallylazy.Sequence;
import com.googlecode.totallylazy.Sequences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Small functional helpers over totallylazy's Option, Either and Sequence.
 */
public class Fn {

    public interface VoidUnary<T> {
        void apply(T value);
    }

    public interface VoidBinary<A, B> {
        void apply(A a, B b);
    }

    public interface VoidProcedure {
        void call();
    }

    public interface Folder<A, T> {
        A apply(A accumulator, T value);
    }

    /**
     * A mutable holder, for handing a value out of a lambda.
     */
    public static class Box<T> {
        /**
         * Null until put or the one-argument constructor sets it; access is not synchronized.
         */
        private T value;

        public Box() {
        }

        public Box(T value) {
            this.value = value;
        }

        public void put(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }
    }

    public static <T> void ifSome(Option<T> option, VoidUnary<? super T> fn) {
        if (option.isDefined()) {
            fn.apply(option.get());
        }
    }

    /**
     * Runs fn only when both options hold a value.
     */
    public static <A, B> void ifSome(Option<A> a, Option<B> b, VoidBinary<? super A, ? super B> fn) {
        if (a.isDefined() && b.isDefined()) {
            fn.apply(a.get(), b.get());
        }
    }

    public static <T> void ifNone(Option<T> option, VoidProcedure fn) {
        if (!option.isDefined()) {
            fn.call();
        }
    }

    /**
     * Applies fn to value and returns its result; whatever fn throws passes through, hence throws
     * Exception.
     */
    public static <T, R> R let(T value, Callable1<? super T, ? extends R> fn) throws Exception {
        return fn.call(value);
    }

    public static <T> void forEach(Iterable<T> items, VoidUnary<? super T> fn) {
        for (T item : items) {
            fn.apply(item);
        }
    }

    /**
     * Feeds elements left to right; e.g. [1, 2, 3], initial 0 and addition give ((0+1)+2)+3 = 6.
     * An empty array returns initial unchanged.
     */
    public static <A, T> A fold(T[] items, A initial, Folder<A, T> folder) {
        A accumulator = initial;
        for (T item : items) {
            accumulator = folder.apply(accumulator, item);
        }
        return accumulator;
    }

    public static <T> Option<T> tryCast(Object value, Class<T> clazz) {
        // isInstance is false for null, so a null value gives none.
        return clazz.isInstance(value) ? Option.some(clazz.cast(value)) : Option.<T>none();
    }

    public static <T> Callable1<Object, Option<T>> tryCast(final Class<T> clazz) {
        // Curried form, usable as a mapping function over a Sequence.
        return value -> tryCast(value, clazz);
    }

    /**
     * The returned function always yields null, after running fn.
     */
    public static <T> Callable1<T, Void> toCallable(final VoidUnary<T> fn) {
        return value -> {
            fn.apply(value);
            return null;
        };
    }

    /**
     * Throws an exception of the given class, with the message the supplier gives, when the
     * condition does not hold.
     */
    public static <E extends Exception> void enforce(boolean condition, Class<E> exceptionClass, Callable<String> message) throws E {
        // The message supplier is only called when the condition fails.
        if (condition) return;
        final E exception;
        try {
            // The class needs a public constructor taking one String; without it, or if message
            // throws, an IllegalStateException wrapping that failure is thrown instead.
            exception = exceptionClass.getConstructor(String.class).newInstance(message.call());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw exception;
    }

    public static <L, R> void eitherSwitch(Either<L, R> either, VoidUnary<? super L> onLeft, VoidUnary<? super R> onRight) {
        if (either.isLeft()) {
            // Exactly one of the two callbacks runs.
            onLeft.apply(either.left());
        } else {
            onRight.apply(either.right());
        }
    }

    /**
     * Splits the eithers: the rights come first in the pair, the lefts second.
     */
    public static <L, R> Pair<Sequence<R>, Sequence<L>> partitionEithers(Sequence<Either<L, R>> eithers) {
        final List<R> rights = new ArrayList<R>();
        final List<L> lefts = new ArrayList<L>();
        // Order within each side is kept: [R1, L1, R2] gives rights [R1, R2] and lefts [L1].
        for (Either<L, R> either : eithers) {
            if (either.isRight()) {
                rights.add(either.right());
            } else {
                lefts.add(either.left());
            }
        }
        return Pair.pair(Sequences.sequence(rights), Sequences.sequence(lefts));
    }

    public static class CastCase<T> {
        private final Class<T> clazz;
        private final VoidUnary<? super T> fn;

        private CastCase(Class<T> clazz, VoidUnary<? super T> fn) {
            this.clazz = clazz;
            this.fn = fn;
        }

        /**
         * False when the value is not an instance, so castSwitch moves on to the next case.
         */
        private boolean tryApply(Object value) {
            if (!clazz.isInstance(value)) return false;
            fn.apply(clazz.cast(value));
            return true;
        }
    }

    public static <T> CastCase<T> castCase(Class<T> clazz, VoidUnary<? super T> fn) {
        return new CastCase<T>(clazz, fn);
    }

    /**
     * Runs the first case whose class the value is an instance of; none when no case matches.
     */
    public static void castSwitch(Object value, CastCase<?>... cases) {
        // Order matters: a case for Object placed before one for String catches every non-null
        // value. Null matches no case.
        for (CastCase<?> castCase : cases) {
            if (castCase.tryApply(value)) return;
        }
    }

    /**
     * Matches one option: caseSome runs when it holds a value, caseNone when it is empty; in
     * either order. caseNoneTry goes on to match another option when this one was empty.
     */
    public static class OptionMatcher<T> {
        private final Option<T> option;
        /**
         * True once an earlier option in the chain held a value; then every case on this matcher
         * is skipped.
         */
        private final boolean done;

        private OptionMatcher(Option<T> option, boolean done) {
            this.option = option;
            this.done = done;
        }

        public static <T> OptionMatcher<T> optionSwitch(Option<T> option) {
            return new OptionMatcher<T>(option, false);
        }

        public OptionMatcher<T> caseSome(VoidUnary<? super T> fn) {
            // Several caseSome calls on one matcher each run.
            if (!done && option.isDefined()) {
                fn.apply(option.get());
            }
            return this;
        }

        public OptionMatcher<T> caseNone(VoidProcedure fn) {
            if (!done && !option.isDefined()) {
                fn.call();
            }
            return this;
        }

        public <U> OptionMatcher<U> caseNoneTry(Option<U> other) {
            // Trace: optionSwitch(none).caseNone(f).caseNoneTry(some(x)).caseSome(g) runs f, then
            // g with x; had the first option held a value, done would carry over and g would be
            // skipped.
            return new OptionMatcher<U>(other, done || option.isDefined());
        }
    }

    /**
     * Matches two options at once: caseSome runs when both hold a value.
     */
    public static class OptionMatcher2<A, B> {
        private final Option<A> a;
        private final Option<B> b;

        private OptionMatcher2(Option<A> a, Option<B> b) {
            this.a = a;
            this.b = b;
        }

        public static <A, B> OptionMatcher2<A, B> optionSwitch(Option<A> a, Option<B> b) {
            return new OptionMatcher2<A, B>(a, b);
        }

        public OptionMatcher2<A, B> caseSome(VoidBinary<? super A, ? super B> fn) {
            // Only the both-present case exists; any other combination runs nothing.
            ifSome(a, b, fn);
            return this;
        }
    }
}
