/*
 * Runs a PC-style structure search made of conditional independence tests over one network's
 * variables. learn creates a PairwiseMinCache and an IndependenceIndex and hands them to
 * runSearch. runSearch validates the input, seeds the index from forbidden-link constraints and
 * collects required links. It then tests contemporal pairs through testOrder for growing
 * conditioning sizes, and lagged temporal pairs through testIndependence and buildTest for each
 * order. Tests are queued in a TestBatch and flushed through runBatch into callbacks that run the
 * IndependenceSearch, store independent results in the shared index and forward included results;
 * index entries then prune later tests. Separately, an instance maps a test statistic to a
 * probability through a StructureLearner survival function.
 */
package com.selreto.learning.structure;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.EvidenceReaderCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

class PCStructuralLearningSearch
{
    /**
     * Shape parameters that the constructor requires to be positive; alpha also scales the
     * statistic in independenceProbability.
     */
    private double alpha;
    private double beta;
    /**
     * Built from half of alpha and half of beta; its survival function produces the probability
     * returned by independenceProbability.
     */
    private StructureLearner betaDistribution;

    /**
     * Always starts runSearch at order zero with freshly built shared structures, so every search
     * begins with an empty cache and index; orderMax is the highest temporal lag tested.
     */
    static void learn(
        Network network,
        EvidenceReaderCommand reader,
        List<Variable> variables,
        ResultCallback<IndependenceResult> callback,
        IndependenceSearch calculator,
        LinkConstraintCollection constraints,
        PCStructuralLearningOptions options,
        VariableGrouper grouper,
        int pcOrder,
        int orderMax
        )

    {
        // Both structures live only for this search; the index gathers independence statements
        // that later tests consult to skip work.
        PairwiseMinCache pairwiseMinCache = new PairwiseMinCache(network);
        IndependenceIndex independenceIndex = new IndependenceIndex(network);

        runSearch(reader, variables.toArray(new Variable[variables.size()]), callback, calculator, constraints, options, 0, orderMax, pairwiseMinCache, independenceIndex, grouper);
    }

    /**
     * Progress reporting is optional: without a progress sink the message is dropped.
     */
    private static void reportProgress(PCStructuralLearningOptions options,String message)
    {
        if (options.getProgress()==null)
        {
            return;
        }
        options.getProgress().update(new PCStructuralLearningProgressInfo(message));
    }
    /**
     * Validates its inputs, runs the contemporal pass only when firstOrder is zero, then runs the
     * temporal pass for orders max(firstOrder, 1) through orderMax. Callback, constraints and
     * grouper may be null, but grouper is required as soon as temporal variables remain. Throws on
     * an empty array, a null element, a variable without a node or network, or variables from
     * different networks.
     */
    static void runSearch(
        final EvidenceReaderCommand reader,
        Variable[] sVariables,
        final ResultCallback<IndependenceResult> callback,
        final IndependenceSearch calculator,
        LinkConstraintCollection constraints,
        final PCStructuralLearningOptions options,
        final int firstOrder,
        final int orderMax,
        final PairwiseMinCache pairwiseMinCache,
        final IndependenceIndex independenceIndex,
        final VariableGrouper grouper
        )

