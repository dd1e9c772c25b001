/*
 * Wraps a Variable with an optional time that must be zero or negative, and is required when the
 * node is temporal. Also holds a static Kruskal-style spanning tree builder. It scores every index
 * pair, sorts the edges by weight, then merges component sets and reports to the callback each
 * edge that joins two separate components.
 */
package com.selreto.learning.structure;

import com.selreto.TemporalType;
import com.selreto.Variable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class TimedVariable
{

    public static void spanningTreeEdges(final int dimensionCount, final int sortOrder, final ResultCombiner<Integer, Integer, Double> combiner, final ResultCallback<WeightedEdge> callback)
    {
        // Only pairs with u < v are scored, so each unordered pair is asked once. A null combiner
        // result leaves that pair out entirely.
        List<WeightedEdge> edges = new ArrayList<WeightedEdge>();
        for (int u = 0; u < dimensionCount; u++)
        {
            for (int v = u + 1; v < dimensionCount; v++)
            {
                Double weight;
                weight = combiner.combine(u, v);
                if (weight != null)
                {
                    edges.add(new WeightedEdge(u, v, weight));
                }
            }
        }

        Comparator comparator;
        comparator = new Comparator()
        {
            public final int compare(Object a, Object b)
            {
                int result;
                WeightedEdge firstEdge;
                firstEdge = (WeightedEdge)a;
                WeightedEdge secondEdge;
                secondEdge = (WeightedEdge)b;
                // sortOrder 1 sorts by descending weight, giving a maximum spanning tree, and 2
                // sorts ascending for a minimum one. Any other value throws IllegalStateException
                // once the sort compares two edges.
                switch (order)
                {
                    case 1:
                        result = -Double.valueOf(firstEdge.getWeight()).compareTo(secondEdge.getWeight());
                        break;
                    case 2:
                        result = Double.valueOf(firstEdge.getWeight()).compareTo(secondEdge.getWeight());
                        break;
                    default:
                        throw new IllegalStateException();
                }
                return result;
            }
            private int order;

            {
                order = sortOrder;
            }
        };
        Collections.sort(edges, comparator);
        Map<Integer, HashSet<Integer>> map;
        map = new HashMap<Integer, HashSet<Integer>>();
        // Every index starts in its own singleton component, and all members of a component map to
        // the same set instance.
        for (int i = 0; i < dimensionCount; i++)
        {
            HashSet<Integer> set;
            set = new HashSet<Integer>();
            set.add(i);
            map.put(i, set);
        }


        for (WeightedEdge edge : edges)
        {
            final int x;
            x = edge.getU();
            final int y;
            y = edge.getV();
            HashSet<Integer> xSet;
            xSet = map.get(x);
            HashSet<Integer> ySet;
            ySet = map.get(y);
            // Equal sets mean both ends already share a component, so taking this edge would close
            // a cycle. For weights (0,2)=0.9, (1,2)=0.7, (0,1)=0.5 and order 1, the first two are
            // accepted and (0,1) is skipped.
            if (xSet == null ? ySet == null : xSet.equals(ySet))
            {
                continue;
            }
            // Merge Y's component into X's, then repoint each former Y member. For example, {0,1}
            // and {2} joined by (1,2) leave 0, 1 and 2 all mapped to {0,1,2}.
            xSet.addAll(ySet);
            for (int component : ySet)
            {
                map.put(component, xSet);
            }
            callback.accept(edge);
            if (map.size() == 1)
            {
                break;
            }
        }
    }

    private Variable variable;

    public Variable getVariable()
    {
        return variable;
    }

    private Integer time;

    public Integer getTime()
    {
        return time;
    }


    TimedVariable(Variable variable, Integer time)
    {
        if (variable == null)
        {
            throw new NullPointerException("variable");
        }

        if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL && time == null)
        {
            throw new IllegalStateException("A temporal variable must have an associated time");
        }

        // Only zero or negative times pass: 0 and -2 are accepted, 1 throws.
        if (time != null && time > 0)
        {
            throw new IllegalArgumentException("Time cannot be positive");
        }

        this.variable = variable;
        this.time = time;
    }

    TimedVariable(Variable variable)
            throws IllegalStateException, IllegalArgumentException
    {
        // Passes a null time, so this constructor throws for a temporal variable.
        this(variable, null);
    }

}
