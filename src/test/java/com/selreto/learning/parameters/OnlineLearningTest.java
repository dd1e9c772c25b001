/*
 * Checks online adaptation, where tables that carry experience move toward one case of evidence at
 * a time. setExperience gives a node an experience or fading table filled with one value.
 * OnlineLearning.adapt, using relevance-tree inference, then updates those tables from the
 * evidence, and the tests read back probabilities and experience counts. They also cover the cases
 * adapt refuses or leaves alone: no experience, empty or weighted evidence, temporal nodes with
 * experience, and the fixed Off row of a noisy parent table.
 */
package com.selreto.learning.parameters;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.inference.RelevanceTreeInferenceTest;
import org.junit.jupiter.api.Test;

class OnlineLearningTest {

    static void setExperience(Node node, NodeDistributionKey key, NodeDistributionKind kind, double value) {
        // A fresh table of the requested kind is filled with one value in every cell and stored
        // under key and kind, replacing any earlier one.
        Table table = node.newDistribution(key, kind).getTable();
        table.setAll(value);
        node.getDistributions().set(key, kind, table);
    }

    @Test
    void adaptMovesATableWithExperienceTowardTheEvidence() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Node rain = network.getNodes().get("Rain");
        NodeDistributionKey key = new NodeDistributionKey(0, null);
        // Experience 10 in every parent row: each row counts as ten cases already seen.
        setExperience(rain, key, NodeDistributionKind.EXPERIENCE, 10);
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setState(network.getVariables().get("Cloudy"), 1);
        evidence.setState(network.getVariables().get("Rain"), 1);

        new OnlineLearning(network, new RelevanceTreeInferenceFactory()).adapt(evidence, new OnlineLearningOptions());

        // Cloudy=T: Dirichlet(10 x (0.2, 0.8)) plus one Rain=T case gives (2, 9) / 11; the Cloudy=F row is not seen
        assertArrayEquals(new double[] {0.8, 0.2, 2 / 11.0, 9 / 11.0}, ParameterLearningTest.values(rain, 0), 1e-9);
        // Only the Cloudy=T row gains the case, going from 10 to 11; the Cloudy=F row stays at 10.
        assertArrayEquals(new double[] {10, 11}, ParameterLearningTest.values(rain.getDistributions().get(key, NodeDistributionKind.EXPERIENCE).getTable()), 1e-9);
    }

    @Test
    void fadingNoisyNodesAndRefusals() throws Exception {
        Network network = RelevanceTreeInferenceTest.chain();
        Node rain = network.getNodes().get("Rain");
        NodeDistributionKey key = new NodeDistributionKey(0, null);
        OnlineLearning learning = new OnlineLearning(network, new RelevanceTreeInferenceFactory());
        DefaultEvidence evidence = new DefaultEvidence(network);
        evidence.setState(network.getVariables().get("Cloudy"), 1);
        evidence.setState(network.getVariables().get("Rain"), 1);
        // nothing has experience
        assertThrows(IllegalStateException.class, () -> learning.adapt(evidence, new OnlineLearningOptions()));
        // empty evidence changes nothing
        setExperience(rain, key, NodeDistributionKind.EXPERIENCE, 10);
        // Tolerance 0: with no states set, the table must stay exactly as it was.
        learning.adapt(new DefaultEvidence(network), new OnlineLearningOptions());
        assertArrayEquals(new double[] {0.8, 0.2, 0.2, 0.8}, ParameterLearningTest.values(rain, 0), 0);
        // weighted cases are refused
        DefaultEvidence weighted = new DefaultEvidence(network);
        // The weighted case has the same states as evidence, so weight 2 is the only reason it is
        // refused.
        weighted.copy(evidence);
        weighted.setWeight(2);
        assertThrows(UnsupportedOperationException.class, () -> learning.adapt(weighted, new OnlineLearningOptions()));

        // fading 0.9 leaves 9 cases of experience: (1.8, 7.2 + 1) / 10
        setExperience(rain, key, NodeDistributionKind.FADING, 0.9);
        learning.adapt(evidence, new OnlineLearningOptions());
        assertArrayEquals(new double[] {0.8, 0.2, 0.18, 0.82}, ParameterLearningTest.values(rain, 0), 1e-9);
        // Both rows end at 10: Cloudy=T fades from 10 to 9 and gains the case, while the unseen
        // Cloudy=F row is left at 10.
        assertArrayEquals(new double[] {10, 10}, ParameterLearningTest.values(rain.getDistributions().get(key, NodeDistributionKind.EXPERIENCE).getTable()), 1e-9);
        // a temporal node with experience is refused on every call: a refused call leaves nothing tracked
        Node z = new Node("Z", new String[] {"F", "T"});
        z.setTemporalType(TemporalType.TEMPORAL);
        network.getNodes().add(z);
        setExperience(z, key, NodeDistributionKind.EXPERIENCE, 10);
        assertThrows(UnsupportedOperationException.class, () -> learning.adapt(evidence, new OnlineLearningOptions()));
        // The second call is refused too, and the Rain table below still holds the values from the
        // fading step, so neither refused call changed anything.
        assertThrows(UnsupportedOperationException.class, () -> learning.adapt(evidence, new OnlineLearningOptions()));
        assertArrayEquals(new double[] {0.8, 0.2, 0.18, 0.82}, ParameterLearningTest.values(rain, 0), 1e-9);

        // a noisy parent table learns from Y=On, and its X1=Off row stays (1, 0) as a noisy node needs
        // X1 (0.5, 0.5) -> Y, noisy-or with leak (0.9, 0.1) and X1=On row (0.2, 0.8)
        Network noisy = RelevanceTreeInferenceTest.noisyOr(false);
        Node y = noisy.getNodes().get("Y");
        // The key names parent X1, so this is Y's table for X1, with one row for X1=Off and one
        // for X1=On.
        NodeDistributionKey parentKey = new NodeDistributionKey(noisy.getNodes().get("X1"));
        setExperience(y, parentKey, NodeDistributionKind.EXPERIENCE, 10);
        DefaultEvidence on = new DefaultEvidence(noisy);
        on.setState(noisy.getVariables().get("Y"), 1);
        new OnlineLearning(noisy, new RelevanceTreeInferenceFactory()).adapt(on, new OnlineLearningOptions());
        double[] parent = ParameterLearningTest.values(y.getDistributions().get(parentKey).getTable());
        // Tolerance 0: the Off row must remain exactly (1, 0).
        assertArrayEquals(new double[] {1, 0}, new double[] {parent[0], parent[1]}, 0);
        // P(X1=On | Y=On) = 0.5 (1 - 0.9 x 0.2) / (0.5 x 0.1 + 0.5 x 0.82) = 0.41 / 0.46 weighs Dirichlet(2, 9) against (2, 8)
        double r = 0.41 / 0.46;
        // The On row's Y=On cell mixes the updated row 9/11 with weight r and the unchanged 0.8
        // with weight 1 - r.
        assertEquals(r * 9 / 11 + (1 - r) * 0.8, parent[3], 1e-9);
    }
}
