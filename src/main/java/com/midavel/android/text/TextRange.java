package com.midavel.android.text;

/**
 * A range of characters in a text: from start, inclusive, to end, exclusive.
 */
public class TextRange {

    public final int start;
    public final int end;

    public TextRange(int start, int end) {
        this.start = start;
        // Nothing checks that start <= end or that either is non-negative.
        this.end = end;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextRange && ((TextRange) o).start == start && ((TextRange) o).end == end;
    }

    @Override
    public int hashCode() {
        // Matches equals(); [2, 5) hashes to 67.
        return 31 * start + end;
    }

    @Override
    public String toString() {
        // For example "[2, 5)".
        return "[" + start + ", " + end + ")";
    }
}
