/*
 * Batch parameter learning tests, together with the row and evidence helpers that the distributed,
 * initialization and online tests reuse. table, references and data turn rows of state indexes or
 * continuous values, with null as missing, into evidence over named variables; repeat and concat
 * build row sets; values flattens a table into an array; and learn runs ParameterLearning with
 * relevance-tree inference. The tests check the learned tables against counts worked by hand for
 * complete data and priors, EM with missing values and progress reports, Gaussian, time-series,
 * decision and noisy nodes, and cancellation, stopping and the inputs learning refuses.
 */
package com.selreto.learning.parameters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableDataReaderCommand;
import com.selreto.data.DefaultEvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.ReaderOptions;
import com.selreto.data.TemporalReaderOptions;
import com.selreto.data.TimeValueType;
import com.selreto.data.VariableReference;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import org.junit.jupiter.api.Test;

public class ParameterLearningTest {

    /** A data table over the named variables (discrete by state index, continuous by value; null = missing). */
    static DataTable table(Network network, String[] names, Object[]... rows) {
        DataTable table = new DataTable();
        for (String name : names) {
            Variable v = network.getVariables().get(name);
            // A name with no variable gets an Integer column, which is how the time-series test
            // carries its Case and T columns.
            table.getColumns().add(name, v == null ? Integer.class : v.getValueType() == VariableValueType.CONTINUOUS ? Double.class : Integer.class);
        }
        for (Object[] row : rows) {
            table.getRows().add(row);
        }
        return table;
    }

    static List<VariableReference> references(Network network, String... names) {
        List<VariableReference> references = new ArrayList<>();
        for (String name : names) {
            Variable v = network.getVariables().get(name);
            // Names with no variable are skipped, so columns such as Case and T are not read as
            // evidence; continuous columns are read as values, discrete ones as state indexes.
            if (v != null) {
                references.add(new VariableReference(v, v.getValueType() == VariableValueType.CONTINUOUS ? ColumnValueType.VALUE : ColumnValueType.INDEX, name));
            }
        }
        return references;
    }

