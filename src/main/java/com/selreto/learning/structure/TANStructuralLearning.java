/*
 * Learns a tree augmented naive Bayes structure: checks that TAN options with a target are given,
 * drops the target from the nodes to learn, and has StructureLearner.learnLinks build a weighted
 * spanning tree over the rest, collecting each reported link through a callback. A link from the
 * target to every remaining node follows. All links are then added to the network and returned in
 * a read-only output. A progress message is sent before each of the two stages when a progress
 * object is set.
 */
package com.selreto.learning.structure;

import com.selreto.Link;
import com.selreto.Node;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Learns the structure of a tree augmented naive Bayes classifier.
 */
public final class TANStructuralLearning implements StructuralLearning
{
	@Override
	public final StructuralLearningOutput learn(EvidenceReaderCommand evidenceReaderCommand, List<Node> nodes, StructuralLearningOptions options_)
	{
		if (evidenceReaderCommand == null)
		{
			throw new NullPointerException("readerCommand");
		}

		if (nodes == null)
		{
			throw new NullPointerException("nodes");
		}

		if (options_ == null)
		{
			throw new NullPointerException("options");
		}

		// Other option types are rejected because target, root and batch size are read from the
		// TAN options below.
		TANStructuralLearningOptions options = options_ instanceof TANStructuralLearningOptions ? (TANStructuralLearningOptions) options_ : null;

		if (options == null)
		{
			// must be correct type
			String message = String.format("options must be of type [%s].", TANStructuralLearningOptions.class.getName());
			throw new IllegalArgumentException("options: " + message);
		}

		if (options.getTarget() == null)
		{
			throw new IllegalArgumentException("The tree augmented naive Bayes algorithm requires a target node to be set.");
		}

		// Root is optional; when set it must be a different object from the target.
		if (options.getRoot() != null)
		{
			if (options.getRoot() == options.getTarget())
			{
				throw new IllegalArgumentException("The target cannot be the same as the root node.");
			}
		}

		for (Node node : nodes)
		{
			if (Combinations.isFunctionNode(node, false))
			{
				throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
			}
		}

		List<Node> learnNodes = nodes;

		// The caller's list is never changed; a filtered copy is built, excluding the target by
		// reference.
		if (nodes.contains(options.getTarget()))
		{
			// remove the target node from list of nodes to be learned
			List<Node> newLearnNodes = new ArrayList<Node>();
			for (Node node : nodes)
			{
				if (node != options.getTarget())
				{
					newLearnNodes.add(node);
				}
			}

			learnNodes = newLearnNodes;
		}

		// A target with any continuous variable requires every remaining node to have no discrete
		// variable.
		if (hasContinuousVariable(options.getTarget()))
		{
			for (Node node : learnNodes)
			{
				if (hasDiscreteVariable(node))
				{
					// a discrete node cannot have a link to a continuous node
					// so raise exception
					throw new UnsupportedOperationException(
						"The TAN algorithm only supports networks with both discrete and continuous nodes when the target is discrete, otherwise links would be required from a discrete node to continuous nodes which is not supported in general."
					);
				}
			}
		}

		// Final so the anonymous callback can append to it; tree links come first, target links
		// after.
		final List<LinkOutput> linkOutputs = new ArrayList<LinkOutput>();

		reportProgress(options, "Building weighted spanning tree");

		StructureLearner.learnLinks(
			evidenceReaderCommand,
			learnNodes,
			options.getRoot(),
			options.getTarget(),
			options.getLinkConstraints(),
			options.getCancellation(),
			options.getMaximumBatchSize(),
			null,
			new ResultCallback()
			{

				@Override
				public void accept(Object anObject)
				{
					// Each reported link is cast to Link and wrapped in the order reported.
					final Link link = (Link) anObject;

					linkOutputs.add(new TANLinkOutput(link));
				}
			});

		reportProgress(options, "Adding links from target");

		// add links from target to each node
		for (Node node : learnNodes)
		{
			linkOutputs.add(
					new TANLinkOutput(new Link(options.getTarget(), node))
			);
		}

		for (LinkOutput linkOutput : linkOutputs)
		{
			// All links go into the network of the first node of the original list.
			nodes.get(0).getNetwork().getLinks().add(linkOutput.getLink());
		}

		return new TANStructuralLearningOutput(linkOutputs);
	}

	private static void reportProgress(TANStructuralLearningOptions options, String message)
	{
		StructuralLearningProgress progress;

		// With no progress object set, reporting is skipped.
		if ((progress = options.getProgress()) == null)
		{
			return;
		}

		progress.update(new TANStructuralLearningProgressInfo(message));
	}

	private static boolean hasDiscreteVariable(Node node)
	{
		// Returns true at the first discrete variable; a node with no variables gives false.
		for (Variable variable : node.getVariables())
		{
			if (variable.getValueType() == VariableValueType.DISCRETE)
			{
				return true;
			}
		}

		return false;
	}

	private static boolean hasContinuousVariable(Node node)
	{
		for (Variable variable : node.getVariables())
		{
			if (variable.getValueType() == VariableValueType.CONTINUOUS)
			{
				return true;
			}
		}

		return false;
	}
}
