/*
 * Checks that Clustering discretizes values by cutting between the components of a fitted mixture,
 * both for a plain list and for columns read from a data table. The second test also shows that a
 * constant column gets one unbounded interval, and that naming the same column twice is refused.
 */
package com.selreto.data.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class ClusteringTest {

    /** Two groups, {-1, 0, 1} and {9, 10, 11}, each twice. */
    static final List<Double> TWO_GROUPS = Arrays.asList(-1.0, 0.0, 1.0, 9.0, 10.0, 11.0, 1.0, 0.0, -1.0, 11.0, 10.0, 9.0);

    @Test
    void clusteringCutsBetweenTheMixtureComponents() {
        DiscretizationOptions options = new DiscretizationOptions();
        options.setSuggestedBinCount(2);
        // components with means 0 and 10, variance 2/3: their 2-sd ranges end at 1.63 and 8.37, and the gap is cut at 5
        assertEquals("[[-Inf,5.00), [5.00,+Inf]]", new Clustering().discretize(TWO_GROUPS, options, "X").toString());
        // With infinite extremes off, the outer bounds become the data's minimum -1 and maximum
        // 11.
        options.setInfiniteExtremes(false);
        assertEquals("[[-1.00,5.00), [5.00,11.0]]", new Clustering().discretize(TWO_GROUPS, options, "X").toString());
    }

    @Test
    void constantAndRepeatedColumns() {
        DataTable table = new DataTable();
        table.getColumns().add("X", Double.class);
        table.getColumns().add("Y", Double.class);
        for (Double x : TWO_GROUPS) {
            // Y holds 3.0 in every row, so it is a constant column.
            table.getRows().add(x, 3.0);
        }
        DiscretizationColumn x = new DiscretizationColumn("X");
        x.getOptions().setSuggestedBinCount(2);
        DiscretizationColumn y = new DiscretizationColumn("Y");
        // Only X asks for two bins; Y keeps default options, which does not matter because a
        // constant column is not learned.
        List<DiscretizationInfo> info = new Clustering().discretize(new DataTableDataReaderCommand(table), Arrays.asList(x, y), new DiscretizationAlgoOptions());
        assertEquals("[[-Inf,5.00), [5.00,+Inf]]", info.get(0).getIntervals().toString());
        // a constant column is one interval, not learned
        assertEquals("[[-Inf,+Inf]]", info.get(1).getIntervals().toString());
        // a column may be named once
        assertThrows(IllegalArgumentException.class, () -> new Clustering().discretize(new DataTableDataReaderCommand(table),
                Arrays.asList(new DiscretizationColumn("X"), new DiscretizationColumn("X")), new DiscretizationAlgoOptions()));
    }
}
