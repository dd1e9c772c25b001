/*
 * Fills Evidence from one or two tabular readers, one case per read call. The constructor checks
 * the variable lists for duplicates, resolves each variable's column ordinal, and builds a
 * DefaultDataReader that pairs case rows with temporal rows by case id. read() takes the next case
 * from it and sets the case weight and the non-null column values. By default it then drains that
 * case's temporal rows into the same evidence at their time indexes; with auto reading off, the
 * caller drives readTemporal instead. Progress and counts go through a ReadCounter, and close()
 * closes both underlying readers once.
 */
package com.selreto.data;

import com.selreto.State;
import com.selreto.Variable;
import com.selreto.VariableValueType;
import com.selreto.inference.Evidence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The default implementation of an evidence reader that maps data read from a {@link DataReader}. */
public final class DefaultEvidenceReader implements EvidenceReader {

    /**
     * When true, read() pulls every temporal row of the case itself, and readTemporal() is
     * refused.
     */
    private boolean cvarAutoReadTemporal = true;
    private ReadCounter cvarProgressTracker;
    private DataProgress cvarDataProgress;
    private ReadInfo cvarReadInfo;
    private TemporalReadInfo cvarTemporalReadInfo;
    /**
     * 0 while open, -1 after the first release; the compare-and-set makes release act only once.
     */
    private AtomicInteger cvarCloseState;
    /**
     * Per-variable cache of StateNameIndex lookups, built lazily by setEvidenceValue.
     */
    private Map<Variable, StateNameIndex> cvarStateMappers;
    private DataReader cvarCaseReader;
    private DataReader cvarTemporalReader;
    /**
     * Column ordinals parallel to cvarVariables and cvarTemporalVariables, index for index.
     */
    private int[] cvarCaseColumnIndexes;
    private int[] cvarTemporalColumnIndexes;
    private VariableReference[] cvarVariables;
    private VariableReference[] cvarTemporalVariables;
    /**
     * Does the row pairing; set to null on close, after which applyTemporalRecord throws.
     */
    private DefaultDataReader cvarDataReader;
    private ReaderOptions cvarReaderOptions;
    private TemporalReaderOptions cvarTemporalReaderOptions;
    /**
     * @param dataReader The data reader to read from.
     * @param variables The variables to include, as mapped from the <code>dataReader</code>.
     * @param options Options for reading data.
     */
    public DefaultEvidenceReader(DataReader dataReader, List<VariableReference> variables, ReaderOptions options) {
        this(dataReader, variables, options, null, null, null);
    }

    /**
     * @param temporalReader The reader for the temporal data.
     * @param temporalVariables The temporal variables to include, as mapped from the <code>temporalReader</code>.
     * @param options Options for reading temporal data.
     */
    public DefaultEvidenceReader(DataReader temporalReader, List<VariableReference> temporalVariables, TemporalReaderOptions options) {
        this(null, null, null, temporalReader, temporalVariables, options);
    }

