/*
 * Runs a walk in the manner of the Bayes-ball algorithm over a network's links to find which
 * nodes, possibly at given time slices, a set of start nodes can influence given evidence, and
 * then answers separation queries from the marks it left. query pushes each start node onto three
 * parallel stacks (node, time, direction) and pops them depth first. Each popped node is handled
 * by the evidence rules and may enqueue its parents through enqueueParents and its children
 * through enqueueChildren. Untimed nodes are marked in boolean arrays indexed by node index, and
 * timed ones in hash sets keyed by index + time * nodeCount. isSeparated reads the blocked marks,
 * so it must follow query, and markTerminal reports each newly reached node once to an optional
 * callback.
 */
package com.selreto.analysis;

import com.selreto.Link;
import com.selreto.Node;
import com.selreto.NodeLinkCollection;
import com.selreto.NodeVariableCollection;
import com.selreto.PropagationMethod;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.HashSet;

final class DSeparationSearch {
    
    /**
     * Number of nodes in the network; it sizes the untimed mark arrays and is the stride for timed
     * keys, so a key is index + time * nodeCount.
     */
    private int nodeCount;
    /**
     * True after the first query, telling the next query that marks from the previous walk must be
     * cleared.
     */
    private boolean hasState;
    
    /**
     * Untimed marks per node index: visited is set on every pop, and each of the other four arrays
     * is set only at an index already marked visited in the same step.
     */
    private boolean[] visited;
    /**
     * reached means the node's parents have been enqueued, and blocked means its children have
     * been enqueued; isSeparated reports a node as separated exactly when blocked is false.
     */
    private boolean[] reached;
    private boolean[] blocked;
    /**
     * reachedTerminal is set when a node is reached from a child or meets hard evidence from a
     * parent; terminalVisited guards the callback so each key fires at most once per query.
     */
    private boolean[] reachedTerminal;
    private boolean[] terminalVisited;
    
    /**
     * Timed counterparts of the arrays above, keyed by index + time * nodeCount; they are created
     * on the first query with a non-null queryTime and cleared on later ones.
     */
    private HashSet<Integer> visitedSet;
    private HashSet<Integer> reachedSet;
    private HashSet<Integer> blockedSet;
    private HashSet<Integer> reachedTerminalSet;
    private HashSet<Integer> terminalSet;

    private NodeList nodeBuffer = new NodeList(4);
    private IntegerList timeBuffer = new IntegerList(4);
    /**
     * Three parallel stacks kept in step: each push adds a node, its time (null for untimed) and
     * its direction, where true means the node was reached from a child.
     */
    private NodeList nodeStack = new NodeList(12);
    private IntegerList timeStack = new IntegerList(12);
    private BooleanList directionStack = new BooleanList(12);
    
    /**
     * Recorded on each query and checked by isSeparated before it reads any marks.
     */
    private boolean dSeparationEnabled;
    
    /**
     * Sizes only the untimed mark arrays; timed marks live in sets because the number of time
     * slices is not known here.
     */
    public DSeparationSearch(int nodeCount){
        this.nodeCount = nodeCount;

        visited = new boolean[nodeCount];
        reached = new boolean[nodeCount];
        blocked = new boolean[nodeCount];
        reachedTerminal = new boolean[nodeCount];
        terminalVisited = new boolean[nodeCount];
        
    }
    
