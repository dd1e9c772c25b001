/*
 * Stores link constraints keyed by pairs of node indices and times, and provides static
 * conditional-independence tests. testIndependence first requires the distribution's discrete
 * table to sum to 1. It then routes the work: an all-continuous CLGaussian goes to a
 * partial-correlation test, a CLGaussian with both kinds of variable goes to
 * partialCorrelationTest, and everything else goes to a discrete test on a ConditionalTable.
 * partialCorrelationTest regresses a continuous X on two reduced variable sets from an expanded
 * gaussian. It turns the difference in residual variance into a statistic and a probability. add
 * accepts only constraints between two contemporal nodes.
 */
package com.selreto.learning.structure;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A set of link constraints
 */
class LinkConstraintSet {

    /**
     * Keyed by the two node indices and their times, and sized by the constructor's
     * maxKeyIndexValue.
     */
    private final PairKeyedMap<LinkConstraint> constraints;

    /**
     * The test is chosen from the shape of distribution. gaussian and constrainedIndices are used
     * only on the mixed continuous-discrete path, and ridgeAdded only on the all-continuous path.
     */
    static IndependenceResult testIndependence(IndependenceStatement statement, Distribution distribution, CLGaussian gaussian, int[] constrainedIndices, double sampleSize, IndependenceOptions options, Boolean ridgeAdded) {

        // tests independence
        // returns T and p
        Table distTable = distribution.getTable();

        // The discrete part must already be normalised. Raw counts, or a table summing to 0.9,
        // raise IllegalArgumentException.
        if (Math.abs(1 - distTable.sum()) > 1e-5) {
            throw new IllegalArgumentException();
        }

        // This is null for a plain Table, which sends control to the discrete branch.
        CLGaussian jointGaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;

        // A difference between the gaussian's variable count and its discrete table's variable
        // count indicates continuous variables, so a CLGaussian with only discrete variables still
        // takes the discrete branch.
        if (jointGaussian != null && jointGaussian.getSortedVariables().size() != distTable.getSortedVariables().size()) {

            // continuous continuous independence test

            if (jointGaussian.getTable().getSortedVariables().size() == 0) {

                // With no discrete variables, X and Y are located among the continuous head
                // variables by variable and time.
                int xCGIndex = jointGaussian.getSortedContinuousHead().indexOf(statement.getX().getVariable(), statement.getX().getTime());
                int yCGIndex = jointGaussian.getSortedContinuousHead().indexOf(statement.getY().getVariable(), statement.getY().getTime());

                return PartialCorrelations.computeTest(statement, jointGaussian, xCGIndex, yCGIndex, sampleSize, options, ridgeAdded);
            }

            // continuous discrete independence test
            return partialCorrelationTest(statement, sampleSize, jointGaussian, gaussian, constrainedIndices, options.isMutualInformation());
        }
        else {
            // discrete-discrete test

            int x = distTable.getSortedVariables().indexOf(statement.getX().getVariable(), statement.getX().getTime());
            int y = distTable.getSortedVariables().indexOf(statement.getY().getVariable(), statement.getY().getTime());

            // x and y are the positions of X and Y among the table's sorted variables; they are
            // passed with the sample size to build the table the test runs on.
            ConditionalTable constrainedTable = new ConditionalTable(distTable, x, y, sampleSize);
            return IndependenceTest.test(statement, constrainedTable, options.isMutualInformation());
        }
    }

