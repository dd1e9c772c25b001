/*
 * Walks the network graph from each query node, working out which node-and-time vertices must be
 * visited and reporting each relevant one once to a callback. A work stack of parallel node, time
 * and flag entries drives the walk. propagate pops an entry, looks up that vertex's evidence, and
 * calls scheduleParents or scheduleChildren to push neighbours, while reportNode fires the
 * callback. Per-vertex visit flags live in boolean arrays for non-temporal vertices and in hash
 * sets for time-indexed ones. Both kinds of flag outlive a call, so propagate clears them first,
 * and one instance serves one walk at a time.
 */
package com.selreto.inference;

import com.selreto.Link;
import com.selreto.Node;
import com.selreto.NodeLinkCollection;
import com.selreto.NodeVariableCollection;
import com.selreto.PropagationMethod;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableKind;

import java.util.HashSet;

final class MessagePropagator  
{
    private NodeList unusedNodeStack = new NodeList(4);
    private IntegerList unusedIntegerStack = new IntegerList(4);      

    /**
     * Set for every non-temporal vertex popped during a walk. The reset in propagate relies on the
     * other flags being set only for vertices already marked here.
     */
    private boolean[] queried;
    /**
     * Marks non-temporal vertices whose forward step has run, meaning their parents have been
     * pushed; indexed by node index.
     */
    private boolean[] forwardDone;
    /**
     * Marks non-temporal vertices whose backward step has run, meaning their children may have
     * been pushed.
     */
    private boolean[] backwardDone;
    /**
     * Set either when a vertex takes its forward step or when it is handled as a hard-evidence
     * child.
     */
    private boolean[] hardDone;
    /**
     * Makes the callback fire at most once per non-temporal vertex.
     */
    private boolean[] reported;

    /**
     * Node count the arrays were sized for. It is also the stride in temporal vertex keys, index +
     * time * size, so node 3 at time 2 in a 10-node network has key 23.
     */
    private int size;

    /**
     * Parallel stacks: entry k of nodeStack, integerStack and flagStack together describe one
     * pending visit (node, time or null, flag). They are always pushed and popped together.
     */
    private NodeList nodeStack = new NodeList(12);
    private IntegerList integerStack = new IntegerList(12);
    private BooleanList flagStack = new BooleanList(12);

    /**
     * Temporal counterparts of the boolean arrays, keyed by the combined vertex key. They are
     * created on the first call with a non-null maxTime.
     */
    private HashSet<Integer> reportedTemporal;
    private HashSet<Integer> backwardTemporal;
    private HashSet<Integer> forwardTemporal;
    private HashSet<Integer> queriedTemporal;
    private HashSet<Integer> hardTemporal;

    /**
     * False until the first propagate call, so that call skips the array reset.
     */
    private boolean initialized; 

    /**
     * originalSize must cover every node index the walk can reach, because the flag arrays are
     * indexed directly by Node.getIndex().
     */
    public MessagePropagator(int originalSize)
    {
        super();
        this.size = originalSize;
        this.queried = new boolean[originalSize];
        this.forwardDone = new boolean[originalSize];
        this.backwardDone = new boolean[originalSize];
        this.hardDone = new boolean[originalSize];
        this.reported = new boolean[originalSize];
    }

