/*
 * Collects IndependenceStatement items with a running sum of their parameter counts. It hands the
 * whole batch to a callback when the batch is big enough or when the caller signals the end, then
 * clears the items.
 */
package com.selreto.learning.structure;

import java.util.ArrayList;
import java.util.List;

final class TestBatch
{
    private List<IndependenceStatement> items;

    public final int size()
    {
        return items.size();
    }

    private long parameterCount;

    public final int indexOf(IndependenceStatement item)
    {
        return items.indexOf(item);
    }

    public final void add(IndependenceStatement item)
    {
        items.add(item);
        parameterCount += item.getParameterCount();
    }

    public final IndependenceStatement getItem(int index)
    {
        return items.get(index);
    }

    public final void flush(ResultCallback<TestBatch> callback, boolean finished, long batchRowSize, Double batchGBSize)
    {
        boolean execute;
        // When finished, any non-empty batch is flushed. Otherwise a flush needs batchRowSize
        // items or, if batchGBSize is given, 8 × parameterCount / 2^30 reaching it;
        // parameterCount 134217728 gives exactly 1.0.
        if (finished)
        {
            execute = items.size() > 0;
        }
        else
        {
            boolean isGBSize;
            isGBSize = false;
            double sizeGB;
            double sizeBytes;
            if (batchGBSize != null)
            {
                sizeBytes = 8.0 * parameterCount;
                sizeGB = sizeBytes / 1073741824.0;
                isGBSize = sizeGB >= batchGBSize;
            }
            execute = items.size() >= batchRowSize || isGBSize;
        }
        if (execute)
        {
            callback.accept(this);
            // Cleared only after the callback returns, so the callback sees every pending item.
            items.clear();
            parameterCount = 0;
        }

    }


    TestBatch()
    {
        items = new ArrayList<IndependenceStatement>();
    }
}