    /**
     * gaussian is the expanded form and must hold no discrete table variables. Each entry of
     * constrainedIndices marks where one discrete variable's expanded states begin. X becomes the
     * continuous response, and Y's contribution is measured by comparing fits with and without Y.
     */
    private static IndependenceResult partialCorrelationTest(IndependenceStatement statement, double sampleSize, CLGaussian jointDistribution, CLGaussian gaussian, int[] constrainedIndices, boolean mutualInformation) {
        // the expanded gaussian must not contain discrete variables
        if (gaussian.getTable().getSortedVariables().size()!=0) {
            // Only a gaussian with an empty discrete table is accepted here.
            throw new IllegalStateException();
        }

        boolean contX = statement.getX().getVariable().getValueType() == VariableValueType.CONTINUOUS;
        boolean contY = statement.getY().getVariable().getValueType() == VariableValueType.CONTINUOUS;

        // At least one side must be continuous, because X becomes the regressed variable.
        if (!contX && !contY) {
            throw new IllegalStateException();
        }

        // figure out which variable is continuous, so we have a X and Y
        TimedVariable tvX = contX ? statement.getX() : statement.getY();
        // tvY is whichever variable is not tvX; when both are continuous, X stays as the response.
        TimedVariable tvY = tvX == statement.getX() ? statement.getY() : statement.getX();

        int indexX = gaussian.getSortedContinuousHead().indexOf(tvX.getVariable(), tvX.getTime());
        int indexY = jointDistribution.getSortedContinuousHead().indexOf(tvX.getVariable(), tvX.getTime());

        Double information = null;
        if (mutualInformation) {
            information = conditionalMutualInformation(statement, jointDistribution);
        }

        // compute unconstrained variance
        Holder ignoreN = new Holder<>();

        // Sx is the unconditional variance of X: the diagonal entry of the covariance matrix
        // derived from the expanded gaussian at this sample size.
        double Sx = Combinations.covarianceMatrix(gaussian, sampleSize, ignoreN)[indexX][indexX];

        List<VariableContext> conditionedVariables = new ArrayList<>(gaussian.getSortedVariables());
        List<VariableContext> conditionedVariables2 = new ArrayList<>(gaussian.getSortedVariables());

        // The walk runs backwards so each removal leaves earlier positions unshifted, which relies
        // on constrainedIndices being ascending. List 1 loses one expanded state per discrete
        // variable, while list 2 loses all of Y's expanded states.
        for (int i=constrainedIndices.length-1;i>=0;i--) {
            conditionedVariables.remove(constrainedIndices[i]);

            // for the second pass, remove all expanded states of the other variable

            VariableContext vc = jointDistribution.getTable().getSortedVariables().get(i);

            // Matching is by variable identity, with null times counted as equal.
            boolean remove = (vc.getVariable()==tvY.getVariable() && (vc.getTime()==null?tvY.getTime()==null:vc.getTime().equals(tvY.getTime())));
            if (remove) {
                int offset = constrainedIndices[i];
                // Removal runs from the highest state down. For a 3-state Y starting at offset 4,
                // positions 6, 5 and then 4 are removed without shifting those still pending.
                for (int j=vc.getVariable().getStates().size()-1;j>=0;j--) {
                    conditionedVariables2.remove(offset+j);
                }
            }
            else {
                conditionedVariables2.remove(constrainedIndices[i]);
            }
        }

        // remove the continuous variable
        removeContext(conditionedVariables, tvX.getVariable(), tvX.getTime());
        // X is the response, so it leaves both regressor sets. removeContext throws if X is
        // absent.
        removeContext(conditionedVariables2, tvX.getVariable(), tvX.getTime());

        // A continuous Y is dropped only from the reduced set, so the two regressor sets differ by
        // Y alone.
        if (tvY.getVariable().getValueType()==VariableValueType.CONTINUOUS) {
            removeContext(conditionedVariables2, tvY.getVariable(), tvY.getTime());
        }

        CLGaussian cgMarg1 = new CLGaussian(conditionedVariables);
        CLGaussian cgMarg2 = new CLGaussian(conditionedVariables2);

        // Marginalising onto each regressor set and then dividing the gaussian by that marginal
        // gives the conditional of the remaining variables, including X, given the set.
        cgMarg1.marginalize(gaussian);
        cgMarg2.marginalize(gaussian);

        CLGaussian r1 = gaussian.divide(cgMarg1);
        CLGaussian r2 = gaussian.divide(cgMarg2);

        int residualSxIndex1 = r1.getSortedContinuousHead().indexOf(tvX.getVariable(), tvX.getTime());

        // S1 is Sx minus X's residual variance given the full regressor set.
        double S1 = Sx - Combinations.covarianceMatrix(r1, sampleSize, ignoreN)[residualSxIndex1][residualSxIndex1];

        int residualSxIndex2 = r2.getSortedContinuousHead().indexOf(tvX.getVariable(), tvX.getTime());

        double covarianceX2 = Combinations.covarianceMatrix(r2, sampleSize, ignoreN)[residualSxIndex2][residualSxIndex2];

        // varianceX1 equals the full fit's residual variance, and S2 is the reduced fit's residual
        // minus the full fit's residual. Example: Sx=10, residual1=4 and residual2=6 give S1=6,
        // varianceX1=4 and S2=6-(10-6)=2.
        double varianceX1 = Sx - S1;
        double S2 = S1 - (Sx - covarianceX2);

        // k is the number of expanded continuous head variables minus the number of discrete
        // variables in the joint distribution's table.
        int k = gaussian.getSortedContinuousHead().size() - jointDistribution.getTable().getSortedVariables().size();

        double m1 = sampleSize - k;

        // Math.max(1, ...) keeps both mean squares finite when m1 or df is zero or negative.
        double MS_R = varianceX1 / Math.max(1, m1); // explained mean square
        double df = k - r2.getSortedContinuousTail().size() - 1.0;
        double MS_E = S2 / Math.max(1, df); // residual mean square

        // T is the residual-increment mean square divided by the full-fit residual mean square.
        // With S2=2, df=1, varianceX1=4 and m1=97, T is about 48.5.
        double T = MS_E / MS_R;

        double p;
        // With no residual degrees of freedom, no probability is computed and p is set to 1.
        if (m1 <= 0) {
            p = 1;
        } else {
            // df and m1 set up the distribution from which the probability for T is read.
            PCStructuralLearningSearch s = new PCStructuralLearningSearch(df, m1);
            p = s.independenceProbability(T);
        }

        return new IndependenceResult(statement, p, information);
    }

