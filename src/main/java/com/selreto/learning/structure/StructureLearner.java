/*
 * Learns a tree of links among single-variable, contemporal, non-noisy, unlinked nodes of one
 * network, and hands each link to a callback. learnLinks checks its inputs. computeDependencies
 * then fills a lower-triangular node-by-node matrix from batched mutual-information tests on every
 * pair of non-constant variables. TimedVariable.spanningTreeEdges turns that matrix into edges,
 * which become symmetric adjacency sets. Those sets are walked breadth first from a root to give
 * each edge a direction. Instances separately hold two positive shape values for cdf and survival,
 * which share no state with the static learning path.
 */
package com.selreto.learning.structure;

import com.selreto.Cancellation;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NoisyType;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class StructureLearner {

	/**
	 * Throws before reading any data unless nodes is non-empty, links is empty and target is
	 * absent from nodes. Links reach callback in breadth-first order from root, or from
	 * nodes.get(0) when root is null; a root with no selected edge yields no links.
	 */
	public static void learnLinks(EvidenceReaderCommand readerCommand,List<Node> nodes,Node root,Node target,List<LinkConstraint> links,Cancellation cancellation,long batchRowSize,Double batchGBSize,ResultCallback<Link> callback) {

	    if( readerCommand==null ) {
	        throw new NullPointerException( "readerCommand" );
	    }

	    if( nodes==null ) {
	        throw new NullPointerException("nodes");
	    }

	    if( nodes.size( ) ==0 ) {
	        throw new IllegalArgumentException( "Zero nodes were detected" );
	    }

	    if( links.size()>0 ) {
	        throw new UnsupportedOperationException( "This algorithm does not currently support link constraints" );
	    }

	    if( target!=null && nodes.contains( target) ) {
	        throw new IllegalArgumentException( "nodes cannot contain target" );
	    }

	    // validateNodes runs before nodes.get(0).getNetwork(), so the network taken from the first
	    // node is known to be non-null and shared by every node.
	    validateNodes( nodes,target );

	    Network network = nodes.get(0).getNetwork( );

	    Set<Node> nodesHash = new HashSet<Node>(nodes);
	    for( LinkConstraint link : links ) {
	        if( link.getA().getNetwork()!=network || link.getB().getNetwork()!=network ) {
	            throw new IllegalArgumentException( "One or more link constraints reference nodes from a different network." );
	        }

	        if( nodesHash.contains(link.getA()) == false || nodesHash.contains(link.getB()) == false ) {
	            throw new IllegalArgumentException( "One or more link constraints reference nodes that are not included in learning." );
	        }
	    }

        // Discrete variables with a single state are dropped, so variables can be shorter than
        // nodes and its indices need not match node indices.
        Variable[] variables = collectVariables( nodes );

        List<Variable> continuous = new ArrayList<>( );
        for( Variable v : variables ) {
            if( v.getValueType() == VariableValueType.DISCRETE ) {
                // discrete variables are not collected
            } else if( v.getValueType( ) == VariableValueType.CONTINUOUS ) {
                continuous.add( v );
            } else {
                throw new NullPointerException();
            }
        }
        Double[][] matrix = computeDependencies( readerCommand,nodes,variables,target,cancellation,batchRowSize,batchGBSize,network,true );

        final List<WeightedEdge> pairs = new ArrayList<>( );
        // The edges come back with U and V as positions in nodes, which the adjacency loop below
        // relies on.
        TimedVariable.spanningTreeEdges( matrix.length,1,new MatrixCombiner( matrix ),new ResultCallback<WeightedEdge>() {
            @Override
            public void accept(WeightedEdge result) {
                pairs.add(result);
            }
        });

        // build the adjacency sets of the selected pairs
        Map<Node, Set<Node>> adjacent = new HashMap<Node, Set<Node>>( );
        Set<Node> set1 = null,set2 = null;
        for( WeightedEdge pair : pairs ) {
            Node x = nodes.get( pair.getU( ) );
            Node y = nodes.get( pair.getV( ) );
            // Each edge is stored both ways; e.g. edges (0,1) and (1,2) give 0:{1}, 1:{0,2},
            // 2:{1}.
            if( ( set1 = adjacent.get( nodes.get(pair.getU())) )== null ) {
                set1 = new HashSet<Node>( );
                adjacent.put( x,set1 );
            }
            if( ( set2 = adjacent.get( nodes.get(pair.getV())) )== null ) {
                set2 = new HashSet<Node>( );
                adjacent.put( y,set2 );
            }

            set1.add(y);
            set2.add(x);
        }

        // orient the links outwards from root, level by level
        List<Node> next;
        List<Node> list = new ArrayList<Node>( );
        if( root==null ) {
            root = nodes.get(0);
        }
        list.add( root );
        Node v2; // next
        while( list.size()>0 ) {
            next = new ArrayList<Node>( );
            for( Node v1 : list ) {
                if( ( set1 = adjacent.get( v1 ) )!=null ) {
                    // Storing null marks v1 as expanded, so a later adjacent.get(v1) returns null
                    // and v1 is never walked twice.
                    adjacent.put( v1,null );
                    for( Object v1set : set1 ) {
                        v2 = (Node) v1set;

                        boolean c1 = isContinuous( v1 );
                        boolean c2 = isContinuous( v2 );

                        // The network refuses a continuous parent of a discrete child, so this one
                        // mix is emitted child-first. In every other mix, v1, the node nearer
                        // root, becomes the parent.
                        if( c1 && !c2 ) {
                            // flip direction
                            callback.accept( new Link( v2,v1 ) );
                        } else {
                            callback.accept( new Link( v1,v2 ) );
                        }
                        // Dropping v1 from its neighbour's set stops v2 from sending the same edge
                        // back next level; in the example, expanding 0 leaves 1 with {2}.
                        adjacent.get( v2 ).remove( v1 );
                        next.add( v2 );
                    }
                }
            }
            list = next;
        }
    }

	/**
	 * matrix[i] has length i + 1 and its cells stay null until DependencyCallback writes them.
	 * Every unordered pair of variables is queued through IndexPairCallback into testBatch, and
	 * only after the final flush has run the remaining queued tests is the matrix complete.
	 */
	private static Double[][] computeDependencies(EvidenceReaderCommand readerCommand,List<Node> nodes,Variable[] variables,Node target,Cancellation cancellation,long batchRowSize,Double batchGBSize,Network network,boolean abs) {

        NetworkLearningContext networkContext = new NetworkLearningContext( network );
        IndependenceOptions options = new IndependenceOptions( );
        LearningContext context=new LearningContext( );
        options.setMutualInformation( true );

        Double[][] matrix = new Double[nodes.size( ) ][ ];

        // Maps each variable to its node's position, so test results land in node cells rather
        // than variable cells.
        Map<Variable,Integer> lookup = new HashMap<>( );

        for( int i=0;i<nodes.size( );i++ ) {
            for( Variable v : nodes.get( i ).getVariables( ) ) {
               lookup.put( v,i );
            }
            matrix[i]=new Double[i+1];
        }

        DependencyCallback dependencyCallback = new DependencyCallback(networkContext, readerCommand, options, context,cancellation,lookup,matrix,true );

        int count = variables.length;
        TestBatch testBatch = new TestBatch( );

        IndexPairCallback indexPairCallback = new IndexPairCallback(cancellation,variables,target,testBatch,dependencyCallback,batchRowSize,batchGBSize);

        Combinations.forEachCombination( count,2,indexPairCallback );

        testBatch.flush( dependencyCallback,true,batchRowSize,batchGBSize );

        return matrix;

	}

    /**
     * Returns true when every variable is continuous and false when none is; a mix throws. Nodes
     * that pass validateNodes hold exactly one variable, so learnLinks never meets the mixed case.
     */
    private static boolean isContinuous(Node n) {
        int continuous = 0;
        for( Variable v : n.getVariables() ) {
            if( v.getValueType()== VariableValueType.CONTINUOUS) {
                continuous++;
            }
        }

        if( continuous==n.getVariables().size() ) {
            return true;
        }
        if( continuous==0 ) {
            return false;
        }

        throw new UnsupportedOperationException( );
    }

	/**
	 * Every node must be non-null and appear once. It must hold exactly one variable, be
	 * contemporal and non-noisy, have no links, and share one non-null network. Discrete variables
	 * are counted so that a continuous target is refused when any discrete node is present.
	 */
	private static void validateNodes(List<Node> nodes, Node target) {
		Network network = null;
		Set<Node> hash = new HashSet<>( );
		int discreteNodes = 0;
		// checks on source nodes
		Node node;
		for( int index=0;index<nodes.size();index++ ) {
			node = nodes.get(index);
			if( node==null ) {
				throw new IllegalArgumentException( "Nodes contains one or more null entries." );
			}
			if( node.getVariables().size( ) ==0 ) {
				throw new IllegalStateException( String.format( "Node [%s] has zero variables.",node.getName( ) ) );
			}
			if( node.getVariables().size( )>1 ) {
				throw new UnsupportedOperationException( "This algorithm doe not currently support multi-variable nodes" );
			}
			if( node.getTemporalType() != TemporalType.CONTEMPORAL ) {
				throw new UnsupportedOperationException( "This algorithm does not currently support temporal nodes" );
			}

			if( node.getDistributionOptions().getNoisyType( )!=NoisyType.NONE ) {
				throw new UnsupportedOperationException( "This algorithm does not support with noisy nodes." );
			}

			for( Variable v : node.getVariables( ) ) {
				if( v.getValueType()==VariableValueType.CONTINUOUS ) {
					// ok
				} else if( v.getValueType()==VariableValueType.DISCRETE ) {
					discreteNodes++;
				} else {
					throw new IllegalStateException();
				}
			}

			if( node.getLinks().size( )>0 ) {
				throw new UnsupportedOperationException( "Nodes passed to the learning algorithm must have zero links.  To enforce links, use link constraints." );
			}

			// hash.add returns false on the second occurrence of the same node.
			if( hash.add(node)==false ) {
				String message = String.format( "Duplicate node [%s] detected.",node.getName( ) );
				throw new IllegalArgumentException( "nodes: " + message );
			}
			if( node.getNetwork()==null ) {
				throw new IllegalArgumentException( "Node does not belong to a network." );
			}
			if( network==null ) {
				network=node.getNetwork( );
			} else {
				if( node.getNetwork( )!=network ) {
					throw new IllegalArgumentException( "All nodes must belong to the same network." );
				}
			}

		}

		// checks on the target node if present
		if( target!=null ) {
			for( Variable v : target.getVariables( ) ) {
				if( v.getValueType()==VariableValueType.CONTINUOUS ) {
					if( discreteNodes > 0 ) {
						throw new UnsupportedOperationException( "This algorithm does not support a continuous target with discrete nodes present." );
					}
				} else if( v.getValueType()==VariableValueType.DISCRETE ) {
					discreteNodes++;
				} else {
					throw new IllegalStateException();
				}
			}
		}
	}

	/**
	 * Keeps node order, then variable order within each node. A one-state discrete variable is
	 * constant and has zero mutual information with anything, so it is left out.
	 */
	private static Variable[] collectVariables(List<Node> nodes) {
        List<Variable> list=new ArrayList<Variable>( );
        boolean constant;
        for (Node n : nodes) {
            for (Variable v : n.getVariables( )) {
                constant = ( v.getValueType() == VariableValueType.DISCRETE && v.getStates().size( ) == 1 );
                // we don't include constant
                if (constant == false) {
                    list.add(v);
                }
            }
        }
        return list.toArray(new Variable[list.size( ) ]);
    }


    /**
     * Set once by the constructor; normalizer caches ErrorFunction.beta(alpha, beta) so cdf need
     * not recompute it.
     */
    private double alpha,beta,normalizer;;

    /**
     * Clamps x <= 0 to 0 and x >= 1 to 1, so betaInc is called only for 0 < x < 1; e.g. cdf(-2) is
     * 0.0 and cdf(1) is 1.0.
     */
    public double cdf(double x) {
        if( x <= 0 ) { return 0.0; }

        if( x >= 1 ) { return 1.0; }

        return ErrorFunction.betaInc(alpha,beta,x)/normalizer;
    }

    /**
     * survival(0) is 1.0 and survival(1) is 0.0, following cdf's clamps.
     */
    public double survival(double x) { return 1.0-cdf(x); }

    /**
     * A zero or negative shape value throws before any field is set.
     */
    public StructureLearner(double alpha,double beta) {

        if( alpha <= 0.0 ) { throw new IllegalArgumentException(); }

        if( beta <= 0.0 ) { throw new IllegalArgumentException(); }

        this.alpha = alpha;
        this.beta = beta;
        this.normalizer = ErrorFunction.beta(alpha,beta);
    }

}
