/*
 * Tests InSampleAnomalyDetection on a one-node network where X has a standard normal distribution.
 * Thirteen cases are read from a data table through an evidence reader keyed by the Id column.
 * Learning with two partitions calls the callback with each trained network. The detector then
 * scores new evidence by where its log-likelihood falls among the training log-likelihoods, and
 * flags a low score as anomalous.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

public class InSampleAnomalyDetectionTest {

    /** X ~ N(0, 1) learned on spread cases and one case at 8; the case at 8 is flagged, the mode is not. */
    @Test
    public void flagsTheOutlierCase() {
        Network network = new Network("anomaly");
        Node node = new Node("X", VariableValueType.CONTINUOUS);
        network.getNodes().add(node);
        RelevanceTreeInferenceTest.setGaussian(node, 0, 1);
        Variable x = network.getVariables().get("X");
        DataTable data = new DataTable();
        data.getColumns().add("Id", Integer.class);
        data.getColumns().add("X", Double.class);
        // Twelve values lie within 2 of the mean. The value 8 has log-likelihood about -0.919 - 32
        // = -32.9, far below any other.
        double[] values = {-2, -1.5, -1.2, -0.9, -0.6, -0.3, 0.3, 0.6, 0.9, 1.2, 1.5, 2, 8};
        for (int i = 0; i < values.length; i++) {
            // Row i holds Id i and the value, so every case has a distinct Id.
            data.getRows().add(i, values[i]);
        }
        DataTableEvidenceReaderCommandFactory factory = new DataTableEvidenceReaderCommandFactory(data,
            Arrays.asList(new VariableReference(x, ColumnValueType.VALUE, "X")), new ReaderOptions(), "Id");
        List<Network> trained = new ArrayList<Network>();
        InSampleAnomalyDetectionOptions options = new InSampleAnomalyDetectionOptions();
        options.setPartitions(2);

        // The callback gets each trained network with its command; here it only collects the
        // networks so they can be counted.
        InSampleAnomalyDetection detection = InSampleAnomalyDetection.learn(network, factory, (n, command) -> trained.add(n), options);

        assertEquals(2, trained.size());
        // The test evidence is built on the same network that was passed to learn.
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.set(x, 8.0, null, null);
        // log N(8; 0, 1) is the least training log-likelihood (or below all of them): cdf = 0
        assertEquals(0.0, detection.test(evidence).getAnomalyScore(), 1e-12);
        // A score of 0 is flagged anomalous, while the score of 1 below is not.
        assertTrue(detection.test(evidence).isAnomalous());
        evidence.set(x, 0.0, null, null);
        // log N(0; 0, 1) lies above every training log-likelihood: cdf = 1
        assertEquals(1.0, detection.test(evidence).getAnomalyScore(), 1e-12);
        assertFalse(detection.test(evidence).isAnomalous());
        // Evidence built on a different network, the chain, is refused.
        assertThrows(IllegalArgumentException.class, () -> detection.test(new DefaultEvidence(RelevanceTreeInferenceTest.chain())));
    }
}