    /**
     * Walks from each of the first nodeCount entries of nodes, using times[i] as the slice or
     * untimed when times is null, and leaves marks for isSeparated. queryTime bounds the slices
     * children may be pushed to, and terminalTime is the slice linked to terminal nodes. The
     * callback receives nodes reported by markTerminal, and MAX propagation also sends downward
     * visits to parents. The nodeCount parameter counts start nodes, while this.nodeCount is the
     * network size.
     */
    public final void query(
            Node[] nodes,
            Integer[] times,
            int nodeCount,
            Integer queryTime,
            Evidence evidence,
            boolean enableNodeCallback,
            TernaryCallback<Node,Integer,Boolean> nodeCallback,
            boolean isDSeparationEnabled,
            Integer terminalTime,
            PropagationMethod terminalPropagationMethod
    ) {
        
        this.dSeparationEnabled = isDSeparationEnabled;
        
        // Timed sets are needed only when a query time is given.
        if(queryTime != null) {
            if(terminalSet == null) {
                terminalSet = new HashSet<Integer>();
                blockedSet = new HashSet<Integer>();
                
                reachedSet = new HashSet<Integer>();
                visitedSet = new HashSet<Integer>();
                reachedTerminalSet = new HashSet<Integer>();
                
            } else {
                terminalSet.clear();
                blockedSet.clear();
                reachedSet.clear();
                visitedSet.clear();
                reachedTerminalSet.clear();
            }            
        }
        
        // Clearing only visited entries suffices because no other array is ever set at an index
        // not also marked visited, which avoids touching indices the last walk never reached.
        if(hasState) {
            
            for(int index=0; index<this.nodeCount; index++) {
                if(this.visited[index]) {
                    this.visited[index] = false;
                    this.reached[index] = false;
                    this.blocked[index] = false;
                    this.reachedTerminal[index] = false;
                    this.terminalVisited[index] = false;
                }
            }
            
        }
        
        // With no evidence every node keeps EvidenceType.NONE and no lookups are made.
        int evidenceCount = (evidence == null ? 0 : evidence.size());

        hasState = true;
        
        nodeBuffer.size = 0;
        
        nodeStack.size = 0;
        directionStack.size = 0;
        timeStack.size = 0;
        
        // Marks persist across start nodes within one query, so a node already expanded from an
        // earlier start node is not expanded again.
        for(int i=0; i<nodeCount; i++) {
            Node node = nodes[i];
            
            Integer time = (times == null ? null : times[i]);
            
            // The stacks are empty here because the previous walk ran until empty; each start node
            // is pushed as if arriving from a child.
            nodeStack.size = 1;
            directionStack.size = 1;
            timeStack.size = 1;
            
            this.nodeStack.items[0] = node;
            this.directionStack.items[0] = true;
            this.timeStack.items[0] = time;
            
            while (this.nodeStack.size > 0) {
                Node current = this.nodeStack.items[--this.nodeStack.size];
                this.nodeStack.items[this.nodeStack.size] = null; // reduce amount that is kept alive
                Integer currentTime = this.timeStack.items[--this.timeStack.size];
                
                // Example: node index 3 at time 2 in a 10-node network gives key 23; untimed, it
                // gives 3.
                int currentIndex = (currentTime == null ? current.getIndex() : current.getIndex() + currentTime * this.nodeCount );
                
                EvidenceType evidenceType = EvidenceType.NONE;
                InterventionType interventionType = InterventionType.NONE;
                if(evidenceCount != 0) {
                    // Only single-variable nodes return an intervention type; multi-variable nodes
                    // keep InterventionType.NONE.
                    if(current.getVariables().size() == 1) {
                        EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(current.getVariables().get(0), currentTime);
                        evidenceType = evidenceTypes.getEvidenceType();
                        interventionType = evidenceTypes.getInterventionType();
                        
                    } else {
                        // Interventions (do operator) not allowed on multi-variable nodes.
                        evidenceType = evidenceTypeOf(evidence, currentTime, current.getVariables());
                    }
                }
                
                // The direction is popped with the node and time, so the three stacks stay
                // aligned.
                boolean fromChild = this.directionStack.items[--this.directionStack.size];
                
                // Visited is marked on every pop, even for hard-evidence nodes that go no further,
                // so the reset loop above reaches every touched index.
                if(currentTime == null) {                    
                    this.visited[currentIndex] = true;
                } else {
                    this.visitedSet.add(currentIndex);
                }

                // A node reached from a child without hard evidence passes the walk to its parents
                // once, guarded by reached, and to its children once, guarded by blocked; hard
                // evidence stops it here.
                if (fromChild) // Up
                {
                    if (evidenceType == EvidenceType.HARD) {
                        // d-separation won't be a consideration
                        continue;

                    } else {

                        boolean v;
                        if(currentTime == null) {                            
                            v = this.reached[currentIndex];
                        } else {
                            v = this.reachedSet.contains(currentIndex);
                        }
                        // On first arrival from a child the node is reported and passes to its
                        // parents; the reached mark stops this from happening twice.
                        if (!v)
                        {
                            if(currentTime == null) {
                                reached[currentIndex] = true;
                                this.reachedTerminal[currentIndex] = true;
                            } else {
                                this.reachedSet.add(currentIndex);
                                this.reachedTerminalSet.add(currentIndex);
                            }

                            markTerminal(terminalTime, enableNodeCallback ? nodeCallback : null, current, currentTime, currentIndex, true);

                            enqueueParents(terminalTime, current, currentTime, interventionType);
                        }
                        
                        if(currentTime == null) {
                            v = this.blocked[currentIndex];
                        } else {
                            v = this.blockedSet.contains(currentIndex);
                        }

                        // Independently of the parent step, the node passes to its children once,
                        // guarded by blocked.
                        if (!v)
                        {
                            if(currentTime == null) {
                                this.blocked[currentIndex] = true;
                            } else {
                                this.blockedSet.add(currentIndex);
                            }

                            enqueueChildren(queryTime, terminalTime, current, currentTime, evidenceType, evidence);
                        }                                
                    }

                } else // Down
                {
                    // Hard evidence reached from a parent bounces back up: the node is reported
                    // and its parents are enqueued once, but its children are not.
                    if (evidenceType == EvidenceType.HARD) {

                        if(currentTime == null) {
                            this.reachedTerminal[currentIndex] = true;
                        } else {
                            this.reachedTerminalSet.add(currentIndex);
                        }

                        markTerminal(terminalTime, enableNodeCallback ? nodeCallback : null, current, currentTime, currentIndex, true);

                        // Consider this node causing blocking and enqueue any parents
                        boolean v;
                        if(currentTime == null) {                            
                            v = this.reached[currentIndex];
                        } else {
                            v = this.reachedSet.contains(currentIndex);
                        }
                        if (!v)
                        {
                            if(currentTime == null) {
                                this.reached[currentIndex] = true;
                            } else {
                                this.reachedSet.add(currentIndex);
                            }

                            enqueueParents(terminalTime, current, currentTime, interventionType);
                        }
                        
                        continue;
                        
                    } else {
                        // Without hard evidence, a node entered from a parent passes on to its
                        // children once.
                        boolean v;
                        if(currentTime == null) {                            
                            v = this.blocked[currentIndex];
                        } else {
                            v = this.blockedSet.contains(currentIndex);
                        }
                        if (!v)
                        {
                            if(currentTime == null) {
                                this.blocked[currentIndex] = true;
                            } else {
                                this.blockedSet.add(currentIndex);
                            }

                            // With MAX propagation the node is also reported and sends the walk to
                            // its parents; otherwise a downward visit reaches parents only through
                            // the soft-evidence push in enqueueChildren.
                            if (terminalPropagationMethod == PropagationMethod.MAX)
                            {
                                markTerminal(terminalTime, enableNodeCallback ? nodeCallback : null, current, currentTime, currentIndex, true);
                                
                                enqueueParents(terminalTime, current, currentTime, interventionType);
                            }

                            enqueueChildren(queryTime, terminalTime, current, currentTime, evidenceType, evidence);
                        }
                    }
                }
                            
            }
        }

    }
    
