package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DefaultDataReaderTest;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

public class LiftChartTest {

    /** Cases (Actual, Predicted, W), three values a case; the column types follow the values. */
    static DataTableDataReaderCommand cases(Object... actualPredictedWeight) {
        Object[][] rows = new Object[actualPredictedWeight.length / 3][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Arrays.copyOfRange(actualPredictedWeight, 3 * i, 3 * i + 3);
        }
        return new DataTableDataReaderCommand(DefaultDataReaderTest.table(new String[] {"Actual", "Predicted", "W"}, rows));
    }

    /** Counts in opened[0] the readers the command opens, and in closed[0] those closed. */
    static DataReaderCommand counting(DataReaderCommand command, int[] opened, int[] closed) {
        return () -> {
            DataReader reader = command.executeReader();
            opened[0]++;
            return (DataReader) Proxy.newProxyInstance(DataReader.class.getClassLoader(), new Class<?>[] {DataReader.class}, (proxy, method, args) -> {
                if (method.getName().equals("close")) {
                    closed[0]++;
                }
                try {
                    return method.invoke(reader, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        };
    }

    /** Cases ranked yes, no, yes, no by predicted probability. */
    @Test
    public void liftChartOfRankedCases() {
        LiftChart chart = LiftChart.create("Actual", "Predicted", null, "yes",
            cases("no", 0.7, 1.0, "yes", 0.9, 1.0, "no", 0.2, 1.0, "yes", 0.4, 1.0, "no", null, 1.0));

        // points (0,0) (1/4,1/2) (1/2,1/2) (3/4,1) (1,1): area 0.625; ideal (0,0) (1/2,1) (1,1): 0.75; random 0.5
        assertEquals(0.5, chart.getIdeal(), 1e-12);
        assertEquals(5, chart.getPoints().size());
        assertEquals(0.25, chart.getPoints().get(1).getX(), 1e-12);
        assertEquals(0.5, chart.getPoints().get(2).getY(), 1e-12);
        assertEquals((0.625 - 0.5) / (0.75 - 0.5), chart.getScore(), 1e-12);
    }

    /** Rules: case weights count as cases, a perfect ranking scores 1, a missing column is refused, and readers are closed. */
    @Test
    public void weightsPerfectRankingAndRefusals() {
        // weights 3, 1 on the two "yes" cases at the top: ideal = 4 / 6; the ranking is perfect, so score 1
        LiftChart chart = LiftChart.create("Actual", "Predicted", "W", "yes",
            cases("yes", 0.9, 3.0, "yes", 0.8, 1.0, "no", 0.3, 1.0, "no", 0.1, 1.0));
        assertEquals(4.0 / 6.0, chart.getIdeal(), 1e-12);
        assertEquals(0.5, chart.getPoints().get(1).getX(), 1e-12);
        assertEquals(1.0, chart.getScore(), 1e-12);
        assertThrows(IllegalArgumentException.class, () -> LiftChart.create("Actual", "Q", null, "yes", cases("yes", 0.9, 1.0)));
        assertThrows(IllegalArgumentException.class, () -> LiftChart.create("", "Predicted", null, "yes", cases("yes", 0.9, 1.0)));

        // every reader opened is closed, also when a column is missing
        int[] opened = {0};
        int[] closed = {0};
        LiftChart.create("Actual", "Predicted", "W", "yes", counting(cases("yes", 0.9, 3.0, "no", 0.3, 1.0), opened, closed));
        assertThrows(IllegalArgumentException.class, () -> LiftChart.create("Actual", "Q", null, "yes", counting(cases("yes", 0.9, 1.0), opened, closed)));
        assertEquals(opened[0], closed[0]);
    }

    /** Weights 0.1, 0.2, 0.3 sum to 0.6000000000000001 in row order but to 0.6 from the top bin down; the chart still ends at (1, 1). */
    @Test
    public void fractionalWeightsEndAtOneOne() {
        LiftChart chart = LiftChart.create("Actual", "Predicted", "W", "yes",
            cases("no", 0.2, 0.1, "yes", 0.5, 0.2, "yes", 0.8, 0.3));
        LiftChartPoint last = chart.getPoints().get(chart.getPoints().size() - 1);
        assertEquals(1.0, last.getX(), 0);
        assertEquals(1.0, last.getY(), 0);
        assertEquals(0.5 / 0.6, chart.getIdeal(), 1e-12);
    }
}
