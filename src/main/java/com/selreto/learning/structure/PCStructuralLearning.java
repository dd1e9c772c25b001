/*
 * Learns a directed network structure for a list of nodes from data. It first checks that the
 * nodes are distinct, linkless, non-function nodes of one network, then runs an independence
 * search and adds an undirected edge for each node pair the independence index still reports as a
 * candidate. It orients those edges in stages: explicit link constraints, discrete toward
 * continuous, colliders from separating sets, four local rules repeated until none applies, and
 * one arbitrary choice at a time as a fallback. Every orientation goes through directLinks, which
 * commits a direction only if the network's links plus all directions chosen so far still form a
 * DAG. When a maximum temporal order is set, lagged edges are added afterwards, and each final
 * edge is written to the network as a Link and returned with a value from the pairwise cache.
 */
package com.selreto.learning.structure;

import com.selreto.Dag;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no state; the static helpers share state only through the VariableGrouper's node groups
 * and edge list, the IndependenceIndex and the list of links directed so far.
 */
public final class PCStructuralLearning implements StructuralLearning
{
	/**
	 * Rejects a null or empty node list before reading the first node's network, from which the
	 * independence search context is built; the remaining checks happen in learnStructure.
	 */
	@Override
	public final StructuralLearningOutput learn(EvidenceReaderCommand readerCommand, List<Node> nodes, StructuralLearningOptions options)
	{	
		if (nodes == null)
		{
			throw new NullPointerException("nodes");
		}
		if (nodes.size() == 0)
		{
			throw new NullPointerException("Zero nodes were detected");
		}

		IndependenceSearch independenceSearch = new NetworkLearningContext(nodes.get(0).getNetwork());
		return learnStructure(readerCommand, nodes, independenceSearch, options);
	}

	/**
	 * Order matters: the lag-0 search runs before candidate edges are added, and orientation
	 * happens before any lagged edge exists, so the orientation rules only see edges whose order
	 * is null or 0.
	 */
	private static StructuralLearningOutput learnStructure(EvidenceReaderCommand readerCommand, List<Node> nodes, IndependenceSearch independenceSearch, StructuralLearningOptions options)
	{			
		if (readerCommand == null)
		{
			throw new NullPointerException("readerCommand");
		}

		if (nodes == null)
		{
			throw new NullPointerException("nodes");
		}
		
		if (options == null)
		{
			throw new NullPointerException("options");
		}

		// Only PCStructuralLearningOptions are accepted, because the maximum temporal order and
		// the other search settings are read from that type.
		PCStructuralLearningOptions pcOptions = options instanceof PCStructuralLearningOptions ? (PCStructuralLearningOptions) options : null;
		if (pcOptions == null)
		{
			String message = String.format("options must be of type [%s].", PCStructuralLearningOptions.class.getName());
			throw new IllegalArgumentException("options: " + message);
		}
		
		if (nodes.size() == 0)
		{
			throw new IllegalArgumentException("Zero nodes were detected");
		}

		Network network = null;

		List<Variable> variables = new ArrayList<Variable>(nodes.size());

		Set<Node> nodeSet = new HashSet<Node>();

		// Validate input

		for (int i = 0; i < nodes.size(); i++)
		{
			Node node = nodes.get(i);

			if (node == null)
			{
				throw new IllegalArgumentException("Nodes contains one or more null entries.");
			}
			
			if (Combinations.isFunctionNode(node, false))
			{
				throw new IllegalStateException("Function nodes cannot be included in the list of nodes to be learned.");
			}
			
			if (node.getVariables().size() == 0)
			{
				throw new IllegalStateException(String.format("Node [%s] has zero variables.", node.getName()));
			}

			// Learned edges are appended to network.getLinks() at the end, so nodes with existing
			// links are refused; wanted links must be given as constraints instead.
			if (node.getLinks().size() > 0)
			{
				throw new UnsupportedOperationException("Network must contain zero links.  To enforce links, use link constraints.");
			}

			// The set rejects duplicate nodes and is also the node set passed to the constraint
			// validation below.
			if (!nodeSet.add(node))
			{
				String message = String.format("Duplicate node [%s] detected.", node.getName());
				throw new IllegalArgumentException("nodes: " + message);
			}

			// The variables of all nodes are flattened in list order into the array that is handed
			// to the search and the grouper.
			for (Variable variable : node.getVariables())
			{
				variables.add(variable);
			}

			if (node.getNetwork() == null)
			{
				throw new IllegalArgumentException("Node does not belong to a network.");
			}

			// The first node's network becomes the reference, and any later node whose network is
			// a different instance (compared by identity) is rejected.
			if (network == null)
			{
				network = node.getNetwork();
			}
			else if (node.getNetwork() != network)
			{
				throw new IllegalArgumentException("All nodes must belong to the same network.");
			}
		}

		// Runs before the search so that constraint problems surface first; later steps look up
		// each constraint's nodes in the grouper by node.
		Combinations.validateLinkConstraints(network, nodeSet, options.getLinkConstraints(), false);

		Variable[] array = variables.toArray(new Variable[variables.size()]);

		// The cache, index and grouper are created once and shared by the lag-0 and the lagged
		// search, so the lagged pass works on what the first pass recorded.
		PairwiseMinCache minCache = new PairwiseMinCache(network);
		IndependenceIndex independenceIndex = new IndependenceIndex(network);
		VariableGrouper variableGrouper = new VariableGrouper(Arrays.asList(array));

		pcOptions.getDataSummary();
		// Searches only temporal orders 0 to 0; addCandidateLinks below then reads the candidates
		// for each node pair from this same independence index.
		PCStructuralLearningSearch.runSearch(readerCommand, array, null, independenceSearch, pcOptions.getLinkConstraints(), pcOptions, 0, 0, minCache, independenceIndex, variableGrouper);

		// Add edges with no order
		addCandidateLinks(variableGrouper, independenceIndex, pcOptions, 0, 0);
		
		// Orient edges
		orientLinks(pcOptions, network, array, independenceIndex, variableGrouper);

		// Temporal
		if (pcOptions.getMaximumTemporalOrder() > 0)
		{		
			// Search for order 1 up to max order
			pcOptions.getDataSummary();
			// Covers lags 1 to the maximum order. Orientation is not rerun, because
			// addCandidateLinks gives every lag > 0 edge a fixed direction from the earlier slice
			// to the later one.
			PCStructuralLearningSearch.runSearch(readerCommand, array, null, independenceSearch, pcOptions.getLinkConstraints(), pcOptions, 1, pcOptions.getMaximumTemporalOrder(), minCache, independenceIndex, variableGrouper);

			// Add these new edges
			addCandidateLinks(variableGrouper, independenceIndex, pcOptions, 1, pcOptions.getMaximumTemporalOrder());
		}

		// Links are output in the grouper's edge insertion order, so lag-0 edges come before
		// lagged ones.
		PCLinkOutput[] links = new PCLinkOutput[variableGrouper.links.size()];

		for (int i = 0; i < variableGrouper.links.size(); i++)
		{
			Edge edge = variableGrouper.links.get(i);

			if (edge.direction == EdgeDirection.UNDIRECTED)
			{
				throw new IllegalStateException(String.format("A link was detected between [%s] and [%s] but the link direction could not be determined.", edge.from.getNode().getName(), edge.to.getNode().getName()));
			}

			// X_TO_Y keeps the stored from/to ends and Y_TO_X swaps them; for example, an edge
			// stored from A to B with Y_TO_X becomes the link B to A.
			NodeGroup2 from = edge.direction == EdgeDirection.X_TO_Y ? edge.from : edge.to;
			NodeGroup2 to = edge.direction == EdgeDirection.X_TO_Y ? edge.to : edge.from;

			// The order is null only for edges between nodes that are not both temporal, and those
			// get a link without a time order.
			Link link = edge.order != null ? new Link(from.getNode(), to.getNode(), edge.order) : new Link(from.getNode(), to.getNode());
			network.getLinks().add(link);

			Integer fromMinLag = null;
			Integer toMinLag = null;

			// When both ends are temporal, the edge came from the temporal branch of
			// addCandidateLinks, so edge.order is set and negating it cannot fail; for lag 2 the
			// lags passed are 0 and -2.
			if (to.getNode().getTemporalType() == TemporalType.TEMPORAL && from.getNode().getTemporalType() == TemporalType.TEMPORAL)
			{
				fromMinLag = 0;
				toMinLag = -edge.order;
			}

			// Pairs the network link with the value the pairwise cache gives for the two node
			// groups at those lags; null lags are passed for non-temporal ends.
			PCLinkOutput linkOutput = new PCLinkOutput(link, minCache.minValue(from, fromMinLag, to, toMinLag));

			links[i] = linkOutput;
		}

		return new PCStructuralLearningOutput(Arrays.asList(links));
	}

