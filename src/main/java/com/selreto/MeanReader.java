/*
 * Fills the mean entries of a CLGaussian from an XML token stream. read passes this object as
 * the sink to NetworkUtils.readTokens; each value reaching addCovariance is stored for the current
 * head variable, mapped through VariableMap, in the current table row. Once the stream ends, the
 * iterator must have passed exactly every table row, or an XMLStreamException is thrown.
 */
package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class MeanReader implements CovarianceSink {
    private CLGaussian clGaussian;
    private int index;
    private int count;

    private VariableMap variableMap;

    private TableIterator tableIterator;

    public MeanReader(CLGaussian clGaussian,
                      List<VariableContext> parentContexts,
                      List<VariableContext> rowContexts) {
        this.clGaussian = clGaussian;
        count = this.clGaussian.getSortedContinuousHead().size();
        variableMap = new VariableMap(this.clGaussian.getSortedContinuousHead(), parentContexts);
        tableIterator = new TableIterator(this.clGaussian.getTable(), rowContexts);
    }

    public final void read(XMLStreamReader reader, Node node) throws XMLStreamException {
        NetworkUtils.readTokens(reader, this);

        if (tableIterator.getRow() != clGaussian.getTable().size()) {
            throw new XMLStreamException("Invalid number of mean values for node '" + node.getName() + "'");
        }
    }

    @Override
    public final void addCovariance(double mean) {
        clGaussian.setMean(tableIterator.getTableRow(), variableMap.get(index), mean);
        // With three head variables, means for indices 0, 1 and 2 fill one row, then index resets
        // and the row advances.
        if (++index == count) {
            index = 0;
            tableIterator.increment();
        }
    }
}
