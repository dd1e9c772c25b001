/*
 * Collapses a Table into a three-way contingency table: two chosen variables X and Y against every
 * joint configuration of the remaining variables. The constructor makes a single pass over the
 * table, scaling each cell by weight. It adds the result into per-configuration X-Y counts,
 * per-configuration X and Y totals, overall X and Y totals, and configuration totals. The getters
 * then only read these arrays, so later changes to the source table are not reflected.
 */
package com.selreto.learning.structure;

import com.selreto.Table;
import com.selreto.TableIterator;

final class ConditionalTable implements ContingencyTable
{
    private Table table;

    public final Table getTable()
    {
        return table;
    }

    private int firstVariableIndex;

    public final int getFirstVariableIndex()
    {
        return firstVariableIndex;
    }

    private int secondVariableIndex;

    public final int getSecondVariableIndex()
    {
        return secondVariableIndex;
    }

    private double[][][] jointCounts;

    private double[][] firstJointCounts;
    private double[][] secondJointCounts;

    private double[] firstMarginals;
    private double[] secondMarginals;
    private double[] parentMarginals;
    private int firstStateCount;
    private int secondStateCount;
    private int parentConfigCount;

    public final int getXStates()
    {
        return firstStateCount;
    }

    public final int getYStates()
    {
        return secondStateCount;
    }

    public final int getConfigurations()
    {
        return parentConfigCount;
    }

    /**
     * Arrays are indexed by configuration, then X state, then Y state, even though the parameters
     * come in x, y, config order.
     */
    public final double getCount(int xIndex, int yIndex, int configIndex)
    {
        return jointCounts[configIndex][xIndex][yIndex];
    }

    public final double getXCount(int xIndex, int configIndex)
    {
        return firstJointCounts[configIndex][xIndex];
    }

    public final double getYCount(int yIndex, int configIndex)
    {
        return secondJointCounts[configIndex][yIndex];
    }

    public final double getConfigTotal(int configIndex)
    {
        return parentMarginals[configIndex];
    }

    public ConditionalTable(Table table, int firstVariableIndex, int secondVariableIndex, double weight)
    {
        if (table == null)
        {
            throw new NullPointerException();
        }

        if (firstVariableIndex < 0 || firstVariableIndex >= table.getSortedVariables().size())
        {
            throw new IllegalArgumentException();
        }

        if (secondVariableIndex < 0 || secondVariableIndex >= table.getSortedVariables().size())
        {
            throw new IllegalArgumentException();
        }

        this.table = table;
        this.firstVariableIndex = firstVariableIndex;
        this.secondVariableIndex = secondVariableIndex;

        firstStateCount = table.getSortedVariables().get(this.firstVariableIndex).getVariable().getStates().size();
        secondStateCount = table.getSortedVariables().get(this.secondVariableIndex).getVariable().getStates().size();

        // Starting at 1 means that when the table holds only X and Y there is exactly one
        // configuration, index 0, and every count falls into it.
        parentConfigCount = 1;

        int other[], strides[];
        // other holds the positions of the remaining variables in sorted order. strides gives each
        // its place value in a mixed-radix configuration index, with the first remaining variable
        // varying fastest.
        other = new int[table.getSortedVariables().size() - 2];
        strides = new int[other.length];

        int idx;
        idx = 0;
        for (int i = 0; i < table.getSortedVariables().size(); i++)
        {
            if (i != firstVariableIndex && i != secondVariableIndex)
            {
                int states;
                states = table.getSortedVariables().get(i).getVariable().getStates().size();
                // Example: remaining variables with 2 and 3 states get strides 1 and 2, giving 6
                // configurations. Their states (1, 2) then map to 1·1 + 2·2 = 5.
                strides[idx] = parentConfigCount;
                parentConfigCount *= states;
                other[idx] = i;
                idx++;
            }
        }

        jointCounts = new double[parentConfigCount][][];
        parentMarginals = new double[parentConfigCount];
        firstMarginals = new double[firstStateCount];
        secondMarginals = new double[secondStateCount];
        firstJointCounts = new double[parentConfigCount][];
        secondJointCounts = new double[parentConfigCount][];
        for (int j = 0; j < parentConfigCount; j++)
        {
            jointCounts[j] = new double[firstStateCount][];
            firstJointCounts[j] = new double[firstStateCount];
            secondJointCounts[j] = new double[secondStateCount];
            for (int k = 0; k < firstStateCount; k++)
            {
                jointCounts[j][k] = new double[secondStateCount];
            }
        }


        TableIterator iterator;
        // The iterator walks the table in getSortedVariables order, so states[i] lines up with
        // variable index i. The states buffer is reused and refilled on every step.
        iterator = new TableIterator(table, table.getSortedVariables());
        int[] states;
        states = new int[table.getSortedVariables().size()];
        for (int l = 0; l < table.size(); l++)
        {
            iterator.getStates(states);
            int firstVariableStateIndex;
            firstVariableStateIndex = states[this.firstVariableIndex];
            int secondVariableStateIndex;
            secondVariableStateIndex = states[this.secondVariableIndex];
            int configIndex;
            configIndex = 0;
            for (int m = 0; m < other.length; m++)
            {
                configIndex += states[other[m]] * strides[m];
            }

            double count;
            // The same weighted count goes into all six accumulators. So each configuration total
            // equals the sum of its X-Y counts, and also the sum of its X counts.
            count = weight * iterator.getValue();
            parentMarginals[configIndex] += count;
            firstMarginals[firstVariableStateIndex] += count;
            secondMarginals[secondVariableStateIndex] += count;
            firstJointCounts[configIndex][firstVariableStateIndex] += count;
            secondJointCounts[configIndex][secondVariableStateIndex] += count;
            jointCounts[configIndex][firstVariableStateIndex][secondVariableStateIndex] += count;
            // Must come after reading the value and states, or each cell would be attributed to
            // the next one's states.
            iterator.increment();
        }
    }


}
