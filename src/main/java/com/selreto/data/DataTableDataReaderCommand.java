package com.selreto.data;

/**
 * An implementation of DataReaderCommand that returns a
 * DataTableReader object from executeReader. The DataTableReader object has a
 * reference to the supplied DataTable.
 */
public final class DataTableDataReaderCommand implements DataReaderCommand {

    /**
     * Creates a DataTableDataReaderCommand
     *
     * @param dataTable The source data table.
     */
    public DataTableDataReaderCommand(DataTable dataTable) {
        this.dataTable = dataTable;
    }

    private DataTable dataTable;

    @Override
    public final DataReader executeReader() {
        return new DataTableReader(dataTable);
    }

}
