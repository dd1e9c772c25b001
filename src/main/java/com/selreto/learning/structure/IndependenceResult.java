/*
 * Pairs an IndependenceStatement with the p-value of its test and, optionally, the mutual
 * information between X and Y given the conditioning. A missing p-value counts as meeting any
 * threshold (independent) and sorts ahead of all known p-values.
 */
package com.selreto.learning.structure;

class IndependenceResult implements Comparable
{

    private IndependenceStatement statement;

    public final IndependenceStatement getStatement()
    {
        return statement;
    }

    private Double pValue;

    public final Double getPValue()
    {
        return pValue;
    }

    private Double mutualInformation;

    public final Double getMutualInformation()
    {
        return mutualInformation;
    }

    public final boolean isIndependent(double threshold)
    {
        // With no p-value this returns true, so isIndependent(5.0) holds for such a result.
        if (pValue != null)
        {
            return IndependenceResult.isIndependent(pValue.doubleValue(), threshold);
        }
        else
        {
            return true;
        }
    }

    public static boolean isIndependent(double pValue, double threshold)
    {
        return pValue >= threshold;
    }

    public IndependenceResult(IndependenceStatement statement, Double pValue, Double mutualInformation)
    {
        this.statement = statement;
        this.pValue = pValue;
        this.mutualInformation = mutualInformation;
    }

    public String toString()
    {
        return (statement == null ? "(null)" : statement.toString() + ", " + pValue);
    }

    public int compareTo(Object o)
    {
        IndependenceResult a, b;
        a = this;
        b = (IndependenceResult) o;
        if (a.pValue != null && b.pValue != null)
        {
            // Known p-values sort in descending order, and a null p-value ranks above all of them.
            // So p-values {0.2, null, 0.9} sort as null, 0.9, 0.2, and two nulls tie.
            return -Double.compare(a.pValue, b.pValue);
        }
        if (a.pValue == null && b.pValue == null)
        {
            return 0;
        }
        else if (a.pValue != null)
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }
}
