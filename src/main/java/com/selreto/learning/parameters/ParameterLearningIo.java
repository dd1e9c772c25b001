/*
 * Moves learning inputs through labelled NameValues stores. Each write method registers a
 * WriteStreamAction under a label that serializes a string, learner, specification list, network
 * or options. Each read method opens the labelled stream, loads a fresh object from it and closes
 * the stream in finally. Checked XML and IO exceptions are rethrown as RuntimeException, so
 * callers declare none. Separately, an instance holds one ParameterResampler per non-null
 * distribution of a LearningStatistics, looked up by node and distribution index.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.WriteStreamAction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * Provides static methods to aid in distributed parameter learning.
 */
class ParameterLearningIo
{

    /**
     * Indexed by node position, then by distribution position. Rows and entries stay null wherever
     * the statistics held none.
     */
    private ParameterResampler[][] distributions;

    /**
     * Writes the text as UTF-8 bytes and flushes, without closing the stream handed in by the
     * writer.
     */
    public static void writeString(String label, final String value, NameValuesWriter output) {
        output.write(label, new WriteStreamAction() {
            private String text = value;

            @Override
            public final void write(OutputStream stream) {
                try {
                    stream.write(text.getBytes("UTF-8"));
                    stream.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * The learner is captured by reference, so its XML reflects its state at the moment the writer
     * runs the action.
     */
    public static void writeLearner(String label, NameValuesWriter output, final ParameterAccumulator2 learner) {
        output.write(label, new WriteStreamAction() {
            private ParameterAccumulator2 learner2 = learner;

            @Override
            public final void write(OutputStream stream) {
                try {
                    learner2.writeXml(stream);
                } catch (XMLStreamException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public static void writeDistributionSpecifications(final List<DistributionSpecification> specifications, NameValuesWriter output) {
        // With a null list, nothing is written under this fixed label and the entry is simply
        // absent.
        if (specifications != null) {
            output.write("DistributionSpecifications", new WriteStreamAction() {
                private List<DistributionSpecification> list = specifications;

                @Override
                public final void write(OutputStream stream) {
                    try {
                        DistributionSpecification.writeSpecifications(list, stream);
                    } catch (XMLStreamException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }    

    public static Network readNetwork(String label, NameValuesReader input) {
        Network result = new Network();

        // Starts null so the finally block skips closing when input.read itself throws.
        InputStream stream = null;
        try {
            stream = input.read(label);
            try {
               result.load(stream);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return result;
    }    

    public static ParameterAccumulator2 readLearner(String label, final Network network, final DistributionSpecifications specifications, NameValuesReader input) {
        ParameterAccumulator2 result;
        InputStream stream = null;
        try {
            stream = input.read(label);
            // The learner is given a NoisyNodeExpander and a combiner that asks
            // ParameterLearning.hasSpecification about each node and order pair. Only after that
            // is its saved state read from the stream.
            result = new ParameterAccumulator2(network, new NoisyNodeExpander(network), new Combiner<Node, Integer, Boolean>() {

                @Override
                public final Boolean combine(Node value1, Integer value2) {
                    Node node = value1;
                    // Unboxes the order; a null Integer here would throw a
                    // NullPointerException.
                    int order = value2;
                    
                    return ParameterLearning.hasSpecification(specifications, node, order);
                }
            });
            try {
                result.readXml(stream);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return result;
    }

    public static ParameterLearningOptions readOptions(String label, NameValuesReader input) {
        // Starts from a default instance, which read then fills from the stream.
        ParameterLearningOptions result = new ParameterLearningOptions();

        InputStream stream = null;
        try {
            stream = input.read(label);
            try {
               result.read(stream);
            } catch (XMLStreamException e) {
                throw new RuntimeException(e);
            }
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return result;
    }    

    public static void writeNetwork(String label, final Network network, NameValuesWriter output) {
        output.write(label, new WriteStreamAction() {
            private Network n = network;

            @Override
            public final void write(OutputStream stream) {
                try {
                    n.save(stream);
                } catch (XMLStreamException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public static void writeOptions(String label, final ParameterLearningOptions options, NameValuesWriter output) {
        output.write(label, new WriteStreamAction() {
            private ParameterLearningOptions opt = options;

            @Override
            public final void write(OutputStream stream) {
                try {
                    opt.write(stream);
                } catch (XMLStreamException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /**
     * Returns null for a distribution the statistics lacked. For a node whose statistics row was
     * null, the row here is null too, so indexing it throws a NullPointerException.
     */
    public ParameterResampler getDistribution(int node, int index) {
        return this.distributions[node][index];
    }

    public ParameterLearningIo(Network network, LearningStatistics statistics) {
        // Sized by the network's node count, so statistics.statistics must have at least that many
        // rows.
        this.distributions = new ParameterResampler[network.getNodes().size()][];
        Distribution[][] distributions2 = statistics.statistics;

        for (int i = 0; i < this.distributions.length; ++i) {
            if (distributions2[i] != null) {
                this.distributions[i] = new ParameterResampler[distributions2[i].length];
                for (int j = 0; j < distributions2[i].length; ++j) {
                    Distribution distribution = distributions2[i][j];
                    if (distribution != null)
                        this.distributions[i][j] = new ParameterResampler(distribution);
                }
            }
        }
    }
}