    /**
     * Reports whether the node, at time if one is given, never had its children enqueued during
     * the last query. It requires that query to have enabled d-separation, and a negative time is
     * rejected.
     */
    public final boolean isSeparated(
            int index,
            Integer time, 
            boolean ignoreExcedence) {
        
        if(!this.dSeparationEnabled) {
            throw new IllegalStateException("This method can only be called if query has been called with isDSeparationEnabled = true");
        }
        
        // Timed lookups use the same key as query; for example, index 3 at time 2 with 10 nodes
        // reads key 23.
        if(time != null) {
            if(time < 0) {
                throw new IllegalStateException();
            }
            int nodeIndex = index+(time*this.nodeCount);
            if(!this.blockedSet.contains(nodeIndex)) {
                return true;
            }
            return false;
        } else {
            if(!this.blocked[index]) {
                return true;
            }
            
            return false;
            
        }
    }

    /**
     * Calls the callback once per key per query, using terminalVisited or terminalSet to remember
     * which keys fired; with a null callback nothing is recorded. Every caller passes reached as
     * true.
     */
    private void markTerminal(
        Integer terminalTime,
        TernaryCallback<Node, Integer, Boolean> nodeCallback,
        Node node,
        Integer time,
        int index,
        boolean reached
    ) {

        if (nodeCallback != null) {

            boolean b;

            if (time == null) {
                b = this.terminalVisited[index];

            } else {
                b = terminalSet.contains(index);
            }

            if (!b) {
                // A terminal node can be reported only when a terminal time was supplied.
                if(node.getTemporalType() == TemporalType.TERMINAL) {
                    if(terminalTime == null) {
                        throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
                    }
                }

                if (time == null) {
                    this.terminalVisited[index] = true;
                } else {
                    this.terminalSet.add(index);
                }
                nodeCallback.accept(node, time, reached);
            }
        }

    }
    