    {
        if (reader ==null)
        {
            throw new NullPointerException("reader");
        }

        if (sVariables == null)
        {
            throw new NullPointerException("variables");
        }

        if (options == null)
        {
            throw new NullPointerException("options");
        }

        if (calculator == null)
        {
            throw new NullPointerException("calculator");
        }

        final Variable[] variables = sVariables;

        // The empty check comes before the loop, so network is non-null once the loop finishes.
        if (variables.length == 0)
        {
            throw new IllegalArgumentException("Zero variables detected");
        }

        // Cancellation is checked before any work starts.
        if (options.getCancellation().getCancel())
        {
            throw new CancellationException();
        }

        @SuppressWarnings("UnusedAssignment")
        Network network = null;

        for (int i = 0; i < variables.length; i++)
        {
            Variable variable = variables[i];
            if (variable==null)
            {
                throw new IllegalArgumentException("Variables cannot be null");
            }

            Node node = variable.getNode();
            if (node==null)
            {
                throw new IllegalArgumentException("variables must belong to nodes");
            }

            if (node.getNetwork()==null)
            {
                throw new IllegalArgumentException("Node does not belong to a network");
            }

            // The first variable fixes the network; every later variable must belong to that same
            // Network instance, compared by reference.
            if (network==null)
            {
                network = node.getNetwork();
            }
            else
            {
                if (network != node.getNetwork())
                {
                    // variables belong to different networks.
                    throw new IllegalArgumentException("Variables belong to different networks");
                }
            }
        }

        // --------------------------------------
        // track existing positive relationships
        final LinkConstraintSet positive = new LinkConstraintSet(network.getNodes().size());

        // copy constraints set if appropriate
        if (constraints != null)
        {
            // A_TO_B and A_TO_B_OR_B_TO_A constraints go into positive, and any pair found there
            // is never tested, so a required link cannot be removed by a test.
            for (LinkConstraint constraint : constraints)
            {
                // cache A-->B
                if (constraint.getMethod() == LinkConstraintMethod.A_TO_B
                    || constraint.getMethod() == LinkConstraintMethod.A_TO_B_OR_B_TO_A)
                {
                    positive.add(constraint);
                }

                // init indices for  A--\/-->B

                if (constraint.getMethod() == LinkConstraintMethod.NOT_A_TO_B_OR_B_TO_A)
                {
                    // nodes from each constraint
                    if (constraint.getA().getVariables().size() != 1)
                    {
                        // Forbidden links become unconditional independence statements, which only
                        // works with exactly one variable per node and contemporal nodes on both
                        // sides; anything else is rejected.
                        throw new UnsupportedOperationException("Constraint not supported for nodes with multiple variables");
                    }
                    if (constraint.getB().getVariables().size() != 1)
                    {
                        throw new UnsupportedOperationException("Constraint not supported for nodes with multiple variables");
                    }
                    if (constraint.getA().getTemporalType() != TemporalType.CONTEMPORAL
                        || constraint.getB().getTemporalType() != TemporalType.CONTEMPORAL)
                    {
                        throw new UnsupportedOperationException("Temporal constraints not yet supported.");
                    }

                    Variable a = constraint.getA().getVariables().get(0);
                    Variable b = constraint.getB().getVariables().get(0);

                    // A statement is added only when the pair has none yet, so duplicate
                    // constraints do not create duplicate statements; both sides use the time-less
                    // TimedVariable constructor.
                    if (independenceIndex.getStatements(a, null, b, null).size() == 0)
                    {
                        IndependenceStatement independenceStatement = new IndependenceStatement(
                            new TimedVariable(a),
                            new TimedVariable(b));

                        // add independence statement for A--\/-->B

                        independenceIndex.add(independenceStatement);
                    }
                }
            }

        }
        // remove discrete variables that have only one state
        sVariables = excludeSingleStateDiscrete(sVariables);

        // ========================================================
        // build temporal variables
        List<Variable> tempTemporal = new ArrayList<>();
        // Temporal variables are picked from the filtered list, and the contemporal pass also gets
        // the whole filtered list, temporal variables included.
        for (Variable variable : sVariables)
        {
            if (variable.getNode().getTemporalType()== TemporalType.TEMPORAL)
            {
                tempTemporal.add(variable);
            }
        }

        final Variable[] contemporalVariables = sVariables;
        final Variable[] temporalVariables = tempTemporal.toArray(new Variable[tempTemporal.size()]);

        // A nonzero firstOrder skips the contemporal pass entirely, so only the temporal loop
        // below runs.
        if (firstOrder != 0)
        {
            // do nothing unless appropriate
        }
        else
        {
            // start from 0

            // ========================================================
            // algorithm for contemperenous variables
            for (int conditionalCount = 0; conditionalCount <= options.getMaximumConditional(); conditionalCount++)
            {
                // Checked once per conditioning size before any pairs are enumerated.
                checkCancelled(options);

                // The contemporal pass always reports order 0.
                reportProgress(options,String.format("Testing order %d, conditional-count %d", 0, conditionalCount));

                // The limit is the number of variables besides the tested pair, counted on the
                // unfiltered input; testOrder repeats the check on the filtered array. Example:
                // five variables allow sizes 0 to 3.
                if (conditionalCount > variables.length - 2)
                {
                    break;
                }

                // Copied into a final local so the anonymous callback can capture it.
                final int fconditionalCount = conditionalCount;

                // Handles each batch that TestBatch delivers. If a batch arrives before
                // enumeration ends, statements added here already affect the pruning checks for
                // pairs enumerated afterwards.
                final ResultCallback<TestBatch> batchCallback = new ResultCallback<TestBatch>()
                {
                    @Override
                    public final void accept(TestBatch batch)
                    {
                        if (batch.size() == 0)
                        {
                            // do nothing
                            return;
                        }

                        // The search can be long, so cancellation is checked again right after it
                        // returns.
                        IndependenceResult[] results = calculator.search(
                            batch,
                            reader,
                            options.getIndependence(),
                            options.getState(),
                            options.getCancellation());

                        checkCancelled(options);

                        // Conditional results are sorted by IndependenceResult's natural order.
                        // That order decides which statement enters the index first, and therefore
                        // which later results in this same array are dropped by the index lookup
                        // below.
                        if (fconditionalCount > 0)
                        {
                            Arrays.sort(results);
                        }

                        for (int i = 0; i < results.length; i++)
                        {
                            // Checked per result so a long result array can be interrupted.
                            checkCancelled(options);

                            IndependenceResult result = results[i];
                            IndependenceStatement statement = result.getStatement();

                            if (statement.getConditioning().size() == 0)
                            {
                                // Only unconditional results feed pairwiseMinCache, each stored
                                // with its p-value.
                                pairwiseMinCache.put(statement, result.getPValue());
                            }

                            boolean include = true;

                            // Unconditional results are always kept. A conditional result is
                            // dropped if its pair already has an index entry, which may come from
                            // an earlier result in this array. Otherwise, when neither endpoint
                            // has a negative time (null counts as non-negative), it is dropped
                            // once some conditional is indexed against x and some, possibly
                            // different, conditional against y. Example: x indexed with c1 and y
                            // with c2 drops the result at c2.
                            int np = statement.getConditioning().size();
                            if (np == 0)
                            {
                                // no conditioning variables, so always include
                                include = true;
                            }
                            else if (independenceIndex.getStatements(
                                statement.getX().getVariable(),
                                statement.getX().getTime(),
                                statement.getY().getVariable(),
                                statement.getY().getTime()).size() > 0)
                            {
                                // this independence is in the index.
                                include = false;
                            }
                            else if (
                                (statement.getX().getTime() == null || statement.getX().getTime() >= 0)
                                    && (statement.getY().getTime() == null || statement.getY().getTime() >= 0))
                            {
                                // neither x nor y is at a negative time offset
                                int xcount = 0;
                                int ycount = 0;

                                // check for known statements with each conditional variable
                                for (int a = 0; a < np; a++)
                                {
                                    TimedVariable conditional = statement.getConditioning().get(a);

                                    // note getConditioning().size() > 0

                                    // x has a known statement with the conditional variable
                                    if (independenceIndex.getStatements(
                                        statement.getX().getVariable(),
                                        statement.getX().getTime(),
                                        conditional.getVariable(),
                                        conditional.getTime()).size() > 0)
                                    {
                                        xcount++;
                                    }

                                    // y has a known statement with the conditional variable
                                    if (independenceIndex.getStatements(
                                        statement.getY().getVariable(),
                                        statement.getY().getTime(),
                                        conditional.getVariable(),
                                        conditional.getTime()).size() > 0)
                                    {
                                        ycount++;
                                    }

                                    if (!canContinue(xcount, ycount))
                                    {
                                        include = false;
                                        break;
                                    }
                                }
                            }

                            if (include)
                            {
                                // Uses the configured significance level; only independent results
                                // enter the index, but every kept result reaches the callback,
                                // dependent ones included.
                                boolean independent = result.isIndependent(options.getIndependence().getSignificanceLevel());

                                if (independent)
                                {
                                    // record the independence for later tests
                                    independenceIndex.add(statement);
                                }

                                // The external callback is optional; the index is updated either
                                // way.
                                if (callback != null)
                                {
                                    callback.accept(result);
                                }
                            }
                        }
                    }
                };

                // Enumerates pairs and conditioning sets of this size, and the callback above
                // processes the results.
                testOrder(contemporalVariables, conditionalCount, independenceIndex, positive, options, batchCallback);
            }
        }

        // ===================================================================
        // algorithm for temporal variables
        if (temporalVariables.length > 0)
        {
            // Checked only when temporal variables survive filtering, because buildTest reads
            // edges through grouper.
            if (grouper == null)
            {
                throw new IllegalArgumentException("Network definition required by this method for temporal nodes");
            }

            // Starting from zero, the temporal pass begins at order 1, since testIndependence
            // throws for orders of zero or below. Example: firstOrder 0 and orderMax 2 gives
            // orders 1 and 2; firstOrder 3 and orderMax 2 runs nothing.
            int orderMin = firstOrder;
            if (firstOrder == 0) orderMin = 1;

            for (int order = orderMin; order <= orderMax; order++)
            {
                final int forder = order;

                for (int conditionalCount = 0; conditionalCount <= options.getMaximumConditional(); conditionalCount++)
                {
                    // Same check as checkCancelled, done before each conditioning size.
                    if (options.getCancellation().getCancel())
                    {
                        throw new CancellationException();
                    }

                    reportProgress(options,String.format("Testing order %d, conditional-count %d", order, conditionalCount));

                    final int fconditionalCount = conditionalCount;

                    // Same result handling as the contemporal callback, created once per order and
                    // size.
                    final ResultCallback<TestBatch> batchCallback = new ResultCallback<TestBatch>()
                    {
                        @Override
                        public final void accept(TestBatch batch)
                        {
                            if (batch.size() == 0)
                            {
                                // do nothing
                                return;
                            }

                            IndependenceResult[] results = calculator.search(
                                batch,
                                reader,
                                options.getIndependence(),
                                options.getState(),
                                options.getCancellation());

                            checkCancelled(options);

                            // With orders of one or more this condition is false, so temporal
                            // results keep the order returned by the search.
                            if (fconditionalCount > 0 && forder == 0)
                            {
                                Arrays.sort(results);
                            }

                            for (int i = 0; i < results.length; i++)
                            {
                                checkCancelled(options);

                                IndependenceResult result = results[i];
                                IndependenceStatement statement = result.getStatement();

                                if (statement.getConditioning().size() == 0)
                                {
                                    pairwiseMinCache.put(statement, result.getPValue());
                                }

                                boolean include = true;

                                // Statements from buildTest put y at time -order, which is
                                // negative. For them the per-conditional check below never runs,
                                // and a conditional result is dropped only when its pair is
                                // already indexed.
                                int np = statement.getConditioning().size();
                                if (np == 0)
                                {
                                    // no conditioning variables, so always include
                                    include = true;
                                }
                                else if (independenceIndex.getStatements(
                                    statement.getX().getVariable(),
                                    statement.getX().getTime(),
                                    statement.getY().getVariable(),
                                    statement.getY().getTime()).size() > 0)
                                {
                                    // this independence is in the index.
                                    include = false;
                                }
                                else if (
                                    (statement.getX().getTime() == null || statement.getX().getTime() >= 0)
                                        && (statement.getY().getTime() == null || statement.getY().getTime() >= 0))
                                {
                                    // neither x nor y is at a negative time offset
                                    int xcount = 0;
                                    int ycount = 0;

                                    // check for known statements with each conditional variable
                                    for (int a = 0; a < np; a++)
                                    {
                                        TimedVariable conditional = statement.getConditioning().get(a);

                                        // note getConditioning().size() > 0

                                        // x has a known statement with the conditional variable
                                        if (independenceIndex.getStatements(
                                            statement.getX().getVariable(),
                                            statement.getX().getTime(),
                                            conditional.getVariable(),
                                            conditional.getTime()).size() > 0)
                                        {
                                            xcount++;
                                        }

                                        // y has a known statement with the conditional variable
                                        if (independenceIndex.getStatements(
                                            statement.getY().getVariable(),
                                            statement.getY().getTime(),
                                            conditional.getVariable(),
                                            conditional.getTime()).size() > 0)
                                        {
                                            ycount++;
                                        }

                                        if (!canContinue(xcount, ycount))
                                        {
                                            include = false;
                                            break;
                                        }
                                    }
                                }

                                if (include)
                                {
                                    boolean independent = result.isIndependent(options.getIndependence().getSignificanceLevel());

                                    if (independent)
                                    {
                                        // record the independence for later tests
                                        independenceIndex.add(statement);
                                    }

                                    if (callback != null)
                                    {
                                        callback.accept(result);
                                    }
                                }
                            }
                        }
                    };

                    // Pairs every temporal variable at time 0 with every temporal variable at time
                    // -order, including itself.
                    testIndependence(independenceIndex, positive, grouper, temporalVariables, order, conditionalCount, options, batchCallback);
                }
            }
        }
    }

