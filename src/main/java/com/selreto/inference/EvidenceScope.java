/*
 * Collects static helpers for inference, plus a small chain of named-value scopes held by
 * instances. The helpers work in several groups. One group turns evidence into scaled tables and
 * conditional linear Gaussian (CLG) factors. Another spreads hard discrete evidence through tables
 * that contain zeros, and another reads and writes evidence as XML. Others sample and factor
 * Gaussians, normalize tables in linear and log space, and give node/time slots compact indices.
 * The leaf-utility helpers work as a pair: copyLeafUtilityNodes adds one copy of a leaf utility
 * per parent, then prepareUtilityQueries runs a single query over those copies and folds the
 * results back into the caller's saved query distributions.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.ExpressionException;
import com.selreto.HeadTail;
import com.selreto.InvalidNetworkException;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkVariableCollection;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeLinkCollection;
import com.selreto.NodeVariableCollection;
import com.selreto.NoisyType;
import com.selreto.PropagationMethod;
import com.selreto.State;
import com.selreto.StateCollection;
import com.selreto.Table;
import com.selreto.TableIterator;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Instances form a chain of scopes that is searched from the innermost scope outward; no static
 * method reads that chain. Every static member can be called without an instance.
 */
public class EvidenceScope {

    /**
     * Holds only the names defined directly in this scope. The lookup and assign methods reach
     * outer definitions by following parent.
     */
    private Map<String, Object> values;
    /**
     * Is stored by the constructor and returned by getDepth. Neither lookup nor assign reads it.
     */
    private int depth;
    /**
     * Is null for the outermost scope, and that null ends the parent walks in lookup and assign.
     */
    private EvidenceScope parent;

    /**
     * Rewrites the saved queries so that the leaf utility is replaced by each of its copies, runs
     * inference once, and writes the results back into the saved distributions. Each enabled saved
     * query becomes a QueryGroup. A query on leafUtility gets one child per copy node in dup, and
     * any other query gets a single child that uses copyUtilityToLeafUtility unchanged. After the
     * query, a group with one child is copied straight back. For a group with several children,
     * the per-copy results are summed row by row into the saved CLGaussian.
     */
    public static void prepareUtilityQueries(Variable leafUtility, Map<String, Node> dup, QueryDistributionCollection savedQueryDistributions, Inference inference, Map<Variable, Variable> copyUtilityToLeafUtility, QueryOptions options, QueryOutput output) throws InconsistentEvidenceException {

        // Removes any earlier queries so that the one query call below computes only the copied
        // distributions registered here. The caller's originals are kept in
        // savedQueryDistributions.
        inference.getQueryDistributions().clear();

        List<QueryGroup> groups = new ArrayList<QueryGroup>();

        for (QueryDistribution saved : savedQueryDistributions) {

            // A disabled saved query gets no group, so its distribution and results are left
            // untouched by this call.
            if (!saved.getIsEnabled()) {
                continue;
            }

            QueryGroup qg = new QueryGroup();
            qg.setDistribution(saved);

            qg.setChildren(new ArrayList<IdentifierChars>());

            if (saved.getDistribution().getSortedVariables().contains(leafUtility)) {
                // The split results are recombined below from distribution values only. For that
                // reason, log likelihood and distance requests are rejected for any query that
                // contains the leaf utility.
                if (saved.getQueryLogLikelihood()) {
                    throw new UnsupportedOperationException("QueryDistribution.QueryLogLikelihood not supported with the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm.");
                }
                if (saved.getQueryDistance() != QueryDistance.NONE) {
                    throw new UnsupportedOperationException("QueryDistribution.QueryDistance not supported with the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm.");
                }

                // one query per copied leaf utility
                for (Node n : dup.values()) {
                    // Each copy node must hold exactly one variable, and that variable must be a
                    // utility; the error messages name the multi-variable and non-utility parent
                    // cases.
                    if (n.getVariables().size() != 1) {
                        throw new UnsupportedOperationException("The [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm does not currently support a leaf utility with multi-variable parents.");
                    }
                    Variable leafUtilityCopy = n.getVariables().get(0);
                    if (leafUtilityCopy.getKind() != VariableKind.UTILITY) {
                        throw new UnsupportedOperationException("The [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm does not currently support a leaf utility that has non utility parents.");
                    }

                    // map the leaf utility onto its copy
                    Map<Variable, Variable> dupVariables = new HashMap<Variable, Variable>();
                    // Builds a per-copy map from the shared map. An entry keyed by leafUtility
                    // maps leafUtility to this copy, and an entry whose value is leafUtility
                    // becomes copy to leafUtility. Any other entry passes through unchanged. For
                    // example, the entries A to leafUtility and B to leafUtility collapse into the
                    // single entry leafUtilityCopy to leafUtility.
                    for (Map.Entry<Variable, Variable> pair : copyUtilityToLeafUtility.entrySet()) {
                        if (pair.getKey() == leafUtility) {
                            dupVariables.put(pair.getKey(), leafUtilityCopy);
                        }
                        else if (pair.getValue() == leafUtility) {
                            dupVariables.put(leafUtilityCopy, pair.getValue());
                        }
                        else {
                            dupVariables.put(pair.getKey(), pair.getValue());
                        }
                    }

                    IdentifierChars tuple = new IdentifierChars();
                    tuple.setVariableMap(dupVariables);

                    // The distribution given to inference is built from saved through
                    // dupVariables. The same map is kept on the tuple so that
                    // copyDistributionValues can map the result back after the query.
                    tuple.setDistribution(AdjacencyMatrix.copyQueryDistribution(saved, dupVariables));

                    qg.getChildren().add(tuple);

                    // Registers the copied distribution with inference, so that every group is
                    // answered by the single query call below.
                    inference.getQueryDistributions().add(tuple.getDistribution());
                }
            }
            else {
                // A query without the leaf utility gets exactly one child, built with the caller's
                // map rather than a per-copy map.
                IdentifierChars tuple = new IdentifierChars();
                tuple.setDistribution(AdjacencyMatrix.copyQueryDistribution(saved, copyUtilityToLeafUtility));
                tuple.setVariableMap(copyUtilityToLeafUtility);
                qg.getChildren().add(tuple);

                inference.getQueryDistributions().add(tuple.getDistribution());
            }

            groups.add(qg);

        }

        // Must run after every child is registered and before any result is copied back. The loop
        // below reads the answers from the children's distributions.
        inference.query(options, output);

        for (QueryGroup qg : groups) {
            // A single child is the only one whose values are copied straight into the saved
            // distribution, together with its log likelihood and distance. This path also applies
            // when dup holds just one copy node.
            if (qg.getChildren().size() == 1) {
                QueryDistribution src = qg.getDistribution();
                QueryDistribution cpy = qg.getChildren().get(0).getDistribution();
                Map<Variable, Variable> dupVariables = qg.getChildren().get(0).getVariableMap();

                Distribution distTo = src.getDistribution();
                Distribution distFrom = cpy.getDistribution();

                copyDistributionValues(distFrom, distTo, dupVariables);
                copyQueryResults(cpy, src);
                continue;
            }

            // map each copied query result back onto a copy of the original distribution
            List<Distribution> marginalized = new ArrayList<Distribution>();
            for (IdentifierChars tuple : qg.getChildren()) {
                // Each child's result is mapped onto its own copy of the original distribution, so
                // that every copy shares the original variable layout before the copies are
                // combined.
                Distribution cpy = qg.getDistribution().getDistribution().copy();
                Distribution from = tuple.getDistribution().getDistribution();
                copyDistributionValues(from, cpy, tuple.getVariableMap());
                marginalized.add(cpy);
            }

            // A group with several children must hold a CLGaussian, because the cast fails for any
            // other distribution type.
            CLGaussian result = (CLGaussian)qg.getDistribution().getDistribution();

            for (int i = 0; i < marginalized.size(); i++) {
                CLGaussian saved = (CLGaussian)marginalized.get(i);

                // all copies are expected to share the same discrete probabilities
                if (i == 0) {
                    // The first mapped copy seeds result through marginalize. Every later copy is
                    // added onto result row by row.
                    result.marginalize(saved);
                }
                else {
                    // For each row, the discrete probability must match the first copy's within
                    // 0.001, the copy must have no continuous tail, and it must have exactly one
                    // continuous head. The copy's mean and variance are then added to result. For
                    // example, if a row holds mean 2 and variance 1 and the next copy has mean 3
                    // and variance 0.5, the row ends with mean 5 and variance 1.5.
                    for (int rix = 0; rix < saved.getTable().size(); rix++) {
                        if (Math.abs(saved.getTable().get(rix) - marginalized.get(0).getTable().get(rix)) > 0.001) {
                            throw new IllegalStateException("Expected equal probabilities");
                        }

                        if (saved.getSortedContinuousTail().size() != 0) {
                            throw new UnsupportedOperationException("The [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm does not support joint queries containing both the leaf utility and other tail continuous variables.");
                        }
                        if (saved.getSortedContinuousHead().size() != 1) {
                            throw new UnsupportedOperationException("The [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm does not support joint queries containing both the leaf utility and any of its parent utilities");
                        }
                        double saved_mean = saved.getMean(rix, 0);
                        double saved_variance = saved.getVariance(rix, 0);

                        result.setMean(rix, 0, saved_mean + result.getMean(rix, 0));

                        double resultVariance = result.getVariance(rix, 0);

                        result.setVariance(rix, 0, saved_variance + resultVariance);

                    }
                }
            }

            // These checks run after the combination, so a multi-child group that asks for log
            // likelihood or distance throws only once its values have already been summed.
            if (qg.getDistribution().getQueryLogLikelihood()) {
                throw new UnsupportedOperationException();
            }
            if (qg.getDistribution().getQueryDistance() != QueryDistance.NONE) {
                throw new UnsupportedOperationException();
            }

        }

    }

    /**
     * Starts with an empty value map. The name argument is not stored.
     */
    public EvidenceScope(String name, int depth, EvidenceScope parent) {
        this.values = new HashMap<String, Object>();
        this.depth = depth;
        this.parent = parent;
    }

    /**
     * Returns the value from the nearest scope that defines name, so an inner definition hides an
     * outer one. The test uses containsKey, so a name defined with a null value is found and
     * returns null. If no scope in the chain has the name, the method throws
     * IllegalStateException.
     */
    public Object lookup(String name, boolean callStack) {

        EvidenceScope scope = this;

        while (scope != null) {

            if (scope.values.containsKey(name)) {
                return scope.values.get(name);
            }

            scope = scope.getParent();

        }

        throw new IllegalStateException("Call stack does not contain a value for key [" + name + "].  Have you assigned a value to [" + name + "]?");

    }

    /**
     * Always writes to this scope only. It hides any outer definition with the same name, and it
     * overwrites an earlier definition in this scope.
     */
    public void define(String name, Object value) {
        values.put(name, value);
    }

    /**
     * Updates the nearest scope that already defines name and never creates an entry. If the name
     * is not defined anywhere up the parent chain, the method throws, so define must come first.
     */
    public void assign(String name, Object value) {
        EvidenceScope scope = this;

        while (scope != null) {

            if (scope.values.containsKey(name)) {
                scope.values.put(name, value);
                return;
            }

            scope = scope.getParent();

        }

        throw new IllegalStateException("Call stack does not contain a value for key [" + name + "].  Have you defined a variable named [" + name + "]?");

    }


    public int getDepth() {
        return this.depth;
    }

    public EvidenceScope getParent() {
        return this.parent;
    }


    // computes a pair of independent standard normal samples (polar method)
    public static void nextGaussianPair(Random rnd, Pair<Double, Double> pair) {

        for (; ; ) {
            double u = rnd.nextDouble() * 2 - 1;
            double v = rnd.nextDouble() * 2 - 1;
            double s = u * u + v * v;
            if (s <= 1 && s > 0) {

                double multiplier = Math.log(s);
                // If the log is negative infinity, the pair is set to zeros instead of letting the
                // multiplier become infinite or NaN.
                if (isNegativeInfinity(multiplier)) {
                    pair.first = 0.0;
                    pair.second = 0.0;
                    return;
                }
                multiplier = Math.sqrt(-2 * multiplier / s);
                pair.first = u * multiplier;
                pair.second = v * multiplier;
                return;
            }
        }

    }

    /**
     * Draws one sample from row 0 of the CLG as the means plus L times z. L is the
     * lower-triangular cholfFactor and z holds standard normals, so the sample gets the factored
     * covariance. Each sampled head value is written into instantiatedEvidence as continuous
     * evidence. The method always returns true. For example, with zero means, L = [[2, 0], [1, 1]]
     * and z = (0.5, -1), the heads become 1 and -0.5.
     */
    public static boolean sampleGaussian(CLGaussian cl, int ix, double[][] cholfFactor, Evidence instantiatedEvidence, Integer time, Random rnd) {

        double[] head = new double[cl.getSortedContinuousHead().size()];

        for (int cs = 0; cs < cl.getSortedContinuousHead().size(); cs++) {
            head[cs] = cl.getMean(0, cs);
        }

        Pair<Double, Double> pair = new Pair<Double, Double>();
        double z1 = 0;
        double z2 = Double.NaN;
        boolean cached = false;

        // each generated pair supplies two consecutive standard normal values
        for (int row = 0; row < head.length; row++) {
            // Uses both halves of each pair: row 0 takes pair.first, row 1 takes the cached
            // pair.second, and row 2 draws a new pair.
            if (cached) {
                z1 = z2;
            }
            else {
                nextGaussianPair(rnd, pair);
                z1 = pair.first;
                z2 = pair.second;
            }
            cached = !cached;
            // Only entries with col at or above row are read, because cholfFactor is
            // lower-triangular, and row supplies the z index.
            for (int col = row; col < head.length; col++) {
                head[col] += z1 * cholfFactor[col][row];
            }
        }

        for (int ids = 0; ids < head.length; ids++) {
            VariableContext dsd = cl.getSortedContinuousHead().get(ids);
            Variable variable = dsd.getVariable();
            Integer vtime = dsd.getTime();
                // A non-null context time is shifted by time before the evidence is set, so a
                // context at time 1 with time 5 is written at time 6. The time argument must then
                // be non-null, or unboxing it throws.
                if (vtime != null) {
                    vtime = vtime.intValue() + time.intValue();
                }
            instantiatedEvidence.set(variable, Double.valueOf(head[ids]), vtime);
        }

        return true;
    }

    /**
     * A null cancellation object means the query can never be cancelled. Otherwise a set cancel
     * flag raises CancellationException, which unwinds the caller's work.
     */
    public static void checkCancellation(QueryOptions options) {
        if (options.getCancellation() == null) return;
        if (options.getCancellation().getCancel()) {
            throw new CancellationException();
        }
    }