    /**
     * For each query node, runs a stack-driven walk seeded with the node, its time and flag true.
     * A null queryTime treats every query as non-temporal, and only the first queryCount entries
     * of query are read. Each reported node reaches the callback once, with its time and true;
     * terminal nodes are reported at the terminal time instead.
     */
    public final void propagate(final Node[] query, final Integer[] queryTime, final int queryCount, final Integer maxTime, final Evidence evidence, boolean skipQueried, final TriConsumer<Node,Integer,Boolean> callback, boolean skipNonInstantiateFunctionNodes, Integer terminalTimeExclusive, PropagationMethod propagationMethod)
    {
        // The hash sets are needed only when times exist. Later calls clear and reuse them rather
        // than reallocating.
        if (maxTime != null)
        {
            if (this.reportedTemporal == null)
            {
                this.reportedTemporal = new HashSet<Integer>();
                this.backwardTemporal = new HashSet<Integer>();
                this.forwardTemporal = new HashSet<Integer>();
                this.queriedTemporal = new HashSet<Integer>();
                this.hardTemporal = new HashSet<Integer>();
            }
            else
            {
                this.reportedTemporal.clear();
                this.backwardTemporal.clear();
                this.forwardTemporal.clear();
                this.queriedTemporal.clear();
                this.hardTemporal.clear();
            }
        }

        // Only vertices marked queried can carry other flags, so clearing the five arrays at just
        // those indexes removes all state left by the previous call.
        if (this.initialized)
        {
            // reset
            for (int i = 0;i < this.size;i++)
            {
                if (this.queried[i])
                {
                    this.queried[i] = false;
                    this.forwardDone[i] = false;
                    this.backwardDone[i] = false;
                    this.hardDone[i] = false;
                    this.reported[i] = false;
                }
            }
        }


        // A null Evidence counts as no evidence. With no evidence and a non-MAX method, children
        // are never pushed, so the walk only climbs to ancestors.
        int evidenceCount = evidence == null ? 0 : evidence.size(); 
        this.initialized = true;

        // Reused buffers: setting size to zero discards old entries without reallocating.
        this.unusedNodeStack.size = 0;
        this.nodeStack.size = 0;
        this.flagStack.size = 0;
        this.integerStack.size = 0;

        for (int i = 0;i < queryCount;i++)
        {
            Node node = query[i];
            Integer time = queryTime == null ? null : queryTime[i];

            // Each query starts a fresh one-entry stack. Flags set by earlier queries in this call
            // are kept, so shared ancestors are not visited or reported twice.
            this.nodeStack.size = 1;
            this.flagStack.size = 1;
            this.integerStack.size = 1;

            this.nodeStack.items[0] = node;
            this.flagStack.items[0] = true;
            this.integerStack.items[0] = time;
            do
            {
                // Pop the entry, then null the vacated slot so the stack does not keep the node
                // reachable.
                Node current = this.nodeStack.items[--this.nodeStack.size];
                this.nodeStack.items[this.nodeStack.size] = null;

                Integer tempTime;
                // Non-temporal vertices use the node index. Temporal ones add time * size, which
                // gives each node and time slice its own key.
                int nodeVertex = (tempTime = this.integerStack.items[--this.integerStack.size]) == null ? current.getIndex() : current.getIndex() + (tempTime * this.size);

                EvidenceType evidenceType = EvidenceType.NONE;
                InterventionType interventionType = InterventionType.NONE;
                // Without evidence, both types stay NONE and no lookup is made.
                if (evidenceCount != 0)
                {
                    // A single-variable node reads its evidence type and intervention type
                    // directly. Multi-variable nodes combine their variables in evidenceTypeOf,
                    // which rejects interventions, so interventionType stays NONE for them.
                    if (current.getVariables().size() == 1)
                    {
                        EvidenceTypes types;
                        evidenceType = (types = evidence.getEvidenceTypes(current.getVariables().get(0), tempTime)).getEvidenceType();
                        interventionType = types.getInterventionType();
                    }
                    else
                    {
                        evidenceType = evidenceTypeOf(evidence, tempTime, current.getVariables());
                    }
                }
                boolean fromChild = this.flagStack.items[--this.flagStack.size];

                if (tempTime == null)
                {
                    this.queried[nodeVertex] = true;
                }
                else
                {
                    this.queriedTemporal.add(nodeVertex);
                }

                // Flag-true entries come from the query itself, from scheduleParents, or from a
                // soft-evidence vertex pushing itself again.
                if (fromChild)
                {
                    // A hard-evidence vertex reached this way does nothing: neither its parents
                    // nor its children are explored from here.
                    if (evidenceType != EvidenceType.HARD)
                    {
                        boolean isForwardDone = tempTime == null ? this.forwardDone[nodeVertex] : this.forwardTemporal.contains(nodeVertex);
                        // Forward step, run once per vertex: report the vertex and push its
                        // parents. No parents are pushed when a do-intervention cuts the incoming
                        // links.
                        if (!isForwardDone)
                        {
                            if (tempTime == null)
                            {
                                this.forwardDone[nodeVertex] = true;
                                this.hardDone[nodeVertex] = true;
                            }
                            else
                            {
                                this.forwardTemporal.add(nodeVertex);
                                this.hardTemporal.add(nodeVertex);
                            }
                            reportNode(terminalTimeExclusive, callback, current, tempTime, nodeVertex, true);

                            scheduleParents(terminalTimeExclusive, current, tempTime, interventionType);
                        }

                        boolean isBackwardDone = tempTime == null ? this.backwardDone[nodeVertex] : this.backwardTemporal.contains(nodeVertex);
                        // Backward step, run once per vertex: children are pushed only when there
                        // is evidence or the method is MAX.
                        if (!isBackwardDone)
                        {
                            if (tempTime == null)
                            {
                                this.backwardDone[nodeVertex] = true;
                            }
                            else
                            {
                                this.backwardTemporal.add(nodeVertex);
                            }
                            if (evidenceCount > 0 || propagationMethod == PropagationMethod.MAX)
                            {
                                scheduleChildren(maxTime, terminalTimeExclusive, current, tempTime, evidenceType, evidence);
                            }
                        }
                    }
                }
                else
                {
                    // Flag-false entries come from scheduleChildren. A child with hard evidence is
                    // reported and its parents are explored, but its own children are not.
                    if (evidenceType == EvidenceType.HARD)
                    {
                        if (tempTime == null)
                        {
                            this.hardDone[nodeVertex] = true;
                        }
                        else
                        {
                            this.hardTemporal.add(nodeVertex);
                        }

                        reportNode(terminalTimeExclusive, callback, current, tempTime, nodeVertex,true);

                        // Skipped when an earlier forward step on this vertex already pushed the
                        // parents.
                        boolean isForwardDone = tempTime == null ? this.forwardDone[nodeVertex] : this.forwardTemporal.contains(nodeVertex);
                        if (!isForwardDone)
                        {
                            if (tempTime == null)
                            {
                                this.forwardDone[nodeVertex] = true;
                            }
                            else
                            {
                                this.forwardTemporal.add(nodeVertex);
                            }

                            scheduleParents(terminalTimeExclusive, current, tempTime, interventionType);
                        }
                    }
                    else // soft or none
                    {
                        // A child without hard evidence is passed through once toward its own
                        // children. It is reported and its parents pushed only under MAX
                        // propagation.
                        boolean isBackwardDone = tempTime == null ? this.backwardDone[nodeVertex] : this.backwardTemporal.contains(nodeVertex);
                        if (!isBackwardDone)
                        {
                            if (tempTime == null)
                            {
                                this.backwardDone[nodeVertex] = true;
                            }
                            else
                            {
                                this.backwardTemporal.add(nodeVertex);
                            }

                            if (propagationMethod == PropagationMethod.MAX)
                            {
                                reportNode(terminalTimeExclusive, callback, current, tempTime, nodeVertex, true);
                                scheduleParents(terminalTimeExclusive, current, tempTime, interventionType);
                            }
                            
                            if (evidenceCount > 0 || propagationMethod == PropagationMethod.MAX)
                            {
                                scheduleChildren( maxTime, terminalTimeExclusive, current, tempTime, evidenceType, evidence);
                            }
                        }
                    }
                }
            }
            while (this.nodeStack.size > 0);
        }
    }

