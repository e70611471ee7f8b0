package com.midavel.tools;

public class Asserts {

    /**
     * Throws an IllegalArgumentException naming the argument when it is null.
     */
    public static void assertNotNull(Object value, String name) {
        // Only null fails; empty strings and every other value pass.
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
