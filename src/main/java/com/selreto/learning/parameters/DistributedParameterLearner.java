/*
 * Runs the initialization phases of parameter learning as map-reduce jobs through a Distributer.
 * Each instance method writes a phase marker and its inputs into the distributer configuration,
 * calls distribute, checks that the result holds the reducer's output key and reads that output
 * back, laid out by the local groups. The static mappers rebuild the groups from the network and
 * options, read any driver inputs, wrap their evidence in an EvidenceStatisticsReader and write
 * one output. The static reducers merge those outputs under the same key. Driver, mappers and
 * reducers must agree on every key and on group order.
 */
package com.selreto.learning.parameters;

import com.selreto.Distributer;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.WriteStreamAction;
import com.selreto.data.EvidenceReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.xml.stream.XMLStreamException;

/**
 * Provides parameter learning methods across nodes.
 */
final class DistributedParameterLearner implements ParameterGenerator {

    /**
     * A distributer, which is used to run the learning phases remotely.
     */
    private Distributer<DistributerContext> distributer;

    /**
     * The local copy of the groups for parameter learning.
     */
    private NamedVariableGroup[] nodeParameters;

    /**
     * Create the DistributedParameterLearner object for a provided distributed execution environment.
     * 
     * @param distributer The distributer for remote execution.
     * @param nodeParameters The parameters to train locally.
     * @exception java.lang.NullPointerException Argument distributer was null.
     */
    public DistributedParameterLearner(Distributer<DistributerContext> distributer, NamedVariableGroup[] nodeParameters) { 
        if (distributer == null)
            throw new NullPointerException();

        this.distributer = distributer;
        // Stored as given; every tensor and vector array this instance writes to the distributer
        // or reads back is laid out by these groups.
        this.nodeParameters = nodeParameters;
    }

    // MAPPERS

    /**
     * Accumulates the cluster memberships for the given centres and writes them out.
     */
    static void learnMaximumLikelihood(Network network, EvidenceReader input, LearningStatistics statistics, DistributionSpecifications distributionSpecifications, ParameterAccumulator2 learner, ParameterLearningOptions options, NameValuesReader prior, NameValuesWriter results) {
        // The groups built here lay out both the tensor read from the prior and the vectors
        // written to the results.
        NamedVariableGroup[] parameters = DistributionSpecifications.createGroups(network, statistics, distributionSpecifications, learner, options);

        // Reads the parameters under the same key that toSlices uses when it stores them.
        Double[][][] centres = ParameterXml.readDoubleTensor("23649F1A-12C0-444F-824D-CF54B145E8C3", prior, parameters);
        // The last argument is true only when the initialization method is clustering.
        VariableGroup[] accumulators = DistributionSpecifications.createParameters(parameters, statistics, learner, (options.getInitialization().getMethod() == InitializationMethod.CLUSTERING));
        EvidenceStatisticsReader data = new EvidenceStatisticsReader(network, input, accumulators);

        // Accumulates memberships over this input against the parameters just read. The output key
        // is the one that reduceWeightedVectors merges and toSlices reads back.
        WeightedVector[][] vectors = ParameterResampler.accumulateStatistics(data, centres);
        ParameterXml.writeWeightedVectors("868A3087-BAAE-4AFD-A683-89511B79A9CC", vectors, results, parameters);
    }

    //
    // samples first set of parameters.
    //
    static void learnRandomized(Network network, EvidenceReader input, LearningStatistics statistics, 
        DistributionSpecifications distributionSpecifications, ParameterAccumulator2 learner, ParameterLearningOptions options, 
        Random random, NameValuesReader prior, NameValuesWriter results) {

        NamedVariableGroup[] parameters = DistributionSpecifications.createGroups(network, statistics, distributionSpecifications, learner, options);

        // read.
        Double[][][] centres = ParameterXml.readDoubleTensor("23649F1A-12C0-444F-824D-CF54B145E8C3", prior, parameters);
        // The weights come from a key of their own, separate from the tensor, matching the two
        // writes in resample.
        double[] weights = ParameterXml.readDoubleArrayFrom("2AA73922-274E-4514-A572-0AB8D1894C68", prior);
        VariableGroup[] accumulators = DistributionSpecifications.createParameters(parameters, statistics, learner, (options.getInitialization().getMethod() == InitializationMethod.CLUSTERING));
        // The sample is drawn over this reader's data using each group's state count and the read
        // weights. It is written under the key that concatenateTensors gathers.
        EvidenceStatisticsReader data = new EvidenceStatisticsReader(network, input, accumulators);

        // sample.
        Double[][][] sample = ParameterResampler.sampleWeighted(data, DistributionSpecifications.stateCounts(parameters), random, centres, weights);

        // write.
        ParameterXml.writeDoubleTensor("F7AE8DC1-B08A-443C-B0EE-90C61C696998", sample, results, parameters);
    }

