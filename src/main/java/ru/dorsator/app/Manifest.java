/*
 * Holds this package's C2D_MESSAGE permission name as a constant.
 */
package ru.dorsator.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.dorsator.app.permission.C2D_MESSAGE";
    }
}
