/*
 * Tests DefaultDataReader and DefaultEvidenceReader as they walk a case table together with child
 * tables keyed by case id. The temporal test shows each case's rows filling successive time slices
 * of a variable, either automatically or one readTemporal call at a time. The nested test reads
 * child rows by index after each case. The last test covers ordering rules: case ids and times
 * must strictly ascend, and a time index cannot be negative. The shared table builder is also used
 * by other tests.
 */
package com.selreto.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

public class DefaultDataReaderTest {

    /** A table with the given rows; each column takes the class of its first non-null value (Object when none). */
    public static DataTable table(String[] names, Object[]... rows) {
        // All columns are added before any row, since a table freezes its columns once it has
        // rows.
        DataTable table = new DataTable();
        for (int i = 0; i < names.length; i++) {
            Object sample = null;
            // Stops scanning a column at its first non-null cell; a column with only nulls falls
            // back to Object.
            for (int r = 0; r < rows.length && sample == null; r++) {
                sample = rows[r][i];
            }
            table.getColumns().add(names[i], sample == null ? Object.class : sample.getClass());
        }
        for (Object[] row : rows) {
            // Each row must hold one item per column, or the table rejects it.
            table.getRows().add(row);
        }
        return table;
    }

    @Test
    void temporalRowsFillTheTimesOfTheirCase() {
        Network network = EvidenceReaderTest.network();
        Variable color = network.getVariables().get("Color");
        Variable temp = network.getVariables().get("Temp");
        DataTable cases = table(new String[] {"Id", "Color"}, new Object[] {1, "Red"}, new Object[] {2, "Blue"}, new Object[] {3, "Green"});
        // times are values (10, 20): the rows of a case are numbered 0, 1, ...; case 2 has none
        DataTable temporal = table(new String[] {"Case", "Time", "Temp"},
                new Object[] {1, 10, "Low"}, new Object[] {1, 20, "High"}, new Object[] {3, 5, "High"});
        // The cast exposes setAutoReadTemporal and readTemporal, which are used below.
        DefaultEvidenceReader reader = (DefaultEvidenceReader) new DefaultEvidenceReaderCommand(
                new DataTableDataReaderCommand(cases),
                Arrays.asList(new VariableReference(color, ColumnValueType.NAME, "Color")), new ReaderOptions("Id"),
                new DataTableDataReaderCommand(temporal),
                Arrays.asList(new VariableReference(temp, ColumnValueType.NAME, "Temp")),
                new TemporalReaderOptions("Case", "Time", TimeValueType.VALUE)).executeReader();
        Evidence e = new DefaultEvidence(network);
        ReadOptions options = new DefaultReadOptions();

        assertTrue(reader.read(e, options));
        // Case 1 is Red (state 0), and its rows at times 10 and 20 become slices 0 and 1, holding
        // Low (0) and High (1).
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(e.getState(color), e.getState(temp, 0), e.getState(temp, 1)));
        assertEquals(1, e.getMaxTime(temp));
        assertTrue(reader.read(e, options));
        assertEquals(2, e.getState(color));
        // Case 2 sets only Color, so a size of 1 shows that the Temp slices from case 1 were
        // cleared.
        assertEquals(1, e.size());
        assertTrue(reader.read(e, options));
        // Case 3 is Green (state 1), and its single row at time 5 becomes slice 0, holding High
        // (1).
        assertEquals(Arrays.asList(1, 1), Arrays.asList(e.getState(color), e.getState(temp, 0)));
        assertEquals(0, e.getMaxTime(temp));
        assertFalse(reader.read(e, options));

        // manual temporal reading: the case first, then its rows one by one
        reader = (DefaultEvidenceReader) new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(temporal),
                Arrays.asList(new VariableReference(temp, ColumnValueType.NAME, "Temp")),
                new TemporalReaderOptions("Case", "Time", TimeValueType.VALUE)).executeReader();
        // With auto reading off, read only moves to the case, and each readTemporal call adds one
        // row's slice until that case runs out.
        reader.setAutoReadTemporal(false);
        assertTrue(reader.read(e, options));
        // Only Temp is mapped, so reading the case itself leaves the evidence empty.
        assertEquals(0, e.size());
        assertTrue(reader.readTemporal(e, options) && reader.readTemporal(e, options));
        assertFalse(reader.readTemporal(e, options));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(e.getState(temp, 0), e.getState(temp, 1)));
    }

    @Test
    void nestedRowsAreReadWithTheirCase() {
        DataTable cases = table(new String[] {"Id"}, new Object[] {1}, new Object[] {2}, new Object[] {3});
        DataTable items = table(new String[] {"Case", "Item"}, new Object[] {1, "a"}, new Object[] {1, "b"}, new Object[] {3, "c"});
        // Nested readers are addressed by their position in this list, so readNested(0) reads the
        // items table.
        DefaultDataReader reader = new DefaultDataReader(cases.createDataReader(), new ReaderOptions("Id"),
                Arrays.asList(new NestedDataReader(items.createDataReader(), "Case")));
        List<String> read = new ArrayList<>();
        // read returns null once the cases run out.
        for (ReadInfo info = reader.read(); info != null; info = reader.read()) {
            StringBuilder s = new StringBuilder(info.getCaseId() + ":");
            // readNested returns null when the current case has no more rows, so case 2 yields
            // "2:".
            for (NestedReadInfo nested = reader.readNested(0); nested != null; nested = reader.readNested(0)) {
                s.append(nested.getRecord().getObject(1));
            }
            read.add(s.toString());
        }
        assertEquals(Arrays.asList("1:ab", "2:", "3:c"), read);
    }

    @Test
    void caseIdsAndTimesMustAscend() {
        String[] names = {"Id", "Time"};
        // case ids must strictly ascend
        DefaultDataReader unsorted = new DefaultDataReader(table(names, new Object[] {2, 0}, new Object[] {1, 0}).createDataReader(), new ReaderOptions("Id"));
        unsorted.read();
        assertThrows(IllegalStateException.class, unsorted::read);
        // An equal id also breaks strict ascent.
        DefaultDataReader duplicate = new DefaultDataReader(table(names, new Object[] {1, 0}, new Object[] {1, 0}).createDataReader(), new ReaderOptions("Id"));
        duplicate.read();
        assertThrows(IllegalStateException.class, duplicate::read);
        // times must strictly ascend within a case
        DefaultDataReader time = new DefaultDataReader(table(names, new Object[] {1, 1}, new Object[] {1, 0}).createDataReader(),
                new TemporalReaderOptions("Id", "Time", TimeValueType.INDEX));
        // The first readTemporal takes time 1, and the following time 0 is then rejected.
        assertTrue(time.read() != null && time.readTemporal() != null);
        assertThrows(IllegalStateException.class, time::readTemporal);
        // a time index cannot be negative
        DefaultDataReader negative = new DefaultDataReader(table(names, new Object[] {1, -1}).createDataReader(),
                new TemporalReaderOptions("Id", "Time", TimeValueType.INDEX));
        // The negative time index is rejected already by read.
        assertThrows(IllegalStateException.class, negative::read);
        // with both tables, both need a case id column
        assertThrows(IllegalArgumentException.class, () -> new DefaultDataReader(table(names, new Object[] {1, 0}).createDataReader(),
                new ReaderOptions(), table(names, new Object[] {1, 0}).createDataReader(), new TemporalReaderOptions("Id", "Time", TimeValueType.INDEX)));
    }
}
