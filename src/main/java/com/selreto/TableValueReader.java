/*
 * Fills a table from an XML token stream. read passes this object as the sink to
 * NetworkUtils.readTokens; each value is written at the iterator's current position, and the
 * iterator then moves on, so the values arrive in the iterator's variable order. Once the stream
 * ends, the iterator must have passed exactly every table row, or an XMLStreamException is thrown.
 */
package com.selreto;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class TableValueReader implements CovarianceSink {
    private TableIterator tableIterator;

    public TableValueReader(TableIterator tableIterator) {
        this.tableIterator = tableIterator;
    }

    public final void read(XMLStreamReader reader, Node node) throws XMLStreamException {
        NetworkUtils.readTokens(reader, this);

        if (tableIterator.getRow() != tableIterator.getTable().size()) {
            throw new XMLStreamException("Invalid number of table values for node '" + node.getName() + "'");
        }
    }

    @Override
    public final void addCovariance(double value) {
        tableIterator.setValue(value);
        tableIterator.increment();
    }
}
