/*
 * Checks or writes the one-hot row block of a noisy distribution table, and streams covariance
 * values read from XML into a CLGaussian. The static helpers first pin each tail context to its
 * first or last state, following the noisy order of its link into the node. They then walk the
 * rows spanned by the head contexts and expect, or write, 1.0 in the first row and 0.0 in the
 * rest. An instance acts as a CovarianceSink: readCovariance passes it to NetworkUtils.readTokens,
 * and addCovariance moves a cursor over matrix cells and table rows so the final row count can be
 * checked.
 */
package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class CovarianceWriter implements CovarianceSink
{
    private CLGaussian g;    
    private int row;
    private int column;
    private int dimension;
    private VariableMap variableMap;
    private TableIterator tableIterator;

    /**
     * Requires the first noisy row to hold 1.0 and each later one 0.0. A mismatch throws when
     * throwOnError is set; otherwise the message is added once per table index if messages is not
     * null. With a three-state head, for example, the rows must read 1.0, 0.0, 0.0.
     */
    public static void checkNoisyValues(Table table, Node node, List<VariableContext> contexts, boolean throwOnError, IdNameTable messages)
    {
        int[] tableIndices = new int[contexts.size()];
        int noisy = countNoisyRows(node, contexts, tableIndices);

        TableAccessor ta = new TableAccessor(table, contexts);
        // Tail entries of tableIndices now name their pinned state and head entries stay 0, and
        // getRow turns that into the first row of the block.
        int row = ta.getRow(tableIndices);
        for(int r = 0; r < noisy; r++)
        {            
            double value = ta.get(row + r);
            double expected = r == 0 ? 1.0 : 0.0;
            if (value != expected)
            {
                String message = String.format("Unexpected value [%f] for noisy distribution, expected [%f].", value, expected);
                if (throwOnError)
                {
                    throw new IllegalArgumentException(message);
                }
                // Messages are keyed by the underlying table index rather than by the accessor's
                // row.
                int rowIndex = ta.getTableIndex(row + r);
                if (messages != null)
                {
                    messages.addIfAbsent(rowIndex, message);
                }
            }
        }
    }

    public static void setNoisyDefaults(Table table, Node node, List<VariableContext> contexts)
    {
        int[] tableIndices = new int[contexts.size()];
        int noisy = countNoisyRows(node, contexts, tableIndices);
        
        TableAccessor ta = new TableAccessor(table, contexts);
        int row = ta.getRow(tableIndices);
        for(int r = 0; r < noisy; r++)
        {            
            ta.set(row + r, r == 0 ? 1.0 : 0.0);
        }
    }

    /**
     * Returns the product of the state counts of the non-tail contexts and writes each tail
     * context's pinned state into tableIndices: 0 for ASCENDING, the last state for DESCENDING.
     * For example, a 3-state head with a 4-state DESCENDING tail gives 3 rows and a tail index of
     * 3. A context with a time throws, as does any other noisy order.
     */
    private static int countNoisyRows(Node node, List<VariableContext> contexts, int[] tableIndices)
    {
        int noisy = 1;
        for(int i = 0; i < tableIndices.length; i++)
        {
            VariableContext context = contexts.get(i);
            if (context.getTime() != null)
            {
                throw new UnsupportedOperationException();
            }
            if (context.getHeadTail() == HeadTail.TAIL)
            {
                Node tail = context.getVariable().getNode();
                Link link = null;
                // Takes the first outgoing link of the tail variable's node that ends at node,
                // whose noisy order picks the pinned state.
                for(Link l : tail.getLinksOut())
                {
                    if (l.getTo() == node)
                    {
                        link = l;
                        break;
                    }
                }
                switch (link.getNoisyOrder())
                {
                    case ASCENDING:
                        tableIndices[i] = 0;
                        break;
                    case DESCENDING:
                        tableIndices[i] = context.getVariable().getStates().size() - 1;
                        break;
                    default:
                        throw new UnsupportedOperationException();
                }
            }
            else
            {
                noisy *= context.getVariable().getStates().size();
            }
        }
        return noisy;
    }
    
    /**
     * The dimension is the count of sorted continuous head variables. variableMap translates the
     * writer's row and column positions for setCovariance, and tableIterator walks table rows in
     * the order of tableContexts.
     */
    public CovarianceWriter(CLGaussian g, List<VariableContext> sortedContinuousHeadContexts, List<VariableContext> tableContexts)
    {
        this.g = g;      
        this.dimension = g.getSortedContinuousHead().size();
        this.variableMap = new VariableMap(g.getSortedContinuousHead(), sortedContinuousHeadContexts);
        this.tableIterator = new TableIterator(g.getTable(), tableContexts);
    }
    
    /**
     * After all tokens are read, the iterator's row must equal the table size, which is reached
     * only once every row's full upper triangle has been written. Otherwise the error names the
     * node.
     */
    public void readCovariance(XMLStreamReader reader, Node node) throws XMLStreamException
    {
        NetworkUtils.readTokens(reader, this);
        if (this.getRowIndex() != this.g.getTable().size())
        {
            throw new XMLStreamException("Invalid number of covariance values for node '" + node.getName() + "'");
        }
    }
    
    public int getRowIndex()
    {
        return this.tableIterator.getRow();
    }
    
    // Values fill the upper triangle of each covariance matrix, row by row, then move to the next table row.
    @Override
    public void addCovariance(double value)
    {      
        // With dimension 2 the cells go (0,0), (0,1), (1,1); after the third value the cursor
        // resets to (0,0) and the iterator advances, so each table row takes d(d+1)/2 values.
        this.g.setCovariance(this.tableIterator.getTableRow(), this.variableMap.get(this.row), this.variableMap.get(this.column), value);
        this.column++;
        if (this.column == this.dimension)
        {
            this.row++;
            this.column = this.row;
            if (this.row == this.dimension)
            {
                this.row = 0;
                this.column = 0;
                this.tableIterator.increment();
            }
        }
    }
}