    /**
     * Returns a new array without discrete variables that have exactly one state; the rest keep
     * their order and continuous variables always pass. Example: [D with 2 states, D with 1 state,
     * C] becomes [D, C].
     */
    private static Variable[] excludeSingleStateDiscrete(Variable[] variables)
    {
        List<Variable> results = new ArrayList<Variable>();
        for (Variable variable : variables)
        {
            boolean include;
            if (variable.getValueType() == VariableValueType.DISCRETE && variable.getStates().size() == 1)
            {
                include = false;
            }
            else
            {
                include = true;
            }

            if (include)
            {
                results.add(variable);
            }
        }
        return results.toArray(new Variable[results.size()]);
    }

    /**
     * Builds lagged tests for every ordered pair (a at 0, b at -order), including a with itself,
     * unless the pair is indexed or required by positive. Conditioning sets are chosen among the
     * other temporal variables and spread over time offsets by buildTest. Returns early for empty
     * input or for sizes above length - 1, and requires a positive order.
     */
    private static void testIndependence(
        final IndependenceIndex independenceIndex,
        final LinkConstraintSet positive,
        final VariableGrouper grouper,
        final Variable[] variables,
        final int order,
        final int conditionalCount,
        final PCStructuralLearningOptions options,
        final ResultCallback<TestBatch> callback)
    {
        if (variables.length == 0)
        {
            return;
        }

        if (order <= 0)
        {
            throw new IllegalStateException();
        }

        // Even when a equals b only one index is excluded, so length - 1 is the largest size that
        // can ever be filled.
        if (conditionalCount > variables.length - 1)
        {
            return;
        }

        final TestBatch batch = new TestBatch();

        // Sized for the a == b case, which leaves length - 1 candidates; for distinct variables
        // only the first length - 2 slots are filled and read.
        final int[] remaining = new int[variables.length - 1];

        // One slot per requested conditional, reused for every test: buildTest clears it and
        // counts how many offsets each conditional was added at.
        final int[] cx = new int[conditionalCount];

        for (int i = 0; i < variables.length; i++)
        {
            final Variable a = variables[i];
            // a is always at time 0 and b always at time -order.
            final Integer at = 0;
            boolean acon = a.getValueType() == VariableValueType.CONTINUOUS;

            for (int j = 0; j < variables.length; j++)
            {
                checkCancelled(options);

                final Variable b = variables[j];
                final Integer bt = -order;
                final boolean bcon = b.getValueType() == VariableValueType.CONTINUOUS;

                final boolean allowed;

                // The same two pruning rules as in testOrder, looked up with the lagged times.
                if (independenceIndex.getStatements(a, at, b, bt).size() > 0)
                {
                    // an independence between a and b is already known
                    allowed = false;
                }
                else if (positive.find(a.getNode(), at, b.getNode(), bt) != null)
                {
                    // a link between a and b is required by a constraint
                    allowed = false;
                }
                else
                {
                    allowed = true;
                }

                if (allowed)
                {
                    // With no requested conditionals, buildTest can still condition on earlier
                    // values of a and b and on b at time 0, so a size-0 lagged test may carry a
                    // non-empty conditioning set.
                    if (conditionalCount == 0)
                    {
                        // no conditional variables requested
                        IndependenceStatement statement =
                            buildTest(
                                order,
                                a,
                                b,
                                new ArrayList<Variable>(0),
                                independenceIndex,
                                grouper,
                                cx);

                        batch.add(statement);

                        runBatch(batch, callback, options, false);
                    }
                    else
                    {
                        int np;
                        // Counts the candidate conditionals. Example: with four variables, a == b
                        // leaves 3 candidates and distinct a, b leave 2.
                        if (a == b)
                        {
                            // same variable at a different time offset
                            np = variables.length - 1;
                        }
                        else
                        {
                            np = variables.length - 2;
                        }

                        // Too few candidates for this size skips only this pair; the loop moves on
                        // to the next j.
                        if (conditionalCount > np)
                        {
                            continue;
                        }

                        // indices of all variables other than i and j
                        fillExcluding(variables.length, remaining, i, j);

                        // Combinations index into remaining, so a and b themselves are never
                        // chosen as conditionals.
                        Combinations.forEachCombination(
                            np,
                            conditionalCount,
                            new ResultCallback<int[]>()
                            {
                                @Override
                                public final void accept(int[] possible)
                                {
                                    checkCancelled(options);

                                    List<Variable> conditionals = new ArrayList<Variable>();
                                    for (int k = 0; k < conditionalCount; k++)
                                    {
                                        final int rv = remaining[possible[k]];

                                        final Variable var = variables[rv];

                                        // One continuous conditional for two discrete variables
                                        // drops the whole combination, not just that variable.
                                        final boolean continuousForDiscretePair = var.getValueType() == VariableValueType.CONTINUOUS && !acon && !bcon;
                                        if (continuousForDiscretePair)
                                        {
                                            // skip continuous conditionals when both a and b are discrete
                                            return;
                                        }

                                        conditionals.add(var);
                                    }

                                    IndependenceStatement statement =
                                        buildTest(
                                            order,
                                            a,
                                            b,
                                            conditionals,
                                            independenceIndex,
                                            grouper,
                                            cx);

                                    // buildTest may leave a conditional out at every offset,
                                    // because it is not a candidate or because the edge direction
                                    // excludes it at time 0. Counting the nonzero cx slots keeps
                                    // only tests that use each requested variable at least once.
                                    // Example: size 2 with cx = [1, 0] gives foundx 1, so the test
                                    // is dropped.
                                    int foundx = 0;
                                    for (int k = 0; k < cx.length; k++)
                                    {
                                        if (cx[k] > 0) foundx++;
                                    }

                                    if (foundx == conditionalCount) // every requested conditional was used
                                    {
                                        batch.add(statement);

                                        runBatch(batch, callback, options, false);
                                    }
                                }
                            });
                    }
                }
            }

        }

        // end of test permutations
        runBatch(batch, callback, options, true);
    }

