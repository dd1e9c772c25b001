/*
 * Checks rules shared by the structure learners rather than any one algorithm. These cover the
 * independence tests behind feature selection on continuous and mixed data, how link constraints
 * fail, and which constraint methods and node sets each learner refuses. They also cover how
 * search treats required links, forbidden links and missing values, and how mapped temporal
 * evidence keeps an empty time slice. Each learning test samples a known network through
 * LearningData, runs a learner and inspects the links written into data.network.
 */
package com.selreto.learning.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selreto.CLGaussian;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.DataRow;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.ReadOptions;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;

class StructureRulesTest {

    /** Feature selection of X and Z for the target, with mutual information. */
    static List<FeatureSelectionTest> select(LearningData data, String target) {
        // The returned tests follow this order, so callers read index 0 as X and index 1 as Z.
        List<Variable> variables = Arrays.asList(data.network.getVariables().get("X"), data.network.getVariables().get("Z"));
        return FeatureSelection.detect(variables, data.command(), data.network.getVariables().get(target), new FeatureSelectionOptions()).getTests();
    }

    @Test
    void independenceTestsTellDependentFromIndependentContinuousAndMixedData() throws Exception {
        // A (0.3, 0.7) -> X ~ N(0 | 2, 1) -> Y = 1 + 2X + N(0, 4), and Z ~ N(0, 1) on its own
        Network source = RelevanceTreeInferenceTest.mixture();
        // Y is a child of X only; Z has no links, so it should test independent of both Y and A.
        Node y = new Node("Y", VariableValueType.CONTINUOUS), z = new Node("Z", VariableValueType.CONTINUOUS);
        source.getNodes().add(y);
        source.getNodes().add(z);
        source.getLinks().add(new Link(source.getNodes().get("X"), y));
        // The distribution is created from Y's node and filled with mean 1, variance 4 and weight
        // 2 on X, then attached with setDistribution.
        CLGaussian g = (CLGaussian) y.newDistribution();
        g.setMean(0, 0, 1);
        g.setVariance(0, 0, 4);
        g.setWeight(0, 0, 0, 2);
        y.setDistribution(g);
        RelevanceTreeInferenceTest.setGaussian(z, 0, 1);
        LearningData data = new LearningData(source, 3000);
        // continuous pair (partial correlation): var X = 1 + 0.21 * 4 = 1.84, var Y = 4 * 1.84 + 4 = 11.36,
        // rho^2 = 4 * 1.84^2 / (1.84 * 11.36) = 0.648, I = -ln(1 - rho^2) / 2 = 0.522 nats
        List<FeatureSelectionTest> continuous = select(data, "Y");
        // The 0.21 above is 0.3 * 0.7, the variance of A's indicator, which times the squared mean
        // shift 2^2 = 4 adds 0.84 to the within-state variance 1.
        assertEquals(0.522, continuous.get(0).getMutualInformation(), 0.03);
        // X must pass even at the strict 0.001 level, while Z must fail at the looser 0.05.
        assertTrue(continuous.get(0).isFeature(0.001));
        assertFalse(continuous.get(1).isFeature(0.05));
        // discrete target, continuous variable (partial F test): X's mean moves by 2 standard deviations with A
        List<FeatureSelectionTest> mixed = select(data, "A");
        // The levels are the same as above: X depends on A through its mean, and Z does not depend
        // on A at all.
        assertTrue(mixed.get(0).isFeature(0.001));
        assertFalse(mixed.get(1).isFeature(0.05));
    }

    static LinkConstraint constraint(LearningData data, String a, String b, LinkConstraintMethod method, LinkConstraintFailureMode mode) {
        return new LinkConstraint(data.node(a), data.node(b), method, mode);
    }

