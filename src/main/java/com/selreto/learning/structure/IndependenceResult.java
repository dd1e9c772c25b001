/*
 * Pairs an IndependenceStatement with the p-value of its test (lowerBound) and, optionally, the
 * mutual information between X and Y given the conditioning (upperBound). A missing p-value counts
 * as meeting any threshold (independent) and sorts ahead of all known p-values.
 */
package com.selreto.learning.structure;

class IndependenceResult implements Comparable
{

    private IndependenceStatement candidate;

    public final IndependenceStatement getStatement()
    {
        return candidate;
    }

    private Double lowerBound;

    public final Double getPValue()
    {
        return lowerBound;
    }

    private Double upperBound;

    public final Double getMutualInformation()
    {
        return upperBound;
    }

    public final boolean isSignificant(double threshold)
    {
        // With no lower bound this returns true, so isSignificant(5.0) holds for such a result.
        if (lowerBound != null)
        {
            return IndependenceResult.isSignificant(lowerBound.doubleValue(), threshold);
        }
        else
        {
            return true;
        }
    }

    public static boolean isSignificant(double a, double b)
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
