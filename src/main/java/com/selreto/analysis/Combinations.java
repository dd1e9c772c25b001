/*
 * Enumerates every combination of state indexes for a set of discrete variables and calls an
 * action once per combination. The list overload reads each variable's state count and delegates
 * to the counts overload. That overload counts like an odometer over a single Integer array, with
 * the last position changing fastest.
 */
package com.selreto.analysis;

import com.selreto.Variable;

import java.util.List;

/**
 * Helper class for enumerating combinations
 */
public final class Combinations {

    private Combinations() {
    }

    /**
     * Enumerate all possible combinations of discrete variables.
     * @param variables A list of discrete variables.
     * @param combinationAction The action to call when a combination is obtained.
     * @param options Combination options.
     */
    public static void enumerate(List<Variable> variables, CombinationAction combinationAction, CombinationOptions options) {
        if (variables == null)
            throw new NullPointerException("variables");

        // Each entry is that variable's number of states; the null checks on the action and
        // options happen in the delegate.
        int[] numbers = new int[variables.size()];
        for(int i = 0; i < numbers.length; i++) {
            numbers[i] = variables.get(i).getStates().size();
        }

        enumerate(numbers, combinationAction, options);
    }

    /**
     * Enumerate all possible combinations of discrete variables.
     * @param counts For example, counts [2, 3, 4] represent 3 discrete variables with 2, 3 and 4 states respectively.
     * @param combinationAction The action to call when a combination is obtained.
     * @param options Combination options.
     */
    public static void enumerate(int[] counts, CombinationAction combinationAction, CombinationOptions options) {
        if (counts == null)
            throw new NullPointerException("counts");
        if (combinationAction == null)
            throw new NullPointerException("combinationAction");
        if (options == null)
            throw new NullPointerException("options");

        if (counts.length == 0)
            throw new IllegalArgumentException("Zero variables were specified.");

        // The same array is changed in place and passed to every execute call, so an action that
        // keeps a combination must copy it.
        Integer[] combination = new Integer[counts.length];

        boolean skipExecute = false;

        // Without missing values the count starts at all zeros; with them it starts at all null,
        // which is the Integer array default.
        if (!options.getEnumerateMissing()) {
            for (int i = 0; i < combination.length; i++) {
                combination[i] = 0;
            }
        }

        else {
            // the combination with all values missing is only enumerated when requested
            skipExecute = !options.getEnumerateAllMissing();
        }

        // keep adding 1 to current number, until we can't add anymore
        // e.g. 002, 003, 004, 010, 011, etc

        while(true) {
            // For counts [2, 3] without missing values, the action sees 00, 01, 02, 10, 11 and 12.
            if (!skipExecute)
                combinationAction.execute(combination);

            skipExecute = false;

            boolean finished = false;

            // Steps the rightmost position and carries to the left. With missing values, each
            // position runs null, 0, up to count-1, then rolls back to null. For counts [2, 2]
            // this gives null-0, null-1, 0-null, 0-0, 0-1, 1-null, 1-0 and 1-1 after the skipped
            // all-null start.
            for(int c = combination.length - 1; c >= 0; c--)
            {
                Integer value = combination[c];

                if (options.getEnumerateMissing()) {
                    // A null position never carries; it steps to 0 and the walk stops there.
                    if (value == null) {
                        // a missing value is followed by 0
                        combination[c] = 0;
                        break;
                    }
                }

                if (value != counts[c] - 1) {
                    combination[c] = value + 1;
                    break;
                }
                else if (c == 0) {
                    // When position 0 is at its last value and every lower position has rolled
                    // over, every combination has been produced.
                    finished = true;
                    break;
                }
                else {
                    if (options.getEnumerateMissing()) {
                        // The rolled-over position restarts at null rather than 0, so the missing
                        // value is repeated under each new prefix.
                        combination[c] = null;
                    }
                    else {
                        combination[c] = 0;
                    }
                }
            }

            if (finished)
                break;
        }
    }
}