    /**
     * Measures the mutual information between X and Y given every other variable in the gaussian;
     * this runs only when the options request it.
     */
    private static Double conditionalMutualInformation(IndependenceStatement statement, CLGaussian gaussian) {

        TimedVariable tvA = statement.getX();
        TimedVariable tvB = statement.getY();

        int indexA = gaussian.getSortedVariables().indexOf(tvA.getVariable(), tvA.getTime());
        int indexB = gaussian.getSortedVariables().indexOf(tvB.getVariable(), tvB.getTime());

        List<VariableContext> conditioning = new ArrayList<>();

        for (int i=0;i<gaussian.getSortedVariables().size();i++) {
            if (indexA != i && indexB != i) {
                VariableContext tv = gaussian.getSortedVariables().get(i);
                conditioning.add(tv);
            }
        }

        List<VariableContext> xs = Arrays.asList(gaussian.getSortedVariables().get(indexA));
        List<VariableContext> ys = Arrays.asList(gaussian.getSortedVariables().get(indexB));

        return Combinations.conditionalMutualInformation(gaussian, xs, ys, conditioning, false);
    }

    /**
     * Removes the first entry whose variable is the same instance as v and whose time equals time
     * (two nulls count as equal), and throws IllegalStateException when nothing matches.
     */
    private static void removeContext(List<VariableContext> vars, Variable v, Integer time) {
        for (int i=0;i<vars.size();i++) {
            VariableContext vc = vars.get(i);
            if (vc.getVariable()==v && (vc.getTime()==null?time==null:vc.getTime().equals(time))) {
                vars.remove(i);
                return;
            }
        }
        throw new IllegalStateException();
    }

    public LinkConstraintSet(int maxKeyIndexValue) {
        this.constraints = new PairKeyedMap<LinkConstraint>(maxKeyIndexValue);
    }

    /**
     * Only contemporal pairs are accepted, and they are stored under null times.
     */
    public void add(LinkConstraint c) {
        if (c.getA().getTemporalType() == TemporalType.CONTEMPORAL && c.getB().getTemporalType() == TemporalType.CONTEMPORAL) {
            this.constraints.put(c.getA().getIndex(), null, c.getB().getIndex(), null, c);
        } else {
            throw new UnsupportedOperationException("Temporal link constraints not yet supported.");
        }
    }

    public LinkConstraint find(Node a, Integer at, Node b, Integer bt) {
        return this.constraints.get(a.getIndex(), at, b.getIndex(), bt);
    }
}
