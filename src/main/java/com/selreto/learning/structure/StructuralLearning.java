/*
 * Contract for learning links among the given nodes from evidence read by a reader command.
 */
package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.data.EvidenceReaderCommand;

import java.util.List;

public interface StructuralLearning
{
	StructuralLearningOutput learn(EvidenceReaderCommand reader, List<Node> nodes, StructuralLearningOptions options);
}
