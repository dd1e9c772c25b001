/*
 * Computes the marginal of a target distribution from a set of input factors and reports a log
 * likelihood. marginalizeInto handles zero or one input directly. Otherwise calculateLikelihood
 * indexes the inputs into a graph, marks the target's variables and triangulates into a
 * LikelihoodRun, whose collected factors are multiplied left to right with multiplyDistributions.
 * A Gaussian product then has evidence instantiated, may be cached and is marginalized into the
 * target. If the list of extra tables handed to the multiplication is non-empty, a Gaussian
 * product absorbs them one by one, while a discrete product is marginalized together with them in
 * a low memory pass.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MarginalizationHelper {

    /**
     * distributions are the factors to combine, distribution receives the result and logLikelihood
     * its log likelihood; cache, when not null, receives products over more than one variable.
     */
    static void marginalizeInto(Network network, QueryOptions options, Distribution[] distributions, Distribution distribution, Evidence evidence, CellSet cellSet, Ref<Double> logLikelihood, DistributionCache cache, boolean isQuery) {
        int length = distributions.length;

        // With no factors the target becomes a table of ones with log likelihood zero; for
        // example, a two-state target becomes [1, 1].
        if (length == 0) {
            distribution.getTable().setAll(1.0d);
            logLikelihood.value = 0.0d;
            return;
        }

        CLGaussian cg = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;

        // A single factor needs no elimination, so evidence, cellSet and cache are not used and
        // the log likelihood is zero.
        if (length == 1) {

            Distribution source  = distributions[0];
            CLGaussian cgSource = source instanceof CLGaussian ? (CLGaussian) source : null;
            // A Gaussian source keeps its continuous parts only when the target is also Gaussian;
            // otherwise only its discrete table is marginalized into the target.
            if (cgSource != null) {
                if (cg != null) {
                    cg.marginalize(cgSource, options.getPropagation());
                }
                else {
                    distribution.getTable().marginalize(cgSource.getTable(), options.getPropagation());
                }
            }
            else {
                distribution.getTable().marginalize(source.getTable(), true, options.getPropagation());
            }

            logLikelihood.value = 0.0d;
            return;
        }

        boolean hasClgDistributions = false;

        // The scan stops at the first CLGaussian; the flag is passed on as canUseForeignCliques.
        for (int i = 0; i < length; i++) {
            Distribution d = distributions[i];
            if (d instanceof CLGaussian) {
                hasClgDistributions = true;
                break;
            }
        }

        // The run supplies both the log likelihood and, through collectDistributions, the factors
        // to multiply.
        LikelihoodRun likelihoodRun = calculateLikelihood(network, options, distributions, distribution, evidence, cellSet, isQuery, hasClgDistributions);
        logLikelihood.value = likelihoodRun.getLogLikelihood();

        // multiply the collected distributions together

        final DistributionHolder product = new DistributionHolder();

        List<Table> pairwiseTables = new ArrayList<>();

        // Null items are skipped; the first non-null factor becomes the product as is, and later
        // ones are folded in order, so a single collected factor is passed on without copying.
        likelihoodRun.collectDistributions(new Callback() {
            @Override
            public final void invoke(Object item) {

                Distribution d = (Distribution) item;
                if (d != null) {
                    if (product.distribution == null) {
                        product.distribution = d;
                    }
                    else {
                        product.distribution = multiplyDistributions(product.distribution, d, pairwiseTables);
                    }
                }
            }
        });

        Distribution r = product.distribution;

        if (pairwiseTables.size() > 0) {
            // A Gaussian product multiplies in each extra table, while a discrete product is
            // marginalized together with them in one low memory pass that returns early and skips
            // evidence instantiation and caching.
            if (r instanceof  CLGaussian) {
                for (Table t : pairwiseTables) {
                    r = multiplyDistributions(r, t, null);
                }
            }
            else {

                // The product's own table joins the list, so the low memory pass covers every
                // factor at once.
                pairwiseTables.add(r.getTable());
                Table.MarginalizeLowMemoryOptions marginalizeOptions = new Table.MarginalizeLowMemoryOptions();
                // Cancellation and propagation method come from the caller's options.
                marginalizeOptions.setCancellation(options.getCancellation());
                marginalizeOptions.setPropagation(options.getPropagation());

                distribution.getTable().marginalizeLowMemory(pairwiseTables.toArray(new Table[pairwiseTables.size()]), marginalizeOptions);
                return;
            }
        }

        // With no collected factor the target keeps its previous values.
        if (r != null) {

            CLGaussian rcg = r instanceof CLGaussian ? (CLGaussian) r : null;

            if (rcg != null) {

                Ref<Double> logOfNormalization = new Ref<>();
                // Evidence is applied to the Gaussian product and the log of its normalizing
                // constant is added to the log likelihood; for example, -2.0 from the run plus
                // -0.5 gives -2.5.
                CLGaussian instantiated = (CLGaussian) EvidenceScope.instantiateEvidence(rcg, evidence, logOfNormalization);
                r = instantiated;
                logLikelihood.value = logLikelihood.value + logOfNormalization.value;

                if (instantiated.getSortedContinuousTail().size() > 0) {

                    // a continuous tail is not expected at this point

                    throw new IllegalStateException("Unexpected error");
                }
            }

            if (cache != null && r.getSortedVariables().size() > 1) {
                // store results over more than one variable in the cache
                cache.store(r);
            }

            // The target is filled last, from the product after evidence has been applied.
            marginalize(distribution, r, options.getPropagation());
        }
    }

    /**
     * Returns the product of two factors, reusing one of them where it can. If either side is a
     * Gaussian with continuous head variables, the other side is turned into a CLGaussian with its
     * table copied and the Gaussian multiply is used. Otherwise, if one side's variables contain
     * the other's, the containing side is multiplied in place, after a copy unless isFreeToModify
     * allows it. Otherwise a new table over the union of both variable sets is built.
     */
    static Distribution multiplyDistributions(Distribution first, Distribution second, List<Table> pairwiseTables) {

        CLGaussian clg1 = first instanceof CLGaussian ? (CLGaussian) first : null;
        CLGaussian clg2 = second instanceof CLGaussian ? (CLGaussian) second : null;

        if (clg1 != null && clg1.getSortedContinuousHead().size() > 0) {
            // CLG distribution is result type
            if (clg2 == null) {
                // The non-Gaussian side is wrapped in a new CLGaussian with its table copied in,
                // so the original factor is not changed.
                clg2 = new CLGaussian(second.getSortedVariables());
                second.getTable().copyTo(clg2.getTable());
            }
            return clg1.multiply(clg2);
        }
        else if (clg2 != null && clg2.getSortedContinuousHead().size() > 0) {
            // CLG distribution is result type
            if (clg1 == null) {
                clg1 = new CLGaussian(first.getSortedVariables());
                first.getTable().copyTo(clg1.getTable());
            }
            return clg1.multiply(clg2);
        }
        // otherwise neither has a continuous head

        if (first.getTable().getSortedVariables().containsAll(second.getTable().getSortedVariables(), true)) {
            // A distribution that has an owner or is locked is copied first, so shared data is not
            // altered.
            if (!isFreeToModify(first)) {
                first = first.copy();
            }
            first.getTable().multiplyInPlace(second.getTable());
            return first;
        } else if (second.getTable().getSortedVariables().containsAll(first.getTable().getSortedVariables(), true)) {
            if (!isFreeToModify(second)) {
                second = second.copy();
            }
            second.getTable().multiplyInPlace(first.getTable());
            return second;
        } else {

            // Neither side covers the other, so the result is a new table over first's variables
            // followed by those of second not in first; for example, A,B and B,C give A,B,C.
            VariableContextCollection aVariables = first.getTable().getSortedVariables();
            VariableContextCollection bVariables = second.getTable().getSortedVariables();
            int aSize = aVariables.size();
            int bSize = bVariables.size();

            VariableContextList newVariables = new VariableContextList(aSize + bSize);

            // The backing array and size are filled directly; a capacity of aSize + bSize is
            // enough even when no variables are shared.
            aVariables.toArray(newVariables.items);
            newVariables.size = aSize;

            for (int i = 0; i < bSize; i++) {
                VariableContext vc = bVariables.get(i);
                Variable v = vc.getVariable();
                Integer time = vc.getTime();

                if (!first.getSortedVariables().contains(v, time)) {
                    newVariables.add(vc);
                }
            }

            Table pw = new Table(newVariables.items, newVariables.size, HeadTail.TAIL);

            pw.multiplyInPlace(first.getTable(), true);
            pw.multiplyInPlace(second.getTable(), false);

            return pw;
        }
    }

    private static boolean isFreeToModify(Distribution distribution) {
        // free to modify when it has no owner and is not locked
        if (distribution.getOwner() == null && distribution.getLocked() == false) {
            return true;
        }
        return false;
    }

    /**
     * Used for the final step of marginalizeInto; the single-input path calls the marginalize
     * methods directly.
     */
    static void marginalize(Distribution distribution, Distribution source, PropagationMethod propagationMethod) {
        distribution.marginalize(source, propagationMethod);
    }

    private static LikelihoodRun calculateLikelihood(final Network network, final QueryOptions options, Distribution distributions[], Distribution destinationDistribution, Evidence evidence, CellSet cellSet, boolean isQuery, boolean canUseForeignCliques) {
        // runs elimination over the given distributions and returns the runner

        int size = distributions.length;

        // Indexing fills this Quad with the graph array, a map from node position to graph index,
        // the indexed nodes and an integer list, which feed the state counts, cache slots, cliques
        // and runner below.
        final Quad<int[][], Map<Integer, Integer>, NodeList, IntegerList> index = new Quad<int[][], Map<Integer, Integer>, NodeList, IntegerList>();
        EvidenceScope.indexDistributions(network, distributions, size, index);

        final int[][] graphInts = index.first;
        final Map<Integer, Integer> indexToGraph = index.second;
        final int[] finiteCount = EvidenceScope.stateCounts(index.third.size, index.third.items);

        final int nodeCount = network.getNodes().size();

        final Pair<CacheSlot[], int[]> states = new Pair<>();

        // Fills states with one cache slot per graph index and the clique array used by
        // triangulation.
        EvidenceScope.computeNodeStates(index.third.size, distributions, canUseForeignCliques, nodeCount, indexToGraph, evidence, states);

        CacheSlot[] cacheSlots = states.first;
        int[] cliques = states.second;

        VariableContextCollection destinationVariables = destinationDistribution.getSortedVariables();
        int destinationCount = destinationVariables.size();

        // Each variable of the target is set to CacheSlot.NO before triangulation.
        for (int i = 0; i < destinationCount; i++) {

            VariableContext vc = destinationVariables.get(i);
            Variable v = vc.getVariable();
            Node n = v.getNode();
            Integer time = vc.getTime();

            // A static variable uses its node index, and a temporal one uses the node index plus
            // time times the node count; for example, with 10 nodes, node 3 at time 2 maps to 23.
            // Every target variable must be among the indexed inputs, because the mapped value is
            // unboxed to int.
            int pos = (time == null) ? n.getIndex() : n.getIndex() + time * nodeCount;
            pos = indexToGraph.get(pos);
            cacheSlots[pos] = CacheSlot.NO;
        }

        LikelihoodRun cliqueRunner = new LikelihoodRun(network, options, distributions, index.third.items, index.fourth.items, index.third.size, evidence, cellSet, indexToGraph, cacheSlots, isQuery);

        // The runner is handed to triangulation and then returned, so the caller reads its log
        // likelihood and factors only after triangulation has used it.
        Triangulator.triangulate(graphInts, index.third.size, cacheSlots, cliques, finiteCount, cliqueRunner);

        return cliqueRunner;
    }

    /**
     * The caller's list is kept by reference, so addIndex also changes the list the caller passed
     * in.
     */
    private List<Integer> indices;

    public MarginalizationHelper(List<Integer> indices) {
        this.indices = indices;
    }

    public void addIndex(int index) {
        this.indices.add(index);
    }

    /**
     * Equality and hashing both throw UnsupportedOperationException, so instances must not be
     * compared or used in hash-based collections.
     */
    @Override
    public boolean equals(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int hashCode() {
        throw new UnsupportedOperationException();
    }
}
