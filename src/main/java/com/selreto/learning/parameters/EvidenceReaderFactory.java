/*
 * Supplies readers that turn each evidence record into per-group sparse vectors, and runs the
 * sampling and accumulation passes of ParameterResampler over the data. Every pass opens a fresh
 * reader through the command and closes it when done, so passes can run one after another any
 * number of times.
 */
package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;

import java.util.Random;

final class EvidenceReaderFactory implements ReadTaskFactory<DoubleVector[][]>, ParameterGenerator {

	public EvidenceReaderFactory(Network network, EvidenceReaderCommand command, VariableGroup[] groups) {

		this.command = command;
		this.network = network;
		this.groups = groups;

	}

	private EvidenceReaderCommand command;
	private Network network;
	private VariableGroup[] groups;


	@Override
	public final ReadTask<DoubleVector[][]> createReader() {

		// Each call gets a new evidence reader from the command; EvidenceStatisticsReader cannot
		// be reset, so a new reader is how a pass starts over.
		EvidenceReader reader = command.executeReader();

		return new EvidenceStatisticsReader(network, reader, groups);

	}

	// The steps of k-means|| over the local data, each reading it once through a new reader.

	@Override
	public final Double[][][] sample(Random random) {

		// The cast holds because createReader always returns an EvidenceStatisticsReader; the
		// finally block closes it even when the pass throws.
		EvidenceStatisticsReader reader = (EvidenceStatisticsReader)createReader();
		try {
			return ParameterResampler.firstValues(reader, random);
		} finally {
			reader.close();
		}

	}

	@Override
	public final double[] extractValues(int[] stateCounts, Double[][][] centres) {

		EvidenceStatisticsReader reader = (EvidenceStatisticsReader)createReader();
		try {
			return ParameterResampler.accumulateWeights(reader, stateCounts, centres);
		} finally {
			reader.close();
		}

	}

	@Override
	public final Double[][][] resample(int[] stateCounts, Random random, Double[][][] centres, double[] costs) {

		EvidenceStatisticsReader reader = (EvidenceStatisticsReader)createReader();
		try {
			return ParameterResampler.sampleWeighted(reader, stateCounts, random, centres, costs);
		} finally {
			reader.close();
		}

	}

	@Override
	public final DoubleVector[][] toSlices(Double[][][] centres) {

		EvidenceStatisticsReader reader = (EvidenceStatisticsReader)createReader();
		try {
			return ParameterResampler.accumulateStatistics(reader, centres);
		} finally {
			reader.close();
		}

	}

}
