/*
 * Validates and stores a link rule between two nodes: a method, a failure mode and, for temporal
 * nodes, a temporal order. The constructor rejects null nodes, function nodes and mismatched
 * temporal settings. For A_TO_B and A_TO_B_IF_CHOICE it also refuses pairs that would give a node
 * with discrete variables a continuous parent. The accessors return the stored values.
 */
package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;

public final class LinkConstraint {

    public LinkConstraint(Node a, Node b, LinkConstraintMethod method, LinkConstraintFailureMode failureMode) {
        this(a, b, null, method, failureMode);
    }
    /**
     * A non-zero order needs both nodes to be temporal, and a null order needs neither node to be
     * temporal. An order of 0 is accepted with any node types.
     */
    public LinkConstraint(Node a, Node b, Integer temporalOrder, LinkConstraintMethod method, LinkConstraintFailureMode failureMode) {
        if(a == null) {
            throw new NullPointerException("a");
        }
        if(b == null) {
            throw new NullPointerException("b");
        }
        if (Combinations.isFunctionNode(a, false) || Combinations.isFunctionNode(b, false)) {
            throw new UnsupportedOperationException("Link constraints do not currently support function nodes.");
        }
        if(temporalOrder != null && temporalOrder != 0) {
            if(a.getTemporalType() != TemporalType.TEMPORAL || b.getTemporalType() != TemporalType.TEMPORAL) {
                throw new IllegalArgumentException("Only temporal nodes can have a temporal order.");
            }
        }
        if(temporalOrder==null) {
            if(a.getTemporalType() == TemporalType.TEMPORAL || b.getTemporalType() == TemporalType.TEMPORAL) {
                throw new IllegalArgumentException("Temporal link constraints must have specify temporal order.");
            }
        }
        nodeA = a;
        nodeB = b;
        this.temporalOrder = temporalOrder;
        this.method = method;
        this.failureMode = failureMode;

        // Only methods that force A to become B's parent are checked. Example: A has one
        // continuous variable and B one discrete variable, so B's size 1 exceeds its continuous
        // count 0 and countA is 1, which throws; swapping the types passes.
        if(method == LinkConstraintMethod.A_TO_B || method == LinkConstraintMethod.A_TO_B_IF_CHOICE) {
           
            int countA = countContinuousVariables(getA());
            int countB = countContinuousVariables(getB());

            boolean discreteChild;

            if (b.getVariables().size() > countB && countA > 0) {
                discreteChild = true;
            }
            else {
                discreteChild = false;
            }

            if (discreteChild) {
                throw new IllegalArgumentException("Link constraint would result in continuous children of discrete variables which is not supported.");
            }

        }

    }

    /**
     * Counts the variables whose value type is CONTINUOUS; a node with none gives 0.
     */
    private static int countContinuousVariables(Node node) {
        int countB = 0;

        for (Variable variable : node.getVariables()) {
            if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                countB++;
            }
        }

        return countB;
    }

    private Node nodeA;
    public final Node getA() {
        return nodeA;
    }

    private Node nodeB;
    public final Node getB() {
        return nodeB;
    }

    private Integer temporalOrder;
    public final Integer getTemporalOrder() {
        return temporalOrder;
    }

    private LinkConstraintMethod method;
    public final LinkConstraintMethod getMethod() {
        return method;
    }

    private LinkConstraintFailureMode failureMode;
    public final LinkConstraintFailureMode getFailureMode() {
        return failureMode;
    }


    

}
