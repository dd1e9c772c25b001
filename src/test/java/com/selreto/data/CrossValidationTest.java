package com.selreto.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceTest;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CrossValidationTest {

    static Network coin() {
        Network network = new Network("coin");
        network.getNodes().add(new Node("X", new String[] {"F", "T"}));
        RelevanceTreeInferenceTest.setTable(network.getNodes().get("X"), 0.5, 0.5);
        return network;
    }

    /** X by case id: even ids T, T, F, T; odd ids T, F, F, F. */
    static DataTableEvidenceReaderCommandFactory data(Network network) {
        DataTable table = new DataTable();
        table.getColumns().add("Id", Integer.class);
        table.getColumns().add("X", Integer.class);
        int[] x = {1, 1, 1, 0, 0, 0, 1, 0};
        for (int id = 0; id < x.length; id++) {
            table.getRows().add(id, x[id]);
        }
        return new DataTableEvidenceReaderCommandFactory(table,
                Arrays.asList(new VariableReference(network.getVariables().get("X"), ColumnValueType.INDEX, "X")), new ReaderOptions("Id"), "Id");
    }

    /** Learns a copy of the coin on each training fold and scores the test fold by its log-likelihood. */
    static class Actions implements CrossValidationActions {
        final Network network = coin();
        final DataTableEvidenceReaderCommandFactory data = data(network);
        final InferenceFactory factory = new RelevanceTreeInferenceFactory();

        @Override
        public CrossValidationNetwork learn(DataPartitioning partitioning) {
            Network copy = network.copy();
            ParameterLearningOptions options = new ParameterLearningOptions();
            options.getPriors().setDiscrete(0);
            new ParameterLearning(copy, factory).learn(data.createPartitioned(copy, partitioning, 2), options);
            return new DefaultCrossValidationNetwork(copy);
        }

        @Override
        public CrossValidationTestResult[] test(DataPartitioning partitioning, CrossValidationNetwork trained) {
            Inference inference = factory.createInferenceEngine(trained.getNetwork());
            QueryOptions options = factory.createQueryOptions();
            options.setLogLikelihood(true);
            QueryOutput output = factory.createQueryOutput();
            EvidenceReader reader = data.createPartitioned(trained.getNetwork(), partitioning, 2).executeReader();
            double logLikelihood = 0;
            double cases = 0;
            try {
                while (reader.read(inference.getEvidence(), new DefaultReadOptions())) {
                    inference.query(options, output);
                    logLikelihood += output.getLogLikelihood();
                    cases++;
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                reader.close();
            }
            return new CrossValidationTestResult[] {new DefaultCrossValidationTestResult(cases, logLikelihood, logLikelihood / cases)};
        }

        @Override
        public CrossValidationScore combine(int testNumber, CrossValidationTestResult[] testResults) {
            return new DefaultCrossValidationScore(CrossValidation.combine(Arrays.asList(testResults), CrossValidationCombineMethod.WEIGHTED_AVERAGE));
        }
    }

    @Test
    void kFoldLearnsOnEachTrainingFoldAndScoresItsTestFold() {
        CrossValidationScore[] scores = CrossValidation.kFold(2, 1, new Actions());
        // fold 0 learns P(T) = 1/4 from the odd ids and sees T, T, F, T; fold 1 learns 3/4 and sees T, F, F, F:
        // each test case averages (3 ln 1/4 + ln 3/4) / 4
        assertEquals(1, scores.length);
        assertEquals((3 * Math.log(0.25) + Math.log(0.75)) / 4, scores[0].getScore(), 1e-9);
    }

    @Test
    void combineRules() {
        // R squared: (2 cases, 0.5, mean 0, variance 1) and (2 cases, 0.5, mean 2, variance 1) pool to variance 2,
        // so 1 - (2 x 0.5 + 2 x 0.5) / (2 x 4) = 0.75
        assertEquals(0.75, CrossValidation.combine(Arrays.asList(new R2CrossValidationTestResult(2, 0.5, 0, 1),
                new R2CrossValidationTestResult(2, 0.5, 2, 1)), CrossValidationCombineMethod.R_SQUARED), 1e-12);
        // an unweighted sum ignores the case counts; a weighted average weighs by them: (1 x 1 + 3 x 2) / 4
        CrossValidationTestResult one = new DefaultCrossValidationTestResult(1, null, 1.0);
        CrossValidationTestResult two = new DefaultCrossValidationTestResult(3, null, 2.0);
        assertEquals(3, CrossValidation.combine(Arrays.asList(one, two), CrossValidationCombineMethod.UNWEIGHTED_SUM), 0);
        assertEquals(1.75, CrossValidation.combine(Arrays.asList(one, two), CrossValidationCombineMethod.WEIGHTED_AVERAGE), 1e-12);
        // R squared needs R squared results; every result needs a numeric value; a test returns one result per metric
        assertThrows(IllegalArgumentException.class, () -> CrossValidation.combine(Arrays.asList(one), CrossValidationCombineMethod.R_SQUARED));
        assertThrows(IllegalStateException.class, () -> CrossValidation.combine(
                Arrays.asList(new DefaultCrossValidationTestResult(1, "x", null)), CrossValidationCombineMethod.UNWEIGHTED_SUM));
        assertThrows(IllegalStateException.class, () -> CrossValidation.kFold(2, 2, new Actions()));
        // the k-fold list pairs each training fold with its complement
        CrossValidationOutput fold = CrossValidation.kFoldList(3).get(1);
        assertEquals(DataPartitionMethod.EXCLUDE_PARTITION_DATA, fold.getTrainingPartioning().getMethod());
        assertEquals(DataPartitionMethod.INCLUDE_PARTITION_DATA, fold.getTestPartitioning().getMethod());
    }
}
