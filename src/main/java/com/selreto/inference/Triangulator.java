/*
 * Chooses an elimination order for the undirected graph formed by the input cliques, each pass
 * taking the candidate at the head of a list kept sorted by Candidate.compare. A pass adds fill
 * edges among the chosen node's neighbours and adjusts the weight and fill of the nodes around it.
 * It also removes neighbours whose other neighbours are all adjacent to the chosen node, and
 * reports to the listener the input cliques and earlier passes it reached. Nodes with a DELAYED
 * slot stay in the graph until they appear in deferredNodes after a listener query. The graph is
 * held both as an adjacency matrix for edge tests and as per-node linked neighbour lists for
 * walking, and the push, pop, peek and size methods form a separate stack.
 */
package com.selreto.inference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

class Triangulator {

    /**
     * Instance state for push, pop, peek and size only; the static triangulate never reads it.
     */
    private Stack<EvidenceScope> stack = new Stack<EvidenceScope>();

    /**
     * From the code: cliques and listener must be non-null, every node index in cliques must be
     * below nodeCount, and sizes must have nodeCount entries. cacheSlots and rBefore may each be
     * null: a null cacheSlots makes every node an ordinary candidate, and a null rBefore gives
     * every candidate rank 0 and skips all rank comparisons.
     */
    public static void triangulate(int[][] cliques, int nodeCount, CacheSlot[] cacheSlots, int[] rBefore, int[] sizes, EliminationListener listener) {
        if (cliques == null) {
            throw new NullPointerException();
        }

        // The copy lets the loop below promote DELAYED slots to YES without writing into the
        // caller's array.
        if (cacheSlots != null) {
            CacheSlot[] clone = new CacheSlot[cacheSlots.length];
            System.arraycopy(cacheSlots, 0, clone, 0, cacheSlots.length);
            cacheSlots = clone;
        }

        // Edge tests go to the matrix while walks go to the neighbour lists, so every edge added
        // must be set in both.
        AdjacencyMatrix graph = new AdjacencyMatrix(nodeCount);
        NeighbourNode[] neighbours = new NeighbourNode[nodeCount];
        int cliqueCount = cliques.length;
        // For each node, the indices of the input cliques containing it, later joined by encoded
        // pass numbers from propagateCliques.
        IntList[] nodeCliques = new IntList[nodeCount];
        buildGraph(cliques, graph, neighbours, nodeCliques);

        // Marks input cliques already reported through affectedCliques, so each is reported at
        // most once and the rest go to onIndex at the end.
        boolean[] cliqueSaved = new boolean[cliqueCount];
        // One flag per finished pass, appended in propagateCliques and set the first time that
        // pass is reported in affectedNodes.
        BooleanList dirtyNodes = new BooleanList(10);

        // Entries are null for nodes whose slot is NO and are set to null as nodes are eliminated,
        // which is how later code tells that a node is no longer a candidate.
        Candidate[] weights = buildCandidates(nodeCount, cacheSlots, rBefore, graph, neighbours, sizes);

        Pair<CircularLinkedList<Candidate>, List<CircularLinkedListNode<Candidate>>> x = new Pair<CircularLinkedList<Candidate>, List<CircularLinkedListNode<Candidate>>>();
        // Fills x.first with the candidates in sorted order and x.second with each node's list
        // node at that node's index.
        sortCandidates(nodeCount, weights, x);
        CircularLinkedList<Candidate> FibList = x.first;
        List<CircularLinkedListNode<Candidate>> indexed = x.second;

        // moves a candidate whose weights changed to its sorted position
        Callback<Integer> callback = new Callback<Integer>() {
            // Repositions one candidate after its weights change. It first walks in the getNext
            // direction past every node it compares below, and only if that left it in place does
            // it walk in the getPrevious direction past every node it compares above. The index is
            // looked up in indexed, so it must be a node index that has a candidate.
            public void invoke(final Integer index) {
                CircularLinkedListNode<Candidate> wNode = indexed.get(index);


                // A node at either end has a null neighbour, which also ends the walk below.
                if (wNode.getNext() != null) {
                    CircularLinkedListNode<Candidate> node = wNode.getNext();

                    while (Candidate.compare(wNode.value, node.value) < 0) {
                        node = node.getNext();
                        if (node == null) {
                            break;
                        }
                    }

                    // Stopping at the immediate neighbour means the order already holds on this
                    // side; otherwise the node is reinserted just before the first node it does
                    // not compare below, or at the front via addFirst when the walk ran off the
                    // end.
                    if (node != wNode.getNext()) {
                        CircularLinkedList<Candidate> list = wNode.list;
                        list.remove(wNode);
                        if (node == null) {
                            list.addFirst(wNode);
                        } else {
                            list.addBefore(node, wNode);
                        }
                        return;
                    }
                }

                // Mirror case; running off this end places the node last.
                if (wNode.getPrevious() != null) {
                    CircularLinkedListNode<Candidate> node = wNode.getPrevious();

                    while (Candidate.compare(wNode.value, node.value) > 0) {
                        node = node.getPrevious();
                        if (node == null) {
                            break;
                        }
                    }

                    if (node != wNode.getPrevious()) {
                        CircularLinkedList<Candidate> list = wNode.list;
                        list.remove(wNode);
                        if (node == null) {
                            list.addLast(wNode);
                        } else {
                            list.addAfter(node, wNode);
                        }
                    }
                }

            }
        };

        // Every live candidate shares the one repositioning callback; at this point the null
        // entries are exactly the nodes whose slot is NO.
        for (Candidate weight : weights) {
            if (weight != null) {
                weight.setCallback(callback);
            }
        }

        final IntArrayList eliminationOrder = new IntArrayList(10);
        final IntArrayList modifiedNodes = new IntArrayList(10);
        final IntArrayList delayedNodes = new IntArrayList(10);
        final IntArrayList affectedCliques = new IntArrayList(10);
        final IntArrayList affectedNodes = new IntArrayList(10);

        IterationState iterationState = new IterationState(eliminationOrder, modifiedNodes, delayedNodes, affectedNodes, affectedCliques);

        // Shared with marginalizationHelper; after each query its entries name nodes whose slot
        // must go from DELAYED to YES.
        final List<Integer> deferredNodes = new ArrayList<Integer>();

        final MarginalizationHelper marginalizationHelper = new MarginalizationHelper(deferredNodes);

        // Each pass handles the head candidate, so the loop ends only once the list is empty; a
        // delayed head is not removed from the list.
        while (FibList.count > 0) {
            eliminationOrder.clear();
            modifiedNodes.clear();
            delayedNodes.clear();
            affectedCliques.clear();
            affectedNodes.clear();

            // The head is the candidate ranked first by Candidate.compare.
            CircularLinkedListNode<Candidate> wNode = FibList.head;

            int filling = wNode.value.getFill();

            if (wNode.value.isDelayed()) {
                wNode.value.setVisited(true);
            }

            int node = wNode.value.getNode();

            // A positive fill means some neighbours are not yet adjacent; updateFillWeights
            // connects them first, so the adjacency checks in eliminateVariable see the completed
            // neighbourhood.
            if (filling > 0) {
                updateFillWeights(graph, neighbours, node, weights, sizes);
            }

            // Takes this node's contribution out of its neighbours' weight and fill while its
            // neighbour list is still intact, which is why this runs before eliminateVariable
            // clears that list.
            if (!wNode.value.isDelayed()) {
                updateWeights(graph, neighbours, weights, node, sizes);
            }

            boolean isDelayed = wNode.value.isDelayed();
            if (!isDelayed) {
                eliminationOrder.add(node);
            }
            modifiedNodes.add(node);

            // A delayed head keeps its list node and its weights entry, so it is still a candidate
            // after this pass.
            if (!wNode.value.isDelayed()) {
                FibList.remove(wNode);
                weights[node] = null;
            }

            // Unlinks the head from the graph unless it is delayed, and for each neighbour either
            // appends it to eliminationOrder and drops its candidate, or records it in
            // delayedNodes.
            eliminateVariable(cacheSlots, rBefore, graph, neighbours, FibList, weights, eliminationOrder, modifiedNodes, delayedNodes, wNode, node);

            // Entry 0 was handled above, so this only processes neighbours that eliminateVariable
            // removed along with the head.
            removeEliminated(graph, neighbours, weights, eliminationOrder, sizes);

            // A delayed head releases only itself; otherwise every node eliminated in this pass
            // releases its clique list into affectedCliques and affectedNodes.
            if (wNode.value.isDelayed()) {
                releaseNeighbours(cliqueCount, nodeCliques, cliqueSaved, dirtyNodes, affectedCliques, affectedNodes, wNode.value.getNode());
            } else {
                for (int i = 0; i < eliminationOrder.size(); i++) {
                    releaseNeighbours(cliqueCount, nodeCliques, cliqueSaved, dirtyNodes, affectedCliques, affectedNodes, eliminationOrder.get(i));
                }
            }

            // Emptied just before the query, so the promotion loop below sees only entries
            // gathered in this pass.
            deferredNodes.clear();

            // The boolean tells the listener whether the head was eliminated; integers passed to
            // the supplied callback go to marginalizationHelper.addIndex.
            listener.onQuery(iterationState, !wNode.value.isDelayed(), new Callback<java.lang.Integer>() {
                public void invoke(Integer state) {
                    marginalizationHelper.addIndex(state);
                }
            });

            // The new pass number is recorded against the head and all its neighbours when the
            // head was delayed, and otherwise against the neighbours that were kept, the only ones
            // of them still in the graph.
            propagateCliques(cliqueCount, nodeCliques, dirtyNodes, wNode.value.isDelayed() ? modifiedNodes : delayedNodes, iterationState);

            iterationState.setIteration(iterationState.getIteration() + 1);

            // Each deferred node must have slot DELAYED and a candidate still in the list,
            // otherwise IllegalStateException is thrown; a promotion with cacheSlots null, for an
            // already promoted node, or for a node no longer listed fails here.
            for (final int rb : deferredNodes) {
                if (cacheSlots == null) {
                    throw new IllegalStateException();
                }
                if (cacheSlots[rb] != CacheSlot.DELAYED) {
                    throw new IllegalStateException();
                }
                cacheSlots[rb] = CacheSlot.YES;

                CircularLinkedListNode<Candidate> wNode2;
                // Clears the delayed flag on the node's candidate so a later pass can eliminate it
                // normally.
                for (wNode2 = FibList.head; wNode2 != null; wNode2 = wNode2.getPrevious()) {
                    if (wNode2.value.getNode() == rb) {
                        wNode2.value.setDelayed(false);
                        break;
                    }
                }
                if (wNode2 == null) {
                    throw new IllegalStateException();
                }
            }
        }

        // Input cliques never reached through a released node are reported here, each once.
        for (int i = 0; i < cliqueCount; i++) {
            if (!cliqueSaved[i]) {
                listener.onIndex(i);
            }
        }
    }

