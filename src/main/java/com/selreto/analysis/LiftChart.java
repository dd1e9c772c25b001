package com.selreto.analysis;

import com.selreto.Interval;
import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;
import com.selreto.data.discovery.DiscretizationOptions;
import com.selreto.data.discovery.EqualFrequencies;
import com.selreto.data.discovery.WeightedValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Produces an overall model measure of performance using the lift metric.
 * Lift is visually summarized on a chart plotting percentage of test cases along the horizontal axis, and percentage of
 * desired target values along the vertical axis.
 */
public final class LiftChart {
    private String actual;
    private String predictedProbability;
    private double ideal;
    private Comparable targetValue;
    private List<LiftChartPoint> points;
    private double score;

    private LiftChart() {
    }

    /**
     * Creates a lift chart.
     * @param actual The name of the source column containing actual values.
     * @param predictedProbability The name of the source column containing predicted values.
     * @param caseWeight Optional value for the source column containing case weights.
     * @param targetValue The actual target value of interest.
     * @param readerCommand A command from which the data will be drawn.
     * @return An instance of LiftChart.
     * @throws NullPointerException targetValue or readerCommand
     * @throws IllegalArgumentException actual or predictedProbability cannot be null or empty
     * @throws IllegalStateException Could not convert value [value] to double.
     * @throws IllegalStateException Unexpected error generating lift chart
     */
    public static LiftChart create(String actual, final String predictedProbability, final String caseWeight, Comparable targetValue, final DataReaderCommand readerCommand) {
        LiftChart result = new LiftChart();
        if (InformationMeasures.isNullOrEmpty(actual)) {
            throw new IllegalArgumentException("actual cannot be null or empty");
        }
        if (InformationMeasures.isNullOrEmpty(predictedProbability)) {
            throw new IllegalArgumentException("predictedProbability cannot be null or empty");
        }
        if (targetValue == null) {
            throw new NullPointerException("targetValue");
        }
        if (readerCommand == null) {
            throw new NullPointerException("readerCommand");
        }
        result.actual = actual;
        result.predictedProbability = predictedProbability;
        result.targetValue = targetValue;

        // First find the bounds
        EqualFrequencies binning = new EqualFrequencies();
        DiscretizationOptions options = new DiscretizationOptions();
        options.setSuggestedBinCount(100);
        options.setInfiniteExtremes(false);
        List<Interval<Double>> intervals = binning.discretizeWeighted(
                new Iterable<WeightedValue>() {
                    @Override
                    public final Iterator<WeightedValue> iterator() {
                        return new Iterator<WeightedValue>() {
                            private int actualIndex;
                            private int predictedIndex;
                            private Integer weightIndex;
                            private DataReader dataReader;

                            {
                                // Open a reader and resolve the column indexes
                                DataReader dr = readerCommand.executeReader();
                                try {
                                    this.actualIndex = findColumn(dr, actual);
                                    this.predictedIndex = findColumn(dr, predictedProbability);

                                    this.weightIndex = null;
                                    if (!InformationMeasures.isNullOrEmpty(caseWeight)) {
                                        this.weightIndex = findColumn(dr, caseWeight);
                                    }
                                } catch (RuntimeException e) {
                                    dr.close();
                                    throw e;
                                }
                                this.dataReader = dr;
                            }

                            @Override
                            public final boolean hasNext() {
                                if (this.dataReader == null) {
                                    return false;
                                }
                                while (this.dataReader.read()) {
                                    if (this.dataReader.isNull(this.actualIndex) || this.dataReader.isNull(this.predictedIndex)) {
                                        continue;
                                    }
                                    return true;
                                }
                                this.dataReader.close();
                                this.dataReader = null;
                                return false;
                            }

                            @Override
                            public final void remove() {
                                throw new UnsupportedOperationException();
                            }

                            @Override
                            public final WeightedValue next() {
                                WeightedValue r = new WeightedValue();
                                Object o = this.dataReader.getObject(this.predictedIndex);
                                if (o instanceof Number) {
                                    r.setValue(((Number) o).doubleValue());
                                    r.setWeight(1.0);
                                    if (this.weightIndex != null) {
                                        o = this.dataReader.getObject(this.weightIndex);
                                        if (o instanceof Number) {
                                            r.setWeight(((Number) o).doubleValue());
                                        } else {
                                            throw new IllegalStateException(String.format("Could not convert value [%s] to double.", o));
                                        }
                                    }
                                    return r;
                                } else {
                                    throw new IllegalStateException(String.format("Could not convert value [%s] to double.", o));
                                }
                            }
                        };
                    }
                },
                options,
                "not set");

        // Now we can allocate arrays of the correct size
        double[] incidents = new double[intervals.size()];
        double[] counts = new double[intervals.size()];
        double[] max = new double[intervals.size()];
        for (int i = 0; i < max.length; i++) {
            max[i] = intervals.get(i).getMaximum();
        }

        // Now populate our counts and incidents
        double totalCount = 0;
        double totalIncidents = 0;
        DataReader dr = null;
        try {
            dr = readerCommand.executeReader();
            int actualIndex = LiftChart.findColumn(dr, actual);
            int probIndex = LiftChart.findColumn(dr, predictedProbability);

            Integer weightIndex = null;
            if (!InformationMeasures.isNullOrEmpty(caseWeight)) {
                weightIndex = LiftChart.findColumn(dr, caseWeight);
            }
            while (dr.read()) {
                if (dr.isNull(actualIndex) || dr.isNull(probIndex)) {
                    continue;
                }

                Object o = dr.getObject(probIndex);

                if (o instanceof Number) {
                    double predictedProbabilityValue = ((Number) o).doubleValue();
                    double weight = 1;
                    if (weightIndex != null) {
                        o = dr.getObject(weightIndex);
                        if (o instanceof Number) {
                            weight = ((Number) o).doubleValue();
                        } else {
                            throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", o));
                        }
                    }
                    // Now update the counts
                    int index = Arrays.binarySearch(max, predictedProbabilityValue);

                    // No exact match: use the insertion point
                    if (index < 0) {
                        index = ~index;
                    }
                    counts[index] += weight;

                    Comparable actualValue = (Comparable) dr.getObject(actualIndex);
                    if (actualValue.compareTo(targetValue) == 0) {
                        incidents[index] += weight;
                    }
                } else {
                    throw new IllegalStateException(String.format("Could not convert value [%s] to a double.", o));
                }
            }
        } finally {
            if (dr != null) {
                dr.close();
            }
        }

        // The totals are summed in the order the points add up the bins, so the last point is exactly (1, 1)
        for (int i = counts.length - 1; i >= 0; i--) {
            totalCount += counts[i];
            totalIncidents += incidents[i];
        }

        // Now build the unnormalized chart points
        result.points = new ArrayList<LiftChartPoint>();
        LiftChartPoint pt0 = new LiftChartPoint();
        pt0.setX(0d);
        pt0.setY(0d);
        result.points.add(pt0);

        double countSoFar = 0;
        double incidentsSoFar = 0;
        for (int i = counts.length - 1; i >= 0; i--) {
            countSoFar += counts[i];
            incidentsSoFar += incidents[i];
            LiftChartPoint pt = new LiftChartPoint();
            pt.setX(countSoFar / totalCount);
            pt.setY(incidentsSoFar / totalIncidents);
            result.points.add(pt);
        }
        LiftChartPoint last = result.points.get(result.points.size() - 1);
        if (last.getX() != 1 || last.getY() != 1) {
            throw new IllegalStateException("Unexpected error generating lift chart");
        }

        // areas
        result.ideal = incidentsSoFar / countSoFar;

        // now calculate the areas under the model, ideal and random curves
        List<GaussianMoments.Point> points = new ArrayList<GaussianMoments.Point>(result.getPoints().size());
        for (LiftChartPoint p : result.getPoints()) {
            points.add(new GaussianMoments.Point(p.getX(), p.getY()));
        }
        double model = GaussianMoments.trapezoidArea(points);
        double ideal = GaussianMoments.trapezoidArea(Arrays.asList(new GaussianMoments.Point[]{
                new GaussianMoments.Point(0d, 0d),
                new GaussianMoments.Point(result.ideal, 1d),
                new GaussianMoments.Point(1d, 1d)}));
        double standard = GaussianMoments.trapezoidArea(Arrays.asList(new GaussianMoments.Point[]{
                new GaussianMoments.Point(0d, 0d),
                new GaussianMoments.Point(1d, 1d)}));
        result.score = (model - standard) / (ideal - standard);

        return result;
    }

    /** Model performance index, scaled so that a random model scores 0 and the ideal model scores 1. */
    public final double getScore() {
        return score;
    }

    /** The name of the column containing actual values. */
    public final String getActual() {
        return actual;
    }

    /** Perfect model x coordinate. */
    public final double getIdeal() {
        return ideal;
    }

    /** Collection of points in the chart. */
    public final List<LiftChartPoint> getPoints() {
        return points;
    }

    /** The name of the column containing predicted probability values. */
    public final String getPredictedProbability() {
        return predictedProbability;
    }

    /** The actual target value of interest. */
    public final Comparable getTargetValue() {
        return targetValue;
    }

    static int findColumn(DataReader dataReader, String name) {
        int index = dataReader.getColumnIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException(String.format("Column [%s] could not be found", name));
        }
        return index;
    }
}
