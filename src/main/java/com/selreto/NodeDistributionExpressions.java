/*
 * Exposes a node's distribution expressions as a map over the sorted lookup that NodeDistributions
 * passes in. Each lookup entry holds one key's expressions per kind. The order 0 PROBABILITY
 * expression with no related node is also cached in defaultExpression. Setting an expression
 * builds and validates the matching distribution first. It then moves ownership of the expression
 * object and stores the built distribution back into NodeDistributions. Time lookups walk the keys
 * in ascending order and take the last key not later than the time.
 */
package com.selreto;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

public final class NodeDistributionExpressions extends AbstractMap<NodeDistributionKey, DistributionExpression> {
    private Node node;
    /**
     * Mirrors the lookup value for order 0, no related node and PROBABILITY. assignExpression
     * keeps it in step, and get and the time-0 search read it directly.
     */
    private DistributionExpression defaultExpression;
    private NodeDistributions distributions;
    /**
     * The same map instance NodeDistributions supplies, sorted by NodeDistributionKey.compareTo.
     */
    private TreeMap<NodeDistributionKey, DistributionTables> lookup;
    private ExpressionMap entryView;

    NodeDistributionExpressions(NodeDistributions distributions, TreeMap<NodeDistributionKey, DistributionTables> lookup) {
        this.distributions = distributions;
        this.node = distributions.getNode();
        this.lookup = lookup;
        this.entryView = new ExpressionMap(this, lookup, NodeDistributionKind.PROBABILITY);
    }

    /**
     * Builds and validates without storing anything, so a bad expression fails exactly as a set
     * would. A null expression passes.
     */
    public final void validateExpression(DistributionExpression expression, NodeDistributionKey key, NodeDistributionKind kind) {
        buildDistribution(expression, key, kind);
    }

    private Distribution buildDistribution(DistributionExpression expression, NodeDistributionKey key, NodeDistributionKind kind)
    {
        if (expression == null)
            return null;

        var tableExpression = (expression instanceof TableExpression)? (TableExpression) expression :null;

        if (tableExpression != null) {
            return computeTable(node, key, kind, tableExpression);
        } else {
            throw new UnsupportedOperationException(new StringBuilder("Distribution expression of type [")
                    .append(expression)
                    .append("] not supported.")
                    .toString());
        }
    }

    /**
     * Goes back through Node.newDistribution, so node checks such as the noisy related-node rule
     * apply before NodeDistributions validates the result.
     */
    private Distribution computeTable(Node node, NodeDistributionKey key, NodeDistributionKind kind, TableExpression expression) {
        Distribution result = node.newDistribution(key, kind, expression);

        distributions.validateDistribution(result, key, kind);

        return result;
    }

    public final DistributionExpressionOrder findForTimeWithOrder(int time)
    {
        return findForTimeWithOrder(time, NodeDistributionKind.PROBABILITY);
    }

    public final DistributionExpression findForTime(int time, NodeDistributionKind kind)
    {
        return findForTimeWithOrder(time, kind).getExpression();
    }

    public final DistributionExpression findForTime(int time)
    {
        return findForTime(time, NodeDistributionKind.PROBABILITY);
    }

    /**
     * Example: with keys of order 0, 2 and 5, time 3 selects order 2 and returns that key's
     * expression of the requested kind, which may be null. Time 0 with PROBABILITY returns the
     * cached default without searching.
     */
    public final DistributionExpressionOrder findForTimeWithOrder(int time, NodeDistributionKind kind)
    {
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            throw new UnsupportedOperationException("This method is not supported for noisy nodes.");
        }

        if (time == 0 && kind == NodeDistributionKind.PROBABILITY)
            return new DistributionExpressionOrder(defaultExpression, 0);

        DistributionExpression result = null;
        int order = 0;

        boolean anyFound = false;

        // Ascending key order lets the loop stop at the first key past the time; the last key
        // visited wins.
        for (var kvp : lookup.entrySet()) {
            int current = kvp.getKey().getOrder();
            if (current > time)
                break;

            result = kvp.getValue().distributionExpressions.get(kind);
            order = current;
            anyFound = true;
        }

        // Reached only when no key has an order at or below the time, including an empty lookup.
        if (anyFound == false)
            throw new IllegalStateException(String.format("Temporal distribution expression could not be determined for time = %d.", time));

