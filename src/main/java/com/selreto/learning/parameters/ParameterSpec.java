/*
 * Bundles a query distribution holder, an index set and an evidence kind, none of which can be
 * changed after construction. The query must not be null, or a NullPointerException is thrown.
 * Indexes and kind may be null.
 */
package com.selreto.learning.parameters;

/**
 * Defines a parameter specification.
 */
final class ParameterSpec
{
    private QueryDistributionHolder query;
    private EvidenceKind kind;
    private IndexSet indexes;

    public ParameterSpec(QueryDistributionHolder query, IndexSet indexes, EvidenceKind kind)
    {
        if (query == null) throw new NullPointerException();
        this.query = query;
        this.indexes = indexes;
        this.kind = kind;
    }

    public final EvidenceKind getKind()
    {
        return kind;
    }

    public final QueryDistributionHolder getQuery()
    {
        return query;
    }


    public final IndexSet getIndexes()
    {
        return indexes;
    }

}
