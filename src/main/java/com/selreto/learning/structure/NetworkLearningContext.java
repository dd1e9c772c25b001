/*
 * Runs a batch of conditional independence tests from data for structure learning. search turns
 * each statement into a list of variable contexts and hands all the lists to
 * ParameterEstimator.learnParameters. For each statistic that comes back it runs
 * LinkConstraintSet.testIndependence and stores the outcome at the same index. The network comes
 * from the evidence built in the constructor.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Cancellation;
import com.selreto.Network;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.data.DefaultReadOptions;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.inference.DefaultEvidence;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

final class NetworkLearningContext implements IndependenceSearch
{
    private Evidence evidence;

    /**
     * A null network fails at once with NullPointerException, before any evidence is built.
     */
    public NetworkLearningContext(Network network) {
		DefaultReadOptions options=new DefaultReadOptions();

        if (network == null) {
            throw new NullPointerException("network");
        }

        this.evidence = new DefaultEvidence(network);
    }

    @Override
    public final IndependenceResult[] search(
        final TestBatch batch,
        EvidenceReaderCommand command,
        final IndependenceOptions options,
		final LearningContext learningContext,
        final Cancellation cancellation) {

        int count = batch.size();

        // One context list per batch item, in batch order, so the index the callback receives maps
        // straight back to batch.getItem(i).
        List<List<VariableContext>> list = new ArrayList<List<VariableContext>>();

        for (int i = 0; i < count; i++) {
            IndependenceStatement statement = batch.getItem(i);
            // Capacity for X, Y and the conditioning set; X is always first, then Y, then the
            // conditioning variables, each at its own time.
            List<VariableContext> contexts = new ArrayList<VariableContext>(2 + statement.getConditioning().size());
            list.add(contexts);
            Variable x = statement.getX().getVariable();
            VariableContext c = new VariableContext(x, statement.getX().getTime());
            contexts.add(c);
            Variable y = statement.getY().getVariable();
            c = new VariableContext(y, statement.getY().getTime());
            contexts.add(c);
            for (TimedVariable z: statement.getConditioning()) {
                c = new VariableContext(z.getVariable(), z.getTime());
                contexts.add(c);
            }
        }

        // Filled by the callback; an index it never reports stays null.
        final IndependenceResult[] results = new IndependenceResult[count];

        ParameterEstimator.learnParameters(
            evidence.getNetwork(), 
            list,
            command, 
            cancellation, 
            true,
            true,
			learningContext,
            new PairCallback() {
                @Override
                public final void accept(Object value1, Object value2) {
                    Integer index = (Integer)value1;
                    CellResult result = (CellResult)value2;

                    // Checked on every callback, so a cancelled search stops by throwing
                    // CancellationException out of the estimator.
                    if (cancellation != null && cancellation.getCancel()) {
                        throw new CancellationException();
                    }

                    IndependenceStatement statement = batch.getItem(index);

                    DistributionState state = result.getStatistics();

                    // A weighted case count of zero or below gives a result with no test values.
                    if (state.total <= 0) {
                        results[index] = new IndependenceResult(statement,null,null);
                        return;
                    }

                    Table statistics = state.distribution.getTable();

                    CLGaussian g1 = null;
                    // Continuous statistics are tested through the CLGaussian, discrete ones
                    // through the table.
                    if (state.distribution instanceof CLGaussian)
                    {
                        g1 = (CLGaussian)state.distribution;
                    }

                    if (g1!=null)
                    {
                        // Without a second Gaussian the test uses g1 and the case count alone,
                        // passing whether a ridge was added.
                        if (state.jointDistribution == null)
                        {
                            IndependenceResult iresult = LinkConstraintSet.testIndependence(
                                statement, 
                                g1, // g1
                                null, // g2
                                null, // counts[]
                                state.total, 
                                options,
                                result.isRidgeAdded());

                            results[index] = iresult;
                        }
                        else
                        {
                            // With a second Gaussian its sample counts are passed too, and the
                            // ridge flag is true when a ridge was added to the joint Gaussian.
                            IndependenceResult iresult = LinkConstraintSet.testIndependence(
                                statement, 
                                g1, // g1
                                state.jointDistribution, // g2
                                state.designOffsets, // indicator offsets
                                state.total.doubleValue(), // case count
                                options,
                                result.getJointRidge() > 0.0
                                );

                            results[index] = iresult;
                        }
                    }
                    else
                    {
                        // Discrete case: only the statistics table and the case count are
                        // passed.
                        IndependenceResult iresult = LinkConstraintSet.testIndependence(
                            statement,
                            statistics,
                            null,
                            null,
                            state.total.doubleValue(),
                            options,
                            null);

                        results[index] = iresult;
                    }

                    return;
                }
            }
            );

        return results;
    }
}
