/*
 * Choices for comparing a query distribution with another one; QueryDistribution starts at NONE.
 */
package com.selreto.inference;

/**
 Describes how the query should be compared, if at all.
*/
public enum QueryComparison
{
    NONE,
    DIFFERENCE,
    LIFT
}
