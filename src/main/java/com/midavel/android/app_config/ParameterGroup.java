/*
 * Collects parameters that share a deprecation group name so they can be handled as one set.
 */
package com.midavel.android.app_config;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Parameters that are deprecated together.
 */
class ParameterGroup implements Iterable<Parameter> {

    /**
     * Shared by all groups and threads; the atomic counter keeps names unique even when resolvers
     * run at the same time.
     */
    private static final AtomicInteger uniqueNames = new AtomicInteger();

    final String name;
    private final List<Parameter> parameters = new LinkedList<>();

    ParameterGroup(String name) {
        this.name = name;
    }

    /** A name starting with "@", which annotations may not use. */
    static String newUniqueName() {
        // The first call gives "@1", the next "@2", and so on.
        return "@" + uniqueNames.incrementAndGet();
    }

    void add(Parameter parameter) {
        parameters.add(parameter);
    }

    @Override
    public Iterator<Parameter> iterator() {
        return parameters.iterator();
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", name, parameters.size());
    }
}