    /**
     * @param dataReader The <b>optional</b> data reader for non-temporal data to read from.
     * @param variables The <b>optional</b> variables to include, as mapped from the <code>dataReader</code>.
     * @param options Options for reading data.
     * @param temporalReader The <b>optional</b> reader for temporal data.
     * @param temporalVariables The <b>optional</b> temporal variables to include, as mapped from the <code>temporalReader</code>.
     * @param temporalOptions Options for reading temporal data.
     */
    public DefaultEvidenceReader(DataReader dataReader, List<VariableReference> variables, ReaderOptions options,
            DataReader temporalReader, List<VariableReference> temporalVariables, TemporalReaderOptions temporalOptions) {
        // Case id columns are demanded up front when both readers are given, as DefaultDataReader
        // also requires both resolved ordinals in that case.
        this.cvarAutoReadTemporal = true;
        this.cvarProgressTracker = new ReadCounter();

        this.cvarCloseState = new AtomicInteger(0);
        this.cvarStateMappers = new HashMap<Variable, StateNameIndex>();

        if (dataReader == null && temporalReader == null) {
            throw new IllegalArgumentException("Both readers cannot be null.");
        }

        if (options == null) {
            options = new ReaderOptions(null);
        }
        if (temporalOptions == null) {
            temporalOptions = new TemporalReaderOptions(null, null, TimeValueType.INDEX);
        }
        if (dataReader != null && temporalReader != null) {
            if (ReadCounter.isNullOrEmpty(options.getCaseIdColumn())) {
                throw new IllegalStateException(
                        "Non temporal case Id column is required, when both non temporal and temporal data is mapped.");
            }
            if (ReadCounter.isNullOrEmpty(temporalOptions.getCaseIdColumn())) {
                throw new IllegalStateException(
                        "Temporal case Id column is required, when both non temporal and temporal data is mapped.");
            }
        }

        this.cvarCaseReader = dataReader;
        // Null variable lists become empty, so the arrays below are never null and loops over them
        // simply do nothing.
        if (variables == null) {
            variables = new ArrayList<VariableReference>();
        }
        this.cvarVariables = new VariableReference[variables.size()];
        variables.toArray(this.cvarVariables);

        this.cvarTemporalReader = temporalReader;
        if (temporalVariables == null) {
            temporalVariables = new ArrayList<VariableReference>();
        }
        this.cvarTemporalVariables = new VariableReference[temporalVariables.size()];
        temporalVariables.toArray(this.cvarTemporalVariables);

        this.cvarReaderOptions = options;
        this.cvarTemporalReaderOptions = temporalOptions;

        // One shared set spans both lists, so a variable listed for both case and temporal data is
        // rejected as a duplicate.
        final HashSet<Variable> check = new HashSet<Variable>();

        checkDuplicateVariables(variables, check);
        checkDuplicateVariables(temporalVariables, check);

        if (this.cvarCaseReader != null) {
            // Only the variable ordinals (fourth) are kept; DefaultDataReader resolves the case
            // id, weight and time ordinals again itself.
            final Tuple4<Integer, Integer, Integer, int[]> result = new Tuple4<Integer, Integer, Integer, int[]>();
            DefaultEvidenceReader.mapColumnIndexes(this.cvarCaseReader, this.cvarReaderOptions.getCaseIdColumn(),
                    this.cvarReaderOptions.getWeightColumn(), null,
                    this.cvarVariables, result);
            this.cvarCaseColumnIndexes = result.fourth;
        }
        if (this.cvarTemporalReader != null) {
            final Tuple4<Integer, Integer, Integer, int[]> result = new Tuple4<Integer, Integer, Integer, int[]>();
            DefaultEvidenceReader.mapColumnIndexes(this.cvarTemporalReader, this.cvarTemporalReaderOptions.getCaseIdColumn(),
                    null, this.cvarTemporalReaderOptions.getTimeColumn(),
                    this.cvarTemporalVariables, result);
            this.cvarTemporalColumnIndexes = result.fourth;
        }

        if (this.cvarDataReader == null) {
            this.cvarDataReader = new DefaultDataReader(this.cvarCaseReader, this.cvarReaderOptions, this.cvarTemporalReader,
                    this.cvarTemporalReaderOptions);
        }
    }

