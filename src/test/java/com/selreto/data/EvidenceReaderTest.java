/*
 * Checks how evidence readers turn table rows into evidence on network variables, one case per
 * read, and what they do with weights, partitions, time steps and bad cells. The helpers build the
 * shared fixtures: network() gives a five-node network, cases() gives three rows, and references()
 * ties four of the table's columns to variables by state name, state value or state index.
 * readCase reads one case into a reused Evidence and renders it as text, so each test states its
 * expected cases as short strings. Every test builds fresh fixtures, so no state carries over
 * between tests.
 */
package com.selreto.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.StateValueType;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class EvidenceReaderTest {

    /** Color (read by name), Size (by value 1..3), Level (by state index), Height (continuous) and a temporal Temp. */
    static Network network() {
        Network network = new Network("data");
        network.getNodes().add(new Node("Color", new String[] {"Red", "Green", "Blue"}));
        network.getNodes().add(new Node("Size", new String[] {"Small", "Medium", "Large"}));
        network.getNodes().add(new Node("Level", new String[] {"Low", "High"}));
        network.getNodes().add(new Node("Height", VariableValueType.CONTINUOUS));
        Node temp = new Node("Temp", new String[] {"Low", "High"});
        temp.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(temp);
        // Size gets integer state values 1, 2 and 3, so a VALUE cell of 2 selects state index 1
        // (Medium), not index 2.
        Variable size = network.getVariables().get("Size");
        size.setStateValueType(StateValueType.INTEGER);
        for (int i = 0; i < 3; i++) {
            size.getStates().get(i).setValue(i + 1);
        }
        return network;
    }

    /** Id, Color, Size, Level, Height, W(eight), Part(ition). */
    static DataTable cases() {
        // Id is the case column and W the weight column, both named through ReaderOptions; Part is
        // read only by the partitioned factory. Case 3 has a null Color and a null weight, and
        // case 2 has a null Height.
        return DefaultDataReaderTest.table(new String[] {"Id", "Color", "Size", "Level", "Height", "W", "Part"},
                new Object[] {1, "Green", 2, 1, 1.75, 2.0, 0}, new Object[] {2, "Blue", 3, 0, null, 0.5, 1}, new Object[] {3, null, 1, 1, 1.6, null, 2});
    }

    /**
     * Id, W and Part get no reference, so they never become evidence. Height is read by VALUE onto
     * a continuous variable, so its cell is entered as a number rather than a state.
     */
    static List<VariableReference> references(Network network) {
        return Arrays.asList(
                new VariableReference(network.getVariables().get("Color"), ColumnValueType.NAME, "Color"),
                new VariableReference(network.getVariables().get("Size"), ColumnValueType.VALUE, "Size"),
                new VariableReference(network.getVariables().get("Level"), ColumnValueType.INDEX, "Level"),
                new VariableReference(network.getVariables().get("Height"), ColumnValueType.VALUE, "Height"));
    }

    /** Reads one case and returns "Color Size Level Height weight", with '-' where a variable has no evidence. */
    static String readCase(EvidenceReader reader, Evidence evidence) {
        // The same Evidence is reused across calls, so a read has to clear the earlier case's
        // entries; otherwise case 2 would still show case 1's Height of 1.75 instead of '-'.
        assertTrue(reader.read(evidence, new DefaultReadOptions(false)));
        Network n = evidence.getNetwork();
        StringBuilder s = new StringBuilder();
        for (String name : new String[] {"Color", "Size", "Level"}) {
            // getState returns null when the variable has no evidence in this case, which is
            // printed as '-'.
            Integer state = evidence.getState(n.getVariables().get(name));
            s.append(state == null ? "-" : state.toString()).append(' ');
        }
        Double height = evidence.get(n.getVariables().get("Height"));
        return s.append(height == null ? "-" : height.toString()).append(' ').append(evidence.getWeight()).toString();
    }

    @Test
    void defaultCommandReadsCaseByCaseByNameValueAndIndexWithWeights() {
        Network network = network();
        // The cast is needed because the case counts checked below are called on
        // DefaultEvidenceReader.
        DefaultEvidenceReader reader = (DefaultEvidenceReader) new DefaultEvidenceReaderCommand(
                new DataTableDataReaderCommand(cases()), references(network), new ReaderOptions("Id", "W")).executeReader();
        Evidence evidence = new DefaultEvidence(network);
        // Green = state 1, value 2 = Medium = state 1, index 1, weight 2
        assertEquals("1 1 1 1.75 2.0", readCase(reader, evidence));
        // null Height is skipped
        assertEquals("2 2 0 - 0.5", readCase(reader, evidence));
        // null Color is skipped, null weight counts as 1
        assertEquals("- 0 1 1.6 1.0", readCase(reader, evidence));
        // Once the third row has been read, read returns false.
        assertFalse(reader.read(evidence, new DefaultReadOptions(false)));
        // 3 cases weighing 2 + 0.5 + 1
        assertEquals(3, reader.getUnweightedCaseCount());
        // Weights 2.0 and 0.5 plus 1 for the null weight give 3.5, while the unweighted count
        // stays at 3.
        assertEquals(3.5, reader.getWeightedCaseCount(), 1e-12);
        reader.close();
    }

    @Test
    void factoryRebindsToTheNetworkAndPartitionsByTheCaseColumn() {
        // references to one network, read into another network with the same names
        DataTableEvidenceReaderCommandFactory factory =
                new DataTableEvidenceReaderCommandFactory(cases(), references(network()), new ReaderOptions("Id", "W"), "Part");
        Network network = network();
        Evidence evidence = new DefaultEvidence(network);

        // create rebinds references made on an earlier network instance to the variables of this
        // one with the same names, so the read case lands in evidence for this network.
        assertEquals("1 1 1 1.75 2.0", readCase(factory.create(network).executeReader(), evidence));

        // Part % 3 == 1 holds for case 2 only
        EvidenceReader test = factory.createPartitioned(network,
                new DataPartitioning(1, DataPartitionMethod.INCLUDE_PARTITION_DATA, 3), 3).executeReader();
        assertEquals("2 2 0 - 0.5", readCase(test, evidence));
        // Case 2 is the only case in the included partition, so the second read finds nothing.
        assertFalse(test.read(evidence, new DefaultReadOptions()));
        // Excluding the same partition gives the complement, cases 1 and 3, read in table order.
        EvidenceReader training = factory.createPartitioned(network,
                new DataPartitioning(1, DataPartitionMethod.EXCLUDE_PARTITION_DATA, 3), 3).executeReader();
        assertEquals("1 1 1 1.75 2.0", readCase(training, evidence));
        assertEquals("- 0 1 1.6 1.0", readCase(training, evidence));
        assertFalse(training.read(evidence, new DefaultReadOptions()));
    }

    @Test
    void temporalOnlyFactoryPartitionsByItsOwnPartitionColumn() {
        // Rows of one case are consecutive, with T as the time index; case 2 has only time 0.
        DataTable temporal = DefaultDataReaderTest.table(new String[] {"Case", "T", "Temp"}, new Object[] {1, 0, "Low"},
                new Object[] {1, 1, "High"}, new Object[] {2, 0, "High"}, new Object[] {3, 0, "High"}, new Object[] {3, 1, "Low"});
        Network network = network();
        Variable temp = network.getVariables().get("Temp");
        // Here the partition column is the case column itself, so each case goes into or out of a
        // partition as a whole.
        DataTableEvidenceReaderCommandFactory factory = new DataTableEvidenceReaderCommandFactory(temporal,
                Arrays.asList(new VariableReference(temp, ColumnValueType.NAME, "Temp")),
                new TemporalReaderOptions("Case", "T", TimeValueType.INDEX), "Case");
        // Case % 2 == 1: cases 1 and 3, each with its two times
        EvidenceReader reader = factory.createPartitioned(network,
                new DataPartitioning(1, DataPartitionMethod.INCLUDE_PARTITION_DATA, 2), 2).executeReader();
        Evidence evidence = new DefaultEvidence(network);
        // One read takes in every row of case 1, entering Temp at times 0 and 1: Low is state 0
        // and High is state 1.
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(evidence.getState(temp, 0), evidence.getState(temp, 1)));
        // Case 2 is skipped because 2 % 2 == 0, so the next case read is case 3: High, then Low.
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(evidence.getState(temp, 0), evidence.getState(temp, 1)));
        assertFalse(reader.read(evidence, new DefaultReadOptions()));
    }

    /** Reads the single cell {@code value} of a one-column table into Color (by name) or Size (by value). */
    static Evidence readCell(Object value, ColumnValueType type, StateNotFoundAction notFound, EmptyStringAction empty) {
        // Each call builds a fresh network, table and reader, so one failing cell cannot affect
        // the next check.
        Network network = network();
        DataTable table = new DataTable();
        // An Object column lets the same helper feed either a string or an integer cell.
        table.getColumns().add("C", Object.class);
        table.getRows().add(value);
        // Any type other than NAME selects Size, so an INDEX read also targets the three-state
        // Size.
        Variable variable = network.getVariables().get(type == ColumnValueType.NAME ? "Color" : "Size");
        EvidenceReader reader = new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(table),
                Arrays.asList(new VariableReference(variable, type, "C", notFound, empty)), new ReaderOptions()).executeReader();
        Evidence evidence = new DefaultEvidence(network);
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        return evidence;
    }

    @Test
    void statesNotFoundEmptyStringsAndUnknownColumnsFollowTheirActions() {
        StateNotFoundAction thr = StateNotFoundAction.THROW_EXCEPTION;
        StateNotFoundAction miss = StateNotFoundAction.MISSING_VALUE;
        EmptyStringAction emptyThr = EmptyStringAction.THROW_EXCEPTION;
        EmptyStringAction emptyMiss = EmptyStringAction.MISSING_VALUE;
        // names are case sensitive: "green" is not found
        assertThrows(IllegalStateException.class, () -> readCell("green", ColumnValueType.NAME, thr, emptyThr));
        // A size of 0 means the reader entered no evidence at all for the unmatched name.
        assertEquals(0, readCell("green", ColumnValueType.NAME, miss, emptyThr).size());
        // value 4 matches none of 1..3
        assertThrows(IllegalStateException.class, () -> readCell(4, ColumnValueType.VALUE, thr, emptyThr));
        assertEquals(0, readCell(4, ColumnValueType.VALUE, miss, emptyThr).size());
        // an empty string follows the empty-string action, whatever the not-found action
        assertThrows(IllegalStateException.class, () -> readCell("", ColumnValueType.NAME, miss, emptyThr));
        assertEquals(0, readCell("", ColumnValueType.NAME, thr, emptyMiss).size());
        // index 3 of a 3-state variable
        assertThrows(IllegalStateException.class, () -> readCell(3, ColumnValueType.INDEX, thr, emptyThr));

        // an unknown column is refused when the reader is made
        Network network = network();
        // The table has a Color column but no Colour column. Building the command succeeds, and
        // the error comes only from executeReader.
        DefaultEvidenceReaderCommand command = new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(cases()),
                Arrays.asList(new VariableReference(network.getVariables().get("Color"), ColumnValueType.NAME, "Colour")),
                new ReaderOptions());
        assertThrows(IllegalArgumentException.class, command::executeReader);
        // so is an unknown weight column
        DefaultEvidenceReaderCommand weighted = new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(cases()),
                references(network), new ReaderOptions("Id", "Weight"));
        assertThrows(IllegalArgumentException.class, weighted::executeReader);
    }
}
