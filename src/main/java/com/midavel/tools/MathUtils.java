/*
 * Clamps a value into min..max, min checked first; e.g. constrain(15, 0, 10) gives 10.
 */
package com.midavel.tools;

public class MathUtils {

    public static int constrain(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static float constrain(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
