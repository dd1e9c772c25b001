/*
 * Tests DataTable through its reader. The column metadata, the typed getters and null cells are
 * read back, copies with and without rows are compared, and the shape and name errors raised by
 * both the table and the reader are checked.
 */
package com.selreto.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataTableTest {

    static DataTable table() {
        // Column classes come from the first non-null value of each column: Integer, String and
        // Double.
        return DefaultDataReaderTest.table(new String[] {"Id", "Name", "X"}, new Object[] {1, "a", 1.5}, new Object[] {2, null, -2.0});
    }

    @Test
    void columnsAndRowsReadBackThroughTheReader() {
        DataReader reader = new DataTableDataReaderCommand(table()).executeReader();
        assertEquals(3, reader.getColumnCount());
        assertEquals("X", reader.getColumnName(2));
        // X is Double because its first value is 1.5.
        assertEquals(Double.class, reader.getColumnType(2));
        assertEquals(1, reader.getColumnIndex("Name"));

        assertTrue(reader.read());
        assertEquals(1, reader.getInt(0));
        assertEquals("a", reader.getString(1));
        assertEquals(1.5, reader.getDouble(2));
        assertTrue(reader.read());
        assertEquals(2, reader.getObject(0));
        // The null Name in row 2 is detected with isNull rather than by reading a value.
        assertTrue(reader.isNull(1));
        assertEquals(-2.0, reader.getDouble(2));
        assertFalse(reader.read());
        reader.close();

        // a copy with rows reads the same; one without rows reads nothing
        DataTableReader copy = table().copy(true).createDataReader();
        // The && chain needs two successful reads and then a false.
        assertTrue(copy.read() && copy.read() && !copy.read());
        assertFalse(table().copy(false).createDataReader().read());
    }

    @Test
    void tableAndReaderRejectWrongShapesAndNames() {
        DataTable table = table();
        // columns are frozen once rows exist; a row must have one item per column
        assertThrows(IllegalStateException.class, () -> table.getColumns().add("Y", Double.class));
        // The row has two items for three columns.
        assertThrows(IllegalArgumentException.class, () -> table.getRows().add(3, "c"));
        DataTableReader reader = table.createDataReader();
        // An unknown column name throws rather than returning a sentinel index.
        assertThrows(IllegalArgumentException.class, () -> reader.getColumnIndex("Nope"));
        // Advancing to the first row gives the typed getter a current row, so the failure below
        // comes from the cast.
        reader.read();
        // typed getters are casts: an Integer cell is not a Double
        assertThrows(ClassCastException.class, () -> reader.getDouble(0));
    }
}