    /**
     * Maps java.lang.Character general categories onto UnicodeCategory names. Several names differ
     * between the two: start and end punctuation become open and close punctuation, combining
     * spacing mark becomes spacing combining mark, and unassigned becomes other not assigned. Any
     * category not listed throws IllegalStateException. isJavaSpace uses this method for
     * characters above 255.
     */
    static UnicodeCategory charCategory(char ch) {
        switch(Character.getType(ch)) {
            case Character.COMBINING_SPACING_MARK:
                return UnicodeCategory.SPACING_COMBINING_MARK;
            case Character.CONNECTOR_PUNCTUATION :
                return UnicodeCategory.CONNECTOR_PUNCTUATION;
            case Character.CONTROL :
                return UnicodeCategory.CONTROL;
            case Character.CURRENCY_SYMBOL:
                return UnicodeCategory.CURRENCY_SYMBOL;
            case Character.DASH_PUNCTUATION:
                return UnicodeCategory.DASH_PUNCTUATION;
            case Character.DECIMAL_DIGIT_NUMBER:
                return UnicodeCategory.DECIMAL_DIGIT_NUMBER;
            case Character.ENCLOSING_MARK:
                return UnicodeCategory.ENCLOSING_MARK;
            case Character.END_PUNCTUATION:
                return UnicodeCategory.CLOSE_PUNCTUATION;
            case Character.FINAL_QUOTE_PUNCTUATION:
                return UnicodeCategory.FINAL_QUOTE_PUNCTUATION;
            case Character.FORMAT:
                return UnicodeCategory.FORMAT;
            case Character.INITIAL_QUOTE_PUNCTUATION:
                return UnicodeCategory.INITIAL_QUOTE_PUNCTUATION;
            case Character.LETTER_NUMBER:
                return UnicodeCategory.LETTER_NUMBER;
            case Character.LINE_SEPARATOR:
                return UnicodeCategory.LINE_SEPARATOR;
            case Character.LOWERCASE_LETTER:
                return UnicodeCategory.LOWERCASE_LETTER;
            case Character.MATH_SYMBOL:
                return UnicodeCategory.MATH_SYMBOL;
            case Character.MODIFIER_LETTER:
                return UnicodeCategory.MODIFIER_LETTER;
            case Character.MODIFIER_SYMBOL:
                return UnicodeCategory.MODIFIER_SYMBOL;
            case Character.NON_SPACING_MARK:
                return UnicodeCategory.NON_SPACING_MARK;
            case Character.OTHER_LETTER:
                return UnicodeCategory.OTHER_LETTER;
            case Character.OTHER_NUMBER:
                return UnicodeCategory.OTHER_NUMBER;
            case Character.OTHER_PUNCTUATION:
                return UnicodeCategory.OTHER_PUNCTUATION;
            case Character.OTHER_SYMBOL:
                return UnicodeCategory.OTHER_SYMBOL;
            case Character.PARAGRAPH_SEPARATOR:
                return UnicodeCategory.PARAGRAPH_SEPARATOR;
            case Character.PRIVATE_USE:
                return UnicodeCategory.PRIVATE_USE;
            case Character.SPACE_SEPARATOR:
                return UnicodeCategory.SPACE_SEPARATOR;
            case Character.START_PUNCTUATION:
                return UnicodeCategory.OPEN_PUNCTUATION;
            case Character.SURROGATE:
                return UnicodeCategory.SURROGATE;
            case Character.TITLECASE_LETTER:
                return UnicodeCategory.TITLECASE_LETTER;
            case Character.UNASSIGNED:
                return UnicodeCategory.OTHER_NOT_ASSIGNED;
            case Character.UPPERCASE_LETTER:
                return UnicodeCategory.UPPERCASE_LETTER;
            default:
                throw new IllegalStateException();
        }

    }

    // performs a cholesky factorization of the covariance of the first row of a CLG
    static double[][] choleskyFactor(CLGaussian dist, int ix, Ref<Boolean> spd) {
        int h = dist.getSortedContinuousHead().size();                                        // head size
        double[][] factor = new double[h][];
        spd.value = true;
        for (int hc = 0; hc < h; hc++) {
            factor[hc] = new double[h];
        }
        for (int row = 0; row < h; row++) {
            double[] rowArr = factor[row];

            // compute the off diagonal elements of the row
            double sum = 0;
            // Each off-diagonal entry subtracts the dot product of the two rows' earlier entries
            // and divides by the column's diagonal. This requires column col to be finished, which
            // the row-by-row order ensures.
            for (int col = 0; col < row; col++) {
                double[] colArr = factor[col];
                double s = 0;
                for (int k = 0; k < col; k++) {
                    s += colArr[k] * rowArr[k];
                }

                double varAtRowCol = dist.getCovariance(0, row, col);
                s = (varAtRowCol - s) / factor[col][col];

                rowArr[col] = s;
                sum += s * s;


            }
            // handle diagonal
            double varAtRow2 = dist.getCovariance(0, row, row);

            sum = varAtRow2 - sum;
            // spd becomes false as soon as any pivot is not strictly positive and stays false. The
            // diagonal is then clamped to zero before the square root, so a factor is still
            // returned.
            spd.value = spd.value && sum > 0;

            sum = Math.sqrt(Math.max(sum, 0));
            rowArr[row] = sum;

            // upper triangle is zero
            for (int col = row + 1; col < h; col++) {
                rowArr[col] = 0;
            }

        }
        return factor;
    }

    // finds the coerced numeric type for the specified value, null is not coerced to a numeric value
    public static Object coerceNumeric(Object value, Object type) {
        if (value == null) {
            return value;
        }
        else if ((value instanceof Integer) && (type instanceof Double)) {
            return (double) ((int)value);
        }
        else if ((value instanceof Integer) && (type instanceof Float)) {
            return (float) ((int)value);
        }
        else if ((value instanceof Float) && (type instanceof Double)) {
            return (double) ((float)value);
        }
        return value;
    }

    /**
     * Coerces a toward b first, then b toward the already coerced a, so mixed numbers compare in
     * the wider type. For example, Integer 2 and Double 2.0 both become 2.0 and compare equal.
     * Float 1.5 and Integer 1 become floats 1.5 and 1.0, which are not equal.
     */
    public static boolean valuesEqual(Object a, Object b) {

        // coerce to same type
        a = coerceNumeric(a, b);
        b = coerceNumeric(b, a);

        // Compares unboxed primitives with ==, so two Double NaN values are never equal and 0.0
        // equals -0.0.
        if ((a instanceof Integer) && (b instanceof Integer)) {
            return ((int) a == (int) b) ? true : false;
        }
        if ((a instanceof Double) && (b instanceof Double)) {
            return ((double)a == (double)b) ? true : false;
        }
        if ((a instanceof Float) && (b instanceof Float)) {
            return ((float) a == (float) b) ? true : false;
        }
        if ((a instanceof String) && (b instanceof String)) {

            if (a == null) {
                return ((String) b) == null ? true : false;
            }

            return ((String)a).equals((String)b);
        }
        if ((a instanceof Boolean) && (b instanceof Boolean)) {
            return ((boolean)a == (boolean)b) ? true : false;
        }

        // Any pair not matched above throws, including null operands, Long or Character values,
        // and mixed kinds such as String against Integer.
        throw new ExpressionException("Comparison of types [" + typeName(a) + "] and [" + typeName(b) + "] not supported.");
    }

    /**
     * Gives error messages a readable name for null instead of calling getClass on it.
     */
    private static String typeName(Object v) {
        if (v == null) {
            return "null";
        }
        return v.getClass().getName();
    }

    /**
     * Marginalizes tempResults onto saved's distribution and divides saved's distribution by the
     * result. The quotient's table is copied into toQD's distribution, followed by its log
     * likelihood and distance. For a CLG, the means, the upper-triangle covariances and the
     * weights are copied row by row as well. toQD must therefore already have the same table size,
     * and for a CLG the same head and tail counts.
     */
    public static void copyMarginalInto(QueryDistribution saved, Distribution tempResults, QueryDistribution toQD) {

        tempResults.marginalize(saved.getDistribution());

        Distribution fromDist = saved.getDistribution().divide(tempResults);

        Distribution toDist = toQD.getDistribution();

        fromDist.getTable().copyTo(toDist.getTable());

        CLGaussian fromCLG = fromDist instanceof CLGaussian ? (CLGaussian)fromDist : null;
        if (fromCLG != null) {
            CLGaussian toCLG = (CLGaussian)toDist;

            for (int rix = 0; rix < fromCLG.getTable().size(); rix++) {

                for (int cs = 0; cs < fromCLG.getSortedContinuousHead().size(); cs++) {
                    toCLG.setMean(rix, cs, fromCLG.getMean(rix, cs));

                    // Only cs2 from cs upward is copied; the full matrix is presumed to come from
                    // the symmetric setter.
                    for (int cs2 = cs; cs2 < fromCLG.getSortedContinuousHead().size(); cs2++) {
                        toCLG.setCovariance(rix, cs, cs2, fromCLG.getCovariance(rix, cs, cs2));
                    }

                    for (int ts = 0; ts < fromCLG.getSortedContinuousTail().size(); ts++) {
                        toCLG.setWeight(rix, cs, ts, fromCLG.getWeight(rix, cs, ts));
                    }

                }

            }


        }

        copyQueryResults(saved, toQD);

    }

    // multiplies together the CLG factors that share a multi-variable or continuous node of the distribution, then instantiates evidence on the product
    static Distribution[] multiplyGaussianFactors(Distribution[] results_dist, Distribution tempResults, Evidence evidence_instantiated, Ref<Double> loss2) {

        loss2.value = 0.0;

        VariableContextCollection sortedVariables = tempResults.getSortedVariables();
        int vc = sortedVariables.size();

        boolean needsMerge = false;

        for (int vci = 0; vci < vc; vci++) {

            Variable v = sortedVariables.get(vci).getVariable();

            if (v.getNode().getVariables().size() != 1) {
                needsMerge = true;
                break;
            }

            if (v.getValueType() != VariableValueType.DISCRETE) {
                needsMerge = true;
                break;
            }

        }

        if (!needsMerge) {
            return results_dist;
        }

        List<Distribution> just_copy_input = new ArrayList<Distribution>(Arrays.asList(results_dist));

        for (int vci = 0; vci < vc; vci++) {

            Variable v = sortedVariables.get(vci).getVariable();
            Node n = v.getNode();

            if (n.getVariables().size() == 1 && v.getValueType() == VariableValueType.DISCRETE) {
                continue;
            }

            Integer time = sortedVariables.get(vci).getTime();
            Integer[] collectVariablesAndTimes = null;
            // For a timed context, every variable of the node is matched at that same time. A null
            // time array passes null times to containsAny.
            if (time != null) {
                collectVariablesAndTimes = new Integer[n.getVariables().size()];
                for (int mvi = 0; mvi < collectVariablesAndTimes.length; mvi++) {
                    collectVariablesAndTimes[mvi] = time;
                }
            }

            List<CLGaussian> multivar_results = new ArrayList<CLGaussian>();

            // Walks backward so that remove(i) does not shift the entries that have not been
            // visited yet.
            for (int i = just_copy_input.size() - 1; i >= 0; i--) {

                CLGaussian copy = just_copy_input.get(i) instanceof CLGaussian ? (CLGaussian)just_copy_input.get(i) : null;
                if (copy != null) {
                    if (copy.getSortedVariables().containsAny(n.getVariables(), collectVariablesAndTimes == null ? null : Arrays.asList(collectVariablesAndTimes))) {
                        just_copy_input.remove(i);
                        multivar_results.add(copy);
                    }
                }

            }

            // A single gathered factor is put back as it was, with no evidence instantiation and
            // no contribution to loss2.
            if (multivar_results.size() == 1) {
                just_copy_input.add(multivar_results.get(0));
            }
            else if (multivar_results.size() > 1) {

                CLGaussian next = multivar_results.get(0);
                // Multiplies left to right, so three factors give (f0 * f1) * f2.
                for (int mv = 1; mv < multivar_results.size(); mv++) {
                    next = next.multiply(multivar_results.get(mv));
                }

                // instantiate our collected CLG and add back to container
                Ref<Double> loss = new Ref<Double>();
                just_copy_input.add(EvidenceScope.instantiateEvidence(next, evidence_instantiated, loss));

                double ll = loss.value;
                loss2.value += ll;
            }

        }

        return just_copy_input.toArray(new Distribution[just_copy_input.size()]);
    }


    /**
     * Returns the largest change between two distributions of the same shape. Table entries are
     * compared as absolute differences, and CLG means, upper-triangle covariances and weights as
     * relative differences. Tables of different sizes throw. When table is a CLGaussian, src is
     * cast to CLGaussian as well. Any NaN or infinite value throws through relativeDifference.
     */
    public static double maxDifference(Distribution table, Distribution src) {

        Table a = table.getTable();
        Table b = src.getTable();

        if (a.size() != b.size()) {
            throw new IllegalStateException();
        }

        double loss2 = 0.0;

        for (int ai = 0; ai < a.size(); ai++) {
            loss2 = Math.max(loss2, relativeDifference(a.get(ai), b.get(ai), true, false));
        }

        CLGaussian ai2 = table instanceof CLGaussian ? (CLGaussian)table : null;
        if (ai2 != null) {
            CLGaussian bi2 = (CLGaussian)src;
            int h = ai2.getSortedContinuousHead().size();
            int t = ai2.getSortedContinuousTail().size();
            for (int ai = 0; ai < a.size(); ai++) {

                for (int hi = 0; hi < h; hi++) {
                    loss2 = Math.max(loss2, relativeDifference(ai2.getMean(ai, hi), bi2.getMean(ai, hi), false, false));
                    for (int hi2 = hi; hi2 < h; hi2++) {
                        loss2 = Math.max(loss2, relativeDifference(ai2.getCovariance(ai, hi, hi2), bi2.getCovariance(ai, hi, hi2), false, false));
                    }
                    for (int ti = 0; ti < t; ti++) {
                        loss2 = Math.max(loss2, relativeDifference(ai2.getWeight(ai, hi, ti), bi2.getWeight(ai, hi, ti), false, false));
                    }
                }

            }

        }

        return loss2;
    }

    /**
     * With absolute set, returns |x1 - x2|. Otherwise the difference is divided by the larger
     * magnitude, unless the difference or either value is below 1e-07. For example, 100 and 101
     * give 1 / 101 = 0.0099, while 0 and 0.5 give 0.5 because one side is near zero.
     */
    public static double relativeDifference(double x1, double x2, boolean absolute, boolean finite) {

        if (Double.isNaN(x1) || Double.isNaN(x2)) {
            throw new IllegalStateException("A parameter value of NaN was detected");
        }
        if (Double.isInfinite(x1) || Double.isInfinite(x2)) {
            throw new IllegalStateException("A parameter value of + or -Infinity was detected");
        }

        double value = Math.abs(x1 - x2);

        if (absolute) return value;

        //absolute change
        if (value < 1e-07) return value;

        // handle either being zero
        if (Math.abs(x1) < 1e-07 || Math.abs(x2) < 1e-07) {
            return value;
        }

        // relative to the larger magnitude
        value = value / Math.max(Math.abs(x1), Math.abs(x2));

        return value;
    }

