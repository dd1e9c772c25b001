/*
 * Holds the learning statistics of a whole network as one ParameterAccumulator per node
 * distribution, plus the total evidence weight and record count. learn builds one such object per
 * thread and lets EvidenceReadTask fill each of them in parallel from a shared reader. It then
 * merges them all into the first one. writeXml and readXml save and restore the statistics in an
 * XML form with single-letter names; readXml needs a network with the same node and variable names
 * and an instance built with the same slot layout. merge adds another accumulator into this one
 * slot by slot.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NoisyType;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableMap;
import com.selreto.VariableValueType;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

/** Stores parameter learning sufficient statistics for a network.
 */
final class ParameterAccumulator2
{
    private Network network;
    /**
     * Indexed first by node position, then by position in the node's distribution map; a null slot
     * means no statistics were requested for that distribution. The field is package-private so
     * EvidenceReadTask can update it directly.
     */
    ParameterAccumulator[][] statistics;
    /**
     * Sum of the weights of all accumulated evidence records.
     */
    double weight;
    /**
     * Number of accumulated evidence records.
     */
    long count;

    /** Creates accumulator for a given network.
     * @param network Network to accumulate statistics for.
     * @param noisyNodeExpander Supplies the distribution of each node.
     * @param shouldCreateStatistics Determine whether to create statistics for a given node and distribution.
     */
    public ParameterAccumulator2(Network network, NoisyNodeExpander noisyNodeExpander, Combiner<Node, Integer, Boolean> shouldCreateStatistics)
    {
        if (network == null)
        {
            throw new NullPointerException("network");
        }

        this.network = network;
        statistics = createStatistics(network, noisyNodeExpander, shouldCreateStatistics);
    }

