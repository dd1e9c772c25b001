/*
 * Checks that parameter learning split into mapper and reducer phases, all run in this process,
 * matches ordinary learning and handles mappers that see only part of the data or nothing at all.
 * Values keeps named byte arrays in a map and serves both as the shared configuration and as each
 * mapper's output. On distribute, LocalDistributer runs learnDistributedMapper once per row part,
 * reading those rows into the network the mapper holds, then passes every output to
 * learnDistributedReducer and returns the reduced store. learnDistributed drives this, and the
 * tests compare its tables, iteration count and log-likelihood with local learning.
 */
package com.selreto.learning.parameters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.CLGaussian;
import com.selreto.Distributer;
import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Network;
import com.selreto.WriteStreamAction;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DefaultEvidenceReaderCommand;
import com.selreto.data.ReaderOptions;
import com.selreto.data.distributed.EvidencePartition;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DistributedParameterLearningTest {

    /** Named values held in memory. */
    static class Values implements NameValuesReader, NameValuesWriter {
        /**
         * Writing a key again replaces its bytes; read expects the key to be present, and contains
         * is the way to check first.
         */
        final Map<String, byte[]> values = new HashMap<>();

        @Override
        public void write(String key, WriteStreamAction action) {
            // The action writes the whole value into memory before it is stored, so a later read
            // returns the complete bytes.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            action.write(stream);
            values.put(key, stream.toByteArray());
        }

        @Override
        public InputStream read(String key) {
            return new ByteArrayInputStream(values.get(key));
        }

        @Override
        public boolean contains(String key) {
            return values.containsKey(key);
        }
    }

    /** Runs one mapper per data part and the reducer over their outputs, all in this process. */
    static class LocalDistributer implements Distributer<DistributerContext> {
        /**
         * getConfiguration returns this one store, so whatever the learner writes here is what
         * every mapper and the reducer read during distribute.
         */
        final Values configuration = new Values();
        final List<Object[][]> parts;
        final String[] names;

        LocalDistributer(String[] names, List<Object[][]> parts) {
            this.names = names;
            this.parts = parts;
        }

        @Override
        public NameValuesWriter getConfiguration() {
            return configuration;
        }

        @Override
        public NameValuesReader distribute(DistributerContext context) {
            List<NameValuesReader> outputs = new ArrayList<>();
            // Parts run one after another; an empty parts list hands the reducer an empty output
            // list, which the last test expects to end in IllegalStateException.
            for (Object[][] rows : parts) {
                // each mapper reads its rows into the network it was sent
                EvidencePartition<DistributedMapperContext> partition = mapper -> new DefaultEvidenceReaderCommand(
                        new DataTableDataReaderCommand(ParameterLearningTest.table(mapper.getNetwork(), names, rows)),
                        ParameterLearningTest.references(mapper.getNetwork(), names), new ReaderOptions()).executeReader();
                // Each mapper gets its own store, so the reducer receives one reader per part.
                Values output = new Values();
                ParameterLearning.learnDistributedMapper(partition, configuration, output, new RelevanceTreeInferenceFactory());
                outputs.add(output);
            }
            Values reduced = new Values();
            // The reducer combines all mapper outputs into a fresh store, and that store is what
            // learnDistributed reads back.
            ParameterLearning.learnDistributedReducer(outputs, configuration, reduced);
            return reduced;
        }
    }

    @Test
    void mapperAndReducerPhasesGiveTheLocalTables() {
        String[] names = ParameterLearningTest.CHAIN;
        Object[][] rows = ParameterLearningTest.MISSING_RAIN_ROWS;
        Network local = RelevanceTreeInferenceTest.chain();
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.setSeed(5);
        // The reference run learns all 12 rows in one pass with the same seed, so any difference
        // can only come from splitting the data.
        ParameterLearningOutput expected = ParameterLearningTest.learn(local, ParameterLearningTest.data(local, names, rows), options);

        Network network = RelevanceTreeInferenceTest.chain();
        LocalDistributer distributer = new LocalDistributer(names,
                Arrays.asList(Arrays.copyOfRange(rows, 0, 5), Arrays.copyOfRange(rows, 5, rows.length)));
        ParameterLearningOutput output = ParameterLearning.learnDistributed(network, options, distributer);
        // the mappers' sums add up to the local sums, so EM takes the same steps
        for (String name : names) {
            // Tolerance 1e-12 requires the distributed tables to match the local ones to rounding
            // error.
            assertArrayEquals(ParameterLearningTest.values(local.getNodes().get(name), 0), ParameterLearningTest.values(network.getNodes().get(name), 0), 1e-12);
        }
        assertEquals(expected.getIterationCount(), output.getIterationCount());
        assertEquals(expected.getLogLikelihood(), output.getLogLikelihood(), 1e-9);
        // 5 + 7 rows across the two mappers give the 12 cases of the local run.
        assertEquals(12, output.getUnweightedCaseCount());
    }

    @Test
    void mappersWithPartialDataAddUp() {
        // X is never seen by the first mapper; the second sees X | a0 = 1, 2 and X | a1 = 3, 5
        // (EM fills the missing X with the current mean and variance, which leaves that fixed point in place)
        String[] names = {"A", "X"};
        // The first two rows, with X missing, go to the first mapper; the other four go to the
        // second.
        Object[][] rows = {{0, null}, {1, null}, {0, 1.0}, {1, 3.0}, {0, 2.0}, {1, 5.0}};
        Network network = RelevanceTreeInferenceTest.mixture();
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getPriors().setDiscrete(0);
        options.setTolerance(1e-14);
        ParameterLearning.learnDistributed(network, options, new LocalDistributer(names,
                Arrays.asList(Arrays.copyOfRange(rows, 0, 2), Arrays.copyOfRange(rows, 2, rows.length))));
        CLGaussian x = (CLGaussian) network.getNodes().get("X").getDistribution();
        // X | a0 from 1 and 2: mean 1.5, variance (0.25 + 0.25) / 2 = 0.25.
        assertEquals(1.5, x.getMean(0, 0), 1e-6);
        assertEquals(0.25, x.getVariance(0, 0), 1e-6);
        // X | a1 from 3 and 5: mean 4, variance (1 + 1) / 2 = 1.
        assertEquals(4, x.getMean(1, 0), 1e-6);
        assertEquals(1, x.getVariance(1, 0), 1e-6);

        // one cluster per mapper: the clustering start still sees both, means 0 and 10
        Object[][] clusters = {{-1.0}, {0.0}, {1.0}, {-1.0}, {0.0}, {1.0}, {9.0}, {10.0}, {11.0}, {9.0}, {10.0}, {11.0}};
        network = RelevanceTreeInferenceTest.mixture();
        ParameterLearning.learnDistributed(network, new ParameterLearningOptions(), new LocalDistributer(new String[] {"X"},
                Arrays.asList(Arrays.copyOfRange(clusters, 0, 6), Arrays.copyOfRange(clusters, 6, 12))));
        x = (CLGaussian) network.getNodes().get("X").getDistribution();
        // The states can come out in either order, so only the distance between the means is
        // checked.
        assertEquals(10, Math.abs(x.getMean(0, 0) - x.getMean(1, 0)), 1e-9);
        // Variance of {-1, 0, 1} repeated twice is (1 + 0 + 1) x 2 / 6 = 2/3.
        assertEquals(2 / 3.0, x.getVariance(0, 0), 1e-9);

        // a reducer with no mapper output has nothing to aggregate
        Network chain = RelevanceTreeInferenceTest.chain();
        LocalDistributer distributer = new LocalDistributer(ParameterLearningTest.CHAIN, Arrays.asList());
        assertThrows(IllegalStateException.class, () -> ParameterLearning.learnDistributed(chain, new ParameterLearningOptions(), distributer));
    }
}
