/*
 * Learns the distributions of a network from cases in repeated passes. A first pass gathers global
 * statistics. Optional initialisation then fills distributions by sampling or clustering the data.
 * Each iteration runs inference on the cases, adds posterior-weighted counts and Gaussian
 * sufficient statistics into per-distribution tables, and rebuilds the distributions from them
 * until convergence, the iteration limit, a stop or a cancellation. The same steps run either
 * locally, with one inference context per thread sharing one evidence reader, or through a
 * distributer: learnInternal writes options, network, specifications and a phase name into its
 * configuration, and learnDistributedMapper and learnDistributedReducer dispatch on that phase.
 * Networks with noisy nodes are learned on a decomposed copy, and the results are copied back.
 */
package com.selreto.learning.parameters;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.CollectionAction;
import com.selreto.Distributer;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NodeDistributions;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.NotSpdException;
import com.selreto.ParameterCountOptions;
import com.selreto.ParameterCounter;
import com.selreto.State;
import com.selreto.Stop;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.WriteStreamAction;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.distributed.EvidencePartition;
import com.selreto.inference.DecisionAlgorithm;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.InterventionType;
import com.selreto.inference.QueryDistribution;
import com.selreto.inference.QueryDistributionCollection;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.learning.structure.MappingEvidenceReaderCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.Random;

import javax.xml.stream.XMLStreamException;

/**
 * Initializes and learns the distributions of a network from data, either locally or distributed over
 * mappers and reducers.  Time series and networks with noisy nodes are supported.
 */
public final class ParameterLearning
{
    /**
     * The network whose distributions every learn call overwrites in place; the constructor
     * attaches changeMonitor to it.
     */
    private Network network;
    private InferenceFactory factory;
    /**
     * Registered on the network in the constructor. Once any structural event sets its flag, the
     * instance learn method refuses to run, because per-node arrays built from the network would
     * no longer line up with its nodes and variables.
     */
    private ChangeMonitor changeMonitor = new ChangeMonitor();

    /**
     * Creates a parameter learning instance.
     * @param network Network
     * @param factory Inference factory
     */
    public ParameterLearning(Network network, InferenceFactory factory)
    {
        // Both arguments are checked before the monitor is attached, so a failed construction
        // leaves no monitor registered on the network.
        if (network == null)
        {
            throw new NullPointerException("network");
        }
        if (factory == null)
        {
            throw new NullPointerException("factory");
        }
        this.network = network;
        // ChangeMonitor ignores distributionChanged, so the distribution updates made by learning
        // itself do not mark the instance as unusable; only node, variable, link, state and
        // noisy-setting changes do.
        this.network.addMonitor(this.changeMonitor);
        this.factory = factory;

        int nodeCount = network.getNodes().size();
    }

    /**
     * The network used for learning. Iterative learning methods will make progressively more changes to this network's distributions.
     * @return The network used for learning.
     */
    public Network getNetwork()
    {
        return network;
    }

    /**
     * Decides whether a node's distribution of a given order takes part in learning. An excluded
     * node never does. With no specifications at all, every other node and order does. Otherwise
     * only pairs that have a specification do. For example, with a specification for node A order
     * 0 only, A order 1 and every order of B return false.
     */
    static boolean hasSpecification(DistributionSpecifications specifications, Node node, int order)
    {
        // Exclusion is checked before the specifications, so a specification for an excluded node
        // has no effect.
        if (XmlNumbers.isExcluded(node, true))
        {
            return false;
        }

        // A null specification set means learn everything, which differs from an empty set, where
        // nothing has a specification.
        if (specifications != null)
        {
            DistributionSpecification specification = specifications.getSpecification(node, order);
            if (specification != null)
            {
                return true;
            }
        }
        else
        {
            return true;
        }
        return false;
    }

    /**
     * Decides whether a distribution must be initialised before iterating. Checks run in order: an
     * excluded node returns false; a noisy node throws; a distribution that cannot be updated
     * returns false; with no specifications the option decides; an unspecified pair returns false;
     * otherwise the specification's own initialize flag wins over the option. It also throws when
     * a pair is to be learned without initialisation while it has no distribution yet.
     */
    static boolean shouldInitialize(
        DistributionSpecifications specifications,
        Node node,
        int order,
        InitializationOptions options)
    {
        if (XmlNumbers.isExcluded(node, true))
        {
            return false;
        }

        // Noisy nodes must already have been decomposed by learnWithNoisyNodes before reaching
        // here; finding one is a state error, not a skip.
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
        {
            throw new IllegalStateException();
        }

        // The check uses a key with this order and no related node, the same key form
        // resolveSourceKey produces for decomposed nodes.
        if (!node.getDistributions().canUpdate(new NodeDistributionKey(order, null)))
        {
            return false;
        }
        boolean shouldInitialize;
        boolean found;
        if (specifications == null)
        {
            found = true;
            // found is set to true here so the null-distribution check below also applies when
            // learning without specifications.
            shouldInitialize = options.getInitializeDistributions();
        }
        else
        {
            DistributionSpecification specification = specifications.getSpecification(node, order);
            found = specification != null;

            if (!found)
            {
                // not specified - do nothing
                shouldInitialize = false;
            }
            else
            {
                // A Boolean that is null on the specification means defer to the options. A
                // non-null value overrides them in either direction, so one node can be forced to
                // initialise while the options say not to.
                if (specification.getInitialize() != null)
                {
                    // specification overrides the options
                    shouldInitialize = specification.getInitialize();
                }
                else
                {
                    shouldInitialize = options.getInitializeDistributions();
                }
            }
        }
        // A pair that will be learned but not initialised must already have a distribution to
        // start from. Throwing here stops learning from running on a missing table; unspecified
        // pairs are exempt because they are not learned.
        if (found && !shouldInitialize && node.getDistributions().get(order) == null)
        {
            throw new IllegalStateException(String.format("Cannot learn node [%s] distribution order [%d] when initialization is set to false, and the distribution is null.", node.getName(), order));
        }
        return shouldInitialize;
    }

    /**
     * Learns the distributions of the network from an evidence source.  The existing distributions of
     * the network are modified during the learning process.
     * @param readerCommand A command that will create an evidence reader to use for learning.
     * @param options Options to use for learning.
     * @return Learning result.
     */
    public ParameterLearningOutput learn(
        EvidenceReaderCommand readerCommand,
        ParameterLearningOptions options)
    {
        // Passing null specifications means every non-excluded node and order is learned and
        // initialisation follows the options alone.
        return learn(readerCommand, null, options);
    }