    //
    // totals the weights so that parameters can be sampled later.
    //
    static void learnSumReduced(Network network, EvidenceReader input, LearningStatistics statistics, 
        DistributionSpecifications distributionSpecifications, ParameterAccumulator2 learner, ParameterLearningOptions options, 
        NameValuesReader prior, NameValuesWriter results) {

        // Pairs with extractValues: reads the parameters extractValues stores and totals weights
        // per state count over this input. It writes a flat array that reduceSums adds element by
        // element.
        NamedVariableGroup[] parameters = DistributionSpecifications.createGroups(network, statistics, distributionSpecifications, learner, options);

        // read.
        Double[][][] centres = ParameterXml.readDoubleTensor("23649F1A-12C0-444F-824D-CF54B145E8C3", prior, parameters);
        VariableGroup[] accumulators = DistributionSpecifications.createParameters(parameters, statistics, learner, (options.getInitialization().getMethod() == InitializationMethod.CLUSTERING));
        EvidenceStatisticsReader data = new EvidenceStatisticsReader(network, input, accumulators);

        // total weights.
        double[] weights = ParameterResampler.accumulateWeights(data, DistributionSpecifications.stateCounts(parameters), centres);

        // write.
        ParameterXml.writeDoubleArray("1BBD4667-97B0-4A76-8361-25B78ED85D8A", results, weights);       
    }

    //
    // take the first set of parameters and then output for clustering.
    //
    public static void learnRandomizedDirect(Network network, EvidenceReader inputEvidence, LearningStatistics statistics, 
        DistributionSpecifications distributionSpecifications, ParameterAccumulator2 learner, ParameterLearningOptions options, Random random, NameValuesWriter results) {

        // Needs no prior input. The first values seen in this evidence become the sample, written
        // under the key that PartitionIterator parses for resampleStatistics.
        NamedVariableGroup[] parameters = DistributionSpecifications.createGroups(network, statistics, distributionSpecifications, learner, options);

        VariableGroup[] accumulators = DistributionSpecifications.createParameters(parameters, statistics, learner, (options.getInitialization().getMethod() == InitializationMethod.CLUSTERING));
        EvidenceStatisticsReader data = new EvidenceStatisticsReader(network, inputEvidence, accumulators);

        Double[][][] sample = ParameterResampler.firstValues(data, random);

        // write.
        ParameterXml.writeDoubleTensor("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", sample, results, parameters);
    }    

    //
    // assigns each record to its nearest centre and accumulates the initial statistics.
    //
    static void reduceMapper(Network network, EvidenceReader input, LearningStatistics statistics,
        DistributionSpecifications distributionSpecifications, ParameterAccumulator2 learner, ParameterLearningOptions options,
        NameValuesReader prior, NameValuesWriter results, Random random) {

        // The centres come under the key sampleDistributed writes; the statistics go out under
        // the key reduceSamples merges.
        NamedVariableGroup[] parameters = DistributionSpecifications.createGroups(network, statistics, distributionSpecifications, learner, options);
        Double[][][] centres = ParameterXml.readDoubleTensor("23649F1A-12C0-444F-824D-CF54B145E8C3", prior, parameters);
        VariableGroup[] accumulators = DistributionSpecifications.createParameters(parameters, statistics, learner, (options.getInitialization().getMethod() == InitializationMethod.CLUSTERING));
        EvidenceStatisticsReader data = new EvidenceStatisticsReader(network, input, accumulators);

        ParameterStatistics initial = ParameterLearning.accumulateSamples(data, network, statistics, distributionSpecifications, learner, random, options,
            parameters, DistributionSpecifications.stateCounts(parameters), centres);

        ParameterStatistics.writeStatistics(initial, "InitializationStatistics", network, statistics, results);
    }

    // REDUCERS