    /**
     * Writes an A element with the totals, one B element per node and, inside it, one C element
     * per slot that has statistics. Inside C the order is fixed: the variable list D, then the
     * flag lists I, O, J, K and L, the counts in M, and the moments in F. readXml depends on D
     * coming first, because the end of D builds the index maps that the rest use. The stream is
     * flushed but not closed, so the caller keeps it.
     */
    public final void writeXml(OutputStream out) throws XMLStreamException
    {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = factory.createXMLStreamWriter(out, "UTF-8");

        writer.writeStartElement("A");
        writer.writeAttribute("a", XmlNumbers.formatDouble(weight));
        writer.writeAttribute("b", Long.toString(count));

        for(int iNode = 0; iNode < statistics.length; iNode++)
        {
            ParameterAccumulator[] nodeStatistics = statistics[iNode];

            writer.writeStartElement("B");

            Node node = network.getNodes().get(iNode);
            writer.writeAttribute("c", node.getName());    

            // The slot index follows the iteration order of the distribution map, which is the
            // same order createStatistics used, so iNodeDistribution lines up with nodeStatistics.
            int iNodeDistribution = 0;
            for(Map.Entry<NodeDistributionKey, ?> entry : node.getDistributions().entrySet())
            {                
                ParameterAccumulator sa = nodeStatistics[iNodeDistribution];

                if (sa != null)
                {
                    writer.writeStartElement("C");
                    
                    // Distributions keyed by a related node cannot be written; readXml rejects
                    // them the same way.
                    if (entry.getKey().getRelatedNode() != null)
                    {
                        throw new IllegalStateException();
                    }

                    // The order, not the slot index, identifies the distribution, and readXml
                    // finds the slot by searching for this order.
                    writer.writeAttribute("d", Integer.toString(entry.getKey().getOrder()));

                    writer.writeAttribute("q", XmlNumbers.formatDouble(sa.getWeight()));
                    Distribution distribution = sa.getDistribution();

                    writeVariableContexts(writer, distribution.getSortedVariables());

                    Table table = distribution.getTable();
                    CLGaussian cl = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;


                    // I, O and K each carry one flag per sorted variable of the table, keyed by
                    // that variable's written position m.
                    for(int i = 0; i < table.getSortedVariables().size(); i++)
                    {
                        boolean z = sa.isUnobserved(i);
                        writer.writeStartElement("I");
                        writer.writeAttribute("m", Integer.toString(i));
                        writer.writeAttribute("n", XmlNumbers.formatBoolean(z));
                        writer.writeEndElement();
                    }

                    for(int i = 0; i < table.getSortedVariables().size(); i++)
                    {
                        boolean z = sa.isSoft(i);
                        writer.writeStartElement("O");
                        writer.writeAttribute("m", Integer.toString(i));
                        writer.writeAttribute("n", XmlNumbers.formatBoolean(z));
                        writer.writeEndElement();
                    }
                    if (cl != null)
                    {
                        // J and L are written only for conditional linear Gaussians, with one flag
                        // per continuous head variable.
                        for(int iHead = 0; iHead < cl.getSortedContinuousHead().size(); iHead++)
                        {
                            boolean b = sa.isMissingHead(iHead);
                            writer.writeStartElement("J");
                            writer.writeAttribute("m", Integer.toString(iHead));
                            writer.writeAttribute("n", XmlNumbers.formatBoolean(b));
                            writer.writeEndElement();
                        }
                    }

                    for(int i = 0; i < table.getSortedVariables().size(); i++)                    
                    {
                        boolean z = sa.isHard(i);

                        writer.writeStartElement("K");
                        writer.writeAttribute("m", Integer.toString(i));
                        writer.writeAttribute("n", XmlNumbers.formatBoolean(z));
                        writer.writeEndElement();
                    }

                    if (cl != null)
                    {
                        for(int iHead = 0; iHead < cl.getSortedContinuousHead().size(); iHead++)
                        {
                            boolean b = sa.isObservedHead(iHead);

                            writer.writeStartElement("L");
                            writer.writeAttribute("m", Integer.toString(iHead));
                            writer.writeAttribute("n", XmlNumbers.formatBoolean(b));
                            writer.writeEndElement();
                        }
                    }


                    writer.writeStartElement("M");

                    // One N element is written per table cell, in the table's own cell order;
                    // readXml translates each position through a TableAccessor.
                    for(int iTable = 0; iTable < table.size(); ++iTable)
                    {
                        writer.writeStartElement("N");
                        writer.writeAttribute("m", Integer.toString(iTable));
                        writer.writeAttribute("n", XmlNumbers.formatDouble(sa.getCount(iTable)));
                        writer.writeEndElement();

                    }

                    writer.writeEndElement();


                    if (cl != null)
                    {
                        writer.writeStartElement("F");

                        for(int iHead = 0; iHead < cl.getSortedContinuousHead().size(); iHead++)
                        {
                            MeanAndVariance ma = sa.getMoments(iHead);
                            if (ma.getMean() == null)
                            {
                                // never observed: nothing to merge
                                continue;
                            }
                            
                            // When no G is written for a head, readXml leaves that head's moments
                            // untouched.
                            writer.writeStartElement("G");
                            writer.writeAttribute("l", Integer.toString(iHead));
                            writer.writeAttribute("h", XmlNumbers.formatDouble(ma.getMean()));
                            writer.writeAttribute("g", XmlNumbers.formatDouble(ma.getVariance()));
                            writer.writeAttribute("w", XmlNumbers.formatDouble(ma.getWeight()));
                            writer.writeEndElement();
                        }

                        // Only pairs with iHead2 >= iHead1 are written, including the diagonal.
                        // For 3 continuous heads that gives 6 H elements: (0,0), (0,1), (0,2),
                        // (1,1), (1,2) and (2,2).
                        for(int iHead1 = 0; iHead1 < cl.getSortedContinuousHead().size(); iHead1++)
                        {
                            for(int iHead2 = iHead1; iHead2 < cl.getSortedContinuousHead().size(); iHead2++)
                            {
                                Covariance co = sa.getCovarianceAccumulator(iHead1, iHead2);

                                writer.writeStartElement("H");
                                writer.writeAttribute("o", Integer.toString(iHead1));
                                writer.writeAttribute("p", Integer.toString(iHead2));
                                writer.writeAttribute("i", XmlNumbers.formatDouble(co.getMeanX()));
                                writer.writeAttribute("j", XmlNumbers.formatDouble(co.getMeanY()));
                                writer.writeAttribute("k", XmlNumbers.formatDouble(co.getComoment()));
                                writer.writeAttribute("g", XmlNumbers.formatDouble(co.getWeight()));
                                writer.writeEndElement();
                            }
                        }

                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }
                iNodeDistribution++;
            }

            writer.writeEndElement();
        }

        writer.writeEndElement();

        writer.flush();
    }

    /**
     * Lists the distribution's variables in sorted order so that readXml can map written positions
     * onto current ones. Every context must be a head, otherwise IllegalStateException is thrown.
     */
    private static void writeVariableContexts(XMLStreamWriter writer, VariableContextCollection variableContexts) throws XMLStreamException
    {
        writer.writeStartElement("D");
        for(int i=0; i < variableContexts.size(); i++)
        {
            VariableContext vc = variableContexts.get(i);
            Integer time = vc.getTime();
            writer.writeEmptyElement("E");
            writer.writeAttribute("e", vc.getVariable().getName());
                        
            if (!vc.isHead())
            {
                throw new IllegalStateException();
            }
  
            // When the time is null, the f attribute is left out; readXml treats a blank value as
            // a null time.
            if (time != null)
            {
                writer.writeAttribute("f", Integer.toString(time));
            }
        }
        writer.writeEndElement();
    }

    /**
     * Streams the document once and keeps running state between elements: the current node from B,
     * the current slot from C, and the index maps built at the end of D. Elements must therefore
     * arrive in the order writeXml produces. The totals in A are assigned, not added, so use merge
     * to combine several saved accumulators. Unknown node or variable names raise
     * IllegalStateException.
     */
    public final void readXml(InputStream in) throws XMLStreamException
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // the format uses no DTDs or external entities
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader reader = factory.createXMLStreamReader(in, "UTF-8");

        VariableMap cMap = null;
        VariableMap dMap = null;

        Node node = null;

        TableAccessor tableAccessor = null;

        List<VariableContext> discreteVariableContexts = null;
        List<VariableContext> continuousVariableContexts = null;

        ParameterAccumulator sa = null;

        while(reader.hasNext())
        {
            int eventType = reader.next(); 

            switch(eventType)
            {
                case XMLEvent.START_ELEMENT:                    
                    String localName = reader.getLocalName();
                    if (localName != null && (localName.equals("A")))
                    {
                        // top-level element
                        this.weight = XmlNumbers.parseDouble(reader.getAttributeValue("", "a"));
                        this.count = XmlNumbers.parseLong(reader.getAttributeValue("", "b"));
                    }
                    else if (localName != null && (localName.equals("B")))
                    {
                        String nodeName = reader.getAttributeValue("", "c");

                        node = network.getNodes().get(nodeName);

                        if (node == null)
                        {
                            throw new IllegalStateException();
                        }

                        // Variable contexts belong to a single distribution, so a new node clears
                        // them; the next D starts fresh lists.
                        discreteVariableContexts = null;
                        continuousVariableContexts = null;
                    }
                    else if(localName != null && (localName.equals("C")))
                    {
                        // Finds the slot whose key has the written order by walking the
                        // distribution map in the same order used to build the statistics. For
                        // example, if the orders come out as 0, 1, 2 and d is 1, then i ends at 1.
                        Integer order = XmlNumbers.parseInt(reader.getAttributeValue("", "d"));

                        int i=0;
                        for(Map.Entry<NodeDistributionKey, ?> entry : node.getDistributions().entrySet())
                        {
                            if (entry.getKey().getRelatedNode() != null)
                            {
                                throw new IllegalStateException();
                            }

                            if (entry.getKey().getOrder() == order)
                            {
                                break;
                            }
                            i++;
                        }                            

                        // The row is chosen by the node's index. The sa picked here is used by
                        // every later element of this C.
                        sa = statistics[node.getIndex()][i];

                        double q = XmlNumbers.parseDouble(reader.getAttributeValue("", "q"));
                        sa.setWeight(q);
                    }
                    else if(localName != null && (localName.equals("D")))
                    {
                        // cMap and the table accessor are cleared here; both are rebuilt when D
                        // ends.
                        discreteVariableContexts = new ArrayList<VariableContext>();
                        continuousVariableContexts = new ArrayList<VariableContext>();

                        cMap = null;
                        tableAccessor = null;
                    }
                    else if(localName != null && (localName.equals("E")))
                    {
                        String variableName = reader.getAttributeValue("", "e");

                        Variable v;
                        v = network.getVariables().get(variableName);

                        if (v == null)
                        {
                            throw new IllegalStateException();
                        }
                        
                        Integer time = null;
                        String timeStr = reader.getAttributeValue("", "f");
                        if (!XmlNumbers.isBlank(timeStr))
                        {
                            time = XmlNumbers.parseInt(timeStr);
                        }

                        // writeXml only writes head contexts, so each one is rebuilt as a head.
                        VariableContext vc = new VariableContext(v, time, HeadTail.HEAD);

                        // Discrete variables index the table and its flags; every other variable
                        // is treated as a continuous head of a conditional linear Gaussian.
                        if (v.getValueType() == VariableValueType.DISCRETE)
                        {
                            discreteVariableContexts.add(vc);
                        }
                        else
                        {
                            continuousVariableContexts.add(vc);
                        }
                    }
                    else if(localName != null && (localName.equals("F")))
                    {
                    }
                    else if (localName != null && (localName.equals("G")))
                    {
                        int lIndex = XmlNumbers.parseInt(reader.getAttributeValue("", "l"));
                        double h = XmlNumbers.parseDouble(reader.getAttributeValue("", "h"));
                        double g = XmlNumbers.parseDouble(reader.getAttributeValue("", "g"));

                        double w = XmlNumbers.parseDouble(reader.getAttributeValue("", "w"));

                        // lIndex is a position in the written head order, and cMap turns it into
                        // the position in the current distribution.
                        MeanAndVariance mv = sa.getMoments(cMap.get(lIndex));
                        mv.set(h, g, w);
                    }
                    else if (localName != null && (localName.equals("H")))
                    {
                        int oIndexRaw = XmlNumbers.parseInt(reader.getAttributeValue("", "o"));
                        int pIndexRaw = XmlNumbers.parseInt(reader.getAttributeValue("", "p"));
                        double i = XmlNumbers.parseDouble(reader.getAttributeValue("", "i"));
                        double j = XmlNumbers.parseDouble(reader.getAttributeValue("", "j"));
                        double g = XmlNumbers.parseDouble(reader.getAttributeValue("", "g"));
                        double k = XmlNumbers.parseDouble(reader.getAttributeValue("", "k"));

                        int oIndex = cMap.get(oIndexRaw);
                        int pIndex = cMap.get(pIndexRaw);

                        Covariance ci = sa.getCovarianceAccumulator(oIndex, pIndex);
                        // The writer emits only o <= p, but after mapping the pair can come out
                        // reversed, and then the two means trade places. For example, written o=0,
                        // p=1 mapped to 1 and 0 gives dir -1 against +1, so set gets j as the
                        // first mean and i as the second. When o equals p, both signs are 0 and
                        // nothing is swapped. The argument order is weight, first mean, second
                        // mean, comoment, matching g, i, j, k as written.
                        int dir = (int)Math.signum(oIndexRaw - pIndexRaw);
                        if (dir == (int)Math.signum(oIndex - pIndex))
                        {                            
                            ci.set(g, i, j, k);
                        }
                        else
                        {
                            ci.set(g, j, i, k);
                        }
                    }
                    else if(localName != null && (localName.equals("I")))
                    {
                        int m = XmlNumbers.parseInt(reader.getAttributeValue("", "m"));
                        boolean n = XmlNumbers.parseBoolean(reader.getAttributeValue("", "n"));

                        // dMap maps the written variable position to its position among the
                        // current table's sorted variables.
                        int iWhere = dMap.get(m);

                        sa.setUnobserved(iWhere, n);
                    }
                    else if(localName != null && (localName.equals("O")))
                    {
                        int m = XmlNumbers.parseInt(reader.getAttributeValue("", "m"));
                        boolean n = XmlNumbers.parseBoolean(reader.getAttributeValue("", "n"));

                        int iWhere = dMap.get(m);

                        sa.setSoft(iWhere, n);
                    }
                    else if(localName != null && (localName.equals("J")))
                    {
                        int m = XmlNumbers.parseInt(reader.getAttributeValue("", "m"));
                        boolean n = XmlNumbers.parseBoolean(reader.getAttributeValue("", "n"));

                        int iWhere = cMap.get(m);

                        sa.setMissingHead(iWhere, n);
                    }
                    else if(localName != null && (localName.equals("K")))
                    {
                        int m = XmlNumbers.parseInt(reader.getAttributeValue("", "m"));
                        boolean n = XmlNumbers.parseBoolean(reader.getAttributeValue("", "n"));

                        int iWhere = dMap.get(m);

                        sa.setHard(iWhere, n);
                    }
                    else if(localName != null && (localName.equals("L")))
                    {
                        int m = XmlNumbers.parseInt(reader.getAttributeValue("", "m"));
                        boolean n = XmlNumbers.parseBoolean(reader.getAttributeValue("", "n"));

                        int iWhere = cMap.get(m);

                        sa.setObservedHead(iWhere, n);
                    }
                    else if(localName != null && (localName.equals("N")))
                    {
                        int m = XmlNumbers.parseInt(reader.getAttributeValue("", "m"));
                        double n = XmlNumbers.parseDouble(reader.getAttributeValue("", "n"));

                        // The cell position m follows the written variable order; the accessor
                        // converts it to the matching cell of the current table.
                        int iWhere = tableAccessor.getTableIndex(m);

                        sa.setCount(iWhere, n);
                    }                        
                    break;
                case XMLEvent.END_ELEMENT:
                    localName = reader.getLocalName();
                    // At the end of D every variable is known, so the maps used by all later
                    // elements of this C are built here.
                    if (localName != null && (localName.equals("D")))
                    {   
                        // Continuous contexts require the slot to hold a CLGaussian, otherwise the
                        // cast throws ClassCastException. When there are none, cMap stays null.
                        if (continuousVariableContexts.size() > 0)
                        {
                            CLGaussian cl = (CLGaussian)sa.getDistribution();
                            cMap = new VariableMap(cl.getSortedContinuousHead(), continuousVariableContexts);
                        }

                        Table t = sa.getDistribution().getTable();
                        tableAccessor = new TableAccessor(t, discreteVariableContexts);
                        dMap = new VariableMap(t.getSortedVariables(), discreteVariableContexts);
                    }
                    break;
            }
        }
    }

