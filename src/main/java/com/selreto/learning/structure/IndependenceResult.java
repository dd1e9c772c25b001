/*
 * Pairs an IndependenceStatement with optional lower and upper bounds. A missing lower bound
 * counts as meeting any threshold and sorts ahead of all known bounds.
 */
package com.selreto.learning.structure;

class IndependenceResult implements Comparable
{

    private IndependenceStatement candidate;

    public final IndependenceStatement getCandidate()
    {
        return candidate;
    }

    private Double lowerBound;

    public final Double getLowerBound()
    {
        return lowerBound;
    }

    private Double upperBound;

    public final Double getUpperBound()
    {
        return upperBound;
    }

    public final boolean isLowerAtLeast(double threshold)
    {
        // With no lower bound this returns true, so isLowerAtLeast(5.0) holds for such a result.
        if (lowerBound != null)
        {
            return IndependenceResult.isGreaterOrEqual(lowerBound.doubleValue(), threshold);
        }
        else
        {
            return true;
        }
    }

    public static boolean isGreaterOrEqual(double a, double b)
    {
        return a >= b;
    }

    public IndependenceResult(IndependenceStatement candidate, Double lowerBound, Double upperBound)
    {
        this.candidate = candidate;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    public String toString()
    {
        return (candidate == null ? "(null)" : candidate.toString() + ", " + lowerBound);
    }

    public int compareTo(Object o)
    {
        IndependenceResult a, b;
        a = this;
        b = (IndependenceResult) o;
        if (a.lowerBound != null && b.lowerBound != null)
        {
            // Known bounds sort in descending order, and a null bound ranks above all of them. So
            // bounds {0.2, null, 0.9} sort as null, 0.9, 0.2, and two nulls tie.
            return -Double.compare(a.lowerBound, b.lowerBound);
        }
        if (a.lowerBound == null && b.lowerBound == null)
        {
            return 0;
        }
        else if (a.lowerBound != null)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }
}
