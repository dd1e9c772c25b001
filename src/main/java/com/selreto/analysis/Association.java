/*
 * Computes information-based association measures for pairs of variable groups by running one
 * inference query over their joint distributions. calculate first checks each pair with
 * validatePairVariables. It then builds an inference engine from the options' factory on the
 * network of the first pair's first X variable and copies any evidence into it. It registers one
 * joint distribution per pair: a CLGaussian when hasContinuousVariable finds a continuous member,
 * and a Table otherwise. After the single query, each joint is marginalized onto X and Y to get
 * entropies, which combine with the mutual information into normalized measures collected in an
 * AssociationOutput.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.VariableContext;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;
import com.selreto.inference.InconsistentEvidenceException;
import com.selreto.inference.Inference;
import com.selreto.inference.InferenceFactory;
import com.selreto.inference.QueryOptions;
import com.selreto.inference.QueryOutput;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of methods for determining the association between two or more Variables (or groups of Variables).
 */
public final class Association {
    /**
     * Private so the class is only used through its static methods.
     */
    private Association() {
    }

    /**
     * Calculates information measures of association between discrete variables, or discrete and Gaussian variables.
     *
     * @param pairs   A list of AssociationPair containing the variables or groups of variables to be measured.
     * @param evidence The evidence to apply.
     * @return Measures of information between the pair.
     * @throws InconsistentEvidenceException  The evidence is inconsistent.
     */
    public static AssociationOutput calculate(List<AssociationPair> pairs,
                                              Evidence evidence,
                                              AssociationOptions options) throws InconsistentEvidenceException {
        if (pairs == null) {
            throw new NullPointerException("pairs");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        // Empty input is rejected up front because the network is later taken from the first pair.
        if (pairs.size() == 0) {
            throw new IllegalArgumentException("pairs list is empty");
        }
        // Holds each pair's joint distribution at the same index as the pair, so results can be
        // read back after the shared query.
        Distribution[] distributions = new Distribution[pairs.size()];
        for (int i = 0; i < pairs.size(); i++) {
            AssociationPair pair;
            if ((pair = pairs.get(i)) == null) {
                throw new NullPointerException("Pairs cannot contain null elements");
            }
            validatePairVariables(pair.getX());
            validatePairVariables(pair.getY());
        }
        // All pairs are queried on this one network; the checks above guarantee that the first X
        // list is non-empty and that its variable has a node and a network.
        Network network = pairs.get(0).getX().get(0).getVariable().getNode().getNetwork();
        InferenceFactory inferenceFactory;
        Inference inference = (inferenceFactory = options.getInferenceFactory()).createInferenceEngine(network);
        QueryOptions queryOptions = inferenceFactory.createQueryOptions();
        QueryOutput output = inferenceFactory.createQueryOutput();
        // Null evidence leaves the new engine's evidence untouched; otherwise the given evidence
        // is copied into the engine's own evidence object.
        if (evidence != null) {
            inference.getEvidence().copy(evidence);
        }
        for (int i = 0; i < pairs.size(); i++) {
            AssociationPair pair = pairs.get(i);
            List contexts;
            (contexts = new ArrayList<>()).addAll(pair.getX());
            contexts.addAll(pair.getY());
            // Joint distribution over X followed by Y; a single continuous member anywhere forces
            // a CLGaussian.
            Distribution distribution = hasContinuousVariable(contexts) ? new CLGaussian(contexts) : new Table(contexts);
            distributions[i] = distribution;
            inference.getQueryDistributions().add(distribution);
        }
        // One query fills every registered distribution, so it must come after all pairs are added
        // and before any is read.
        inference.query(queryOptions, output);
        List pairOutputs = new ArrayList<>();
        for (int i = 0; i < pairs.size(); i++) {
            AssociationPair pair = pairs.get(i);
            double mutualInformation;
            Double symMutualInformation = null;
            Double proficiencyXGivenY = null;
            Double proficiencyYGivenX = null;
            Double entropyX = null;
            Double entropyY = null;
            Distribution distribution = distributions[i];
            boolean continuousX = hasContinuousVariable(pair.getX());
            boolean continuousY = hasContinuousVariable(pair.getY());
            mutualInformation = InformationMeasures.mutualInformation(distribution, pair.getX(), pair.getY(), null, false);
            {
                // The marginal distributions of X and Y are derived from the queried joint rather
                // than by a second query.
                Distribution xDistribution = continuousX ? new CLGaussian(pair.getX()) : new Table(pair.getX());
                Distribution yDistribution = continuousY ? new CLGaussian(pair.getY()) : new Table(pair.getY());
                xDistribution.marginalize(distribution);
                yDistribution.marginalize(distribution);
                entropyX = InformationMeasures.entropy(xDistribution, null, false);
                entropyY = InformationMeasures.entropy(yDistribution, null, false);
            }
            // Each ratio is left null when its denominator is zero; for example, mutual
            // information 0.5 with H(X)=1.0 gives a proficiency of X given Y of 0.5.
            if (entropyX != 0) {
                proficiencyXGivenY = mutualInformation / entropyX;
            }
            if (entropyY != 0) {
                proficiencyYGivenX = mutualInformation / entropyY;
            }
            // With H(X)=1.0, H(Y)=0.5 and mutual information 0.5, the symmetric value is
            // 2*0.5/1.5, about 0.667.
            if (entropyX + entropyY != 0) {
                symMutualInformation = 2 * mutualInformation / (entropyX + entropyY);
            }
            pairOutputs.add(new AssociationPairOutput(pair, mutualInformation, proficiencyXGivenY, proficiencyYGivenX, symMutualInformation, entropyX, entropyY));
        }
        return new AssociationOutput(pairOutputs);
    }

    /**
     * Returns true at the first continuous variable; an empty list returns false.
     */
    private static boolean hasContinuousVariable(List<VariableContext> list) {
        for (VariableContext context : list) {
            if (context.getVariable().getValueType() == VariableValueType.CONTINUOUS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order for each context, so a variable without a node fails before its network
     * is looked up; temporal nodes are refused.
     */
    private static void validatePairVariables(List<VariableContext> list) {
        if (list.size() == 0) {
            throw new IllegalArgumentException("Pair X or Y cannot be empty");
        }
        for (VariableContext context : list) {
            if (context.getVariable().getKind() == VariableKind.FUNCTION) {
                throw new IllegalArgumentException("Pair variables cannot be functions.");
            }
            Node node;
            if ((node = context.getVariable().getNode()) == null) {
                throw new IllegalArgumentException("All pair variables must belong to nodes");
            }
            if (node.getNetwork() == null) {
                throw new IllegalArgumentException("All pair variables must belong to a network");
            }
            if (node.getTemporalType() != TemporalType.CONTEMPORAL) {
                throw new UnsupportedOperationException("Not currently supported for temporal variables");
            }
        }
    }
}
