/*
 * Checks that a windowed reader cuts a flat four-row series into windows, tagging each output row
 * with a window number and a time inside that window, and that those two columns can drive
 * temporal evidence reading. series() supplies the source table and rows() runs a
 * WindowDataReaderCommand over it, flattening every output row to a "window,time,id" string so
 * that each case compares against a plain list. The second test feeds the same windowed reader
 * into DefaultEvidenceReaderCommand, naming Window as the case column and WindowTime as the time
 * column.
 */
package com.selreto.data.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DefaultEvidenceReaderCommand;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.TemporalReaderOptions;
import com.selreto.data.TimeValueType;
import com.selreto.data.VariableReference;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class WindowDataReaderTest {

    /** A series Id = 1..4, Temp = Low, High, High, Low. */
    static DataReaderCommand series() {
        // A new table is built on each call, so every reader gets its own fresh source.
        DataTable table = new DataTable();
        table.getColumns().add("Id", Integer.class);
        table.getColumns().add("Temp", String.class);
        String[] temps = {"Low", "High", "High", "Low"};
        for (int i = 0; i < temps.length; i++) {
            // Id is i + 1, so Ids run 1 to 4 and show directly which source row a window row came
            // from.
            table.getRows().add(i + 1, temps[i]);
        }
        return new DataTableDataReaderCommand(table);
    }

    /** Each row as "window,time,id". */
    static List<String> rows(WindowOptions options) {
        DataReader reader = new WindowDataReaderCommand(series(), options, new WindowDataReaderOptions()).executeReader();
        // Pins the column order, because the loop below reads the window number and the window
        // time by index 0 and 1.
        assertEquals(Arrays.asList("Window", "WindowTime", "Id"),
                Arrays.asList(reader.getColumnName(0), reader.getColumnName(1), reader.getColumnName(2)));
        List<String> rows = new ArrayList<>();
        while (reader.read()) {
            rows.add(reader.getInt(0) + "," + reader.getInt(1) + "," + reader.getObject(reader.getColumnIndex("Id")));
        }
        // All rows are already collected at this point, so the reader can be closed before the
        // list is returned.
        reader.close();
        return rows;
    }

    @Test
    void windowsSlideOverTheSeries() {
        // times -1, 0, moving by 1: (1,2) (2,3) (3,4)
        assertEquals(Arrays.asList("0,-1,1", "0,0,2", "1,-1,2", "1,0,3", "2,-1,3", "2,0,4"), rows(new WindowOptions(1, 0)));
        // times 0, 1, moving by 2: (1,2) (3,4)
        assertEquals(Arrays.asList("0,0,1", "0,1,2", "1,0,3", "1,1,4"), rows(new WindowOptions(0, 1, 2)));
        // times -2 and 0 only: (1,_,3) (2,_,4); a partial last window is dropped
        assertEquals(Arrays.asList("0,-2,1", "0,0,3", "1,-2,2", "1,0,4"), rows(new WindowOptions(new int[] {-2, 0}, 1)));
        // These options reach four steps back, so a window needs five rows; the four-row series
        // fills none, and nothing is read.
        assertEquals(Arrays.asList(), rows(new WindowOptions(4, 0)));
    }

    @Test
    void windowsReadAsTemporalEvidence() {
        Network network = new Network("series");
        Node node = new Node("Temp", new String[] {"Low", "High"});
        // Temp must be temporal so that each window can put evidence on it at more than one time.
        node.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(node);
        // The states are Low = 0 and High = 1, in the order of the constructor array; the expected
        // ints below are these indices.
        Variable temp = network.getVariables().get("Temp");
        // The Temp column is matched to the variable by state name, and TimeValueType.VALUE takes
        // each time from the WindowTime values.
        EvidenceReader reader = new DefaultEvidenceReaderCommand(
                new WindowDataReaderCommand(series(), new WindowOptions(1, 0), new WindowDataReaderOptions()),
                Arrays.asList(new VariableReference(temp, ColumnValueType.NAME, "Temp")),
                new TemporalReaderOptions("Window", "WindowTime", TimeValueType.VALUE)).executeReader();
        // The same Evidence object goes to every read, and its states are checked right after each
        // one.
        Evidence e = new DefaultEvidence(network);
        // windows (Low, High), (High, High), (High, Low) as times 0 and 1 of cases 0, 1, 2
        for (int[] expected : new int[][] {{0, 1}, {1, 1}, {1, 0}}) {
            assertTrue(reader.read(e, new DefaultReadOptions()));
            // The WindowTime values -1 and 0 seen in rows() land at evidence times 0 and 1 here.
            assertEquals(expected[0], e.getState(temp, 0));
            assertEquals(expected[1], e.getState(temp, 1));
        }
        // Four rows with a two-step window moving by one give three windows, so a fourth read
        // reports false.
        assertFalse(reader.read(e, new DefaultReadOptions()));
    }
}
