/*
 * Checks that partitioned data and evidence sources give each partition only its own cases. A
 * DataPartition maps a partition number to a filtered data reader over one shared table. An
 * EvidencePartition wraps that reader so it enters Rain evidence. The loop reads every partition
 * in turn and compares the Rain states it collects.
 */
package com.selreto.data.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.Network;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataPartitionMethod;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DataReaderCommandFiltered;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DefaultEvidenceReader;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.PartitionDataReaderFilter;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class DistributedPartitionTest {

    @Test
    void eachPartitionReadsItsOwnCases() {
        DataTable table = new DataTable();
        table.getColumns().add("Id", Integer.class);
        table.getColumns().add("Rain", Integer.class);
        table.getColumns().add("Node", Integer.class);
        // Row i gets Id i, Rain i % 2 and Node i % 3, so Node assigns each row to one of three
        // partitions.
        for (int i = 0; i < 5; i++) {
            table.getRows().add(i, i % 2, i % 3);
        }
        Network network = RelevanceTreeInferenceTest.chain();
        // the data of node k is the rows with Node % 3 == k
        DataPartition<Integer> data = k -> new DataReaderCommandFiltered(new DataTableDataReaderCommand(table),
                new PartitionDataReaderFilter(new DataPartitioning(k, DataPartitionMethod.INCLUDE_PARTITION_DATA, 3), 3, "Node")).executeReader();
        // Id is passed as the case column, and Rain is read by state index.
        EvidencePartition<Integer> evidence = k -> new DefaultEvidenceReader(data.createDataReader(k),
                Arrays.asList(new VariableReference(network.getVariables().get("Rain"), ColumnValueType.INDEX, "Rain")), new ReaderOptions("Id"));

        List<String> parts = new ArrayList<>();
        for (int k = 0; k < 3; k++) {
            EvidenceReader reader = evidence.createEvidenceReader(k);
            Evidence e = new DefaultEvidence(network);
            StringBuilder s = new StringBuilder();
            // The Rain state of each case is appended until read returns false at the end of the
            // partition.
            while (reader.read(e, new DefaultReadOptions())) {
                s.append(e.getState(network.getVariables().get("Rain")));
            }
            // Each partition's reader is closed before the next one is made.
            reader.close();
            parts.add(s.toString());
        }
        // ids 0, 3 | 1, 4 | 2 with Rain = id % 2
        assertEquals(Arrays.asList("01", "10", "0"), parts);
    }
}
