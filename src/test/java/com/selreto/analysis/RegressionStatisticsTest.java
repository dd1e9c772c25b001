package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

public class RegressionStatisticsTest {

    /** Actual 1, 2, 3 against predicted 1, 2, 4 (a case with no actual value is skipped). */
    @Test
    public void errorsAndRSquared() {
        RegressionStatistics s = RegressionStatistics.create(LiftChartTest.cases(1.0, 1.0, 1.0, 2.0, 2.0, 1.0, 3.0, 4.0, 1.0, null, 9.0, 1.0), "Actual", "Predicted");

        // residuals 0, 0, 1: MAE = MSE = 1/3, SSE = 1; mean 2, base 1 + 0 + 1 = 2, R^2 = 1 - 1/2
        assertEquals(1.0 / 3, s.getMeanAbsoluteError(), 1e-12);
        assertEquals(1.0 / 3, s.getMeanSquaredError(), 1e-12);
        assertEquals(Math.sqrt(1.0 / 3), s.getRMSE(), 1e-12);
        assertEquals(1.0, s.getSumSquaredError(), 1e-12);
        assertEquals(0.5, s.getRSquared(), 1e-12);
        assertEquals(2.0, s.getMeanActual(), 1e-12);
        assertEquals(2.0 / 3, s.getVarianceActual(), 1e-12);
        assertEquals(3.0, s.getSupport(), 1e-12);
    }

    /** Rules: case weights (zero drops a case), a perfect fit, and refusal of a missing prediction. */
    @Test
    public void weightsPerfectFitAndRefusals() {
        // (1, 1) weight 1, (3, 4) weight 2: MAE 2/3, SSE 2; mean 7/3, base 16/9 + 2 * 4/9 = 8/3, R^2 = 1 - 2 / (8/3)
        RegressionStatistics s = RegressionStatistics.create(LiftChartTest.cases(1.0, 1.0, 1.0, 3.0, 4.0, 2.0, 5.0, 0.0, 0.0), "Actual", "Predicted", "W");
        assertEquals(2.0 / 3, s.getMeanAbsoluteError(), 1e-12);
        assertEquals(2.0, s.getSumSquaredError(), 1e-12);
        assertEquals(7.0 / 3, s.getMeanActual(), 1e-12);
        assertEquals(8.0 / 9, s.getVarianceActual(), 1e-12);
        assertEquals(0.25, s.getRSquared(), 1e-12);
        assertEquals(3.0, s.getSupport(), 1e-12);
        assertEquals(1.0, RegressionStatistics.create(LiftChartTest.cases(2.0, 2.0, 1.0, 2.0, 2.0, 1.0), "Actual", "Predicted").getRSquared(), 0.0);
        assertThrows(IllegalStateException.class, () -> RegressionStatistics.create(LiftChartTest.cases(1.0, 1.0, 1.0, 2.0, null, 1.0), "Actual", "Predicted"));
    }
}