    //
    // adds up the initial statistics of the mappers.
    //
    public static void reduceSamples(Network network, LearningStatistics statistics, ReadTask<NameValuesReader> input, NameValuesWriter results) {
        ParameterStatistics totals = null;

        while (input.advance()) {
            ParameterStatistics item = readStatistics(network, statistics, input.current());
            if (totals == null) {
                totals = item;
            } else {
                totals.merge(item);
            }
        }

        if (totals == null)
            throw new IllegalStateException("Nothing to aggregate");

        ParameterStatistics.writeStatistics(totals, "InitializationStatistics", network, statistics, results);
    }

    private static ParameterStatistics readStatistics(Network network, LearningStatistics statistics, NameValuesReader reader) {
        ParameterStatistics result = new ParameterStatistics(network, statistics);
        InputStream stream = reader.read("InitializationStatistics");
        try {
            result.readXml(network, statistics, stream);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } finally {
            closeQuietly(stream);
        }
        return result;
    }

    public static void reduceSums(ReadTask<NameValuesReader> input, NameValuesWriter results) { 
        // Stays null until the first input, whose array is adopted and then added into in place.
        // For example, [1, 2] followed by [3, 4] yields [4, 6].
        double [] totals = null;

        while (input.advance()) {
            InputStream stream = input.current().read("1BBD4667-97B0-4A76-8361-25B78ED85D8A");

            try {
                double[] sums = ParameterXml.readDoubles(stream);

                if (totals == null) {
                    totals = sums;
                } else {
                    // Every input must report the same number of weights; otherwise an
                    // IllegalStateException is thrown.
                    if (totals.length != sums.length)
                        throw new IllegalStateException();

                    for (int i = 0; i < totals.length; ++i)
                        totals[i] += sums[i];
                }
            } finally {
                // Runs even when parsing fails, so each stream is closed before the next advance.
                closeQuietly(stream);
            }
        }

        // Copied to a final local so the anonymous action can capture it. The totals are
        // serialized only inside the action's write method.
        final double[] finalSums = totals;
        results.write("1BBD4667-97B0-4A76-8361-25B78ED85D8A", new WriteStreamAction() {
            private double[] sums = finalSums;

            @Override
            public final void write(OutputStream stream) {
                try {
                    ParameterXml.writeDoubles(sums, stream);
                } catch (XMLStreamException e) {
                    // The overriding write method declares no checked exceptions, so the XML error
                    // is wrapped.
                    throw new RuntimeException(e);
                }
            }
        });
    }

    //
    // combines the membership for clustering.
    //
    public static void reduceWeightedVectors(NamedVariableGroup[] groups, ReadTask<NameValuesReader> input, NameValuesWriter results) {
        // Null until the first input, whose vectors are adopted as the running totals and then
        // replaced slice by slice.
        DoubleVector[][] memberships = null;

        while (input.advance()) {
            DoubleVector[][] distributed = ParameterXml.readWeightedVectors("868A3087-BAAE-4AFD-A683-89511B79A9CC", input.current(), groups);

            if (memberships == null) {
                memberships = distributed;
                continue;
            }
 
            for (int i = 0; i < groups.length; ++i) { 
                DoubleVector[] slicesTotals = memberships[i];
                DoubleVector[] slices2 = distributed[i];

                // Each group must have the same number of slices in every input.
                if (slicesTotals.length != slices2.length) 
                    throw new IllegalStateException();
 
                for (int j = 0; j < slicesTotals.length; ++j) { 
                    DoubleVector values = slicesTotals[j];
                    DoubleVector values2 = slices2[j];
                    
                    // Inputs must agree on every value of a vector, compared with null-aware
                    // equals, because only the weights are merged.
                    for (int k = 0; k < values.size(); ++k) 
                        if (!(values.get(k) == null ? values2.get(k) == null : values.get(k).equals(values2.get(k)))) 
                            throw new IllegalStateException(); 

                    // Keeps the first input's values and sums the weights. For example, weights
                    // 2.5 and 1.5 on equal values give one vector of weight 4.0.
                    slicesTotals[j] = new WeightedVector(values.copyValues(), values.getWeight() + values2.getWeight()); 
                } 
            }
        }

        // Written under the same key the mappers used, which toSlices reads back.
        ParameterXml.writeWeightedVectors("868A3087-BAAE-4AFD-A683-89511B79A9CC", memberships, results, groups);
    }