    /**
     * Passes the configured maximum batch size to TestBatch.flush; complete is false during
     * enumeration and true only for the final call after it.
     */
    private static void runBatch(
        final TestBatch batch,
        final ResultCallback<TestBatch> callback,
        final PCStructuralLearningOptions options,
        boolean complete)
    {
        // run the batch, flushing any remaining tests when complete
        long maximumBatchSize = options.getMaximumBatchSize();

        batch.flush(callback, complete, maximumBatchSize, null);
    }

    /**
     * Builds the statement a@0 versus bb@-order, walking offsets 0 down to -order and adding a's
     * earlier values, bb's values before -order, and each requested conditional, each only when
     * index.isCandidate agrees. At offset 0, bb and the conditionals are added only when there is
     * no edge or the edge points into a's group. Fills cx with per-conditional use counts and
     * throws on a size mismatch, an undirected edge or mismatched edge ends.
     */
    static IndependenceStatement buildTest(
        int order,
        Variable a,
        Variable bb,
        List<Variable> conditionals,
        IndependenceIndex index,
        VariableGrouper grouper,
        int[] cx)
    {
        if (cx.length != conditionals.size()) throw new IllegalStateException();

        List<TimedVariable> conditioned = new ArrayList<>();

        // clear condition use counts
        for (int i = 0; i < cx.length; i++)
        {
            cx[i] = 0;
        }

        // The bound is inclusive, so bt takes 0, -1, ..., -order.
        for (int i = 0; i <= order; i++)
        {
            final Integer bt = -i;

            // a's own history is skipped at 0 because a@0 is the x side, and at -order when a is
            // also the y side. Example: order 2 with a == bb considers only a@-1; with distinct
            // variables it considers a@-1 and a@-2.
            if (bt != 0
                && (bt != -order || a != bb)
                && index.isCandidate(a, 0, a, bt))
            {
                // condition on a itself at an earlier time offset
                conditioned.add(new TimedVariable(a, bt));
            }

            // bb is considered at every offset except -order, its own y slot, and never when a ==
            // bb because a's history already covers it. Example: order 2 considers bb@0 and bb@-1.
            if (bt != -order
                && a != bb
                && index.isCandidate(a, 0, bb, bt))
            {
                // condition on bb at this time offset; at t0 only
                // when the edge between a and bb does not point away from a

                boolean conditional;
                if (bt == 0)
                {
                    NodeGroup2 from = grouper.nodes.findByNode(a.getNode());
                    NodeGroup2 to = grouper.nodes.findByNode(bb.getNode());
                    // An edge is accepted only with the two groups as its ends, in either
                    // orientation; any other pairing throws IllegalStateException.
                    Edge edge = from.getContext().findEdge(to);
                    if (edge == null)
                    {
                        // no edge between the two groups
                        conditional = true;
                    }
                    else if (edge.direction == EdgeDirection.UNDIRECTED)
                    {
                        // Undirected edges are not allowed here, because the direction decides
                        // whether bb is conditioned at time 0.
                        throw new IllegalStateException();
                    }
                    else if (edge.from == from)
                    {
                        if (edge.to != to) throw new IllegalStateException();
                        // Conditioned only when the edge runs from bb's group into a's group; the
                        // branch below checks the same thing with the ends stored the other way
                        // round.
                        conditional = edge.direction == EdgeDirection.Y_TO_X;
                    }
                    else
                    {
                        if (edge.to != from) throw new IllegalStateException();
                        conditional = edge.direction == EdgeDirection.X_TO_Y;
                    }
                }
                else
                {
                    // earlier time offsets are always conditioned on
                    conditional = true;
                }

                if (conditional)
                {
                    conditioned.add(new TimedVariable(bb, bt));
                }
            }

            // condition on each requested conditional variable at this time offset

            for (int k = 0; k < cx.length; k++)
            {
                final Variable c = conditionals.get(k);
                // Unlike bb, each conditional is tried at every offset including -order, so one
                // conditional can be added several times and push cx[k] above 1.
                if (index.isCandidate(a, 0, c, bt))
                {
                    boolean conditional;
                    if (bt == 0)
                    {
                        // at t0, skip c when the edge between a and c points away from a

                        NodeGroup2 from = grouper.nodes.findByNode(a.getNode());
                        NodeGroup2 to = grouper.nodes.findByNode(c.getNode());

                        Edge edge = from.getContext().findEdge(to);
                        if (edge == null)
                        {
                            // no edge between the two groups
                            conditional = true;
                        }
                        else if (edge.direction == EdgeDirection.UNDIRECTED)
                        {
                            throw new IllegalStateException();
                        }
                        else if (edge.from == from)
                        {
                            if (edge.to != to) throw new IllegalStateException();
                            // Same rule as for bb: c at time 0 is kept only when the edge runs
                            // from c's group into a's group.
                            conditional = edge.direction == EdgeDirection.Y_TO_X;
                        }
                        else
                        {
                            if (edge.to != from) throw new IllegalStateException();
                            conditional = edge.direction == EdgeDirection.X_TO_Y;
                        }
                    }
                    else
                    {
                        // earlier time offsets are always conditioned on
                        conditional = true;
                    }

                    if (conditional)
                    {
                        // count the use of this conditional variable
                        cx[k]++;
                        conditioned.add(new TimedVariable(c, bt));
                    }
                }
            }
        }

        // x is always a at time 0 and y is always bb at -order; the conditioning list may be
        // empty.
        return new IndependenceStatement(
            new TimedVariable(a, 0),
            new TimedVariable(bb, -order),
            conditioned);
    }