    /**
     * Aggregates the outputs of the mappers for a phase of distributed learning.
     * @param inputs Inputs.
     * @param configuration Configuration.
     * @param output output.
     */
    public static void learnDistributedReducer(
        Iterable<NameValuesReader> inputs,
        NameValuesReader configuration,
        NameValuesWriter output)
    {
        // The reducer half of one distributed phase. The inputs are wrapped in a cursor so each
        // branch can consume the mapper outputs one at a time with advance and current. The
        // configuration is the one the driver wrote, and the phase name selects how outputs are
        // combined and under which key the result is written back.
        ReadTask<NameValuesReader> readTask = new IteratorCursor<>(inputs.iterator());
        try
        {
            if (configuration == null)
            {
                throw new NullPointerException("configuration");
            }
            if (output == null)
            {
                throw new NullPointerException("output");
            }
            // The phase text must equal one of the literal names below, exactly as written by the
            // driver and matched by learnDistributedMapper. Every branch also tests for null, so a
            // missing phase ends in the not-recognized exception.
            String phase = XmlNumbers.readText(configuration.read("Phase"), "UTF-8");

            // The reducer runs without shared state, so the network, specifications and options
            // are rebuilt from the configuration on every call. The specifications are parsed
            // against this rebuilt network.
            Network network = ParameterLearningIo.readNetwork("Network", configuration);

            List<DistributionSpecification> specificationList = readDistributionSpecifications(network, configuration);

            ParameterLearningOptions options = ParameterLearningIo.readOptions("ParameterLearningOptions", configuration);
            // Global statistics from each mapper are merged into one ParameterAccumulator2 and
            // written under the same key the driver reads in computeGlobalStatistics. Zero inputs
            // is an error, not an empty result.
            if (phase != null && phase.equals("PhaseGlobalStatistics"))
            {
                ParameterAccumulator2 accumulator = null;
                while (readTask.advance())
                {
                    ParameterAccumulator2 item = ParameterLearningIo.readLearner(
                        "GlobalStatistics",
                        network,
                        specificationList == null ? null : new DistributionSpecifications(specificationList),
                        readTask.current());
                    // The first mapper output becomes the accumulator and later ones are merged
                    // into it, so no separate empty accumulator needs to be built with the right
                    // shape.
                    if (accumulator == null)
                    {
                        accumulator = item;
                    }
                    else
                    {
                        accumulator.merge(item);
                    }
                }
                if (accumulator == null)
                {
                    throw new IllegalStateException("Nothing to aggregate");
                }
                // The accumulator is copied to a final local so the anonymous writer can capture
                // it. The write override declares no checked exceptions, so XML errors are
                // rethrown unchecked.
                final ParameterAccumulator2 a = accumulator;
                output.write("GlobalStatistics", new WriteStreamAction()
                {
                    @Override
                    public void write(OutputStream stream)
                    {
                        try
                        {
                            a.writeXml(stream);
                        }
                        catch (XMLStreamException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }
                });
            }
            else if (phase != null && phase.equals("PhaseInitializationInitial"))
            {
                // The seed comes from the options when set; otherwise resolveSeed draws a fresh
                // one on this call.
                int seed = resolveSeed(options);
                Random random = new Random(seed);
                DistributionSpecifications specifications = specificationList == null ? null : new DistributionSpecifications(specificationList);
                ParameterAccumulator2 accumulator = ParameterLearningIo.readLearner("GlobalStatistics", network, specifications, configuration);
                LearningStatistics statistics = new LearningStatistics(network, options);
                // The variable groups are rebuilt from the global statistics the driver stored in
                // the configuration, so they come out in the same order as the groups the mappers
                // built from the same data.
                NamedVariableGroup[] groups = DistributionSpecifications.createGroups(network, statistics, specifications, accumulator, options);
                DistributedParameterLearner.resampleStatistics(network, groups, readTask, output, random);
            }
            else if (phase != null && phase.equals("0E7FF671-5932-45FC-BD6A-3F11D027FAE7"))
            {
                DistributionSpecifications specifications = specificationList == null ? null : new DistributionSpecifications(specificationList);
                ParameterAccumulator2 accumulator = ParameterLearningIo.readLearner("GlobalStatistics", network, specifications, configuration);
                LearningStatistics statistics = new LearningStatistics(network, options);
                NamedVariableGroup[] groups = DistributionSpecifications.createGroups(network, statistics, specifications, accumulator, options);
                DistributedParameterLearner.concatenateTensors(groups, readTask, output);
            }
            else if (phase != null && phase.equals("C9C104D8-C9C4-4ECF-ADC1-11FD057C847A"))
            {
                DistributionSpecifications specifications = specificationList == null ? null : new DistributionSpecifications(specificationList);
                ParameterAccumulator2 accumulator = ParameterLearningIo.readLearner("GlobalStatistics", network, specifications, configuration);
                LearningStatistics statistics = new LearningStatistics(network, options);
                NamedVariableGroup[] groups = DistributionSpecifications.createGroups(network, statistics, specifications, accumulator, options);
                DistributedParameterLearner.reduceWeightedVectors(groups, readTask, output);
            }
            else if (phase != null && phase.equals("2E42A61A-A36E-4490-81DD-84499DD64EE7"))
            {
                // This reduction works on the mapper outputs alone and needs no network,
                // specifications or groups.
                DistributedParameterLearner.reduceSums(readTask, output);
            }
            else if (phase != null && phase.equals("CF6EA65A-288B-49B3-8550-F81FD8E3A62E"))
            {
                // Sample reduction gets fresh LearningStatistics built from the rebuilt network
                // and options instead of the global statistics used by the other clustering
                // phases.
                DistributedParameterLearner.reduceSamples(
                    network,
                    new LearningStatistics(network, options),
                    readTask,
                    output);
            }
            else if (phase != null && phase.equals("PhaseInitialization"))
            {
                // Initialization and iteration statistics are combined the same way; the two
                // branches differ only in the key read from mappers and written to the output,
                // which initializeDistributed and learnInternal read back.
                LearningStatistics statistics = new LearningStatistics(network, options);
                ParameterStatistics acu = aggregateStatistics(readTask, "InitializationStatistics", network, specificationList, options);
                ParameterStatistics.writeStatistics(acu, "InitializationStatistics", network, statistics, output);
            }
            else if (phase != null && phase.equals("PhaseIteration"))
            {
                LearningStatistics statistics = new LearningStatistics(network, options);
                ParameterStatistics acu = aggregateStatistics(readTask, "IterationStatistics", network, specificationList, options);
                ParameterStatistics.writeStatistics(acu, "IterationStatistics", network, statistics, output);
            }
            else if (phase != null && phase.equals("PhaseFinalStatistics"))
            {
                // Final statistics are per-mapper log-likelihood sums held in ValueAccumulator
                // objects, merged into the first one read, as in the global statistics phase.
                ValueAccumulator accumulator = null;
                while (readTask.advance())
                {
                    ValueAccumulator item = new ValueAccumulator();
                    InputStream stream = null;
                    try
                    {
                        // Each input stream is closed in the finally block even when XML parsing
                        // fails, and a failed close is rethrown unchecked.
                        stream = readTask.current().read("FinalStatistics");
                        try
                        {
                            item.readXml(stream);
                        }
                        catch (XMLStreamException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }
                    finally
                    {
                        if (stream != null)
                        {
                            try
                            {
                                stream.close();
                            }
                            catch (IOException ex)
                            {
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                    // Merging into the first item keeps the total correct for any number of
                    // mappers; a single mapper's value is passed through unchanged.
                    if (accumulator == null)
                    {
                        accumulator = item;
                    }
                    else
                    {
                        accumulator.merge(item);
                    }
                }
                if (accumulator == null)
                {
                    throw new IllegalStateException("Nothing to aggregate");
                }
                final ValueAccumulator a = accumulator;
                output.write("FinalStatistics", new WriteStreamAction()
                {
                    @Override
                    public void write(OutputStream stream)
                    {
                        try
                        {
                            a.writeXml(stream);
                        }
                        catch (XMLStreamException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }

                });
            }
            else
            {
                throw new IllegalStateException(String.format("Phase [%s] not recognized", phase));
            }
        }
        finally
        {
            // the inputs belong to the caller, which closes them
        }
    }

    /**
     * Reads a ParameterStatistics object under the given key from every mapper output and merges
     * them into the first. It throws when no outputs arrive, so the caller never writes empty
     * statistics.
     */
    private static ParameterStatistics aggregateStatistics(
        ReadTask<NameValuesReader> readTask,
        String key,
        Network network,
        List<DistributionSpecification> distributionSpecifications,
        ParameterLearningOptions options)
    {

        // Each item is read with its own fresh LearningStatistics in readStatistics, so merging is
        // the only point where the outputs meet.
        ParameterStatistics accumulator = null;
        while (readTask.advance())
        {
            DistributionSpecifications specifications = distributionSpecifications == null ? null : new DistributionSpecifications(distributionSpecifications);
            NameValuesReader reader = readTask.current();
            ParameterStatistics item = readStatistics(
                key,
                network,
                reader,
                options);
            if (accumulator == null)
            {
                accumulator = item;
            }
            else
            {
                accumulator.merge(item);
            }
        }
        if (accumulator == null)
        {
            throw new IllegalStateException("Nothing to aggregate");
        }
        return accumulator;
    }

    /**
     * Reads the optional specification list from a configuration. It returns null when the key is
     * absent, which every caller turns into a null DistributionSpecifications, meaning all nodes
     * are learned. The network must already be read, since specifications are parsed against it.
     */
    private static List<DistributionSpecification> readDistributionSpecifications(Network network, NameValuesReader reader)
    {
        List<DistributionSpecification> specificationList;
        // Presence is checked first because learnInternal may have written no specifications for a
        // run without them.
        if (reader.contains("DistributionSpecifications"))
        {
            InputStream stream = null;
            try
            {
                stream = reader.read("DistributionSpecifications");
                try
                {
                    specificationList = DistributionSpecification.readSpecifications(network, stream);
                }
                catch (XMLStreamException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        else
        {
            // Null is kept distinct from an empty list; the two lead to different behaviour in
            // hasSpecification.
            specificationList = null;
        }
        return specificationList;
    }

    /**
     * Processes an evidence partition for a single phase of distributed learning.
     * @param partition Evidence partition.
     * @param configuration Configuration.
     * @param output Output.
     * @param factory Inference factory.
     */
    public static void learnDistributedMapper(
        EvidencePartition<DistributedMapperContext> partition,
        NameValuesReader configuration,
        NameValuesWriter output,
        InferenceFactory factory)
    {
        // The mapper half of one distributed phase: it processes one evidence partition and writes
        // its partial result under the key the matching reducer branch reads. All four arguments
        // are required, and the network, specifications, options and seed are rebuilt from the
        // configuration in the same order as in the reducer.
        if (partition == null)
        {
            throw new NullPointerException("partition");
        }
        if (configuration == null)
        {
            throw new NullPointerException("configuration");
        }
        if (output == null)
        {
            throw new NullPointerException("output");
        }
        if (factory == null)
        {
            throw new NullPointerException("factory");
        }

        // The phase text selects the branch below and must match the literal names used by the
        // driver and the reducer.
        String phase = XmlNumbers.readText(configuration.read("Phase"), "UTF-8");
        Network network = ParameterLearningIo.readNetwork("Network", configuration);
        List<DistributionSpecification> specificationList = readDistributionSpecifications(network, configuration);
        ParameterLearningOptions options = ParameterLearningIo.readOptions("ParameterLearningOptions", configuration);
        int seed = resolveSeed(options);
        DistributionSpecifications specifications = specificationList == null ? null : new DistributionSpecifications(specificationList);

        // The mapper context carries the rebuilt network to the partition when it creates its
        // evidence reader.
        DistributedMapperContext distributedMapperContext = new DistributedMapperContext();
        distributedMapperContext.setNetwork(network);

        EvidenceReader reader = null;
        try
        {
            // The reader is created inside the try so the finally block closes it for every phase,
            // including an unrecognised one.
            reader = partition.createEvidenceReader(distributedMapperContext);

            // One learning pass over this partition. Global statistics supply the per-distribution
            // evidence patterns used to build query distributions, and the partial counts are
            // written under IterationStatistics for the reducer to merge.
            if (phase != null && phase.equals("PhaseIteration"))
            {
                ParameterAccumulator2 globalStatistics = ParameterLearningIo.readLearner(
                    "GlobalStatistics",
                    network,
                    specifications,
                    configuration);

                StopFlag stop = new StopFlag();

                LearningStatistics statistics = new LearningStatistics(network, options);
                // No Stop is passed, so the threads run the whole partition, while the
                // cancellation from the options can still abort it with an exception.
                ParameterStatistics acu = runMapperIteration(
                    network,
                    factory,
                    options,
                    statistics,
                    reader,
                    specifications,
                    globalStatistics,
                    null,
                    options.getCancellation(),
                    stop);

                NoisyNodeExpander expander = new NoisyNodeExpander(network);
                ParameterStatistics.writeStatistics(acu, "IterationStatistics", network, statistics, output);
            }
            else if (phase != null && phase.equals("PhaseGlobalStatistics"))
            {
                // The first distributed round; accumulateStatistics throws if this partition
                // carries zero total weight.
                ParameterAccumulator2 accumulator = accumulateStatistics(
                    network,
                    reader,
                    options,
                    specifications);
                ParameterLearningIo.writeLearner("GlobalStatistics", output, accumulator);
            }
            else if (phase != null && phase.equals("PhaseInitializationInitial"))
            {
                // Every randomised phase seeds its own Random from the resolved seed, so with a
                // fixed seed in the options each mapper draws the same sequence.
                ParameterAccumulator2 globalStatistics = ParameterLearningIo.readLearner(
                    "GlobalStatistics",
                    network,
                    specifications,
                    configuration);
                LearningStatistics statistics = new LearningStatistics(network, options);
                Random random = new Random(seed);
                DistributedParameterLearner.learnRandomizedDirect(
                    network,
                    reader,
                    statistics,
                    specifications,
                    globalStatistics,
                    options,
                    random,
                    output);
            }
            else if (phase != null && phase.equals("0E7FF671-5932-45FC-BD6A-3F11D027FAE7"))
            {
                // This and the next three branches each read the global statistics and pass them,
                // with the partition reader, to one DistributedParameterLearner step that writes
                // its own output keys.
                ParameterAccumulator2 globalStatistics = ParameterLearningIo.readLearner(
                    "GlobalStatistics",
                    network,
                    specifications,
                    configuration);
                LearningStatistics statistics = new LearningStatistics(network, options);
                Random random = new Random(seed);
                DistributedParameterLearner.learnRandomized(
                    network,
                    reader,
                    statistics,
                    specifications,
                    globalStatistics,
                    options,
                    random,
                    configuration,
                    output);
            }
            else if (phase != null && phase.equals("2E42A61A-A36E-4490-81DD-84499DD64EE7"))
            {
                ParameterAccumulator2 globalStatistics = ParameterLearningIo.readLearner(
                    "GlobalStatistics",
                    network,
                    specifications,
                    configuration);
                LearningStatistics statistics = new LearningStatistics(network, options);
                DistributedParameterLearner.learnSumReduced(
                    network,
                    reader,
                    statistics,
                    specifications,
                    globalStatistics,
                    options,
                    configuration,
                    output);
            }
            else if (phase != null && phase.equals("C9C104D8-C9C4-4ECF-ADC1-11FD057C847A"))
            {
                ParameterAccumulator2 globalStatistics = ParameterLearningIo.readLearner(
                    "GlobalStatistics",
                    network,
                    specifications,
                    configuration);
                LearningStatistics statistics = new LearningStatistics(network, options);
                DistributedParameterLearner.learnMaximumLikelihood(
                    network,
                    reader,
                    statistics,
                    specifications,
                    globalStatistics,
                    options,
                    configuration,
                    output);
            }
            else if (phase != null && phase.equals("CF6EA65A-288B-49B3-8550-F81FD8E3A62E"))
            {
                ParameterAccumulator2 globalStatistics = ParameterLearningIo.readLearner(
                    "GlobalStatistics",
                    network,
                    specifications,
                    configuration);
                LearningStatistics statistics = new LearningStatistics(network, options);
                DistributedParameterLearner.reduceMapper(
                    network,
                    reader,
                    statistics,
                    specifications,
                    globalStatistics,
                    options,
                    configuration,
                    output,
                    new Random(seed));
            }
            else if (phase != null && phase.equals("PhaseInitialization"))
            {
                // The driver sends this phase only for the SAMPLING method, so any other method
                // here is a state error.
                ParameterAccumulator2 accumulator = ParameterLearningIo.readLearner(
                    "GlobalStatistics",
                    network,
                    specifications,
                    configuration);
                Random random = new Random(seed);
                LearningStatistics statistics = new LearningStatistics(network, options);

                ParameterStatistics acu;
                // A switch is used for the method, with its default throwing, so a new method
                // value cannot fall through silently.
                InitializationMethod method = options.getInitialization().getMethod();
                switch (method)
                {
                    case SAMPLING:
                        acu = initializeSampling(
                            network,
                            factory,
                            statistics,
                            reader,
                            specifications,
                            accumulator,
                            random,
                            options);
                        break;
                    default:
                        throw new IllegalStateException();
                }

                NoisyNodeExpander expander = new NoisyNodeExpander(network);
                ParameterStatistics.writeStatistics(acu, "InitializationStatistics", network, statistics, output);
            }
            else if (phase != null && phase.equals("PhaseFinalStatistics"))
            {
                // The final phase sums per-case log-likelihoods over the partition with the
                // learned network; the reducer adds the mapper sums together.
                ParameterAccumulator2 globalStatistics = ParameterLearningIo.readLearner(
                    "GlobalStatistics",
                    network,
                    specifications,
                    configuration);

                boolean hasTerminalNodes = hasTerminalNodes(network);
                LearningStatistics statistics = new LearningStatistics(network, options);
                globalStatistics.getWeight();

                // The total is written under FinalStatistics, which learnInternal reads back as
                // the log-likelihood of the whole data set.
                ValueAccumulator accumulator = accumulateFinal(network, factory, statistics, reader, options);

                output.write("FinalStatistics", new WriteStreamAction()
                {
                    @Override
                    public void write(OutputStream stream)
                    {
                        try
                        {
                            accumulator.writeXml(stream);
                        }
                        catch (XMLStreamException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }

                });
            }
            else
            {
                throw new IllegalStateException(String.format("Phase [%s] not recognized", phase));
            }
        }
        finally
        {
            // The evidence reader belongs to this method, so it is closed here whatever the phase
            // outcome.
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Reads one mapper's ParameterStatistics from the given key. The object is sized from
     * LearningStatistics built for this network and options, so its tables match those of the
     * other inputs it is later merged with.
     */
    private static ParameterStatistics readStatistics(
        String key,
        Network network,
        NameValuesReader reader,
        ParameterLearningOptions options)
    {
        InputStream stream = null;
        try
        {
            stream = reader.read(key);

            // The statistics object is needed both to size the accumulator and by readXml to place
            // the parsed values.
            LearningStatistics statistics = new LearningStatistics(network, options);
            ParameterStatistics accumulator = new ParameterStatistics(network, statistics);
            try
            {
                accumulator.readXml(network, statistics, stream);
                return accumulator;
            }
            catch (XMLStreamException ex)
            {
                throw new RuntimeException(ex);
            }
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }

    }

    /**
     * Learns using a Map-Reduce like process.  The existing distributions of
     * the network are modified during the learning process.
     * @param network The network to learn.
     * @param options Options to use for learning.
     * @param distributer Implementation of the <code>Distributer</code> interface that will
     * distribute the algorithm over mappers / reducers.
     * @return Learning results.
     */
    public static ParameterLearningOutput learnDistributed(
        Network network,
        ParameterLearningOptions options,
        Distributer<DistributerContext> distributer)
    {
        // Distributed learning needs a distributer with a configuration, because every phase
        // exchanges data through it. No inference factory or reader command is passed, since
        // mappers supply their own.
        if (distributer == null)
        {
            throw new NullPointerException("distributer");
        }
        if (distributer.getConfiguration() == null)
        {
            throw new IllegalArgumentException("distributer.Configuration cannot be null");
        }

        // Null specifications mean all nodes and orders are learned and initialisation follows the
        // options.
        return learnInternal(
            network,
            null,
            null,
            null,
            options,
            distributer);
    }

    /**
     * Learns using a Map-Reduce like process.  The existing distributions of
     * the network are modified during the learning process.
     * @param network The network to learn.
     * @param distributionSpecifications Distribution specifications.
     * @param options Options to use for learning.
     * @param distributer Implementation of the <code>Distributer</code> interface that will
     * distribute the algorithm over mappers / reducers.
     * @return Learning results.
     */
    public static ParameterLearningOutput learnDistributed(
        Network network,
        List<DistributionSpecification> distributionSpecifications,
        ParameterLearningOptions options,
        Distributer<DistributerContext> distributer)
    {
        // Same as the overload above but with specifications, which are also written into the
        // configuration for every phase.
        if (distributer == null)
        {
            throw new NullPointerException("distributer");
        }

        return learnInternal(
            network,
            null,
            null,
            distributionSpecifications,
            options,
            distributer);
    }

    /**
     * Learns the distributions of the network from an evidence source. The existing distributions of
     * the network are modified during the learning process.  Distributions are initialised first where
     * required by the options or specifications.
     * @param readerCommand A command that will create an evidence reader to use for learning.
     * @param specifications Distribution specifications.
     * @param options Options to use for learning.
     * @return Learning result.
     */
    public ParameterLearningOutput learn(
        EvidenceReaderCommand readerCommand,
        List<DistributionSpecification> specifications,
        ParameterLearningOptions options)
    {

        // Unlike the distributed entry points, the instance method reads evidence locally, so a
        // reader command is required.
        if (readerCommand == null)
        {
            throw new NullPointerException("readerCommand");
        }
        // Once a structural change has been seen the flag never resets, so a new ParameterLearning
        // must be created after editing the network.
        if (changeMonitor.isChanged())
        {
            throw new IllegalStateException("Structural changes have been made to the network.  This instance can no longer be used.");
        }

        return learnInternal(
            this.network,
            this.factory,
            readerCommand,
            specifications,
            options,
            null);
    }

    /**
     * The shared driver for local and distributed learning. It validates the network against the
     * options, reroutes networks with noisy nodes, computes global statistics, initialises
     * distributions if needed, then iterates passes and updates until convergence, the iteration
     * limit, a stop or a cancellation. Afterwards it optionally saves hyperparameters, computes
     * the final log-likelihood and BIC, and applies uniform decision post-processing. Local runs
     * reopen the reader for every pass; distributed runs rewrite the configuration before every
     * round.
     */
    private static ParameterLearningOutput learnInternal(
        Network network,
        InferenceFactory factory,
        EvidenceReaderCommand readerCommand,
        List<DistributionSpecification> distributionSpecifications,
        ParameterLearningOptions options,
        Distributer<DistributerContext> distributer)
    {
        if (options == null)
        {
            throw new NullPointerException("options");
        }
        // Local runs read through the command and distributed runs through the distributer; at
        // least one source must be present.
        if (readerCommand == null && distributer == null)
        {
            throw new IllegalStateException("Reader cannot be null unless processing is distributed.");
        }

        // Validation happens before any pass reads data. Experience tables are rejected, decision
        // variables need a post-processing method other than NOT_APPLICABLE, and any
        // non-contemporal node needs a time series mode other than NONE.
        for (Node node: network.getNodes())
        {
            for (NodeDistributionKey key : node.getDistributions().getKeys())
            {
                // Every key of every node is checked, so a single experience table anywhere stops
                // batch learning.
                if (node.getDistributions().get(key, NodeDistributionKind.EXPERIENCE) != null)
                {
                    throw new UnsupportedOperationException("Batch learning with experience tables not yet supported");
                }
            }
            for (Variable variable : node.getVariables())
            {
                if (variable.getKind() == VariableKind.DECISION &&
                    options.getDecisionPostProcessing() == DecisionPostProcessingMethod.NOT_APPLICABLE)
                {
                    throw new IllegalStateException("DecisionPostProcessing option must be set to a value other than 'NotApplicable' when decision nodes are present.");
                }
            }

            if (node.getTemporalType() != TemporalType.CONTEMPORAL &&
                options.getTimeSeriesMode() == TimeSeriesMode.NONE)
            {
                throw new IllegalStateException("TimeSeriesMode option must be set to a value other than 'None' when learning time series.");
            }
        }

        // learnWithNoisyNodes learns a decomposed copy by calling back into this method and then
        // copies the results to this network, so the rest of this method handles networks without
        // noisy nodes.
        if (hasNoisyNodes(network))
        {
            return learnWithNoisyNodes(
                network,
                readerCommand,
                distributionSpecifications,
                factory,
                options,
                distributer);
        }

        // The list is wrapped once for lookups; the raw list is still passed on where it must be
        // written into a distributed configuration.
        DistributionSpecifications specifications = distributionSpecifications == null ? null : new DistributionSpecifications(distributionSpecifications);

        // The global statistics pass comes first. Its weight and count fill the output, and its
        // per-distribution statistics drive query construction, priors, sampled means and
        // clustering groups.
        ParameterAccumulator2 groupStatistics = computeGlobalStatistics(
            network,
            readerCommand,
            distributionSpecifications,
            options,
            distributer,
            specifications);

        // The weighted case count is the sum of case weights and the unweighted count is the
        // number of cases; they differ only when cases carry weights other than 1.
        ParameterLearningOutput output = new ParameterLearningOutput();
        output.setWeightedCaseCount(groupStatistics.getWeight());
        output.setUnweightedCaseCount(groupStatistics.getCount());

        // The resolved seed is stored in the output, so a run without a seed can be repeated by
        // supplying this value.
        int seed = resolveSeed(options);
        output.setSeed(seed);
        Random shared = new Random(output.getSeed());

        LearningStatistics statistics = new LearningStatistics(network, options);

        // Scans every node's distributions and stops at the first that needs initialisation;
        // shouldInitialize can also throw here for a distribution that is learned, not
        // initialised, and still null.
        boolean shouldInitializeNetwork = shouldInitializeNetwork(network, specifications, options);

        // Initialise
        if (shouldInitializeNetwork)
        {

            ParameterStatistics acu;
            // Distributed runs either aggregate sampled initial counts through a
            // PhaseInitialization round or cluster with the distributer; local runs sample in one
            // pass or cluster locally.
            if (distributer != null)
            {
                InitializationMethod method = options.getInitialization().getMethod();
                // CLUSTERING and AUTO share the clustering path in both branches; any other method
                // is a state error.
                if (method == InitializationMethod.SAMPLING)
                {
                    acu = initializeDistributed(
                        network,
                        distributionSpecifications,
                        options,
                        groupStatistics,
                        statistics,
                        distributer);
                }
                else if (method == InitializationMethod.CLUSTERING ||
                    method == InitializationMethod.AUTO)
                {
                    acu = initializeSampled(
                        network,
                        statistics,
                        null,
                        distributionSpecifications,
                        specifications,
                        groupStatistics,
                        shared,
                        options,
                        DistributionSpecifications.createGroups(network, statistics, specifications, groupStatistics, options),
                        distributer);
                }
                else
                {
                    throw new IllegalStateException();
                }
            }
            else
            {
                // The local branch mirrors the distributed one, calling initializeSampling for
                // SAMPLING and initializeClustering for CLUSTERING and AUTO.
                InitializationMethod method = options.getInitialization().getMethod();
                if (method == InitializationMethod.SAMPLING)
                {
                    EvidenceReader reader = null;
                    try
                    {
                        // A fresh reader is opened for the sampling pass and closed in the finally
                        // block; later passes open their own.
                        reader = readerCommand.executeReader();
                        acu = initializeSampling(
                            network,
                            factory,
                            statistics,
                            reader,
                            specifications,
                            groupStatistics,
                            shared,
                            options);
                    }
                    finally
                    {
                        if (reader != null)
                        {
                            reader.close();
                        }
                    }
                }
                else if (method == InitializationMethod.CLUSTERING ||
                    method == InitializationMethod.AUTO)
                {
                    // Clustering opens and closes its own readers, so the command is passed
                    // instead of a reader.
                    acu = initializeClustering(
                        network,
                        factory,
                        statistics,
                        readerCommand,
                        distributionSpecifications,
                        specifications,
                        groupStatistics,
                        shared,
                        options);
                }
                else
                {
                    throw new IllegalStateException();
                }
            }

            // Initial distributions are built with fixed priors: one unit of discrete and
            // continuous weight, no simple variance, and the global covariance and discrete prior
            // settings taken from the options. These keep sparse initial counts from producing
            // zero cells.
            Priors presets = new Priors();
            presets.setContinuous(1.0);
            presets.setDiscrete(1.0);
            presets.setSimpleVariance(0.0);
            presets.setIncludeGlobalCovariance(options.getPriors().getIncludeGlobalCovariance());
            presets.setDiscretePriorMethod(options.getPriors().getDiscretePriorMethod());

            InitializationOptions initializeOptions = options.getInitialization();
            // During initialisation only pairs for which shouldInitialize is true are rewritten;
            // pairs learned without initialisation keep their existing distribution.
            Combiner combiner = new Combiner()
            {
                @Override
                public Object combine(Object item1, Object item2)
                {
                    Node n = (Node)item1;
                    Integer order = (Integer)item2;
                    return shouldInitialize(specifications, n, order, initializeOptions);
                }
            };

            Holder<Double> unusedMaxChange = new Holder<Double>();
            ParameterLearningIo context = new ParameterLearningIo(network, statistics);
            // initialise is true, so a table with no counts is still rebuilt from the prior and
            // Gaussian parts without support receive sampled means and prior variances. Change is
            // not measured here.
            updateDistributions(
                network,
                specifications,
                acu,
                statistics.statistics,
                statistics.parentDistributions,
                statistics.hyperparameters,
                context,
                statistics.distributionIndexes,
                groupStatistics,
                presets,
                false,
                unusedMaxChange,
                true,
                shared,
                new TriConsumer<Node, NodeDistributionKey, Distribution>()
                {
                    @Override
                    public void accept(Node node, NodeDistributionKey key, Distribution distribution)
                    {
                        // The callback hands each new distribution to the specification's own
                        // update hook, which learnWithNoisyNodes uses to keep decomposed tables in
                        // first-state form. Keys with a related node are rejected because
                        // specifications are looked up by node and order alone.
                        if (specifications != null)
                        {
                            if (key.getRelatedNode() != null)
                            {
                                throw new UnsupportedOperationException();
                            }
                            {
                                // check for explicit specification
                                DistributionSpecification specification = specifications.getSpecification(node, key.getOrder());
                                if (specification != null && specification.getOnDistributionUpdate() != null)
                                {
                                    specification.getOnDistributionUpdate().accept(node, key, distribution);
                                }
                            }
                        }
                    }
                },
                combiner);
            unusedMaxChange.value.doubleValue();

            // Cancellation is checked after initialisation so the iterations do not start on a
            // cancelled run; the initialised distributions remain on the network.
            if (options.getCancellation().getCancel())
            {
                throw new CancellationException();
            }
        }

        // Notify listeners
        if (!options.getMonitorLogLikelihood())
        {
            reportProgress(network, options, null, null, 0);
        }

        if (!options.getMonitorLogLikelihood())
        {
            options.getConvergenceMethod();
        }

        int iterationNum = 0;
        Double previousLogLikelihood = null;
        // Created once, outside the loop, so the per-distribution solver values it holds, raised
        // by regularisation in updateDistribution, carry over from one iteration to the next.
        ParameterLearningIo context = new ParameterLearningIo(network, statistics);

        // The loop runs at most getMaximumIterations times and can leave early on a stop, on
        // convergence or with a cancellation exception.
        while (iterationNum < options.getMaximumIterations())
        {
            // The count is set at the top of the loop, so a break on the first pass still reports
            // one iteration.
            output.setIterationCount(iterationNum + 1);

            ParameterStatistics acu;
            StopFlag stop = new StopFlag();
            if (distributer != null)
            {
                // The configuration is rewritten on every iteration because the network's
                // distributions changed in the previous update, and mappers rebuild everything
                // from the configuration.
                ParameterLearningIo.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
                ParameterLearningIo.writeNetwork("Network", network, distributer.getConfiguration());
                ParameterLearningIo.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
                ParameterLearningIo.writeString("Phase", "PhaseIteration", distributer.getConfiguration());
                ParameterLearningIo.writeLearner("GlobalStatistics", distributer.getConfiguration(), groupStatistics);
                // The distributer runs all mappers and the reducer; its result must contain the
                // merged IterationStatistics or the round failed.
                NameValuesReader result = distributer.distribute(new DistributerContext("Iteration"));
                if (!result.contains("IterationStatistics"))
                {
                    throw new IllegalStateException("Iteration statistics have not been aggregated");
                }
                InputStream stream = null;
                try
                {
                    stream = result.read("IterationStatistics");

                    NoisyNodeExpander expander = new NoisyNodeExpander(network);
                    acu = new ParameterStatistics(network, statistics);
                    try
                    {
                        acu.readXml(network, statistics, stream);
                    }
                    catch (XMLStreamException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
                finally
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }
                }
                // In distributed runs the stop request is sampled after the round, because mappers
                // run their partitions without a Stop.
                stop.setStop(options.getStopping().getStop());
            }
            else
            {
                EvidenceReader reader = null;
                try
                {
                    // Each local iteration opens a new reader over the full data and closes it
                    // when the pass ends, even on failure.
                    reader = readerCommand.executeReader();
                    acu = runMapperIteration(
                        network,
                        factory,
                        options,
                        statistics,
                        reader,
                        specifications,
                        groupStatistics,
                        output.getIterationCount() == 0 ? null : options.getStopping(),
                        options.getCancellation(),
                        stop);
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }

            // A stop that arrives during a pass discards that pass's statistics; the loop breaks
            // before updating, so the network keeps the previous iteration's distributions.
            boolean stopNow = stop.getStop();
            if (output.getIterationCount() > 0 && stopNow)
            {
                break;
            }

            // The log-likelihood sum comes from the pass itself and describes the distributions
            // used during the pass, before this iteration's update.
            Double logLikelihood = acu.logLikelihood;
            if (iterationNum == 0 && options.getMonitorLogLikelihood())
            {
                reportProgress(network, options, logLikelihood, null, 0);
            }

            // Iterations update every learned pair as decided by hasSpecification, which is
            // broader than initialisation, where shouldInitialize also applies the initialise
            // settings.
            Holder<Double> maxChange = new Holder<Double>();
            Combiner combiner = new Combiner()
            {
                @Override
                public Object combine(Object item1, Object item2)
                {
                    Node n = (Node)item1;
                    Integer order = (Integer)item2;
                    return hasSpecification(specifications, n, order);
                }
            };
            // measureChange is true so the largest change is recorded, and initialise is false so
            // a table with no counts leaves its distribution as it was.
            updateDistributions(
                network,
                specifications,
                acu,
                statistics.statistics,
                statistics.parentDistributions,
                statistics.hyperparameters,
                context,
                statistics.distributionIndexes,
                groupStatistics,
                options.getPriors(),
                true,
                maxChange,
                false,
                shared,
                new TriConsumer<Node, NodeDistributionKey, Distribution>()
                {
                    @Override
                    public void accept(Node node, NodeDistributionKey key, Distribution distribution)
                    {
                        if (specifications != null)
                        {
                            if (key.getRelatedNode() != null)
                            {
                                throw new UnsupportedOperationException();
                            }
                            {
                                // check for explicit specification
                                DistributionSpecification specification = specifications.getSpecification(node, key.getOrder());
                                if (specification != null && specification.getOnDistributionUpdate() != null)
                                {
                                    specification.getOnDistributionUpdate().accept(node, key, distribution);
                                }
                            }
                        }
                    }
                },
                combiner);

            // The largest change over all updated distributions in this iteration; it feeds
            // progress reports and the parameter convergence test.
            double maxChangeValue = maxChange.value;
            reportProgress(network, options, logLikelihood, maxChangeValue, iterationNum + 1);

            // With the log-likelihood method the first iteration cannot converge, since there is
            // no previous value; with parameter-change convergence, for example, a largest change
            // of 0.00005 against a tolerance of 0.0001 ends learning.
            if (options.getConvergenceMethod() == ConvergenceMethod.LOG_LIKELIHOOD)
            {
                if (previousLogLikelihood != null)
                {
                    // check for convergence
                    double relativeChange = XmlNumbers.relativeChange(logLikelihood, previousLogLikelihood, false, true);
                    // The tolerance falls back to a default when the options leave it unset;
                    // converged is set only when this test passes.
                    if (relativeChange <= options.getToleranceOrDefault())
                    {
                        output.setConverged(true);
                        break;
                    }
                }
                // The previous value is updated only after the test, so each comparison is between
                // consecutive iterations.
                previousLogLikelihood = logLikelihood;
            }
            else
            {
                if (maxChangeValue <= options.getToleranceOrDefault())
                {
                    output.setConverged(true);
                    break;
                }
            }

            // Cancellation throws after the update, so that iteration's new distributions stay on
            // the network; a stop instead ends the loop normally and the remaining steps still
            // run.
            if (options.getCancellation().getCancel())
            {
                throw new CancellationException();
            }
            // Checked again after the update so a stop raised during the update ends learning
            // without running another pass.
            if (options.getStopping().getStop())
            {
                break;
            }
            iterationNum++;
        }

        // The hyperparameter distributions collected during learning are stored on each learned
        // pair as EXPERIENCE distributions.
        if (options.getSaveHyperparameters())
        {
            Combiner combiner = new Combiner()
            {
                @Override
                public Object combine(Object item1, Object item2)
                {
                    Node n = (Node)item1;
                    Integer order = (Integer)item2;
                    return hasSpecification(specifications, n, order);
                }
            };
            setExperienceDistributions(
                network,
                statistics.hyperparameters,
                statistics.distributionIndexes,
                combiner);
        }

        // calculate final statistics:
        if (options.getCalculateStatistics())
        {
            // The final log-likelihood is summed in one more pass over the data with the learned
            // distributions, locally or through a PhaseFinalStatistics round.
            ValueAccumulator accumulator;
            if (distributer != null)
            {
                ParameterLearningIo.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
                ParameterLearningIo.writeNetwork("Network", network, distributer.getConfiguration());
                ParameterLearningIo.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
                ParameterLearningIo.writeString("Phase", "PhaseFinalStatistics", distributer.getConfiguration());
                ParameterLearningIo.writeLearner("GlobalStatistics", distributer.getConfiguration(), groupStatistics);
                NameValuesReader result = distributer.distribute(new DistributerContext("Final statistics"));
                if (!result.contains("FinalStatistics"))
                {
                    throw new IllegalStateException("Final statistics have not been aggregated");
                }

                InputStream stream = null;
                try
                {
                    stream = result.read("FinalStatistics");

                    accumulator = new ValueAccumulator();
                    try
                    {
                        accumulator.readXml(stream);
                    }
                    catch (XMLStreamException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
                finally
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ex)
                        {
                            throw new RuntimeException(ex);
                        }
                    }
                }
            }
            else
            {
                // The local path reopens the reader through the command; a single inconsistent
                // case makes the total negative infinity.
                accumulator = accumulateFinal(network, factory, statistics, readerCommand, options, groupStatistics.getWeight());
            }
            output.setLogLikelihood(accumulator.getValue());

            // The criterion is -2 times the log-likelihood plus the natural log of the weighted
            // case count times the parameter count; for log-likelihood -1200, weight 500 and 20
            // parameters it is 2400 + 6.2146 × 20, about 2524.29.
            double llval = accumulator.getValue();
            double weight = groupStatistics.getWeight();
            ParameterCountOptions countOptions = new ParameterCountOptions();
            // Null distributions are not excluded, so the parameter count covers every
            // distribution slot of the network.
            countOptions.setExcludeNullDistributions(false);
            double k = ParameterCounter.getParameterCount(network, countOptions);
            double criterion = -2 * llval + Math.log(weight) * k;

            output.setBIC(criterion);
        }

        // Uniform post-processing replaces the learned tables of pure decision nodes with uniform
        // distributions. For example, a 3-state decision becomes 1/3 per state for each parent
        // configuration after normalisation.
        if (options.getDecisionPostProcessing() == DecisionPostProcessingMethod.UNIFORM)
        {
            for (Node node : network.getNodes())
            {
                int decisionCount = 0;
                for (Variable variable : node.getVariables())
                {
                    if (variable.getKind() == VariableKind.DECISION)
                    {
                        decisionCount++;
                    }
                }

                // Nodes with no decision variables are left as learned.
                if (decisionCount != 0)
                {
                    // Mixing decision and chance variables in one node is rejected because a
                    // single uniform table cannot replace only the decision part.
                    if (decisionCount != node.getVariables().size())
                    {
                        throw new UnsupportedOperationException("Uniform post processing not supported with mixed decision and non-decision variables in a node");
                    }
                    // The keys are copied to an array first so setting distributions does not
                    // happen while the live key collection is being iterated.
                    NodeDistributionKey[] keys = new NodeDistributionKey[node.getDistributions().getKeys().size()];
                    node.getDistributions().getKeys().toArray(keys);
                    for (NodeDistributionKey key : keys)
                    {
                        if (hasSpecification(specifications, node, key.getOrder()))
                        {
                            // The existing distribution is copied and only its table is kept, so
                            // the uniform result has the same variables and layout.
                            Table distribution = ((Table)node.getDistributions().get(key)).copy().getTable();
                            distribution.setAll(1.0);
                            distribution.normalize();
                            node.getDistributions().set(key, distribution);
                        }
                    }
                }
            }
        }

        return output;
    }

    /**
     * Runs one distributed initialisation round: the configuration is filled with options,
     * network, specifications, the PhaseInitialization phase and the global statistics, and the
     * merged InitializationStatistics are read back into a ParameterStatistics sized by the given
     * statistics.
     */
    private static ParameterStatistics initializeDistributed(
        Network network,
        List<DistributionSpecification> distributionSpecifications,
        ParameterLearningOptions options,
        ParameterAccumulator2 groupStatistics,
        LearningStatistics statistics,
        Distributer<DistributerContext> distributer)
    {
        ParameterLearningIo.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
        ParameterLearningIo.writeNetwork("Network", network, distributer.getConfiguration());
        ParameterLearningIo.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
        ParameterLearningIo.writeString("Phase", "PhaseInitialization", distributer.getConfiguration());
        ParameterLearningIo.writeLearner("GlobalStatistics", distributer.getConfiguration(), groupStatistics);
        // The distributer runs the mappers' sampling branch and the reducer's merge before
        // returning the combined result.
        NameValuesReader result = distributer.distribute(new DistributerContext("Initialization"));
        // A missing key means the reducer did not produce the initialisation result, so learning
        // cannot go on.
        if (!result.contains("InitializationStatistics"))
        {
            throw new IllegalStateException("initialization statistics have not been aggregated");
        }

        InputStream stream = null;
        try
        {
            stream = result.read("InitializationStatistics");
            NoisyNodeExpander expander = new NoisyNodeExpander(network);
            ParameterStatistics acu = new ParameterStatistics(network, statistics);
            try
            {
                acu.readXml(network, statistics, stream);
                return acu;
            }
            catch (XMLStreamException ex)
            {
                throw new RuntimeException(ex);
            }
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    /**
     * Returns true as soon as any node is TERMINAL; callers then set the query's terminal time
     * from each case's maximum time.
     */
    private static boolean hasTerminalNodes(Network network)
    {
        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node node = network.getNodes().get(i);
            if (node.getTemporalType() == TemporalType.TERMINAL)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the given number of independent inference contexts, each with its own engine, query
     * options and output, so threads never share engine state. Every context is created against
     * the same network and statistics.
     */
    private static ParameterLearningContext[] createInferenceContexts(
        Network network,
        InferenceFactory factory,
        ParameterLearningOptions options,
        LearningStatistics statistics,
        int maxConcurrency)
    {
        ParameterLearningContext[] contexts = new ParameterLearningContext[maxConcurrency];
        for (int i = 0; i < maxConcurrency; i++)
        {
            // Each engine is created from the network's current distributions, so contexts must be
            // rebuilt after every update, as runMapperIteration does each pass.
            Inference engine = factory.createInferenceEngine(network);
            QueryOptions queryOptions = factory.createQueryOptions();
            QueryOutput queryOutput = factory.createQueryOutput();

            // Learning only needs probabilities, so decision solving is turned off in every query.
            queryOptions.setDecisionAlgorithm(DecisionAlgorithm.NONE);
            contexts[i] = new ParameterLearningContext(
                network,
                statistics,
                engine,
                queryOptions,
                queryOutput,
                options);
        }
        return contexts;
    }

    /**
     * Computes the global statistics either through a PhaseGlobalStatistics distributed round or
     * by one local pass over a fresh reader. Both paths yield a ParameterAccumulator2 shaped by
     * the same specifications.
     */
    private static ParameterAccumulator2 computeGlobalStatistics(
        Network network,
        EvidenceReaderCommand readerCommand,
        List<DistributionSpecification> distributionSpecifications,
        ParameterLearningOptions options,
        Distributer<DistributerContext> distributer,
        DistributionSpecifications specifications)
    {
        // The distributed path writes no global statistics into the configuration, because this is
        // the round that produces them.
        if (distributer != null)
        {
            ParameterLearningIo.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
            ParameterLearningIo.writeNetwork("Network", network, distributer.getConfiguration());
            ParameterLearningIo.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
            ParameterLearningIo.writeString("Phase", "PhaseGlobalStatistics", distributer.getConfiguration());
            NameValuesReader result = distributer.distribute(new DistributerContext("GlobalStatistics"));
            if (!result.contains("GlobalStatistics"))
            {
                throw new IllegalStateException("Aggregator has not been run");
            }
            return ParameterLearningIo.readLearner(
                "GlobalStatistics",
                network,
                specifications,
                result);
        }
        else
        {
            // The local reader is closed in the finally block even when the accumulation throws.
            ParameterAccumulator2 accumulator;
            EvidenceReader reader = null;
            try
            {
                reader = readerCommand.executeReader();
                accumulator = accumulateStatistics(
                    network,
                    reader,
                    options,
                    specifications);
            }
            finally
            {
                if (reader != null)
                {
                    reader.close();
                }
            }
            return accumulator;
        }
    }

    /**
     * Accumulates global statistics over all cases of a reader, limited to the learned pairs,
     * using the resolved thread count. Zero total weight is rejected because priors and BIC divide
     * by or take the log of it; cancellation is checked after the pass.
     */
    private static ParameterAccumulator2 accumulateStatistics(
        Network network,
        EvidenceReader reader,
        ParameterLearningOptions options,
        DistributionSpecifications specifications)
    {
        // The combiner receives a node and an order and answers whether that pair is learned.
        Combiner combiner = new Combiner()
        {
            @Override
            public Object combine(Object item1, Object item2)
            {
                Node n = (Node)item1;
                Integer order = (Integer)item2;
                return hasSpecification(
                    specifications,
                    n,
                    order);
            }
        };
        // The thread count comes from resolveMaxConcurrency, as in runMapperIteration.
        ParameterAccumulator2 accumulator = ParameterAccumulator2.learn(
            network,
            reader,
            resolveMaxConcurrency(options.getMaximumConcurrency()),
            combiner,
            options);
        // A data set whose case weights sum to zero fails here, before any distribution is
        // changed.
        if (accumulator.getWeight() == 0)
        {
            throw new IllegalStateException("Zero record count.");
        }
        if (options.getCancellation().getCancel())
        {
            throw new CancellationException();
        }
        return accumulator;
    }

    /**
     * Returns the seed from the options when set, or a fresh non-negative int drawn from an
     * unseeded Random.
     */
    private static int resolveSeed(ParameterLearningOptions options)
    {
        int seed;
        if (options.getSeed() != null)
        {
            seed = options.getSeed();
        }
        else
        {
            Random rand = new Random();
            // nextInt(Integer.MAX_VALUE) gives a value from 0 to Integer.MAX_VALUE - 1, so the
            // seed is never negative.
            seed = rand.nextInt(Integer.MAX_VALUE);
        }
        return seed;
    }

    /**
     * The default is the processor count; a user value is capped at twice that count. With 8
     * processors, 32 gives 16, 4 gives 4 and null gives 8. A user value of zero or less leaves
     * runMapperIteration with no contexts, and its thread pool cannot be created.
     */
    private static int resolveMaxConcurrency(Integer userValue)
    {
        int maxConcurrency = Runtime.getRuntime().availableProcessors();
        if (userValue != null)
        {
            // The shift doubles the processor count before taking the minimum.
            maxConcurrency = Math.min(maxConcurrency << 1, userValue);
        }
        return maxConcurrency;
    }

    /**
     * Learns a network with noisy nodes by learning a copy in which each noisy node is decomposed,
     * then copying the learned distributions back. Stop and cancellation are shared with the
     * caller, and specifications are translated to, or generated for, the decomposed copy. The
     * returned output is a copy of the inner run's output.
     */
    private static ParameterLearningOutput learnWithNoisyNodes(
        Network network,
        EvidenceReaderCommand readerCommand,
        List<DistributionSpecification> distributionSpecifications,
        InferenceFactory factory,
        ParameterLearningOptions options,
        Distributer<DistributerContext> distributer)
    {
        // copy the network and decompose its noisy nodes
        Network newNetwork = network.copy();
        // A snapshot of the copy's nodes taken before decomposition, used when generating
        // specifications below.
        final Node[] newNodes = newNetwork.getNodes().toArray(new Node[newNetwork.getNodes().size()]);

        // The map holds both directions, copy to original and original to copy, since later
        // lookups start from either network. Nodes are paired by position, so the copy must keep
        // node order.
        Map<Node, Node> nodeMap = new HashMap<>();

        List<Node> noisyNodes = new ArrayList<>();

        // Noisy nodes are collected from the copy, because decomposition must change the copy, not
        // the caller's network.
        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node originalNode = network.getNodes().get(i);
            Node newNode = newNetwork.getNodes().get(i);
            nodeMap.put(originalNode, newNode);
            nodeMap.put(newNode, originalNode);

            if (newNode.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                noisyNodes.add(newNode);
            }
        }

        // Variables are paired by position in both directions, and the map is given to the
        // evidence command so cases written for the original network can feed the copy.
        Map<Variable, Variable> variableMap = new HashMap<>();
        for (int i = 0; i < network.getVariables().size(); i++)
        {
            variableMap.put(network.getVariables().get(i), newNetwork.getVariables().get(i));
            variableMap.put(newNetwork.getVariables().get(i), network.getVariables().get(i));
        }

        // Only reached after hasNoisyNodes returned true, so an empty list would mean the copy
        // lost its noisy settings.
        if (noisyNodes.size() == 0)
        {
            throw new IllegalStateException();
        }

        // Each decomposition records a leak node and one node per parent name; resolveSourceKey
        // and copyNodeDistribution use it to find where each original distribution was learned.
        Map<Node, DecompositionResult> decompositions = new HashMap<>();
        for (Node noisyNode : noisyNodes)
        {
            DecompositionResult result = NoisyNodeExpander.decompose(noisyNode);
            decompositions.put(noisyNode, result);
        }

        DefaultEvidence evidence = new DefaultEvidence(network);
        // Evidence is read through a command that carries the variable map between the two
        // networks.
        EvidenceReaderCommand command = new MappingEvidenceReaderCommand(readerCommand, network, network.getVariables(), variableMap, null);
        ParameterLearningOptions originalOptions = options;
        // The options are copied so the inner run can get a wrapped progress listener, while the
        // same Stop and Cancellation objects are shared so the caller can still halt it.
        options = options.copy();
        options.setStopping(originalOptions.getStopping());
        options.setCancellation(originalOptions.getCancellation());
        // Distribution monitoring would report the decomposed copy's distributions, whose layout
        // differs from the caller's network, so it is rejected.
        if (originalOptions.getProgress() != null)
        {
            if (originalOptions.getProgress().getDistributionMonitoring() != DistributionMonitoring.NONE)
            {
                throw new UnsupportedOperationException("Distribution monitoring not supported with noisy nodes.");
            }
            options.setProgress(new ProgressReporter(originalOptions.getProgress()));
        }

        List<DistributionSpecification> specifications = new ArrayList<>();

        // With specifications, each one is retargeted to the node and key that hold its
        // distribution in the copy, and its settings are copied across.
        if (distributionSpecifications != null)
        {
            for (int i = 0; i < distributionSpecifications.size(); i++)
            {
                DistributionSpecification distributionSpecification = distributionSpecifications.get(i);

                Node newNode = nodeMap.get(distributionSpecification.getNode());
                Pair<Node, NodeDistributionKey> pair = new Pair<>();
                // The resolved node and key are written into the pair, as resolveSourceKey returns
                // both through it.
                resolveSourceKey(
                    distributionSpecification.getNode(),
                    distributionSpecification.getKey(),
                    nodeMap,
                    decompositions,
                    pair);
                DistributionSpecification ds = new DistributionSpecification(
                    pair.first,
                    pair.second);

                distributionSpecification.copyTo(ds);
                // A key that relates to a parent rather than the node itself is learned on a
                // per-parent decomposed node. Its updates are forced to first-state form after
                // each update.
                if (distributionSpecification.getKey().getRelatedNode() != null &&
                    distributionSpecification.getKey().getRelatedNode() != distributionSpecification.getNode())
                {
                    ds.setOnDistributionUpdate(new TriConsumer<Node, NodeDistributionKey, Distribution>()
                    {
                        @Override
                        public void accept(Node node, NodeDistributionKey k, Distribution d)
                        {
                            setFirstStateOnly(d);
                        }
                    });
                }
                specifications.add(ds);
            }
        }
        else
        {
            // Without specifications, every distribution in the copy is learned except those of
            // decomposed noisy nodes. The boolean on each entry marks per-parent nodes, whose
            // updates get the first-state hook.
            List<Map.Entry<Node, Boolean>> entries = new ArrayList<>();
            for (Node newNode : newNodes)
            {
                if (decompositions.containsKey(newNode))
                {
                    // the decomposed noisy node keeps its deterministic table
                    continue;
                }
                entries.add(new AbstractMap.SimpleEntry<Node, Boolean>(newNode, false));
            }
            // Leak nodes are learned without the hook, while every per-parent node gets it.
            for (Map.Entry<Node, DecompositionResult> pair : decompositions.entrySet())
            {
                DecompositionResult decomposition = pair.getValue();
                entries.add(new AbstractMap.SimpleEntry<>(decomposition.getLeakNode(), false));
                for (Map.Entry<String, Node> item : decomposition.getNodesByName().entrySet())
                {
                    entries.add(new AbstractMap.SimpleEntry<>(item.getValue(), true));
                }
            }

            // One specification is created for each distribution key a node currently has.
            for (Map.Entry<Node, Boolean> e : entries)
            {
                for (Map.Entry<NodeDistributionKey, Distribution> item : e.getKey().getDistributions().entrySet())
                {
                    DistributionSpecification ds = new DistributionSpecification(
                        e.getKey(),
                        item.getKey());
                    // Initialisation is forced on for generated specifications, overriding the
                    // options, so decomposed tables always start from fresh statistics.
                    ds.setInitialize(true);
                    if (e.getValue())
                    {
                        TriConsumer<Node, NodeDistributionKey, Distribution> consumer = new TriConsumer<Node, NodeDistributionKey, Distribution>()
                        {
                            @Override
                            public void accept(Node n, NodeDistributionKey k, Distribution d)
                            {
                                setFirstStateOnly(d);
                            }
                        };

                        ds.setOnDistributionUpdate(consumer);
                    }
                    specifications.add(ds);
                }
            }
        }

        // The inner call sees a network whose noisy nodes are decomposed and learns it with the
        // translated specifications and shared stop settings.
        ParameterLearningOutput flattenedOutput = learnInternal(
            newNetwork,
            factory,
            command,
            specifications,
            options,
            distributer);

        // Only specified distributions are copied back when specifications were given; otherwise
        // every distribution of every original node is.
        if (distributionSpecifications != null)
        {
            for (DistributionSpecification distributionSpecification : distributionSpecifications)
            {
                copyNodeDistribution(
                    distributionSpecification.getNode(),
                    distributionSpecification.getKey(),
                    nodeMap,
                    decompositions);
            }
        }
        else
        {
            // copy back all distributions
            for (Node originalNode : network.getNodes())
            {
                // Keys are copied to an array because copyNodeDistribution replaces distributions
                // on the node while this loop runs.
                NodeDistributionKey[] keys = originalNode.getDistributions().getKeys().toArray(
                    new NodeDistributionKey[originalNode.getDistributions().getKeys().size()]);
                for (NodeDistributionKey key : keys)
                {
                    copyNodeDistribution(
                        originalNode,
                        key,
                        nodeMap,
                        decompositions);
                }
            }
        }
        // The inner output is copied before being returned to the caller.
        return flattenedOutput.copy();
    }

    /**
     * Copies one learned distribution from the decomposed copy back to the original node. It finds
     * the source node and key, creates a fresh target for the original key, maps every source
     * variable to its original counterpart, copies the values through that map and installs the
     * target.
     */
    private static void copyNodeDistribution(
        Node originalNode,
        NodeDistributionKey key,
        Map<Node, Node> nodeMap,
        Map<Node, DecompositionResult> decompositions)
    {
        Node node = nodeMap.get(originalNode);

        Pair<Node, NodeDistributionKey> pair = new Pair<>();
        resolveSourceKey(
            originalNode,
            key,
            nodeMap,
            decompositions,
            pair);
        Node expandedNode = pair.first;
        NodeDistributionKey expandedKey = pair.second;
        // A new distribution for the original key supplies the target layout, so values are copied
        // into the original node's own variables rather than the copy's.
        Distribution target = originalNode.newDistribution(key);
        Distribution source = expandedNode.getDistributions().get(expandedKey);
        // Non-null only when the original node is noisy; plain nodes map their variables through
        // nodeMap alone.
        DecompositionResult decompositionResult = decompositions.get(node);

        // build a variable map up by walking the sources and finding the correct target
        Map<Variable, Variable> variableMap = new HashMap<>();
        // Each source node's variables are mapped only once, when the first of them is met.
        for (VariableContext context : source.getSortedVariables())
        {
            Variable sourceVariable = context.getVariable();
            Node originalSourceNode = sourceVariable.getNode();

            // Variables already mapped are skipped, so a node that owns several variables in the
            // source is handled once.
            if (!variableMap.containsKey(sourceVariable))
            {
                if (decompositionResult != null)
                {
                    // Variables of the leak node or of the copy of this node map by position to
                    // the original node's variables; for example, the second leak variable maps to
                    // the original node's second variable.
                    if (originalSourceNode == decompositionResult.getLeakNode() || originalSourceNode == node)
                    {
                        for (int i = 0; i < originalSourceNode.getVariables().size(); i++)
                        {
                            if (!variableMap.containsKey(originalSourceNode.getVariables().get(i)))
                            {
                                variableMap.put(originalSourceNode.getVariables().get(i), originalNode.getVariables().get(i));
                            }
                        }
                    }
                    else
                    {
                        // Any other source node must be a per-parent node or share its name with a
                        // decomposition key. A per-parent node maps to the original node's
                        // variables, and a named parent is looked up in the copy and mapped back
                        // through nodeMap.
                        boolean found = false;

                        for (Map.Entry<String, Node> pair2 : decompositionResult.getNodesByName().entrySet())
                        {
                            if (pair2.getValue() == originalSourceNode)
                            {
                                found = true;
                                for (int i = 0; i < originalSourceNode.getVariables().size(); i++)
                                {
                                    if (!variableMap.containsKey(originalSourceNode.getVariables().get(i)))
                                    {
                                        variableMap.put(originalSourceNode.getVariables().get(i), originalNode.getVariables().get(i));
                                    }
                                }
                            }
                            else if (pair2.getKey() == null ? originalSourceNode.getName() == null : pair2.getKey().equals(originalSourceNode.getName()))
                            {
                                // The parent is found by name in the source network and then
                                // mapped to its original node, whose variables are paired by
                                // position.
                                found = true;
                                Node n = nodeMap.get(originalSourceNode.getNetwork().getNodes().get(pair2.getKey(), true));
                                for (int i = 0; i < originalSourceNode.getVariables().size(); i++)
                                {
                                    if (!variableMap.containsKey(originalSourceNode.getVariables().get(i)))
                                    {
                                        variableMap.put(originalSourceNode.getVariables().get(i), n.getVariables().get(i));
                                    }
                                }
                            }
                        }
                        // A variable that matches none of the decomposition's nodes would leave
                        // the copy without a target, so it is treated as a state error.
                        if (!found) throw new IllegalStateException();
                    }
                }
                else
                {
                    // Without a decomposition, each source node is the copy of an original node,
                    // and its variables map to that node by position.
                    Node n = nodeMap.get(originalSourceNode);
                    for (int i = 0; i < originalSourceNode.getVariables().size(); i++)
                    {
                        if (!variableMap.containsKey(originalSourceNode.getVariables().get(i)))
                        {
                            variableMap.put(originalSourceNode.getVariables().get(i), n.getVariables().get(i));
                        }
                    }
                }
            }
        }

        // Values are copied through the variable map, so source and target may list their
        // variables in different orders.
        XmlNumbers.copyDistribution(
            source,
            target,
            variableMap);

        // The new distribution replaces the original's under the same key.
        originalNode.getDistributions().set(key, target);
    }

    /**
     * Resolves where an original distribution lives in the decomposed copy, writing node and key
     * into the result pair. The key keeps its order and drops any related node. Without a related
     * node the source is the copy of the original node; with the node itself as related node it is
     * the leak node; otherwise it is the per-parent node named after the related parent.
     */
    private static void resolveSourceKey(
        Node originalNode,
        NodeDistributionKey key,
        Map<Node, Node> nodeMap,
        Map<Node, DecompositionResult> decompositions,
        Pair<Node, NodeDistributionKey> result)
    {
        // the expanded key has the same order and no related node
        result.second = new NodeDistributionKey(key.getOrder(), null);

        // resolve the source node
        Node node = nodeMap.get(originalNode);
        result.first = node;

        // Only keys of decomposed noisy nodes carry a related node, so a missing decomposition
        // here is a state error.
        if (key.getRelatedNode() != null)
        {
            // resolve the related node
            Node relatedNode = nodeMap.get(key.getRelatedNode());
            DecompositionResult decompositionResult = decompositions.get(node);
            if (decompositionResult == null) throw new IllegalStateException();

            // The related node is compared after mapping, since both sides must refer to nodes in
            // the copy.
            if (relatedNode == node)
            {
                result.first = decompositionResult.getLeakNode();
            }
            else
            {
                // the decomposed node for the related parent
                result.first = decompositionResult.getNodesByName().get(relatedNode.getName());
            }
        }
    }

    /**
     * Returns true as soon as one node has a noisy type other than NONE.
     */
    private static boolean hasNoisyNodes(Network network)
    {
        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node node = network.getNodes().get(i);
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if any distribution of any node needs initialisation, stopping at the first.
     * Noisy nodes are rejected because this runs only after decomposition.
     */
    private static boolean shouldInitializeNetwork(
        Network network,
        DistributionSpecifications specifications,
        ParameterLearningOptions options)
    {
        for (Node node : network.getNodes())
        {
            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new IllegalStateException();
            }

            // Orders come from the node's current distribution entries, so a node with no entries
            // never triggers initialisation.
            for (Map.Entry<NodeDistributionKey, Distribution> item : node.getDistributions().entrySet())
            {
                if (shouldInitialize(
                    specifications,
                    node,
                    item.getKey().getOrder(),
                    options.getInitialization()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens a reader through the command, sums per-case log-likelihoods with the overload below,
     * and closes the reader in the finally block.
     */
    private static ValueAccumulator accumulateFinal(
        Network network,
        InferenceFactory factory,
        LearningStatistics statistics,
        EvidenceReaderCommand readerCommand,
        ParameterLearningOptions options,
        double count)
    {
        ValueAccumulator accumulator;
        EvidenceReader reader = null;
        try
        {
            reader = readerCommand.executeReader();
            accumulator = accumulateFinal(
                network,
                factory,
                statistics,
                reader,
                options);
        }
        finally
        {
            if (reader != null)
            {
                reader.close();
            }
        }
        return accumulator;
    }

    /**
     * Sums the log-likelihood of every case with one inference context and the current
     * distributions. Cancellation is checked before each case, and a case the engine finds
     * inconsistent adds negative infinity, which makes the whole sum negative infinity.
     */
    private static ValueAccumulator accumulateFinal(
        Network network,
        InferenceFactory factory,
        LearningStatistics statistics,
        EvidenceReader reader,
        ParameterLearningOptions options)
    {
        boolean hasTerminalNodes = hasTerminalNodes(network);
        ParameterLearningContext context = createInferenceContexts(
            network,
            factory,
            options,
            statistics,
            1)[0];
        ValueAccumulator accumulator = new ValueAccumulator();
        // The sum starts at zero, so an empty reader yields 0.
        accumulator.setValue(0d);
        QueryOptions queryOptions = context.queryOptions;
        queryOptions.setLogLikelihood(true);
        // Terminal time starts unset and is set per case only when the network has terminal nodes.
        queryOptions.setTerminalTime(null);
        // No query distributions are registered, so each query only needs to produce the
        // log-likelihood.
        context.engine.getQueryDistributions().clear();

        DefaultReadOptions d = new DefaultReadOptions();
        while (XmlNumbers.readEvidence(
            reader,
            context.engine.getEvidence(),
            d))
        {
            if (options.getCancellation().getCancel())
            {
                throw new CancellationException();
            }
            // The last time slice of the case becomes the terminal time; a case with no time
            // slices uses 0.
            if (hasTerminalNodes)
            {
                Integer maxTime = context.engine.getEvidence().getMaxTime();
                int terminalTime = maxTime != null ? maxTime : 0;
                queryOptions.setTerminalTime(terminalTime);
            }
            double instanceLogLikelihood;
            try
            {
                context.engine.query(queryOptions, context.queryOutput);
                instanceLogLikelihood = context.queryOutput.getLogLikelihood();
            }
            catch (InconsistentEvidenceException ex)
            {
                // An inconsistent case is counted as impossible rather than skipped, so it shows
                // up in the total.
                instanceLogLikelihood = Double.NEGATIVE_INFINITY;
            }
            accumulator.setValue(accumulator.getValue() + instanceLogLikelihood);
        }
        return accumulator;
    }

    /**
     * Builds the order-0 query entries for every non-temporal node in one context. Unlearned nodes
     * get a null placeholder and learned ones get a ParameterGroupMap built from their statistics
     * template and global evidence pattern. Temporal nodes are skipped here;
     * initializeTemporalContexts builds their per-time entries as each case arrives.
     */
    private static void initializeNodes(
        Network network,
        ParameterLearningContext context,
        DistributionSpecifications specifications,
        ParameterAccumulator2 accumulator,
        Distribution[][] experience,
        List<Map<Integer, Integer>> distributionIndexes)
    {
        for (int nodeIndex = 0; nodeIndex < network.getNodes().size(); nodeIndex++)
        {
            Node node = network.getNodes().get(nodeIndex);
            // Temporal nodes are built per time slice later, because their number of slices
            // depends on each case's length.
            if (node.getTemporalType() == TemporalType.TEMPORAL)
            {
                continue;
            }

            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new UnsupportedOperationException("Not supported for noisy nodes.");
            }

            // The order-0 list is created on first use; index 0 in it stands for time 0.
            ArrayList<ParameterGroupMap> nodeEntries = context.nodeMaps.get(nodeIndex).get(0);
            if (nodeEntries == null)
            {
                nodeEntries = new ArrayList<>();
                context.nodeMaps.get(nodeIndex).put(0, nodeEntries);
            }
            // The null placeholder keeps index 0 taken, so accumulateNode and finishEvidence read
            // null at get(0) and skip the node.
            if (!hasSpecification(
                specifications,
                node,
                0))
            {
                nodeEntries.add(null);
                continue;
            }

            // distributionIndexes maps a node's order to its position in the per-node statistics
            // arrays.
            int entryIndex = distributionIndexes.get(nodeIndex).get(0);
            Distribution distribution = experience[nodeIndex][entryIndex];

            ParameterAccumulator w = accumulator.getStatistics(nodeIndex, entryIndex);
            // Terminal nodes pass false, which keeps them from sharing a query distribution with
            // another entry; finishEvidence time-shifts their query distributions in place, which
            // would also move a shared one.
            ParameterSpec[] specs = createParameterSpecs(w, distribution, context.entries, context.engine.getQueryDistributions(), node.getTemporalType() != TemporalType.TERMINAL);

            ParameterGroupMap map = new ParameterGroupMap(
                Arrays.asList(specs),
                specs[0],
                distribution);

            nodeEntries.add(map);
        }
    }

    /**
     * Returns a holder for a query distribution over the given variables. When sharing is allowed
     * it reuses an existing holder with the same variable set, so several parameter specs can read
     * one engine query; otherwise it registers a new query with the engine and adds it to the
     * entry list. Both lists therefore grow together, which runLearning checks by comparing their
     * sizes.
     */
    private static QueryDistributionHolder findOrAddQueryDistribution(
        List<QueryDistributionHolder> entries,
        QueryDistributionCollection queryDistributions,
        Distribution distribution,
        boolean useTerminalTable)
    {
        // reuse an existing query distribution over the same variables, where allowed
        if (useTerminalTable)
        {
            // Equality is tested as same size plus containment, so order of variables does not
            // matter.
            for (QueryDistributionHolder item : entries)
            {
                Distribution itemDistribution = item.getDistribution().getDistribution();
                if (itemDistribution.getSortedVariables().size() == distribution.getSortedVariables().size() &&
                    itemDistribution.getSortedVariables().containsAll(distribution.getSortedVariables(), true))
                {
                    return item;
                }
            }
        }

        // A new query is added to the engine's collection and to the entry list together, keeping
        // them the same length.
        QueryDistribution queryDistribution = new QueryDistribution(distribution);
        QueryDistributionHolder result = new QueryDistributionHolder(queryDistribution);

        queryDistributions.add(queryDistribution);
        entries.add(result);
        return result;
    }

    /**
     * Creates one or two parameter specs for a distribution: one over the variables that may be
     * missing or soft, and one over the variables that are not hard. When both cover the same
     * variables, only the first is kept, and applyEvidence always uses it. Otherwise applyEvidence
     * picks between them per case.
     */
    private static ParameterSpec[] createParameterSpecs(
        ParameterAccumulator w,
        Distribution distribution,
        List<QueryDistributionHolder> entries,
        QueryDistributionCollection queryDistributions,
        boolean useTerminalTable)
    {
        ParameterSpec spec1 = createParameterSpec(
            EvidenceKind.MAY_BE_MISSING_OR_SOFT_EVIDENCE,
            w,
            distribution,
            entries,
            queryDistributions,
            useTerminalTable);

        ParameterSpec spec2 = createParameterSpec(
            EvidenceKind.LATENT_ONLY,
            w,
            distribution,
            entries,
            queryDistributions,
            useTerminalTable);

        VariableContextCollection v1 = spec1.getQuery().getDistribution().getDistribution().getSortedVariables();
        VariableContextCollection v2 = spec2.getQuery().getDistribution().getDistribution().getSortedVariables();
        // Two specs with identical variable sets would register the same query twice, so only one
        // is returned in that case.
        boolean alwaysObserved = (v1.size() == v2.size() && v1.containsAll(v2, true));

        if (alwaysObserved)
        {
            return new ParameterSpec[]{spec1};
        }
        else
        {
            return new ParameterSpec[]{spec1, spec2};
        }
    }

    /**
     * Builds one parameter spec: a query distribution over the variables chosen by the evidence
     * kind, plus the index tables accumulateTable needs to map query cells to full table cells.
     * For variables A(2), B(3), C(2) with A and C included, integerOrders is [0, null, 1],
     * intOrders is [0, 2] and intCounts is [2, 3, 2].
     */
    private static ParameterSpec createParameterSpec(
        EvidenceKind evidenceKind,
        ParameterAccumulator w,
        Distribution distribution,
        List<QueryDistributionHolder> entries,
        QueryDistributionCollection queryDistributions,
        boolean useTerminalTable)
    {
        List<VariableContext> sortedVariables = new ArrayList<>();
        IndexSet indexes = new IndexSet();
        indexes.integerOrders = new Integer[distribution.getTable().getSortedVariables().size()];
        int order = 0;

        List<Integer> intOrders = new ArrayList<>();
        for (int i = 0; i < distribution.getTable().getSortedVariables().size(); i++)
        {
            VariableContext context = distribution.getTable().getSortedVariables().get(i);
            boolean include = false;
            // Whether a variable is included is decided from the global statistics for its
            // position in the full table, with a different predicate for each evidence kind.
            switch (evidenceKind)
            {
                case MAY_BE_MISSING_OR_SOFT_EVIDENCE:
                    include = w.isUnobserved(i) || w.isSoft(i);
                    break;
                case LATENT_ONLY:
                    include = !w.isHard(i);
                    break;
                default:
                    break;
            }

            // integerOrders gives each included variable its position in the query; an excluded
            // variable stays null, which accumulateTable later reads as fixed by evidence.
            if (include)
            {
                sortedVariables.add(context);
                indexes.integerOrders[i] = order++;
                intOrders.add(i);
            }
        }
        indexes.intOrders = new int[intOrders.size()];
        for (int i = 0; i < intOrders.size(); i++)
        {
            indexes.intOrders[i] = intOrders.get(i);
        }

        boolean foundContinuous = false;
        // For CL Gaussians the continuous head variables are filtered the same way; integerIndexes
        // and intIndexes record the query positions of the selected ones.
        CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
        if (gaussian != null)
        {
            int headCount = gaussian.getSortedContinuousHead().size();

            indexes.integerIndexes = new Integer[headCount];
            order = 0;
            intOrders = new ArrayList<>();
            for (int i = 0; i < headCount; i++)
            {
                boolean missing = false;
                switch (evidenceKind)
                {
                    case MAY_BE_MISSING_OR_SOFT_EVIDENCE:
                        missing = w.isMissingHead(i);
                        break;
                    case LATENT_ONLY:
                        missing = !w.isObservedHead(i);
                        break;
                    default:
                        break;
                }

                if (missing)
                {
                    sortedVariables.add(gaussian.getSortedContinuousHead().get(i));
                    foundContinuous = true;
                    indexes.integerIndexes[i] = order++;
                    intOrders.add(i);
                }
            }
            indexes.intIndexes = new int[intOrders.size()];
            for (int i = 0; i < intOrders.size(); i++)
            {
                indexes.intIndexes[i] = intOrders.get(i);
            }
        }

        Distribution result;
        // The query is a CL Gaussian only when at least one continuous head variable was selected;
        // otherwise a discrete table is enough.
        if (foundContinuous)
        {
            result = new CLGaussian(sortedVariables);
        }
        else
        {
            result = new Table(sortedVariables);
        }

        Table table = result.getTable();
        // integerKeys has one slot per variable of the full table and is filled per case in
        // accumulateTable.
        indexes.integerKeys = new Integer[distribution.getTable().getSortedVariables().size()];

        TableAccessor accessor = new TableAccessor(distribution.getTable(), distribution.getTable().getSortedVariables());

        table.getSortedVariables().size();
        // intCounts holds each variable's state count in the full table and sets the ranges for
        // the configuration walk.
        indexes.intCounts = new int[distribution.getTable().getSortedVariables().size()];
        for (int i = 0; i < distribution.getTable().getSortedVariables().size(); i++)
        {
            indexes.intCounts[i] = distribution.getTable().stateCount(i);
        }

        // Reuse of an existing query is allowed only when useTerminalTable is true.
        QueryDistributionHolder holder = findOrAddQueryDistribution(
            entries,
            queryDistributions,
            result,
            useTerminalTable);

        return new ParameterSpec(
            holder,
            indexes,
            evidenceKind);
    }

    /**
     * Sends one progress record when a listener is set: log-likelihood, largest change and
     * iteration number, any of which may be null. With ALL monitoring it also attaches a copy of
     * every node's distributions, so later updates do not alter what the listener received.
     */
    private static void reportProgress(
        Network network,
        ParameterLearningOptions options,
        Double logLikelihood,
        Double delta,
        int iterationNum)
    {
        ParameterLearningProgress progress = options.getProgress();
        if (progress != null)
        {
            ParameterLearningProgressInfo info = new ParameterLearningProgressInfo();
            info.setLogLikelihood(logLikelihood);
            info.setDelta(delta);
            info.setIterationCount(iterationNum);

            // The snapshot array is indexed by node position, then by the order in which the
            // node's distributions are listed.
            if (progress.getDistributionMonitoring() == DistributionMonitoring.ALL)
            {
                Distribution[][] distributions = new Distribution[network.getNodes().size()][];
                for (int i = 0; i < distributions.length; i++)
                {
                    Node node = network.getNodes().get(i);
                    distributions[i] = new Distribution[node.getDistributions().size()];
                    int j = 0;
                    for (Distribution d : node.getDistributions().values())
                    {
                        // Each distribution is copied because the network's distributions are
                        // replaced in later iterations.
                        distributions[i][j++] = d.copy();
                    }
                }
                info.setMonitoredDistributions(distributions);
            }

            progress.update(info);
        }
    }

    /**
     * Runs one learning pass over a reader with one context per thread. Each context is prepared
     * and cleared, one task per context is submitted with the shared reader and a shared lock
     * object, all tasks are awaited, and their accumulators are merged into the first context's.
     * The reader is required.
     */
    private static ParameterStatistics runMapperIteration(
        Network network,
        InferenceFactory factory,
        ParameterLearningOptions options,
        LearningStatistics statistics,
        EvidenceReader reader,
        DistributionSpecifications specifications,
        ParameterAccumulator2 accumulator,
        Stop stop,
        Cancellation cancellation,
        StopFlag stopFlag)
    {
        if (reader == null)
        {
            throw new NullPointerException();
        }

        // one inference context per thread
        int maxConcurrency = resolveMaxConcurrency(options.getMaximumConcurrency());
        // Contexts are rebuilt every pass so each engine starts from the distributions just
        // updated.
        ParameterLearningContext[] contexts = createInferenceContexts(
            network,
            factory,
            options,
            statistics,
            maxConcurrency);
        // Every context needs its own order-0 entries, because entries register query
        // distributions with that context's engine.
        for (ParameterLearningContext c : contexts)
        {
            initializeNodes(network, c, specifications, accumulator, statistics.statistics, statistics.distributionIndexes);
        }

        boolean hasTerminalNodes = hasTerminalNodes(network);

        // Accumulators are cleared with the context's log-likelihood setting, which controls
        // whether a log-likelihood sum is kept.
        for (ParameterLearningContext c : contexts)
        {
            c.accumulator.clear(c.queryOptions.getLogLikelihood());
        }

        // enumerate tasks
        Object monitor = new Object();

        ExecutorService executorService;
        List<Future<?>> futures;
        // One thread per context, so each context is used by exactly one task.
        executorService = Executors.newFixedThreadPool(contexts.length);
        futures = new ArrayList<>(contexts.length);
        for (int i = 0; i < contexts.length; i++)
        {
            ParameterLearningContext context = contexts[i];
            // Each task receives its own context plus the shared reader, lock object, stop,
            // cancellation and stop flag.
            futures.add(executorService.submit(new ParameterLearningClosure15(
                context,
                statistics,
                reader,
                cancellation,
                stop,
                specifications,
                accumulator,
                monitor,
                options,
                hasTerminalNodes,
                stopFlag)));
        }

        // wait for completion
        try
        {
            for (int i = 0; i < futures.size(); i++)
            {
                try
                {
                    // Waiting stops at the first failure, which is rethrown with its cause.
                    // shutdown in the finally block lets tasks already running finish without
                    // being interrupted.
                    futures.get(i).get();
                }
                catch (InterruptedException ex)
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
            // The pool is shut down on success and on failure, so its threads do not outlive the
            // pass.
            executorService.shutdown();
        }

        // aggregate results
        ParameterLearningContext f = contexts[0];

        // Merging into context 0 yields the combined counts for the whole pass; with one context
        // nothing is merged.
        for (int i = 1; i < contexts.length; i++)
        {
            ParameterLearningContext l = contexts[i];
            f.accumulator.merge(l.accumulator);
        }
        return f.accumulator;
    }

    /**
     * Builds initial statistics by sampling cases with one inference context. Once more than 100
     * cases have been taken, each further case is kept with the configured sampling probability.
     * Kept cases are copied, their missing and soft states are filled by accumulateSample, and
     * their counts go into the context's accumulator, capped per cell by the maximum support.
     */
    private static ParameterStatistics initializeSampling(
        Network network,
        InferenceFactory factory,
        LearningStatistics statistics,
        EvidenceReader reader,
        DistributionSpecifications specifications,
        ParameterAccumulator2 groupStatistics,
        Random shared,
        ParameterLearningOptions options)
    {
        ParameterLearningContext context = createInferenceContexts(
            network,
            factory,
            options,
            statistics,
            1)[0];

        Evidence evidence = context.engine.getEvidence();
        DefaultEvidence sampled = new DefaultEvidence(network);
        DefaultReadOptions d = new DefaultReadOptions();
        while (XmlNumbers.readEvidence(reader, evidence, d))
        {
            if (options.getCancellation().getCancel())
            {
                throw new CancellationException();
            }

            // The first cases are always taken so small data sets still give counts. With
            // probability 0.1, a later case is kept only when the draw is at most 0.1.
            if (context.accumulator.instanceCount > 100)
            {
                double r = shared.nextDouble();
                if (r > options.getInitialization().getSamplingProbability())
                {
                    continue;
                }
            }

            // The case is copied because accumulateSample writes sampled states into it; the
            // weight check confirms the copy kept the case weight.
            sampled.copy(evidence);
            if (Math.abs(sampled.getWeight() - evidence.getWeight()) > 0.000001)
            {
                throw new IllegalStateException();
            }
            // Cell counts are capped by the maximum support from the initialisation options.
            accumulateSample(
                network,
                statistics,
                specifications,
                groupStatistics,
                shared,
                options,
                context.accumulator,
                sampled,
                options.getInitialization().getMaximumSupport());
        }

        return context.accumulator;
    }

    /**
     * Adds one case to initial statistics. For each node and time slice up to the case's last
     * slice, it finds the distribution order for that time and skips pairs not to be initialised.
     * It then picks one state per variable: the observed state if hard, the most probable if soft,
     * or a uniform random state if missing. The chosen cell gets one count, and for CL Gaussians
     * the continuous head values are added with the case weight.
     */
    private static void accumulateSample(
        Network network,
        LearningStatistics statistics,
        DistributionSpecifications specifications,
        ParameterAccumulator2 groupStatistics,
        Random shared,
        ParameterLearningOptions options,
        ParameterStatistics parameters,
        DefaultEvidence sampled,
        int maximumSupport)
    {
        // Instance count and weight sum are updated once per case, even if every cell is already
        // at its cap.
        parameters.instanceCount++;
        parameters.weightSum += sampled.getWeight();

        Integer terminalTime = sampled.getMaxTime();
        // A case without time slices is treated as a single slice at time 0.
        if (terminalTime == null) terminalTime = 0;

        for (int nodeIndex = 0; nodeIndex < network.getNodes().size(); nodeIndex++)
        {
            Node node = network.getNodes().get(nodeIndex);

            for (int time = 0; time <= terminalTime; time++)
            {
                // Contemporal and initial nodes have only a time-0 distribution, so later slices
                // are skipped for them.
                if ((node.getTemporalType() == TemporalType.CONTEMPORAL ||
                    node.getTemporalType() == TemporalType.INITIAL) && time > 0)
                {
                    break;
                }
                // The order is the distribution that applies at this time; later slices share the
                // highest order a node has.
                NodeDistributions.DistributionOrder key = node.getDistributions().findForTimeWithOrder(time);
                int order = key.getTemporalOrder();
                if (shouldInitialize(
                    specifications,
                    node,
                    order,
                    options.getInitialization()))
                {
                    int orderIndex = statistics.distributionIndexes.get(nodeIndex).get(order);
                    Distribution distribution = statistics.statistics[nodeIndex][orderIndex];

                    // Terminal nodes count only at the case's last slice.
                    if (node.getTemporalType() == TemporalType.TERMINAL &&
                        time != terminalTime)
                    {
                        // terminal nodes are only sampled at the final time
                        continue;
                    }

                    TableAccessor accessor = statistics.tableAccessors[nodeIndex][orderIndex];

                    // One state index per variable of the statistics template; the accessor turns
                    // them into a table row.
                    int[] stateIndexes = new int[distribution.getTable().getSortedVariables().size()];
                    for (int j = 0; j < stateIndexes.length; j++)
                    {
                        VariableContext context = distribution.getTable().getSortedVariables().get(j);
                        Integer t = shiftedTime(context, time);
                        EvidenceTypes evidenceTypes = sampled.getEvidenceTypes(
                            context.getVariable(),
                            t);
                        // Do-interventions are rejected because forcing a state is not an
                        // observation to count.
                        if (evidenceTypes.getInterventionType() == InterventionType.DO)
                        {
                            throw new UnsupportedOperationException("This algorithm does not currently support interventions.");
                        }

                        switch (evidenceTypes.getEvidenceType())
                        {
                            case NONE:
                                // A missing state is drawn uniformly and written back into the
                                // case, so every distribution that uses the same variable and time
                                // in this case sees the same state.
                                int value = shared.nextInt(context.getVariable().getStates().size());
                                stateIndexes[j] = value;
                                sampled.setState(context.getVariable(), Integer.valueOf(value), t);
                                break;

                            case HARD:
                                // A hard state is used as observed.
                                Integer stateIndex = sampled.getState(context.getVariable(), t);
                                stateIndexes[j] = stateIndex;
                                break;

                            case SOFT:
                                double[] states = new double[context.getVariable().getStates().size()];
                                sampled.getStates(context.getVariable(), states, t);

                                // Soft evidence is collapsed to its most likely state, which is
                                // written back so later nodes agree with it.
                                int maxIndex = argMax(states);
                                stateIndexes[j] = maxIndex;
                                sampled.setState(context.getVariable(), Integer.valueOf(maxIndex), t);
                                break;

                            case TEMPORAL:
                                throw new UnsupportedOperationException();

                            default:
                                throw new UnsupportedOperationException();
                        }
                    }

                    // The row index depends on the accessor's variable order matching the
                    // template's sorted variables.
                    int tableIndex = accessor.getRow(stateIndexes);

                    Table table = parameters.tables[nodeIndex][orderIndex];
                    // A cell keeps growing while its count is at most maximumSupport, so with a
                    // limit of 5 it stops at 6; a capped cell also adds no continuous sample.
                    if (table.get(tableIndex) > maximumSupport)
                    {
                        // already at maximum
                        continue;
                    }

                    // The discrete count grows by 1 whatever the case weight, while the continuous
                    // sample below is added with the weight.
                    table.set(tableIndex, table.get(tableIndex) + 1);
                    CLGaussian g = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
                    if (g != null)
                    {
                        double[] values = new double[g.getSortedContinuousHead().size()];
                        for (int j = 0; j < values.length; j++)
                        {
                            VariableContext context = g.getSortedContinuousHead().get(j);
                            Integer t = shiftedTime(context, time);
                            Double value = sampled.get(context.getVariable(), t);
                            // An observed continuous value is used directly; a missing one is
                            // drawn from a normal around the global statistics' mean and variance
                            // for that head position.
                            if (value != null)
                            {
                                values[j] = value;
                            }
                            else
                            {
                                ParameterAccumulator accumulator = groupStatistics.getStatistics(nodeIndex, orderIndex);
                                values[j] = sampleMean(accumulator, shared, j);
                            }
                        }

                        // The continuous vector is added to the sufficient statistics of the
                        // chosen cell.
                        parameters.statistics[nodeIndex][orderIndex][tableIndex].addSample(
                            values,
                            sampled.getWeight());
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the largest value, keeping the first on ties; [0.2, 0.5, 0.5] gives 1.
     * The array must not be empty.
     */
    private static int argMax(double[] states)
    {
        int maxIndex = 0;
        double maxValue = states[0];
        for (int i = 1; i < states.length; i++)
        {
            if (states[i] > maxValue)
            {
                maxIndex = i;
                maxValue = states[i];
            }
        }
        return maxIndex;
    }

    /**
     * Initialises by clustering. When no variable groups are needed, one pass adds every case
     * through accumulateSample with no support cap. Otherwise initializeSampled finds cluster
     * centres for each group and fills the groups' variables from them.
     */
    private static ParameterStatistics initializeClustering(
        Network network,
        InferenceFactory factory,
        LearningStatistics statistics,
        EvidenceReaderCommand readerCommand,
        List<DistributionSpecification> distributionSpecifications,
        DistributionSpecifications specifications,
        ParameterAccumulator2 groupStatistics,
        Random shared,
        ParameterLearningOptions options)
    {

        NamedVariableGroup[] groups = DistributionSpecifications.createGroups(
            network,
            statistics,
            specifications,
            groupStatistics,
            options);
        // An empty group list means every learned variable can be filled by random or observed
        // states alone.
        if (groups.length == 0)
        {
            // no clustering required - single pass
            ParameterStatistics acu = new ParameterStatistics(network, statistics);
            DefaultReadOptions d = new DefaultReadOptions();

            DefaultEvidence evidence = new DefaultEvidence(network);
            // The reader is created before the try, so if creating it fails there is nothing to
            // close.
            EvidenceReader reader = readerCommand.executeReader();
            try
            {
                while (reader.read(evidence, d))
                {
                    accumulateSample(
                        network,
                        statistics,
                        specifications,
                        groupStatistics,
                        shared,
                        options,
                        acu,
                        evidence,
                        Integer.MAX_VALUE);

                }
            }
            finally
            {
                reader.close();
            }
            return acu;
        }
        else
        {
            // Passing a null distributer makes initializeSampled sample and accumulate locally.
            return initializeSampled(
                network,
                statistics,
                readerCommand,
                distributionSpecifications,
                specifications,
                groupStatistics,
                shared,
                options,
                groups,
                null);
        }
    }

    /**
     * Clustering initialisation. It builds parameter vectors for each group, samples them from the
     * data or through the distributer, reduces each group's samples to at most its state count of
     * centres, then assigns each case to its nearest centre to fill the group variable before
     * counting. Distributed runs hand the centres to sampleDistributed; local runs read the cases
     * again through the same sample source.
     */
    private static ParameterStatistics initializeSampled(
        Network network,
        LearningStatistics statistics,
        EvidenceReaderCommand readerCommand,
        List<DistributionSpecification> distributionSpecifications,
        DistributionSpecifications specifications,
        ParameterAccumulator2 groupStatistics,
        Random shared,
        ParameterLearningOptions options,
        NamedVariableGroup[] groups,
        Distributer<DistributerContext> distributer)
    {
        int distributionCount = groups.length;

        // The vector layouts come from the groups and global statistics; the final true argument
        // selects the layout used for initialisation.
        VariableGroup[] groupVectors = DistributionSpecifications.createParameters(
            groups,
            statistics,
            groupStatistics,
            true);
        // The number of centres for each group is the state count of its variable.
        int[] maxVectors = DistributionSpecifications.stateCounts(groups);

        DoubleVector[][] centroidVectors;
        EvidenceReaderFactory sampleSource = null;
        // Locally, a reader factory over the command supplies both the vector sample and, later,
        // the cases for assignment.
        if (distributer == null)
        {
            sampleSource = new EvidenceReaderFactory(
                network,
                readerCommand,
                groupVectors);
            centroidVectors = ParameterResampler.sample(
                sampleSource,
                maxVectors,
                shared);
        }
        else
        {
            ParameterLearningIo.writeOptions("ParameterLearningOptions", options, distributer.getConfiguration());
            ParameterLearningIo.writeNetwork("Network", network, distributer.getConfiguration());
            ParameterLearningIo.writeDistributionSpecifications(distributionSpecifications, distributer.getConfiguration());
            ParameterLearningIo.writeLearner("GlobalStatistics", distributer.getConfiguration(), groupStatistics);
            // The configuration is refreshed before distributed sampling so mappers rebuild the
            // same network, options and global statistics.
            centroidVectors = ParameterResampler.sample(new DistributedParameterLearner(distributer, groups), maxVectors, shared);
        }

        Double[][][] centres = new Double[distributionCount][][];
        for (int orderIndex = 0; orderIndex < distributionCount; orderIndex++)
        {
            // Centre selection uses its own Random with seed 0, so for given vectors it does not
            // depend on the run's seed.
            centres[orderIndex] = ParameterResampler.sample(centroidVectors[orderIndex], 30, maxVectors[orderIndex], new Random(0), 5);
        }

        // Distributed runs finish assignment and counting through the distributer and return its
        // statistics.
        if (distributer != null)
        {
            return DistributedParameterLearner.sampleDistributed(network, centres, distributer, groups, statistics);
        }

        ParameterStatistics acu;
        // sampleSource is set in the local branch, which is the only way to reach this line.
        EvidenceStatisticsReader reader = (EvidenceStatisticsReader)sampleSource.createReader();
        try
        {
            acu = accumulateSamples(
                reader,
                network,
                statistics,
                specifications,
                groupStatistics,
                shared,
                options,
                groups,
                maxVectors,
                centres);
        }
        finally
        {
            reader.close();
        }
        return acu;
    }

    /**
     * Fills group variables in each case from the nearest cluster centres, then counts the case
     * with accumulateSample without a support cap. Temporal group variables get one state per
     * slice. A non-temporal variable with several vectors gets the centre chosen most often. A
     * non-temporal variable with one vector gets its nearest centre directly.
     */
    static ParameterStatistics accumulateSamples(
        EvidenceStatisticsReader reader,
        Network network,
        LearningStatistics statistics,
        DistributionSpecifications specifications,
        ParameterAccumulator2 groupStatistics,
        Random shared,
        ParameterLearningOptions options,
        NamedVariableGroup[] groups,
        int[] maxVectors,
        Double[][][] centres)
    {
        int distributionCount = groups.length;

        // now apply all samples
        ParameterStatistics acu = new ParameterStatistics(network, statistics);

        DefaultEvidence evidence = new DefaultEvidence(network);

        // Sums for the centres are computed once here and passed to every distance search.
        WeightTotals[][] cachedVectors = WeightedVector.computeSumsGrid(centres);

        while (reader.advance())
        {
            DoubleVector[][] vectors = reader.getParameters();
            reader.copyEvidence(evidence);

            for (int orderIndex = 0; orderIndex < distributionCount; orderIndex++)
            {
                Variable variable = groups[orderIndex].variable;

                DoubleVector[] items = vectors[orderIndex];

                // Votes are needed only when a non-temporal variable has more than one vector; a
                // temporal variable takes each vector's centre at that vector's slice.
                int[] stateCounts = null;
                if (items.length > 1)
                {
                    if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL)
                    {
                        stateCounts = new int[maxVectors[orderIndex]];
                    }
                }
                int[] index = new int[1];
                for (int i = 0; i < items.length; i++)
                {
                    DoubleVector vector = items[i];
                    // The nearest centre index comes back through the one-element array.
                    WeightedVector.minDistanceIndex(vector, vector.getWeight(), centres[orderIndex], index, 0, cachedVectors[orderIndex]);
                    int nearest = index[0];
                    if (stateCounts != null)
                    {
                        stateCounts[nearest]++;
                    }
                    else
                    {
                        // The vector position is used as the time slice for temporal variables;
                        // non-temporal ones use no slice.
                        Integer sliceIndex = null;
                        if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL)
                        {
                            sliceIndex = i;
                        }
                        State state = variable.getStates().get(nearest);
                        evidence.setState(state, sliceIndex);
                    }
                }

                // Ties go to the lowest index, so counts [2, 5, 5] choose centre 1.
                if (stateCounts != null)
                {
                    // find the maximum clustered count
                    int maxIndex = 0;
                    int maxValue = stateCounts[0];
                    for (int i = 1; i < stateCounts.length; i++)
                    {
                        if (stateCounts[i] > maxValue)
                        {
                            maxIndex = i;
                            maxValue = stateCounts[i];
                        }
                    }

                    // apply maximum count value to evidence

                    State state = variable.getStates().get(maxIndex);
                    // The voted state is set without a time slice, since this path is only for
                    // non-temporal variables.
                    evidence.setState(state, null);
                }
            }
            // After every group is filled, the case is counted like any sampled case; remaining
            // missing variables are still drawn at random.
            accumulateSample(
                network,
                statistics,
                specifications,
                groupStatistics,
                shared,
                options,
                acu,
                evidence,
                Integer.MAX_VALUE);
        }
        return acu;
    }

    /**
     * Variance from the global statistics for one continuous position, or 1 when none is recorded.
     */
    private static double priorVariance(ParameterAccumulator w, int index)
    {
        Double variance = w.getVariance(index);
        if (variance != null)
        {
            return variance;
        }
        else
        {
            return 1;
        }
    }

    /**
     * Draws a value from a normal with the global mean and variance, defaulting to mean 0 and
     * variance 1; for mean 10, variance 4 and a standard draw of -0.5 it returns 9.
     */
    private static double sampleMean(ParameterAccumulator w, Random shared, int index)
    {
        Double m = w.getMean(index);
        double mean = m != null ? m : 0;
        double variance = priorVariance(w, index);
        Pair<Double, Double> result = new Pair<>();
        // The call fills the pair with normal draws; only the first is used.
        XmlNumbers.nextNormal(shared, result);
        double normalRandom = result.first;
        result.second.doubleValue();
        // The standard draw is scaled by the standard deviation and shifted by the mean.
        normalRandom = mean + normalRandom * Math.sqrt(variance);
        return normalRandom;
    }

    /**
     * Turns a variable's time offset into an absolute slice; offset -1 at time 3 gives 2, and a
     * variable with no offset gives null, meaning it has no time.
     */
    private static Integer shiftedTime(VariableContext context, int time)
    {
        Integer shiftedTime;
        if (context.getTime() != null)
        {
            shiftedTime = time + context.getTime();
        }
        else
        {
            shiftedTime = null;
        }
        return shiftedTime;
    }

    /**
     * Adds one consistent case to a context's accumulator: weight, count and log-likelihood, then
     * for each learned node and slice the posterior counts of the distribution used at that time.
     * ROLLING mode also adds the case to every lower order of the node, while other modes add only
     * the order for that slice.
     */
    private static void accumulateEvidence(
        Network network,
        List<Map<Integer, Integer>> distributionIndexes,
        ParameterLearningContext context,
        Integer terminalTime,
        Evidence evidence,
        Distribution[][] experience,
        Double logLikelihood,
        TimeSeriesMode timeSeriesMode)
    {
        ParameterStatistics acc = context.accumulator;
        acc.weightSum += evidence.getWeight();
        acc.instanceCount++;

        // The log-likelihood starts null and becomes a sum once the first case supplies one.
        if (logLikelihood != null)
        {
            if (acc.logLikelihood == null)
            {
                acc.logLikelihood = logLikelihood;
            }
            else
            {
                acc.logLikelihood = acc.logLikelihood + logLikelihood;
            }
        }
        else
        {
            // A case without a log-likelihood after cases that had one is a state error, since the
            // sum would be incomplete.
            if (acc.logLikelihood != null)
            {
                throw new IllegalStateException();
            }
        }

        // update time-slice and non temporal nodes
        for (int nodeIndex = 0; nodeIndex < network.getNodes().size(); nodeIndex++)
        {
            Node node = network.getNodes().get(nodeIndex);

            if (XmlNumbers.isExcluded(node, true))
            {
                continue;
            }

            Map<Integer, ArrayList<ParameterGroupMap>> nodeMap = context.nodeMaps.get(nodeIndex);

            // A temporal node needs time slices; a case without any contributes nothing for it.
            if (node.getTemporalType() == TemporalType.TEMPORAL &&
                terminalTime == null)
            {
                continue;
            }

            // A case without slices is handled as time 0 only.
            int lastTime = terminalTime == null ? 0 : terminalTime;
            for (int time = 0; time <= lastTime; time++)
            {
                if (node.getTemporalType() == TemporalType.CONTEMPORAL ||
                    node.getTemporalType() == TemporalType.INITIAL)
                {
                    if (time > 0)
                    {
                        break;
                    }
                }
                else if (node.getTemporalType() == TemporalType.TERMINAL)
                {
                    // Setting the loop variable to the last slice makes terminal nodes count once,
                    // at the end of the case.
                    time = lastTime;
                }
                NodeDistributions.DistributionOrder key = node.getDistributions().findForTimeWithOrder(time);
                int orderToFind = key.getTemporalOrder();

                // In ROLLING mode a slice also counts toward every lower order. For example, with
                // orders 0, 1 and 2 and a slice whose order is 1, orders 0 and 1 receive the case.
                if (timeSeriesMode == TimeSeriesMode.ROLLING)
                {
                    // accumulate all orders up to this order
                    for (NodeDistributionKey key2 : node.getDistributions().getKeys())
                    {
                        // The early break relies on the keys coming in increasing order.
                        if (key2.getOrder() > orderToFind)
                        {
                            break;
                        }
                        accumulateNode(
                            node,
                            nodeIndex,
                            key2.getOrder(),
                            time,
                            distributionIndexes,
                            context,
                            evidence,
                            experience);
                    }
                }
                else
                {
                    accumulateNode(
                        node,
                        nodeIndex,
                        orderToFind,
                        time,
                        distributionIndexes,
                        context,
                        evidence,
                        experience);
                }
            }
        }
    }

    /**
     * Adds a case's posterior counts for one node, order and time. Temporal nodes use the entry
     * built for that slice and other nodes entry 0. A null entry means the pair is not learned.
     * The spec applyEvidence chose for this case supplies the query and index tables, and the
     * posterior goes into that order's count table and Gaussian statistics.
     */
    private static void accumulateNode(
        Node node,
        int nodeIndex,
        int order,
        int time,
        List<Map<Integer, Integer>> distributionIndexes,
        ParameterLearningContext context,
        Evidence evidence,
        Distribution[][] experience)
    {
        int orderIndex = distributionIndexes.get(nodeIndex).get(order);

        ParameterGroupMap entry;
        // Temporal entries are indexed by absolute time, as built by initializeTemporalContexts.
        if (node.getTemporalType() == TemporalType.TEMPORAL)
        {
            entry = context.nodeMaps.get(nodeIndex).get(order).get(time); // set by time index
        }
        else
        {
            entry = context.nodeMaps.get(nodeIndex).get(order).get(0); // use entry 0 only
        }

        // Null marks an unlearned pair or an unbuilt slice, and nothing is added.
        if (entry == null)
        {
            return;
        }

        ParameterSpec spec = entry.getOwner();
        // finishEvidence enables every query whose holder was chosen, so a disabled one here means
        // the entries and the engine are out of step.
        if (!spec.getQuery().getDistribution().getIsEnabled())
        {
            throw new IllegalStateException();
        }

        // The query result table gives the posterior over the query's variables for this case.
        Table source = spec.getQuery().getDistribution().getDistribution().getTable();

        accumulateTable(
            evidence,
            time,
            context.accumulator.tables[nodeIndex][orderIndex],
            spec,
            source,
            spec.getIndexes(),
            context.accumulator.statistics[nodeIndex][orderIndex],
            context.accumulator.continuousValues[nodeIndex][orderIndex],
            experience[nodeIndex][orderIndex]);
    }

    /**
     * Adds one case's posterior to a distribution's count table. When the query covers every
     * variable, cells match one to one and each positive posterior times the case weight is added.
     * When it covers fewer, the evidence fixes the other variables and a configuration walk maps
     * each query cell to its full table cell.
     */
    private static void accumulateTable(
        Evidence evidence,
        int time,
        Table table,
        ParameterSpec spec,
        Table sourceTable,
        IndexSet indexes,
        GaussianSufficientStatistics[] statistics,
        double[] buffer,
        Distribution experience)
    {
        CLGaussian sourceGaussian = experience instanceof CLGaussian ? (CLGaussian)experience : null;

        // A smaller query means some variables were hard in this case and were left out of it.
        if (sourceTable.size() != table.size())
        {
            // generate table indexes according to the experience variable order
            for (int i = 0; i < experience.getTable().getSortedVariables().size(); i++)
            {
                VariableContext context = experience.getTable().getSortedVariables().get(i);

                Integer t = null;
                if (context.getTime() != null)
                {
                    t = time + context.getTime();
                }

                Integer sourceStateIndex = evidence.getState(
                    context.getVariable(),
                    t);

                // Query variables get null keys and are walked; the others take their evidence
                // state. For A in the query and B hard in state 2 the keys are [null, 2].
                indexes.integerKeys[i] = indexes.integerOrders[i] != null ? null : sourceStateIndex;
            }

            // the query's variables and variables without a state are walked over all their states, so the
            // running count indexes the query table (its cells that disagree with the evidence are 0)
            ConfigurationEnumerator walker = new ConfigurationEnumerator(indexes.intCounts, indexes.integerKeys);
            // The enumerator walks every configuration allowed by the keys, and the closure adds
            // the matching query values.
            walker.enumerate(new ParameterLearningClosure4(
                sourceTable,
                table,
                evidence,
                sourceGaussian,
                spec,
                indexes,
                time,
                statistics,
                buffer));

            return;
        }

        // Query and table have the same size here, so index i means the same cell in both.
        for (int i = 0; i < sourceTable.size(); i++)
        {
            double value = sourceTable.get(i);
            // Cells with zero posterior are skipped, which also avoids Gaussian work for them.
            if (value > 0)
            {
                // The count added is posterior times case weight; a posterior of 0.25 in a case of
                // weight 2 adds 0.5.
                table.set(i, table.get(i) + (value * evidence.getWeight()));

                if (sourceGaussian != null)
                {
                    CLGaussian targetGaussian = spec.getQuery().getDistribution().getDistribution() instanceof CLGaussian ? (CLGaussian)spec.getQuery().getDistribution().getDistribution() : null;
                    accumulateGaussian(
                        evidence,
                        indexes,
                        time,
                        statistics,
                        buffer,
                        sourceGaussian,
                        i,
                        i,
                        value,
                        targetGaussian);
                }
            }
        }
    }

    /**
     * Adds one weighted continuous observation to a cell's sufficient statistics. Observed head
     * values are read at their shifted time; a missing value is replaced by the query Gaussian's
     * mean for that cell, and the update then goes through addGaussian with the missing positions
     * instead of addSample. The weight is the cell's posterior times the case weight.
     */
    static void accumulateGaussian(
        Evidence evidence,
        IndexSet indexes,
        int time,
        GaussianSufficientStatistics[] statistics,
        double[] buffer,
        CLGaussian sourceGaussian,
        int sourceIndex,
        int targetIndex,
        double value,
        CLGaussian targetGaussian)
    {
        boolean hasMissing = false;
        for (int j = 0; j < buffer.length; j++)
        {
            VariableContext context = sourceGaussian.getSortedContinuousHead().get(j);

            Integer t = null;
            if (context.getTime() != null)
            {
                t = time + context.getTime();
            }
            // The buffer length equals the number of continuous head variables, so position j
            // matches head variable j.
            Double valueObject = evidence.get(context.getVariable(), t);

            if (valueObject != null)
            {
                buffer[j] = valueObject;
            }
            else
            {
                hasMissing = true;
                // integerIndexes gives the missing variable's position in the query Gaussian for
                // reading its mean.
                double mean = targetGaussian.getMean(sourceIndex, indexes.integerIndexes[j]);
                buffer[j] = mean;
            }
        }

        // Cases with any missing value use the query's Gaussian over the missing positions; fully
        // observed cases add a plain sample.
        if (hasMissing)
        {
            statistics[targetIndex].addGaussian(
                buffer,
                targetGaussian,
                indexes.intIndexes,
                sourceIndex,
                value * evidence.getWeight());
        }
        else
        {
            statistics[targetIndex].addSample(buffer, value * evidence.getWeight());
        }
    }

    /**
     * Chooses which parameter spec serves a case and counts it on the query holder. The default is
     * the spec for missing or soft variables. The latent-only spec is used when every variable
     * outside it has hard evidence. For spec {A, B} and latent {A}, a case with A missing and B
     * hard uses the latent spec, while B soft keeps the default.
     */
    private static void applyEvidence(
        ParameterGroupMap groupMap,
        Evidence evidence)
    {
        if (groupMap == null)
        {
            throw new NullPointerException();
        }
        if (evidence == null)
        {
            throw new NullPointerException();
        }

        // default to the entry that allows missing or soft evidence
        ParameterSpec spec = groupMap.get(EvidenceKind.MAY_BE_MISSING_OR_SOFT_EVIDENCE);
        groupMap.setOwner(spec);

        // A null latent spec means createParameterSpecs kept only one spec, because both covered
        // the same variables.
        ParameterSpec latent = groupMap.get(EvidenceKind.LATENT_ONLY);
        if (latent != null)
        {
            // use the latent-only entry when all other variables have hard evidence
            boolean missing = false;
            for (VariableContext context : spec.getQuery().getDistribution().getDistribution().getSortedVariables())
            {
                EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(
                    context.getVariable(),
                    context.getTime());
                if (evidenceTypes.getInterventionType() == InterventionType.DO)
                {
                    throw new UnsupportedOperationException("This algorithm does not currently support interventions.");
                }
                // A variable in the latent query must have no evidence at all; anything else means
                // the global statistics and the case disagree.
                if (latent.getQuery().getDistribution().getDistribution().getSortedVariables().contains(context, true))
                {
                    if (evidenceTypes.getEvidenceType() != EvidenceType.NONE)
                    {
                        throw new IllegalStateException();
                    }
                }
                else
                {
                    // One non-hard variable outside the latent query is enough to keep the default
                    // spec.
                    if (evidenceTypes.getEvidenceType() != EvidenceType.HARD)
                    {
                        missing = true;
                        break;
                    }
                }
            }

            // With every outside variable hard, the smaller latent query is enough.
            if (!missing)
            {
                groupMap.setOwner(latent);
            }
        }

        // The count tells finishEvidence whether the holder's query must be computed for this
        // case.
        groupMap.getOwner().getQuery().count++;
    }

    /**
     * Prepares a context's query distributions for one case. All holder counts are reset,
     * applyEvidence picks a spec for every active entry, terminal entries are time-shifted to this
     * case's last slice, and temporal entries whose variables reach past the case's end are left
     * out. Finally only holders picked at least once stay enabled, so the engine computes just the
     * queries this case needs.
     */
    private static void finishEvidence(
        Network network,
        ParameterLearningContext context,
        Evidence evidence,
        Integer previousMaxTime,
        Integer terminalTime)
    {
        // Counts must start at zero for every case, since they decide which queries stay enabled.
        for (Iterator<QueryDistributionHolder> i = context.entries.iterator(); i.hasNext();)
        {
            QueryDistributionHolder holder = i.next();
            holder.count = 0;
        }
        for (int k = 0; k < network.getNodes().size(); k++)
        {
            Node node = network.getNodes().get(k);
            // Contemporal and initial nodes have one entry at order 0, time 0.
            if (node.getTemporalType() == TemporalType.CONTEMPORAL ||
                node.getTemporalType() == TemporalType.INITIAL)
            {
                ParameterGroupMap map = context.nodeMaps.get(k).get(0).get(0);
                if (map != null)
                {
                    applyEvidence(map, evidence);
                }
            }
            else if (node.getTemporalType() == TemporalType.TERMINAL)
            {

                // The terminal entry at order 0 and time 0 is applied first, and then every
                // order's first entry is moved in time.
                ParameterGroupMap map = context.nodeMaps.get(k).get(0).get(0);
                if (map != null)
                {
                    applyEvidence(map, evidence);
                }
                // time shift terminal node to zero or final time
                for (Map.Entry<Integer, ArrayList<ParameterGroupMap>> nodeMap : context.nodeMaps.get(k).entrySet())
                {
                    ArrayList<ParameterGroupMap> temporalMaps = nodeMap.getValue();
                    map = temporalMaps.get(0);
                    // Traversal stops at the first order with no entry.
                    if (map == null)
                    {
                        break;
                    }

                    // The shift moves terminal queries from the previous case's last slice to this
                    // case's; previous 4 and current 7 give 3, and previous null and current 5
                    // give 5.
                    int timeChange = 0;
                    if (previousMaxTime != null)
                    {
                        timeChange -= previousMaxTime;
                    }
                    if (terminalTime != null)
                    {
                        timeChange += terminalTime;
                    }

                    // A zero shift leaves the query distributions as they are.
                    if (timeChange != 0)
                    {
                        for (Map.Entry<EvidenceKind, ParameterSpec> item : map.entrySet())
                        {
                            item.getValue().getQuery().getDistribution().getDistribution().timeShift(timeChange);
                        }
                    }
                }
            }
            else
            {
                // Temporal entries exist for each order and time built so far, including slices
                // that belong to earlier, longer cases.
                for (Map.Entry<Integer, ArrayList<ParameterGroupMap>> item : context.nodeMaps.get(k).entrySet())
                {
                    ArrayList<ParameterGroupMap> maps = item.getValue();
                    for (int i = 0; i < maps.size(); i++)
                    {
                        ParameterGroupMap map = maps.get(i);
                        if (map == null)
                        {
                            continue;
                        }
                        VariableContextCollection variables = map.getDistribution().getSortedVariables();
                        boolean include = true;
                        for (int j = 0; j < variables.size(); j++)
                        {
                            VariableContext context2 = variables.get(j);
                            Integer variableTime = context2.getTime();
                            // An entry with a variable at time 5 is left out for a case whose last
                            // slice is 3, and any timed variable is left out when the case has no
                            // slices.
                            if (variableTime != null && (terminalTime == null || variableTime > terminalTime))
                            {
                                include = false;
                                break;
                            }
                        }
                        if (include)
                        {
                            applyEvidence(map, evidence);
                        }
                    }
                }
            }
        }

        // Holders not picked for this case are disabled, so the engine skips their queries; shared
        // holders stay on if any entry picked them.
        for (Iterator<QueryDistributionHolder> i = context.entries.iterator(); i.hasNext();)
        {
            QueryDistributionHolder holder = i.next();
            holder.getDistribution().setIsEnabled(holder.count > 0);
        }
    }

    /**
     * Grows a context's per-time entries for temporal nodes so every slice up to this case's last
     * one has an entry or a null placeholder. Lists only grow, so entries built for an earlier,
     * longer case are reused. PINNED mode builds a slice only for the order that applies at that
     * time; ROLLING mode builds it for every order up to that time's order.
     */
    private static void initializeTemporalContexts(
        Network network,
        NoisyNodeExpander expander,
        List<Map<Integer, Integer>> distributionIndexes,
        ParameterLearningContext contextBase,
        DistributionSpecifications specifications,
        Integer maxTerminalTime,
        ParameterAccumulator2 accumulator,
        TimeSeriesMode timeSeriesMode)
    {
        // A case without slices needs no temporal entries.
        if (maxTerminalTime == null)
        {
            return;
        }

        // Slices run from 0 to the maximum time inclusive, so a maximum of 2 needs 3 entries.
        int times = maxTerminalTime + 1;

        for (int nodeIndex = 0; nodeIndex < network.getNodes().size(); nodeIndex++)
        {
            Node node = network.getNodes().get(nodeIndex);

            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new UnsupportedOperationException("Not supported for noisy nodes.");
            }

            // Contemporal and terminal nodes use the order-0 entries built elsewhere.
            if (node.getTemporalType() == TemporalType.CONTEMPORAL ||
                node.getTemporalType() == TemporalType.TERMINAL)
            {
                continue;
            }
            else if (node.getTemporalType() == TemporalType.TERMINAL)
            {
                throw new UnsupportedOperationException("Learning not implemented for terminal nodes.");
            }
            else
            {
                NodeDistributionKey[] keys = new NodeDistributionKey[node.getDistributions().getKeys().size()];
                node.getDistributions().getKeys().toArray(keys);
                // Keys are walked from the highest order down.
                for (int keyIndex = keys.length - 1; keyIndex >= 0; keyIndex--)
                {
                    int order = keys[keyIndex].getOrder();

                    Map<Integer, ArrayList<ParameterGroupMap>> nodeMap = contextBase.nodeMaps.get(nodeIndex);

                    ArrayList<ParameterGroupMap> orderMaps = nodeMap.get(order);
                    if (orderMaps == null)
                    {
                        orderMaps = new ArrayList<>();
                        nodeMap.put(order, orderMaps);
                    }

                    // A list that already covers every slice is reused unchanged.
                    if (orderMaps.size() >= times)
                    {
                        continue;
                    }

                    int originalSize = orderMaps.size();
                    // Padding with null lets set(time) fill any slot; slots not filled stay null,
                    // which the readers treat as nothing to learn.
                    while (orderMaps.size() < times)
                    {
                        orderMaps.add(null);
                    }

                    // Only slices beyond the earlier length are built, from the last backwards;
                    // with 1 existing entry and 3 needed, slices 2 and 1 are built.
                    for (int time = times - 1; time >= originalSize; time--)
                    {
                        NodeDistributions.DistributionOrder key = node.getDistributions().findForTimeWithOrder(time);
                        int orderToFind = key.getTemporalOrder();

                        // PINNED builds a slice only for the order that applies at that time.
                        if (timeSeriesMode == TimeSeriesMode.PINNED)
                        {
                            if (orderToFind != order)
                            {
                                continue;
                            }
                        }
                        else if (timeSeriesMode == TimeSeriesMode.ROLLING)
                        {
                            // ROLLING builds lower orders at a slice as well, since
                            // accumulateEvidence feeds them from it.
                            if (order > orderToFind)
                            {
                                // don't handle lagged orders here
                                continue;
                            }
                        }
                        else throw new IllegalStateException();

                        initializeContext(
                            expander,
                            distributionIndexes,
                            contextBase,
                            specifications,
                            nodeIndex,
                            node,
                            order,
                            time,
                            accumulator);
                    }
                }
            }
        }
    }

    /**
     * Builds the entry for one temporal node, order and slice. It shifts the node's template
     * variables to that slice, makes a query over them as a Table or CL Gaussian, creates its
     * parameter specs from the global statistics and stores the result at the slice index.
     * Unlearned pairs keep a null slot.
     */
    private static void initializeContext(
        NoisyNodeExpander expander,
        List<Map<Integer, Integer>> distributionIndexes,
        ParameterLearningContext context,
        DistributionSpecifications specifications,
        int nodeIndex,
        Node node,
        int order,
        int time,
        ParameterAccumulator2 accumulator)
    {
        Map<Integer, ArrayList<ParameterGroupMap>> nodeMap = context.nodeMaps.get(nodeIndex);

        ArrayList<ParameterGroupMap> orderMaps = nodeMap.get(order);
        if (orderMaps == null)
        {
            orderMaps = new ArrayList<>();
            context.nodeMaps.get(nodeIndex).put(order, orderMaps);
        }

        // An unlearned pair must keep its null placeholder; a filled slot there means the entries
        // are out of step.
        if (!hasSpecification(
            specifications,
            node,
            order))
        {
            if (orderMaps.get(time) != null)
            {
                throw new IllegalStateException();
            }
            return;
        }

        // The template comes from the expander for this node and order, so its variables include
        // the node's lagged parents.
        Distribution source = expander.getDistribution(node, order);
        boolean gaussian = source instanceof CLGaussian;

        VariableContext[] variableContexts = new VariableContext[source.getSortedVariables().size()];
        for (int i = 0; i < variableContexts.length; i++)
        {
            VariableContext context2 = source.getSortedVariables().get(i);
            Integer relativeTime = null;
            if (context2.getTime() != null)
            {
                relativeTime = context2.getTime() + time;
            }

            // Each variable's offset becomes an absolute time, offset -1 at slice 3 giving 2, and
            // every context is marked as head because the query is a joint over all of them.
            variableContexts[i] = new VariableContext(
                context2.getVariable(),
                relativeTime,
                HeadTail.HEAD);
        }

        Distribution distribution;
        if (gaussian)
        {
            distribution = new CLGaussian(Arrays.asList(variableContexts));
        }
        else
        {
            distribution = new Table(Arrays.asList(variableContexts));
        }

        // Global statistics are looked up through the same order-to-index map as the count tables.
        int sourceOrderIndex = distributionIndexes.get(nodeIndex).get(order);
        ParameterAccumulator w = accumulator.getStatistics(nodeIndex, sourceOrderIndex);
        ParameterSpec[] specs = createParameterSpecs(w, distribution, context.entries, context.engine.getQueryDistributions(), true);

        ParameterGroupMap map = new ParameterGroupMap(
            Arrays.asList(specs),
            specs[0],
            distribution);

        // The caller has already padded the list, so set does not go past its end.
        orderMaps.set(time, map);
    }

    /**
     * Stores the collected hyperparameter distributions as EXPERIENCE distributions on every pair
     * the combiner selects. Noisy nodes are rejected because this runs on decomposed networks
     * only.
     */
    private static void setExperienceDistributions(
        Network network,
        Distribution[][] experience,
        List<Map<Integer, Integer>> distributionIndexes,
        Combiner<Node, Integer, Boolean> shouldInitialize)
    {
        NodeDistributionKey[] keys;

        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node node = network.getNodes().get(i);

            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new UnsupportedOperationException("Not supported for noisy nodes");
            }

            keys = new NodeDistributionKey[node.getDistributions().getKeys().size()];
            node.getDistributions().getKeys().toArray(keys);
            for (NodeDistributionKey key : keys)
            {
                int order = key.getOrder();
                int distributionIndex = distributionIndexes.get(i).get(order);

                // The combiner answers whether a node and order pair is learned; only those pairs
                // receive an experience distribution.
                if (shouldInitialize.combine(node, order).booleanValue())
                {
                    Distribution initDistribution = experience[i][distributionIndex];
                    node.getDistributions().set(
                        key,
                        NodeDistributionKind.EXPERIENCE,
                        initDistribution);
                }
            }
        }
    }

    /**
     * Rebuilds every selected distribution from accumulated statistics. For each node key the
     * combiner accepts, it gathers the per-distribution arrays by index, calls updateDistribution
     * and installs the result. It optionally records the largest change against the old
     * distribution, which is reset to 0 first. Pairs left unchanged keep their distribution and
     * add no change.
     */
    private static void updateDistributions(
        Network network,
        DistributionSpecifications specifications,
        ParameterStatistics statistics,
        Distribution[][] experience,
        Distribution[][] parentDistributions,
        Distribution[][] hyperparameters,
        ParameterLearningIo context,
        List<Map<Integer, Integer>> distributionIndexes,
        ParameterAccumulator2 groupStatistics,
        Priors priors,
        boolean measureChange,
        Holder<Double> maxChange,
        boolean initialise,
        Random shared,
        TriConsumer<Node, NodeDistributionKey, Distribution> onDistributionUpdate,
        Combiner<Node, Integer, Boolean> shouldInitialize)
    {
        // maxChange is reset so its value always reflects this call, even when no distribution is
        // updated.
        maxChange.value = 0d;

        NodeDistributionKey[] keys;

        for (int i = 0; i < network.getNodes().size(); i++)
        {
            Node node = network.getNodes().get(i);

            if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE)
            {
                throw new UnsupportedOperationException("Not supported for noisy nodes");
            }

            // Keys are copied to an array because the loop replaces the node's distributions.
            keys = new NodeDistributionKey[node.getDistributions().getKeys().size()];
            node.getDistributions().getKeys().toArray(keys);
            for (NodeDistributionKey key : keys)
            {
                int order = key.getOrder();
                int distributionIndex = distributionIndexes.get(i).get(order);

                // The combiner decides per pair whether this call may rewrite it.
                if (shouldInitialize.combine(node, order).booleanValue())
                {
                    Distribution distribution = experience[i][distributionIndex];
                    Distribution parent = parentDistributions[i][distributionIndex];
                    Distribution hyperparameters2 = hyperparameters == null ? null : hyperparameters[i][distributionIndex];
                    ParameterResampler solver = context.getDistribution(i, distributionIndex);
                    Table table = statistics.tables[i][distributionIndex];
                    GaussianSufficientStatistics[] cMatrixes = statistics.statistics[i][distributionIndex];
                    ParameterAccumulator w = groupStatistics.getStatistics(i, distributionIndex);

                    Holder<Distribution> holder = new Holder<>();
                    // The specification is looked up by node and order so its discrete prior
                    // method and update hook apply.
                    boolean updated = updateDistribution(
                        node,
                        key,
                        specifications == null ? null : specifications.getSpecification(node, key.getOrder()),
                        distribution,
                        parent,
                        hyperparameters2,
                        table,
                        solver,
                        cMatrixes,
                        w,
                        initialise,
                        priors,
                        shared,
                        onDistributionUpdate,
                        holder);
                    Distribution targetDistribution = holder.value;
                    // Only updated distributions are measured and installed.
                    if (updated)
                    {
                        if (measureChange)
                        {
                            // The change is measured before the new distribution replaces the old
                            // one.
                            double change = XmlNumbers.maxChange(
                                node.getDistributions().get(order),
                                targetDistribution);
                            maxChange.value = Math.max(maxChange.value, change);
                        }
                        node.getDistributions().set(
                            order,
                            targetDistribution);
                    }
                }
            }
        }
    }

    /**
     * Turns one distribution's counts into a new distribution in up to five attempts. It copies
     * the counts, adds the discrete prior, normalises, updates any Gaussian part, marginalises to
     * the parent and divides by the parent to get the conditional. A failed positive-definite
     * check or an invalid covariance regularises the solver values and retries. It returns false
     * only when there are no counts, no prior and initialise is false.
     */
    private static boolean updateDistribution(
        Node node,
        NodeDistributionKey key,
        DistributionSpecification specification,
        Distribution distribution,
        Distribution parent,
        Distribution hyperparameters,
        Table table,
        ParameterResampler solver,
        GaussianSufficientStatistics[] cMatrixes,
        ParameterAccumulator w,
        boolean initialise,
        Priors priors,
        Random shared,
        TriConsumer<Node, NodeDistributionKey, Distribution> onDistributionUpdate,
        Holder<Distribution> targetDistributionHolder)
    {
        targetDistributionHolder.value = null;

        // Attempts are numbered 0 to 4; only attempts 0 to 3 may retry.
        for (int attempt = 0; attempt < 5; attempt++)
        {
            // The distribution is unlocked so counts can be written into it, and locked again once
            // it is filled.
            distribution.setLocked(false);

            // update distribution with the accumulated statistics
            table.copyTo(distribution.getTable());

            // apply discrete prior settings
            DiscretePriorMethod discretePriorMethod = priors.getDiscretePriorMethod();
            // A specification's prior method wins over the one in the priors.
            if (specification != null && specification.getDiscretePriorMethod() != null)
            {
                discretePriorMethod = specification.getDiscretePriorMethod();
            }

            Table targetTable = distribution.getTable();
            double discreteWeight = priors.getDiscrete();
            // A zero discrete weight adds no prior at all.
            if (discreteWeight != 0)
            {
                // The weight is spread over the table; one unit over 4 cells gives 0.25 per cell.
                double eachItem = discreteWeight / targetTable.size();
                // FREQUENCIES shares each cell's part by its global frequency; a cell with global
                // count 30 of total weight 100 gets 0.25 × 0.3 = 0.075. Zero global weight adds
                // nothing.
                if (discretePriorMethod == DiscretePriorMethod.FREQUENCIES)
                {
                    double sum = w.getWeight();
                    if (sum != 0d)
                    {
                        for (int i = 0; i < targetTable.size(); i++)
                        {
                            double item = w.getCount(i);
                            targetTable.set(i, targetTable.get(i) + (eachItem * (item / sum)));
                        }
                    }
                }
                else if (discretePriorMethod == DiscretePriorMethod.UNIFORM)
                {
                    // UNIFORM adds the same amount to every cell.
                    targetTable.addAll(eachItem);
                }
                else
                {
                    throw new IllegalStateException();
                }
            }

            // With no counts and no prior, a non-initialising update returns false so the old
            // distribution stays in place.
            if (distribution.getTable().sum() == 0 && !initialise)
            {
                return false;
            }

            // When hyperparameters are collected, this distribution is marginalised into them
            // after the prior.
            if (hyperparameters != null)
            {
                hyperparameters.marginalize(distribution);
            }

            // The joint counts become probabilities before the Gaussian part is computed from
            // them.
            distribution.getTable().normalize(true);

            // also update the Gaussian part
            if (distribution instanceof CLGaussian)
            {
                // The Gaussian part is rebuilt from the sufficient statistics with the solver's
                // jitter values.
                CLGaussian g = (CLGaussian)distribution;
                updateGaussian(
                    node,
                    g,
                    parent,
                    solver,
                    cMatrixes,
                    w,
                    initialise,
                    priors,
                    shared);
            }

            // Locked after being filled, then marginalised into the parent, so the parent holds
            // its marginal over the parent's variables.
            distribution.setLocked(true);
            parent.marginalize(distribution);

            // CL Gaussian parents need full division, which can fail a positive-definite check;
            // discrete parents only divide tables.
            if (parent instanceof CLGaussian)
            {
                try
                {
                    // Dividing the joint by its parent marginal gives the conditional
                    // distribution.
                    targetDistributionHolder.value = distribution.divide(parent);
                }
                catch (NotSpdException ex)
                {
                    // regularize the solver values and retry
                    if (attempt < 4)
                    {
                        // Every solver value is regularised before the retry; on the last attempt
                        // the exception is rethrown.
                        for (int i = 0; i < solver.size(); i++)
                        {
                            double value = solver.get(i);
                            solver.set(i, XmlNumbers.regularize(value));
                        }
                        continue;
                    }
                    else throw ex;
                }

                CLGaussian gaussian = targetDistributionHolder.value instanceof CLGaussian ? (CLGaussian)targetDistributionHolder.value : null;

                // Covariance validity is checked only on attempts 0 to 3, so the last attempt's
                // result is accepted as is.
                if (gaussian != null && attempt < 4)
                {
                    boolean reset = false;
                    for (int i = 0; i < gaussian.getTable().size(); i++)
                    {
                        if (!XmlNumbers.isValidCovariance(gaussian, i))
                        {
                            reset = true;
                            double value = solver.get(i);
                            solver.set(i, XmlNumbers.regularize(value));
                        }
                    }
                    if (reset)
                    {
                        continue;
                    }
                }
            }
            else
            {
                // The distribution is copied first, so the joint itself is left unchanged by the
                // division.
                targetDistributionHolder.value = distribution.copy();
                // NOTE scaling - target table will be scaled later

                targetDistributionHolder.value.getTable().divideInPlace(parent.getTable());
            }
            // The hook runs before the final normalisation, so edits such as setFirstStateOnly are
            // normalised.
            if (onDistributionUpdate != null)
            {
                onDistributionUpdate.accept(node, key, targetDistributionHolder.value);
            }
            // Normalisation fixes the scale left by dividing tables.
            targetDistributionHolder.value.getTable().normalize(true);

            return true;
        }
        // Reached only when the loop ends after its last retry.
        return true;
    }

    /**
     * Rebuilds the Gaussian part of a CL Gaussian state by state. States with support are updated
     * from their statistics with the continuous prior spread evenly over states and the solver's
     * jitter. When initialising, states without support get means sampled from global statistics
     * and prior variances. Zero intercepts reset the statistics first and set means to 0.
     */
    private static void updateGaussian(
        Node node,
        CLGaussian distribution,
        Distribution globalParent,
        ParameterResampler solver,
        GaussianSufficientStatistics[] cMatrixes,
        ParameterAccumulator w,
        boolean initialise,
        Priors priors,
        Random shared)
    {
        CLGaussian cParent;
        // Zero intercepts apply only when the option is set and the parent is a CL Gaussian with
        // continuous head or tail variables.
        boolean zeroIntercepts = node.getDistributionOptions().getHasZeroIntercepts() &&
            (cParent = globalParent instanceof CLGaussian ? (CLGaussian)globalParent : null) != null &&
            (cParent.getSortedContinuousHead().size() > 0 ||
            cParent.getSortedContinuousTail().size() > 0);
        // The statistics are reset before use so the update starts without their earlier contents.
        if (zeroIntercepts)
        {
            // initialise to remove existing coefficients
            for (int i = 0; i < cMatrixes.length; i++)
            {
                cMatrixes[i].reset();
            }
        }

        double continuousWeight = priors.getContinuous();
        // The continuous prior is split evenly; a weight of 1 over 4 states gives 0.25 each.
        double eachItem = continuousWeight / distribution.getTable().size();
        for (int stateIndex = 0; stateIndex < distribution.getTable().size(); stateIndex++)
        {
            GaussianSufficientStatistics cmatrix = cMatrixes[stateIndex];
            // Only states with support are updated from statistics; the others fall back to priors
            // when initialising.
            if (cmatrix.hasSupport())
            {
                // The jitter starts at the solver's current value and may be raised by the update.
                Holder<Double> jitter = new Holder<>();
                jitter.value = solver.get(stateIndex);
                XmlNumbers.updateStatistics(
                    cmatrix,
                    cmatrix,
                    distribution,
                    stateIndex,
                    eachItem,
                    0.0,
                    priors.getIncludeGlobalCovariance(),
                    jitter,
                    priors.getSimpleVariance(),
                    false,
                    new ArrayFactory()
                    {
                        @Override
                        public Object create(Object item)
                        {
                            Integer index = (Integer)item;
                            return w.getVariance(index);
                        }
                    },
                    new Combiner()
                    {
                        @Override
                        public Object combine(Object item1, Object item2)
                        {
                            Integer row = (Integer)item1;
                            Integer column = (Integer)item2;
                            return w.getCovariance(row, column);
                        }
                    });
                // The jitter is stored back so a retry in updateDistribution regularises from it.
                solver.set(stateIndex, jitter.value);

                // A state that has no support after the update gets sampled means when
                // initialising.
                if (initialise && !cmatrix.hasSupport())
                {
                    setMeans(w, shared, distribution, zeroIntercepts, stateIndex);
                }
            }
            else
            {
                if (cmatrix.hasSupport())
                {
                    throw new IllegalStateException();
                }
                if (initialise)
                {
                    // priors
                    setMeans(w, shared, distribution, zeroIntercepts, stateIndex);
                    setVariances(w, distribution, stateIndex);
                }
            }
        }
    }

    /**
     * Sets every continuous head mean of one state: 0 with zero intercepts, or a draw around the
     * global mean.
     */
    private static void setMeans(ParameterAccumulator w, Random shared, CLGaussian distribution, boolean zeroIntercepts, int stateIndex)
    {
        for (int i = 0; i < distribution.getSortedContinuousHead().size(); i++)
        {
            if (zeroIntercepts)
            {
                distribution.setMean(stateIndex, i, 0);
            }
            else
            {
                double mean = sampleMean(w, shared, i);
                distribution.setMean(stateIndex, i, mean);
            }
        }
    }

    /**
     * Sets the prior variance of every continuous head of one state and zeroes its covariances
     * below the diagonal; with 3 heads the covariances zeroed are (1,0), (2,0) and (2,1).
     */
    private static void setVariances(ParameterAccumulator w, CLGaussian distribution, int stateIndex)
    {
        for (int i = 0; i < distribution.getSortedContinuousHead().size(); i++)
        {
            double variance = priorVariance(w, i);
            distribution.setVariance(stateIndex, i, variance);

            // Only pairs with j below i are written, once each.
            for (int j = 0; j < i; j++)
            {
                distribution.setCovariance(stateIndex, i, j, 0);
            }
        }
    }

    /**
     * Writes a first-state pattern into a table that has both head and tail variables. Variables
     * are ordered tail first, then head, and the first cell visited gets 1 while the rest of the
     * next rows minus one cells get 0, where rows is the product of head state counts. For head X
     * with 2 states and tail Y with 3 states, rows is 2 and the table size is 6.
     */
    static void setFirstStateOnly(Distribution d)
    {
        Table t = d instanceof Table ? (Table)d : null;
        if (t == null)
        {
            throw new IllegalStateException();
        }

        List<VariableContext> list = new ArrayList<>(t.getSortedVariables().size());
        List<VariableContext> forward = new ArrayList<>();
        // rows counts head configurations only.
        int rows = 1;
        for (VariableContext item : t.getSortedVariables())
        {
            if (item.getHeadTail() == HeadTail.TAIL)
            {
                list.add(item);
                continue;
            }
            forward.add(item);
            rows *= item.getVariable().getStates().size();
        }
        // Tails come first in the iterator's order, followed by the heads.
        list.addAll(forward);
        // When rows equals the table size there are no tail variables, and the table is rejected.
        if (rows == t.size())
        {
            throw new IllegalStateException();
        }
        // The iterator visits cells in the order of this list.
        TableIterator iterator = new TableIterator(t, list);
        for (int i = 0; i < rows; i++)
        {
            double value = i == 0 ? 1 : 0;

            iterator.setValue(value);
            iterator.increment();
        }
    }

    /**
     * Forwards a new distribution to its specification's update hook. Without specifications
     * nothing happens, and keys with a related node are rejected because specifications are looked
     * up by node and order alone.
     */
    static void forwardToSpecification(
        DistributionSpecifications specifications,
        Node node,
        NodeDistributionKey key,
        Distribution distribution)
    {
        if (specifications != null)
        {
            if (key.getRelatedNode() != null)
            {
                throw new UnsupportedOperationException();
            }
            DistributionSpecification specification = specifications.getSpecification(node, key.getOrder());
            if (specification != null && specification.getOnDistributionUpdate() != null)
            {
                specification.getOnDistributionUpdate().accept(node, key, distribution);
            }
        }
    }

    /**
     * The body of one learning thread. It reads cases one at a time from the shared reader under
     * the lock, prepares temporal and per-case query entries, queries the engine and adds
     * consistent cases to the context's accumulator. It exits when the reader is empty or a stop
     * is requested, and throws on cancellation.
     */
    static void runLearning(
        ParameterLearningContext context,
        LearningStatistics statistics,
        EvidenceReader reader,
        Cancellation cancellation,
        Stop stop,
        DistributionSpecifications specifications,
        ParameterAccumulator2 accumulator,
        Object monitor,
        TimeSeriesMode timeSeriesMode,
        boolean hasTerminalNodes,
        StopFlag stopFlag)
    {
        Network network = context.network;
        Inference engine = context.engine;
        QueryOptions queryOptions = context.queryOptions;
        QueryOutput queryOutput = context.queryOutput;
        boolean read = true;
        DefaultReadOptions options = new DefaultReadOptions();
        // The loop runs once per case read.
        while (read)
        {
            // the reader is shared between threads
            synchronized (monitor)
            {
                read = XmlNumbers.readEvidence(reader, engine.getEvidence(), options);
            }
            if (!read)
            {
                break;
            }
            // Cancellation aborts with an exception, so the pass's statistics are dropped.
            if (cancellation.getCancel())
            {
                throw new CancellationException();
            }
            // A stop sets the shared flag and ends this thread; the driver then discards the pass.
            if (stop != null && stop.getStop())
            {
                stopFlag.setStop(true);
                return;
            }
            // The case's last slice sets the terminal time and the length of temporal entries.
            Integer maxTime = engine.getEvidence().getMaxTime();
            if (hasTerminalNodes)
            {
                queryOptions.setTerminalTime(maxTime != null ? maxTime.intValue() : 0);
            }
            // Temporal entries must exist before finishEvidence chooses specs for them.
            initializeTemporalContexts(
                network,
                statistics.expander,
                statistics.distributionIndexes,
                context,
                specifications,
                maxTime,
                accumulator,
                timeSeriesMode);
            Evidence evidence = engine.getEvidence();
            Integer previousMaxTime = context.previousMaxTime;
            context.engine.getQueryDistributions();
            // The previous case's last slice is needed to shift terminal queries by the
            // difference.
            finishEvidence(network, context, evidence, previousMaxTime, maxTime);
            // Each holder registers exactly one engine query, so the counts must agree before
            // querying.
            if (context.engine.getQueryDistributions().size() != context.entries.size())
            {
                throw new IllegalStateException();
            }
            boolean consistent = true;
            try
            {
                // An inconsistent case is not added to the counts and gives negative infinity for
                // the log-likelihood when requested.
                context.engine.query(queryOptions, context.queryOutput);
            }
            catch (InconsistentEvidenceException ex)
            {
                consistent = false;
            }
            Double logLikelihood = null;
            // The log-likelihood is taken only when the query options ask for it, matching how the
            // accumulator was cleared.
            if (queryOptions.getLogLikelihood())
            {
                if (!consistent)
                {
                    logLikelihood = Double.NEGATIVE_INFINITY;
                }
                else
                {
                    logLikelihood = queryOutput.getLogLikelihood().doubleValue();
                }
            }
            // Only consistent cases add weight, counts and posteriors.
            if (consistent)
            {
                accumulateEvidence(
                    network,
                    statistics.distributionIndexes,
                    context,
                    maxTime,
                    engine.getEvidence(),
                    statistics.statistics,
                    logLikelihood,
                    timeSeriesMode);
            }
            // The previous slice is updated for every case, including inconsistent ones, because
            // the terminal queries were already shifted to this case's time.
            context.previousMaxTime = maxTime;
        }
    }

    /**
     * Wraps the caller's progress listener for the decomposed run, passing a copy of each info
     * object and reporting the caller's distribution monitoring setting. A null listener is
     * rejected.
     */
    static final class ProgressReporter implements ParameterLearningProgress
    {
        private ParameterLearningProgress progress;

        public ProgressReporter(ParameterLearningProgress progress)
        {
            if (progress == null)
            {
                throw new NullPointerException();
            }
            this.progress = progress;
        }

        @Override
        public void update(ParameterLearningProgressInfo info)
        {
            // The caller receives a copy, not the object built inside the inner run.
            info = info.copy();
            progress.update(info);
        }

        @Override
        public DistributionMonitoring getDistributionMonitoring()
        {
            return progress.getDistributionMonitoring();
        }
    }

    /**
     * Watches the network for structural changes. Node, variable, link, state and noisy-setting
     * events set a flag that never clears; distribution changes are ignored so learning's own
     * updates do not count. The constructor is private, so only ParameterLearning creates it.
     */
    static final class ChangeMonitor implements NetworkMonitor
    {
        /**
         * Starts false and only ever becomes true.
         */
        private boolean changed = false;

        private ChangeMonitor()
        {
        }

        public boolean isChanged()
        {
            return changed;
        }

        @Override
        public void nodeCollectionChange(
            int index,
            Node add,
            Node remove,
            CollectionAction action,
            boolean complete)
        {
            changed = true;
        }

        @Override
        public void variableCollectionChange(
            int index,
            Variable add,
            Variable remove,
            CollectionAction action,
            boolean complete)
        {
            changed = true;
        }

        @Override
        public void linkCollectionChange(
            int index,
            Link add,
            Link remove,
            CollectionAction action,
            boolean complete)
        {
            changed = true;
        }

        @Override
        public void statesCollectionChange(
            Variable variable,
            int index,
            State add,
            State remove,
            CollectionAction action,
            boolean complete)
        {
            changed = true;
        }

        /**
         * Left empty so distribution updates made during learning do not mark the instance as
         * changed.
         */
        @Override
        public void distributionChanged(
            Node node,
            NodeDistributionKey key,
            NodeDistributionKind kind,
            Distribution newDistribution,
            Distribution oldDistribution)
        {
        }

        @Override
        public void noisyNodeTypeChanged(
            Node node,
            NoisyType newNoisyType,
            NoisyType oldNoisyType)
        {
            changed = true;
        }

        @Override
        public void noisyOrderChanged(
            Link link,
            NoisyOrder newNoisyOrder,
            NoisyOrder oldNoisyOrder)
        {
            changed = true;
        }
    }
}