	/**
	 * Orients every lag-0 edge in stages: constraints, discrete to continuous, v-structures, then
	 * repeated passes of four rules over the still undirected edges, with one forced choice
	 * whenever a whole pass changes nothing. directedLinks collects each committed direction, so
	 * every later DAG check includes it.
	 */
	private static void orientLinks(PCStructuralLearningOptions options, Network network, Variable[] array, IndependenceIndex independenceIndex, VariableGrouper variableGrouper)
	{
		// Orient manually
		List<Link> directedLinks = new ArrayList<Link>();

		for (LinkConstraint constraint : options.getLinkConstraints())
		{
			NodeGroup2 a = variableGrouper.nodes.findByNode(constraint.getA());
			NodeGroup2 b = variableGrouper.nodes.findByNode(constraint.getB());

			// Temporal nodes in any constraint are refused here, matching the refusal in
			// addCandidateLinks.
			if (a.getNode().getTemporalType() == TemporalType.TEMPORAL || b.getNode().getTemporalType() == TemporalType.TEMPORAL)
				throw new UnsupportedOperationException("Temporal constraints not currently supported.");

			// Both A_TO_B methods point the edge from A to B; the stored edge may hold A at either
			// end, hence the from == a test when picking the direction.
			if (constraint.getMethod() == LinkConstraintMethod.A_TO_B || constraint.getMethod() == LinkConstraintMethod.A_TO_B_IF_EXISTS)
			{
				Edge edge = a.getContext().findEdge(b);

				if (edge != null)
				{
					if (edge.direction == EdgeDirection.UNDIRECTED)
					{
						tryDirectLink(edge, edge.from == a ? EdgeDirection.X_TO_Y : EdgeDirection.Y_TO_X, network, directedLinks, constraint.getFailureMode() == LinkConstraintFailureMode.THROW_EXCEPTION);
					}
					else if (constraint.getFailureMode() == LinkConstraintFailureMode.THROW_EXCEPTION)
					{
						throw new IllegalStateException(String.format("Error applying link constraint [%s], [%s], [%s].  Link has already been directed", constraint.getA().getName(), constraint.getB().getName(), constraint.getMethod()));
					}
				}
				else if (constraint.getMethod() == LinkConstraintMethod.A_TO_B)
				{
					// addCandidateLinks adds an edge for every A_TO_B constraint when none exists,
					// so a missing edge here breaks that invariant; A_TO_B_IF_EXISTS simply
					// ignores a missing edge.
					throw new IllegalStateException();
				}
			}
		}

		for (Edge edge : variableGrouper.links)
		{
			if (edge.direction == EdgeDirection.UNDIRECTED)
			{
				// Mixed discrete/continuous pairs are oriented discrete to continuous before the
				// v-structures and the local rules, and a direction that breaks the DAG throws.
				if (edge.from.getValueType() == VariableValueType.DISCRETE && edge.to.getValueType() == VariableValueType.CONTINUOUS)
				{
					tryDirectLink(edge, EdgeDirection.X_TO_Y, network, directedLinks, true);
				}
				else if (edge.to.getValueType() == VariableValueType.DISCRETE && edge.from.getValueType() == VariableValueType.CONTINUOUS)
				{
					tryDirectLink(edge, EdgeDirection.Y_TO_X, network, directedLinks, true);
				}
			}
		}

		// V-structures come after the fixed orientations so that their DAG checks take those
		// orientations into account.
		orientVStructures(array, independenceIndex, variableGrouper.nodes, options, network, directedLinks);

		// Only edges still undirected at this point enter the worklist; each one is unlinked from
		// it once a rule orients it.
		CircularList<Edge> edges = new CircularList<Edge>();

		for (int i = 0; i < variableGrouper.links.size(); i++)
		{
			Edge edge = variableGrouper.links.get(i);

			if (edge.direction == EdgeDirection.UNDIRECTED)
			{
				edges.append(edge);
			}
		}

		// The rules run in this order in every pass, so an orientation made by an earlier rule is
		// visible to the later rules in the same pass.
		OrientationRule[] orientationRules = new OrientationRule[] 
		{
			OrientationRule.ORIENTATE_NON_COLLIDER,
			OrientationRule.AVOID_RAT_RUN_CYCLE,
			OrientationRule.AVOID_SPLIT_TRIANGLE_CYCLE,
			OrientationRule.RULE4
		};

		int successCount;

		do
		{
			successCount = 0;

			for (OrientationRule rule : orientationRules)
			{
				// Each rule walks the list from its head, and the walk stops when getNext returns
				// null.
				CircularNode<Edge> current = edges.head;

				while (current != null)
				{
					Edge edge = current.value;
					
					// The forced choice below can direct an edge without unlinking it, so directed
					// entries are skipped here.
					if (edge.direction != EdgeDirection.UNDIRECTED)
					{					
						// Not undirected
						current = current.getNext();
						continue;
					}

					NodeGroup2 x = edge.from;
					NodeGroup2 y = edge.to;

					// Try the rule in both directions
					if (rule == OrientationRule.ORIENTATE_NON_COLLIDER)
					{
						// Each rule is tried first with x as the edge's stored from end and,
						// failing that, with the ends swapped; a rule orients the edge from its
						// first argument to its second.
						if (!tryOrientateNonCollider(x, y, edge, network, directedLinks))
						{
							tryOrientateNonCollider(y, x, edge, network, directedLinks);
						}
					}
					else if (rule == OrientationRule.AVOID_RAT_RUN_CYCLE)
					{
						if (!tryAvoidRatRunCycle(x, y, edge, network, directedLinks))
						{
							tryAvoidRatRunCycle(y, x, edge, network, directedLinks);
						}
					}
					else if (rule == OrientationRule.AVOID_SPLIT_TRIANGLE_CYCLE)
					{
						if (!tryAvoidSplitTriangle(x, y, edge, network, directedLinks))
						{
							tryAvoidSplitTriangle(y, x, edge, network, directedLinks);
						}
					}
					else if (rule == OrientationRule.RULE4)
					{
						if (!tryRule4(x, y, edge, network, directedLinks))
						{
							tryRule4(y, x, edge, network, directedLinks);
						}
					}

					// Any rule that changed the direction counts as a success, and the edge is
					// removed from the worklist in place.
					if (edge.direction != EdgeDirection.UNDIRECTED)
					{
						options.getDataSummary();
						successCount++;

						// The successor is read before unlinking, because unlinking clears
						// current.next.
						CircularNode<Edge> next = current.getNext();

						// Unlink the oriented edge from the circular list
						if (current == null)
						{
							throw new NullPointerException("node");
						}

						if (current.list != edges)
						{
							throw new IllegalStateException("External LinkedListNode");
						}

						// A node whose next is itself is the only one left, so removing it empties
						// the list.
						if (current.next == current)
						{
							edges.head = null;
						}
						else
						{
							// Otherwise the neighbours are joined around the node, and the head
							// moves on if the node was the head.
							current.next.previous = current.previous;
							current.previous.next = current.next;

							if (edges.head == current)
							{
								edges.head = current.next;
							}
						}

						current.list = null;
						current.next = null;
						current.previous = null;
						edges.count--;

						current = next;
					}
					else
					{					
						current = current.getNext();
					}
				}
			}

			// No rule applied in a whole pass, so exactly one undirected edge is oriented by
			// choice; the break lets the rules run again, since the new direction may let them
			// orient more edges.
			if (successCount == 0)
			{
				CircularNode<Edge> current = edges.head;
				while (current != null)
				{
					Edge edge = current.value;

					if (edge.direction != EdgeDirection.UNDIRECTED)
					{					
						// Not undirected
						current = current.getNext();
						continue;
					}

					// Choose a direction, honouring A_TO_B_IF_CHOICE constraints
					EdgeDirection choice = EdgeDirection.X_TO_Y;
					// IGNORE by default means that a failed first choice falls back to the
					// opposite direction, which throws if it also breaks the DAG.
					LinkConstraintFailureMode failureMode = LinkConstraintFailureMode.IGNORE;

					// Without a constraint, the default keeps a discrete end as the parent: stored
					// from continuous and to discrete gives Y_TO_X, that is, discrete to
					// continuous.
					if (edge.from.getValueType() == VariableValueType.CONTINUOUS && edge.to.getValueType() == VariableValueType.DISCRETE)
					{
						choice = EdgeDirection.Y_TO_X;
					}

					// Only A_TO_B_IF_CHOICE constraints matter here; the first one naming this
					// pair in either order wins and also sets the failure mode.
					for (LinkConstraint constraint : options.getLinkConstraints())
					{
						if (constraint.getMethod() != LinkConstraintMethod.A_TO_B_IF_CHOICE)
						{
							continue;
						}
						
						if (constraint.getA() == edge.from.getNode() && constraint.getB() == edge.to.getNode())
						{
							choice = EdgeDirection.X_TO_Y;
							failureMode = constraint.getFailureMode();
							break;
						}
						else if (constraint.getA() == edge.to.getNode() && constraint.getB() == edge.from.getNode())
						{
							choice = EdgeDirection.Y_TO_X;
							failureMode = constraint.getFailureMode();
							break;
						}
					}

					// With THROW_EXCEPTION the constrained direction is required, and there is no
					// fallback.
					if (failureMode == LinkConstraintFailureMode.THROW_EXCEPTION)
					{
						tryDirectLink(edge, choice, network, directedLinks, true);
					}
					else
					{
						boolean success = tryDirectLink(edge, choice, network, directedLinks, false);
						if (!success)
						{
							// Try other choice
							tryDirectLink(edge, choice == EdgeDirection.X_TO_Y ? EdgeDirection.Y_TO_X : EdgeDirection.X_TO_Y, network, directedLinks, true);
						}
					}

					options.getDataSummary();
					successCount++;
					break;
				}
			}

		} while (successCount > 0);
	}

