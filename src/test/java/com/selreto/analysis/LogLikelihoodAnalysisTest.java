package com.selreto.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.RelevanceTreeInferenceTest;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

public class LogLikelihoodAnalysisTest {

    private final Network network = RelevanceTreeInferenceTest.chain();
    private final Variable cloudy = network.getVariables().get("Cloudy");
    private final Variable wet = network.getVariables().get("WetGrass");
    private final DefaultEvidence evidence = RelevanceTreeInferenceTest.observeTrue(network, "Cloudy", "Rain", "WetGrass");

    /** Chain Cloudy -> Rain -> WetGrass, all True; Cloudy and WetGrass analysed, Rain kept. */
    @Test
    public void logLikelihoodOfEachEvidenceItem() throws Exception {
        LogLikelihoodAnalysisOutput output = LogLikelihoodAnalysis.calculate(network, evidence, Arrays.asList(cloudy, wet), new LogLikelihoodAnalysisOptions());

        // none: ln P(R=T) = ln 0.5; all: ln(0.5 * 0.8 * 0.9) = ln 0.36
        assertEquals(Math.log(0.5), output.getBaseline().getLogLikelihoodNone(), 1e-12);
        assertEquals(Math.log(0.36), output.getBaseline().getLogLikelihoodAll(), 1e-12);
        assertEquals(2, output.getItems().size());
        // ln P(C=T, R=T) = ln 0.4; ln P(R=T, W=T) = ln 0.45
        assertEquals(Arrays.asList(true, false), output.getItems().get(0).getEvidenceFlags());
        assertEquals(Math.log(0.4), output.getItems().get(0).getLogLikelihood(), 1e-12);
        assertEquals(Arrays.asList(false, true), output.getItems().get(1).getEvidenceFlags());
        assertEquals(Math.log(0.45), output.getItems().get(1).getLogLikelihood(), 1e-12);
    }

    /** Rules: subsets up to size 2 with EXCLUDE, evidence not analysed dropped, and refusal of soft evidence. */
    @Test
    public void excludedSubsetsWithoutOtherEvidence() throws Exception {
        LogLikelihoodAnalysisOptions options = new LogLikelihoodAnalysisOptions();
        options.setKeepEvidenceNotAnalyzed(false);
        options.setSubsetMethod(LogLikelihoodAnalysisSubsetMethod.EXCLUDE);
        options.setMaxEvidenceSubsetSize(2);

        LogLikelihoodAnalysisOutput output = LogLikelihoodAnalysis.calculate(network, evidence, Arrays.asList(cloudy, wet), options);

        // Rain is dropped: none ln 1 = 0, all ln P(C=T, W=T) = ln(0.5 * 0.74); only size-1 subsets (n - 1), excluded
        assertEquals(0.0, output.getBaseline().getLogLikelihoodNone(), 1e-12);
        assertEquals(Math.log(0.37), output.getBaseline().getLogLikelihoodAll(), 1e-12);
        assertEquals(2, output.getItems().size());
        // excluding Cloudy leaves W=T: ln P(W=T) = ln 0.5
        assertEquals(Arrays.asList(false, true), output.getItems().get(0).getEvidenceFlags());
        assertEquals(Math.log(0.5), output.getItems().get(0).getLogLikelihood(), 1e-12);

        evidence.clear(wet);
        evidence.setStates(wet, new double[] {0.5, 1.0});
        assertThrows(IllegalArgumentException.class,
            () -> LogLikelihoodAnalysis.calculate(network, evidence, Arrays.asList(cloudy, wet), new LogLikelihoodAnalysisOptions()));
    }
}