    /**
     * Calls the callback once per vertex, tracked separately for non-temporal and temporal keys. A
     * terminal node is always reported at terminalTimeExclusive, which must be set, whatever time
     * it was visited with. With a null callback nothing happens and no reported flag is recorded.
     */
    private void reportNode(Integer terminalTimeExclusive, TriConsumer<Node,Integer,Boolean> callback, Node node, Integer time, int nodeIndex, boolean forward)
    {
        if (callback != null)
        {
            boolean isReported = time == null ? this.reported[nodeIndex] : this.reportedTemporal.contains(nodeIndex);
            if (!isReported)
            {
                Integer fixedTime = time;
                TemporalType temporalType = node.getTemporalType();
                if (temporalType == TemporalType.TERMINAL)
                {
                    requireTerminalTime(terminalTimeExclusive);
                    fixedTime = terminalTimeExclusive;
                }
                callback.accept(node, fixedTime, forward);
                if (time == null)
                {
                    this.reported[nodeIndex] = true;
                }
                else
                {
                    this.reportedTemporal.add(nodeIndex);
                }
            }
        }
    }


    /**
     * Combines per-variable evidence on a multi-variable node. The result is NONE when no variable
     * has evidence, HARD only when every variable has hard evidence, and SOFT otherwise; for
     * example, two hard and one none out of three gives SOFT. Any intervention on a member
     * variable throws.
     */
    private static EvidenceType evidenceTypeOf(final Evidence evidence, final Integer time, final NodeVariableCollection tuple)
    {
        int size = tuple.size();
        int softCount = 0;
        int hardCount = 0;


        for (int i = 0;i < size;i++)
        {
            Variable variable = tuple.get(i);

            EvidenceTypes types = evidence.getEvidenceTypes(variable,time);
            if (types.getInterventionType() != InterventionType.NONE)
            {
                throw new UnsupportedOperationException("Interventions (do operator) not currently allowed on multi-variable nodes.");
            }

            switch (evidence.getEvidenceType(variable ,time))
            {
                case NONE:
                    break;
                case HARD:
                    hardCount++;
                    break;
                case SOFT:
                    softCount++;
                    break;
                // Evidence types other than NONE, HARD and SOFT are rejected.
                default:
                    throw new UnsupportedOperationException("Evidence type not supported");
            }
        }

        if (hardCount == 0 && softCount == 0)
        {
            return EvidenceType.NONE;
        }
        else if (hardCount == size)
        {
            return EvidenceType.HARD;
        }
        else
        {
            return EvidenceType.SOFT;
        }
    }


