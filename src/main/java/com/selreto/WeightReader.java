/*
 * Fills the weight entries of a CLGaussian from an XML token stream. read passes this object as
 * the sink to NetworkUtils.readTokens; values arrive row by row, and within a row for each head
 * variable one weight per tail variable, both mapped through VariableMap, which is the order the
 * network writer uses. Once the stream ends, the iterator must have passed exactly every table
 * row, or an XMLStreamException is thrown.
 */
package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class WeightReader implements CovarianceSink {
    private CLGaussian clGaussian;
    private int head;
    private int tail;
    private int headCount;
    private int tailCount;

    private VariableMap headMap;
    private VariableMap tailMap;

    private TableIterator tableIterator;

    public WeightReader(CLGaussian clGaussian,
                        List<VariableContext> headContexts,
                        List<VariableContext> tailContexts,
                        List<VariableContext> rowContexts) {
        this.clGaussian = clGaussian;
        headCount = this.clGaussian.getSortedContinuousHead().size();
        tailCount = this.clGaussian.getSortedContinuousTail().size();
        headMap = new VariableMap(this.clGaussian.getSortedContinuousHead(), headContexts);
        tailMap = new VariableMap(this.clGaussian.getSortedContinuousTail(), tailContexts);
        tableIterator = new TableIterator(this.clGaussian.getTable(), rowContexts);
    }

    public final void read(XMLStreamReader reader, Node node) throws XMLStreamException {
        NetworkUtils.readTokens(reader, this);

        if (tableIterator.getRow() != clGaussian.getTable().size()) {
            throw new XMLStreamException("Invalid number of weight values for node '" + node.getName() + "'");
        }
    }

    @Override
    public final void addCovariance(double weight) {
        clGaussian.setWeight(tableIterator.getTableRow(), headMap.get(head), tailMap.get(tail), weight);
        // The tail index runs fastest, then the head index; when both wrap the row advances.
        if (++tail == tailCount) {
            tail = 0;
            if (++head == headCount) {
                head = 0;
                tableIterator.increment();
            }
        }
    }
}