    /**
     * Combines the evidence on a multi-variable node: NONE when no variable has evidence, HARD
     * only when every variable is hard, and otherwise SOFT. Example: two variables with HARD and
     * NONE give countHard 1, not 2, so the result is SOFT.
     */
    private static EvidenceType evidenceTypeOf(Evidence evidence, Integer currentTime, NodeVariableCollection vars) {
        
        //  multiple variables on this node; need to check the evidence value e.g. H,H,S => SOFT
        
        int countHard = 0;
        int countSoft = 0;
        int count = vars.size();
        
        for(int i=0; i<count; i++) {
            Variable var = vars.get(i);
            
            // Interventions (do operator) not allowed on multi-variable nodes.
            EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(var, currentTime);
            if(evidenceTypes.getInterventionType() != InterventionType.NONE) {
                throw new UnsupportedOperationException("Interventions (do operator) not currently allowed on multi-variable nodes.");
            }
            
            EvidenceType evidenceType = evidence.getEvidenceType(var, currentTime);
            switch(evidenceType) {
                case NONE:
                    continue;
                case HARD:
                    countHard++;
                    break;
                case SOFT:
                    countSoft++;
                    break;
                default:
                    throw new UnsupportedOperationException("Evidence type not supported");
            }
        }
        
        if(countHard == 0 && countSoft == 0) {
            return EvidenceType.NONE;
        }
        if(countHard == count) {
            return EvidenceType.HARD;
        }
        
        return EvidenceType.SOFT;
    }

    /**
     * Pushes each child of from, heading down, with the time slice implied by the kinds of the two
     * nodes, and skips children under a do-intervention at that slice. If from has soft evidence,
     * it then pushes from itself heading up so it also reaches its parents.
     */
    private void enqueueChildren(
            Integer queryTime,
            Integer terminalTime,
            Node from,
            Integer fromTime,
            EvidenceType fromEvidence,
            Evidence evidence
    ) {
        // Downstream (Evidence affects children)
        NodeLinkCollection links = from.getLinksOut();
        for (int i = 0, ic = links.size(); i < ic; i++) {
            Link link = links.get(i);
            Node to = link.getTo();

            if (to.getVariables().size() == 1 && to.getVariables().get(0).getKind() == VariableKind.FUNCTION) {
                // Ignore function nodes
                continue;
            }
            
            else if(to.getTemporalType() == TemporalType.TERMINAL && from.getTemporalType() == TemporalType.TEMPORAL) {
                // A temporal parent feeds a terminal child only from the terminal slice, and the
                // child is pushed untimed.
                requireTerminalTime(terminalTime);
                
                // The intervention lookup is skipped when there is no evidence or the child has
                // several variables.
                if ((fromTime.intValue() == terminalTime.intValue()) &&
                        (evidence == null || (to.getVariables().size() != 1 || evidence.getEvidenceTypes(to).getInterventionType() != InterventionType.DO))) {
                    this.nodeStack.add(to);
                    this.directionStack.add(false);
                    this.timeStack.add(null);

                }
            
            }
            else if(from.getTemporalType() == TemporalType.INITIAL && to.getTemporalType() == TemporalType.TEMPORAL) {
                // An initial, untimed parent feeds its temporal child only at slice 0, and only
                // when a query time exists.
                if(queryTime != null) {
                    if (evidence == null || (to.getVariables().size() != 1 || evidence.getEvidenceTypes(to, 0).getInterventionType() != InterventionType.DO)) {

                        this.nodeStack.add(to);
                        this.directionStack.add(false);
                        this.timeStack.add(0);
                    }
                }
            }
            else if(from.getTemporalType() == TemporalType.CONTEMPORAL && to.getTemporalType() == TemporalType.TEMPORAL) {
                
                if(queryTime != null) {
                    // A contemporal parent feeds its temporal child at every slice from 0 to
                    // queryTime inclusive; queryTime 2 pushes three entries, at slices 0, 1 and 2.
                    for(int tc=0; tc<=queryTime; tc++) {


                        if (evidence == null || (to.getVariables().size() != 1 || evidence.getEvidenceTypes(to, tc).getInterventionType() != InterventionType.DO)) {

                            this.nodeStack.add(to);
                            this.directionStack.add(false);
                            this.timeStack.add(tc);
                        }
                    }     
                }
                
            }
            else {
                // Otherwise the child follows the parent's timing: untimed parents need links of
                // temporal order 0, and timed ones shift the slice forward by the order.
                Integer tc = null;
                if (fromTime == null)
                {
                    if (link.getTemporalOrder() != 0)
                    {
                        throw new IllegalStateException("Internal error: zero temporal order expected.");
                    }
                }
                else
                {
                    tc = fromTime + link.getTemporalOrder();
                    // Example: slice 1 over an order-1 link gives slice 2, which is dropped when
                    // queryTime is 1.
                    if (tc > queryTime) {
                        // ignore testing of outside range
                        continue;
                    }
                }

                if (to.getVariables().size() != 1 || evidence == null || (to.getVariables().size() != 1 || evidence.getEvidenceTypes(to, tc).getInterventionType() != InterventionType.DO)) {
                    this.nodeStack.add(to);
                    this.directionStack.add(false);
                    this.timeStack.add(tc);
                }
            }
        }

        // A soft-evidence node also acts as observed from below, so it is pushed back heading up;
        // if its parents were already enqueued, that pop does nothing.
        if (fromEvidence == EvidenceType.SOFT) {
            this.nodeStack.add(from);
            this.directionStack.add(true);
            this.timeStack.add(fromTime);
        }


    }