    public final void merge(ParameterAccumulator2 other)
    {
        // An accumulator with zero total weight, such as one whose task read no records, is
        // skipped entirely.
        if (other.weight == 0.0)
        {
            return;
        }

        this.weight += other.weight;
        this.count += other.count;

        for(int iNode = 0; iNode < statistics.length; iNode++)
        {
            ParameterAccumulator[] nodeStatistics = statistics[iNode];

            for(int iNodeDistribution = 0; iNodeDistribution < nodeStatistics.length; iNodeDistribution++)
            {
                ParameterAccumulator sa = other.statistics[iNode][iNodeDistribution];
                // A slot that is empty in other must also be empty here; statistics present here
                // but missing there raise IllegalStateException.
                if (sa == null)
                {
                    if (nodeStatistics[iNodeDistribution] != null)
                    {
                        throw new IllegalStateException();
                    }
                    continue;
                }
                nodeStatistics[iNodeDistribution].merge(sa);
            }
        }
    }

    /**
     * Returns null for a distribution whose statistics were not created. The second index is the
     * position in the node's distribution map.
     */
    public final ParameterAccumulator getStatistics(int fromNodeIndex, int fromNodeDistributionSortedIndex)
    {
        return statistics[fromNodeIndex][fromNodeDistributionSortedIndex];
    }

