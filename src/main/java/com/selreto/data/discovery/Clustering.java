/*
 * Splits each numeric column into intervals by fitting a one-dimensional Gaussian mixture per
 * column and turning the fitted components into adjacent ranges. Column statistics come first; a
 * column whose minimum equals its maximum gets a single interval, and the rest are learned
 * together in one network with one discrete mixture node feeding one continuous node per column.
 * The learned components are sorted by mean, thinned, converted into intervals two standard
 * deviations wide, and stitched so that neighbours share a boundary. Progress messages go to the
 * optional DiscretizeProgress set on the instance, including one message per learning iteration.
 */
package com.selreto.data.discovery;

import com.selreto.CLGaussian;
import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.Table;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.ColumnValueType;
import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;
import com.selreto.data.DefaultEvidenceReaderCommand;
import com.selreto.data.EvidenceReaderCommand;
import com.selreto.data.ReaderOptions;
import com.selreto.data.VariableReference;
import com.selreto.inference.RelevanceTreeInferenceFactory;
import com.selreto.learning.parameters.DistributionMonitoring;
import com.selreto.learning.parameters.ParameterLearning;
import com.selreto.learning.parameters.ParameterLearningOptions;
import com.selreto.learning.parameters.ParameterLearningProgress;
import com.selreto.learning.parameters.ParameterLearningProgressInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public final class Clustering implements Discretize {

    @Override
    public final DiscretizeProgress getProgress() {
        return progress;
    }

    @Override
    public final void setProgress(final DiscretizeProgress value) {
        progress = value;
    }

    /**
     * Null means progress is not reported; reportProgress checks for that before every message.
     */
    private DiscretizeProgress progress;

    /**
     * Takes the Discretize rather than using a field so the static learning code and
     * IterationProgress can report through the owning instance.
     */
    private static void reportProgress(final Discretize discretize, final String p) {
        if (discretize.getProgress() == null) {
            return;
        }
        discretize.getProgress().update(new MessageProgressInfo(p));
    }

    @Override
    public final List<Interval<Double>> discretize(final Iterable<Double> unsortedData, final DiscretizationOptions options, final String dataColumn) {
        if (unsortedData == null) {
            throw new NullPointerException("unsortedData");
        }
        // Wraps the raw values as weighted values, so both public single-column entry points share
        // the weighted path.
        final Iterable<WeightedValue> weightedValues = WeightAccumulator.asWeightedValues(unsortedData);
        return discretizeWeighted(weightedValues, options, dataColumn);
    }

    @Override
    public final List<Interval<Double>> discretizeWeighted(final Iterable<WeightedValue> unsortedData, final DiscretizationOptions options, final String dataColumn) {
        if (unsortedData == null) {
            throw new NullPointerException("unsortedData");
        }
        // The same name is given to the data command and to the algorithm options, so the reader
        // finds the weights in the column the command exposes.
        final String weightColumn = "Weight";

        final WeightedDataCommand com = new WeightedDataCommand(unsortedData, dataColumn, weightColumn);

        final ArrayList<DiscretizationColumn> columns = new ArrayList<DiscretizationColumn>();

        columns.add(new DiscretizationColumn(dataColumn, options));

        final DiscretizationAlgoOptions algoOptions = new DiscretizationAlgoOptions(weightColumn);

        final List<DiscretizationInfo> result = discretize(com, columns, algoOptions);

        // One column was passed in, so anything other than exactly one result means the
        // multi-column path broke its one-result-per-column contract.
        if (result.size() != 1) {
            throw new IllegalStateException();
        }

        return result.get(0).getIntervals();
    }

    @Override
    public final List<DiscretizationInfo> discretize(
            final DataReaderCommand dataReaderCommand,
            final List<DiscretizationColumn> dataColumns,
            final DiscretizationAlgoOptions options) {
        if (dataReaderCommand == null) {
            throw new NullPointerException("dataReaderCommand");
        }
        if (dataColumns == null) {
            throw new NullPointerException("dataColumns");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }

        reportProgress(this, "Calculating univariate statistics");

        // stats is indexed like dataColumns, and the loops below rely on that one-to-one match.
        final DiscretizationColumnStats[] stats = DiscretizationColumnStats.computeStatistics(dataReaderCommand, dataColumns, options);

        final List<List<Interval<Double>>> columnIntervals = new ArrayList<List<Interval<Double>>>();
        // Every slot starts as null and is filled exactly once, either by the single-value branch
        // or after learning, so the output order matches dataColumns.
        for (int i = 0; i < stats.length; ++i) {
            columnIntervals.add(null);
        }

        // columns whose parameters are learned
        List<DiscretizationColumn> learnColumns = new ArrayList<DiscretizationColumn>();
        List<DiscretizationColumnStats> learnStats = new ArrayList<DiscretizationColumnStats>();
        // Maps each learned column back to its position in dataColumns, because learnColumns skips
        // the single-valued ones.
        List<Integer> learnIndex = new ArrayList<Integer>();

        // seperate out single values, and those which can be learned
        for (int i = 0; i < stats.length; ++i) {
            DiscretizationColumnStats cs = stats[i];
            DiscretizationColumn dc = dataColumns.get(i);
            // A column whose every value is the same cannot be fitted with a variance, so it
            // bypasses learning; for min = max = 7 the interval is [7, 7] before end points are
            // applied.
            if (cs.getMin().doubleValue() == cs.getMax().doubleValue()) {
                // handle singles
                List<Interval<Double>> intervals = new ArrayList<Interval<Double>>();

                Interval<Double> interval = new Interval<Double>();
                interval.setMinimum(cs.getMin().doubleValue());
                interval.setMaximum(cs.getMax().doubleValue());
                intervals.add(interval);

                Cluster.setEndPoints(intervals, dc.getOptions());

                columnIntervals.set(i, intervals);
            } else {
                learnColumns.add(dc);
                learnIndex.add(i);
                learnStats.add(cs);
            }
        }

        reportProgress(this, "Learning cluster model");

        // The three learn lists are parallel, so result i belongs to learnColumns i, learnStats i
        // and position learnIndex i.
        List<List<Cluster>> learnClusters = learnClusters(dataReaderCommand, learnColumns, options, learnStats, this);

        // sort based on mean
        for (int i = 0; i < learnClusters.size(); ++i) {
            List<Cluster> clusters = learnClusters.get(i);
            // Ascending order by mean is required: thinClusters throws on descending means, and
            // buildIntervals stitches each cluster to the one before it.
            Collections.sort(clusters, new Comparator<Cluster>() {
                @Override
                public final int compare(Cluster x, Cluster y) {
                    // Compare by mean
                    return Double.compare(x.getMean(), y.getMean());
                }
            });

            DiscretizationColumn column = learnColumns.get(i);

            clusters = thinClusters(column.getOptions(), learnStats.get(i), clusters);

            List<Interval<Double>> intervals = buildIntervals(learnStats.get(i), clusters);

            Cluster.setEndPoints(intervals, column.getOptions());

            // and add in the result
            int index = learnIndex.get(i);
            // A slot that is already filled would mean a column was both single-valued and
            // learned, which the split above should make impossible.
            if (columnIntervals.get(index) != null) {
                throw new IllegalStateException();
            }
            columnIntervals.set(index, intervals);
        }

        List<DiscretizationInfo> list = new ArrayList<DiscretizationInfo>();

        for (int i = 0; i < columnIntervals.size(); ++i) {
            list.add(new DiscretizationInfo(columnIntervals.get(i)));
        }

        return list;
    }

    private static List<List<Cluster>> learnClusters(
            final DataReaderCommand dataReaderCommand,
            final List<DiscretizationColumn> dataColumns,
            final DiscretizationAlgoOptions options,
            final List<DiscretizationColumnStats> columnStats,
            final Discretize discretize) {
        // All learned columns share this network, but no link joins one column's nodes to
        // another's, so each column gets its own independent mixture.
        Network network = new Network();

        Variable[] mixtureVariables = new Variable[dataColumns.size()];
        Variable[] gaussianVariables = new Variable[dataColumns.size()];

        HashSet<String> unique = new HashSet<String>();

        // This fixed prefix is put before every variable name built below.
        String g = "110fad21-71e5-49b5-9c64-026f63ccf399";

        List<VariableReference> variableReferences = new ArrayList<VariableReference>();

        for (int i = 0; i < dataColumns.size(); ++i) {
            DiscretizationColumn dataColumn = dataColumns.get(i);

            if (Cluster.isNullOrEmpty(dataColumn.getColumnName())) {
                throw new IllegalArgumentException("Data column name cannot be null or empty");
            }
            if (!unique.add(dataColumn.getColumnName())) {
                throw new IllegalArgumentException(String.format("Duplicate data column [%s] detected", dataColumn.getColumnName()));
            }
            // The number of mixture states is the suggested bin count, so at most that many
            // clusters, and so intervals, can come out for the column.
            Variable mixtureVariable = new Variable(g + "Mixture" + dataColumn.getColumnName(), dataColumn.getOptions().getSuggestedBinCount());

            Node mixtureNode = new Node(mixtureVariable);
            mixtureVariables[i] = mixtureVariable;
            network.getNodes().add(mixtureNode);

            // The continuous child of the mixture node; once learned, it holds one mean and
            // variance for each mixture state.
            Variable gaussianVariable = new Variable(g + "Gaussian" + dataColumn.getColumnName(), VariableValueType.CONTINUOUS);

            Node gaussianNode = new Node(gaussianVariable);
            gaussianVariables[i] = gaussianVariable;
            network.getNodes().add(gaussianNode);

            // Only the continuous variables are bound to data columns, so the mixture variables
            // have no observed values and their states are fitted by learning.
            variableReferences.add(new VariableReference(gaussianVariable, ColumnValueType.VALUE, dataColumn.getColumnName()));

            Link link = new Link(mixtureNode, gaussianNode);
            network.getLinks().add(link);
        }

        ParameterLearning pl = new ParameterLearning(network, new RelevanceTreeInferenceFactory());

        ParameterLearningOptions plo = new ParameterLearningOptions();
        // Passes each learning iteration on to this instance's progress as a message.
        plo.setProgress(new IterationProgress(discretize));
        plo.setCancellation(options.getCancellation());
        // Learning stops after at most 25 iterations, runs on one thread from seed 0, and does not
        // compute learning statistics.
        plo.setMaximumIterations(25);
        plo.setSeed(0);
        plo.setMaximumConcurrency(1);
        plo.setCalculateStatistics(false);

        // Rows are weighted by the configured weight column when the reader supports one.
        ReaderOptions readerOptions = new ReaderOptions(null, options.getWeightColumn());

        EvidenceReaderCommand evComm = new DefaultEvidenceReaderCommand(dataReaderCommand, variableReferences, readerOptions);

        // Blocks until learning ends and leaves the learned distributions on the nodes, which
        // readClusters reads back through each variable's node.
        pl.learn(evComm, plo);

        List<List<Cluster>> result = new ArrayList<List<Cluster>>();

        reportProgress(discretize, "Constructing intervals");

        for (int i = 0; i < dataColumns.size(); ++i) {
            // columnStats is passed so the mixture probabilities can be scaled back into weights
            // on the same scale as the data.
            List<Cluster> clusters = readClusters(columnStats.get(i), mixtureVariables[i].getNode(), gaussianVariables[i].getNode());
            result.add(clusters);
        }

        return result;
    }

    /**
     * Builds one interval per sorted cluster, at mean plus or minus two standard deviations, then
     * clamps the outer ends to the column range and closes gaps or overlaps between neighbours. An
     * empty cluster list gives an empty interval list.
     */
    private static List<Interval<Double>> buildIntervals(final DiscretizationColumnStats cs, final List<Cluster> clusters) {
        // We now need to convert to intervals. We will use 2 std. deviations

        List<Interval<Double>> intervals = new ArrayList<Interval<Double>>();

        for (int i = 0; i < clusters.size(); ++i) {
            Cluster cluster = clusters.get(i);

            double sd = Math.sqrt(cluster.getVariance());

            final double sdFactor = 2.0;

            Interval<Double> interval = new Interval<Double>();
            interval.setMinimum(cluster.getMean() - sd * sdFactor);
            interval.setMaximum(cluster.getMean() + sd * sdFactor);

            // initialize extremes
            if (i == 0) {
                interval.setMinimum(cs.getMin().doubleValue());
            }
            // With one cluster, both ends are replaced, so the interval is exactly [min, max] of
            // the column.
            if (i == clusters.size() - 1) {
                interval.setMaximum(cs.getMax().doubleValue());
            }
            if (i > 0) {
                Cluster leftCluster = clusters.get(i - 1);
                Interval<Double> leftInterval = intervals.get(intervals.size() - 1);
                // If the neighbours do not meet, the gap is split in half; for example, a left
                // maximum of 2 and a right minimum of 8 both become 5.
                if (leftInterval.getMaximum().compareTo(interval.getMinimum()) < 0) {
                    // avoid gaps
                    double mid = (leftInterval.getMaximum() + interval.getMinimum()) / 2.0;
                    leftInterval.setMaximum(mid);
                    interval.setMinimum(mid);
                } else if (leftInterval.getMaximum().compareTo(interval.getMinimum()) > 0) {
                    // equiv. to overlap
                    double mid = (leftCluster.getMean() + cluster.getMean()) / 2.0;
                    // If the neighbours overlap, the boundary is the midpoint of the two means,
                    // not of the ends; means 0 and 3 with an sd of 1 give [−2, 2] and [1, 5],
                    // which meet at 1.5.
                    leftInterval.setMaximum(mid);
                    interval.setMinimum(mid);
                }
                intervals.set(intervals.size() - 1, leftInterval);
            }

            // The interval is stored only after its left edge is settled, so the next cluster
            // compares against its final maximum.
            intervals.add(interval);
        }
        return intervals;
    }

    /**
     * Keeps the input order, which must already be ascending by mean, and returns a new list, so
     * every cluster can be dropped and the column then gets no intervals.
     */
    private static List<Cluster> thinClusters(final DiscretizationOptions options, final DiscretizationColumnStats cs, final List<Cluster> clusters) {
        // drops clusters with a repeated mean or too little weight

        List<Cluster> result = new ArrayList<Cluster>();

        // Weights come from readClusters as probability times the same sum, so this drops clusters
        // whose mixture probability is below 0.1 divided by the bin count; with 4 bins, anything
        // under 0.025 is discarded.
        double threshold = (cs.getFinite().getSum() / options.getSuggestedBinCount()) * 0.1;

        for (int i = 0; i < clusters.size(); ++i) {

            // Guards the sort precondition, since the duplicate check below compares only with the
            // last kept cluster.
            if (i > 0 && clusters.get(i).getMean() < clusters.get(i - 1).getMean()) {
                throw new IllegalStateException();
            }

            Cluster cluster = clusters.get(i);

            // Equal means would give intervals that collapse onto the same boundary, so only the
            // first cluster with a given mean is kept.
            if (result.size() > 0 && cluster.getMean() == result.get(result.size() - 1).getMean()) {
                continue;
            }

            if (cluster.getWeight() < threshold) {
                // too small to bother
                continue;
            }

            result.add(cluster);
        }

        return result;
    }

    /**
     * Reads one cluster per state of the learned mixture node, in state order, which is why the
     * caller sorts them afterwards.
     */
    private static List<Cluster> readClusters(final DiscretizationColumnStats cs, final Node mixtureNode, final Node gaussianNode) {
        List<Cluster> clusters = new ArrayList<Cluster>();

        // Entry i of the mixture table is the learned probability of state i, and it lines up with
        // index i of the Gaussian's parameters.
        Table t = mixtureNode.getDistribution().getTable();
        CLGaussian gaussian = (CLGaussian) gaussianNode.getDistribution();
        for (int i = 0; i < t.size(); ++i) {
            double probability = t.get(i);
            // convert to weight
            double weight = probability * cs.getFinite().getSum();
            // Mean and variance of the Gaussian for mixture state i.
            double mean = gaussian.getMean(i, 0);
            double variance = gaussian.getVariance(i, 0);

            Cluster cluster = new Cluster();
            cluster.setWeight(weight);
            cluster.setMean(mean);
            cluster.setVariance(variance);

            clusters.add(cluster);
        }
        return clusters;
    }

    /**
     * Mutable holder for one learned mixture component, plus static helpers used by Clustering;
     * the private constructor leaves only the enclosing class able to create instances.
     */
    static class Cluster {
        public final double getMean() {
            return mean;
        }

        public final void setMean(final double value) {
            mean = value;
        }

        private double mean;
        public final double getVariance() {
            return variance;
        }

        public final void setVariance(final double value) {
            variance = value;
        }

        private double variance;
        public final double getWeight() {
            return weight;
        }

        public final void setWeight(final double value) {
            weight = value;
        }

        private double weight;

        /**
         * Accepts any Number and throws on anything else, including null.
         */
        public static double toDouble(final Object value) {
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            } else {
                throw new IllegalStateException(String.format("Failed to convert value [%s] to a double precision floating point value", value));
            }
        }

        /**
         * A missing weight column or a null cell counts as weight 1; any value that is not a
         * Number throws.
         */
        public static double readWeight(final Integer weightColumn, final DataReader dataReader) {
            if (weightColumn == null) {
                return 1;
            } else {
                Object o = dataReader.getObject(weightColumn);
                if (o == null) {
                    return 1;
                } else {
                    Number numericValue = o instanceof Number ? (Number) o : null;
                    if (numericValue == null) {
                        throw new UnsupportedOperationException(String.format("Conversion from type [%s] not currently supported.", o.getClass().getName()));
                    }
                    return numericValue.doubleValue();
                }
            }
        }

        /**
         * True only for a String equal to the empty string; null and non-strings give false.
         */
        public static boolean isEmptyString(final Object value) {
            String name = value instanceof String ? (String) value : null;
            return name != null && name.equals("");
        }

        /**
         * Sets every interval to closed-minimum and open-maximum, except the last, which is closed
         * at both ends. It also resets each minimum to the previous maximum, so the list is
         * contiguous, and with infiniteExtremes widens the outer ends to negative and positive
         * infinity.
         */
        public static void setEndPoints(final List<Interval<Double>> intervals, final DiscretizationOptions options) {
            for (int i = 0; i < intervals.size(); ++i) {
                Interval<Double> interval = intervals.get(i);
                interval.setMinimumEndPoint(IntervalEndPoint.CLOSED);
                interval.setMaximumEndPoint(IntervalEndPoint.OPEN);
                if (i == 0) {
                    interval.setMinimumEndPoint(IntervalEndPoint.CLOSED);
                    if (options.getInfiniteExtremes()) {
                        interval.setMinimum(java.lang.Double.NEGATIVE_INFINITY);
                    }
                }
                if (i > 0) {
                    // Reads the previous interval after its own update, so that interval's
                    // maximum, already final, becomes this one's minimum.
                    interval.setMinimum(intervals.get(i - 1).getMaximum());
                }
                // For a single interval the first and last cases both apply; with infinite
                // extremes the single-value interval [7, 7] becomes [−∞, +∞] with both ends
                // closed.
                if (i == intervals.size() - 1) {
                    interval.setMaximumEndPoint(IntervalEndPoint.CLOSED);
                    if (options.getInfiniteExtremes()) {
                        interval.setMaximum(java.lang.Double.POSITIVE_INFINITY);
                    }
                }
                intervals.set(i, interval);
            }
        }

        public static boolean isNullOrEmpty(final String s) {
            return s == null || s.isEmpty();
        }

        private Cluster() {
        }
    }

    /**
     * Adapts the parameter-learning progress callback into Discretize progress messages for the
     * owning instance.
     */
    static final class IterationProgress implements ParameterLearningProgress {
        private Discretize owner;
        private Discretize getOwner() {
            return this.owner;
        }

        public IterationProgress(final Discretize owner) {
            this.owner = owner;
        }

        @Override
        public final DistributionMonitoring getDistributionMonitoring() {
            // Asks the learner not to monitor any distributions; only iteration counts are passed
            // on.
            return DistributionMonitoring.NONE;
        }

        @Override
        public final void update(final ParameterLearningProgressInfo progressInfo) {
            final int iterationCount = progressInfo.getIterationCount();
            final String p = String.format("Clustering algorithm iteration [%s]", iterationCount);
            Clustering.reportProgress(getOwner(), p);
        }
    }
}
