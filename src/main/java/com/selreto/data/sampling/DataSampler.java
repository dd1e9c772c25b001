package com.selreto.data.sampling;

import com.selreto.Network;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;

import java.util.Random;

/**
 * Use for drawing samples from a network according to the network properties.
 */
public final class DataSampler {

	private NetworkSampler sampler;
    /**
     * Creates a new DataSampler for the specified network. Sample data will be drawn according to the network probability tables, ranked nodes, and deterministic functions.
     * @param network The network to draw samples for.
     */
	public DataSampler(Network network) {
		this(network, null);
	}

    /**
     * Creates a new DataSampler for the specified network. Sample data will be drawn according to the network probability tables, ranked nodes, and deterministic functions.
     * @param network The network to draw samples for.
     * @param fixedData Data to be used directly in generated output.
     */
    public DataSampler(Network network, Evidence fixedData) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        sampler = new NetworkSampler(network, fixedData);
    }

    public final Network getNetwork() {
        return sampler.getNetwork();
    }

    /**
     * Take a sample
     * @param sampleData Sampled data will be returned in sampleData.
     * @param random An instance of Random that will be used to generate a random seed.
     * @param options Options for controlling data generation.
     * @throws InconsistentEvidenceException Evidence supplied to constructor contained evidence that is not possible.
     */
	public final void takeSample(Evidence sampleData, Random random, DataSamplingOptions options) throws InconsistentEvidenceException {
		sampler.sample(sampleData, random, options.getSettings());
	}

	public final void setFixedData(Evidence value) {
		sampler.setEvidence(value);
	}
}
