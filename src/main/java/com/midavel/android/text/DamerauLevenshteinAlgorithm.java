package com.midavel.android.text;

/**
 * Edit distance between two strings with deletion, insertion, replacement and the swap of two
 * adjacent characters, each with its own cost (the optimal string alignment form: no substring
 * is edited twice).
 */
public class DamerauLevenshteinAlgorithm {

    private final int deleteCost;
    private final int insertCost;
    private final int replaceCost;
    private final int swapCost;

    public DamerauLevenshteinAlgorithm(int deleteCost, int insertCost, int replaceCost, int swapCost) {
        this.deleteCost = deleteCost;
        this.insertCost = insertCost;
        this.replaceCost = replaceCost;
        this.swapCost = swapCost;
    }

    /**
     * The least cost of turning source into target.
     */
    public int distance(String source, String target) {
        // (n+1)×(m+1) ints are allocated. If one string is empty, the result is the other's length
        // times the insert or delete cost.
        final int n = source.length();
        final int m = target.length();
        final int[][] d = new int[n + 1][m + 1];
        for (int i = 0; i <= n; i++) {
            // Turning the first i source characters into nothing costs i deletions.
            d[i][0] = i * deleteCost;
        }
        for (int j = 0; j <= m; j++) {
            d[0][j] = j * insertCost;
        }
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                final boolean same = source.charAt(i - 1) == target.charAt(j - 1);
                int cost = Math.min(d[i - 1][j] + deleteCost, d[i][j - 1] + insertCost);
                // Equal characters carry the diagonal over at no cost.
                cost = Math.min(cost, d[i - 1][j - 1] + (same ? 0 : replaceCost));
                // Swap of two adjacent characters. With all costs 1, "ab" to "ba" gives 1, where
                // two replacements would give 2.
                if (i > 1 && j > 1
                        && source.charAt(i - 1) == target.charAt(j - 2)
                        && source.charAt(i - 2) == target.charAt(j - 1)) {
                    // Both swapped characters are consumed together, so neither is edited again.
                    cost = Math.min(cost, d[i - 2][j - 2] + swapCost);
                }
                d[i][j] = cost;
            }
        }
        return d[n][m];
    }
}
