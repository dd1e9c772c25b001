/*
 * Checks the equal-interval and equal-frequency discretizers on lists, weighted lists and table
 * columns with nulls and weights. It also checks that a weighted value list can be read back as
 * evidence with its weights. The weighted helper builds the WeightedValue inputs used by both the
 * equal-frequency and the reader tests.
 */
package com.selreto.data.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DefaultDataReaderTest;
import com.selreto.data.DefaultEvidenceReader;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class DiscretizeTest {

    /**
     * A null value stands for a missing cell; its weight is kept.
     */
    static WeightedValue weighted(Double value, double weight) {
        WeightedValue v = new WeightedValue();
        v.setValue(value);
        v.setWeight(weight);
        return v;
    }

    @Test
    void equalIntervalsSplitTheRangeIntoEqualWidths() {
        // X is null in row 3 and Y is null in row 2. Row 4 has weight 0, and the non-null Y cells
        // all hold 5, so Y is constant.
        DataTable table = DefaultDataReaderTest.table(new String[] {"X", "Y", "W"},
                new Object[] {0.0, 5, 1.0}, new Object[] {10.0, null, 2.0}, new Object[] {null, 5, 1.0}, new Object[] {3.0, 5, 0.0});
        DiscretizationColumn x = new DiscretizationColumn("X");
        DiscretizationColumn y = new DiscretizationColumn("Y");
        x.getOptions().setInfiniteExtremes(false);
        // W is named as the weight column, and neither column sets a bin count; the default of
        // four bins shows in the results.
        List<DiscretizationInfo> info = new EqualIntervals().discretize(new DataTableDataReaderCommand(table),
                Arrays.asList(x, y), new DiscretizationAlgoOptions("W"));
        // X spans [0, 10] (null skipped): 4 bins of width 2.5, closed at the ends
        assertEquals("[[0.00,2.50), [2.50,5.00), [5.00,7.50), [7.50,10.0]]", info.get(0).getIntervals().toString());
        // Y is constant: a single interval
        assertEquals("[[-Inf,+Inf]]", info.get(1).getIntervals().toString());
        // 0..10 in 4 bins of width 2.5, open at the ends
        assertEquals("[[-Inf,2.50), [2.50,5.00), [5.00,7.50), [7.50,+Inf]]",
                new EqualIntervals().discretize(Arrays.asList(0.0, 1.0, 10.0, 7.0), new DiscretizationOptions(), "X").toString());
    }

    @Test
    void equalFrequenciesSplitTheWeightEqually() {
        // Default options give four bins, as the first result shows.
        DiscretizationOptions options = new DiscretizationOptions();
        // 1..8 in 4 bins of 2 values each: cuts halfway between 2|3, 4|5, 6|7
        assertEquals("[[-Inf,2.50), [2.50,4.50), [4.50,6.50), [6.50,+Inf]]",
                new EqualFrequencies().discretize(Arrays.asList(8.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0), options, "X").toString());
        options.setSuggestedBinCount(2);
        // 1, 1, 1 | 2, 5, 9: three values each side of 1.5, whatever the spread
        assertEquals("[[-Inf,1.50), [1.50,+Inf]]",
                new EqualFrequencies().discretize(Arrays.asList(1.0, 9.0, 1.0, 2.0, 1.0, 5.0), options, "X").toString());
        // weights 3 | 1, 1, 1 (a missing value is ignored): half the weight each side of 1.5
        List<WeightedValue> values = Arrays.asList(weighted(4.0, 1), weighted(1.0, 3), weighted(null, 5),
                weighted(2.0, 1), weighted(3.0, 1));
        // Weights total 6: value 1 carries 3 and values 2, 3 and 4 carry 1 each, so the
        // half-weight point of 3 falls between 1 and 2, at 1.5.
        assertEquals("[[-Inf,1.50), [1.50,+Inf]]", new EqualFrequencies().discretizeWeighted(values, options, "X").toString());
    }

    @Test
    void equalFrequenciesCountsAValueOnASplitBinsMaximumOnce() {
        // 0, 0.1, ..., 0.9, 1, 1 | 90, 91, ..., 100: the first of 100 bins of width 1 is split, and the 1s
        // belong to the next bin only; 12 values below the cut halfway between 1 and 90, 11 above
        List<Double> values = new ArrayList<>();
        // Eleven values from 0 to 1 in steps of 0.1; together with the extra 1.0 this gives twelve
        // low values.
        for (int i = 0; i <= 10; i++) {
            values.add(i / 10.0);
        }
        values.add(1.0);
        // Eleven high values, 90 to 100.
        for (int i = 90; i <= 100; i++) {
            values.add((double) i);
        }
        DiscretizationOptions options = new DiscretizationOptions();
        options.setSuggestedBinCount(2);
        // The cut at 45.5 is halfway between 1 and 90, the gap between the two groups.
        assertEquals("[[-Inf,45.5), [45.5,+Inf]]", new EqualFrequencies().discretize(values, options, "X").toString());
    }

    @Test
    void weightedValuesWithMissingCellsReadAsEvidence() {
        // the reader Clustering learns from: a null value leaves the case without evidence
        Network network = new Network("x");
        network.getNodes().add(new Node("X", VariableValueType.CONTINUOUS));
        Variable x = network.getVariables().get("X");
        // WeightedDataCommand turns the weighted values into rows with an X column and a W column.
        // ReaderOptions gets no case column, so each row is its own case.
        DefaultEvidenceReader reader = new DefaultEvidenceReader(
                new WeightedDataCommand(Arrays.asList(weighted(1.5, 2), weighted(null, 3)), "X", "W").executeReader(),
                Arrays.asList(new VariableReference(x, ColumnValueType.VALUE, "X")), new ReaderOptions(null, "W"));
        Evidence e = new DefaultEvidence(network);
        assertTrue(reader.read(e, new DefaultReadOptions()));
        assertEquals(Arrays.asList(1.5, 2.0), Arrays.asList(e.get(x), e.getWeight()));
        assertTrue(reader.read(e, new DefaultReadOptions()));
        // The null value enters no evidence for X, but the case still carries its weight of 3.
        assertNull(e.get(x));
        assertEquals(3.0, e.getWeight());
        assertFalse(reader.read(e, new DefaultReadOptions()));
    }
}