        return new DistributionExpressionOrder(result, order);
    }


    /**
     * Pairs an expression with the temporal order of the key it came from.
     */
    public final static class DistributionExpressionOrder {
        private DistributionExpression expression;

        private int temporalOrder;

        DistributionExpressionOrder(DistributionExpression expression, int temporalOrder) {
            this.expression = expression;
            this.temporalOrder = temporalOrder;
        }

        public final DistributionExpression getExpression() {
        return this.expression;
        }

        public final int getTemporalOrder() {
            return this.temporalOrder;
        }
    }

    public final Node getNode() {
        return this.node;
    }

    public final Collection<NodeDistributionKey> getKeys() {
        return lookup.keySet();
    }

    /**
     * Keys iterate in ascending order, so the last one holds the maximum; an empty lookup gives 0.
     */
    public final int getMaxTemporalOrder() {
        int result = 0;
        for (var key : lookup.keySet()) {
            result = key.getOrder();
        }
        return result;
    }


    final void setExpression(NodeDistributionKey key,
                                     NodeDistributionKind kind,
                                     DistributionExpression value,
                                     boolean build)
    {
        assignExpression(key, value, kind, build);
    }

    /**
     * Unknown keys are rejected, and an unchanged value is a no-op. With build set, the
     * distribution is built before the old expression is unbound, so a failing build leaves the
     * previous expression, its owner and the default untouched. The new value is then stored and
     * bound. Finally the distribution is handed to NodeDistributions; it is null when build is
     * false.
     */
    private void assignExpression(NodeDistributionKey key,
                                       DistributionExpression value,
                                       NodeDistributionKind kind,
                                       boolean build)
    {
        int order = key.getOrder();
        Node relatedNode = key.getRelatedNode();

        if (!lookup.containsKey(key)) {
            throw new IllegalArgumentException("Either the order or related node specified in the node distribution expression properties are invalid for the current set of incoming links.");
        }

        var current = get(key, kind);
        if (current == null) {
            // Setting null where no expression exists changes nothing; setting null over an
            // existing one clears it and unbinds the old owner.
            if (value == null) {
                return;
            }
        }
        else {
            if (current.equals(value)) {
                return;
            }
        }

        Distribution distribution = null;
        if (build) {
            distribution = buildDistribution(value, key, kind);
        }

        if (current != null) {
            unbindExpression(current);
        }

        var state = lookup.get(key);
        state.distributionExpressions.put(kind, value);

        if (order == 0 && relatedNode == null && kind == NodeDistributionKind.PROBABILITY) {
            defaultExpression = value;
        }

        bindExpression(value);

        distributions.setDistribution(key, distribution, kind, false);
    }

    /**
     * Makes this node the owner of a table expression; null is skipped.
     */
    private void bindExpression(DistributionExpression expression) {
        if (expression != null) {
            TableExpression tableExpression = (expression instanceof TableExpression)? (TableExpression)expression:null;

            if (tableExpression !=null) {
                tableExpression.setOwner(node);
            }
            else {
                throw new UnsupportedOperationException("Distribution type not supported");
            }
        }
    }

    /**
     * Clears the owner of the replaced expression; it is called only with a non-null current
     * value.
     */
    private static void unbindExpression(DistributionExpression oldExpression) {
        TableExpression tableExpression = (oldExpression instanceof TableExpression)? (TableExpression)oldExpression:null;

        if (tableExpression != null) {
            tableExpression.setOwner(null);
        } else {
            throw new UnsupportedOperationException("Expression type not supported");
        }
    }


     public final DistributionExpression get(int order) {
        return get(new NodeDistributionKey(order,null));
    }

    public final void set(int order, DistributionExpression value) {
        set(new NodeDistributionKey(order,null), value);
    }

     public final DistributionExpression get(NodeDistributionKey key) {
        return get(key, NodeDistributionKind.PROBABILITY);
    }

     public final void set(NodeDistributionKey key, DistributionExpression value) {
        set(key, NodeDistributionKind.PROBABILITY, value);
    }

    public final DistributionExpression get(NodeDistributionKind kind) {
        return get(NodeDistributionKey.getDefault(), kind);
    }

    public final void set(NodeDistributionKind kind, DistributionExpression value) {
        set(NodeDistributionKey.getDefault(), kind, value);
    }

    /**
     * The default key with PROBABILITY reads the cached default and fails for noisy nodes. Other
     * keys need a non-negative order and return null when the key is absent or has no expression
     * of that kind.
     */
    public final DistributionExpression get(NodeDistributionKey key, NodeDistributionKind kind) {
        int targetOrder = key.getOrder();
        Node relatedNode = key.getRelatedNode();
        DistributionExpression value = null;

        if (targetOrder == 0 && relatedNode == null && kind == NodeDistributionKind.PROBABILITY) {
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                throw new UnsupportedOperationException("Getting or setting the full distribution for a noisy node is not supported, except via a query. It may be that the current operation, such as inference, does not support noisy nodes.");
            }
            return defaultExpression;
        } else {

            if (targetOrder < 0)
                throw new IllegalArgumentException("order: Value must be non negative");

            DistributionTables e = lookup.get(key);
            if (e != null) {

                if (e == null)
                    throw new IllegalStateException();

                if(e.distributionExpressions.containsKey(kind)) {
                    value = e.distributionExpressions.get(kind);
                }
                return value;
            }
            return null;

        }
    }

    public final void set(NodeDistributionKey key,NodeDistributionKind kind, DistributionExpression expression) {
        assignExpression(key, expression, kind, true);
    }


    /**
     * Counts keys, not expressions, so a key with no expression still counts.
     */
    public final int size() {
        return this.lookup.size();
    }

    /**
     * Entries come from the ExpressionMap built with the PROBABILITY kind, wrapped so the set
     * cannot be modified.
     */
    public final Set<Entry<NodeDistributionKey, DistributionExpression>> entrySet() {
        return Collections.unmodifiableSet(entryView.entrySet());
    }

}
