/*
 * enumerate records each combination handed to the callback as an Arrays.toString string, which
 * fixes its contents at the moment of the call. The tests check the order and count of
 * combinations, with and without missing (null) values.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class CombinationsTest {

    static List<String> enumerate(int[] counts, boolean missing, boolean allMissing) {
        List<String> seen = new ArrayList<>();
        CombinationOptions options = new CombinationOptions();
        // Missing values add null as an extra choice in every position; the all-missing flag also
        // keeps the combination that is null everywhere.
        options.setEnumerateMissing(missing);
        options.setEnumerateAllMissing(allMissing);
        Combinations.enumerate(counts, combination -> seen.add(Arrays.toString(combination)), options);
        return seen;
    }

    @Test
    void countsTwoByThreeInOdometerOrder() {
        // 2 * 3 = 6 combinations, the last position turning fastest
        assertEquals(Arrays.asList("[0, 0]", "[0, 1]", "[0, 2]", "[1, 0]", "[1, 1]", "[1, 2]"),
                enumerate(new int[] {2, 3}, false, false));
    }

    @Test
    void missingValues() {
        // each position runs null, 0, 1: 3 * 3 = 9 combinations, less the all-null one unless asked for
        List<String> withMissing = enumerate(new int[] {2, 2}, true, false);
        assertEquals(8, withMissing.size());
        // Within each position null comes before 0 and 1, and the last position turns fastest.
        // Dropping [null, null] makes the list start at [null, 0].
        assertEquals(Arrays.asList("[null, 0]", "[null, 1]", "[0, null]"), withMissing.subList(0, 3));
        assertEquals("[1, 1]", withMissing.get(7));
        List<String> allMissing = enumerate(new int[] {2, 2}, true, true);
        assertEquals(9, allMissing.size());
        // With the all-missing flag, [null, null] comes first, since null is first in every
        // position.
        assertEquals("[null, null]", allMissing.get(0));
    }
}