    // Records the index of the clique created in this iteration against each affected node.
    private static void propagateCliques(final int cliqueOffset, final IntList[] cliqueToNodeMap, final BooleanList dirtyNodes, final IntArrayList affectedNodes, IterationState iterationState) {
        // Appends this pass's flag, so a later releaseNeighbours can index dirtyNodes by the
        // decoded pass number.
        dirtyNodes.add(false);
        final int affectedNodesCount = affectedNodes.size();
        // Pass numbers are offset by the input clique count to keep them apart from clique
        // indices; with 5 input cliques, pass 3 is stored as 8 and decoded back to 3 in
        // releaseNeighbours.
        final int newCliqueIndex = iterationState.getIteration() + cliqueOffset;
        for (int i = 0; i < affectedNodesCount; i++) {
            final int node = affectedNodes.get(i);
            // A node released earlier, or one in no input clique, has no list yet, so an empty one
            // is started.
            if (cliqueToNodeMap[node] == null) {
                cliqueToNodeMap[node] = new IntList(1);

                cliqueToNodeMap[node].size = 0;
            }

            cliqueToNodeMap[node].add(newCliqueIndex);
        }
    }

    // Collects the cliques and nodes referenced by a node, then clears its entry.
    private static void releaseNeighbours(final int cliqueOffset, final IntList[] cliqueToNodeMap, final boolean[] cliqueSaved, final BooleanList dirtyNodes, final IntArrayList affectedCliques, final IntArrayList affectedNodes, final int node) {
        // Entries below cliqueOffset are input clique indices; entries at or above it are encoded
        // pass numbers.
        final IntList nodesList = cliqueToNodeMap[node];

        if (nodesList != null) {
            final int staticNodesCount = nodesList.size;

            final int[] items = nodesList.items;

            // Each pass number and each clique reaches the output lists at most once over the
            // whole run, because their flags are set here and never reset.
            for (int i = 0; i < staticNodesCount; i++) {
                int item = items[i];
                if (item >= cliqueOffset) {
                    // is node
                    item -= cliqueOffset;
                    if (!dirtyNodes.items[item]) {
                        affectedNodes.add(item);

                        dirtyNodes.items[item] = true;
                    }
                } else {
                    // is clique
                    if (!cliqueSaved[item]) {
                        affectedCliques.add(item);
                        cliqueSaved[item] = true;
                    }
                }
            }

            // Clearing the entry makes a repeated release of the same node add nothing.
            cliqueToNodeMap[node] = null;
        }
    }