    /**
     * Shared by both enqueue methods so that terminal links fail fast without a terminal time.
     */
    private static void requireTerminalTime(Integer terminalTime) {
        if(terminalTime == null) {
            throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
        }
    }
    
    /// <summary>
    /// Enqueue the parents of the upstream node
    /// </summary>
    private void enqueueParents(Integer terminalTime, Node upStreamNode, Integer upstreamTime, InterventionType interventionType) {

        // A do-intervention cuts the node off from its parents, so none are enqueued.
        if(interventionType == InterventionType.DO) {
            return;
        }

        // Each parent is pushed heading up, at the slice fixed by the kinds of the two nodes.
        NodeLinkCollection links = upStreamNode.getLinksIn();
        for (int i = 0, ic = links.size(); i < ic; i++) {
            Link link = links.get(i);

            Node parent = link.getFrom();
            if (parent.getVariables().size() == 1 && parent.getVariables().get(0).getKind() == VariableKind.FUNCTION) {
                // Ignore function nodes
                continue;
            }            
            else if(upStreamNode.getTemporalType() == TemporalType.TERMINAL && link.getFrom().getTemporalType() == TemporalType.TEMPORAL) {
                // A temporal parent of a terminal node is taken at the terminal slice.
                requireTerminalTime(terminalTime);
                this.nodeStack.add(link.getFrom());
                this.directionStack.add(true);
                this.timeStack.add(terminalTime);
            }
            else if(link.getFrom().getTemporalType() == TemporalType.INITIAL && upStreamNode.getTemporalType() == TemporalType.TEMPORAL) {
                // An initial parent is reached only from slice 0 of a temporal node, and it is
                // pushed untimed.
                if(upstreamTime == 0) {
                    this.nodeStack.add(link.getFrom());
                    this.directionStack.add(true);
                    this.timeStack.add(null);
                }
            }
            else if(upStreamNode.getTemporalType() == TemporalType.TEMPORAL && link.getFrom().getTemporalType() == TemporalType.CONTEMPORAL) {
                // A contemporal parent is pushed untimed and is reached from any slice of its
                // temporal child.
                this.nodeStack.add(link.getFrom());
                this.directionStack.add(true);
                this.timeStack.add(null);
            }
            else {
                // Otherwise the parent's slice is the node's slice minus the link's temporal
                // order, and untimed nodes need order 0.
                Integer tc = null;

                if (upstreamTime == null) {
                    if (link.getTemporalOrder() != 0) {
                        throw new IllegalStateException("Internal error: zero temporal order expected");
                    }
                
                } else {
                    // we have a temporal link
                    tc = upstreamTime - link.getTemporalOrder();
                    // Example: slice 0 over an order-1 link gives -1, before the first slice, so
                    // that parent is skipped.
                    if (tc < 0) {
                        // ignore testing of outside range
                        continue;
                    }
                }

                this.nodeStack.add(link.getFrom());
                this.directionStack.add(true);
                this.timeStack.add(tc);
            }
        }
    }
}
