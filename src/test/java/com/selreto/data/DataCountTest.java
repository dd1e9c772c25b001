/*
 * Checks that DataCount.count reads every case from an evidence reader command and counts the
 * cases consistent with a pattern evidence. It returns both the number of such cases and the sum
 * of their weights, which come from the W column. The pattern is tightened step by step, then
 * replaced with soft evidence.
 */
package com.selreto.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selreto.Network;
import com.selreto.inference.DefaultEvidence;
import org.junit.jupiter.api.Test;

class DataCountTest {

    @Test
    void countsTheCasesThatMatchThePattern() {
        Network network = EvidenceReaderTest.network();
        EvidenceReaderCommand cases = new DefaultEvidenceReaderCommand(new DataTableDataReaderCommand(EvidenceReaderTest.cases()),
                EvidenceReaderTest.references(network), new ReaderOptions("Id", "W"));
        // cases (Level, weight): (1, 2.0), (0, 0.5), (1, 1.0)
        DefaultEvidence pattern = new DefaultEvidence(network);
        // An empty pattern matches all three cases: 2.0 + 0.5 + 1.0 = 3.5.
        assertCount(3, 3.5, cases, pattern);
        pattern.setState(network.getVariables().get("Level"), 1);
        assertCount(2, 3.0, cases, pattern);
        // Level = High and Size = Small (state 0): case 3 only
        pattern.setState(network.getVariables().get("Size"), 0);
        assertCount(1, 1.0, cases, pattern);
        // soft evidence on Color: Red or Blue; case 3 has no Color and never matches
        DefaultEvidence soft = new DefaultEvidence(network);
        soft.setStates(network.getVariables().get("Color"), new double[] {1, 0, 1});
        // The middle Color state is ruled out, so only case 2, weight 0.5, remains.
        assertCount(1, 0.5, cases, soft);
    }

    /**
     * Asserts the unweighted count exactly and the weighted sum within 1e-12.
     */
    static void assertCount(long unweighted, double weighted, EvidenceReaderCommand cases, DefaultEvidence pattern) {
        DataCountOutput output = DataCount.count(cases, pattern);
        assertEquals(unweighted, output.getUnweightedCaseCount());
        assertEquals(weighted, output.getWeightedCaseCount(), 1e-12);
    }
}
