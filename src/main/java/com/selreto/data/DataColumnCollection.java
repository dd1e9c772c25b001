/*
 * Ordered list of a table's columns that keeps each column's table link in step with membership
 * and refuses every change while the owning table has rows. Inserts and removals go through
 * add(int, ...), remove and clear, which set or reset the column's table. AbstractList routes
 * add(E) to add(int, ...) as well.
 */
package com.selreto.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class DataColumnCollection extends AbstractList<DataColumn> {

    DataColumnCollection(DataTable table) {
        this.table = table;
    }

    private DataTable table;
    private List<DataColumn> columns = new ArrayList<DataColumn>();

    /**
     * The column with the given name.
     */

    public final DataColumn get(String columnName) {
        // Lookup is a linear, exact, case-sensitive equals match. With duplicate names the first
        // column wins, and a missing name returns null.
        if (columnName == null) {
            throw new NullPointerException();
        }
        for (DataColumn column : columns) {
            if (columnName == null ? column.getColumnName() == null : columnName.equals(column.getColumnName())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Creates the column itself, so unlike add(int, ...) it needs no ownership check; duplicate
     * names are not rejected.
     */
    public final DataColumn add(String name, Class dataType) {
        assertNoRows();
        DataColumn column = new DataColumn(name, dataType);
        columns.add(column);
        column.setTable(table);
        return column;
    }

    private void assertNoRows() {
        if (table.getRows().size() > 0) {
            throw new IllegalStateException("Columns cannot be modified when the table contains rows");
        }
    }

    /**
     * Gets the position of the column with the given name.
     */
    public final int indexOf(String columnName) {
        // A missing name gives null here, and AbstractList.indexOf then returns -1, since no null
        // column is ever stored.
        return indexOf(get(columnName));
    }

    @Override
    public final DataColumn get(int index) {
        return columns.get(index);
    }

    @Override
    public final DataColumn remove(int index) {
        assertNoRows();
        DataColumn c = columns.remove(index);
        c.setTable(null);
        return c;
    }

    @Override
    public final void add(int index, DataColumn element) {
        assertNoRows();
        // A column may belong to only one collection at a time; add a copy() instead.
        if (element.getTable() != null) {
            throw new IllegalArgumentException("element already belongs to a collection");
        }
        columns.add(index, element);
        element.setTable(table);
    }

    @Override
    public final void clear() {
        assertNoRows();
        for (int i = 0; i < columns.size(); i++) {
            DataColumn c = columns.get(i);
            c.setTable(null);
        }
        columns.clear();
    }

    @Override
    public final int size() {
        return columns.size();
    }


}