    /** Evidence from rows over the named variables. */
    public static EvidenceReaderCommand data(Network network, String[] names, Object[]... rows) {
        // Default ReaderOptions read each row as its own case; the time-series test builds its
        // temporal reader directly.
        return new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(table(network, names, rows)), references(network, names), new ReaderOptions());
    }

    /** Count copies of row. */
    public static Object[][] repeat(int count, Object... row) {
        Object[][] rows = new Object[count][];
        // Every entry shares the same row array, so rows built with repeat must not be changed in
        // place.
        Arrays.fill(rows, row);
        return rows;
    }

    /** The rows of all parts in order. */
    public static Object[][] concat(Object[][]... parts) {
        List<Object[]> all = new ArrayList<>();
        for (Object[][] p : parts) {
            all.addAll(Arrays.asList(p));
        }
        // Parts are appended in argument order, so later parts follow earlier ones in the case
        // sequence.
        return all.toArray(new Object[0][]);
    }

    static double[] values(Node node, int order) {
        // Order 0 is the node's main table; in the time-series test, order 1 is the X(t-1) -> X(t)
        // table.
        return values(node.getDistributions().get(order).getTable());
    }

    static double[] values(Table table) {
        // Cells are copied in table index order, which puts one parent row after another: for
        // Rain, (F, T | Cloudy=F) and then (F, T | Cloudy=T).
        double[] values = new double[table.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = table.get(i);
        }
        return values;
    }

    static ParameterLearningOutput learn(Network network, EvidenceReaderCommand data, ParameterLearningOptions options) {
        return new ParameterLearning(network, new RelevanceTreeInferenceFactory()).learn(data, options);
    }

    /** Records each progress report, with copies of all distributions. */
    static class Recorder implements ParameterLearningProgress {
        /**
         * Each list gains one entry per update, in order, so index i is the i-th report.
         */
        final List<Double> logLikelihoods = new ArrayList<>();
        final List<Integer> iterations = new ArrayList<>();
        ParameterLearningProgressInfo last;

        @Override
        public void update(ParameterLearningProgressInfo info) {
            logLikelihoods.add(info.getLogLikelihood());
            iterations.add(info.getIterationCount());
            last = info;
        }

        @Override
        public DistributionMonitoring getDistributionMonitoring() {
            // ALL makes each report carry copies of every distribution, which
            // getMonitoredDistribution reads in the EM test.
            return DistributionMonitoring.ALL;
        }
    }

    /** Cloudy, Rain, WetGrass: 3 x (0,0,0), 1 x (0,1,1), 2 x (1,1,1), 2 x (1,0,0). */
    static final Object[][] CHAIN_ROWS = concat(repeat(3, 0, 0, 0), repeat(1, 0, 1, 1), repeat(2, 1, 1, 1), repeat(2, 1, 0, 0));
    /**
     * Column order matches the values in CHAIN_ROWS and MISSING_RAIN_ROWS.
     */
    static final String[] CHAIN = {"Cloudy", "Rain", "WetGrass"};
    /** CHAIN_ROWS and Rain missing in 3 x (0,-,0) and 1 x (1,-,1). */
    static final Object[][] MISSING_RAIN_ROWS = concat(CHAIN_ROWS, repeat(3, 0, null, 0), repeat(1, 1, null, 1));

    @Test
    void completeDiscreteDataGivesTheFrequencies() {
        Network network = RelevanceTreeInferenceTest.chain();
        ParameterLearningOptions options = new ParameterLearningOptions();
        // Prior 0 leaves the learned tables as raw frequencies.
        options.getPriors().setDiscrete(0);
        ParameterLearningOutput output = learn(network, data(network, CHAIN, CHAIN_ROWS), options);
        // Rain | Cloudy=F: 3 of 4 F; Rain | Cloudy=T: 2 of 4 F
        assertArrayEquals(new double[] {0.75, 0.25, 0.5, 0.5}, values(network.getNodes().get("Rain"), 0), 1e-12);
        // WetGrass equals Rain in every row, so its table is deterministic.
        assertArrayEquals(new double[] {1, 0, 0, 1}, values(network.getNodes().get("WetGrass"), 0), 1e-12);
        assertTrue(output.getConverged());
        // log L = 8 ln 0.5 + 3 ln 0.75 + ln 0.25 + 4 ln 0.5
        assertEquals(12 * Math.log(0.5) + 3 * Math.log(0.75) + Math.log(0.25), output.getLogLikelihood(), 1e-9);
        // All 8 rows count as cases, none weighted.
        assertEquals(8, output.getUnweightedCaseCount());

        // uniform prior 1 spreads 1/4 over each cell of the family (Cloudy, Rain): (3.25, 1.25) / 4.5
        network = RelevanceTreeInferenceTest.chain();
        learn(network, data(network, CHAIN, CHAIN_ROWS), new ParameterLearningOptions());
        // The Cloudy=T row stays at 0.5: (2 + 0.25, 2 + 0.25) / 4.5.
        assertArrayEquals(new double[] {3.25 / 4.5, 1.25 / 4.5, 0.5, 0.5}, values(network.getNodes().get("Rain"), 0), 1e-9);

        // a frequency prior adds 1/4 of each cell's frequency, so the proportions stay (3 + 3/32) / (4 + 4/32)
        network = RelevanceTreeInferenceTest.chain();
        options = new ParameterLearningOptions();
        options.getPriors().setDiscretePriorMethod(DiscretePriorMethod.FREQUENCIES);
        learn(network, data(network, CHAIN, CHAIN_ROWS), options);
        assertArrayEquals(new double[] {0.75, 0.25, 0.5, 0.5}, values(network.getNodes().get("Rain"), 0), 1e-9);
    }

    @Test
    void emWithMissingValuesConvergesWithoutLosingLikelihoodAndReportsProgress() {
        Network network = RelevanceTreeInferenceTest.chain();
        Object[][] rows = MISSING_RAIN_ROWS;
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getPriors().setDiscrete(0);
        // A tight tolerance lets EM get within 1e-6 of the fixed point checked below.
        options.setTolerance(1e-9);
        Recorder recorder = new Recorder();
        options.setProgress(recorder);
        ParameterLearningOutput output = learn(network, data(network, CHAIN, rows), options);
        assertTrue(output.getConverged());
        // the complete cases learn WetGrass = Rain, so EM reads the missing Rain off WetGrass: (3 + 3, 1) / 7, (2, 2 + 1) / 5
        assertArrayEquals(new double[] {6 / 7.0, 1 / 7.0, 0.4, 0.6}, values(network.getNodes().get("Rain"), 0), 1e-6);
        // Cloudy from all 12 cases: 7 F, 5 T
        assertArrayEquals(new double[] {7 / 12.0, 5 / 12.0}, values(network.getNodes().get("Cloudy"), 0), 1e-9);
        // one report before the first iteration (no log-likelihood yet), then one per iteration, never losing likelihood
        assertEquals(output.getIterationCount() + 1, recorder.iterations.size());
        // The last report carries the final iteration count.
        assertEquals(output.getIterationCount(), recorder.iterations.get(output.getIterationCount()));
        // Starting at 2 skips the comparison with index 0, the report sent before any iteration,
        // which has no log-likelihood.
        for (int i = 2; i < recorder.logLikelihoods.size(); i++) {
            assertTrue(recorder.logLikelihoods.get(i) >= recorder.logLikelihoods.get(i - 1) - 1e-12);
        }
        // The returned log-likelihood is at least the last reported one.
        assertTrue(output.getLogLikelihood() >= recorder.logLikelihoods.get(recorder.logLikelihoods.size() - 1));
        // the monitored copies are the distributions of the last iteration
        Node rain = network.getNodes().get("Rain");
        // Tolerance 1e-6 allows for the monitored copy being taken at the last reported iteration
        // rather than from the final tables.
        assertArrayEquals(values(rain, 0), values(recorder.last.getMonitoredDistribution(rain).getTable()), 1e-6);
    }

    @Test
    void emReadsThePosteriorOfAFamilyWithTwoVariablesThatCanBeMissing() {
        // B (3 states), C -> D with D = 2B + C in every case, so EM reads a missing B or a missing C off D
        Network network = new Network("bcd");
        Node b = new Node("B", new String[] {"b0", "b1", "b2"});
        Node c = new Node("C", new String[] {"c0", "c1"});
        Node d = new Node("D", new String[] {"d0", "d1", "d2", "d3", "d4", "d5"});
        network.getNodes().add(b);
        network.getNodes().add(c);
        network.getNodes().add(d);
        network.getLinks().add(new Link(b, d));
        network.getLinks().add(new Link(c, d));
        // Complete rows: B0 x 3, B1 x 3, B2 x 4; B missing with C=1, D=1 gives B0 x 2, with C=0,
        // D=4 gives B2 x 2; C missing with B1, D=2 gives C0 x 1, with B2, D=5 gives C1 x 2.
        Object[][] rows = concat(repeat(2, 0, 0, 0), repeat(1, 0, 1, 1), repeat(1, 1, 0, 2), repeat(2, 1, 1, 3), repeat(1, 2, 0, 4),
                repeat(3, 2, 1, 5), repeat(2, null, 1, 1), repeat(2, null, 0, 4), repeat(1, 1, null, 2), repeat(2, 2, null, 5));
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getPriors().setDiscrete(0);
        options.setTolerance(1e-10);
        learn(network, data(network, new String[] {"B", "C", "D"}, rows), options);
        // the fixed point is the frequencies of the cases completed from D: B = (3 + 2, 3 + 1, 4 + 2 + 2) / 17, D | B, C = 2B + C
        assertArrayEquals(new double[] {5 / 17.0, 4 / 17.0, 8 / 17.0}, values(b, 0), 1e-6);
        // Cell i stands for B = i / 2 and C = i % 2, and its D state 2B + C = i must have
        // probability 1.
        for (int i = 0; i < 6; i++) {
            assertEquals(1, d.getDistribution().getTable().get(b.getVariables().get(0).getStates().get(i / 2),
                    c.getVariables().get(0).getStates().get(i % 2), d.getVariables().get(0).getStates().get(i)), 1e-6);
        }
    }

    @Test
    void gaussianNodeLearnsTheMeanAndVarianceOfItsData() {
        Network network = RelevanceTreeInferenceTest.mixture();
        Object[][] rows = {{0, 1.0}, {0, 3.0}, {1, 10.0}, {1, 14.0}, {1, 12.0}, {0, 2.0}};
        learn(network, data(network, new String[] {"A", "X"}, rows), new ParameterLearningOptions());
        CLGaussian x = (CLGaussian) network.getNodes().get("X").getDistribution();
        // X | a0: mean 2, maximum likelihood variance (1 + 1 + 0) / 3; X | a1: mean 12, variance (4 + 4 + 0) / 3
        assertEquals(2, x.getMean(0, 0), 1e-9);
        assertEquals(2 / 3.0, x.getVariance(0, 0), 1e-9);
        assertEquals(12, x.getMean(1, 0), 1e-9);
        assertEquals(8 / 3.0, x.getVariance(1, 0), 1e-9);
    }

    @Test
    void timeSeriesModesPinOrRollTheInitialDistribution() {
        // sequences F F T, T T T, F T T over X with X(t-1) -> X(t)
        Object[][] rows = {{1, 0, 0}, {1, 1, 0}, {1, 2, 1}, {2, 0, 1}, {2, 1, 1}, {2, 2, 1}, {3, 0, 0}, {3, 1, 1}, {3, 2, 1}};
        for (TimeSeriesMode mode : new TimeSeriesMode[] {TimeSeriesMode.PINNED, TimeSeriesMode.ROLLING}) {
            Network network = RelevanceTreeInferenceTest.timeSeries();
            network.getNodes().remove(network.getNodes().get("End"));
            DataTable table = table(network, new String[] {"Case", "T", "X"}, rows);
            EvidenceReaderCommand data = new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(table),
                    references(network, "X"), new TemporalReaderOptions("Case", "T", TimeValueType.INDEX));
            ParameterLearningOptions options = new ParameterLearningOptions();
            options.getPriors().setDiscrete(0);
            options.setTimeSeriesMode(mode);
            learn(network, data, options);
            Node x = network.getNodes().get("X");
            // pinned: X(0) from the first times, 2 F of 3; rolling: from all times, 3 F of 9
            double f = mode == TimeSeriesMode.PINNED ? 2 / 3.0 : 1 / 3.0;
            assertArrayEquals(new double[] {f, 1 - f}, values(x, 0), 1e-9);
            // from F: F 1, T 2; from T: T 3
            assertArrayEquals(new double[] {1 / 3.0, 2 / 3.0, 0, 1}, values(x, 1), 1e-9);
        }
        // a case with no time slice after cases with some adds nothing to the temporal tables
        Network noSlice = RelevanceTreeInferenceTest.timeSeries();
        noSlice.getNodes().remove(noSlice.getNodes().get("End"));
        // Case 4 has a single time slice with X missing.
        DataTable noSliceTable = table(noSlice, new String[] {"Case", "T", "X"}, concat(rows, new Object[][] {{4, 0, null}}));
        ParameterLearningOptions noSliceOptions = new ParameterLearningOptions();
        noSliceOptions.getPriors().setDiscrete(0);
        noSliceOptions.setTimeSeriesMode(TimeSeriesMode.PINNED);
        learn(noSlice, new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(noSliceTable), references(noSlice, "X"),
                new TemporalReaderOptions("Case", "T", TimeValueType.INDEX)), noSliceOptions);
        // Both tables match the pinned run without case 4.
        assertArrayEquals(new double[] {2 / 3.0, 1 / 3.0}, values(noSlice.getNodes().get("X"), 0), 1e-9);
        assertArrayEquals(new double[] {1 / 3.0, 2 / 3.0, 0, 1}, values(noSlice.getNodes().get("X"), 1), 1e-9);
        // a temporal network needs a time-series mode
        Network network = RelevanceTreeInferenceTest.timeSeries();
        assertThrows(IllegalStateException.class, () -> learn(network, data(network, new String[] {"X"}), new ParameterLearningOptions()));
    }

    @Test
    void decisionTablesAreMadeUniformAfterLearning() {
        Network network = new Network("decision");
        Node d = new Node("D", VariableValueType.DISCRETE, VariableKind.DECISION);
        d.getVariables().get(0).getStates().add(new State("Go"));
        d.getVariables().get(0).getStates().add(new State("Stay"));
        Node y = new Node("Y", new String[] {"F", "T"});
        network.getNodes().add(d);
        network.getNodes().add(y);
        network.getLinks().add(new Link(d, y));
        RelevanceTreeInferenceTest.setTable(d, 0.5, 0.5);
        RelevanceTreeInferenceTest.setTable(y, 0.5, 0.5, 0.5, 0.5);
        // D=Go with Y=T x 3, D=Go with Y=F x 1, D=Stay with Y=F x 2.
        EvidenceReaderCommand data = data(network, new String[] {"D", "Y"}, concat(repeat(3, 0, 1), repeat(1, 0, 0), repeat(2, 1, 0)));
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getPriors().setDiscrete(0);
        // decision nodes need a post-processing method
        assertThrows(IllegalStateException.class, () -> learn(network, data, options));
        options.setDecisionPostProcessing(DecisionPostProcessingMethod.UNIFORM);
        // The same network and data are learned again, now with a post-processing method set.
        learn(network, data, options);
        // D is seen 4 : 2 but made uniform; Y | Go = (1, 3) / 4, Y | Stay = (2, 0) / 2
        assertArrayEquals(new double[] {0.5, 0.5}, values(d, 0), 1e-12);
        assertArrayEquals(new double[] {0.25, 0.75, 1, 0}, values(y, 0), 1e-9);
    }

    @Test
    void noisyNodeLearnsItsLeakAndParentTables() {
        Network network = RelevanceTreeInferenceTest.noisyOr(false);
        Node x = network.getNodes().get("X1");
        Node y = network.getNodes().get("Y");
        // X1=Off: Y=Off 9 of 10; X1=On: Y=Off 3 of 10
        EvidenceReaderCommand data = data(network, new String[] {"X1", "Y"}, concat(repeat(9, 0, 0), repeat(1, 0, 1), repeat(3, 1, 0), repeat(7, 1, 1)));
        ParameterLearningOptions options = new ParameterLearningOptions();
        options.getPriors().setDiscrete(0);
        // The tolerance and the raised iteration limit let EM reach the fixed point within 1e-6,
        // so the run converges.
        options.setTolerance(1e-12);
        options.setMaximumIterations(1000);
        assertTrue(learn(network, data, options).getConverged());
        // P(Y=Off | X1=Off) = leak(Off) = 0.9; P(Y=Off | X1=On) = leak(Off) q = 0.3, so q = 1/3
        assertArrayEquals(new double[] {0.9, 0.1}, values(y.getDistributions().get(new NodeDistributionKey(y)).getTable()), 1e-6);
        // X1=Off must keep (1, 0); the On row (1/3, 2/3) holds q.
        assertArrayEquals(new double[] {1, 0, 1 / 3.0, 2 / 3.0}, values(y.getDistributions().get(new NodeDistributionKey(x)).getTable()), 1e-6);
        // learned on an expanded copy: the network itself keeps its two nodes
        assertEquals(2, network.getNodes().size());
    }

    @Test
    void cancellationStopsLearningAndStoppingEndsItEarly() {
        Object[][] rows = MISSING_RAIN_ROWS;
        Network network = RelevanceTreeInferenceTest.chain();
        ParameterLearningOptions options = new ParameterLearningOptions();
        // The progress callback cancels once it sees iteration 1, so learning is cut off partway
        // through.
        options.setProgress(new Recorder() {
            @Override
            public void update(ParameterLearningProgressInfo info) {
                super.update(info);
                if (info.getIterationCount() == 1) {
                    options.getCancellation().setCancel(true);
                }
            }
        });
        // Cancellation ends learning with CancellationException rather than a partial output.
        assertThrows(CancellationException.class, () -> learn(network, data(network, CHAIN, rows), options));

        ParameterLearningOptions stopping = new ParameterLearningOptions();
        stopping.setProgress(new Recorder() {
            @Override
            public void update(ParameterLearningProgressInfo info) {
                super.update(info);
                if (info.getIterationCount() == 2) {
                    // Stopping, unlike cancelling, still returns an output, marked not converged,
                    // with the iteration count reached.
                    stopping.getStopping().setStop(true);
                }
            }
        });
        ParameterLearningOutput output = learn(network, data(network, CHAIN, rows), stopping);
        assertEquals(2, output.getIterationCount());
        assertFalse(output.getConverged());
    }

    @Test
    void learningRules() {
        Network network = RelevanceTreeInferenceTest.chain();
        ParameterLearningOptions options = new ParameterLearningOptions();
        // no cases
        assertTrue(assertThrows(IllegalStateException.class, () -> learn(network, data(network, CHAIN), options)).getMessage().contains("Zero record count"));
        // a continuous node with no data is refused
        Network mixture = RelevanceTreeInferenceTest.mixture();
        // With X missing in every case there is no spread to learn a variance from.
        assertTrue(assertThrows(UnsupportedOperationException.class, () -> learn(mixture, data(mixture, new String[] {"A", "X"},
                new Object[][] {{0, null}, {1, null}}), new ParameterLearningOptions())).getMessage().contains("Zero global variance"));
        // the iteration limit ends EM before it converges
        options.setMaximumIterations(2);
        // Three cases with Rain missing make EM iterate, so the limit of 2 ends it before it
        // converges.
        ParameterLearningOutput output = learn(network, data(network, CHAIN, concat(CHAIN_ROWS, repeat(3, 0, null, 0))), options);
        assertEquals(2, output.getIterationCount());
        assertFalse(output.getConverged());
        // converging on the parameters instead of the log-likelihood
        ParameterLearningOptions parameters = new ParameterLearningOptions();
        parameters.setConvergenceMethod(ConvergenceMethod.PARAMETERS);
        Network byParameters = RelevanceTreeInferenceTest.chain();
        assertTrue(learn(byParameters, data(byParameters, CHAIN, concat(CHAIN_ROWS, repeat(3, 0, null, 0))), parameters).getConverged());
        // a distribution that is not initialised must exist
        options.getInitialization().setInitializeDistributions(false);
        Network empty = RelevanceTreeInferenceTest.chain();
        // With initialisation off, learning starts from the existing tables, so Rain's missing
        // table is reported.
        empty.getNodes().get("Rain").getDistributions().set(0, null);
        assertTrue(assertThrows(IllegalStateException.class, () -> learn(empty, data(empty, CHAIN, CHAIN_ROWS), options)).getMessage().contains("distribution is null"));
        // priors are never negative
        assertThrows(IllegalArgumentException.class, () -> options.getPriors().setDiscrete(-1));
        // a learner refuses to run once its network changes shape
        ParameterLearning learning = new ParameterLearning(network, new RelevanceTreeInferenceFactory());
        network.getNodes().add(new Node("Late", new String[] {"F", "T"}));
        assertThrows(IllegalStateException.class, () -> learning.learn(data(network, CHAIN, CHAIN_ROWS), new ParameterLearningOptions()));
    }
}
