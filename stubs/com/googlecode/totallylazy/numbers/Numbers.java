// Stand-in for totallylazy's numbers.Numbers (functional library; no registry serves it), written from the app's callers.
package com.googlecode.totallylazy.numbers;

public class Numbers {
    public static Number zero() {
        return 0;
    }
}
