package com.selreto.analysis;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;

/**
 * Calculates one way parameter tuning sensitivity functions to satisfy query constraints
 *
 */
public final class ParameterTuning {

    private ParameterTuning(){
    }

    /**
     * Returns the one way simple parameter tuning interval constrained to satisfy the probability bounds
     *
     * @param f Simple one way sensitivity function to be tuned.
     * @param constraint Probability hypothesis given evidence lower and upper probability interval bounds which the function must satisfy.
     * @return A one way parameter tuning corresponding to the constraint.
     *         The interval maybe used to adjust the probability represented by the sensitivity function so that it satisfies the constraint.
     * @throws ConstraintSatisfiedException Constraint was already satisfied, so no tuning required.
     * @throws ConstraintNotSatisfiedException Constraint cannot be satisfied. This occurs when no valid value for the parameter within the range zero to one exists that will satisfy the constraint.
     */
    public static ParameterTuningOneWay oneWaySimple(
            final SensitivityFunctionOneWay f,
            Interval<Double> constraint) throws ConstraintSatisfiedException, ConstraintNotSatisfiedException {

        if (f == null)
            throw new NullPointerException("f");

        checkConstraint(f, null, constraint);

        return tuneInterval(
                constraint,
                new UnaryFunction<Double, Double>() {
                    @Override
                    public Double apply(Double x) {
                        return (-f.getBeta() + f.getDelta() * x) / (f.getAlpha() - f.getGamma() * x);
                    }
                });
    }

    private static ParameterTuningOneWay tuneInterval(
            Interval<Double> constraint,
            UnaryFunction<Double, Double> calc) throws ConstraintNotSatisfiedException {

        double minValue = calc.apply(constraint.getMinimum());

        // Constraint is a single point (same bound object)

        if (constraint.getMinimum() == constraint.getMaximum()) {

            if (!isProbability(minValue))
                throw new ConstraintNotSatisfiedException();

            Interval interval = new Interval<Double>(
                    minValue, minValue,
                    IntervalEndPoint.CLOSED,
                    IntervalEndPoint.CLOSED);

            validateResultInterval(interval);

            return new ParameterTuningOneWay(interval);
        }

        // Calculate the tuned parameter values at the constraint limits and clamp them to [0, 1]

        double maxValue = calc.apply(constraint.getMaximum());

        if (minValue < 0 && maxValue < 0)
            throw new ConstraintNotSatisfiedException();

        if (minValue > 1 && maxValue > 1)
            throw new ConstraintNotSatisfiedException();

        double min = Math.min(minValue, maxValue);
        double max = Math.max(minValue, maxValue);

        double min1 = Math.max(0.0,min);
        double max1 = Math.min(1.0,max);

        Interval interval = new Interval<Double>(
                min1,
                max1,
                IntervalEndPoint.CLOSED,
                IntervalEndPoint.CLOSED);

        validateResultInterval(interval);

        return new ParameterTuningOneWay(interval);
    }

    private static boolean isProbability(double value) {

        if (value >= 0 && value <= 1)
            return true;

        return false;
    }

    private static void validateResultInterval(Interval<Double> result) {

        if (result.getMinimumEndPoint() != IntervalEndPoint.CLOSED)
            throw new IllegalStateException();

        if (result.getMaximumEndPoint() != IntervalEndPoint.CLOSED)
            throw new IllegalStateException();

        if (result.getMinimum() < 0)
            throw new IllegalStateException();

        if (result.getMaximum() > 1)
            throw new IllegalStateException();

        if (result.getMaximum() < result.getMinimum())
            throw new IllegalStateException();
    }

    private static void checkConstraint(
            SensitivityFunctionOneWay f1,
            SensitivityFunctionOneWay f2,
            Interval<Double> constraint) throws ConstraintSatisfiedException {

        if (f1 == null)
            throw new NullPointerException("f1");

        if (constraint == null)
            throw new NullPointerException("constraint");

        if (constraint.getMinimum() < 0)
            throw new IllegalArgumentException("constraint minimum cannot be negative");

        if (constraint.getMinimumEndPoint() != IntervalEndPoint.CLOSED)
            throw new IllegalArgumentException("constraint minimum end point must be closed");

        if (constraint.getMaximum() > 1)
            throw new IllegalArgumentException("constraint maximum must be less than or equal to 1");

        if (constraint.getMaximumEndPoint() != IntervalEndPoint.CLOSED)
            throw new IllegalArgumentException("constraint maximum end point must be closed");

        // Check whether the initial values are already within the probability bounds
        // If yes, then parameter tuning is not required.

        boolean f1Inside = constraint.contains(f1.getProbabilityHypothesisGivenEvidence());
        boolean f2Inside = false;

        if(f2==null){
            if (f1Inside)
                throw new ConstraintSatisfiedException();
        }else{
            f2Inside = constraint.contains(f2.getProbabilityHypothesisGivenEvidence());

            if (f1Inside && f2Inside)
                throw new ConstraintSatisfiedException();
        }
    }