    // returns the utility of the single leaf node reached from all the given utilities, if any
    public static Variable findCommonUtility(List<Variable> utilities) {
        if (utilities.size() == 0) {
            return null;
        }
        for (Variable utility : utilities) {
            if (utility.getKind() != VariableKind.UTILITY) {
                throw new IllegalArgumentException("Expecting a list of utility variables");
            }
        }
        if (utilities.size() == 1) {
            return utilities.get(0);
        }
        Node leaf = findSingleLeaf(utilities, true);
        if (leaf == null) {
            return null;
        }
        if (leaf.getVariables().size() == 1) {
            return leaf.getVariables().get(0);
        }
        return null;
    }

    /**
     * Returns gaussian unchanged, with logScale 0, when the evidence is empty or any continuous
     * tail remains. Otherwise each observed head is instantiated in turn and the log scales of the
     * steps are summed. The head contexts are read once, before the loop.
     */
    public static Distribution instantiateEvidence(CLGaussian gaussian, Evidence evidence, Ref<Double> logScale) {
        logScale.value = 0.0;
        if (evidence.size() == 0) {
            return gaussian;
        }
        if (gaussian.getSortedContinuousTail().size() != 0) {
            return gaussian;
        }
        VariableContextCollection sortedContinuousHead = gaussian.getSortedContinuousHead();
        int size = sortedContinuousHead.size();
        for (int i = 0; i < size; i++) {
            VariableContext context = sortedContinuousHead.get(i);
            Variable variable = context.getVariable();
            Integer time = context.getTime();
            Double value = evidence.get(variable, time);
            if (value != null) {
                checkNoIntervention(evidence, variable, time, HeadTail.HEAD);
                Pair<Double, Double> scale = new Pair<Double, Double>();
                gaussian = instantiateHead(gaussian, scale, variable, time, value);
                // Only the log part of each step's scale is accumulated; the linear part is read
                // and dropped.
                scale.first.doubleValue();
                double headLogScale = scale.second;
                logScale.value = logScale.value.doubleValue() + headLogScale;
            }
        }
        return gaussian;
    }

    /**
     * Returns a node only when the union of reachable leaves is exactly one node. No leaves, or
     * several distinct leaves, give null.
     */
    public static Node findSingleLeaf(List<Variable> variables, boolean includeLeaves) {
        HashSet<Node> leaves = collectLeaves(variables, true);
        if (leaves.size() == 1) {
            Iterator<Node> iterator = leaves.iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
        }
        return null;
    }

    /**
     * The set merges a leaf reached from several variables, or several times by findLeaves, into
     * one entry.
     */
    public static HashSet<Node> collectLeaves(List<Variable> variables, boolean includeLeaves) {
        HashSet<Node> leaves = new HashSet<Node>();
        for (Variable variable : variables) {
            for (Node leaf : findLeaves(variable.getNode(), includeLeaves)) {
                leaves.add(leaf);
            }
        }
        return leaves;
    }

