/*
 * A conditional independence question: is X independent of Y given the conditioning variables?
 * Each variable carries its time (null for a contemporal one). The conditioning list is a copy;
 * a null list means no conditioning.
 */
package com.selreto.learning.structure;

import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class IndependenceStatement {

    private final TimedVariable x;
    private final TimedVariable y;
    private final List<TimedVariable> conditioning;

    public IndependenceStatement(TimedVariable x, TimedVariable y) {
        this(x, y, null);
    }

    public IndependenceStatement(TimedVariable x, TimedVariable y, List<TimedVariable> conditioning) {
        if (x == null) {
            throw new NullPointerException("x");
        }
        if (y == null) {
            throw new NullPointerException("y");
        }
        this.x = x;
        this.y = y;
        this.conditioning = conditioning == null
            ? Collections.<TimedVariable>emptyList()
            : Collections.unmodifiableList(new ArrayList<TimedVariable>(conditioning));
    }

    public TimedVariable getX() {
        return this.x;
    }

    public TimedVariable getY() {
        return this.y;
    }

    public List<TimedVariable> getConditioning() {
        return this.conditioning;
    }

    /**
     * Gets the number of values the joint distribution over X, Y and the conditioning variables
     * holds: one weight, c means and c(c+1)/2 covariances for each joint state of the discrete
     * variables, where c is the number of continuous variables. Used to size test batches.
     */
    public long getParameterCount() {
        long cells = 1;
        long continuous = 0;
        List<TimedVariable> all = new ArrayList<TimedVariable>(this.conditioning.size() + 2);
        all.add(this.x);
        all.add(this.y);
        all.addAll(this.conditioning);
        for (TimedVariable v : all) {
            if (v.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                continuous++;
            } else {
                cells *= v.getVariable().getStates().size();
            }
        }
        return cells * (1 + continuous + continuous * (continuous + 1) / 2);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name(this.x)).append(" _||_ ").append(name(this.y));
        if (this.conditioning.size() > 0) {
            sb.append(" | ");
            for (int i = 0; i < this.conditioning.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(name(this.conditioning.get(i)));
            }
        }
        return sb.toString();
    }

    private static String name(TimedVariable v) {
        return v.getTime() == null ? v.getVariable().getName() : v.getVariable().getName() + "[" + v.getTime() + "]";
    }
}
