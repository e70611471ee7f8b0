// Stand-in for totallylazy's Lists (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lists {
    @SafeVarargs
    public static <T> List<T> list(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }
}
