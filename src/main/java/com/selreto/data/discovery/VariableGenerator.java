/*
 * Builds Variable descriptions from a tabular data source. Each definition is first validated and
 * given a value type and state value type. Then every record is read once to gather weighted
 * missing and not-missing counts, a weighted running mean and variance, and weights for each
 * distinct value. Columns that request discretization are then handed, grouped by method, to a
 * discretizer that reads the same wrapped reader command again. Finally discrete states are built
 * in the chosen order. All per-variable state lives in parallel arrays and lists indexed by
 * definition position. Cancellation is checked between phases and on every record.
 */
package com.selreto.data.discovery;

import com.selreto.State;
import com.selreto.StateValueType;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;
import com.selreto.data.EmptyStringAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

public final class VariableGenerator {

    /**
     * Only static members are used, so instances are never created.
     */
    private VariableGenerator() {
    }

    /**
     * Throws as soon as the cancellation flag is set. Calling it once per record lets a long read
     * stop part way through.
     */
    private static void checkCancelled(VariableGeneratorOptions options) {
        if (options.getCancellation().getCancel()) {
            throw new CancellationException();
        }
    }

    /**
     * Does nothing when no listener is set, so callers can report progress unconditionally.
     */
    private static void reportProgress(VariableGeneratorOptions options,
            String message, String innerMessage) {
        if (options.getProgress() != null) {
            options.getProgress()
                    .update(new VariableGeneratorProgressInfo(message,
                            innerMessage));
        }
    }

    /**
     * Numbers convert directly; any other value is parsed from its text, so "12" gives 12.0 and
     * non-numeric text throws NumberFormatException.
     */
    @SuppressWarnings("rawtypes")
    private static double toDouble(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return Double.valueOf(obj.toString());
    }

    /**
     * Returns one VariableInfo per definition, in the same order as the input list. Null options
     * fall back to defaults. Invalid definitions, missing columns, zero total weight and values
     * that cannot be converted all throw.
     */
    @SuppressWarnings("rawtypes")
    public static List<VariableInfo> generate(DataReaderCommand readerCommand,
            List<VariableDefinition> list, VariableGeneratorOptions options) {

        if (readerCommand == null)
            throw new NullPointerException("readerCommand");
        if (list == null)
            throw new NullPointerException("variableDefinitions");
        if (options == null)
            options = new VariableGeneratorOptions();

        reportProgress(options, "Starting variable detection", "");

        final ProgressTracker progressTracker = new ProgressTracker();

        // The wrapped command is used both for the detection pass and for every discretizer, so
        // all reads go through the same tracker and options.
        readerCommand = new WeightingDataReaderCommand(readerCommand,
                progressTracker, options);

        // convert to an array so we have an order
        VariableDefinition[] variableDefinitions = list
                .toArray(new VariableDefinition[list.size()]);

        // Every array below is indexed by position in variableDefinitions, so index i always
        // refers to the same variable across all of them.
        int[] columnIndexes = new int[variableDefinitions.length];
        VariableValueType[] vvt = new VariableValueType[variableDefinitions.length];

        StateValueType[] svt = new StateValueType[variableDefinitions.length];

        Class<?>[] dataColumnType = new Class<?>[variableDefinitions.length];
        boolean[] isFloatingPoint = new boolean[variableDefinitions.length];
        boolean[] isIntegral = new boolean[variableDefinitions.length];
        // The long-inclusive flag decides whether numeric statistics are kept. The narrower
        // isIntegral flag alone decides the INTEGER state type, so a long column never becomes
        // INTEGER automatically.
        boolean[] isIntegralOrLong = new boolean[variableDefinitions.length];
        boolean[] isBoolean = new boolean[variableDefinitions.length];
        boolean[] isStringOrChar = new boolean[variableDefinitions.length];

        // these collections hold a value or weight for each variable
        List<HashMap<Comparable, Double>> weightHashes = new ArrayList<>(
                variableDefinitions.length);
        // dictionary keeps distinct values in first-seen order, and weightHashes maps each value
        // to its summed weight. A null entry means that variable's discrete values are not being
        // tracked.
        List<List<Comparable>> dictionary = new ArrayList<>(
                variableDefinitions.length);

        // Both lists are pre-filled with null so that set(i, ...) is valid for every index later
        // on.
        for (int i = 0; i < variableDefinitions.length; i++) {
            weightHashes.add(null);
            dictionary.add(null);
        }

        // running statistics and missing / not missing weights per variable
        ValueRange[] ranges = new ValueRange[variableDefinitions.length];
        WeightAccumulator[] notMissingCounts = new WeightAccumulator[variableDefinitions.length];
        WeightAccumulator[] missingCounts = new WeightAccumulator[variableDefinitions.length];

        // Every variable starts with an empty range; the read loop may later null a range to mark
        // the variable as non-numeric.
        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = new ValueRange();
            notMissingCounts[i] = new WeightAccumulator();
            missingCounts[i] = new WeightAccumulator();
        }