    /**
     * Handles the extra nodes that eliminateVariable removed alongside the head: their neighbours'
     * weights are adjusted first, then each node is cut out of its neighbours' lists so no
     * remaining list still points at it.
     */
    private static void removeEliminated(final AdjacencyMatrix graph, final NeighbourNode[] neighbours, final Candidate[] weights, final IntArrayList eliminationOrder, int[] sizes) {
        int count = eliminationOrder.size();
        // entry 0 is the node eliminated by the caller, whose weights were already updated
        for (int i = 1; i < count; i++) {
            int node = eliminationOrder.get(i);
            updateWeights(graph, neighbours, weights, node, sizes);
            // The node's own list is taken and emptied first, then walked to find each neighbour
            // whose list must lose the node.
            NeighbourNode first = neighbours[node];
            neighbours[node] = null;
            while (first != null) {
                int neighbourIndexOf = first.index;
                NeighbourNode graphNode = neighbours[neighbourIndexOf];
                if (graphNode != null) {
                    NeighbourNode graphPrevious;
                    // If the node is at the front of the neighbour's list the head pointer moves;
                    // otherwise the list is scanned and the predecessor relinked around the node.
                    if (graphNode.index == node) {
                        neighbours[neighbourIndexOf] = graphNode.next;
                    } else {
                        graphPrevious = graphNode;
                        graphNode = graphNode.next;
                        while (graphNode != null) {
                            if (graphNode.index == node) {
                                graphPrevious.next = graphNode.next;
                                break;
                            }
                            graphPrevious = graphNode;
                            graphNode = graphNode.next;
                        }
                    }
                    first = first.next;
                }
            }
        }
    }

