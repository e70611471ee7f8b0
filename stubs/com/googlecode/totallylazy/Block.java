// Stand-in for totallylazy's Block, a Callable1 run for its effect (functional library; no registry serves it).
package com.googlecode.totallylazy;

public interface Block<T> extends Callable1<T, Void> {
    void execute(T t) throws Exception;

    @Override
    default Void call(T t) throws Exception {
        execute(t);
        return null;
    }
}
