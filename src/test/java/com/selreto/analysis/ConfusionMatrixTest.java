package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.data.DataTableDataReaderCommand;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ConfusionMatrixTest {

    /** Weighted rows (A, A, 1), (A, B, 2), (B, B, 1) and one with no actual value. */
    static DataTableDataReaderCommand cases() {
        return LiftChartTest.cases("A", "A", 1.0, "A", "B", 2.0, "B", "B", 1.0, null, "A", 5.0);
    }

    @Test
    void weightedMatrix() {
        ConfusionMatrix matrix = ConfusionMatrix.create(cases(), "Actual", "Predicted", "W");
        // correct weight 1 + 1 of 4 (the row with no actual value is skipped)
        assertEquals(4, matrix.getTotalCount(), 1e-12);
        assertEquals(0.5, matrix.getAccuracy(), 1e-12);
        assertEquals(Arrays.asList("A", "B"), matrix.getSortedUniqueValues());
        // cell (A, B): weight 2 of 4; row A sums to 3, column B sums to 3
        ConfusionMatrixCell cell = matrix.getCell("A", "B");
        assertEquals(2, cell.size(), 1e-12);
        assertEquals(0.5, cell.getProbability(), 1e-12);
        assertEquals(2.0 / 3, cell.getProbabilityGivenActual(), 1e-12);
        assertEquals(2.0 / 3, cell.getProbabilityGivenPredicted(), 1e-12);
    }

    @Test
    void unweightedUnseenCellsAndMissingColumns() {
        ConfusionMatrix matrix = ConfusionMatrix.create(cases(), "Actual", "Predicted", null);
        // each row weighs 1: 2 correct of 3
        assertEquals(2.0 / 3, matrix.getAccuracy(), 1e-12);
        // (B, A) never seen: row B known so given actual 0, column A holds only actual A so given predicted 0
        ConfusionMatrixCell unseen = matrix.getCell("B", "A");
        assertEquals(0, unseen.size(), 1e-12);
        assertEquals(0.0, unseen.getProbabilityGivenActual(), 1e-12);
        assertEquals(0.0, unseen.getProbabilityGivenPredicted(), 1e-12);
        assertNull(matrix.getCell("C", "C").getProbabilityGivenActual());
        assertThrows(IllegalArgumentException.class, () -> ConfusionMatrix.create(cases(), "Nope", "Predicted", null));
        assertThrows(IllegalArgumentException.class, () -> ConfusionMatrix.create(cases(), "", "Predicted", null));
    }
}