    /**
     * Walks the head's neighbours and decides for each one whether it leaves together with the
     * head (appended to nodesToRemove and dropped from the list) or stays and is recorded in
     * delayedNodes. A neighbour can leave only if the head is not delayed, its slot is YES or
     * there are no slots, every other neighbour of it is adjacent to the head, and, if its rBefore
     * differs from the head's, no candidate still listed has a smaller rBefore.
     */
    private static void eliminateVariable(final CacheSlot[] cacheItemStates, final int[] rBefore, final AdjacencyMatrix graph, final NeighbourNode[] graphNodes, final CircularLinkedList<Candidate> FibcList, final Candidate[] weights, final IntArrayList nodesToRemove, final IntArrayList affectedNodes, final IntArrayList delayedNodes, final CircularLinkedListNode<Candidate> c, int node) {
        // The head's list is kept when it is delayed, so its edges remain for its later
        // elimination.
        NeighbourNode neighbour = graphNodes[node];
        if (!c.value.isDelayed()) {
            graphNodes[node] = null;
        }
        List<Integer> laterNodes = null;

        while (neighbour != null) {
            int neighbourIndexOf = neighbour.index;
            // affectedNodes is the caller's modifiedNodes, so every neighbour is reported as
            // modified whatever is decided for it.
            affectedNodes.add(neighbourIndexOf);
            NeighbourNode neighbourNode = graphNodes[neighbourIndexOf];
            // Only the front entry is unlinked here; when the head appears further down the list
            // it is unlinked inside the walk below.
            if (neighbourNode.index == node) {
                if (!c.value.isDelayed()) {
                    graphNodes[neighbourIndexOf] = neighbourNode.next;
                }
            }
            // 1: remove the neighbour, 0: delay it, 2: decide after comparing rBefore with the remaining candidates
            int reduction = 1;
            // A delayed head removes no neighbours, and addDelayed then records nothing either.
            if (c.value.isDelayed()) {
                reduction = 0;
            }

            // With slots present, only a YES neighbour can be removed; NO and DELAYED neighbours
            // are kept.
            if (reduction != 0 && cacheItemStates != null) {
                if (cacheItemStates[neighbourIndexOf] == CacheSlot.YES) {
                    reduction = 1;
                } else {
                    reduction = 0;
                }
            }
            // Differing ranks defer the decision until every neighbour has been handled, so
            // neighbours removed earlier in this call no longer count in the rank check.
            if (reduction != 0 && rBefore != null && rBefore[node] != rBefore[neighbourIndexOf]) {
                reduction = 2;
            }
            // check that all neighbours of this neighbour are connected to the eliminated node
            while (neighbourNode != null) {
                if (reduction != 0) {
                    int nextNeighbourIndexOf = neighbourNode.index;
                    if (nextNeighbourIndexOf != node) {
                        if (!graph.isConnected(nextNeighbourIndexOf, node)) {
                            reduction = 0;
                        }
                    }
                }
                // Unlinks the head from the middle of this neighbour's list during the walk; the
                // entry that followed it is examined next.
                if (neighbourNode.next != null) {
                    if (neighbourNode.next.index == node) {
                        if (!c.value.isDelayed()) {
                            neighbourNode.next = neighbourNode.next.next;
                        }
                    }
                }
                neighbourNode = neighbourNode.next;
            }

            // Example: head 0 with neighbours 1 and 2 that are adjacent to each other and have no
            // other neighbours: each passes the walk, so with YES slots and equal ranks both are
            // removed with the head.
            if (reduction == 1) {
                removeCandidate(FibcList, weights, nodesToRemove, neighbourIndexOf);
            } else if (reduction == 0) {
                addDelayed(delayedNodes, c, neighbourIndexOf);
            } else {
                if (reduction != 2) {
                    throw new IllegalStateException();
                }
                if (laterNodes == null) {
                    laterNodes = new ArrayList<Integer>();
                }
                laterNodes.add(neighbourIndexOf);
            }
            neighbour = neighbour.next;
        }
        if (laterNodes != null) {
            for (int laterNodeIndex = 0; laterNodeIndex < laterNodes.size(); laterNodeIndex++) {
                int laterNode = laterNodes.get(laterNodeIndex);

                int targetRb = rBefore[laterNode];

                boolean reducible = true;

                // Example: a deferred neighbour of rank 3 stays delayed if any listed candidate
                // has rank 0, 1 or 2, and is removed only when every listed rank is at least 3.
                for (CircularLinkedListNode<Candidate> wNode = FibcList.head; wNode != null; wNode = wNode.getPrevious()) {
                    if (rBefore[wNode.value.getNode()] < targetRb) {
                        reducible = false;
                    }
                }

                if (reducible) {
                    removeCandidate(FibcList, weights, nodesToRemove, laterNode);
                } else {
                    addDelayed(delayedNodes, c, laterNode);
                }
            }
        }
    }

