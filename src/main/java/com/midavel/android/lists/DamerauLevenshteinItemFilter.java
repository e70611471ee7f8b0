/*
 * Decides whether the constraint matches the input and returns the matched range of input, or no
 * ranges. One-character constraints use a substring search on the lowercased input; longer ones
 * accept a Damerau-Levenshtein distance of at most one.
 */
package com.midavel.android.lists;

import com.midavel.android.text.DamerauLevenshteinAlgorithm;
import com.midavel.android.text.TextRange;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;

import java.util.Collections;
import java.util.List;

public class DamerauLevenshteinItemFilter extends ListItemFilter {

    private static final DamerauLevenshteinAlgorithm damerauLevenshtein = new DamerauLevenshteinAlgorithm(1, 1, 1, 1);
    /**
     * Strings at a distance of at most this value count as a match.
     */
    private static final int maxDistance = 1;

    DamerauLevenshteinItemFilter(List<ListItem> items, final Fn.VoidUnary<List<ListItem>> callback) {
        super(items, callback);
    }

    @Override
    protected Iterable<TextRange> match(String input, String constraint) {
        if (constraint.length() == 1) {
            if (input.isEmpty()) {
                return Collections.emptyList();
            }

            // Single-character constraint: plain substring search instead of fuzzy matching
            return Option.some(input.toLowerCase().indexOf(constraint))
                    .filter(Predicates.not(i -> {
                        // The not-found index -1 from indexOf drops the match; an empty option
                        // yields no ranges.
                        return i == -1;
                    })).map(i -> Collections.singletonList(new TextRange(i, i + constraint.length())))
                    .getOrElse(Collections.emptyList());
        }
        // When the input is no longer than the constraint, the whole input is compared and, if
        // close enough, all of it is marked.
        if (input.length() <= constraint.length()) {
            return damerauLevenshtein.distance(input, constraint) <= maxDistance
                    ? Collections.singleton(new TextRange(0, input.length()))
                    : Collections.emptyList();
        }
        // Slides a constraint-length window from the left and stops at the first close window;
        // with input "hello" and constraint "hal", "hel" is checked first and, if close enough,
        // gives range 0 to 3.
        for (int i = 0, n = input.length() - constraint.length(); i <= n; i++) {
            final String slice = input.substring(i, i + constraint.length());
            if (damerauLevenshtein.distance(slice, constraint) <= maxDistance) {
                return Collections.singleton(new TextRange(i, i + slice.length()));
            }
        }

        return Collections.emptyList();
    }

}