    public final double getWeight()
    {
        return weight;
    }

    public final long getCount()
    {
        return count;
    }

    /**
     * Splits reading over threads workers. Each worker has its own accumulator and evidence object
     * but shares the reader, options and one SyncState. After all workers finish, the rest are
     * merged into the first accumulator, which is returned. threads must be at least 1, because
     * Executors.newFixedThreadPool rejects anything smaller. shouldCreateStatistics(node, order)
     * decides which distributions get statistics.
     */
    public static ParameterAccumulator2 learn(Network network, EvidenceReader evidenceReader, int threads, Combiner<Node, Integer, Boolean> shouldCreateStatistics, ParameterLearningOptions options)
    {
        // One expander is shared by all accumulators; it is used only while they are built, before
        // any thread starts.
        NoisyNodeExpander e = new NoisyNodeExpander(network);

        ParameterAccumulator2[] accumulators = new ParameterAccumulator2[threads];

        for(int i=0; i < threads; i++)
        {
            accumulators[i] = new ParameterAccumulator2(network, e, shouldCreateStatistics);
        }

        DefaultReadOptions ro = new DefaultReadOptions();

        SyncState syncState = new SyncState();

        ExecutorService executorService = Executors.newFixedThreadPool(threads);
        List<Future<?>> tasks = new ArrayList<java.util.concurrent.Future<?>>(threads);
        for(int i=0; i < threads; i++)
        {
            ParameterAccumulator2 accumulator2 = accumulators[i];
            // Each task gets its own evidence object, because it is filled under the lock but read
            // afterwards without it.
            Evidence evidence = new DefaultEvidence(network);

            EvidenceReadTask task = new EvidenceReadTask(accumulator2, evidence, evidenceReader, options, syncState);
            tasks.add(executorService.submit(task));
        }
        try
        {
        // Futures are awaited in submission order, and the first failure found is rethrown as
        // IllegalStateException. For ExecutionException its cause is the exception the task threw.
        for(int i=0; i < tasks.size(); i++)
        {
            Future task = tasks.get(i);                                                       
            try
            {
                task.get();
            } catch (InterruptedException ex)
            {
                throw new IllegalStateException(ex.getMessage(), ex.getCause());
            } 
            catch (ExecutionException ex)
            {
                throw new IllegalStateException(ex.getMessage(), ex.getCause());
            }
        }
        }
        finally
        {
            // shutdown runs in both the normal and the failing path, letting running tasks finish
            // and freeing the pool threads. Tasks still running after a failure stop when they see
            // the recorded SyncState failure or when they run out of records.
            executorService.shutdown();
        }


        // Merging happens only after every future has completed, so no accumulator is still being
        // written to.
        for(int i=1; i < threads; i++)
        {
            accumulators[0].merge(accumulators[i]);
        }

        // use first
        return accumulators[0];
    }    