    /**
     * Guards every path involving a terminal node, since those need a fixed terminal time to be
     * mapped onto.
     */
    private static void requireTerminalTime(Integer terminalTime)
    {
        if (terminalTime == null)
        {
            throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
        }
    }

    /**
     * Pushes the children of a vertex with flag false, each at the time slice its link leads to.
     * Single-variable function nodes are skipped, as are single-variable children under a
     * do-intervention at that time. endTime bounds the time slices, and terminalTime is where
     * temporal parents meet terminal children.
     */
    private void scheduleChildren(Integer endTime, Integer terminalTime, Node parent, Integer time, EvidenceType evidenceType, Evidence evidence)
    {
        NodeLinkCollection links = parent.getLinksOut();
        int linkCount = links.size();            


        for (int i = 0;i < linkCount;i++)
        {
            Link link = links.get(i);
            Node to = link.getTo();
            if (to.getVariables().size() == 1 && to.getVariables().get(0).getKind() == VariableKind.FUNCTION)
            {
                continue;
            }

            TemporalType cc = to.getTemporalType();
            TemporalType pc = parent.getTemporalType();
            // A temporal parent reaches a terminal child only from the terminal time slice, and
            // the child is pushed as non-temporal with a null time.
            if (cc == TemporalType.TERMINAL && pc == TemporalType.TEMPORAL)
            {
                requireTerminalTime(terminalTime);
                
                // schedule the terminal child only at the terminal time
                if (time.intValue() == terminalTime.intValue())
                {
                    if (evidence == null || to.getVariables().size() != 1 || evidence.getEvidenceTypes(to).getInterventionType() != InterventionType.DO)
                    {
                        this.nodeStack.add(to);
                        this.flagStack.add(false);
                        this.integerStack.add(null);
                    }
                }
            }
            else
            {
                // The child is pushed only at time 0, and only when the query has a time horizon.
                if (pc == TemporalType.INITIAL && cc == TemporalType.TEMPORAL)
                {
                    // from an initial parent to a temporal child
                    if (endTime != null)
                    {
                        if (evidence == null || to.getVariables().size() != 1 || evidence.getEvidenceTypes(to, 0).getInterventionType() != InterventionType.DO)
                        {
                            this.nodeStack.add(to);
                            this.flagStack.add(false);
                            this.integerStack.add(0);
                        }
                    }
                }
                else if (pc == TemporalType.CONTEMPORAL && cc == TemporalType.TEMPORAL)
                {
                    // from a contemporal parent to a temporal child, at every time
                    if (endTime != null)
                    {
                        // One entry per slice from 0 to endTime inclusive, so an endTime of 2
                        // pushes three copies of the child.
                        for (int j = 0;j <= endTime;j++)
                        {
                            if (evidence == null || to.getVariables().size() != 1 || evidence.getEvidenceTypes(to, j).getInterventionType() != InterventionType.DO)
                            {

                                nodeStack.add(to);
                                flagStack.add(false);
                                integerStack.add(j);
                            }
                        }
                    }
                }
                else
                {
                    // Ordinary links: a non-temporal parent needs a zero-order link and yields a
                    // non-temporal child, while a temporal parent is shifted forward by the link's
                    // temporal order.
                    Integer childTime = null;
                    if (time == null)
                    {
                        if (link.getTemporalOrder() != 0)
                        {
                            throw new IllegalStateException("Internal error: zero temporal order expected.");
                        }
                    }
                    else
                    {
                        childTime = time + link.getTemporalOrder();

                        // Slices past the horizon are dropped: time 3 with order 1 and endTime 3
                        // gives 4, which is skipped.
                        if (childTime > endTime)
                        {
                            continue;
                        }
                    }
                    // OK to schedule as not relevant to or from the initial or terminal nodes

                    if (to.getVariables().size() != 1 || evidence == null || to.getVariables().size() != 1 || evidence.getEvidenceTypes(to, childTime).getInterventionType() != InterventionType.DO)
                    {

                        nodeStack.add(to);
                        flagStack.add(false);
                        integerStack.add(childTime);
                    }
                }
            }
        }

        // A soft-evidence vertex is pushed again with flag true at its own time. It therefore next
        // takes the forward step, and its parents are explored.
        if (evidenceType == EvidenceType.SOFT)
        {
            // push self on again

            nodeStack.add(parent);
            flagStack.add(true);
            integerStack.add(time);
        }
    }

