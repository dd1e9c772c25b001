/*
 * Ordered list of a table's rows that ties each row to its table and requires every row to have
 * exactly as many values as the table has columns. Varargs add builds a new row; inserting an
 * existing row goes through add(int, ...), which rejects rows already owned by a table.
 */
package com.selreto.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class DataRowCollection extends AbstractList<DataRow> {

    DataRowCollection(DataTable table) {
        this.table = table;
    }

    private DataTable table;
    private List<DataRow> rows = new ArrayList<DataRow>();

    /**
     * A single DataRow argument binds to AbstractList.add(E), not to this varargs overload, so
     * DataTable.copy inserts rows through add(int, ...).
     */
    public final DataRow add(Object... items) {
        checkColumnCount(items.length);
        DataRow row = new DataRow(items);
        rows.add(row);
        row.setTable(table);
        return row;
    }

    private void checkColumnCount(int columnCount) {
        // Compared against the current column count; for a three-column table, add(1, 2) throws.
        if (columnCount != table.getColumns().size()) {
            throw new IllegalArgumentException("item count does not match table column count");
        }
    }

    @Override
    public final DataRow get(int index) {
        return rows.get(index);
    }

    @Override
    public final void add(int index, DataRow element) {
        if (element.getTable() != null) {
            throw new IllegalArgumentException("element already belongs to a collection");
        }
        checkColumnCount(element.getItemCount());
        rows.add(index, element);
        element.setTable(table);
    }

    /**
     * Removal and clear drop the table link, so the row can be added to a collection again.
     */
    @Override
    public final DataRow remove(int index) {
        DataRow row = rows.remove(index);
        row.setTable(null);
        return row;
    }

    @Override
    public final void clear() {
        for (int i = 0; i < rows.size(); i++) {
            DataRow r = rows.get(i);
            r.setTable(null);
        }
        rows.clear();
    }

    @Override
    public final int size() {
        return rows.size();
    }


}