        checkCancelled(options);

        reportProgress(options, "Auto detecting variable value types and state value types.", "");

        DataReader reader = null;
        // The reader is opened inside try so the finally block closes it even when validation
        // throws.
        try {
            reader = readerCommand.executeReader();

            for (int i = 0; i < variableDefinitions.length; i++) {
                VariableDefinition vd = variableDefinitions[i];

                if (vd == null)
                    throw new IllegalArgumentException(
                            "variableDefinitions cannot contain null items");

                if (vd.getValueType() == VariableValueType.FUNCTION) {
                    throw new IllegalArgumentException(
                            "Functions cannot be defined from data.");
                }

                if (Clustering.Cluster.isNullOrEmpty(vd.getDataColumn()))
                    throw new IllegalArgumentException(
                            "Empty or null DataColumn detected.");
                if (Clustering.Cluster.isNullOrEmpty(vd.getName()))
                    throw new IllegalArgumentException(
                            "Empty or null name detected.");

                vvt[i] = vd.getValueType();
                svt[i] = vd.getStateValueType();

                // Discretization always produces DISCRETE with DOUBLE_INTERVAL states. An explicit
                // CONTINUOUS value type, or any other explicit state type, is rejected; null types
                // are filled in.
                if (vd.getDiscretizationMethod() != DiscretizationMethod.NONE) {
                    if (vvt[i] != null) {
                        if (vvt[i] == VariableValueType.CONTINUOUS) {
                            throw new IllegalArgumentException(
                                    String.format(
                                            "The variable value type for [%s] must be null or discrete when discretization is enabled.",
                                            vd.getName()));
                        }
                    }

                    vvt[i] = VariableValueType.DISCRETE;

                    if (svt[i] != null) {
                        if (svt[i] != StateValueType.DOUBLE_INTERVAL) {
                            throw new IllegalArgumentException(
                                    String.format(
                                            "The state value type for [%s] must be null or equal to an interval type, when discretization is enabled.",
                                            vd.getName()));
                        }
                    } else {
                        svt[i] = StateValueType.DOUBLE_INTERVAL;
                    }
                }

                columnIndexes[i] = reader.getColumnIndex(vd.getDataColumn());
                if (columnIndexes[i] < 0) {
                    throw new IllegalArgumentException(
                            String.format("Data column [%s] was not found.",
                                    vd.getDataColumn()));
                }

                Class<?> dt = reader.getColumnType(columnIndexes[i]);
                dataColumnType[i] = dt;

                // These flags classify the column's declared type once, so the per-record loop
                // only tests booleans.
                isFloatingPoint[i] = Double.class.equals(dt)
                        || Float.class.equals(dt) || double.class.equals(dt)
                        || float.class.equals(dt);
                isIntegral[i] = isIntegralType(dt, false);
                isIntegralOrLong[i] = isIntegralType(dt, true);
                isBoolean[i] = Boolean.class.equals(dt)
                        || boolean.class.equals(dt);
                isStringOrChar[i] = String.class.equals(dt)
                        || Character.class.equals(dt) || char.class.equals(dt);

                // If a state value type other than NONE is given, the variable is discrete.
                // Otherwise text columns are discrete, and floating columns are continuous only
                // when integral-float detection is off. Anything else stays null and is decided
                // from the data in the read loop.
                if (vvt[i] == null) {

                    if (svt[i] == null || svt[i] == StateValueType.NONE) {

                        // guess from data type
                        if (isStringOrChar[i]) {
                            vvt[i] = VariableValueType.DISCRETE;
                        } else {
                            if (isFloatingPoint[i]
                                    && !options.getDetectIntegralFloats()) {
                                vvt[i] = VariableValueType.CONTINUOUS;
                            }
                        }
                    } else {
                        vvt[i] = VariableValueType.DISCRETE;
                    }
                }

                // Only discrete or undecided, non-discretized variables track distinct values,
                // because discretized variables get their states from the discretizer instead.
                if ((vvt[i] == VariableValueType.DISCRETE ||
                        vvt[i] == null) &&
                        vd.getDiscretizationMethod() == DiscretizationMethod.NONE) {
                    weightHashes.set(i, new HashMap<>());
                    dictionary.set(i, new ArrayList<>());
                }
            }

            double totalWeight = 0;

            // load data
            Integer weightOrdinal = null;

            // The weight column is optional, and its index is resolved once before reading.
            if (!Clustering.Cluster.isNullOrEmpty(options.getWeightColumn())) {

                weightOrdinal = reader
                        .getColumnIndex(options.getWeightColumn());

                if (weightOrdinal < 0) {
                    throw new IllegalArgumentException(
                            String.format(
                                    "Ordinal not found for data column [%s]",
                                    options.getWeightColumn()));
                }
            }

            while (reader.read()) {

                checkCancelled(options);

                // Without a weight column every record counts as weight 1.
                double weight = 1;

                if (weightOrdinal != null) {

                    Object weightValue = reader.getObject(weightOrdinal);

                    // A null weight also fails this instanceof test, so it throws as well.
                    if (!(weightValue instanceof Number)) {
                        throw new IllegalStateException(String.format(
                                "Cannot convert value [%s] to weight.",
                                weightValue));
                    }

                    weight = ((Number) weightValue).doubleValue();
                }

                totalWeight += weight;

                for (int i = 0; i < columnIndexes.length; i++) {
                    int ordinal = columnIndexes[i];

                    Object value = reader.getObject(ordinal);

                    // A value is missing when it is null, or when it is an empty string and the
                    // definition's EmptyStringAction is MISSING_VALUE.
                    boolean isMissing = value == null;

                    if (variableDefinitions[i]
                            .getEmptyStringAction() == EmptyStringAction.MISSING_VALUE
                            && Clustering.Cluster.isEmptyString(value)) {
                        isMissing = true;
                    }

                    if (isMissing) {
                        missingCounts[i].add(weight);
                    } else {
                        notMissingCounts[i].add(weight);
                    }

                    // Missing values contribute only to the missing counts above.
                    if (isMissing) {
                        // ignore nulls / missing
                    } else {

                        // Statistics are kept for numeric column types, for undecided variables
                        // holding a Number, and for continuous variables. Otherwise the range is
                        // dropped, which excludes the variable from the distinct-value limit
                        // below. A variable that ends up continuous without a range throws when it
                        // is created.
                        if (isFloatingPoint[i] || isIntegralOrLong[i]
                                || (vvt[i] == null && value instanceof Number)
                                || ((vvt[i] == VariableValueType.CONTINUOUS))) {

                            // weighted running mean and variance
                            double x = toDouble(value);
                            ValueRange range = ranges[i];

                            double w = weight;

                            // Records with zero weight leave the statistics unchanged; negative
                            // weights are rejected here.
                            if (w != 0) {
                                if (w < 0)
                                    throw new IllegalArgumentException(
                                            "Negative weights not supported");

                                if (range.mean == null) {
                                    range.mean = x;
                                    range.variance = 0.0;
                                } else {

                                    // Weighted incremental update. Example: start with x=2, w=1,
                                    // giving mean 2, variance 0, weight 1. Adding x=4, w=1 gives
                                    // newW=2, wr=0.5, prev=0.5, diff=2, so mean=3 and
                                    // variance=0.5*(0+0.5*4)=1, the weighted population variance
                                    // of {2,4}.
                                    double newW = w + range.weight;
                                    double wr = w / newW;
                                    double prev = (range.weight) / newW;

                                    double diff = x - range.mean;

                                    range.mean += wr * diff;

                                    range.variance = prev * (range.variance + wr
                                            * (diff) * (diff));
                                }

                                // The accumulated weight is updated only after the mean and
                                // variance, because prev must use the old total.
                                range.weight += w;
                            }
                        } else {
                            ranges[i] = null;
                        }

                        // check for discrete values
                        HashMap<Comparable, Double> weightPerValue;
                        weightPerValue = weightHashes.get(i);

                        if (weightPerValue != null) {

                            // Values must be Comparable so they can be sorted into state order
                            // later; anything else throws.
                            Comparable c = (value instanceof Comparable)
                                    ? (Comparable) value
                                    : null;

                            if (c == null) {
                                throw new IllegalStateException(
                                        "Data type does not support comparison");
                            } else if (Clustering.Cluster.isEmptyString(c)) {
                                throw new IllegalArgumentException(
                                        String.format(
                                                "Null/missing values are supported, but empty strings are not supported unless EmptyStringAction is set to MissingValue.  Empty string detected for variable [%s].",
                                                reader.getColumnName(ordinal)));
                            }

                            // The first occurrence appends to the dictionary and later ones add
                            // weight. Example: "a","b","a" at weight 1 gives dictionary [a,b] and
                            // weights {a:2, b:1}.
                            Double existing = weightPerValue.get(c);

                            if (existing == null) {
                                // not found - add
                                weightPerValue.put(c, weight);

                                dictionary.get(i).add(c);
                            } else {
                                // found - replace
                                weightPerValue.put(c, existing + weight);
                            }

                            // check for discrete limit
                            if (vvt[i] == null) {
                                if (ranges[i] != null && weightPerValue
                                        .size() > options
                                                .getAutoDetectDiscreteLimit()) {
                                    weightHashes.set(i, null);
                                    dictionary.set(i, null);
                                    vvt[i] = VariableValueType.CONTINUOUS;
                                }

                                // With detection on, the first non-integral float switches the
                                // variable to continuous. For example, Math.round(2.5) is 3, which
                                // differs from 2.5.
                                if (options.getDetectIntegralFloats()
                                        && isFloatingPoint[i]) {
                                    // check for floats containing only integral
                                    // values
                                    double doubleValue = toDouble(c);
                                    if (Math.round(
                                            doubleValue) != doubleValue) {
                                        weightHashes.set(i, null);
                                        dictionary.set(i, null);
                                        vvt[i] = VariableValueType.CONTINUOUS;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Zero total weight covers both an empty source and one where every weight is 0.
            if (totalWeight == 0)
                throw new IllegalStateException(
                        "Data source contained zero records.");
        } finally {
            // Closing happens on every path out of the read phase, including cancellation.
            if (reader != null) {
                reader.close();
            }
        }

        // calculate discretizations - group by method
        HashMap<DiscretizationMethod, List<Integer>> groups = new HashMap<>();

        for (int i = 0; i < variableDefinitions.length; i++) {
            VariableDefinition vd = variableDefinitions[i];

            DiscretizationMethod df = vd.getDiscretizationMethod();

            if (df != DiscretizationMethod.NONE) {
                List<Integer> items = groups.get(df);

                if (items == null) {
                    items = new ArrayList<Integer>();
                    groups.put(df, items);
                }

                items.add(i);
            }
        }

        // HashMap iteration order is unspecified, so the order in which methods run is not fixed.
        for (Map.Entry<DiscretizationMethod, List<Integer>> entry : groups
                .entrySet()) {
            checkCancelled(options);

            DiscretizationMethod discretizationMethod = entry.getKey();
            List<Integer> ordinals = entry.getValue();

            String message;

            message = String.format(
                    "Discretizing [%s] columns using the [%s] algorithm.",
                    ordinals.size(), discretizationMethod);

            reportProgress(options, message, "");

            Discretize discretizer;
            switch (discretizationMethod) {
                case CLUSTERING:
                    discretizer = new Clustering();
                    break;
                case EQUAL_INTERVALS:
                    discretizer = new EqualIntervals();
                    break;
                case EQUAL_FREQUENCIES:
                    discretizer = new EqualFrequencies();
                    break;
                default:
                    throw new UnsupportedOperationException(
                            "Discretization method not supported");
            }

            // Columns are added in the same order as ordinals. The results below are matched to
            // ordinals by position, so the discretizer must return them in column order.
            List<DiscretizationColumn> columns = new ArrayList<>();

            for (Integer ordinal : ordinals) {
                VariableDefinition vd = variableDefinitions[ordinal];

                columns.add(new DiscretizationColumn(vd.getDataColumn(),
                        vd.getDiscretizationOptions()));
            }

            // Discretizer updates are forwarded with this group's message as the outer text and
            // the discretizer's text as the inner message.
            discretizer.setProgress(
                    new GeneratorProgressAdapter(options, message));

            DiscretizationAlgoOptions discretizeOptions = new DiscretizationAlgoOptions(
                    options.getWeightColumn());

            discretizeOptions.setCancellation(options.getCancellation());

            List<DiscretizationInfo> result;

            result = discretizer.discretize(readerCommand, columns,
                    discretizeOptions);

            for (int i = 0; i < result.size(); i++) {
                int ordinal = ordinals.get(i);
                DiscretizationInfo item = result.get(i);

                // add to dictionary
                dictionary.set(ordinal, new ArrayList<>());

                HashMap<Comparable, Double> value = new HashMap<>();
                weightHashes.set(ordinal, value);

                for (int j = 0; j < item.getIntervals().size(); j++) {
                    dictionary.get(ordinal).add(item.getIntervals().get(j));

                    value.put(item.getIntervals().get(j), null);
                }
            }
        }

        VariableInfo[] items = new VariableInfo[variableDefinitions.length];

        // create the variables
        for (int i = 0; i < items.length; i++) {

            // Missing and not-missing counts are snapshotted here for the result.
            VariableInfoCount missingCount = new VariableInfoCount(
                    missingCounts[i]);
            VariableInfoCount notMissingCount = new VariableInfoCount(
                    notMissingCounts[i]);

            VariableInfoCounts counts = new VariableInfoCounts(missingCount,
                    notMissingCount);

            VariableDefinition vd = variableDefinitions[i];

            String name = vd.getName();

            // A continuous variable is constant when its variance is zero, or null because no
            // value with positive weight was seen.
            if (vvt[i] == VariableValueType.CONTINUOUS) {
                Variable v = new Variable(name,
                        VariableValueType.CONTINUOUS,
                        vd.getKind());

                ValueRange range = ranges[i];

                if (range == null) {
                    throw new IllegalStateException();
                }

                items[i] = new VariableInfo(v,
                        range.variance == null || range.variance == 0, counts);

            } else {

                // Discretized variables always use intervals; otherwise the
                // state value type is specified or derived from the data type.

                Variable v = new Variable(name,
                        VariableValueType.DISCRETE,
                        vd.getKind());

                // An explicit state value type takes priority. Otherwise boolean columns become
                // BOOLEAN and non-long integral columns become INTEGER; any other column keeps the
                // Variable's own default.
                if (svt[i] != null) {
                    v.setStateValueType(svt[i]);
                } else {
                    // work it out from the data type
                    Class<?> type = dataColumnType[i];

                    if (type != null) {
                        if (isBoolean[i]) {
                            v.setStateValueType(StateValueType.BOOLEAN);
                        } else if (isIntegral[i]) {
                            v.setStateValueType(StateValueType.INTEGER);
                        }
                    }
                }

                Object[] values = new Object[dictionary.get(i)
                        .size()];

                dictionary.get(i).toArray(values);

                // An empty dictionary means every value was missing, or the discretizer produced
                // no intervals.
                if (values.length == 0) {
                    throw new IllegalStateException(
                            String.format(
                                    "The variable named [%s] could not be created as a discrete variable, because no data was found that was not null.",
                                    vd.getName()));
                }

                // Only non-discretized variables are sorted; interval states keep the
                // discretizer's order and are forced to DOUBLE_INTERVAL.
                if (vd.getDiscretizationMethod() == DiscretizationMethod.NONE) {
                    // sort the values so the states are in a meaningful order.
                    final SortOrder sortOrder = vd.getSortOrder();

                    final Map<Comparable, Double> valueWeights = weightHashes
                            .get(i);

                    // DESCENDING is sorted ascending here and reversed below. Any sort order not
                    // listed keeps first-seen order.
                    if (sortOrder == SortOrder.ASCENDING
                            || sortOrder == SortOrder.DESCENDING) {
                        Arrays.sort(values);
                    } else if (sortOrder == SortOrder.ASCENDING_FREQUENCY
                            || sortOrder == SortOrder.DESCENDING_FREQUENCY) {

                        // order by frequency
                        Arrays.sort(values, new Comparator<Object>() {

                            private Map<Comparable, Double> weights = valueWeights;

                            @Override
                            public final int compare(Object a, Object b) {
                                double aWeight = weights
                                        .get(a).doubleValue();
                                double bWeight = weights
                                        .get(b).doubleValue();
                                return Double.valueOf(aWeight)
                                        .compareTo(bWeight);
                            }

                        });
                    }

                    if (sortOrder == SortOrder.DESCENDING
                            || sortOrder == SortOrder.DESCENDING_FREQUENCY) {
                        // reverse in place
                        List<Object> wrapper = Arrays.asList(values);
                        Collections.reverse(wrapper);
                        wrapper.toArray(values);
                    }
                } else {
                    v.setStateValueType(StateValueType.DOUBLE_INTERVAL);
                }

                // create the states
                int stateOrdinal = 0;

                for (int j = 0; j < values.length; j++) {

                    Object value = values[j];

                    String variableName = v.getName();
                    StateValueType stateValueType = v.getStateValueType();

                    State s = new State();

                    // Untyped states are named by the value's text, and an empty name is rejected.
                    if (stateValueType == StateValueType.NONE) {
                        s.setName(value.toString());

                        if (Clustering.Cluster.isNullOrEmpty(s.getName())) {
                            throw new IllegalArgumentException(
                                    String.format(
                                            "Null/missing values are supported, but empty strings are not.  Empty string detected for variable [%s].",
                                            variableName));
                        }
                    } else {

                        // A Boolean is used as is, and a Number maps to true when its int value is
                        // nonzero, so 0 gives False and 5 gives True.
                        if (stateValueType == StateValueType.BOOLEAN) {
                            if (value instanceof Boolean) {
                                s.setValue((Boolean) value);
                            } else {
                                if (value instanceof Number) {
                                    s.setValue(
                                            (Boolean) (((Number) value)
                                                    .intValue() != 0));
                                } else {
                                    throw new IllegalStateException(
                                            String.format(
                                                    "Could not convert value [%s] to a Boolean.",
                                                    value));
                                }
                            }
                        } else {
                            if (stateValueType == StateValueType.INTEGER) {
                                // intValue truncates, so a long 3 gives 3.
                                if (value instanceof Number) {
                                    s.setValue(((Number) value).intValue());
                                } else {
                                    throw new IllegalStateException(
                                            String.format(
                                                    "Could not convert value [%s] to an Integer.",
                                                    value));
                                }
                            } else {
                                s.setValue(value);
                            }
                        }

                        // The default name S<n> is overridden by the switch below: intervals
                        // become I<n> (the third interval is "I3"), booleans become True/False,
                        // and integers become their digits.
                        s.setName("S" + (stateOrdinal + 1));

                        switch (stateValueType) {
                            case DOUBLE_INTERVAL:
                                s.setName("I" + (stateOrdinal + 1));
                                break;
                            case BOOLEAN:
                                boolean bool = ((Boolean) s
                                        .getValue());

                                s.setName(bool ? "True" : "False");

                                break;
                            case INTEGER:
                                s.setName(s.getValue().toString());
                                break;
                        }

                        stateOrdinal++;
                    }

                    v.getStates().add(s);
                }

                // A discrete variable counts as constant when exactly one state was produced.
                items[i] = new VariableInfo(
                        v, v.getStates().size() == 1, counts);
            }
        }

        checkCancelled(options);

        // Returns a fixed-size list view over the array, in definition order.
        return Arrays.asList(items);
    }

    /**
     * Adapts a discretizer's progress callbacks into generator progress, keeping the group message
     * as the outer text.
     */
    @SuppressWarnings("rawtypes")
    static final class GeneratorProgressAdapter
            implements
                DiscretizeProgress {
        private VariableGeneratorOptions options;
        private String message;

        public GeneratorProgressAdapter(VariableGeneratorOptions options,
                String message) {
            super();
            this.options = options;
            this.message = message;
        }

        @Override
        public final void update(DiscretizeProgressInfo info) {
            VariableGenerator.reportProgress(options, message,
                    info.getMessage());
        }
    }

    /**
     * Accepts int, byte and short in boxed or primitive form, and long only when isLongValid is
     * true. For example, Long.class gives false without the flag and true with it.
     */
    private static boolean isIntegralType(Class<?> type, boolean isLongValid) {
        boolean result = Integer.class.equals(type) || int.class.equals(type)
                || Byte.class.equals(type) || byte.class.equals(type)
                || Short.class.equals(type) || short.class.equals(type);

        if (result)
            return true;

        if (isLongValid)
            return Long.class.equals(type) || long.class.equals(type);

        return false;
    }
}