    /**
     * Called inside enumeration loops and result callbacks, so a cancel request stops work partway
     * through a batch with a CancellationException.
     */
    static void checkCancelled(PCStructuralLearningOptions options)
    {
        if (options.getCancellation().getCancel())
        {
            throw new CancellationException();
        }
    }

    /**
     * Contemporal tests for one conditioning size. Each two-index combination gives a pair;
     * temporal nodes are tested at time 0 and the others with a null time. Pairs already indexed
     * or required by constraints are skipped, and each remaining pair is tested either
     * unconditionally or with every subset of that size drawn from the other variables.
     */
    private static void testOrder(
        final Variable[] variables,
        final int conditionalCount,
        final IndependenceIndex independenceIndex,
        final LinkConstraintSet constraints,
        final PCStructuralLearningOptions options,
        final ResultCallback<TestBatch> callback)
    {
        final int len = variables.length;
        if (conditionalCount > len - 2)
        {
            return;
        }

        final TestBatch batch = new TestBatch();

        // Sized len - 2 because both pair indices are excluded; the check above keeps
        // conditionalCount within it.
        final int[] remaining = new int[len - 2];

        Combinations.forEachCombination(len, 2, new ResultCallback<int[]>()
        {
            @Override
            public final void accept(int[] array)
            {
                checkCancelled(options);

                int i = array[0];
                int j = array[1];

                final Variable a = variables[i];
                final Variable b = variables[j];
                final boolean acon = a.getValueType() == VariableValueType.CONTINUOUS;
                final boolean bcon = b.getValueType() == VariableValueType.CONTINUOUS;

                final Integer at = a.getNode().getTemporalType() == TemporalType.TEMPORAL ? 0 : null;
                final Integer bt = b.getNode().getTemporalType() == TemporalType.TEMPORAL ? 0 : null;

                final boolean allowed;

                if (independenceIndex.getStatements(a, at, b, bt).size() > 0)
                {
                    // an independence between a and b is already known
                    allowed = false;
                }
                else if (constraints.find(a.getNode(), at, b.getNode(), bt) != null)
                {
                    // a link between a and b is required by a constraint
                    allowed = false;
                }
                else
                {
                    allowed = true;
                }

                if (allowed)
                {
                    // The unconditional statement passes a null conditioning list, and the return
                    // skips the subset enumeration for this pair.
                    if (conditionalCount == 0)
                    {
                        // no conditional variables requested
                        IndependenceStatement statement = new IndependenceStatement(
                            new TimedVariable(a, at),
                            new TimedVariable(b, bt),
                            null);

                        batch.add(statement);

                        runBatch(batch, callback, options, false);

                        return;
                    }

                    // indices of all variables other than i and j
                    fillExcluding(len, remaining, i, j);

                    Combinations.forEachCombination(
                        len - 2,
                        conditionalCount,
                        new ResultCallback<int[]>()
                        {
                            @Override
                            public final void accept(int[] possible)
                            {
                                checkCancelled(options);

                                // all conditional variables which will be used.
                                TimedVariable[] conditionals = new TimedVariable[conditionalCount];

                                // Counts conditionals already indexed as independent of a and of
                                // b; the combination is abandoned as soon as both counts are
                                // positive, the same rule runSearch applies to results. Example:
                                // for {c1, c2} with a independent of c1 and b independent of c2,
                                // the set is dropped at c2.
                                int aIndependentCount = 0;
                                int bIndependentCount = 0;

                                for (int k = 0; k < conditionalCount; k++)
                                {
                                    final int rv = remaining[possible[k]];

                                    final Variable var = variables[rv];
                                    final boolean continuousForDiscretePair = var.getValueType() == VariableValueType.CONTINUOUS && !acon && !bcon;
                                    final Integer t = var.getNode().getTemporalType() == TemporalType.TEMPORAL ? 0 : null;
                                    conditionals[k] = new TimedVariable(var, t);

                                    // conditionals[k] is already filled, but returning drops the
                                    // whole combination, so the partly filled array is discarded.
                                    if (continuousForDiscretePair)
                                    {
                                        // skip continuous conditionals when both a and b are discrete
                                        return;
                                    }

                                    boolean aIndependent = independenceIndex.getStatements(a, at, var, t).size() > 0;
                                    boolean bIndependent = independenceIndex.getStatements(b, bt, var, t).size() > 0;

                                    if (aIndependent)
                                    {
                                        aIndependentCount++;
                                    }

                                    if (bIndependent)
                                    {
                                        bIndependentCount++;
                                    }

                                    if (!canContinue(aIndependentCount, bIndependentCount))
                                    {
                                        return;
                                    }
                                }

                                // A new conditionals array is made for each combination, so
                                // statements never share a conditioning list.
                                IndependenceStatement statement =
                                    new IndependenceStatement(
                                        new TimedVariable(a, at),
                                        new TimedVariable(b, bt),
                                        Arrays.asList(conditionals));

                                batch.add(statement);

                                runBatch(batch, callback, options, false);
                            }
                        });
                }
            }
        });

        runBatch(batch, callback, options, true);
    }

