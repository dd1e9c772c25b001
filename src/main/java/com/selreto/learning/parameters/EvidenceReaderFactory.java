package com.selreto.learning.parameters;

import com.selreto.Network;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;

final class EvidenceReaderFactory implements ReadTaskFactory<DoubleVector[][]> {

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

		EvidenceReader reader = command.executeReader();

		EvidenceStatisticsReader statisticsReader = new EvidenceStatisticsReader(network, reader, groups);

		return statisticsReader;

	}

}
