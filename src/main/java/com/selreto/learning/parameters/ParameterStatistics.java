/*
 * Holds the weighted counts built up during parameter learning. Each node distribution gets a
 * Table, and each CLGaussian distribution also gets per-entry Gaussian sufficient statistics and a
 * value buffer. The total weight, instance count and an optional log-likelihood are kept
 * alongside. The constructor sizes every array from the network and a LearningStatistics that
 * shares its node and distribution order. clear zeroes everything for a pass, merge adds another
 * accumulator into this one, and writeXml and readXml save and restore the totals as XML keyed by
 * node name and distribution order.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableMap;
import com.selreto.VariableValueType;
import com.selreto.WriteStreamAction;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

// Accumulated statistics used during parameter learning
final class ParameterStatistics {

  /**
   * Indexed by node position, then by distribution position in the node's distribution iteration
   * order. Each table copies the sorted variables of the matching LearningStatistics
   * distribution's table.
   */
  public Table[][] tables;
  /**
   * The third index is the table entry. The node and distribution slot stays null for
   * distributions that are not CLGaussian, which merge and clear check before looping.
   */
  public GaussianSufficientStatistics[][][] statistics;
  /**
   * One buffer per CLGaussian distribution, sized to its continuous head plus tail variable count,
   * and null for other distributions.
   */
  public double[][][] continuousValues;

  public double weightSum;
  public long instanceCount;
  /**
   * Null when log-likelihood is not tracked; clear(true) starts it at 0.0 so merge can add to it.
   */
  public Double logLikelihood;

  private int nodeCount;

  /**
   * Adapts writeXml to the NameValuesWriter callback, which supplies the output stream for
   * fileName; the arguments are captured by an anonymous WriteStreamAction.
   */
  public static void writeStatistics(final ParameterStatistics parameterStatistics, String fileName, final Network network, final LearningStatistics learningStatistics, NameValuesWriter writer)
  {
    writer.write(fileName, new WriteStreamAction()
    {
      private ParameterStatistics statistics = parameterStatistics;
      private Network targetNetwork = network;
      private LearningStatistics learning = learningStatistics;

      @Override
      public final void write(OutputStream stream)
      {
        try
        {
          statistics.writeXml(targetNetwork, learning, stream);
        }
        catch(XMLStreamException ex)
        {
          // This write method declares no checked exception, so the XML failure is rethrown
          // unchecked.
          throw new RuntimeException(ex);
        }
      }
    });
  }

  /**
   * Emits one root A element with the weight sum in h, the instance count in g, and the
   * log-likelihood in i only when it is tracked. Under it comes a B element per node named by a,
   * and under each B a C element per distribution. Each C holds its order d, its variable list E
   * and one D element per non-zero table entry. It throws if a node's table count differs from its
   * distribution count or a key has a related node. It flushes without closing, leaving the stream
   * to the caller.
   */
  public final void writeXml(Network network, LearningStatistics learningStatistics, OutputStream stream) throws XMLStreamException
  {
    XMLOutputFactory factory = XMLOutputFactory.newInstance();

    XMLStreamWriter writer = factory.createXMLStreamWriter(stream, "UTF-8");

    writer.writeStartElement("A");
    writer.writeAttribute("h", XmlNumbers.formatDouble(weightSum));
    writer.writeAttribute("g", String.valueOf(this.instanceCount));
    if (logLikelihood != null)
    {
      writer.writeAttribute("i", XmlNumbers.formatDouble(this.logLikelihood.doubleValue()));
    }

    for (int nodeIndex=0 ; nodeIndex < this.nodeCount ; nodeIndex++)
    {
      final Node node = network.getNodes().get(nodeIndex);

      writer.writeStartElement("B");
      writer.writeAttribute("a", node.getName());

      Table[] nodeTables = this.tables[nodeIndex];
      if (nodeTables.length != node.getDistributions().size()) throw new IllegalStateException();

      // Keys come in the same iteration order the constructor used, so keys[distIndex] lines up
      // with tables[nodeIndex][distIndex].
      NodeDistributionKey[] keys = node.getDistributions().getKeys().toArray(new NodeDistributionKey[node.getDistributions().getKeys().size()]);

      for (int distIndex=0 ; distIndex < nodeTables.length ; distIndex++)
      {
        Table table = nodeTables[distIndex];

        NodeDistributionKey key = keys[distIndex];
        if (key.getRelatedNode() != null) throw new UnsupportedOperationException();
        // LearningStatistics is read by node.getIndex() while the tables here are read by loop
        // position, the same pairing the constructor used.
        Distribution distribution = learningStatistics.statistics[node.getIndex()][distIndex];

        CLGaussian gaussian = null;

        if (distribution instanceof CLGaussian)
        {
          gaussian = (CLGaussian) distribution;
        }

        writer.writeStartElement("C");

        writer.writeAttribute("d", String.valueOf(key.getOrder()));

        // readXml rebuilds a TableAccessor from this variable list to turn each written index back
        // into a table index.
        writeVariables(writer, distribution.getSortedVariables());

        // Final copies let the anonymous NonZeroValues callback capture the writer, the Gaussian
        // and both indices.
        final XMLStreamWriter outWriter = writer;
        final CLGaussian headGaussian = gaussian;
        final int i = nodeIndex;
        final int i1 = distIndex;

        // Only non-zero entries are written, so zero cells are implied on read; j is the table
        // index and v its value.
        table.nonZero(new Table.NonZeroValues() {
          @Override
          public final void value(int j, double v)
          {
            try
            {
              outWriter.writeStartElement("D");
              outWriter.writeAttribute("b", String.valueOf(j));
              outWriter.writeAttribute("c", XmlNumbers.formatDouble(v));

              // For CLGaussian distributions, the sufficient statistics for entry j are nested
              // inside that entry's D element.
              if (headGaussian != null)
              {
                GaussianSufficientStatistics stats = ParameterStatistics.this.statistics[i][i1][j];

                headGaussian.getSortedContinuousHead();
                stats.writeXml(outWriter);
              }

              outWriter.writeEndElement();
            }
            catch(XMLStreamException ex)
            {
              throw new RuntimeException(ex);
            }
          }
        });

        writer.writeEndElement();
      }

      writer.writeEndElement();
    }

    writer.writeEndElement();

    writer.flush();
  }

  /**
   * Writes an E element with one empty F per variable context, giving the name in e and the time
   * in f only when one is set. Only head contexts are accepted and a tail context throws
   * IllegalStateException; readXml rebuilds every context as HEAD.
   */
  private static void writeVariables(XMLStreamWriter writer, VariableContextCollection sortedContexts) throws XMLStreamException
  {
    writer.writeStartElement("E");
    for(int i=0 ; i < sortedContexts.size() ; i++)
    {
      VariableContext vc = sortedContexts.get(i);
      Integer time = vc.getTime();

      writer.writeEmptyElement("F");
      writer.writeAttribute("e", vc.getVariable().getName());

      if (!vc.isHead())
      {
        throw new IllegalStateException();
      }

      if (time != null)
      {
        writer.writeAttribute("f", String.valueOf(time));
      }
    }
    writer.writeEndElement();
  }

  /**
   * Restores totals written by writeXml and depends on element order. A sets the totals and B
   * selects the node. C finds the distribution whose key order equals d, and E with its F children
   * collects the variable list. The end of E builds the TableAccessor and any VariableMap, and
   * only then can D and GaussianStatistics elements be applied. Only listed entries are set, so
   * unlisted entries keep whatever they held before the call. Unknown elements throw
   * XMLStreamException.
   */
  public final void readXml(Network network, LearningStatistics learningStatistics, InputStream stream) throws XMLStreamException
  {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // The format uses no DTDs, so external entities are not resolved
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

    XMLStreamReader reader = factory.createXMLStreamReader(stream, "UTF-8");

    TableAccessor accessor = null;
    Integer tableIndex = null;
    VariableMap variableMap = null;
    Node node = null;
    Distribution distribution = null;
    Integer distIndex = null;
    List<VariableContext> discreteContexts = null;
    List<VariableContext> continuousContexts = null;

    while (reader.hasNext())
    {
      int event = reader.next();
      switch (event)
      {
      case XMLStreamConstants.START_ELEMENT:
        String localName = reader.getLocalName();
        if (localName != null && localName.equals("B"))
        {
          String nodeName = reader.getAttributeValue("", "a");
          node = network.getNodes().get(nodeName);
        }
        else if (localName != null && localName.equals("A"))
        {
          weightSum = XmlNumbers.parseDouble(reader.getAttributeValue("", "h"));
          instanceCount = XmlNumbers.parseLong(reader.getAttributeValue("", "g"));

          // Reset first, so a missing or empty i attribute leaves the log-likelihood untracked.
          logLikelihood = null;
          String logLikelihoodString = reader.getAttributeValue("", "i");
          if (!XmlNumbers.isNullOrEmpty(logLikelihoodString))
          {
            logLikelihood = XmlNumbers.parseDouble(reader.getAttributeValue("", "i"));
          }
        }
        else if (localName != null && localName.equals("GaussianStatistics"))
        {
          // Uses the table index set by the preceding D element, so these nested statistics belong
          // to that entry.
          GaussianSufficientStatistics stats = statistics[node.getIndex()][distIndex][tableIndex];
          stats.readXml(variableMap, reader);
        }
        else if (localName != null && localName.equals("C"))
        {
          // Matches d against the key orders in the node's distribution iteration order, the order
          // the constructor used. For example, keys with orders 0, 1, 2 and d=1 give distIndex 1.
          // No match throws IllegalStateException.
          int order = XmlNumbers.parseInt(reader.getAttributeValue("", "d"));
          int index = 0;
          distIndex = null;
          for (Map.Entry<NodeDistributionKey, Distribution> entry : node.getDistributions().entrySet())
          {
            if (entry.getKey().getRelatedNode() != null) throw new UnsupportedOperationException();
            if (entry.getKey().getOrder() == order)
            {
              distIndex = index;
              break;
            }
            index++;
          }

          if (distIndex == null) throw new IllegalStateException();

          distribution = learningStatistics.statistics[node.getIndex()][distIndex];
        }
        else if (localName != null && localName.equals("D"))
        {
          String tableIndexString = reader.getAttributeValue("", "b");
          int logicalTableIndex = XmlNumbers.parseInt(tableIndexString);

          // b is read against the variable list from the last E; the accessor converts it to this
          // table's index, which also selects the Gaussian statistics entry.
          tableIndex = accessor.getTableIndex(logicalTableIndex);
          double value = XmlNumbers.parseDouble(reader.getAttributeValue("", "c"));

          Table table = tables[node.getIndex()][distIndex];

          // set overwrites rather than adds, so the loaded value replaces what that entry held.
          table.set(tableIndex, value);
        }
        else if (localName != null && localName.equals("E"))
        {
          // Fresh lists per distribution; discrete and continuous variables are kept apart because
          // they feed different maps at the end of E.
          discreteContexts = new ArrayList<VariableContext>();
          continuousContexts = new ArrayList<VariableContext>();

        }
        else if (localName != null && localName.equals("F"))
        {
          String variableName = reader.getAttributeValue("", "e");

          Variable variable = network.getVariables().get(variableName);
          if (variable == null) throw new IllegalStateException();

          String timeString = reader.getAttributeValue("", "f");
          Integer time = null;
          if (!XmlNumbers.isNullOrEmpty(timeString))
          {
            time = XmlNumbers.parseInt(timeString);
          }

          // Every context is rebuilt as a head, matching writeVariables, which writes only head
          // contexts.
          HeadTail headTail = HeadTail.HEAD;

          VariableContext vc = new VariableContext(variable, time, headTail);

          if (variable.getValueType() == VariableValueType.DISCRETE)
          {
            discreteContexts.add(vc);
          }
          else
          {
            continuousContexts.add(vc);
          }
        }
        else
        {
          throw new XMLStreamException(localName);
        }

        break;
      case XMLStreamConstants.END_ELEMENT:

        localName = reader.getLocalName();

        if (localName != null && localName.equals("E"))
        {
          variableMap = null;

          // Built only once the whole variable list is known; the D elements that follow need it.
          accessor = new TableAccessor(distribution.getTable(), discreteContexts);

          // Continuous variables are expected only under a CLGaussian, and the cast throws
          // ClassCastException otherwise. The VariableMap relates the listed continuous order to
          // the distribution's sorted continuous head for GaussianSufficientStatistics.readXml.
          if (continuousContexts.size() > 0)
          {
            CLGaussian gaussian = (CLGaussian) distribution;
            variableMap = new VariableMap(gaussian.getSortedContinuousHead(), continuousContexts);
          }

        }
        else if (localName != null && localName.equals("C"))
        {
          // Clears per-distribution state so a later D cannot pick up this distribution's index.
          distribution = null;
          tableIndex = null;
          distIndex = null;
        }

        break;

      }
    }
  }

  /**
   * Adds another accumulator built for the same network into this one. Totals are summed, each
   * table is added cell by cell and each Gaussian entry is updated from its counterpart. Both must
   * track log-likelihood or neither, else IllegalStateException is thrown. For example, weight
   * sums of 2.5 and 1.5 give 4.0.
   */
  public final void merge(ParameterStatistics source)
  {
    // A zero-weight source is skipped entirely, including the log-likelihood check.
    if (source.weightSum == 0.0) return;

    this.weightSum += source.weightSum;
    this.instanceCount += source.instanceCount;

    if (logLikelihood != null)
    {
      if (source.logLikelihood == null) throw new IllegalStateException();
      this.logLikelihood += source.logLikelihood;
    }
    else
    {
      if (source.logLikelihood != null) throw new IllegalStateException();
    }

    for (int i=0 ; i < nodeCount ; i++)
    {
      Table[] localNodeTables = tables[i];
      GaussianSufficientStatistics[][] stats = statistics[i];

      for (int j=0;j<localNodeTables.length;j++)
      {
        Table table = localNodeTables[j];
        table.add(source.tables[i][j]);

        GaussianSufficientStatistics[] gaussians = stats[j];
        if (gaussians != null)
        {
          for (int k=0;k<gaussians.length;k++)
          {
            gaussians[k].update(source.statistics[i][j][k]);
          }
        }

      }
    }
  }

  /**
   * Resets for a new pass. true starts the log-likelihood at 0.0 for summing, while false sets it
   * to null, so merge then requires sources without it. The arrays are kept and zeroed in place.
   */
  public final void clear(boolean logLikelihood)
  {
    if (logLikelihood)
    {
      this.logLikelihood = 0.0;
    }
    else
    {
      this.logLikelihood = null;
    }

    this.instanceCount = 0;
    this.weightSum = 0.0;

    for (int i=0 ; i < nodeCount ; i++)
    {
      Table[] localNodeTables = tables[i];
      GaussianSufficientStatistics[][] stats = statistics[i];

      for (int j=0;j<localNodeTables.length;j++)
      {
        Table table = localNodeTables[j];
        table.setAll(0.0);

        GaussianSufficientStatistics[] gaussians = stats[j];
        if (gaussians != null)
        {
          for (int k=0;k<gaussians.length;k++)
          {
            gaussians[k].reset();
          }
        }

      }
    }
  }

  /**
   * Sizes every array from the network. Each distribution gets a table copying the variable layout
   * of the matching learning distribution. Each CLGaussian also gets one
   * GaussianSufficientStatistics per table entry and a value buffer. For example, a CLGaussian
   * with 1 continuous head and 2 continuous tail variables over a 4-entry table gets 4 statistics
   * objects of dimension 3 and a 3-element buffer.
   */
  public ParameterStatistics(Network network, LearningStatistics learningStatistics)
  {
    this.nodeCount = network.getNodes().size();
    this.tables = new Table[this.nodeCount][];
    this.statistics = new GaussianSufficientStatistics[this.nodeCount][][];
    this.continuousValues = new double[this.nodeCount][][];

    for (int nodeIndex=0 ; nodeIndex < this.nodeCount ; nodeIndex++)
    {
      Node node = network.getNodes().get(nodeIndex);
      this.tables[nodeIndex] = new Table[node.getDistributions().size()];
      this.statistics[nodeIndex] = new GaussianSufficientStatistics[node.getDistributions().size()][];
      this.continuousValues[nodeIndex] = new double[node.getDistributions().size()][];

      int distIndex = 0;
      for (Map.Entry<NodeDistributionKey, Distribution> dist : node.getDistributions().entrySet())
      {
        // Reads learningStatistics by node.getIndex() and iteration position, the same pairing
        // writeXml and readXml use.
        Distribution localDistribution = learningStatistics.statistics[node.getIndex()][distIndex];
        this.tables[nodeIndex][distIndex] = new Table(localDistribution.getTable().getSortedVariables());

        CLGaussian gaussian = null;

        if (localDistribution instanceof CLGaussian)
        {
          gaussian = (CLGaussian) localDistribution;
        }

        if (gaussian != null)
        {
          this.statistics[nodeIndex][distIndex] = new GaussianSufficientStatistics[localDistribution.getTable().size()];

          int continuousCount = gaussian.getSortedContinuousHead().size() + gaussian.getSortedContinuousTail().size();
          this.continuousValues[nodeIndex][distIndex] = new double[continuousCount];

          for (int tableIndex=0 ; tableIndex < this.statistics[nodeIndex][distIndex].length ; tableIndex++)
          {
            this.statistics[nodeIndex][distIndex][tableIndex] = new GaussianSufficientStatistics(continuousCount);
          }
        }

        distIndex++;
      }
    }
  }
}