    //
    // combines the initial generated values.
    //
    public static void concatenateTensors(NamedVariableGroup[] groups, ReadTask<NameValuesReader> input, NameValuesWriter results) {
        // One growing list of slices per group, in group order.
        List<List<Double[]>> parameters = new ArrayList<List<Double[]>>(groups.length);
        for (int i = 0; i < groups.length; ++i)
            parameters.add(new ArrayList<Double[]>());

        while (input.advance()) {
            Double[][][] newParameters = ParameterXml.readDoubleTensor("F7AE8DC1-B08A-443C-B0EE-90C61C696998", input.current(), groups);
            // Appends each input's slices in arrival order. If one input yields 2 slices for a
            // group and the next yields 3, that group ends with 5, the first input's slices first.
            for (int i = 0; i < groups.length; ++i)
                parameters.get(i).addAll(Arrays.asList(newParameters[i]));
        }

        // Converts each list back to an array. A group that no input contributed to becomes an
        // empty array.
        Double[][][] totalParameters = new Double[groups.length][][];
        for (int i = 0; i < totalParameters.length; ++i) {
            List<Double[]> groupParameters = parameters.get(i);
            totalParameters[i] = groupParameters.toArray(new Double[groupParameters.size()][]);
        }

        // Rewritten under the input key, which resample reads back.
        ParameterXml.writeDoubleTensor("F7AE8DC1-B08A-443C-B0EE-90C61C696998", totalParameters, results, groups);
    }

    /**
     * Adapts a stream of NameValuesReader inputs into a stream of tensors. Each input is parsed
     * under the key learnRandomizedDirect writes as the iterator advances.
     */
    static final class PartitionIterator implements ReadTask<Double[][][]> {
        private ReadTask<NameValuesReader> source;
        private NamedVariableGroup[] groups;
        /**
         * Null until the first successful advance. A failed advance leaves the previous tensor in
         * place.
         */
        private Double[][][] current;

        public PartitionIterator(Network network,  NamedVariableGroup[] groups, ReadTask<NameValuesReader> source) {
            this.source = source;
            this.groups = groups;
        }

        @Override
        public final Double[][][] current() {
            return this.current;
        }

        @Override
        public final void reset() {
            // Only rewinds the source; current keeps its old tensor until advance is called again.
            this.source.reset();
         }
                
        @Override
        public final boolean advance() {
            boolean success = this.source.advance();

            if (success)
                this.current = ParameterXml.readDoubleTensor("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", this.source.current(), this.groups);

            return success;
        }
    }

    //
    // resamples generated values.
    //
    public static void resampleStatistics(Network network, NamedVariableGroup[] groups, ReadTask<NameValuesReader> input,
        NameValuesWriter results, Random random) {
     
        // Feeds the parsed tensors from every input to ParameterResampler.generate. The first factory
        // returns 1.0 for any argument, and the last two allocate slice and group arrays of the
        // requested length.
        PartitionIterator values = new PartitionIterator(network, groups, input);
        Double[][][] totalParameters = ParameterResampler.generate(values,
            new ArrayFactory<Integer, Double>() { @Override public final Double create(Integer x) { return 1.0; } }, 1, random,
            new ArrayFactory<Integer, Double[][]>() { @Override public final Double[][] create(Integer slices) { return new Double[slices][]; }},
            new ArrayFactory<Integer, Double[][][]>() { @Override public final Double[][][] create(Integer parameters) { return new Double[parameters][][]; } });

        // Written under the key that sample reads back.
        ParameterXml.writeDoubleTensor("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", totalParameters, results, groups);
    }

    @Override
    public final Double[][][] resample(int[] stateCounts, Random random, Double[][][] values, double[] weights) {  
        // Marks the phase, then stores the values and weights under the keys that learnRandomized
        // reads.
        ParameterLearningIo.writeString("Phase", "0E7FF671-5932-45FC-BD6A-3F11D027FAE7", distributer.getConfiguration());
        ParameterXml.writeDoubleTensor("23649F1A-12C0-444F-824D-CF54B145E8C3", values, distributer.getConfiguration(), nodeParameters);
        ParameterXml.writeDoubleArray("2AA73922-274E-4514-A572-0AB8D1894C68", distributer.getConfiguration(), weights);

        NameValuesReader result = distributer.distribute(new DistributerContext("Initialization - new"));

        // The result must hold the key that concatenateTensors writes; otherwise the reducer
        // output is reported missing.
        if (!result.contains("F7AE8DC1-B08A-443C-B0EE-90C61C696998")) 
            throw new IllegalStateException("Initialization - reducer has not been aggregated");

        return ParameterXml.readDoubleTensor("F7AE8DC1-B08A-443C-B0EE-90C61C696998", result, nodeParameters);
    }