    /**
     * Nothing is recorded for a delayed head, because propagateCliques then uses modifiedNodes
     * instead of delayedNodes.
     */
    private static void addDelayed(IntArrayList delayedNodes, CircularLinkedListNode<Candidate> c, int node) {
        if (!c.value.isDelayed()) {
            delayedNodes.add(node);
        }
    }

    /**
     * Appends to nodesToRemove (the elimination order), clears the weights entry and unlinks the
     * node's list entry if one is found; a node with no listed candidate only loses its weights
     * entry.
     */
    private static void removeCandidate(CircularLinkedList<Candidate> FibList, Candidate[] weights, IntArrayList nodesToRemove, int node) {
        if (nodesToRemove != null) {
            nodesToRemove.add(node);
        }
        weights[node] = null;
        for (CircularLinkedListNode<Candidate> wNode2 = FibList.head; wNode2 != null; wNode2 = wNode2.getPrevious()) {
            if (wNode2.value.getNode() == node) {
                FibList.remove(wNode2);
                break;
            }
        }
    }

    /**
     * Each candidate gets addWeight with its own size and with each neighbour's size, and addFill
     * with the product of sizes for every unordered pair of its neighbours that are not adjacent;
     * neighbours of sizes 3 and 4 with no edge between them give addFill(12).
     */
    private static Candidate[] buildCandidates(int nodeCount, CacheSlot[] cacheItemStates, int[] rBefore, AdjacencyMatrix graph, NeighbourNode[] neighbours, int[] sizes) {
        final Candidate[] weights = new Candidate[nodeCount];
        for (int i = 0; i < nodeCount; i++) {
            if (cacheItemStates != null) {
                if (cacheItemStates[i] == CacheSlot.NO) {
                    // ignore
                    continue;
                }
            }

            int rb = rBefore == null ? 0 : rBefore[i];

            // A DELAYED slot still yields a candidate, flagged so that reaching the head does not
            // eliminate it.
            boolean delayed = cacheItemStates != null && cacheItemStates[i] == CacheSlot.DELAYED;

            final Candidate w = new Candidate(i, rb, delayed);
            NeighbourNode neighbour = neighbours[i];

            int size = sizes[i];
            w.addWeight(size);

            while (neighbour != null) {
                int neighbourIndexOf = neighbour.index;
                size = sizes[neighbourIndexOf];
                w.addWeight(size);

                NeighbourNode neighbourNode = neighbour.next;
                // Starting from the entry after the current neighbour visits each pair of
                // neighbours once.
                while (neighbourNode != null) {
                    if (!graph.isConnected(neighbourIndexOf, neighbourNode.index)) {
                        w.addFill(size * sizes[neighbourNode.index]);
                    }

                    neighbourNode = neighbourNode.next;
                }
                neighbour = neighbour.next;
            }

            weights[i] = w;
        }
        return weights;
    }