    // breadth first search for the nodes without outgoing links reachable from the node
    public static List<Node> findLeaves(Node node, boolean includeLeaves) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        Queue<Node> queue = new LinkedList<Node>();
        List<Node> leaves = new ArrayList<Node>();
        queue.add(node);
        while (queue.size() > 0) {
            Node current = queue.remove();
            if (current.getLinksOut().size() == 0) {
                if (includeLeaves) {
                    leaves.add(current);
                }
                continue;
            }
            for (Link link : current.getLinksOut()) {
                Node to = link.getTo();
                if (to != current) {
                    queue.add(to);
                }
            }
        }
        return leaves;
    }

    // marks node/time slots whose continuous heads have evidence as delayed, and optionally classifies each slot
    // as discrete only (2), continuous only (0) or both (1)
    public static void computeNodeStates(int count, Distribution[] distributions, boolean classify, int nodeCount,
            Map<Integer, Integer> indexMap, Evidence evidence, Pair<CacheSlot[], int[]> result) {
        result.first = new CacheSlot[count];
        result.second = null;
        for (int i = 0; i < count; i++) {
            result.first[i] = CacheSlot.YES;
        }
        if (classify) {
            result.second = new int[count];
            for (int i = 0; i < distributions.length; i++) {
                Distribution distribution = distributions[i];
                if (distribution != null) {
                    Table table = distribution.getTable();
                    VariableContextCollection sortedVariables = table.getSortedVariables();
                    int size = sortedVariables.size();
                    for (int j = 0; j < size; j++) {
                        VariableContext context = sortedVariables.get(j);
                        Variable variable = context.getVariable();
                        Integer time = context.getTime();
                        int index = indexMap.get(nodeTimeIndex(variable.getNode(), time, nodeCount)).intValue();
                        result.second[index] |= 1;
                    }
                    CLGaussian gaussian = distributions[i] instanceof CLGaussian ? (CLGaussian) distributions[i] : null;
                    if (gaussian != null) {
                        VariableContextCollection sortedContinuousHead = gaussian.getSortedContinuousHead();
                        int headSize = sortedContinuousHead.size();
                        for (int j = 0; j < headSize; j++) {
                            VariableContext context = sortedContinuousHead.get(j);
                            Variable variable = context.getVariable();
                            Integer time = context.getTime();
                            int index = indexMap.get(nodeTimeIndex(variable.getNode(), time, nodeCount)).intValue();
                            if (evidence.getEvidenceType(variable, time) != EvidenceType.NONE) {
                                result.first[index] = CacheSlot.DELAYED;
                            }
                            result.second[index] |= 2;
                        }
                    }
                }
            }
            // Rewrites the bit masks in place. For example, a mask of 3 becomes 1, a mask of 2
            // becomes 0, and masks of 1 or 0 become 2.
            int[] kinds = result.second;
            for (int i = 0; i < kinds.length; i++) {
                int kind = kinds[i];
                if ((kind & 2) > 0) {
                    if ((kind & 1) > 0) {
                        kinds[i] = 1;
                    } else {
                        kinds[i] = 0;
                    }
                } else {
                    kinds[i] = 2;
                }
            }
        }
    }

    /**
     * Fires onInstantiate only for a DELAYED slot and then resets that slot to YES, so the
     * callback runs at most once per slot. The return value says whether it fired.
     */
    static boolean markDelayed(Callback<Integer> onInstantiate, Variable variable, Integer time, Network network,
            CacheSlot[] states, Map<Integer, Integer> indexMap) {
        Node node = variable.getNode();
        int index = indexMap.get(nodeTimeIndex(node, time, network.getNodes().size())).intValue();
        if (states[index] == CacheSlot.DELAYED) {
            onInstantiate.invoke(index);
            states[index] = CacheSlot.YES;
            return true;
        }
        return false;
    }

    /**
     * Clears the evidence first, so the result holds only what the stream contains. DTD handling
     * and external entities are turned off on the reader. variable, time and softValues carry
     * state across events: Variable and TimeValue set them, Soft and SoftValue fill soft
     * likelihoods, and the end of a Soft element stores them. Elements with other names are
     * skipped.
     */
    public static void readEvidenceXml(Evidence evidence, InputStream input) throws XMLStreamException {
        if (input == null) {
            throw new NullPointerException("input");
        }
        Network network = evidence.getNetwork();
        Variable variable = null;
        Integer time = null;
        double[] softValues = null;
        evidence.clear();
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(input);
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLStreamReader.START_ELEMENT:
                    {
                        String localName = reader.getLocalName();
                        if (localName != null && localName.equals("Evidence")) {
                            // Documents whose version is above 9.0 are rejected. A missing weight
                            // leaves the evidence weight as it is after clear.
                            double version = parseXmlDouble(reader.getAttributeValue("", "version"));
                            if (version > 9.0) {
                                throw new IllegalStateException(String.format("Version [%f] and earlier supported only, check for newer versions of the software",
                                        Double.valueOf(9.0)));
                            }
                            String weight = reader.getAttributeValue("", "weight");
                            if (!isNullOrEmpty(weight)) {
                                evidence.setWeight(parseXmlDouble(weight));
                            }
                            continue;
                        }
                        if (localName != null && localName.equals("Soft")) {
                            // Needs an enclosing Variable element, because the array is sized by
                            // that variable's states. States with no SoftValue keep 0.0.
                            softValues = new double[variable.getStates().size()];
                            continue;
                        }
                        if (localName != null && localName.equals("SoftValue")) {
                            State state = readState(variable, reader);
                            double value = parseXmlDouble(reader.getAttributeValue("", "value"));
                            softValues[state.getIndex()] = value;
                            continue;
                        }
                        if (localName != null && localName.equals("TimeValue")) {
                            EvidenceType type = readEvidenceType(reader);
                            Integer valueTime = null;
                            String timeText = reader.getAttributeValue("", "time");
                            if (!isNullOrEmpty(timeText)) {
                                valueTime = parseInt(timeText);
                            }
                            // The time is kept after this element so that a following Soft element
                            // is stored at it. A TimeValue without a time attribute sets the time
                            // back to null.
                            time = valueTime;
                            InterventionType intervention = readInterventionType(reader);
                            if (type == EvidenceType.HARD) {
                                readHardEvidence(evidence, variable, time, reader, intervention);
                            }
                            continue;
                        }
                        if (localName != null && localName.equals("Variable")) {
                            String name = reader.getAttributeValue("", "name");
                            // Variable names are matched exactly against the network. An unknown
                            // name stops the whole read with XMLStreamException.
                            if ((variable = network.getVariables().get(name)) == null) {
                                throw new XMLStreamException("Variable [" + name + "] not found.  Names are case sensitive");
                            }
                            EvidenceType type = readEvidenceType(reader);
                            InterventionType intervention = readInterventionType(reader);
                            if (type == EvidenceType.HARD) {
                                readHardEvidence(evidence, variable, null, reader, intervention);
                            }
                        }
                        continue;
                    }
                case XMLStreamReader.END_ELEMENT:
                    {
                        String localName = reader.getLocalName();
                        // Resets the per-variable state so that a later Variable element does not
                        // inherit an earlier time or soft array.
                        if (localName != null && localName.equals("Variable")) {
                            variable = null;
                            softValues = null;
                            time = null;
                            continue;
                        }
                        if (localName != null && localName.equals("Soft")) {
                            evidence.setStates(variable, softValues, time);
                        }
                        continue;
                    }
                default:
                    continue;
            }
        }
    }

    /**
     * A missing or empty attribute means HARD. Only the lower-case and capitalized spellings of
     * each type are accepted, and any other text throws.
     */
    private static EvidenceType readEvidenceType(XMLStreamReader reader) throws XMLStreamException {
        EvidenceType type = EvidenceType.HARD;
        String value = reader.getAttributeValue("", "evidenceType");
        if (!isNullOrEmpty(value)) {
            if (value != null && value.equals("hard") || value != null && value.equals("Hard")) {
                type = EvidenceType.HARD;
            } else if (value != null && value.equals("none") || value != null && value.equals("None")) {
                type = EvidenceType.NONE;
            } else if (value != null && value.equals("soft") || value != null && value.equals("Soft")) {
                type = EvidenceType.SOFT;
            } else {
                if ((value == null || !value.equals("temporal")) && (value == null || !value.equals("Temporal"))) {
                    throw new XMLStreamException(String.format("Evidence type [%s] not recognized", value));
                }
                type = EvidenceType.TEMPORAL;
            }
        }
        return type;
    }

    /**
     * A missing or empty attribute means NONE. Only the lower-case forms none, do and
     * notApplicable are accepted.
     */
    private static InterventionType readInterventionType(XMLStreamReader reader) throws XMLStreamException {
        InterventionType type = InterventionType.NONE;
        String value = reader.getAttributeValue("", "interventionType");
        if (!isNullOrEmpty(value)) {
            if (value != null && value.equals("none")) {
                type = InterventionType.NONE;
            } else if (value != null && value.equals("do")) {
                type = InterventionType.DO;
            } else {
                if (value == null || !value.equals("notApplicable")) {
                    throw new XMLStreamException(String.format("Intervention type [%s] not recognized", value));
                }
                type = InterventionType.NOT_APPLICABLE;
            }
        }
        return type;
    }

    /**
     * Discrete variables take the state attribute. Other variables need a value attribute, parsed
     * by parseXmlDouble, so NaN, INF and -INF are accepted.
     */
    private static void readHardEvidence(Evidence evidence, Variable variable, Integer time, XMLStreamReader reader,
            InterventionType intervention) throws XMLStreamException {
        if (variable.getValueType() == VariableValueType.DISCRETE) {
            evidence.setState(readState(variable, reader), time, intervention);
            return;
        }
        String value = reader.getAttributeValue("", "value");
        if (isNullOrEmpty(value)) {
            throw new XMLStreamException("value attribute not found");
        }
        evidence.set(variable, Double.valueOf(parseXmlDouble(value)), time, intervention);
    }

    /**
     * State names are matched with case sensitivity, and a missing attribute or unknown state
     * throws.
     */
    private static State readState(Variable variable, XMLStreamReader reader) throws XMLStreamException {
        String name = reader.getAttributeValue("", "state");
        if (isNullOrEmpty(name)) {
            throw new XMLStreamException("state attribute not found");
        }
        State state = variable.getStates().get(name);
        if (state == null) {
            throw new XMLStreamException("State [" + name + "] not found.  Names are case sensitive");
        }
        return state;
    }

    /**
     * Writes nothing for a variable without evidence. Hard evidence goes in attributes on the
     * Variable element and soft evidence in a Soft child. Temporal evidence gets one TimeValue
     * child per time from 0 to the maximum time, skipping times without evidence. This is the same
     * layout that readEvidenceXml parses.
     */
    private static void writeVariable(Evidence evidence, Variable variable, XMLStreamWriter writer) throws XMLStreamException {
        EvidenceType evidenceType = evidence.getEvidenceType(variable);
        if (evidenceType == EvidenceType.NONE) {
            return;
        }
        writer.writeStartElement("Variable");
        writer.writeAttribute("name", variable.getName());
        writeEvidenceType(writer, evidenceType);
        writeInterventionType(writer, evidence.getEvidenceTypes(variable).getInterventionType());
        if (evidenceType == EvidenceType.HARD) {
            writeHardEvidence(evidence, variable, null, writer);
        } else if (evidenceType == EvidenceType.SOFT) {
            writeSoftEvidence(evidence, variable, null, writer);
        } else if (evidenceType == EvidenceType.TEMPORAL) {
            int maxTime = evidence.getMaxTime(variable);
            for (int t = 0; t <= maxTime; t++) {
                EvidenceType timeType = evidence.getEvidenceType(variable, Integer.valueOf(t));
                if (timeType != EvidenceType.NONE) {
                    writer.writeStartElement("TimeValue");
                    writeEvidenceType(writer, timeType);
                    writer.writeAttribute("time", String.valueOf(t));
                    writeInterventionType(writer, evidence.getEvidenceTypes(variable, Integer.valueOf(t)).getInterventionType());
                    if (timeType == EvidenceType.HARD) {
                        writeHardEvidence(evidence, variable, Integer.valueOf(t), writer);
                    } else {
                        writeSoftEvidence(evidence, variable, Integer.valueOf(t), writer);
                    }
                    writer.writeEndElement();
                }
            }
        }
        writer.writeEndElement();
    }

    /**
     * Writes nothing for HARD, because the reader treats a missing attribute as HARD. NONE throws,
     * because writeVariable never writes a variable without evidence.
     */
    private static void writeEvidenceType(XMLStreamWriter writer, EvidenceType type) throws XMLStreamException {
        if (type != EvidenceType.HARD) {
            if (type == EvidenceType.SOFT) {
                writer.writeAttribute("evidenceType", "soft");
                return;
            }
            if (type == EvidenceType.TEMPORAL) {
                writer.writeAttribute("evidenceType", "temporal");
                return;
            }
            if (type == EvidenceType.NONE) {
                throw new IllegalStateException();
            }
            throw new IllegalStateException();
        }
    }

    /**
     * Writes an attribute only for DO, while NONE and NOT_APPLICABLE write nothing. Any other
     * value throws.
     */
    private static void writeInterventionType(XMLStreamWriter writer, InterventionType type) throws XMLStreamException {
        if (type != InterventionType.NONE) {
            if (type == InterventionType.DO) {
                writer.writeAttribute("interventionType", "do");
                return;
            }
            if (type != InterventionType.NOT_APPLICABLE) {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Likelihoods of 0.0 are omitted, and the reader's fresh zero-filled array restores them.
     */
    private static void writeSoftEvidence(Evidence evidence, Variable variable, Integer time, XMLStreamWriter writer)
            throws XMLStreamException {
        writer.writeStartElement("Soft");
        double[] values = new double[variable.getStates().size()];
        evidence.getStates(variable, values, time);
        for (int i = 0; i < values.length; i++) {
            double value = values[i];
            if (value != 0.0) {
                writer.writeStartElement("SoftValue");
                writer.writeAttribute("state", variable.getStates().get(i).getName());
                writer.writeAttribute("value", formatXmlDouble(value));
                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
    }

    /**
     * Discrete evidence is written as the state name, which readState resolves back by name.
     * Continuous values go through formatXmlDouble so that infinities and NaN survive
     * parseXmlDouble.
     */
    private static void writeHardEvidence(Evidence evidence, Variable variable, Integer time, XMLStreamWriter writer)
            throws XMLStreamException {
        if (variable.getValueType() == VariableValueType.DISCRETE) {
            int state = evidence.getState(variable, time);
            StateCollection states = variable.getStates();
            writer.writeAttribute("state", states.get(state).getName());
            return;
        }
        writer.writeAttribute("value", formatXmlDouble(evidence.get(variable, time).doubleValue()));
    }

    /**
     * Writes the root Evidence element with version 9.0 and adds weight only when it differs from
     * 1.0. Each variable in the evidence then follows through writeVariable. The writer is flushed
     * and the output stream is not closed, so the caller keeps ownership of it.
     */
    public static void writeEvidenceXml(Evidence evidence, OutputStream output) throws XMLStreamException {
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(output);
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        if (writer == null) {
            throw new NullPointerException("writer");
        }
        writer.writeStartDocument();
        writer.writeStartElement("Evidence");
        writer.writeAttribute("version", formatXmlDouble(9.0));
        if (evidence.getWeight() != 1.0) {
            writer.writeAttribute("weight", formatXmlDouble(evidence.getWeight()));
        }
        Variable[] variables = new Variable[evidence.size()];
        evidence.getVariables(variables);
        int length = variables.length;
        for (int i = 0; i < length; i++) {
            writeVariable(evidence, variables[i], writer);
        }
        writer.writeEndElement();
        writer.flush();
    }

    // assigns a compact index to each distinct node/time slot used by the distributions
    static void indexDistributions(Network network, Distribution[] distributions, int count,
            Quad<int[][], Map<Integer, Integer>, NodeList, IntegerList> result) {
        result.first = new int[count][];
        int nodeCount = network.getNodes().size();
        result.second = new HashMap<Integer, Integer>();
        result.third = new NodeList(4);
        result.fourth = new IntegerList(4);
        int nextIndex = 0;
        HashSet<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < count; i++) {
            // seen only removes repeats within one distribution, such as two variables of the same
            // node. Sharing across distributions comes from result.second.
            seen.clear();
            Distribution distribution = distributions[i];
            VariableContextCollection sortedVariables = distribution.getSortedVariables();
            int size = sortedVariables.size();
            int[] indices = new int[size];
            int used = 0;
            for (int j = 0; j < size; j++) {
                VariableContext context = sortedVariables.get(j);
                Node node = context.getVariable().getNode();
                Integer time = context.getTime();
                int key = nodeTimeIndex(node, time, nodeCount);
                if (seen.add(key)) {
                    Integer index = result.second.get(key);
                    if (index == null) {
                        index = nextIndex;
                        result.second.put(key, nextIndex++);
                        result.third.add(node);
                        result.fourth.add(time);
                    }
                    indices[used++] = index;
                }
            }
            // A distribution with several variables on one node slot gets a shorter array that
            // holds only the filled entries.
            if (used == size) {
                result.first[i] = indices;
            } else {
                int[] trimmed = new int[used];
                for (int j = 0; j < used; j++) {
                    trimmed[j] = indices[j];
                }
                result.first[i] = trimmed;
            }
        }
    }

    /**
     * Multiplies the state counts of every variable on each node. For example, a node with
     * variables of 3 and 4 states gets 12, and a node with one 2-state variable gets 2.
     */
    static int[] stateCounts(int count, Node[] nodes) {
        int[] counts = new int[count];
        for (int i = 0; i < count; i++) {
            Node node = nodes[i];
            int states = 1;
            int size = node.getVariables().size();
            for (int j = 0; j < size; j++) {
                states *= node.getVariables().get(j).getStates().size();
            }
            counts[i] = states;
        }
        return counts;
    }

    /**
     * True only for a node whose single variable is a function. The flag argument does not affect
     * the result.
     */
    public static boolean isFunctionNode(Node node, boolean flag) {
        if (node.getVariables().size() == 1 && node.getVariables().get(0).getKind() == VariableKind.FUNCTION) {
            return true;
        }
        return false;
    }

    /**
     * Mixes estimate, weighted by count, with prior, weighted by priorCount. The regularization
     * term appears only in the denominator, so it pulls the result toward zero. For example,
     * estimate 2, count 8, priorCount 2, regularization 0 and prior 1 give 1.8 with usePrior, and
     * 16 / 10 = 1.6 without it.
     */
    public static double regularizedCovariance(double estimate, double count, double priorCount, double regularization, double prior, boolean usePrior) {
        double weighted = estimate * count;
        if (usePrior) {
            return (weighted + prior * priorCount) / (count + priorCount + regularization);
        }
        return weighted / (count + priorCount + regularization);
    }

    /**
     * With no prior count and no regularization, the estimate is returned as it is. Otherwise
     * prior is weighted by priorCount plus regularization. For example, estimate 2, count 8,
     * priorCount 0, regularization 2 and prior 1 give (16 + 2) / 10 = 1.8.
     */
    public static double regularizedVariance(double estimate, double count, double priorCount, double regularization, double prior) {
        if (!(priorCount > 0.0) && !(regularization > 0.0)) {
            return estimate;
        }
        return (estimate * count + prior * (priorCount + regularization)) / (count + priorCount + regularization);
    }

    /**
     * Writes the statistics into row index of the CLG with regularization ridge.value and tests
     * for positive definiteness. If the test fails, the ridge is raised from 0 to 1e-07 and then
     * multiplied by ten until the covariance passes or the loop bound is reached. ridge.value
     * keeps the value that succeeded, so a caller that reuses the Options starts from there.
     * allowNonSpd is passed through as permission for zero variances.
     */
    public static void updateGaussianStats(GaussianStatistics meanStatistics, GaussianStatistics covarianceStatistics,
            CLGaussian gaussian, int index, double priorWeight, double regularization, boolean useCovariancePrior,
            Options ridge, double varianceFloor, boolean allowNonSpd, Executor<Integer, Double> priorVariance,
            Combiner<Integer, Integer, Double> priorCovariance) {
        applyStatistics(meanStatistics, covarianceStatistics, gaussian, index, 0.0, ridge.value, false, 0.0, allowNonSpd,
                priorVariance, priorCovariance);
        boolean spd;
        if (spd = isPositiveDefinite(gaussian, index, 0.0)) {
            return;
        }
        // increase the regularization by powers of ten until the covariance is positive definite
        while (ridge.value < 9.223372036854776E18) {
            double current = ridge.value;
            // A negative ridge cannot reach positive definiteness by multiplying, so it is
            // rejected.
            if (current < 0.0) {
                throw new IllegalArgumentException();
            }
            ridge.value = current == 0.0 ? 1e-07 : current * 10.0;
            applyStatistics(meanStatistics, covarianceStatistics, gaussian, index, 0.0, ridge.value, false, 0.0,
                    allowNonSpd, priorVariance, priorCovariance);
            if (spd = isSpd(gaussian, index)) {
                return;
            }
        }
        // Reached only when no ridge up to the bound made the covariance positive definite. The
        // Gaussian keeps the last values written.
        if (!allowNonSpd && !spd) {
            throw new IllegalStateException("Gaussian distribution is not spd.");
        }
    }

    /**
     * Copies the means when the mean statistics are finite. When the covariance statistics are
     * finite, it writes the regularized variances, then the lower-triangle covariances with j
     * below i. The effective count is exp(getLogScale()), so a log scale of ln 8 counts as 8
     * samples. Non-finite statistics leave the earlier values in place.
     */
    private static void applyStatistics(GaussianStatistics meanStatistics, GaussianStatistics covarianceStatistics,
            CLGaussian gaussian, int index, double priorCount, double regularization, boolean useCovariancePrior,
            double varianceFloor, boolean allowZeroVariance, Executor<Integer, Double> priorVariance,
            Combiner<Integer, Integer, Double> priorCovariance) {
        int size = meanStatistics.getSize();
        if (meanStatistics.isFinite()) {
            for (int i = 0; i < size; i++) {
                gaussian.setMean(index, i, meanStatistics.getMean(i));
            }
        }
        if (covarianceStatistics.isFinite()) {
            for (int i = 0; i < size; i++) {
                Double prior = priorVariance.execute(i);
                double variance;
                // A missing prior variance defaults to 1.0, while a missing prior covariance
                // further down defaults to 0.0.
                if (Double.isNaN(variance = regularizedVariance(covarianceStatistics.getVariance(i),
                        Math.exp(covarianceStatistics.getLogScale()), priorCount, regularization,
                        prior != null ? prior.doubleValue() : 1.0))) {
                    throw new IllegalStateException(String.format("Variance value calculated for variable [%s] from the sufficient statistics is NaN.",
                            gaussian.getSortedContinuousHead().get(i).getVariable().getName()));
                }
                if (varianceFloor > 0.0) {
                    variance += varianceFloor;
                }
                // Negative variances down to -1e-08 are treated as rounding and set to zero;
                // anything lower throws.
                if (variance < 0.0) {
                    if (!(variance > -1e-08)) {
                        throw new IllegalStateException(String.format("Variance value calculated for variable [%s] from the sufficient statistics must be non negative.",
                                gaussian.getSortedContinuousHead().get(i).getVariable().getName()));
                    }
                    variance = 0.0;
                }
                // A zero variance is accepted only when allowZeroVariance is set or the prior for
                // that variable is positive.
                if (variance == 0.0 && !allowZeroVariance && !(prior != null && prior > 0.0)) {
                    throw new UnsupportedOperationException(String.format("Zero global variance detected for variable [%s].",
                            gaussian.getSortedContinuousHead().get(i).getVariable().getName()));
                }
                gaussian.setVariance(index, i, variance);
            }
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < i; j++) {
                    Double prior = priorCovariance.apply(i, j);
                    double covariance;
                    if (Double.isNaN(covariance = regularizedCovariance(covarianceStatistics.getCovariance(i, j),
                            Math.exp(covarianceStatistics.getLogScale()), priorCount, regularization,
                            prior != null ? prior.doubleValue() : 0.0, useCovariancePrior))) {
                        throw new IllegalStateException("Covariance value calculated from the sufficient statistics is NaN.");
                    }
                    gaussian.setCovariance(index, i, j, covariance);
                }
            }
        }
    }

    // propagates hard discrete evidence through deterministic (zero containing) tables, copying the evidence on first change
    public static Evidence propagateEvidence(Network network, Evidence evidence, Evidence workingEvidence,
            Ref<Boolean> inconsistent, Variable[] variables, int variableCount) {
        if (network == null) {
            throw new NullPointerException("network");
        }
        inconsistent.value = Boolean.FALSE;
        Evidence current = evidence;
        if (evidence.size() == 0) {
            return current;
        }
        NetworkVariableCollection networkVariables = network.getVariables();
        int size = networkVariables.size();
        Integer[] states = new Integer[size];
        Boolean[] allNonZero = new Boolean[network.getNodes().size()];
        Queue<Node> queue = new LinkedList<Node>();
        // The seed states are hard, non-intervened, contemporal discrete variables that are not
        // decisions. All of them are recorded in states, but only single-variable nodes are
        // queued.
        for (int i = 0; i < variableCount; i++) {
            Variable variable = variables[i];
            if (variable.getValueType() == VariableValueType.DISCRETE
                    && variable.getKind() != VariableKind.DECISION
                    && variable.getNode().getTemporalType() == TemporalType.CONTEMPORAL
                    && current.getEvidenceTypes(variable).getInterventionType() != InterventionType.DO
                    && current.getEvidenceType(variable) == EvidenceType.HARD) {
                states[variable.getIndex()] = current.getState(variable);
                if (variable.getNode().getVariables().size() == 1) {
                    queue.add(variable.getNode());
                }
            }
        }
        if (queue.size() == 0) {
            return current;
        }
        while (queue.size() > 0) {
            Node node = queue.remove();
            int nodeIndex = node.getIndex();
            NodeLinkCollection linksIn = node.getLinksIn();
            int linksInCount = linksIn.size();
            // A parent is judged through the current node's table. A parent that is already known,
            // has soft evidence or has a do intervention is left alone.
            for (int i = 0; i < linksInCount; i++) {
                Node from = linksIn.get(i).getFrom();
                Variable variable;
                if (from.getVariables().size() == 1
                        && from.getTemporalType() == TemporalType.CONTEMPORAL
                        && (variable = from.getVariables().get(0)).getValueType() == VariableValueType.DISCRETE) {
                    int variableIndex = variable.getIndex();
                    if (states[variableIndex] == null && current.getEvidenceType(variable) != EvidenceType.SOFT
                            && current.getEvidenceTypes(variable).getInterventionType() != InterventionType.DO) {
                        if (node.getDistribution() == null) {
                            throw new InvalidNetworkException(String.format("Distribution for node [%s] unspecified.",
                                    node.getName()));
                        }
                        Table table = node.getDistribution().getTable();
                        // Whether a table has any zero is computed once per node and cached. A
                        // table without zeros cannot fix any state, so it is skipped.
                        if (allNonZero[nodeIndex] == null) {
                            allNonZero[nodeIndex] = table.areAllValuesNonZero();
                        }
                        if (!allNonZero[nodeIndex]) {
                            Pair<Integer, Boolean> implied = new Pair<Integer, Boolean>();
                            // For example, if a node's table is nonzero only where its parent and
                            // the node share a state, then knowing the node's state fixes the
                            // parent's state.
                            findImpliedState(table, variable, states, implied);
                            int state = implied.first;
                            if (implied.second) {
                                inconsistent.value = Boolean.TRUE;
                            }
                            if (state != -1) {
                                states[variableIndex] = state;
                                queue.add(from);
                                // Copies the original evidence into workingEvidence once and then
                                // continues on the copy, so later changes go to the same object.
                                if (current != workingEvidence) {
                                    workingEvidence.copy(evidence);
                                    current = workingEvidence;
                                }
                                current.setState(variable, Integer.valueOf(state));
                            }
                        }
                    }
                }
            }
            NodeLinkCollection linksOut = node.getLinksOut();
            int linksOutCount = linksOut.size();
            // A child is judged through its own table, which must exist, or
            // InvalidNetworkException is thrown with the node name.
            for (int i = 0; i < linksOutCount; i++) {
                Node to = linksOut.get(i).getTo();
                Variable variable;
                if (to.getVariables().size() == 1
                        && to.getTemporalType() == TemporalType.CONTEMPORAL
                        && (variable = to.getVariables().get(0)).getValueType() == VariableValueType.DISCRETE) {
                    int variableIndex = variable.getIndex();
                    if (states[variableIndex] == null && current.getEvidenceType(variable) != EvidenceType.SOFT
                            && current.getEvidenceTypes(variable).getInterventionType() != InterventionType.DO) {
                        if (to.getDistribution() == null) {
                            throw new InvalidNetworkException(String.format("Distribution for node [%s] unspecified.",
                                    to.getName()));
                        }
                        Table table = to.getDistribution().getTable();
                        int toIndex = to.getIndex();
                        if (allNonZero[toIndex] == null) {
                            allNonZero[toIndex] = table.areAllValuesNonZero();
                        }
                        if (!allNonZero[toIndex]) {
                            Pair<Integer, Boolean> implied = new Pair<Integer, Boolean>();
                            findImpliedState(table, variable, states, implied);
                            int state = implied.first;
                            if (implied.second) {
                                inconsistent.value = Boolean.TRUE;
                            }
                            if (state != -1) {
                                states[variableIndex] = state;
                                queue.add(to);
                                if (current != workingEvidence) {
                                    workingEvidence.copy(evidence);
                                    current = workingEvidence;
                                }
                                current.setState(variable, Integer.valueOf(state));
                            }
                        }
                    }
                }
            }
        }
        return current;
    }

    // finds the single state of the variable that has non zero entries consistent with the known states;
    // -1 when none or several, with the flag set when there are no consistent non zero entries
    private static void findImpliedState(Table table, Variable variable, Integer[] states, Pair<Integer, Boolean> result) {
        IntArrayList knownPositions = new IntArrayList(0);
        IntArrayList knownStates = new IntArrayList(0);
        VariableContextCollection sortedVariables = table.getSortedVariables();
        int size = sortedVariables.size();
        int[] stateCounts = new int[size];
        for (int i = 0; i < size; i++) {
            VariableContext context = sortedVariables.get(i);
            Variable tableVariable = context.getVariable();
            stateCounts[i] = tableVariable.getStates().size();
            Integer state = states[tableVariable.getIndex()];
            if (state != null) {
                knownPositions.add(i);
                knownStates.add(state);
            }
        }
        Integer impliedState = null;
        // The target's own slot in states is null, because callers only ask about unknown
        // variables, so it never appears among the known positions.
        int position = sortedVariables.indexOf(variable);
        int[] current = new int[size];
        int tableSize = table.size();
        for (int i = 0; i < tableSize; i++) {
            if (table.get(i) != 0.0) {
                boolean matches = true;
                for (int j = 0; j < knownPositions.size(); j++) {
                    // For example, with a table over (A, C) holding [1, 0, 0, 1] and A known as 0,
                    // only cell (0, 0) matches, so C is implied as 0. With A unknown, cells (0, 0)
                    // and (1, 1) disagree and the result is -1.
                    if (knownStates.get(j) != current[knownPositions.get(j)]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    int state = current[position];
                    if (impliedState != null) {
                        if (state != impliedState.intValue()) {
                            result.first = -1;
                            result.second = Boolean.FALSE;
                            return;
                        }
                    } else {
                        impliedState = state;
                    }
                }
            }
            // Advances current to the next cell in table order. Each position rolls over to 0 when
            // it reaches its state count and carries into the position to its left.
            for (int j = size - 1; j >= 0; j--) {
                int next = current[j] + 1;
                current[j] = next;
                if (next != stateCounts[j]) {
                    break;
                }
                current[j] = 0;
            }
        }
        if (impliedState != null) {
            result.first = impliedState.intValue();
            result.second = Boolean.FALSE;
            return;
        }
        result.first = -1;
        result.second = Boolean.TRUE;
    }

    /**
     * Adds a VariableProxy declaration initialized to null for each variable that has an
     * expression alias. defineVariableProxies binds values to the same aliases.
     */
    public static void addVariableDeclarations(Network network, List<Context2> declarations) {
        for (Variable variable : network.getVariables()) {
            if (!isNullOrEmpty(variable.getExpressionAlias())) {
                declarations.add(declareNullVariable("VariableProxy", variable.getExpressionAlias()));
            }
        }
    }

    /**
     * Binds each aliased variable's proxy under its alias, and skips variables whose alias is null
     * or empty, matching addVariableDeclarations.
     */
    public static void defineVariableProxies(Network network, ProxyIndex factory, ExpressionInterpreter scope) {
        for (Variable variable : network.getVariables()) {
            if (!isNullOrEmpty(variable.getExpressionAlias())) {
                scope.setVariable(variable.getExpressionAlias(), factory.getProxy(variable));
            }
        }
    }

    /**
     * Registers the registry's math and assert types under both their registry names and their
     * simple class names. It then adds a Bayes group that contains a Stats group of the
     * distribution types. The distribution types also appear at the top level, and the proxy
     * classes are added under fixed names.
     */
    public static List<Symbol> createTypeReferences() {
        List<Symbol> references = new ArrayList<Symbol>();
        TypeEntry primary = DistributionRegistry.mathType;
        references.add(new NamedType(primary.getName(), primary.getType()));
        references.add(new NamedType(primary.getType().getSimpleName(), primary.getType()));
        TypeEntry secondary = DistributionRegistry.assertType;
        references.add(new NamedType(secondary.getName(), secondary.getType()));
        references.add(new NamedType(secondary.getType().getSimpleName(), secondary.getType()));
        List<Symbol> bayes = new ArrayList<Symbol>();
        List<Symbol> stats = new ArrayList<Symbol>();
        addKnownTypes(stats);
        bayes.add(new NamedGroup("Stats", stats));
        references.add(new NamedGroup("Bayes", bayes));
        addKnownTypes(references);
        references.add(new NamedType("VariableProxy", VariableProxy.class));
        references.add(new NamedType("StateProxy", StateProxy.class));
        references.add(new NamedType("StatesProxy", StatesProxy.class));
        references.add(new NamedType("IntervalProxy", IntervalProxy.class));
        references.add(new NamedType("NodeProxy", NodeProxy.class));
        references.add(new NamedType("NodeVariablesProxy", NodeVariablesProxy.class));
        return references;
    }

    /**
     * Adds one named entry per registered distribution type, in the registry's iteration order.
     */
    private static void addKnownTypes(List<Symbol> references) {
        for (TypeEntry type : DistributionRegistry.distributionTypes) {
            references.add(new NamedType(type.getName(), type.getType()));
        }
    }

    // builds a declaration of the form: typeName variableName = null
    public static Context2 declareNullVariable(String typeName, String variableName) {
        return QueryGroup.createVariableDeclaration(QueryGroup.createIdentifierName(Expression.createIdentifier(typeName)),
                new NodeList2<BinaryExpression>(new Chain<>(QueryGroup.createVariableDeclarator(Expression.createIdentifier(variableName), null,
                QueryGroup.createEqualsValueClause(Expression.fromKind(TokenKind.EQUALS_TOKEN),
                        QueryGroup.createLiteral(TokenKind.NULL_LITERAL_EXPRESSION, Expression.fromKind(TokenKind.NULL_KEYWORD)))))));
    }

    // applies soft, then discrete, tail and head evidence to a node distribution, accumulating the normalization scale
    public static Distribution instantiateNodeDistribution(Node node, Distribution distribution, Evidence evidence, Integer time,
            boolean ignoreTimeOffset, Pair<Double, Double> scale) {
        scale.first = 1.0;
        scale.second = 0.0;
        if (evidence.size() == 0) {
            return distribution;
        }
        Holder<Distribution> holder = new Holder<Distribution>();
        holder.value = distribution;
        Pair<Double, Double> softScale = new Pair<Double, Double>();
        softScale.first = 1.0;
        softScale.second = 0.0;
        NodeVariableCollection nodeVariables = node.getVariables();
        int variableCount = nodeVariables.size();
        for (int i = 0; i < variableCount; i++) {
            Variable variable = nodeVariables.get(i);
            if (variable.getValueType() == VariableValueType.DISCRETE) {
                // Soft evidence is looked up at time only for temporal nodes. Other nodes use a
                // null time.
                Integer softTime = node.getTemporalType() == TemporalType.TEMPORAL ? time : null;
                if (evidence.getEvidenceType(variable, softTime) == EvidenceType.SOFT) {
                    double[] likelihoods = new double[variable.getStates().size()];
                    evidence.getStates(variable, likelihoods, softTime);
                    // A read-only distribution is copied before the in-place multiply. A writable
                    // one is changed in place, including the caller's own object.
                    if (holder.value.isReadOnly()) {
                        holder.value = holder.value.copy();
                    }
                    // The likelihood table's context has time 0 for temporal nodes and null
                    // otherwise. It is a tail so that multiplying does not add a head to the
                    // distribution.
                    Table softTable = new Table(new VariableContext(variable, softTime != null ? Integer.valueOf(0) : null,
                            HeadTail.TAIL));
                    softTable.copyFrom(likelihoods);
                    holder.value.getTable().multiplyInPlace(softTable);
                    Pair<Double, Double> factorScale = new Pair<Double, Double>();
                    normalizeDistribution(holder.value.getTable(), factorScale);
                    softScale.first = softScale.first * factorScale.first;
                    softScale.second = softScale.second + factorScale.second;
                }
            }
        }
        Distribution softened = holder.value;
        scale.first = scale.first.doubleValue() * softScale.first;
        scale.second = scale.second.doubleValue() + softScale.second;
        CLGaussian gaussian = softened instanceof CLGaussian ? (CLGaussian) softened : null;
        if (gaussian != null) {
            Pair<Double, Double> gaussianScale = new Pair<Double, Double>();
            // With ignoreTimeOffset set, context times are looked up as they stand. Otherwise time
            // is added to each non-null context time.
            Integer timeOffset = ignoreTimeOffset ? null : time;
            CLGaussian discreteInstantiated = instantiateDiscrete(gaussian, evidence, timeOffset, gaussianScale);
            CLGaussian tailInstantiated = instantiateTails(discreteInstantiated, evidence, timeOffset);
            Distribution result;
            // Heads are instantiated only once no continuous tail remains. If any tail is
            // unobserved, the tail-instantiated CLG is returned.
            if (tailInstantiated.getSortedContinuousTail().size() != 0) {
                result = tailInstantiated;
            } else {
                VariableContextCollection sortedContinuousHead = tailInstantiated.getSortedContinuousHead();
                int headSize = sortedContinuousHead.size();
                Double[] headValues = new Double[headSize];
                int observed = 0;
                for (int i = 0; i < headSize; i++) {
                    VariableContext context = sortedContinuousHead.get(i);
                    Variable variable = context.getVariable();
                    Integer headTime = context.getTime();
                    if (headTime != null && timeOffset != null) {
                        headTime = headTime.intValue() + timeOffset.intValue();
                    }
                    Double value = evidence.get(variable, headTime);
                    if (value != null) {
                        checkNoIntervention(evidence, variable, headTime, HeadTail.HEAD);
                        observed++;
                    }
                    headValues[i] = value;
                }
                if (observed == 0) {
                    result = tailInstantiated;
                } else {
                    Pair<Double, Double> headScale = new Pair<Double, Double>();
                    Distribution instantiated;
                    // When every head is observed, the result reduces to a plain table. When only
                    // some heads are observed, a distribution over the remaining heads is kept.
                    if (observed == headSize) {
                        double[] allValues = new double[headSize];
                        for (int i = 0; i < headSize; i++) {
                            allValues[i] = headValues[i];
                        }
                        instantiated = instantiateAllHeads(tailInstantiated, allValues, headScale);
                    } else {
                        instantiated = instantiateSomeHeads(tailInstantiated, headValues, headScale);
                    }
                    gaussianScale.first = gaussianScale.first * headScale.first;
                    gaussianScale.second = gaussianScale.second + headScale.second;
                    result = instantiated;
                }
            }
            scale.first = scale.first.doubleValue() * gaussianScale.first;
            scale.second = scale.second.doubleValue() + gaussianScale.second;
            return result;
        }
        // Non-Gaussian tables are instantiated only on HARD evidence, because soft evidence was
        // already multiplied in above.
        Pair<Double, Double> tableScale = new Pair<Double, Double>();
        Table table = softened.getTable();
        Integer timeOffset = ignoreTimeOffset ? null : time;
        tableScale.first = 1.0;
        tableScale.second = 0.0;
        VariableContextCollection sortedVariables = table.getSortedVariables();
        int size = sortedVariables.size();
        int observed = 0;
        Integer[] states = null;
        for (int i = 0; i < size; i++) {
            VariableContext context = sortedVariables.get(i);
            Variable variable = context.getVariable();
            Integer variableTime = context.getTime();
            if (variableTime != null && timeOffset != null) {
                variableTime = variableTime.intValue() + timeOffset.intValue();
            }
            if (evidence.getEvidenceType(variable, variableTime) == EvidenceType.HARD) {
                checkNoIntervention(evidence, variable, variableTime, context.getHeadTail());
                if (states == null) {
                    states = new Integer[size];
                }
                observed++;
                states[i] = evidence.getState(variable, variableTime);
            }
        }
        Table result;
        // Instantiating produces a new table that is normalized against its parent count. Without
        // observations, the soft-adjusted table is returned unnormalized.
        if (observed > 0) {
            Table instantiated = table.instantiate(states);
            normalizeDistribution(instantiated, tableScale);
            result = instantiated;
        } else {
            result = table;
        }
        scale.first = scale.first.doubleValue() * tableScale.first;
        scale.second = scale.second.doubleValue() + tableScale.second;
        return result;
    }

    /**
     * Looks up each continuous tail at its offset time and, if any tail is observed, instantiates
     * the tails at once; unobserved tails stay null in the array. Tails are never checked for
     * interventions, because checkNoIntervention returns early for them.
     */
    public static CLGaussian instantiateTails(CLGaussian gaussian, Evidence evidence, Integer timeOffset) {
        VariableContextCollection sortedContinuousTail = gaussian.getSortedContinuousTail();
        int size = sortedContinuousTail.size();
        Double[] values = null;
        for (int i = 0; i < size; i++) {
            VariableContext context = sortedContinuousTail.get(i);
            Variable variable = context.getVariable();
            Integer time = context.getTime();
            if (time != null && timeOffset != null) {
                time = time.intValue() + timeOffset.intValue();
            }
            Double value = evidence.get(variable, time);
            if (value != null) {
                checkNoIntervention(evidence, variable, time, HeadTail.TAIL);
                if (values == null) {
                    values = new Double[size];
                }
                values[i] = value.doubleValue();
            }
        }
        if (values != null) {
            gaussian = gaussian.instantiateTails(values);
        }
        return gaussian;
    }

    /**
     * Tails always pass. A head with a do intervention throws, because instantiating it is not
     * supported.
     */
    public static void checkNoIntervention(Evidence evidence, Variable variable, Integer time, HeadTail headTail) {
        if (headTail == HeadTail.TAIL) {
            return;
        }
        EvidenceTypes evidenceTypes = evidence.getEvidenceTypes(variable, time);
        if (evidenceTypes.getInterventionType() == InterventionType.DO) {
            throw new UnsupportedOperationException("Instantiation of variables with interventions (do-operator) not currently supported (e.g. when calculating log-likelihood with interventions)");
        }
    }

    /**
     * Collects a state for each discrete table variable that has one in the evidence and
     * instantiates those states together. The result is normalized, and the removed scale is
     * reported. With no observed states, the gaussian is returned as it is and the scale stays (1,
     * 0).
     */
    public static CLGaussian instantiateDiscrete(CLGaussian gaussian, Evidence evidence, Integer timeOffset, Pair<Double, Double> scale) {
        scale.first = 1.0;
        scale.second = 0.0;
        VariableContextCollection sortedVariables = gaussian.getTable().getSortedVariables();
        int size = sortedVariables.size();
        Integer[] states = null;
        for (int i = 0; i < size; i++) {
            VariableContext context = sortedVariables.get(i);
            Variable variable = context.getVariable();
            Integer time = context.getTime();
            if (time != null && timeOffset != null) {
                time = time.intValue() + timeOffset.intValue();
            }
            Integer state = evidence.getState(variable, time);
            if (state != null) {
                checkNoIntervention(evidence, variable, time, context.getHeadTail());
                if (states == null) {
                    states = new Integer[size];
                }
                states[i] = state;
            }
        }
        if (states == null) {
            return gaussian;
        }
        CLGaussian instantiated = gaussian.instantiateDiscrete(states);
        Pair<Double, Double> normalization = new Pair<Double, Double>();
        normalizeDistribution(instantiated, normalization);
        scale.first = scale.first.doubleValue() * normalization.first;
        scale.second = scale.second.doubleValue() + normalization.second;
        return instantiated;
    }

    /**
     * gaussian.instantiateHead fills logValues with per-row log densities. normalizeLogScale then
     * combines them with the row probabilities and writes the result into the returned table.
     */
    public static Table instantiateAllHeads(CLGaussian gaussian, double[] values, Pair<Double, Double> scale) {
        double[] logValues = new double[gaussian.getTable().size()];
        Table table = gaussian.instantiateHead(values, logValues);
        normalizeLogScale(gaussian, table, logValues, scale);
        return table;
    }

    /**
     * Same as instantiateAllHeads, except that null entries in values mark heads that stay
     * unobserved in the returned distribution.
     */
    public static Distribution instantiateSomeHeads(CLGaussian gaussian, Double[] values, Pair<Double, Double> scale) {
        double[] logValues = new double[gaussian.getTable().size()];
        Distribution distribution = gaussian.instantiateHeads(values, logValues);
        normalizeLogScale(gaussian, distribution.getTable(), logValues, scale);
        return distribution;
    }

    // combines the log densities with the gaussian's discrete probabilities and writes the normalized result to the table
    private static void normalizeLogScale(CLGaussian gaussian, Table table, double[] logValues, Pair<Double, Double> scale) {
        for (int i = 0; i < logValues.length; i++) {
            logValues[i] += Math.log(gaussian.getTable().get(i));
        }
        int parentCount = parentCombinationCount(table);
        Pair<Double, Double> normalization = new Pair<Double, Double>();
        logNormalize(logValues, parentCount, normalization);
        normalization.first.doubleValue();
        scale.second = normalization.second;
        for (int i = 0; i < logValues.length; i++) {
            // logNormalize has already turned the entries into linear weights, so the table
            // receives probabilities, not logs.
            table.set(i, logValues[i]);
        }
        scale.first = Math.exp(scale.second.doubleValue());
    }

    /**
     * Instantiates a single observed head, keeping the other heads, and reports the normalization
     * scale through normalizeLogScale.
     */
    public static CLGaussian instantiateHead(CLGaussian gaussian, Pair<Double, Double> scale, Variable variable, Integer time,
            Double value) {
        double[] logValues = new double[gaussian.getTable().size()];
        CLGaussian instantiated = gaussian.instantiateHead(variable, value.doubleValue(), time, logValues);
        normalizeLogScale(gaussian, instantiated.getTable(), logValues, scale);
        return instantiated;
    }

    /**
     * The \A delimiter makes the whole stream a single token, and an empty stream gives "". The
     * stream is closed after reading, and an IOException from close is rethrown as
     * RuntimeException.
     */
    public static String readStream(InputStream stream, String charsetName) {
        Scanner scanner = new Scanner(stream, charsetName).useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        try {
            stream.close();
            return text;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True for null and for a string of length zero.
     */
    public static boolean isNullOrEmpty(String value) {
        if (value != null && !value.isEmpty()) {
            return false;
        }
        return true;
    }

    public static boolean isPositiveInfinity(double value) {
        if (Double.POSITIVE_INFINITY == value) {
            return true;
        }
        return false;
    }

    public static boolean isNegativeInfinity(double value) {
        if (Double.NEGATIVE_INFINITY == value) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first character that the action rejects. An empty string returns true without
     * calling the action.
     */
    public static boolean allChars(String str, Executor<Character, Boolean> action) {

        for (int i = 0; i < str.length(); i++) {
            if (!action.execute(str.charAt(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Accepts ASCII digits and the letters A to F in either case.
     */
    static boolean hexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    /**
     * Masking with 0xdf clears the lower-case bit, so 'b' is read as 'B' and gives 0x42 - 0x41 +
     * 10 = 11. The input must pass hexDigit first, because other characters give meaningless
     * values.
     */
    static int hexValue(char c) {
        return (c >= '0' && c <= '9') ? (c - '0') : ((c & 0xdf) - 'A' + 10);
    }

    static boolean isVarKeyword(Expression tk) {
        return (tk.getKind() == TokenKind.VAR_KEYWORD);
    }

    /**
     * Accepts the listed characters at or below U+FEFF and treats any character above 255 in the
     * space separator category as a space. Line terminators are not included; isLineTerminator
     * handles them.
     */
    public static boolean isJavaSpace(char ch) {
        return (ch == ' ' || ch == '\t' || ch == (char)11 || ch == (char)12 || ch == '\u00A0' || ch == '\uFEFF' || ch == ((char)26)
                || (ch > 255 && charCategory(ch) == UnicodeCategory.SPACE_SEPARATOR));
    }

    /**
     * Covers carriage return, line feed, next line (U+0085), line separator (U+2028) and paragraph
     * separator (U+2029).
     */
    public static boolean isLineTerminator(char ch) {
        return (ch == '\r' || ch == '\n' || ch == '\u0085' || ch == '\u2028' || ch == '\u2029');
    }

    /**
     * Returns the first index at which the running sum exceeds a uniform draw. For example, [0.2,
     * 0.5, 0.3] with a draw of 0.6 reaches 0.7 at index 1. If the table sums to no more than the
     * draw, the last index is returned, and an empty table gives 0.
     */
    public static int sampleIndex(Table dist, Random rnd) {
        double target = rnd.nextDouble();
        double s = 0;
        int v = 0;

        // walk the cumulative distribution until it exceeds the target, otherwise the last index is used
        for (int i = 0; i < dist.size(); i++) {
            v = i;
            double value = dist.get(i);
            s += value;
            if (s > target) {
                break;
            }
        }
        return v;
    }

    /**
     * Rejects, one context at a time: variables without a node, nodes without a network, function
     * variables and tail contexts. Under max propagation, continuous variables without hard
     * evidence are also rejected. The hugin flag does not affect the checks.
     */
    public static void checkQueryDistribution(Distribution distribution, Evidence asserting, QueryOptions queryOptions, boolean hugin) {

        int vc = distribution.getSortedVariables().size();
        for (int vci = 0; vci < vc; vci++) {
            VariableContext vcx = distribution.getSortedVariables().get(vci);

            Variable v = vcx.getVariable();
            if (v.getNode() == null) {
                throw new IllegalStateException(String.format("Query variable [%s] does not belong to a node.", v.getName()));
            }
            if (v.getNode().getNetwork() == null) {
                throw new IllegalStateException(String.format("Node [%s] does not belong to a network.", v.getNode().getName()));
            }

            if (v.getKind() == VariableKind.FUNCTION) {
                throw new UnsupportedOperationException("Distribution queries cannot contain functions.");
            }

            if (vcx.isTail()) {
                throw new UnsupportedOperationException("This algorithm does not support querying distributions with tail nodes/variables.");
            }

            if (
                queryOptions.getPropagation() == PropagationMethod.MAX &&
                v.getValueType() == VariableValueType.CONTINUOUS &&
                asserting.getEvidenceType(v, vcx.getTime()) != EvidenceType.HARD) {
                throw new UnsupportedOperationException("When max propagation is used (e.g. for Most Probable Explanation), querying continuous variables without evidence (or evidence that has been retracted), is not supported.");
            }
        }
    }

    /**
     * Leaves every field at its default; only the public constructor creates the value map.
     */
    EvidenceScope() {}

    /**
     * Computes log(e^a + e^b) after factoring out the larger argument, so large inputs do not
     * overflow. For example, ln 2 and ln 3 give ln 5. If either argument is negative infinity, the
     * other is returned unchanged.
     */
    public static double logSumExp(double a, double b) {

        if (isNegativeInfinity(a)) return b;
        if (isNegativeInfinity(b)) return a;

        double max = Math.max(a, b);

        double sum = Math.exp(a - max);
        sum += Math.exp(b - max);

        sum = Math.log(sum) + max;

        return sum;

    }

    /**
     * Resets both output lists, then fills them as parallel node and time entries. Under max
     * propagation every non-function node is listed, with temporal nodes once per time from 0 to
     * maxTime, which must then be non-null. Otherwise only the nodes of the query variables are
     * listed: temporal ones at each time where that variable has evidence, and the others once
     * with a null time.
     */
    public static void collectQueryNodes(Evidence evidence, Variable[] query, int querySize, Integer maxTime, NodeList nodes, IntegerList times, Network network, PropagationMethod propagation) {

        int nodeCount = network.getNodes().size();
        nodes.size = 0;
        times.size = 0;

        if (propagation == PropagationMethod.MAX) {
            for (int ni = 0; ni < nodeCount; ni++) {
                Node node = network.getNodes().get(ni);
                if (EvidenceScope.isFunctionNode(node, true)) continue;

                if (node.getTemporalType() == TemporalType.TEMPORAL) {
                    for (int ti = 0; ti <= maxTime; ti++) {
                        nodes.add(node);
                        times.add(ti);
                    }
                }
                else {
                    nodes.add(node);
                    times.add(null);
                }
            }
        }
        else {
            Set<Integer> hashes = new HashSet<Integer>();

            for (int qi = 0; qi < querySize; qi++) {
                Variable qv = query[qi];
                Node n = qv.getNode();

                if (n.getTemporalType() == TemporalType.TEMPORAL) {
                    Integer max = evidence.getMaxTime(qv);
                    for (int ti = 0; max != null && ti <= max; ti++) {
                        EvidenceType type = evidence.getEvidenceType(qv, Integer.valueOf(ti));
                        if (type == EvidenceType.NONE) continue;
                        // Uses the same key layout as nodeTimeIndex, so a node shared by several
                        // query variables is listed once per time.
                        int hash = n.getIndex() + nodeCount * ti;
                        if (hashes.add(hash)) {
                            nodes.add(n);
                            times.add(ti);
                        }
                    }
                }
                else {
                    if (hashes.add(n.getIndex())) {
                        nodes.add(n);
                        times.add(null);
                    }
                }
            }
        }

    }

    /**
     * Exponentiates the log weights in place after subtracting their maximum, and scales them to
     * sum to output. tailPair.first receives the log of the original sum, and tailPair.second that
     * value minus ln(output). For example, [0, ln 3] with output 2 gives a log sum of ln 4, a
     * second value of ln 2, and entries [0.5, 1.5].
     */
    public static void logNormalize(double[] arr, double output, Pair<Double,Double> tailPair) {
        if (arr == null) {
            throw new NullPointerException();
        }
        if (arr.length <= 0) {
            throw new IllegalArgumentException("Array must have at least one entry");
        }
        // get the maximum
        double max = arr[0];
        for (int ix = 1; ix < arr.length; ix++) {
            max = Math.max(max, arr[ix]);
        }

        // If every entry is negative infinity, the entries become zeros, tailPair.first becomes
        // negative infinity, and tailPair.second becomes 0.
        if (isNegativeInfinity(max)) {
            // all zero
            for (int ix = 0; ix < arr.length; ix++) {
                arr[ix] = 0.0;
            }

            tailPair.first = Double.NEGATIVE_INFINITY;
            tailPair.second = 0.0;
            return;
        }
        else if (isPositiveInfinity(max)) {
            // share the output equally between the positive infinite entries
            int count = 0;
            for (int ix = 0; ix < arr.length; ix++) {
                if (isPositiveInfinity(arr[ix])) {
                    count++;
                }
            }

            for (int ix = 0; ix < arr.length; ix++) {
                if (isPositiveInfinity(arr[ix])) {
                    arr[ix] = output / count;
                }
                else {
                    arr[ix] = 0.0;
                }
            }
            tailPair.first = Double.POSITIVE_INFINITY;
            tailPair.second = Double.POSITIVE_INFINITY;
            return;
        }


        double sum = 0;
        for (int ix = 0; ix < arr.length; ix++) {
            sum += Math.exp(arr[ix] - max);
        }

        double logsumexp = max + Math.log(sum);

        double adjust = Math.log(output);

        tailPair.first = logsumexp;
        tailPair.second = tailPair.first - adjust;

        for (int ix = 0; ix < arr.length; ix++) {
            arr[ix] = Math.exp(adjust + arr[ix] - tailPair.first);
        }

    }

    /**
     * Combines the variable's index with time times nodeCount. For example, index 3 at time 2 with
     * 10 nodes gives 23. A null time returns the plain index.
     */
    public static int timeIndex(Variable v, Integer time, int nodeCount) {
        int index = v.getIndex();
        if (time != null) {
            index += (time.intValue() * nodeCount);
        }
        return index;
    }

    /**
     * Gives each node/time pair a distinct integer key as long as node indices stay below
     * nodeCount. This key is used by indexDistributions, computeNodeStates and markDelayed.
     */
    public static int nodeTimeIndex(Node n, Integer time, int nodeCount)
    {
        int index = n.getIndex();
        if (time != null) {
            index += (time.intValue() * nodeCount);
        }
        return index;
    }

    /**
     * Treats null as absent: it returns the larger of two values, the one present value, or null
     * when both are null.
     */
    public static Integer maxTime(Integer a, Integer b) {
        if (a != null && b != null)
        {
            return Math.max(a,b);
        }
        else if (a != null && b == null) {
            return a;
        }
        else if (b != null && a == null) {
            return b;
        }
        return null;
    }

    /**
     * Terminal query nodes contribute terminalTime, which must then be set. Other query variables
     * contribute their latest evidence time, and variables without evidence are skipped. With no
     * contribution at all, the result is null.
     */
    public static Integer maxEvidenceTime(Evidence evidence, Variable[] query, int querySize, Integer terminalTime) {
        Integer maxTime = null;
        for (int qi = 0; qi < querySize; qi++) {

            Variable qv = query[qi];

            TemporalType p = qv.getNode().getTemporalType();
            if (p == TemporalType.TERMINAL) {
                if (terminalTime == null) {
                    throw new IllegalStateException("Query requires the terminal time to be set in order to incorporate terminal nodes.");
                }
                if (maxTime == null) {
                    maxTime = terminalTime.intValue();
                }
                else if (terminalTime.intValue() > maxTime.intValue()) {
                    maxTime = terminalTime.intValue();
                }
            }
            else {
                Integer variableMaxTime = evidence.getMaxTime(qv);
                if (variableMaxTime != null) {
                    if (maxTime == null) {
                        maxTime = variableMaxTime;
                    }
                    else if (variableMaxTime > maxTime) {
                        maxTime = variableMaxTime;
                    }
                }
            }
        }
        return maxTime;
    }

    /**
     * Timed contexts contribute their own time, and terminal nodes with a null time contribute
     * terminalTime. Untimed contexts of other nodes are ignored.
     */
    public static Integer maxDistributionTime(Distribution dist, Integer terminalTime){
        Integer maxTime = null;

        int vc = dist.getSortedVariables().size();
        VariableContext vc2;
        for(int vci = 0; vci < vc; vci++)
        {
            vc2 = dist.getSortedVariables().get(vci);

            if(vc2.getTime() != null)
            {
                if(maxTime == null)
                {
                    maxTime = vc2.getTime();
                }
                else if(vc2.getTime() > maxTime)
                {
                    maxTime = vc2.getTime();
                }
            }
            else if(vc2.getVariable().getNode().getTemporalType() == TemporalType.TERMINAL)
            {
                if(maxTime == null)
                {
                    maxTime = terminalTime;
                }
                else if(terminalTime > maxTime)
                {
                    maxTime = terminalTime;
                }
            }
        }

        return maxTime;
    }

    /**
     * Skips XML whitespace anywhere in the text and ignores '+'. A '-' anywhere makes the result
     * negative, and any other character throws. For example, " 1 2-" gives -12, and an empty
     * string gives 0.
     */
    public static int parseInt(CharSequence s) {
        int len = s.length();
        int mul = 1;
        int result = 0;
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            if (!isXmlWhitespace(ch)) {
                if (ch >= '0' && ch <= '9') {
                    result = result * 10 + (ch - '0');
                }
                else if (ch == '-') {
                    mul = -1;
                }
                else if (ch != '+') {
                    throw new NumberFormatException("Not a number: " + s);
                }
            }
        }
        return result * mul;
    }

    /**
    * Returns a subsequence of a given CharSequence with any leading or trailing
    * XML whitespace characters removed.
    */
    private static CharSequence trimSequence(CharSequence s) {
        int start = 0;
        int end = s.length();
        while (start < end && isXmlWhitespace(s.charAt(start))) {
            start++;
        }
        while (end > start && isXmlWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return (start == 0 && end == s.length() ? s : s.subSequence(start, end));
    }

    /**
     * Accepts only tab, line feed, carriage return and space; the first test rejects higher
     * characters early.
     */
    private static boolean isXmlWhitespace(char ch) {
        return ch <= 0x20 && (ch == 0x9 || ch == 0xA || ch == 0xD || ch == 0x20);
    }

    /**
     * Maps the XML literals NaN, INF and -INF directly. Any other text must begin and end with a
     * digit, a sign or a dot, so Infinity and a trailing type suffix such as 'd' are rejected. An
     * exponent such as 1.0E10 still passes. The remaining text goes to Double.parseDouble.
     */
    public static double parseXmlDouble(CharSequence s) {
        String ds = trimSequence(s).toString();
        if (ds.equals("NaN")) return Double.NaN;
        if (ds.equals("INF")) return Double.POSITIVE_INFINITY;
        if (ds.equals("-INF")) return Double.NEGATIVE_INFINITY;
        if (ds.length() == 0 || !isNumberChar(ds.charAt(0)) || !isNumberChar(ds.charAt(ds.length() - 1)))
            throw new NumberFormatException(ds);
        return Double.parseDouble(ds);
    }

    /**
     * Is the inverse of parseXmlDouble: special values use the XML literals, and finite values use
     * Double.toString. Exponent forms such as 1.0E10 end in a digit, so they parse back.
     */
    public static String formatXmlDouble(double value) {
        if (Double.isNaN(value)) {
            return "NaN";
        }
        if (value == Double.POSITIVE_INFINITY) {
            return "INF";
        }
        if (value == Double.NEGATIVE_INFINITY) {
            return "-INF";
        }
        return Double.toString(value);
    }

    /**
     * Limits the first and last characters of a number to digits, signs and dots.
     */
    private static boolean isNumberChar(char ch) {
        return ('0' <= ch && ch <= '9') || ch == '+' || ch == '-' || ch == '.';
    }

    /**
     * Does nothing when the distribution has no tail variables. A CLG must have one discrete row
     * with probability 1 and exactly one head. It is rewritten with zero mean, zero variance and
     * weight 1 on every tail, so the head equals the sum of its parents. A table gets, for each
     * parent combination, probability 1 on the child state equal to the largest parent state.
     * Every noisy type except NOISY_OR_MAX throws.
     */
    public static void applyNoisyType(Distribution dist, NoisyType noisyType) {

        boolean tailed = false;
        for (VariableContext vc : dist.getSortedVariables()) {
            if (vc.isTail())
            {
                tailed = true;
                break;
            }
        }

        // nothing to do without parents
        if (!tailed) return;

        CLGaussian cl = dist instanceof CLGaussian ? (CLGaussian)dist : null;
        if (cl != null) {
            if (dist.getTable().size() != 1) {
                throw new UnsupportedOperationException();
            }
            if (dist.getTable().get(0) != 1.0) {
                throw new IllegalStateException();
            }
            if (cl.getSortedContinuousHead().size() != 1) {
                throw new IllegalStateException();
            }

            cl.setMean(0, 0, 0);
            cl.setVariance(0, 0, 0);
            for (int ts = 0; ts < cl.getSortedContinuousTail().size(); ts++) {
                cl.setWeight(0, 0, ts, 1);
            }
            return;
        }

        Triple<TableIterator, int[], List<VariableContext>> noisyIterator = new Triple<TableIterator, int[], List<VariableContext>>();
        prepareNoisyIterator(dist.getTable(), noisyIterator);

        TableIterator it = noisyIterator.first;
        int[] currentState = noisyIterator.second;
        List<VariableContext> heads = noisyIterator.third;

        int tableSize = dist.getTable().size();
        int child = 1;

        for (int ps = 0; ps < heads.size(); ps++) {
            Variable v = heads.get(ps).getVariable();
            child *= v.getStates().size();
        }

        // Counts the parent combinations by dividing the table size by the product of the head
        // state counts. For example, a table of 18 with a 3-state child has 6 combinations.
        int parentSpaceSize = tableSize / child;

        for (int p = 0; p < parentSpaceSize; p++) {

            // Reads the states at the start of each parent block. The inner loop's child-count
            // increments then move to the next combination, which relies on the heads being the
            // last, fastest-changing positions in the iterator order.
            it.getStates(currentState);

            int minimum = Integer.MAX_VALUE;
            int maximum = Integer.MIN_VALUE;
            // head states are iterated last
            for (int ps = 0; ps < currentState.length - heads.size(); ps++) {
                minimum = Math.min(currentState[ps], minimum);
                maximum = Math.max(currentState[ps], maximum);
            }

            for (int cs = 0; cs < child; cs++) {

                if (noisyType == NoisyType.NOISY_OR_MAX) {
                    // For example, parent states (0, 2) and a 3-state child give the row [0, 0,
                    // 1]. If the largest parent state is not a valid child state, the whole row
                    // stays zero.
                    it.setValue(maximum == cs ? 1.0 : 0.0);
                    it.increment();
                }
                else if (noisyType == NoisyType.NONE) {
                    throw new IllegalArgumentException("Noisy type cannot be none");
                }
                else {
                    throw new IllegalArgumentException(String.format("Noisy type [%s] not recognized", noisyType));
                }

            }


        }


    }

    // orders the iterator with tail variables first and head variables last
    private static void prepareNoisyIterator(Table dist, Triple<TableIterator, int[], List<VariableContext>> result) {
        List<VariableContext> parents = new ArrayList<VariableContext>(dist.getSortedVariables().size());

        result.third = new ArrayList<VariableContext>();

        for (int ps = 0; ps < dist.getSortedVariables().size(); ps++) {
            VariableContext src = dist.getSortedVariables().get(ps);
            if (src.getHeadTail() == HeadTail.HEAD) {
                result.third.add(src);
                continue;
            }
            parents.add(src);
        }

        parents.addAll(result.third);
        result.first = new TableIterator(dist, parents);
        result.second = new int[dist.getSortedVariables().size()];

    }

    /**
     * Adds one copy of the utility node for each incoming link, linked only from that link's
     * parent. The copy's noisy type is set to none, and its node and variables get new generated
     * names with cleared aliases. When the original has a distribution for that parent, it is read
     * into the copy in the copy's layout. The copies are appended to leafUtilities, and the
     * returned map is keyed by parent name, so two parents with the same name keep only the later
     * copy.
     */
    public static Map<String, Node> copyLeafUtilityNodes(Node utility, Network network, List<Node> leafUtilities, IdGenerator generator) {

    Map<String, Node> dup = new HashMap<String,Node>();

    for(Link l : utility.getLinksIn())
    {
        // one copy of the utility per parent

        Map<Variable, Variable> copyUtilityToLeafUtility = new HashMap<Variable, Variable>();

        Node from = l.getFrom();


            Node leaf_utility_copy = utility.copy();
            leaf_utility_copy.getDistributionOptions().setNoisyType(NoisyType.NONE);
            leaf_utility_copy.setName(from.getName() + " - " + utility.getName() + "_" + generator.next());

            for(int currentVariable = 0; currentVariable < leaf_utility_copy.getVariables().size(); currentVariable++)
            {
                Variable copy_utility = leaf_utility_copy.getVariables().get(currentVariable);
                copy_utility.setName(from.getName() + " - " + copy_utility.getName() + "_" + generator.next());
                copy_utility.setExpressionAlias(null);
                // Maps each copied variable to the original variable at the same position. The
                // table walk below uses this map to read the original's cells.
                copyUtilityToLeafUtility.put(copy_utility, utility.getVariables().get(currentVariable));
            }

            network.getNodes().add(leaf_utility_copy);
            network.getLinks().add(new Link(from, leaf_utility_copy));

            // The copy gets a fresh distribution even when the original has none for this parent.
            leaf_utility_copy.newDistribution();

            // Without a noisy type, the original's default distribution is used. With one, the key
            // selects the distribution entry for this parent.
            NodeDistributionKey key = utility.getDistributionOptions().getNoisyType() == NoisyType.NONE ? new NodeDistributionKey() : new NodeDistributionKey(0, from);

            Distribution matchingDistribution = utility.getDistributions().get(key);

            if (matchingDistribution != null) {

                Distribution mergedDistributionCopy = leaf_utility_copy.newDistribution();

                // iterate the original distribution in the order of the copy's variables
                List<Variable> variables = new ArrayList<Variable>();

                // Lists the copy's distribution variables with each copied utility variable
                // replaced by its original. The iterator then walks the original table in the
                // copy's order.
                for (int ds = 0; ds < mergedDistributionCopy.getTable().getSortedVariables().size(); ds++) {

                    Variable src = mergedDistributionCopy.getSortedVariables().get(ds).getVariable();

                    Variable copyVariable = null;
                    copyVariable = copyUtilityToLeafUtility.get(src);
                    if (copyVariable != null) {
                        variables.add(copyVariable);
                    }
                    else {
                        variables.add(src);
                    }
                }


                TableIterator it = new TableIterator(matchingDistribution.getTable(), variables, null);
                CLGaussian match_dist_clg = matchingDistribution instanceof CLGaussian ? (CLGaussian)matchingDistribution : null;
                CLGaussian copy_dist_clg = mergedDistributionCopy instanceof CLGaussian ? (CLGaussian)mergedDistributionCopy : null;

                for(int rest = 0; rest < mergedDistributionCopy.getTable().size(); rest++)
                {
                    mergedDistributionCopy.getTable().set(rest, it.getValue());

                    if (copy_dist_clg != null) {

                        // The original must have zero mean and variance. Both the utility and this
                        // parent must have a single variable, or the copy cannot carry one weight
                        // per row.
                        double mean = match_dist_clg.getMean(rest, 0);
                        if (mean != 0) {
                            throw new UnsupportedOperationException("Non zero mean on leaf utility not supported by the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm");
                        }

                        double variance = match_dist_clg.getVariance(rest, 0);
                        if (variance != 0) {
                            throw new UnsupportedOperationException("Non zero variance on leaf utility not supported by the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm");
                        }

                        if (utility.getVariables().size() != 1) {
                            throw new UnsupportedOperationException("Expected only 1 variable in leaf utility");
                        }

                        if (from.getVariables().size() != 1) {
                            throw new UnsupportedOperationException("Multi-variable nodes not supported as parents of leaf utility nodes with the [" + DecisionAlgorithm.SINGLE_POLICY_UPDATING_LIGHT + "] algorithm");
                        }

                        // Finds this parent among the original's continuous tails. Its weight goes
                        // to tail 0 of the copy, which has only this one parent.
                        int weightIndex = match_dist_clg.getSortedContinuousTail().indexOf(from.getVariables().get(0));

                        // the copy has a single parent, so take the weight of that parent
                        copy_dist_clg.setWeight(rest, 0, 0, match_dist_clg.getWeight(rest, 0, weightIndex));
                    }


                    it.increment();

                }

                leaf_utility_copy.setDistribution(mergedDistributionCopy);

            }

            leafUtilities.add(leaf_utility_copy);
            dup.put(from.getName(), leaf_utility_copy);

        }

    return dup;
}

    /**
     * Copies only the log likelihood and distance; distribution values are copied separately.
     */
    static void copyQueryResults(QueryDistribution toCopy, QueryDistribution toQD) {
        toQD.setLogLikelihood(toCopy.getLogLikelihood());
        toQD.setDistance(toCopy.getDistance());
    }

    /**
     * Calls onTimeGroup at the start of each run of contexts that share a node and time. Nodes are
     * compared by identity and times with Objects.equals. For example, (A, 1), (A, 1), (A, 2), (B,
     * null) gives callbacks for (A, 1), (A, 2) and (B, null). Repeats that are not adjacent
     * produce repeated callbacks.
     */
    public static void collectTimeGroups(List<VariableContext> vcs, PairCallback<Node, Integer> onTimeGroup) {
        Node lastNode = null;
        Integer lastTime = null;

        int vc = vcs.size();
        for (int vci = 0; vci < vc; vci++) {

            VariableContext vcx = vcs.get(vci);
            Variable v = vcx.getVariable();
            Node n = v.getNode();
            Integer t = vcx.getTime();

            boolean newTimeGroup = vci > 0 ? false : true;
            if (!newTimeGroup) {
                if (n != lastNode) {
                    newTimeGroup = true;
                }
                else if(!Objects.equals(t, lastTime)) {
                    newTimeGroup = true;
                }
            }

            if (newTimeGroup) {
                onTimeGroup.accept(n, t);
            }
            lastNode = n;
            lastTime = t;

        }

    }

    /**
     * Behaves like collectTimeGroups, but reads only the first vcs_size entries of the array.
     */
    public static void collectTimeGroupsArray(VariableContext[] vcs, int vcs_size, PairCallback<Node, Integer> onTimeGroup) {
        Node lastNode = null;
        Integer lastTime = null;

        for (int vci = 0; vci < vcs_size; vci++) {

            VariableContext vcx = vcs[vci];
            Variable v = vcx.getVariable();
            Node n = v.getNode();
            Integer t = vcx.getTime();

            boolean newTimeGroup = vci > 0 ? false : true;
            if (!newTimeGroup) {
                if (n != lastNode) {
                    newTimeGroup = true;
                }
                else if (!Objects.equals(t, lastTime)) {
                    newTimeGroup = true;
                }
            }

            if (newTimeGroup) {
                onTimeGroup.accept(n, t);
            }

            lastNode = n;
            lastTime = t;

        }

    }

    /**
     * Under max propagation, entries are divided by the largest one, so [2, 4, 1] becomes [0.5, 1,
     * 0.25]. A largest entry of zero means the evidence is inconsistent, and so does a failed
     * normalize under other propagation methods.
     */
    public static void normalizeTable(Table table, QueryOptions options) throws InconsistentEvidenceException {

        if (options.getPropagation() == PropagationMethod.MAX) {
            // scale so that the maximum is one
            double max = table.get(0);
            for (int ix = 1; ix < table.size(); ix++) {
                max = Math.max(max, table.get(ix));
            }

            if (max!=0) {
                for (int ix = 0; ix < table.size(); ix++) {
                    table.set(ix, table.get(ix) / max);
                }

            }
            else {
                throw new InconsistentEvidenceException();
            }
        }
        else {
            if (!table.normalize()) {
                throw new InconsistentEvidenceException();
            }

        }
    }

    /**
     * The cancellation object is shared only when requested. The sample count is copied only when
     * both options are QuerySamplingOptions.
     */
    static void copyQueryOptions(QueryOptions copy_from, QueryOptions copy_to, boolean dispatcher_needs_cancellation) {
        if (dispatcher_needs_cancellation) {
            copy_to.setCancellation(copy_from.getCancellation());
        }
        copy_to.setLogLikelihood(copy_from.getLogLikelihood());
        copy_to.setConflict(copy_from.getConflict());

        copy_to.setPropagation(copy_from.getPropagation());
        copy_to.setQueryEvidenceMode(copy_from.getQueryEvidenceMode());
        copy_to.setTerminalTime(copy_from.getTerminalTime());
        copy_to.setDecisionAlgorithm(copy_from.getDecisionAlgorithm());
        copy_to.setInconsistentEvidenceMode(copy_from.getInconsistentEvidenceMode());

        QuerySamplingOptions copy_from_sample_options = copy_from instanceof QuerySamplingOptions ? (QuerySamplingOptions)copy_from : null;
        QuerySamplingOptions sample_options = copy_to instanceof QuerySamplingOptions ? (QuerySamplingOptions)copy_to : null;

        if (copy_from_sample_options != null && sample_options != null) {
            sample_options.setSampleCount(copy_from_sample_options.getSampleCount());
        }

    }
    /**
     * Returns true only in RETRACT_QUERY_EVIDENCE mode, and only when at least one context of the
     * distribution has evidence in result_evidence.
     */
    public static boolean needsEvidenceRetraction(Distribution dist, QueryOptions q, Evidence result_evidence) {

        if (q.getQueryEvidenceMode() != QueryEvidenceMode.RETRACT_QUERY_EVIDENCE) {
            return false;
        }

        VariableContextCollection sig_vars = dist.getSortedVariables();
        for (int svi = 0; svi < sig_vars.size(); svi++) {
            VariableContext vc = sig_vars.get(svi);
            EvidenceType evidenceType = result_evidence.getEvidenceType(vc.getVariable(), vc.getTime());
            if (evidenceType == EvidenceType.NONE)
                continue;

            else return true;

        }

        return false;
    }

    // runs the query with the evidence on the queried variables retracted, then restores that evidence
    public static void runRetractedQuery(
        QueryDistribution query_distribution,
        QueryOptions options,
        Inference inference,
        QueryOptions parent_queryOptions,
        QueryOutput queryOutputSettings,
        Evidence result_evidence,
        Evidence previous_evidence,
        BooleanFlag ever_copied
        ) throws InconsistentEvidenceException
    {

        // Points inference at previous_evidence. Later retracted queries reuse this object, which
        // is why its entries are restored at the end.
        inference.setEvidence(previous_evidence);

        // copy the evidence only once
        if (ever_copied.flag == false) {

            previous_evidence.copy(result_evidence);

            ever_copied.flag = true;
        }

        Distribution dist = query_distribution.getDistribution();

        VariableContextCollection sig_vars = dist.getSortedVariables();
        for (int svi = 0; svi < sig_vars.size(); svi++) {
            VariableContext vc = sig_vars.get(svi);
            EvidenceType evidenceType = previous_evidence.getEvidenceType(vc.getVariable(), vc.getTime());
            if (evidenceType == EvidenceType.NONE)
                continue;
            previous_evidence.clear(vc.getVariable(), vc.getTime());
        }

        inference.getQueryDistributions().clear();

        // Runs this query alone. The new entry shares the query's distribution object and copies
        // its log likelihood flag.
        QueryDistribution v = inference.getQueryDistributions().add(query_distribution.getDistribution());
        v.setQueryLogLikelihood(query_distribution.getQueryLogLikelihood());
        v.setComparison(QueryComparison.NONE);

        // Copies the caller's options, including cancellation, and then turns off log likelihood
        // and conflict for this inner query.
        copyQueryOptions(options, parent_queryOptions, true);
        parent_queryOptions.setLogLikelihood(false);
        parent_queryOptions.setConflict(false);
        parent_queryOptions.setInconsistentEvidenceMode(InconsistentEvidenceMode.QUERY_OPTIMIZED); // ALL_EVIDENCE needs the log likelihood, off here

        inference.query(parent_queryOptions, queryOutputSettings);

        // Only the log likelihood is copied back from the inner query entry.
        query_distribution.setLogLikelihood(v.getLogLikelihood());

        inference.getQueryDistributions().clear();

        // reinstate the retracted evidence
        VariableContextCollection restore_vars = query_distribution.getDistribution().getSortedVariables();
        // Restores values and intervention types for contexts that have a value in
        // result_evidence, and copies soft evidence for the rest.
        for (int svi = 0; svi < restore_vars.size(); svi++) {
            VariableContext vc = restore_vars.get(svi);
            Double vv = result_evidence.get(vc.getVariable(), vc.getTime());
            if (vv != null) {
                EvidenceTypes types = result_evidence.getEvidenceTypes(vc.getVariable(), vc.getTime());
                previous_evidence.set(vc.getVariable(), vv, vc.getTime(), types.getInterventionType());
            } else if (result_evidence.getEvidenceType(vc.getVariable(), vc.getTime()) == EvidenceType.SOFT) {
                previous_evidence.copy(result_evidence, vc.getVariable(), vc.getTime());
            }
        }

        // Drops the shared cancellation object so that the reused options do not hold on to it
        // after the query.
        parent_queryOptions.setCancellation(null);
    }

    /**
     * Writes each cell of from into the cell of to that holds the same variables after mapping
     * them through dupVariables. The table iterator walks to in from's variable order, so reading
     * from's cells in order pairs them up. For a CLG, means, upper-triangle covariances and
     * weights are also moved to the mapped head and tail positions.
     */
    public static void copyDistributionValues(Distribution from, Distribution to, Map<Variable, Variable> dupVariables) {

        // contexts of from are mapped onto the matching contexts of to
        int[] forward = matchContextIndices(
            from.getTable().getSortedVariables(),
            to.getTable().getSortedVariables(),
            dupVariables
            );
        // Each entry of order is the context of to that matches the from context at the same
        // position, so the iterator follows from's row order.
        VariableContext[] order = new VariableContext[to.getTable().getSortedVariables().size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = to.getTable().getSortedVariables().get(forward[i]);
        }
        TableIterator it = new TableIterator(to.getTable(), Arrays.asList(order));

        // CLGaussian support
        CLGaussian from_clg = from instanceof CLGaussian ? (CLGaussian)from : null;
        CLGaussian to_clg = to instanceof CLGaussian ? (CLGaussian)to : null;

        int[] head_forward = null;
        int[] tail_forward = null;
        if (from_clg != null) {
            head_forward = matchContextIndices(
                from_clg.getSortedContinuousHead(),
                to_clg.getSortedContinuousHead(),
                dupVariables
                );
            tail_forward = matchContextIndices(
                from_clg.getSortedContinuousTail(),
                to_clg.getSortedContinuousTail(),
                dupVariables
                );
        }

        for (int x = 0; x < from.getTable().size(); x++) {

            it.setValue(from.getTable().get(x));

            if (from_clg != null) {
                for (int cs = 0; cs < head_forward.length; cs++) {
                    to_clg.setMean(x, head_forward[cs],from_clg.getMean(x, cs));
                    for (int cs2 = cs; cs2 < head_forward.length; cs2++) {
                        to_clg.setCovariance(x, head_forward[cs], head_forward[cs2], from_clg.getCovariance(x, cs, cs2));
                    }
                    for (int t = 0; t < tail_forward.length; t++) {
                        to_clg.setWeight(x, head_forward[cs], tail_forward[t], from_clg.getWeight(x, cs, t));
                    }
                }
            }

            it.increment();
        }

    }

    /**
     * Requires equally sized collections; otherwise it throws. Each context of a is mapped through
     * dupVariables and looked up in b at the same time, and its position in b is recorded.
     */
    private static int[] matchContextIndices(VariableContextCollection a, VariableContextCollection b, Map<Variable, Variable> dupVariables) {
        if (a.size() != b.size()) {
            throw new IllegalStateException();
        }

        int[] forward = new int[a.size()];
        for (int i = 0; i < a.size(); i++) {
            Variable varA = a.get(i).getVariable();
            Variable varB = dupVariables.get(varA);

            VariableContext nw = a.get(i);
            forward[i] = b.indexOf(varB, nw.getTime());
        }
        return forward;
    }

    // number of parent (tail) state combinations of a distribution
    public static int parentCombinationCount(Distribution distribution) {
        Table table = distribution.getTable();
        int size = table.size();
        if (size == 1) {
            return 1;
        }
        int count = size;
        VariableContextCollection sortedVariables = table.getSortedVariables();
        int variableCount = sortedVariables.size();
        for (int i = 0; i < variableCount; i++) {
            VariableContext context = sortedVariables.get(i);
            if (context.isHead()) {
                count /= context.getVariable().getStates().size();
            }
        }
        return count;
    }

    // rescales the table so that it sums to the number of parent combinations, returning the removed scale and its log
    public static void normalizeDistribution(Distribution distribution, Pair<Double, Double> scale) {
        scale.first = 1.0;
        scale.second = 0.0;
        Table table = distribution.getTable();
        int size = table.size();
        if (size == 1) {
            scale.first = table.get(0);
            scale.second = Math.log(scale.first.doubleValue());
            table.set(0, 1.0);
            return;
        }
        int parentCount = parentCombinationCount(distribution);
        double sum = table.sum();
        if (sum <= 0.0) {
            return;
        }
        double factor = parentCount / sum;
        if (Math.abs(factor - 1.0) < 1e-06) {
            return;
        }
        if (Double.isInfinite(factor)) {
            return;
        }
        if (isPositiveInfinity(sum)) {
            int infiniteCount = 0;
            for (int i = 0; i < size; i++) {
                if (isPositiveInfinity(table.get(i))) {
                    infiniteCount++;
                }
            }
            if (infiniteCount > 0) {
                scale.first = Double.POSITIVE_INFINITY;
                scale.second = Double.POSITIVE_INFINITY;
                double share = (double) parentCount / infiniteCount;
                for (int i = 0; i < size; i++) {
                    if (isPositiveInfinity(table.get(i))) {
                        table.set(i, share);
                    } else {
                        table.set(i, 0.0);
                    }
                }
                return;
            }
            return;
        }
        double removed = 1.0 / factor;
        double logRemoved = Math.log(removed);
        // Removed values or logs that are infinite leave the table unchanged, and so does any cell
        // that would overflow after scaling.
        if (Double.isInfinite(removed)) {
            return;
        }
        if (Double.isInfinite(logRemoved)) {
            return;
        }
        for (int i = 0; i < size; i++) {
            if (Double.isInfinite(table.get(i) * factor)) {
                return;
            }
        }
        scale.first = removed;
        scale.second = logRemoved;
        table.multiplyInPlace(factor);
    }

    /**
     * Uses a threshold of zero, so every pivot must be strictly positive.
     */
    public static boolean isSpd(CLGaussian gaussian, int index) {
        return isPositiveDefinite(gaussian, index, 0.0);
    }

    // cholesky test, requiring every pivot to exceed the threshold
    static boolean isPositiveDefinite(CLGaussian gaussian, int index, double threshold) {
        if (threshold < 0.0) {
            throw new IllegalArgumentException();
        }
        int size = gaussian.getSortedContinuousHead().size();
        double[][] lower = new double[size][];
        for (int i = 0; i < size; i++) {
            lower[i] = new double[i + 1];
        }
        for (int row = 0; row < size; row++) {
            double[] rowArr = lower[row];
            double sum = 0.0;
            for (int col = 0; col < row; col++) {
                double[] colArr = lower[col];
                double s = 0.0;
                for (int k = 0; k < col; k++) {
                    s += colArr[k] * rowArr[k];
                }
                double value = (gaussian.getCovariance(index, row, col) - s) / colArr[col];
                rowArr[col] = value;
                sum += value * value;
            }
            double diagonal = gaussian.getVariance(index, row) - sum;
            if (!(diagonal > threshold)) {
                return false;
            }
            rowArr[row] = Math.sqrt(diagonal);
        }
        return true;
    }

}
