/*
 * Produces mapping evidence readers. Each executeReader call runs the wrapped command and wraps
 * its reader with a fresh evidence buffer for the network, together with the variable list, map
 * and fixed set held here.
 */
package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Variable;
import com.selreto.data.EvidenceReader;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class MappingEvidenceReaderCommand implements EvidenceReaderCommand {

    private EvidenceReaderCommand command;
    private Map<Variable, Variable> variableMap;
    private List<Variable> variables;
    private Network network;
    private HashSet<Variable> fixedVariables;

    public MappingEvidenceReaderCommand(EvidenceReaderCommand command, Network network, List<Variable> variables, Map<Variable, Variable> variableMap, HashSet<Variable> fixedVariables) {
        this.command = command;
        this.variableMap = variableMap;
        this.variables = variables;
        this.network = network;
        this.fixedVariables = fixedVariables;
    }

    @Override
    public final EvidenceReader executeReader() {
        // A new DefaultEvidence per reader keeps two readers from sharing one buffer; the list,
        // map and set are passed by reference.
        return new MappingEvidenceReader(this.command.executeReader(), new DefaultEvidence(this.network), this.variables, this.variableMap, this.fixedVariables);
    }
}