    @Test
    void linkConstraintFailureModesAndUnsupportedConstraints() throws Exception {
        // two constraints turning C - D both ways: the second finds the edge directed, which throws or is ignored
        for (LinkConstraintFailureMode mode : LinkConstraintFailureMode.values()) {
            // Each failure mode gets fresh data, since learning adds links to data.network and a
            // later pass would otherwise start from an earlier result.
            LearningData data = new LearningData(PCStructuralLearningTest.collider(), 3000);
            PCStructuralLearningOptions options = new PCStructuralLearningOptions();
            // Order matters: the first constraint turns C - D into C -> D, so the second, asking
            // for D -> C, meets an edge that is already directed.
            options.getLinkConstraints().add(constraint(data, "C", "D", LinkConstraintMethod.A_TO_B_IF_EXISTS, mode));
            options.getLinkConstraints().add(constraint(data, "D", "C", LinkConstraintMethod.A_TO_B_IF_EXISTS, mode));
            if (mode == LinkConstraintFailureMode.THROW_EXCEPTION) {
                assertThrows(IllegalStateException.class, () -> new PCStructuralLearning().learn(data.command(), data.nodes(), options));
            } else {
                new PCStructuralLearning().learn(data.command(), data.nodes(), options);
                // Under a mode that does not throw, the failed second constraint is passed over
                // and the C -> D set by the first one stays.
                assertTrue(data.linked("C", "D"));
            }
        }
        LearningData data = new LearningData(RelevanceTreeInferenceTest.chain(), 500);
        // Only Cloudy and Rain are learned; WetGrass stays in the network but is left out of this
        // list.
        List<Node> cloudyRain = Arrays.asList(data.node("Cloudy"), data.node("Rain"));
        // PC only takes constraints between the nodes it learns; search also takes other nodes of the network
        PCStructuralLearningOptions pc = new PCStructuralLearningOptions();
        pc.getLinkConstraints().add(constraint(data, "Rain", "WetGrass", LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.THROW_EXCEPTION));
        // PC refuses because the constraint names WetGrass, which is not in cloudyRain.
        assertThrows(IllegalArgumentException.class, () -> new PCStructuralLearning().learn(data.command(), cloudyRain, pc));
        SearchStructuralLearningOptions search = new SearchStructuralLearningOptions();
        search.getLinkConstraints().addAll(pc.getLinkConstraints());
        new SearchStructuralLearning().learn(data.factory(), cloudyRain, search);
        // Search adds the required link even though WetGrass is not one of the learned nodes.
        assertTrue(data.linked("Rain", "WetGrass"));
        // a constraint on a node of another network
        LearningData other = new LearningData(RelevanceTreeInferenceTest.chain(), 10);
        PCStructuralLearningOptions foreign = new PCStructuralLearningOptions();
        // data.node and other.node come from two distinct networks, so this pair spans networks
        // even though both names are chain nodes.
        foreign.getLinkConstraints().add(new LinkConstraint(data.node("Cloudy"), other.node("Rain"), LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        assertThrows(IllegalArgumentException.class, () -> new PCStructuralLearning().learn(other.command(), other.nodes(), foreign));
        // methods an algorithm does not support
        SearchStructuralLearningOptions ifExists = new SearchStructuralLearningOptions();
        ifExists.getLinkConstraints().add(constraint(other, "Cloudy", "Rain", LinkConstraintMethod.A_TO_B_IF_EXISTS, LinkConstraintFailureMode.IGNORE));
        // Search refuses the conditional A_TO_B_IF_EXISTS, though other tests show it accepting
        // A_TO_B and NOT_A_TO_B_OR_B_TO_A.
        assertThrows(UnsupportedOperationException.class, () -> new SearchStructuralLearning().learn(other.factory(), other.nodes(), ifExists));
        ClusteringStructuralLearningOptions forbid = new ClusteringStructuralLearningOptions();
        forbid.getLinkConstraints().add(constraint(other, "Cloudy", "Rain", LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A, LinkConstraintFailureMode.IGNORE));
        // Clustering refuses a forbidden link; Chow-Liu and hierarchical learning below refuse
        // even a required A_TO_B.
        assertThrows(UnsupportedOperationException.class, () -> new ClusteringStructuralLearning().learn(other.factory(), other.nodes(), forbid));
        ChowLiuStructuralLearningOptions chowLiu = new ChowLiuStructuralLearningOptions();
        chowLiu.getLinkConstraints().add(constraint(other, "Cloudy", "Rain", LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        assertThrows(UnsupportedOperationException.class, () -> new ChowLiuStructuralLearning().learn(other.command(), other.nodes(), chowLiu));
        HierarchicalStructuralLearningOptions hierarchical = new HierarchicalStructuralLearningOptions();
        hierarchical.getLinkConstraints().add(constraint(other, "Cloudy", "Rain", LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        assertThrows(UnsupportedOperationException.class, () -> new HierarchicalStructuralLearning().learn(other.factory(), other.nodes(), hierarchical));
        // a continuous parent of a discrete child
        Network network = RelevanceTreeInferenceTest.mixture();
        // The LinkConstraint constructor throws on its own, so no learner runs: X is continuous
        // and A is discrete.
        assertThrows(IllegalArgumentException.class, () -> new LinkConstraint(network.getNodes().get("X"), network.getNodes().get("A"), LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
    }

    @Test
    void searchKeepsRequiredLinksAndLeavesOutForbiddenOnes() throws Exception {
        LearningData data = new LearningData(LearningData.sprinkler(), 3000);
        SearchStructuralLearningOptions options = new SearchStructuralLearningOptions();
        // Sprinkler and WetGrass are independent given Cloudy (or Rain), so only the constraint links them;
        // Rain - WetGrass is the strongest pair (0.53 bits) yet is kept out
        options.getLinkConstraints().add(constraint(data, "Sprinkler", "WetGrass", LinkConstraintMethod.A_TO_B, LinkConstraintFailureMode.IGNORE));
        // This forbids both directions, so the assertion below checks both orientations of Rain -
        // WetGrass.
        options.getLinkConstraints().add(constraint(data, "Rain", "WetGrass", LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A, LinkConstraintFailureMode.IGNORE));
        // Both constraints use IGNORE, yet the assertions require each one to hold.
        new SearchStructuralLearning().learn(data.factory(), data.nodes(), options);
        assertTrue(data.linked("Sprinkler", "WetGrass"));
        assertFalse(data.linked("Rain", "WetGrass") || data.linked("WetGrass", "Rain"));
    }

    @Test
    void searchInfersMissingValuesThroughTheNetworkLearnedSoFar() throws Exception {
        LearningData data = new LearningData(RelevanceTreeInferenceTest.chain(), 2000);
        // A separate fixed seed makes the same rows lose a value on every run; of 2000 rows, about
        // 400 lose one.
        Random random = new Random(3);
        for (DataRow row : data.table.getRows()) {
            if (random.nextDouble() < 0.2) {
                // nextInt(3) picks column 0, 1 or 2, the three chain variables in source order;
                // column 3, Case, is never cleared, so every row keeps its case key.
                row.set(random.nextInt(3), null);
            }
        }
        new SearchStructuralLearning().learn(data.factory(), data.nodes(), new SearchStructuralLearningOptions());
        // a fifth of the cases miss one value, which the search fills in by inference; the skeleton stays Cloudy - Rain - WetGrass
        assertEquals(2, data.network.getLinks().size());
        assertTrue(data.linked("Cloudy", "Rain") || data.linked("Rain", "Cloudy"));
        assertTrue(data.linked("Rain", "WetGrass") || data.linked("WetGrass", "Rain"));
    }

    @Test
    void mappedTemporalEvidenceSkipsAnEmptySlice() {
        // The two networks are built alike, so x and mapped are distinct variables that only the
        // map ties together.
        Network source = RelevanceTreeInferenceTest.timeSeries(), target = RelevanceTreeInferenceTest.timeSeries();
        Variable x = source.getVariables().get("X"), mapped = target.getVariables().get("X");
        // one case with X = T at time 0 and X = F at time 2, nothing at time 1
        EvidenceReaderCommand series = () -> new EvidenceReader() {
            // Makes the reader yield exactly one case and then report the end of the data.
            boolean done;

            @Override
            public boolean read(Evidence evidence, ReadOptions readOptions) {
                if (done) {
                    return false;
                }
                // Each case starts from empty evidence, so only the two slices set below carry a
                // state.
                evidence.clear();
                // State index 1 at time 0 and state index 0 at time 2; time 1 is never set.
                evidence.setState(x, 1, 0);
                evidence.setState(x, 0, 2);
                done = true;
                return true;
            }

            // Nothing is opened, so closing has nothing to release.
            @Override
            public void close() {
            }
        };
        Map<Variable, Variable> map = new HashMap<>();
        map.put(x, mapped);
        Evidence evidence = new DefaultEvidence(target);
        EvidenceReader reader = new MappingEvidenceReaderCommand(series, source, Arrays.asList(x), map, null).executeReader();
        assertTrue(reader.read(evidence, new DefaultReadOptions()));
        assertEquals(1, evidence.getState(mapped, 0));
        // The empty slice at time 1 stays unset on mapped instead of taking the state of a
        // neighbouring slice.
        assertEquals(null, evidence.getState(mapped, 1));
        assertEquals(0, evidence.getState(mapped, 2));
    }
}
