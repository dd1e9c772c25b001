package com.selreto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * An arc or link reversal is an operation to reverse an arc or link in a Bayesian network whilst preserving the joint probability distribution specified by the network.
 * 
 * <h3>Note</h3>
 * 
 * <p>
 * Link reversal is not supported in all situations.  Currently the following link reversal restrictions apply -
 * </p>
 * 
 * <ul>
 * <li>
 * Arc reversal is only supported for contemporal and initial nodes.
 * </li>
 * <li>
 * Arc reversal must not result in a node with continuous variables linking to a child with discrete variables.  
 * </li>
 * <li>
 * Arc reversal is not supported on links attached to a function node.
 * </li>
 * <li>
 * Arc reversal is not supported on noisy nodes.
 * </li>
 * </ul>
 *
 */
public final class ArcReversal
{
	private ArcReversal()
	{
	}
		
	/**	Reverses the link from one node to another.  The original link is removed from the network and a reversed link is added.
	 * <p>
	 * Link reversal is not supported in all situations.  Currently the following link reversal restrictions apply -
	 * </p>
	 * 
 * <ul>
 * <li>
 * Arc reversal is only supported for contemporal and initial nodes.
 * </li>
 * <li>
 * Arc reversal must not result in a node with continuous variables linking to a child with discrete variables.  
 * </li>
 * <li>
 * Arc reversal is not supported on links attached to a function node.
 * </li>
 * <li>
 * Arc reversal is not supported on noisy nodes.
 * </li>
 * </ul>
 * 
	 * @param link The link we would like to reverse.
	 * 
	 * @throws NullPointerException
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws UnsupportedOperationException
	 */
	public static void reverse(Link link) {
		
		if (link == null) {
			throw new NullPointerException("link");
		}
		
		Network network = link.getNetwork();
		if (network==null) {
			throw new IllegalArgumentException("link does not belong to a network");
		}
		
		Node node1 = link.getFrom();
		Node node2 = link.getTo();
		
		if (NetworkUtils.isFunctionNode(node1,true) || NetworkUtils.isFunctionNode(node2,true)) {
			throw new UnsupportedOperationException("Reversal of a link from or to a function node is not supported.");
		}
		
		int count1 = countContinuous(node1);
		int count2 = countContinuous(node2);
		
		if (count2 > 0) {
			if (node1.getVariables().size()>0 && count1 < node1.getVariables().size()) {
				throw new IllegalStateException("Reversing the link would result in a node with continuous variables, linking to a child with discrete variables, which is not supported.");
			}
		}
		
		checkReversible(node1);
		checkReversible(node2);
		
		HashSet<Variable> s = new HashSet<Variable>();

		collectVariables(node1, s);
		collectVariables(node2, s);
		
		HashSet<Node> parents1 = new HashSet<Node>();
		HashSet<Node> parents2 = new HashSet<Node>();
		
		for (Link l : node1.getLinksIn()) {
			checkReversible(l.getFrom());
			parents1.add(l.getFrom());
			collectVariables(l.getFrom(), s);
		}
		for (Link l : node2.getLinksIn()) {
			checkReversible(l.getFrom());
			parents2.add(l.getFrom());
			collectVariables(l.getFrom(), s);
		}
		
		HashSet<Node> newParents1 = new HashSet<Node>();
		HashSet<Node> newParents2 = new HashSet<Node>();
		
		// the new parents of node 1 are node 2 and the parents of node 2 (other than node 1) that are not already parents of node 1
		// the new parents of node 2 are the parents of node 1 that are not already parents of node 2
		
		newParents1.add(node2);
		for (Link l : node1.getLinksIn()) {
			if (!parents2.contains(l.getFrom())) {
				newParents2.add(l.getFrom());
			}
		}
		for (Link l : node2.getLinksIn()) {
			if (l.getFrom() != node1 && !parents1.contains(l.getFrom())) {
				newParents1.add(l.getFrom());
			}
		}
		
		Distribution pd1 = node1.getDistribution();
		Distribution pd2 = node2.getDistribution();
		
		// P(B,A|P1\A,P2\B,K)
		
		Distribution pd = pd1.multiply(pd2);

		// get new links before doing anything so that we can do a cycle check
		
		List<Link> newLinks = new ArrayList<Link>();
		
		for (Node parent : newParents1) {
			Link parentLink;
			if (parent==node2) {
				parentLink = link.copy(parent, node1, link.getTemporalOrder());
			}
			else {
				parentLink = new Link(parent, node1);
			}
			newLinks.add(parentLink);			
		}
		for (Node parent : newParents2) {
			Link parentLink = new Link(parent, node2);
			newLinks.add(parentLink);			
		}
		

		if (!Dag.isDag(network, Collections.singletonList(link), newLinks)) {
			throw new IllegalStateException("Reversing the link would create a network that is not a directed acyclic graph (DAG).");
		}
		
		// now safe to do reversal
		
		// remove old link
		network.getLinks().remove(link);
		
		// add new links
		for (Link l : newLinks) {
			network.getLinks().add(l);
		}

		// marginalize pd to P(B|P1\A,P2\B,K)
		
		Distribution newd2 = node2.newDistribution();
		
	    newd2.marginalize(pd);
	    node2.setDistribution(newd2);
	    
	    // now calc P(A|P1,P2,K) = P(A,B|P1\A,P2\B,K) / P(B|P1\A,P2\B,K)
	    
	    Distribution newd1 = pd.divide(newd2);

	    // normalize before assigning the distribution
	    newd1.getTable().normalize(true);		
	    
	    node1.setDistribution(newd1);

	}
	
	
	private static void checkReversible(Node node) {
		if (node.getDistributionOptions().getNoisyType()!=NoisyType.NONE) {
			throw new UnsupportedOperationException("Arc reversal with noisy nodes is not supported.");
		}
		for (Map.Entry keyValuePair : node.getDistributions().entrySet())	{
			if (keyValuePair.getValue() == null) {
				throw new IllegalStateException("Link reversal is only supported when the nodes involved in the reversal process have distributions specified.");
			}
		}
	}

	private static int countContinuous(Node node) {
		int ret = 0;
		for (Variable variable : node.getVariables()) {
			if (variable.getValueType() == VariableValueType.CONTINUOUS) {
				ret++;
			}
		}
		return ret;
	}
	
	private static void collectVariables(Node node, HashSet<Variable> s) {
		TemporalType tt = node.getTemporalType();
		if (tt != TemporalType.CONTEMPORAL && tt != TemporalType.INITIAL) {
			throw new UnsupportedOperationException("Arc reversal only supported for contemporal and initial nodes");
		}
		for (Variable v : node.getVariables()) {
			s.add(v);
		}		
	}

}
