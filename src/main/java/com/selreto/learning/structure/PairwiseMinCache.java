package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Variable;

final class PairwiseMinCache {

    private final PairKeyedMap<Double> values;

    public PairwiseMinCache(Network m) {
        this.values = new PairKeyedMap<>(m.getVariables().size());
    }

    public final void put(IndependenceStatement statement, Double value) {        
        this.values.put(
            statement.getX().getVariable().getIndex(),
            statement.getX().getTime(),
            statement.getY().getVariable().getIndex(),
            statement.getY().getTime(),
            value);
    }


    public final Double minValue(NodeGroup2 x, Integer xt, NodeGroup2 y, Integer yt) {

        Double nullable = null;
        Variable v1;
        Variable v2;

        for (int i = 0; i < x.getVariables().size(); i++) {

            for (int j = 0; j < y.getVariables().size(); j++) {

                Double mi;
                if ((mi = this.values.get((v1 = x.getVariables().get(i)).getIndex(), xt, (v2 = y.getVariables().get(j)).getIndex(), yt)) != null) {
                    if (!(nullable == null)) {
                        nullable = Math.min(nullable, mi);
                    }
                    else {
                        nullable = mi;
                    }
                }
            }
        }

        return nullable;        
    }
}