    /**
     * Pushes the parents of a vertex with flag true at the matching time slice. A do-intervention
     * on the vertex cuts all incoming links, so nothing is pushed. Parents accepted by
     * EvidenceScope.isFunctionNode(from, true) are skipped.
     */
    private void scheduleParents(Integer terminalTimeExclusive, Node child, Integer time, InterventionType interventionType)
    {
        if (interventionType == InterventionType.DO)
        {
            return;
        }

        NodeLinkCollection links = child.getLinksIn();
        int linkCount = links.size();

        for (int j = 0;j < linkCount;j++)
        {
            Link link = links.get(j);
            if (EvidenceScope.isFunctionNode(link.getFrom(), true))
            {
                continue;
            }
            // Temporal parents of a terminal node are taken at terminalTimeExclusive, which must
            // be set.
            if (child.getTemporalType() == TemporalType.TERMINAL && link.getFrom().getTemporalType() == TemporalType.TEMPORAL)
            {
                requireTerminalTime(terminalTimeExclusive);

                // schedule temporal parents of terminal nodes at the terminal time
                this.nodeStack.add(link.getFrom());
                this.flagStack.add(true);
                this.integerStack.add(terminalTimeExclusive);
            }
            else if (link.getFrom().getTemporalType() == TemporalType.INITIAL && child.getTemporalType() == TemporalType.TEMPORAL)
            {
                // only schedule parent nodes from temporal to initial if at time zero
                if (time == 0)
                {
                    this.nodeStack.add(link.getFrom());
                    this.flagStack.add(true);
                    this.integerStack.add(null);
                }
            }
            else if (child.getTemporalType() == TemporalType.TEMPORAL && link.getFrom().getTemporalType() == TemporalType.CONTEMPORAL)
            {
                // A contemporal parent is a single non-temporal vertex, so it is pushed with a
                // null time from any slice.
                this.nodeStack.add(link.getFrom());
                this.flagStack.add(true);
                this.integerStack.add(null);                              
            }
            else
            {
                Integer parentTime = null;
                if (time == null)
                {
                    if (link.getTemporalOrder() != 0)
                    {
                        throw new IllegalStateException("Internal error: zero temporal order expected");
                    }
                }
                else
                {
                    // Temporal order looks back in time: slice 2 with order 1 gives parent slice
                    // 1, while slice 0 with order 1 gives -1 and is skipped.
                    parentTime = time - link.getTemporalOrder();

                    if (parentTime < 0)
                    {
                        continue;
                    }
                }
                // schedule regardless of whether or not evidence type is hard, as these are the parents themselves. only do if not an intervention.
                this.nodeStack.add(link.getFrom());
                this.flagStack.add(true);
                this.integerStack.add(parentTime);                        
            }
        }
    }
}