	/**
	 * Counts variables whose value type is DISCRETE; it is used to forbid lagged edges from a node
	 * with continuous variables into a node with discrete ones.
	 */
	private static int countDiscrete(List<Variable> variables)
	{
		int count = 0;

		for (int i = 0; i < variables.size(); i++)
		{
			if (variables.get(i).getValueType() == VariableValueType.DISCRETE)
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Counts CONTINUOUS variables, the counterpart of countDiscrete in the lagged edge check.
	 */
	private static int countContinuous(List<Variable> variables)
	{
		int count = 0;

		for (int i = 0; i < variables.size(); i++)
		{
			if (variables.get(i).getValueType() == VariableValueType.CONTINUOUS)
			{
				count++;
			}
		}

		return count;
	}

	/**
	 * Adds an edge for each node pair, and for each lag in range for temporal pairs, that the
	 * independence index still reports as a candidate. It then adds edges required by A_TO_B or
	 * A_TO_B_OR_B_TO_A constraints when they are missing. Every edge goes through addEdge into the
	 * grouper and both endpoint contexts, and the added edges are also returned.
	 */
	private static List<Edge> addCandidateLinks(VariableGrouper variableGrouper, IndependenceIndex independenceIndex, PCStructuralLearningOptions options, int minimumTemporalOrder, int maximumTemporalOrder)
	{
		NodeGroupList nodeGroups = variableGrouper.nodes;

		List<Edge> addedEdges = new ArrayList<Edge>();

		for (int i = 0; i < nodeGroups.size(); i++)
		{
			NodeGroup2 na = nodeGroups.getGroup(i);
			Node aNode = na.getNode();

			int aDiscrete = countDiscrete(aNode.getVariables());

			for (int j = 0; j < nodeGroups.size(); j++)
			{				
				NodeGroup2 nb = nodeGroups.getGroup(j);

				Node bNode = nb.getNode();

				int bContinuous = countContinuous(bNode.getVariables());

				// When both nodes are temporal, i and j run over all ordered pairs, so a lagged
				// edge can go either way and a node can link to its own earlier slice.
				if (aNode.getTemporalType() == TemporalType.TEMPORAL && bNode.getTemporalType() == TemporalType.TEMPORAL)
				{
					for (int lag = minimumTemporalOrder; lag <= maximumTemporalOrder; lag++)
					{
						// At lag 0, self pairs and j < i are skipped, so each same-time pair is
						// tested once; with lag > 0, both (A,B) and (B,A), and also (A,A), are
						// tried.
						if ((lag == 0 && aNode == bNode) || (lag == 0 && j < i))
						{
							continue;
						}

						// A lagged edge points from b into a, so it is skipped when that would
						// give a continuous variable of b a discrete child in a.
						if (lag > 0 && aDiscrete > 0 && bContinuous > 0)
						{	
							continue;
						}
					
						// The test places a at time 0 and b at -lag; for example, lag 2 asks
						// whether b two steps back is still a candidate parent of a now.
						if (independenceIndex.isCandidate(na, 0, nb, -lag))
						{
							if (options.getLinkConstraints().size() > 0)
							{
								// There are likely constraints which have not been enforced
								throw new UnsupportedOperationException("Link constraints not supported with temporal variables");	
							}

							// Lag-0 edges stay undirected for orientLinks, while lagged edges are
							// stored as Y_TO_X, that is, from b (the earlier slice) to a.
							addEdge(variableGrouper, na, nb, lag, lag == 0 ? EdgeDirection.UNDIRECTED : EdgeDirection.Y_TO_X, options, addedEdges);	
						}
					}
				}
				else
				{
					// A pair that is not both temporal is tested once per unordered pair and only
					// in the lag-0 call; a temporal node in such a pair is tested at time 0.
					if (j <= i)
					{
						continue;
					}

					if (minimumTemporalOrder != 0)
					{
						continue;
					}

					boolean candidate = independenceIndex.isCandidate(na, aNode.getTemporalType() == TemporalType.TEMPORAL ? 0 : null, nb, bNode.getTemporalType() == TemporalType.TEMPORAL ? 0 : null);
				
					if (candidate)
					{
						// Check not disallowed explicitly

						boolean disallowed = false;
						
						// A NOT_A_TO_B_OR_B_TO_A constraint naming the pair in either order
						// suppresses the edge even when the index reports a candidate.
						for (LinkConstraint constraint : options.getLinkConstraints())
						{							
							if (constraint.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A)
							{
								if (constraint.getA() == aNode && constraint.getB() == bNode || constraint.getA() == bNode && constraint.getB() == aNode)
								{
									disallowed = true;
									break;
								}
							}
						}

						if (!disallowed)
						{
							addEdge(variableGrouper, na, nb, null, EdgeDirection.UNDIRECTED, options, addedEdges);						
						}
					}
				}
			}
		}

		// Constraint edges are added after the data-driven ones and only when no edge links the
		// pair yet, so this step never gives a pair a second edge.
		for (LinkConstraint constraint : options.getLinkConstraints())
		{
			NodeGroup2 a = variableGrouper.nodes.findByNode(constraint.getA());
			NodeGroup2 b = variableGrouper.nodes.findByNode(constraint.getB());

			if (a.getNode().getTemporalType() == TemporalType.TEMPORAL || b.getNode().getTemporalType() == TemporalType.TEMPORAL)
				throw new UnsupportedOperationException();

			// The lagged call, with minimum order 1, adds no constraint edges, so constraints only
			// shape the lag-0 structure.
			if (minimumTemporalOrder <= 0)
			{
				boolean add = false;
				
				LinkConstraintMethod method = constraint.getMethod();

				if (method == LinkConstraintMethod.A_TO_B || method == LinkConstraintMethod.A_TO_B_OR_B_TO_A)
				{
					add = true;					
				}

				if (add && a.getContext().findEdge(b) == null)
				{					
					addEdge(variableGrouper, a, b, null, EdgeDirection.UNDIRECTED, options, addedEdges);
				}
			}
		}

		return addedEdges;		
	}

	/**
	 * Registers an edge in three places: the grouper's global list and the contexts of both
	 * endpoints, where the orientation rules look for neighbours. A self edge (a == b, which only
	 * arises from lagged temporal pairs) is added to its context once.
	 */
	private static Edge addEdge(VariableGrouper variableGrouper, NodeGroup2 a, NodeGroup2 b, Integer order, EdgeDirection direction, PCStructuralLearningOptions options, List<Edge> addedEdges)
	{
		Edge edge = new Edge(a, b, order);
		
		edge.direction = direction;
		variableGrouper.links.add(edge);
		addedEdges.add(edge);

		a.getContext().add(edge);

		if (a != b)
		{
			b.getContext().add(edge);
		}

		options.getDataSummary();

		return edge;
	}

	
	/**
	 * For each path y - x - w where y and w are not adjacent, points both edges into x unless the
	 * value types forbid it or a separating statement for y and w conditions on x's node. Lagged
	 * edges are ignored. Directions go through directLinks without throwing, so a collider that
	 * would create a cycle is left out and both edges stay as they were.
	 */
	private static void orientVStructures(Variable[] array, IndependenceIndex independenceIndex, NodeGroupList nodeGroups, PCStructuralLearningOptions options, Network network, List<Link> directedLinks)
	{
		// Every node has at least one variable, so two or fewer variables mean at most two nodes,
		// and no y - x - w path can exist.
		if (array.length <= 2)
		{
			return;
		}

		int nodeGroupsCount = nodeGroups.size();
		for (int yi = 0; yi < nodeGroupsCount; yi++)
		{
			NodeGroup2 y = nodeGroups.getGroup(yi);

			for (Edge yx : y.getContext())
			{
				if (yx.order != null && yx.order > 0)
					continue;

				NodeGroup2 x = yx.other(y);

				// True when yx already points from x into y (with from == y, Y_TO_X means to ->
				// from); such an edge cannot become y -> x.
				boolean yToX = (yx.from == y && yx.direction == EdgeDirection.Y_TO_X) || (yx.to == y && yx.direction == EdgeDirection.X_TO_Y);

				if (yToX)
				{
					continue;
				}

				for (Edge xw : x.getContext())
				{
					if (xw.order != null && xw.order > 0)
						continue;

					NodeGroup2 w = xw.other(x);

					// Likewise true when xw already points from x into w, which rules out w -> x.
					boolean wToX = (xw.from == w && xw.direction == EdgeDirection.Y_TO_X) || (xw.to == w && xw.direction == EdgeDirection.X_TO_Y);

					if (wToX)
					{
						continue;
					}

					// If both edges already point into x, nothing remains to orient.
					if (yx.direction != EdgeDirection.UNDIRECTED && xw.direction != EdgeDirection.UNDIRECTED)
					{
						// yx and xw are both directed, can skip

						continue;
					}

					// must be at least 1 undirected

					if (w == y || y.getContext().isLinkedTo(w))
					{
						continue;
					}

					List<LinkConstraint> linkConstraints = options.getLinkConstraints();

					boolean noVStructure = false;

					// A discrete x would get a continuous parent, so the collider is not formed.
					if (x.getValueType() == VariableValueType.DISCRETE && (y.getValueType() == VariableValueType.CONTINUOUS || w.getValueType() == VariableValueType.CONTINUOUS))
					{
						// v-structure disallowed
						noVStructure = true;
					}
					else
					{
						Integer yMinTime = null;
						Integer wMinTime = null;

						if (y.getNode().getTemporalType() == TemporalType.TEMPORAL)
							yMinTime = 0;
						if (w.getNode().getTemporalType() == TemporalType.TEMPORAL)
							wMinTime = 0;
						
						// y and w are not adjacent, so the index should no longer report them as
						// candidates. If it does, only an explicit NOT_A_TO_B_OR_B_TO_A constraint
						// explains the missing edge; otherwise the state is inconsistent and an
						// exception is thrown.
						if (independenceIndex.isCandidate(y, yMinTime, w, wMinTime))
						{
							// y and w are not adjacent, so this is only valid if explicitly disallowed

							boolean disallowed = false;

							for (LinkConstraint constraint : linkConstraints)
							{
								if (constraint.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A)
								{
									if (constraint.getA() == y.getNode() && constraint.getB() == w.getNode() || constraint.getB() == y.getNode() && constraint.getA() == w.getNode())
									{
										disallowed = true;
										break;
									}
								}
							}

							if (!disallowed)
							{
								throw new IllegalStateException();
							}
						}

						// Any independence statement between a variable of y and a variable of w
						// whose conditioning set includes a variable of x's node makes x a
						// non-collider; the labelled break leaves all the loops at the first hit.
						search:
						for (Variable yv : y.getVariables())
						{
							for (Variable wv : w.getVariables())
							{
								List<IndependenceStatement> statements = independenceIndex.getStatements(yv, yMinTime, wv, wMinTime);

								for (int i = 0; i < statements.size(); i++)
								{
									IndependenceStatement s = statements.get(i);

									for (int j = 0; j < s.getConditioning().size(); j++)
									{
										TimedVariable cv = s.getConditioning().get(j);

										if (cv.getVariable().getNode() == x.getNode())
										{
											// v-structure disallowed
											noVStructure = true;
											break search;
										}
									}
								}
							}
						}
					}

					if (!noVStructure)
					{
						List<Edge> links = new ArrayList<Edge>();
						List<EdgeDirection> directions = new ArrayList<EdgeDirection>();

						// Only the still undirected edges of the pair are submitted, each pointing
						// into x; for example, an edge stored from x to y gets Y_TO_X, that is, y
						// -> x.
						if (yx.direction == EdgeDirection.UNDIRECTED)
						{
							links.add(yx);
							directions.add(yx.from == y ? EdgeDirection.X_TO_Y : EdgeDirection.Y_TO_X);
						}

						if (xw.direction == EdgeDirection.UNDIRECTED)
						{
							links.add(xw);
							directions.add(xw.from == w ? EdgeDirection.X_TO_Y : EdgeDirection.Y_TO_X);
						}

						// Both edges are checked together, so either both directions are committed
						// or neither is.
						boolean success = directLinks(links, directions, network, directedLinks, false);

						if (success)
						{
							options.getDataSummary();
						}
					}
				}

			}
		}
	}

	/**
	 * Single-edge form of directLinks, used by all four rules and the fallback choice.
	 */
	private static boolean tryDirectLink(Edge edge, EdgeDirection direction, Network network, List<Link> directedLinks, boolean throwException)
	{
		return directLinks(Collections.singletonList(edge), Collections.singletonList(direction), network, directedLinks, throwException);
	}

	/**
	 * Builds a new list so that directedLinks itself stays unchanged unless the DAG check passes.
	 */
	private static List<Link> concatLinks(List<Link> x, Link[] y)
	{
		List<Link> list = new ArrayList<Link>(x);

		for (int i = 0; i < y.length; i++)
		{
			list.add(y[i]);
		}

		return list;
	}
	
	/**
	 * All or nothing. It requires every direction to be set and every edge to be still undirected,
	 * then checks the candidate links together with the network's links and all directions already
	 * committed. Only after that check passes does it set the directions and append the links to
	 * directedLinks; on failure it throws if asked, otherwise it returns false and changes
	 * nothing.
	 */
	private static boolean directLinks(List<Edge> edges, List<EdgeDirection> directions, Network network, List<Link> directedLinks, boolean throwException)
	{		
		for (EdgeDirection direction : directions)
		{
			if (direction == EdgeDirection.UNDIRECTED)
			{
				throw new IllegalStateException();
			}
		}

		for (Edge edge : edges)
		{
			if (edge.direction != EdgeDirection.UNDIRECTED)
			{
				throw new IllegalStateException();
			}
		}

		Link[] links = new Link[edges.size()];

		for (int i = 0; i < links.length; i++)
		{
			Edge edge = edges.get(i);
			EdgeDirection direction = directions.get(i);
			
			Node from = direction == EdgeDirection.X_TO_Y ? edge.from.getNode() : edge.to.getNode();
			Node to = direction == EdgeDirection.X_TO_Y ? edge.to.getNode() : edge.from.getNode();
			// A null order becomes 0 in the link used for the DAG check.
			links[i] = new Link(from, to, edge.order != null ? edge.order : 0);
		}

		if (Dag.isDag(network, network.getLinks(), concatLinks(directedLinks, links)))
		{
			for (int i = 0; i < edges.size(); i++)
			{
				Edge edge = edges.get(i);
				edge.direction = directions.get(i);
				directedLinks.add(links[i]);
			}
			return true;
		}

		// The single-edge message names both nodes and the edge's order.
		if (throwException)
		{
			if (edges.size() == 1)
			{
				Edge edge = edges.get(0);

				Node from = directions.get(0) == EdgeDirection.X_TO_Y ? edge.from.getNode() : edge.to.getNode();
				Node to = directions.get(0) == EdgeDirection.X_TO_Y ? edge.to.getNode() : edge.from.getNode();

				throw new IllegalStateException(String.format("Failed to add link from [%s] to [%s] at time [%s], because it would not be a Directed Acyclic Graph (DAG).", from, to, edge.order));
			}
			else
			{
				throw new IllegalStateException("Failed to add multiple links, because it would not be a Directed Acyclic Graph (DAG).");
			}
		}

		return false;

	}

	/**
	 * Orients x -> y when x has an undirected neighbour z other than y, z has a neighbour z1 (not
	 * x or y) that is adjacent to x, and z1 -> y is already directed. It returns true only if the
	 * direction was committed; a DAG conflict does not throw but lets the search go on with
	 * further z and z1.
	 */
	private static boolean tryRule4(NodeGroup2 x, NodeGroup2 y, Edge edge, Network network, List<Link> directedLinks)
	{			
		if (edge.order != null && edge.order > 0)
			throw new IllegalStateException();

		// The pattern needs at least three edges at x: to y, to z and to z1.
		if (x.getContext().size() < 3)
		{
			return false;
		}

		for (Edge xz : x.getContext())
		{
			if (xz.order != null && xz.order > 0)
				continue;

			NodeGroup2 z = xz.other(x);

			if (xz.direction != EdgeDirection.UNDIRECTED)
			{
				// xz is not undirected, skip and consider next

				continue;
			}
			else if (z == y)
			{
				continue;
			}
			else
			{
				for (Edge zw1 : z.getContext())
				{
					if (zw1.order != null && zw1.order > 0)
						continue;

					NodeGroup2 z1 = zw1.other(z);

					if (z1 == x)
					{
						continue;
					}
					else if (z1 == y)
					{
						continue;
					}
					else
					{
						if (!x.getContext().isLinkedTo(z1))
						{
							// no edge between x and z1 
							continue;
						}

						Edge z1z2 = z1.getContext().findEdge(y);

						if (z1z2 == null)
						{
							continue;
						}
						else
						{
							// The edge between z1 and y may be stored in either order; both
							// branches require that it points z1 -> y.
							if (z1z2.to == y)
							{
								// must be z1 -> y

								if (z1z2.from != z1)
									throw new IllegalStateException();

								if (z1z2.direction != EdgeDirection.X_TO_Y)
								{
									continue;
								}
							}
							else if (z1z2.to == z1)
							{
								// must be z1 -> y

								if (z1z2.from != y)
									throw new IllegalStateException();

								if (z1z2.direction != EdgeDirection.Y_TO_X)
								{
									continue;
								}
							}
							else
							{
								throw new IllegalStateException();
							}

							// Skipped when it would make continuous x the parent of discrete y;
							// each of the four rules has this guard.
							if (y.getValueType() == VariableValueType.DISCRETE && x.getValueType() == VariableValueType.CONTINUOUS)
							{
								continue;
							}

							boolean oriented = tryDirectLink(edge, edge.from == x ? EdgeDirection.X_TO_Y : EdgeDirection.Y_TO_X, network, directedLinks, false);

							if (oriented)
							{
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Orients x -> y when x has two undirected neighbours z and zp that are not adjacent to each
	 * other and both already point into y. Once a pair qualifies, the edge is directed with
	 * throwing enabled, so a cycle raises an exception rather than leading to another pair.
	 */
	private static boolean tryAvoidSplitTriangle(NodeGroup2 x, NodeGroup2 y, Edge edge, Network network, List<Link> directedLinks)
	{
		if (edge.order != null && edge.order > 0)
			throw new IllegalStateException();

		for (Edge xz : x.getContext())
		{
			if (xz.order != null && xz.order > 0)
				continue;

			// must be undirected
			if (xz.direction != EdgeDirection.UNDIRECTED)
			{
				continue;
			}

			NodeGroup2 z = xz.other(x);

			for (Edge xzp : x.getContext())
			{
				if (xzp.order != null && xzp.order > 0)
					continue;

				NodeGroup2 zp = xzp.other(x);

				// each pair is only considered once
				if (zp == z)
				{
					// The inner loop stops on reaching z, so zp only ranges over the edges before
					// z in the context's iteration order, and each unordered pair is visited once.
					break;
				}

				// must be undirected
				if (xzp.direction != EdgeDirection.UNDIRECTED)
				{
					continue;
				}

				// z and zp must not be adjacent
				if (z.getContext().isLinkedTo(zp))
				{
					continue;
				}

				Edge zy = y.getContext().findEdge(z);

				if (zy == null)
				{
					continue;
				}

				// The z - y edge may be stored either way round; both branches require z -> y, and
				// the zp - y edge below is checked the same way.
				if (zy.from == z)
				{
					if (zy.to != y)
						throw new IllegalStateException();

					if (zy.direction != EdgeDirection.X_TO_Y)
					{
						continue;
					}
				}
				else
				{
					if (zy.to != z || zy.from != y)
						throw new IllegalStateException();

					if (zy.direction != EdgeDirection.Y_TO_X)
					{
						continue;
					}
				}

				Edge zpy = y.getContext().findEdge(zp);

				if (zpy == null)
				{
					continue;
				}

				if (zpy.from == zp)
				{
					if (zpy.to != y)
						throw new IllegalStateException();

					if (zpy.direction != EdgeDirection.X_TO_Y)
					{
						continue;
					}
				}
				else
				{
					if (zpy.to != zp || zpy.from != y)
						throw new IllegalStateException();

					if (zpy.direction != EdgeDirection.Y_TO_X)
					{
						continue;
					}
				}

				if (y.getValueType() == VariableValueType.DISCRETE && x.getValueType() == VariableValueType.CONTINUOUS)
				{
					continue;
				}

				tryDirectLink(edge, edge.from == x ? EdgeDirection.X_TO_Y : EdgeDirection.Y_TO_X, network, directedLinks, true);

				return true;
			}

		}

		return false;

	}

	/**
	 * Orients x -> y when x -> z and z -> y are already directed, since y -> x would close the
	 * cycle x -> z -> y -> x. The first qualifying z decides, and directing with throwing enabled
	 * raises an exception instead of returning false.
	 */
	private static boolean tryAvoidRatRunCycle(NodeGroup2 x, NodeGroup2 y, Edge edge, Network network, List<Link> directedLinks)
	{
		if (edge.order != null && edge.order > 0)
			throw new IllegalStateException();

		for (Edge xz : x.getContext())
		{

			if (xz.order != null && xz.order > 0)
				continue;

			// must be directed, wrt x

			if (xz.direction == EdgeDirection.UNDIRECTED)
			{
				continue;
			}

			NodeGroup2 z = xz.other(x);

			// Undirected edges were skipped above, and the x - y edge being oriented is
			// undirected, so a directed edge from x reaching y would be a second edge for the same
			// pair.
			if (z == y)
				throw new IllegalStateException();

			boolean valid = false;

			// With from == x, X_TO_Y means x -> z; with from == z, Y_TO_X means to -> from, which
			// is again x -> z.
			if (xz.from == x)
			{
				// xz is x -> z and not x <- z
				if (xz.to != z)
					throw new IllegalStateException();

				if (xz.direction == EdgeDirection.X_TO_Y)
				{
					valid = true;
				}
			}
			else
			{
				if (xz.from != z)
					throw new IllegalStateException();

				if (xz.to != x)
					throw new IllegalStateException();

				if (xz.direction == EdgeDirection.Y_TO_X)
				{
					valid = true;
				}
			}

			if (!valid)
			{
				continue;
			}

			Edge zy = z.getContext().findEdge(y);

			if (zy == null)
			{
				continue;
			}

			if (zy.from == z)
			{
				if (zy.to != y)
					throw new IllegalStateException();

				if (zy.direction != EdgeDirection.X_TO_Y)
					continue;
			}
			else
			{
				if (zy.to != z)
					throw new IllegalStateException();

				if (zy.from != y)
					throw new IllegalStateException();

				if (zy.direction != EdgeDirection.Y_TO_X)
					continue;
			}

			if (y.getValueType() == VariableValueType.DISCRETE && x.getValueType() == VariableValueType.CONTINUOUS)
			{
				continue;
			}

			tryDirectLink(edge, edge.from == x ? EdgeDirection.X_TO_Y : EdgeDirection.Y_TO_X, network, directedLinks, true);

			return true;
		}
		return false;
	}

	/**
	 * Orients x -> y when some z -> x is directed and z is not adjacent to y, because y -> x would
	 * then form a new collider at x. It returns the outcome for the first qualifying z and tries
	 * no other z if the DAG check fails.
	 */
	private static boolean tryOrientateNonCollider(NodeGroup2 x, NodeGroup2 y, Edge edge, Network network, List<Link> directedLinks)
	{
		if (edge.order != null && edge.order > 0)
			throw new IllegalStateException();

		for (Edge e : x.getContext())
		{
			if (e.order != null && e.order > 0)
				continue;

			// Must not be the other end of the edge

			NodeGroup2 z = e.other(x);

			if (z == y)
			{
				continue;
			}

			// Already connected - would not orientate as x is not a v-structure

			if (z.getContext().isLinkedTo(y))
			{
				continue;
			}
			
			// Must be directed towards x
			
			boolean valid = false;

			// Either stored order is accepted as long as the edge points z -> x.
			if (e.from == z)
			{
				// directed from z to x
				if (e.to != x)
					throw new IllegalStateException();

				if (e.direction == EdgeDirection.X_TO_Y)
				{
					valid = true;
				}
			}
			else
			{
				if (e.from != x)
					throw new IllegalStateException();

				if (e.to != z)
					throw new IllegalStateException();

				if (e.direction == EdgeDirection.Y_TO_X)
				{
					valid = true;
				}
			}

			if (!valid)
			{
				continue;
			}

			if (y.getValueType() == VariableValueType.DISCRETE && x.getValueType() == VariableValueType.CONTINUOUS)
			{
				continue;
			}

			return tryDirectLink(edge, edge.from == x ? EdgeDirection.X_TO_Y : EdgeDirection.Y_TO_X, network, directedLinks, false);
		}

		return false;
	}
}
