/*
 * Tests row filtering over a DataTable. PartitionDataReaderFilter, wrapped in
 * DataReaderCommandFiltered, keeps the rows whose partition column modulo the partition count
 * equals the partition number, or drops exactly those rows. The tests show that included
 * partitions are disjoint and cover every row, that exclusion gives the complement, that any
 * lambda can serve as a filter, and which partition settings and cell values are refused.
 */
package com.selreto.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;

class DataPartitioningTest {

    /**
     * Reads the integer in column 0 of each remaining row until read returns false, then closes
     * the reader.
     */
    static List<Integer> ids(DataReaderCommand command) {
        List<Integer> ids = new ArrayList<>();
        DataReader reader = command.executeReader();
        while (reader.read()) {
            ids.add(reader.getInt(0));
        }
        reader.close();
        return ids;
    }

    /**
     * The same count goes to both DataPartitioning and the filter, and the filter reads the
     * partition from the Part column.
     */
    static DataReaderCommand partition(DataTable table, int number, DataPartitionMethod method, int count) {
        return new DataReaderCommandFiltered(new DataTableDataReaderCommand(table),
                new PartitionDataReaderFilter(new DataPartitioning(number, method, count), count, "Part"));
    }

    @Test
    void partitionsAreDisjointAndCoverTheData() {
        DataTable table = new DataTable();
        table.getColumns().add("Id", Integer.class);
        table.getColumns().add("Part", Object.class);
        for (int i = 0; i < 10; i++) {
            // the partition column may hold any value whose text is an integer
            table.getRows().add(i, i % 2 == 0 ? (Object) i : (Object) String.valueOf(i));
        }
        // Part % 3 == p
        assertEquals(Arrays.asList(0, 3, 6, 9), ids(partition(table, 0, DataPartitionMethod.INCLUDE_PARTITION_DATA, 3)));
        // 1, 4 and 7 each leave remainder 1 when divided by 3.
        assertEquals(Arrays.asList(1, 4, 7), ids(partition(table, 1, DataPartitionMethod.INCLUDE_PARTITION_DATA, 3)));
        assertEquals(Arrays.asList(2, 5, 8), ids(partition(table, 2, DataPartitionMethod.INCLUDE_PARTITION_DATA, 3)));
        // the training part of fold 1 is everything else
        assertEquals(Arrays.asList(0, 2, 3, 5, 6, 8, 9), ids(partition(table, 1, DataPartitionMethod.EXCLUDE_PARTITION_DATA, 3)));
        // With four partitions, union.add returns false if an id shows up twice, and a final size
        // of 10 shows every id was placed.
        TreeSet<Integer> union = new TreeSet<>();
        for (int p = 0; p < 4; p++) {
            List<Integer> part = ids(partition(table, p, DataPartitionMethod.INCLUDE_PARTITION_DATA, 4));
            part.forEach(id -> assertEquals(true, union.add(id)));
        }
        assertEquals(10, union.size());

        // any filter: even ids only
        assertEquals(Arrays.asList(0, 2, 4, 6, 8), ids(new DataReaderCommandFiltered(new DataTableDataReaderCommand(table),
                record -> record.getObject(record.getColumnIndex("Part")) instanceof Integer)));
    }

    @Test
    void partitionColumnMustHoldIntegers() {
        DataPartitioning first = new DataPartitioning(0, DataPartitionMethod.INCLUDE_PARTITION_DATA, 2);
        // Fewer than two partitions are refused at construction, and so is an empty column name.
        assertThrows(IllegalArgumentException.class, () -> new PartitionDataReaderFilter(first, 1, "Part"));
        assertThrows(IllegalArgumentException.class, () -> new PartitionDataReaderFilter(first, 2, ""));
        // Bad cells fail only when read, not when the reader is built: null gives
        // IllegalStateException, while 3.0 and "x" give IllegalArgumentException.
        for (Object bad : new Object[] {null, 3.0, "x"}) {
            DataTable table = new DataTable();
            table.getColumns().add("Id", Integer.class);
            table.getColumns().add("Part", Object.class);
            table.getRows().add(0, bad);
            DataReader reader = partition(table, 0, DataPartitionMethod.INCLUDE_PARTITION_DATA, 2).executeReader();
            Class<? extends RuntimeException> expected = bad == null ? IllegalStateException.class : IllegalArgumentException.class;
            assertThrows(expected, reader::read);
        }
    }
}