    /**
     * Returns false only when both counts are positive. Example: (2, 0) continues and (1, 1)
     * stops.
     */
    static boolean canContinue(int aIndependentCount, int bIndependentCount)
    {
        if (aIndependentCount > 0 && bIndependentCount > 0)
        {
            // both a and b already have known statements with the conditionals
            return false;
        }
        return true;
    }

    /**
     * Writes the ascending indices below len, except i and j, to the front of array; with i == j
     * only one index is skipped. Example: len 5, i 1, j 3 gives [0, 2, 4].
     */
    private static void fillExcluding(int len, int[] array, int i, int j)
    {
        int count = 0;
        for (int k = 0; k < len; k++)
        {
            if (k != i && k != j)
            {
                array[count++] = k;
            }
        }
    }

    public PCStructuralLearningSearch(double alpha, double beta)
    {
        // Zero and negative values are rejected for both parameters.
        if (alpha <= 0)
        {
            throw new IllegalArgumentException();
        }
        if (beta <= 0)
        {
            throw new IllegalArgumentException();
        }

        this.alpha = alpha;
        this.beta = beta;
        this.betaDistribution = new StructureLearner(alpha / 2, beta / 2);
    }

    /**
     * A non-positive statistic returns 1. Otherwise it computes c = alpha * statistic and p1 = c /
     * (beta + c), which lies in (0, 1), and returns the survival at p1. Example: alpha 2, beta 4
     * and statistic 1 give c = 2 and p1 = 2/6 ≈ 0.333.
     */
    public double independenceProbability(double statistic)
    {
        if (statistic <= 0) return 1.0;
        double c = alpha * statistic;
        double p1 = c / (beta + c);
        return this.betaDistribution.survival(p1);
    }


}
