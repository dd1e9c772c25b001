package com.selreto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Directed acyclic graph (DAG) utility.
 *
 */
public final class Dag
{
	private Dag()
	{
	}

	/**
	 * A directed graph, also called a digraph, is a graph,
	 * or a set of nodes connected by edges, where the edges have
	 * a direction associated with them.
	 * Formally, a directed graph is an ordered pair G=(V,E) where 
	 * <ul>
	 * <li>
	 * V is a set whose elements are called vertices, nodes, or points;
	 * </li>
	 * <li>
	 * E is a set of ordered pairs of vertices, called directed edges, arcs or arrows.
	 * </li>
	 * </ul>
	 * <p>
	 * A directed acyclic graph is a directed graph with no directed cycles. 
	 * It is formed by a collection of vertices and directed edges, each
	 * edge connecting one vertex to another, such that 
	 * there is no way to start at some vertex v and follow a sequence of edges that
	 * eventually loops back to v again.
	 * </p>
	 * <p>
	 * This method returns true if the network is a directed acyclic graph.
	 * </p>
	 * 	
	 *  @param network The network to test.
	 *  
     *  @return Returns true if the network is a directed acyclic graph.
	 *  
	 *  @throws NullPointerException
	 */
	public static boolean isDag(Network network)
	{
		return isDag(network, null, null);
	}

    /**
     * A directed graph, also called a digraph, is a graph,
     * or a set of nodes connected by edges, where the edges have
     * a direction associated with them.
     * Formally, a directed graph is an ordered pair G=(V,E) where 
     * <ul>
     * <li>
     * V is a set whose elements are called vertices, nodes, or points;
     * </li>
     * <li>
     * E is a set of ordered pairs of vertices, called directed edges, arcs or arrows.
     * </li>
     * </ul>
     * <p>
     * A directed acyclic graph is a directed graph with no directed cycles. 
     * It is formed by a collection of vertices and directed edges, each
     * edge connecting one vertex to another, such that 
     * there is no way to start at some vertex v and follow a sequence of edges that
     * eventually loops back to v again.
     * </p>
     * <p>
     * This method returns true if the network is a directed acyclic graph.
     * </p>
     * <p>
     * The <code>ignoredLinks</code> and <code>extraLinks</code> parameters allow links of the network
     * to be treated as absent, and links not yet in the network to be treated as present, when calculating the result.
     * Only links with a temporal order of zero are considered.
     * </p>
     *  
     *  @param network The network to test.
     *  @param ignoredLinks Links of the network to ignore, or null. Each must belong to <code>network</code>.
     *  @param extraLinks Links to consider in addition, or null. Each must not belong to a network, but its nodes must belong to <code>network</code>.
     *  
     *  @return Returns true if the network is a directed acyclic graph.
     *  
     *  @throws NullPointerException
     *  @throws IllegalArgumentException
     *  
	 */
	public static boolean isDag(Network network, Iterable<Link> ignoredLinks, Iterable<Link> extraLinks)
	{
		// Kahn's topological sort

		HashSet<Link> ignored = (ignoredLinks==null) ? null : new HashSet<Link>();
		
		if (ignoredLinks!=null) {
			for (Link link : ignoredLinks) {
				ignored.add(link);
				if (link.getNetwork()!=network) {
					throw new IllegalArgumentException("Ignored link does not belong to network");	
				}
			}
		}

		Map<Node, List<Link>> extraLinkIn = null;
		Map<Node, List<Link>> extraLinkOut = null;
		
		if (extraLinks!=null) {
			
			extraLinkIn = new HashMap<Node, List<Link>>();
			extraLinkOut = new HashMap<Node, List<Link>>();
			
			for (Link link : extraLinks) {
				if (link.getNetwork()!=null) {
					throw new IllegalArgumentException("Extra links cannot belong to a network");
				}
				if (link.getFrom().getNetwork()!=network) {
					throw new IllegalArgumentException("Extra link from node does not belong to network");
				}
				if (link.getTo().getNetwork()!=network) {
					throw new IllegalArgumentException("Extra link to node does not belong to network");
				}
				
				// check we are not repeating a link that would already be there
				
				for (Link existing : link.getTo().getLinksIn()) {
					if (ignored==null || !ignored.contains(existing)) {
						if (existing.getFrom()==link.getFrom() && existing.getTemporalOrder()==link.getTemporalOrder()) {
							throw new IllegalArgumentException("Extra link would create a duplicate link");
						}
					}
				}
				
				{
					List<Link> links = extraLinkOut.get(link.getFrom());
					if (links==null) {
			            links = new ArrayList<Link>();
			            extraLinkOut.put(link.getFrom(), links);
			        }
			        links.add(link);
				}
				{
					List<Link> links = extraLinkIn.get(link.getTo());
					if (links==null) {
			            links = new ArrayList<Link>();
			            extraLinkIn.put(link.getTo(), links);
			        }
			        links.add(link);
				}
			}
		}
		
		NetworkNodeCollection nodes = network.getNodes();
		
		int N = nodes.size();
		if (N==0) {
			return true;
		}
		
		// array to keep track of how many links in each node
		
		int[] incount = new int[N];
		
		Queue<Node> q = new LinkedList<Node>();
		
		for (int i=0;i<N;i++) {
			Node node = nodes.get(i);
			int count = 0;	
			NodeLinkCollection links = node.getLinksIn();
			int K = links.size();
			for (int j=0;j<K;j++) {
				Link l = links.get(j);
				if (ignored==null || !ignored.contains(l)) {
					if (l.getTemporalOrder()==0) {
						count++;
					}
				}
			}
			if (extraLinkIn!=null) {
				List<Link> extra = extraLinkIn.get(node);
				if (extra!=null) {
					for (Link l : extra) {
						if (l.getTo()!=node) throw new IllegalStateException();
						if (l.getTemporalOrder()==0) {
							count++;
						}						
					}
				}
			}
			incount[i]=count;
			
			// get nodes with zero incount to add to q
			if (count==0) {
				q.add(node);
			}
		}
		
		boolean[] removed = new boolean[N];
		
		int countRemoved=0;
		
		// remove nodes without remaining incoming links, decrementing the counts of their children
		while (q.size()>0) {
			
			Node node = q.remove();
			
			int id1 = node.getIndex();
			
			if (removed[id1]) {
				return false;
			}
			
			removed[id1] = true;
			
			countRemoved++;
			
			NodeLinkCollection links = node.getLinksOut();
			int K = links.size();
			
			for (int j=0;j<K;j++) {
				Link l = links.get(j);
				if (ignored==null || !ignored.contains(l)) {
					if (l.getTemporalOrder()==0) {
						Node child = l.getTo();
						int ic = child.getIndex();
						if (incount[ic]==1) {
							q.add(child);	
						}
						incount[ic]--;
					}
				}
			}
			
			if (extraLinkOut!=null) {
				List<Link> extra = extraLinkOut.get(node);
				if (extra!=null) {
					for (Link l : extra) {
						if (l.getFrom()!=node) throw new IllegalStateException();
						if (l.getTemporalOrder()==0) {
							Node child = l.getTo();
							int ic = child.getIndex();
							if (incount[ic]==1) {
								q.add(child);	
							}
							incount[ic]--;
						}						
					}
				}
			}

		}
		
		return countRemoved==N;		
	}

}