    /**
     * Finalization releases without closing the readers; only close() closes them.
     */
    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        release(false);
    }

    /** Get or sets a value indicating the progress callback to use. */
    public final DataProgress getDataProgress() {
        return this.cvarDataProgress;
    }
    public final void setDataProgress(DataProgress value) {
        this.cvarDataProgress = value;
    }
    /** Get or sets a value indicating the number of observations to read in between progress callbacks. */
    public final int getDataProgressInterval() {
        return this.cvarProgressTracker.getProgressInterval();
    }
    /**
     * Setting the same interval again leaves the tracker untouched.
     */
    public final void setDataProgressInterval(int value) {
        if (this.cvarProgressTracker.getProgressInterval() == value) {
            return;
        }

        this.cvarProgressTracker.setProgressInterval(value);
    }
    /** Get or set a value indicating whether to automatically call ReadTemporal for each non temporal case.
     * <p>
     * The default value is true.
     * </p>
     */
    public final boolean getAutoReadTemporal() {
        return this.cvarAutoReadTemporal;
    }
    public final void setAutoReadTemporal(boolean value) {
        if (this.cvarAutoReadTemporal == value) {
            return;
        }
        this.cvarAutoReadTemporal = value;
    }
    /** Get the last read non temporal case.
     * @return The last read non temporal case.
     */
    public final ReadInfo getReadInfo() {
        return this.cvarReadInfo;
    }
    /** Get the last read temporal case.
     * @return The last read temporal case.
     */
    public final TemporalReadInfo getTemporalReadInfo() {
        return this.cvarTemporalReadInfo;
    }

    @Override
    public final void close() {
        release(true);
    }

    @Override
    public final boolean read(Evidence evidence, ReadOptions readOptions) {
        // readOptions must be non-null; evidence is used directly.
        if (readOptions == null) {
            throw new NullPointerException("readOptions");
        }

        // Evidence is cleared here unless the caller says it already is. Either way, the two
        // checks below reject evidence that still holds values or has a weight other than 1, since
        // values left from the previous case would otherwise mix into this one.
        if (!readOptions.getCleared()) {
            evidence.clear();
        }

        if (evidence.size() != 0) {
            throw new IllegalStateException("Evidence has not been cleared.");
        }

        if (evidence.getWeight() != 1) {
            throw new IllegalStateException("Evidence has not been cleared, as the case weight does not equal 1.");
        }

        this.cvarReadInfo = this.cvarDataReader.read();
        if (this.cvarReadInfo != null) {
            evidence.setWeight(this.cvarReadInfo.getWeight());
            final DataRecord reader = this.cvarReadInfo.getRecord();
            // Null cells are skipped, leaving that variable without evidence for the case.
            for (int i = 0; i < this.cvarVariables.length; i++) {
                final int columnIndex = this.cvarCaseColumnIndexes[i];

                final Object value = reader.getObject(columnIndex);
                if (value != null) {
                    final VariableReference vr = this.cvarVariables[i];
                    setEvidenceValue(value, evidence, vr.getVariable(),
                            vr.getColumnValueType(), vr.getStateNotFoundAction(), vr.getEmptyStringAction(),
                            null);
                }
            }
            // Drains all temporal rows of the current case into the same evidence, each row
            // setting its variables at its own time index; the loop body is empty because
            // applyTemporalRecord does the work.
            if (this.cvarAutoReadTemporal) {
                while (applyTemporalRecord(evidence)) {
                }
            }

            // Counts the case using the evidence weight set from the read info above.
            this.cvarProgressTracker.addCase(evidence.getWeight());
            this.cvarProgressTracker.reportProgress(true, getDataProgress());
            return true;
        }
        // At end of data, progress is reported with false and no case is counted.
        this.cvarProgressTracker.reportProgress(false, getDataProgress());
        return false;
    }

    /** Get the number of total unweighted cases read so far.
     * @return The number of total unweighted cases read so far.
     */
    public final long getUnweightedCaseCount() {
        return this.cvarProgressTracker.getUnweightedCaseCount();
    }

    /** Get the total weighted cases read so far.
     * @return The total weighted cases read so far.
     */
    public final double getWeightedCaseCount() {
        return this.cvarProgressTracker.getWeightedCaseCount();
    }

    /** Read temporal data into the specified evidence.
     * @param evidence The evidence to populate.
     * @param readOptions Read options.
     * @return Returns true upon success, or false if there is no more data.
     */
    public final boolean readTemporal(Evidence evidence, ReadOptions readOptions) {
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        if (readOptions == null) {
            throw new NullPointerException("readOptions");
        }

        // Manual temporal reading is allowed only with auto reading off; otherwise read() would
        // already have consumed the rows.
        if (this.cvarAutoReadTemporal) {
            throw new IllegalStateException("This method cannot be called when AutoReadTemporal is true.");
        }

        return applyTemporalRecord(evidence);
    }

    /**
     * Rejects null entries and variables already in check; because check is shared between calls,
     * duplicates across the two lists are caught.
     */
    private static void checkDuplicateVariables(final List<VariableReference> vars, HashSet<Variable> check) {
        if (vars == null) {
            return;
        }
        for (final VariableReference vr : vars) {
            if (vr == null) {
                throw new IllegalArgumentException("Variable references cannot be null.");
            }
            if (!check.add(vr.getVariable())) {
                throw new IllegalArgumentException(String.format("Duplicate variable reference detected for variable [%s]", vr.getVariable().getName()));
            }
        }
    }

    /** Map requested columns to columns ordinals. */
    private static void mapColumnIndexes(DataReader reader, String caseIdColumnName, String weightColumnName, String timeColumnName,
            VariableReference[] variables, Tuple4<Integer, Integer, Integer, int[]> out) {

        // All four outputs are reset first, so a column name that isNullOrEmpty rejects leaves its
        // ordinal null.
        out.first = null;
        out.second = null;
        out.third = null;
        out.fourth = null;

        if (!ReadCounter.isNullOrEmpty(caseIdColumnName)) {
            out.first = reader.getColumnIndex(caseIdColumnName);
        }
        if (!ReadCounter.isNullOrEmpty(weightColumnName)) {
            out.second = reader.getColumnIndex(weightColumnName);
        }
        if (!ReadCounter.isNullOrEmpty(timeColumnName)) {
            out.third = reader.getColumnIndex(timeColumnName);
        }
        // fourth[i] holds the ordinal of variables[i]'s column, which is the order read() and
        // applyTemporalRecord rely on.
        if (variables != null) {
            out.fourth = new int[variables.length];
            for (int i = 0; i < variables.length; i++) {
                out.fourth[i] = reader.getColumnIndex(variables[i].getColumn());
            }
        }
    }

    /**
     * Only the first call acts, whether it comes from close or finalize; if finalize runs first, a
     * later close does nothing and this class never closes the readers.
     */
    private void release(boolean explicitRelease) {
        if (this.cvarCloseState.compareAndSet(0, -1)) {
            if (explicitRelease) {
                closeReaders();
            }
        }
    }

    /**
     * Reads one temporal row for the current case and applies it, returning false when the case
     * has no more temporal rows, so callers loop until false. Each row counts toward progress
     * separately from cases.
     */
    private boolean applyTemporalRecord(Evidence evidence) {
        if (this.cvarDataReader == null) {
            throw new IllegalStateException(
                    "Read must be called (for each case) before ReadTemporal is called, even if there is no non temporal data.");
        }
        this.cvarTemporalReadInfo = this.cvarDataReader.readTemporal();
        if (this.cvarTemporalReadInfo == null) {
            return false;
        }
        this.cvarProgressTracker.incrementTemporalCount();
        this.cvarProgressTracker.reportProgress(true, getDataProgress());
        final DataRecord reader = this.cvarTemporalReadInfo.getRecord();
        for (int i = 0; i < this.cvarTemporalVariables.length; i++) {
            final int columnIndex = this.cvarTemporalColumnIndexes[i];

            final Object value = reader.getObject(columnIndex);
            if (value != null) {
                final VariableReference vr = this.cvarTemporalVariables[i];
                setEvidenceValue(value, evidence, vr.getVariable(),
                        vr.getColumnValueType(), vr.getStateNotFoundAction(), vr.getEmptyStringAction(),
                        this.cvarTemporalReadInfo.getTimeIndex());
            }
        }
        return true;
    }

    /**
     * Continuous variables take the value as a double whatever the column type. Discrete variables
     * follow the column type: INDEX treats the value as a state index, VALUE matches it to a
     * state, and any other type looks the state up by the value's string form. An unmatched state
     * clears that variable at the time index instead of setting it; timeIndex is null for
     * non-temporal values.
     */
    private void setEvidenceValue(Object value, Evidence evidence, Variable variable, ColumnValueType columnValueType,
            StateNotFoundAction stateNotFoundAction, EmptyStringAction emptyStringAction, Integer timeIndex) {

        if (variable.getValueType() == VariableValueType.CONTINUOUS) {
            evidence.set(variable, ReadCounter.toDouble(value, variable), timeIndex);
            return;
        }

        if (columnValueType == ColumnValueType.INDEX) {
            evidence.setState(variable, ReadCounter.toStateIndex(value, variable), timeIndex);
            return;
        }

        if (columnValueType == ColumnValueType.VALUE) {
            final State state = ReadCounter.matchState(value, variable, stateNotFoundAction);
            if (state != null) {
                evidence.setState(variable, state.getIndex(), timeIndex);
                return;
            }
            evidence.clear(variable, timeIndex);
        }
        else {

            final String stateName = String.valueOf(value);
            // A StateNameIndex is created once per variable and reused for every later row.
            StateNameIndex mapper = this.cvarStateMappers.get(variable);
            if (mapper == null) {
                mapper = new StateNameIndex(variable);
                this.cvarStateMappers.put(variable, mapper);
            }
            final State state = mapper.findState(stateName, stateNotFoundAction, emptyStringAction);
            if (state == null) {
                evidence.clear(variable, timeIndex);
                return;
            }
            evidence.setState(variable, state.getIndex(), timeIndex);
        }
    }

    private void closeReaders() {
        // Dropping the data reader makes applyTemporalRecord throw IllegalStateException
        // afterwards, instead of reading from closed readers.
        this.cvarDataReader = null;
        if (this.cvarCaseReader != null) {
            this.cvarCaseReader.close();
        }
        this.cvarCaseReader = null;

        if (this.cvarTemporalReader != null) {
            this.cvarTemporalReader.close();
        }
        this.cvarTemporalReader = null;

        this.cvarCaseColumnIndexes = null;
        this.cvarTemporalColumnIndexes = null;

    }
}