    /**
     * Builds one row per node and, in each row, one slot per distribution in map iteration order.
     * A slot gets an empty accumulator shaped like the expanded distribution when the predicate
     * accepts that node and order; otherwise it stays null. Every node must have noisy type NONE,
     * even nodes with no statistics requested, or IllegalStateException is thrown.
     */
    private static ParameterAccumulator[][] createStatistics(Network network, NoisyNodeExpander e, Combiner<Node, Integer, Boolean> shouldCreateStatistics)
    {
        ParameterAccumulator[][] statistics = new ParameterAccumulator[network.getNodes().size()][];

        for(int iNode = 0; iNode < statistics.length; iNode++)
        {
            Node node = network.getNodes().get(iNode);

            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new IllegalStateException();
            }

            ParameterAccumulator[] nodeStatistics = new ParameterAccumulator[node.getDistributions().size()];

            int iNodeDistribution = 0;
            for(Map.Entry<NodeDistributionKey, ?> entry : node.getDistributions().entrySet())
            {
                ParameterAccumulator sa = null;

                if (shouldCreateStatistics.combine(node, entry.getKey().getOrder()))
                {
                    // The expanded distribution only supplies the variables and the kind of
                    // distribution. The accumulator gets a fresh one: a CLGaussian for conditional
                    // linear Gaussians and a table otherwise.
                    Distribution distribution = e.getDistribution(node, entry.getKey().getOrder());
                    CLGaussian clGaussian = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;

                    if (clGaussian != null)
                    {
                        // empty CLG
                        Distribution distribution2 = new CLGaussian(clGaussian.getSortedVariables(), HeadTail.HEAD);
                        sa = new ParameterAccumulator(distribution2);
                    }
                    else
                    {
                        // empty table
                        Distribution distribution2 = new Table(distribution.getSortedVariables(), HeadTail.HEAD);
                        sa = new ParameterAccumulator(distribution2);
                    }
                }

                nodeStatistics[iNodeDistribution] = sa;
                iNodeDistribution++;
            }

            statistics[iNode] = nodeStatistics;
        }
        return statistics;
    }
}