    /**
     * Builds one list node per candidate; pair.second has one entry per node index, null where no
     * candidate exists, so a node index finds its list node directly.
     */
    private static void sortCandidates(int nodeCount, Candidate[] weights, Pair<CircularLinkedList<Candidate>, List<CircularLinkedListNode<Candidate>>> pair) {
        CircularLinkedList<Candidate> list2;
        final List<CircularLinkedListNode<Candidate>> wNodes = new ArrayList<CircularLinkedListNode<Candidate>>(nodeCount);
        pair.second = new ArrayList<CircularLinkedListNode<Candidate>>(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
            Candidate weight = weights[i];

            if (weight == null) {
                pair.second.add(null);
            } else {
                final CircularLinkedListNode<Candidate> node = new CircularLinkedListNode<Candidate>(weight);
                wNodes.add(node);
                pair.second.add(node);
            }
        }



        // sort the candidates using their own ordering
        Collections.sort(wNodes, new Comparator<Object>() {

            // Collections.sort is stable, so candidates that compare equal keep ascending node
            // order.
            public int compare(Object a, Object b) {
                CircularLinkedListNode<Candidate> first = (CircularLinkedListNode<Candidate>)a;
                CircularLinkedListNode<Candidate> second = (CircularLinkedListNode<Candidate>)b;

                return Candidate.compare(first.value, second.value);
            }
        });

        // now add them to list
        pair.first = new CircularLinkedList<Candidate>();
        for (CircularLinkedListNode<Candidate> node : wNodes) {
            list2 = pair.first;
            list2.addLast(node);
        }

    }

    /**
     * For each neighbour of node whose candidate exists and has nonzero fill, takes node's size
     * out of its weight and, for each of that neighbour's other neighbours not adjacent to node,
     * takes the product of the two sizes out of its fill.
     */
    private static void updateWeights(AdjacencyMatrix graph, NeighbourNode[] neighbours, Candidate[] weights, int node, int[] sizes) {
        NeighbourNode neighbour = neighbours[node];
        while (neighbour != null) {
            int neighbourNode = neighbour.index;
            Candidate candidate = weights[neighbourNode];
            if (candidate != null) {
                if (candidate.getFill() != 0) {
                    candidate.removeWeight(sizes[node]);
                    NeighbourNode graphNode = neighbours[neighbourNode];
                    while (graphNode != null) {
                        int graphNeighbourNode = graphNode.index;
                        if (graphNeighbourNode != node) {
                            if (!graph.isConnected(graphNeighbourNode, node)) {
                                candidate.removeFill(sizes[node] * sizes[graphNeighbourNode]);
                            }
                        }

                        graphNode = graphNode.next;
                    }
                }
            }

            neighbour = neighbour.next;
        }
    }

