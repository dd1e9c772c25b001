/*
 * Builds a two-node network, Cluster → X, and a four-row data table whose Part column puts each
 * row in its own partition value. It hands ClusterCount.detect a ClusterCountActions whose learn
 * writes fixed tables instead of fitting, so each cluster count's score depends only on those
 * tables. detect uses the actions to make partitioned evidence readers and to learn for each
 * requested count. It returns one score per count and a ranking from best to worst.
 */
package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataPartitioning;
import com.selreto.data.DataTable;
import com.selreto.data.DataTableEvidenceReaderCommandFactory;
import com.selreto.data.DefaultDataReaderTest;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class ClusterCountTest {

    /** Cluster -> X; X is read from four rows F, F, F, T, spread over the partitions by column Part. */
    static ClusterCountOutput detect(ClusterCountOptions options, Integer... counts) {
        Network network = new Network("clusters");
        // Cluster starts with one state. learn inspects the network it is handed, so the Cluster
        // state count it sees is the one detect is trying.
        Node cluster = new Node("Cluster", new String[] {"Cluster1"});
        Node x = new Node("X", new String[] {"F", "T"});
        network.getNodes().add(cluster);
        network.getNodes().add(x);
        network.getLinks().add(new Link(cluster, x));
        // Part holds 0, 1, 2, 3, one value per row.
        DataTable data = DefaultDataReaderTest.table(new String[] {"X", "Part"},
                new Object[] {"F", 0}, new Object[] {"F", 1}, new Object[] {"F", 2}, new Object[] {"T", 3});
        DataTableEvidenceReaderCommandFactory factory = new DataTableEvidenceReaderCommandFactory(data,
                Collections.singletonList(new VariableReference(network.getVariables().get("X"), ColumnValueType.NAME, "X")),
                new ReaderOptions(), "Part");
        ClusterCountActions actions = new ClusterCountActions() {
            @Override
            public EvidenceReaderCommand createEvidenceReaderCommand(Network n, DataPartitioning partitioning) {
                // The partitioning's own partition count is passed along, so the reader splits
                // rows the same way detect asked.
                return factory.createPartitioned(n, partitioning, partitioning.getPartitionCount());
            }

            @Override
            public void learn(Network n, EvidenceReaderCommand command) {
                // one cluster: P(X) = (.5, .5); two clusters: P(c) = (.75, .25), X = F in c1, T in c2
                boolean one = n.getVariables().get("Cluster").getStates().size() == 1;
                RelevanceTreeInferenceTest.setTable(n.getNodes().get("Cluster"), one ? new double[] {1} : new double[] {0.75, 0.25});
                // In the two-cluster case the X rows are per cluster: c1 gives (1, 0), meaning
                // always F, and c2 gives (0, 1), meaning always T.
                RelevanceTreeInferenceTest.setTable(n.getNodes().get("X"), one ? new double[] {0.5, 0.5} : new double[] {1, 0, 0, 1});
            }
        };
        return ClusterCount.detect(network, network.getVariables().get("Cluster"), Arrays.asList(counts), actions, options);
    }

    @Test
    void twoClustersScoreBestOnThreeFalseOneTrue() {
        ClusterCountOptions options = new ClusterCountOptions();
        // The four rows are split into two partitions.
        options.setPartitions(2);
        ClusterCountOutput out = detect(options, 1, 2);
        // every row is tested once: one cluster 4 ln .5; two clusters P(X) = (.75, .25), 3 ln .75 + ln .25
        assertEquals(4 * Math.log(0.5), out.getScores().get(0).getScore(), 1e-9);
        assertEquals(3 * Math.log(0.75) + Math.log(0.25), out.getScores().get(1).getScore(), 1e-9);
        assertEquals(2, out.getBestToWorst().get(0).getClusterCount());
        assertEquals(1, out.getBestToWorst().get(1).getClusterCount());
    }

    @Test
    void countRules() {
        ClusterCountOptions options = new ClusterCountOptions();
        options.setPartitions(2);
        // the count 1 is required while EnsureTestWithoutCluster is on; counts below 1 are refused
        assertThrows(IllegalArgumentException.class, () -> detect(options, 2));
        options.setEnsureTestWithoutCluster(false);
        // With the rule off, 0 is still refused.
        assertThrows(IllegalArgumentException.class, () -> detect(options, 2, 0));
    }
}