    //
    // distributes the assignment of the records to the final centres and returns the initial
    // statistics.
    //
    static ParameterStatistics sampleDistributed(Network network, Double[][][] centres, Distributer<DistributerContext> distributer,
        NamedVariableGroup[] groups, LearningStatistics statistics) {
        // Stores the centres under the key reduceMapper reads. The merged statistics come back
        // from reduceSamples.
        ParameterLearningIo.writeString("Phase", "CF6EA65A-288B-49B3-8550-F81FD8E3A62E", distributer.getConfiguration());
        ParameterXml.writeDoubleTensor("23649F1A-12C0-444F-824D-CF54B145E8C3", centres, distributer.getConfiguration(), groups);
        NameValuesReader result = distributer.distribute(new DistributerContext("Initialization - assignment"));

        if (!result.contains("InitializationStatistics")) 
            throw new IllegalStateException("Initialization - reducer has not been aggregated");

        return readStatistics(network, statistics, result);
    }

    //
    // delegate to map reduce to generate values.
    //
    @Override
    public final Double[][][] sample(Random random) {
        // No values are sent for this phase. The expected key is the one learnRandomizedDirect and
        // resampleStatistics write.
        ParameterLearningIo.writeString("Phase", "PhaseInitializationInitial", distributer.getConfiguration());
        
        NameValuesReader result = distributer.distribute(new DistributerContext("Initialization - Initial"));

        if (!result.contains("A11F85FE-EDC8-49D5-A31B-E4B70FF21186")) 
            throw new IllegalStateException("Initialization - reducer has not been aggregated");

        return ParameterXml.readDoubleTensor("A11F85FE-EDC8-49D5-A31B-E4B70FF21186", result, nodeParameters);
    }

    //
    // totals the model weights.
    //
    @Override
    public final double[] extractValues(int[] stateCounts, Double[][][] parameters) {
        // Stores the parameters under the key learnSumReduced reads. The flat array comes back
        // under the key reduceSums writes.
        ParameterLearningIo.writeString("Phase", "2E42A61A-A36E-4490-81DD-84499DD64EE7", distributer.getConfiguration());
        ParameterXml.writeDoubleTensor("23649F1A-12C0-444F-824D-CF54B145E8C3", parameters, distributer.getConfiguration(), nodeParameters);
        NameValuesReader result = distributer.distribute(new DistributerContext("Initialization - Sum"));

        if (!result.contains("1BBD4667-97B0-4A76-8361-25B78ED85D8A")) 
            throw new IllegalStateException("Initialization - reducer has not been aggregated");

        InputStream stream = result.read("1BBD4667-97B0-4A76-8361-25B78ED85D8A");

        try {
            // The stream is closed in finally whether or not parsing succeeds.
            return ParameterXml.readDoubles(stream);
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Closes the stream, rethrowing any IOException as a RuntimeException so callers need no
     * throws clause.
     */
    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }    

    //
    // distributes the membership calculation for clustering.
    //
    @Override
    public final DoubleVector[][] toSlices(Double[][][] parameters) {
        // Stores the parameters under the key learnMaximumLikelihood reads. The merged memberships
        // come back from reduceWeightedVectors.
        ParameterLearningIo.writeString("Phase", "C9C104D8-C9C4-4ECF-ADC1-11FD057C847A", distributer.getConfiguration());
        ParameterXml.writeDoubleTensor("23649F1A-12C0-444F-824D-CF54B145E8C3", parameters, distributer.getConfiguration(), nodeParameters);
        NameValuesReader result = distributer.distribute(new DistributerContext("Initialization - membership"));

        if (!result.contains("868A3087-BAAE-4AFD-A683-89511B79A9CC")) 
            throw new IllegalStateException("Initialization - reducer has not been aggregated");

        return ParameterXml.readWeightedVectors("868A3087-BAAE-4AFD-A683-89511B79A9CC", result, nodeParameters);
    }    
}