    private static void checkSameEvidenceScenario(SensitivityFunctionOneWay f1, SensitivityFunctionOneWay f2) {

        if(f1.getParameterValue()!=f2.getParameterValue()){
            throw new IllegalArgumentException("Sensitivity functions have different parameter values");
        }
        else if (Math.abs(f1.getGamma() - f2.getGamma()) > 0.0001 || Math.abs(f1.getDelta() - f2.getDelta()) > 0.0001) {
            throw new IllegalArgumentException("Both sensitivity functions must be calculated from the same evidence scenario.  (f1.Gamma != f2.Gamma or f1.Delta != f2.Delta)");
        }
    }

    /**
     * Returns a simple one way parameter tuning interval constrained to satisfy the probability bounds
     * @param f1 first one-way sensitivity function
     * @param f2 second one-way sensitivity function
     * @param constraint Probability hypothesis given evidence lower and upper probability interval bounds which the function must satisfy
     * @return One way parameter tuning corresponding to the constraint.  The interval may be used to adjust the probability
     *       represented by the first sensitivity function so that it satisfies the constraint.
     * @throws ConstraintSatisfiedException Constraint was already satisfied, so no tuning required.
     * @throws ConstraintNotSatisfiedException Constraint cannot be satisfied. This occurs when no valid value for the parameter within the range zero to one exists that will satisfy the constraint.
     */
    public static ParameterTuningOneWay oneWayDifference(
            final SensitivityFunctionOneWay f1,
            final SensitivityFunctionOneWay f2,
            Interval<Double> constraint) throws ConstraintSatisfiedException, ConstraintNotSatisfiedException {

        if (f1 == null)
            throw new NullPointerException("f1");

        if (f2 == null)
            throw new NullPointerException("f2");

        checkConstraint(f1, f2, constraint);

        checkSameEvidenceScenario(f1, f2);

        return tuneInterval(
                constraint,
                new UnaryFunction<Double, Double>() {
                    @Override
                    public Double apply(Double x) {
                        return (-f1.getBeta() + f2.getBeta() + f1.getDelta() * x) / (f1.getAlpha() - f2.getAlpha() - f1.getGamma() * x);
                    }
                });
    }

    /**
     * Returns a simple one way parameter tuning interval constrained to satisfy the probability bounds
     * @param f1 first one-way sensitivity function
     * @param f2 second one-way sensitivity function
     * @param constraint Probability hypothesis given evidence lower and upper probability interval bounds which the function must satisfy
     * @return One way parameter tuning corresponding to the constraint.  The interval may be used to adjust the probability
     *       represented by the first sensitivity function so that it satisfies the constraint.
     * @throws ConstraintSatisfiedException Constraint was already satisfied, so no tuning required.
     * @throws ConstraintNotSatisfiedException Constraint cannot be satisfied. This occurs when no valid value for the parameter within the range zero to one exists that will satisfy the constraint.
     */
    public static ParameterTuningOneWay oneWayRatio(
            final SensitivityFunctionOneWay f1,
            final SensitivityFunctionOneWay f2,
            Interval<Double> constraint) throws ConstraintSatisfiedException, ConstraintNotSatisfiedException {

        if (f1 == null)
            throw new NullPointerException("f1");

        if (f2 == null)
            throw new NullPointerException("f2");

        checkConstraint(f1, f2, constraint);

        checkSameEvidenceScenario(f1,f2);

        return tuneInterval(
                constraint,
                new UnaryFunction<Double, Double>() {
                    @Override
                    public Double apply(Double x) {
                        return (-f1.getBeta() + f2.getBeta() * x) / (f1.getAlpha() - f2.getAlpha() * x);
                    }
                });
    }
}