    /**
     * For each clique, adds its index to every member's list and joins each pair of members in
     * both neighbour lists and the matrix; a pair already marked connected is skipped, and the
     * count returned is the number of pairs joined.
     */
    private static int buildGraph(int[][] cliques, final AdjacencyMatrix graph, final NeighbourNode[] neighbours, final IntList[] cliqueToNodeMap) {
        int edgeCount = 0;
        int cliqueLength = cliques.length;
        for (int clique = 0; clique < cliqueLength; clique++) {
            int[] nodes = cliques[clique];
            int nodeCount = nodes.length;

            for (int i = 0; i < nodeCount; i++) {
                int node = nodes[i];
                // A node listed in no clique keeps a null entry.
                if (cliqueToNodeMap[node] == null) {
                    cliqueToNodeMap[node] = new IntList(1);
                }
                cliqueToNodeMap[node].add(clique);
                for (int j = i + 1; j < nodeCount; j++) {
                    int nextNode = nodes[j];
                    if (graph.isConnected(node, nextNode)) {
                        continue;
                    }
                        neighbours[node] = new NeighbourNode(nextNode, neighbours[node]);
                        neighbours[nextNode] = new NeighbourNode(node, neighbours[nextNode]);
                        edgeCount++;
                    graph.setConnected(node, nextNode, true);
                }
            }
        }
        return edgeCount;
    }

    /**
     * For each pair of the node's neighbours not yet adjacent, adjusts the fill of the nodes
     * around the new edge, then adds the edge to both neighbour lists, the matrix and both
     * endpoints' weights. Example: for a pair of sizes 2 and 3, each neighbour of indexOf1 that is
     * adjacent to indexOf2 gets removeFill(6), since that pair no longer lacks an edge.
     */
    private static void updateFillWeights(final AdjacencyMatrix graph, final NeighbourNode[] graphNodes, int nodeIndexOf, final Candidate[] weights, final int[] sizes) {
        NeighbourNode first = graphNodes[nodeIndexOf];
        while (first != null) {
            int indexOf1 = first.index;
            NeighbourNode second = first.next;
            while (second != null) {
                int indexOf2 = second.index;
                if (!graph.isConnected(indexOf1, indexOf2)) {
                    // Each neighbour of indexOf1 not adjacent to indexOf2 forms a new non-adjacent
                    // pair for indexOf1 once the edge exists, so indexOf1's fill grows by that
                    // product.
                    NeighbourNode third = graphNodes[indexOf1];
                    while (third != null) {
                        int indexOf3 = third.index;
                        Candidate candidate;
                        if (graph.isConnected(indexOf3, indexOf2)) {
                            candidate = weights[indexOf3];
                            if (candidate != null) {
                                candidate.removeFill(sizes[indexOf1] * sizes[indexOf2]);
                            }
                        } else {
                            candidate = weights[indexOf1];
                            if (candidate != null) {
                                candidate.addFill(sizes[indexOf3] * sizes[indexOf2]);
                            }
                        }
                        third = third.next;
                    }
                    // Likewise for indexOf2: each of its neighbours not adjacent to indexOf1 adds
                    // to its fill.
                    NeighbourNode fourth = graphNodes[indexOf2];
                    while (fourth != null) {
                        if (!graph.isConnected(fourth.index, indexOf1)) {
                            Candidate candidate;
                            candidate = weights[indexOf2];
                            if (candidate != null) {
                                candidate.addFill(sizes[indexOf1] * sizes[fourth.index]);
                            }
                        }
                        fourth = fourth.next;
                    }

                    // The edge is added only after both scans, so neither walk sees the other
                    // endpoint among its neighbours yet.
                    graphNodes[indexOf1] = new NeighbourNode(indexOf2, graphNodes[indexOf1]);
                    graphNodes[indexOf2] = new NeighbourNode(indexOf1, graphNodes[indexOf2]);

                    graph.setConnected(indexOf1, indexOf2, true);

                    // Each endpoint gains the other's size in weight, matching buildCandidates,
                    // which passes each neighbour's size once.
                    Candidate candidate = weights[indexOf1];
                    if (candidate != null) {
                        candidate.addWeight(sizes[indexOf2]);
                    }

                    candidate = weights[indexOf2];
                    if (candidate != null) {
                        candidate.addWeight(sizes[indexOf1]);
                    }

                }
                second = second.next;
            }
            first = first.next;
        }
    }

    /**
     * These delegate to java.util.Stack, so pop and peek throw EmptyStackException on an empty
     * stack.
     */
    public void push(EvidenceScope clique) {
        this.stack.push(clique);
    }

    public int size() {
        return this.stack.size();
    }

    public EvidenceScope pop() {
        return this.stack.pop();
    }

    public EvidenceScope peek() {
        return this.stack.peek();
    }
}
