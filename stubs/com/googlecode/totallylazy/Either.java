// Stand-in for totallylazy's Either (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

/**
 * A left value (by convention the failure) or a right value.
 */
public final class Either<L, R> {
    private final boolean isRight;
    private final L left;
    private final R right;

    private Either(boolean isRight, L left, R right) {
        this.isRight = isRight;
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<L, R>(false, value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<L, R>(true, null, value);
    }

    /**
     * The callable's result on the right, or what it threw on the left.
     */
    public static <R> Either<Exception, R> either(Callable<? extends R> callable) {
        try {
            return right(callable.call());
        } catch (Exception e) {
            return left(e);
        }
    }

    public boolean isLeft() {
        return !isRight;
    }

    public boolean isRight() {
        return isRight;
    }

    public L left() {
        if (isRight) throw new NoSuchElementException("right(" + right + ")");
        return left;
    }

    public R right() {
        if (!isRight) throw new NoSuchElementException("left(" + left + ")");
        return right;
    }

    public Option<R> rightOption() {
        return isRight ? Option.option(right) : Option.<R>none();
    }

    public <S> Either<L, S> map(Callable1<? super R, ? extends S> callable) {
        return isRight ? Either.<L, S>right(callable.apply(right)) : Either.<L, S>left(left);
    }

    public <S> Either<S, R> mapLeft(Callable1<? super L, ? extends S> callable) {
        return isRight ? Either.<S, R>right(right) : Either.<S, R>left(callable.apply(left));
    }

    @Override
    public String toString() {
        return isRight ? "right(" + right + ")" : "left(" + left + ")";
    }
}
