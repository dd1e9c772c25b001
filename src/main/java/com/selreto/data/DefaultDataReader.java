/*
 * Merges a case table, an optional temporal table and optional nested tables, all sorted by case
 * id, into one stream of cases. read() advances the case reader, checks that ids strictly ascend
 * and takes a weight. readTemporal() and readNested(i) are then called repeatedly; each returns
 * rows whose case id equals the current case, and returns null once it reaches a row for a later
 * case, which it holds back as pending until the next read(). Without a case reader, read() takes
 * the case id from the pending row of the temporal reader or of a single nested reader. Callers
 * must call read() first and drain readTemporal() before the next read().
 */
package com.selreto.data;

import java.util.List;

/** The Default implementation of a data reader that reads from a case table,
    an (optional) temporal table, and an (optional) list of nested tables. */
public final class DefaultDataReader {

    /**
     * Source of non temporal cases; when null, cases come from the temporal reader or the single
     * nested reader.
     */
    private DataReader cvarCaseReader;
    private DataReader cvarTemporalReader;

    /**
     * True when the temporal reader has already read a row that belongs to a later case than the
     * current one; readTemporal then reuses that row instead of reading again, and read() treats
     * it as the next case when there is no case reader.
     */
    private boolean cvarHasPendingTemporal;

    /**
     * Weight of the current case; starts at 1, is reset to 1 when the case table ends, and stays 1
     * when cases come from the temporal or nested reader.
     */
    private double cvarCurrentWeight = 1;
    private long cvarReadCount;
    private double cvarTotalReadWeight;
    private long cvarCaseCount;
    private double cvarWeightedCaseCount;
    /**
     * Column ordinals resolved once in the constructor; null when the options name no column.
     */
    private Integer cvarCaseIdColumnIndex;
    private Integer cvarWeightColumnIndex;
    /**
     * Id of the current case, used both to enforce strictly ascending ids and as the key that
     * temporal and nested rows must match; null before the first case and after the case table
     * ends.
     */
    private Comparable cvarCurrentCaseId;
    private Integer cvarTemporalCaseIdColumnIndex;
    private Integer cvarTimeColumnIndex;
    /**
     * Case id of the last temporal row read; null when the temporal table has no case id column.
     */
    private Comparable cvarTemporalCaseId;
    private long cvarTemporalReadCount;
    private TimeValueType cvarTimeValueType;
    /**
     * Time index of the last temporal row: either the time value itself (INDEX) or its position
     * within its case counting from 0 (VALUE).
     */
    private int cvarCurrentTimeIndex;
    private Comparable cvarCurrentTime;
    /**
     * Parallel arrays, one slot per nested table: the reader, its case id column ordinal, whether
     * its last row is held back for a later case, rows read, and the case id of its last row.
     */
    private NestedDataReader[] cvarNestedReaders;
    private int[] cvarNestedCaseIdColumnIndexes;
    private boolean[] cvarNestedPending;
    private int[] cvarNestedReadCounts;
    private Comparable[] cvarNestedCurrentCaseIds;

    public DefaultDataReader(DataReader readerCase, ReaderOptions options) {
        this(readerCase, options, null, null);
    }

    public DefaultDataReader(DataReader readerTemporal, TemporalReaderOptions options) {
        this(null, null, readerTemporal, options);
    }

    public DefaultDataReader(DataReader readerCase, ReaderOptions readerOptions, DataReader readerTemporal, TemporalReaderOptions temporalOptions) {
        this(readerCase, readerOptions, readerTemporal, temporalOptions, null);
    }

    public DefaultDataReader(DataReader readerCase, ReaderOptions options, List<NestedDataReader> nestedReaders) {
        this(readerCase, options, null, null, nestedReaders);
    }

    /**
     * Resolves column ordinals from the options, then validates the reader combination. With both
     * a case and a temporal reader, both case id columns are required, because rows are matched by
     * id. Each nested reader needs a case id column, and more than one nested reader needs a case
     * reader.
     */
    public DefaultDataReader(DataReader readerCase, ReaderOptions readerOptions, DataReader readerTemporal,
                             TemporalReaderOptions temporalReaderOptions, List<NestedDataReader> nestedReaders) {

        this.cvarCaseReader = readerCase;
        this.cvarTemporalReader = readerTemporal;

        // Missing options become defaults so the getters below need no null checks; the temporal
        // default uses TimeValueType.INDEX.
        if (readerOptions == null) {
            readerOptions = new ReaderOptions(null);
        }

        if (temporalReaderOptions == null) {
            temporalReaderOptions = new TemporalReaderOptions(null, null, TimeValueType.INDEX);
        }

        if (readerCase != null) {
            if (!ReadCounter.isNullOrEmpty(readerOptions.getCaseIdColumn())) {
                this.cvarCaseIdColumnIndex = readerCase.getColumnIndex(readerOptions.getCaseIdColumn());
            }
            if (!ReadCounter.isNullOrEmpty(readerOptions.getWeightColumn())) {
                this.cvarWeightColumnIndex = readerCase.getColumnIndex(readerOptions.getWeightColumn());
            }
        }

        if (readerTemporal != null) {
            if (!ReadCounter.isNullOrEmpty(temporalReaderOptions.getCaseIdColumn())) {
                this.cvarTemporalCaseIdColumnIndex = readerTemporal.getColumnIndex(temporalReaderOptions.getCaseIdColumn());
            }
            if (!ReadCounter.isNullOrEmpty(temporalReaderOptions.getTimeColumn())) {
                this.cvarTimeColumnIndex = readerTemporal.getColumnIndex(temporalReaderOptions.getTimeColumn());
            }
        }

        this.cvarTimeValueType = temporalReaderOptions.getTimeValueType();

        // Throws when there is neither a case nor a temporal reader and the nested list is null or
        // holds more than one reader.
        if (readerCase == null && readerTemporal == null && (nestedReaders == null || nestedReaders.size() > 1)) {
            throw new IllegalArgumentException(
                    "Both case and temporal readers cannot be null, unless a single nested reader is specified.");
        }

        if (readerCase != null && readerTemporal != null) {
            if (this.cvarCaseIdColumnIndex == null) {
                throw new IllegalArgumentException(
                        "Non temporal case Id column is required, when both non temporal and temporal data is read.");
            }

            if (this.cvarTemporalCaseIdColumnIndex == null) {
                throw new IllegalArgumentException(
                        "Temporal case Id column is required, when both non temporal and temporal data is read.");
            }
        }
        // Without nested readers the nested arrays stay null, which getNestedTableCount and
        // readNested treat as zero tables.
        if (nestedReaders == null || nestedReaders.size() == 0) {
            return;
        }

        if (this.cvarCaseReader == null && nestedReaders.size() > 1) {
            throw new IllegalArgumentException("Multiple nested readers require a reader to be specified for the case table");
        }

        this.cvarNestedReaders = new NestedDataReader[nestedReaders.size()];
        this.cvarNestedCaseIdColumnIndexes = new int[nestedReaders.size()];
        this.cvarNestedPending = new boolean[nestedReaders.size()];
        this.cvarNestedReadCounts = new int[nestedReaders.size()];
        this.cvarNestedCurrentCaseIds = new Comparable[nestedReaders.size()];

        // toArray fills the presized array in place, so the list order defines each nested table
        // index.
        nestedReaders.toArray(this.cvarNestedReaders);

        for (int i = 0; i < this.cvarNestedReaders.length; i++) {
            final NestedDataReader nested = this.cvarNestedReaders[i];
            if (ReadCounter.isNullOrEmpty(nested.getCaseIdColumn())) {
                throw new IllegalArgumentException("Nested readers require a case id column");
            }

            this.cvarNestedCaseIdColumnIndexes[i] = nested.getDataReader().getColumnIndex(nested.getCaseIdColumn());
        }

    }

    /** Read next non temporal case.
     * @return The read case, or null if there is no more data.
     */
    public final ReadInfo read() {

        // Adds the weight of the previous case before it is replaced below; both counters also
        // advance on the call that finds no more data.
        this.cvarTotalReadWeight += this.cvarCurrentWeight;
        this.cvarReadCount++;
        if (this.cvarCaseReader != null) {
            // Case reader path: each successful row becomes one case.
            if (this.cvarCaseReader.read()) {
                if (this.cvarCaseIdColumnIndex != null) {
                    final Object o = this.cvarCaseReader.getObject(this.cvarCaseIdColumnIndex);
                    if (o == null) {
                        throw new IllegalStateException(
                                "When a case id column is specified it cannot contain null values.");
                    }
                    // A non-Comparable id is turned into null so that it raises the exception
                    // below, because ordering needs compareTo.
                    final Comparable key = (Comparable)((o instanceof Comparable) ? o : null);
                    if (key == null) {
                        throw new IllegalStateException(String.format("Value [%s] in case id column must support the interface IComparable.",
                                this.cvarCaseReader.getObject(this.cvarCaseIdColumnIndex)));
                    }
                    // Ids must strictly ascend. With ids 1, 3, 3 the third row throws as a
                    // duplicate, and with 1, 3, 2 it throws as unsorted.
                    if (this.cvarCurrentCaseId != null) {
                        final int compare = key.compareTo(this.cvarCurrentCaseId);
                        if (compare == 0) {
                            throw new IllegalStateException(String.format("Duplicate case id [%s] detected.", this.cvarCurrentCaseId));
                        }
                        if (compare < 0) {
                            throw new IllegalStateException("Data is not sorted by ascending case id.");
                        }
                    }
                    this.cvarCurrentCaseId = key;
                }

                final double weight;
                // A missing weight column or a null cell gives weight 1. Any Number is widened to
                // double, so an Integer 3 gives 3.0, and other types throw.
                if (this.cvarWeightColumnIndex == null) {
                    weight = 1;
                } else {
                    final Object weightValue = this.cvarCaseReader.getObject(this.cvarWeightColumnIndex);
                    if (weightValue == null) {
                        weight = 1;
                    } else {
                        if (!(weightValue instanceof Number)) {
                            throw new UnsupportedOperationException(String.format("Conversion from type [%s] not currently supported.",
                                    weightValue.getClass().getName()));
                        }
                        weight = ((Number) weightValue).doubleValue();
                    }
                }
                this.cvarCurrentWeight = weight;

                final ReadInfo result = new ReadInfo(this.cvarCurrentCaseId, this.cvarCurrentWeight, this.cvarCaseReader);
                this.cvarWeightedCaseCount += this.cvarCurrentWeight;
                this.cvarCaseCount++;
                return result;
            }
            // The case table has ended, so a held-back temporal or nested row belongs to a case id
            // that never appeared, which is an error.
            if (this.cvarHasPendingTemporal) {
                throw new IllegalStateException("Temporal data detected that does not have matching (non temporal) case id.");
            }
            if (this.cvarNestedPending != null) {
                for (int i = 0; i < this.cvarNestedPending.length; i++) {
                    if (this.cvarNestedPending[i]) {
                        throw new IllegalStateException("Nested data detected that does not have matching (non temporal) case id.");
                    }
                }
            }
            // Resetting the id and weight lets later temporal or nested calls see that no case is
            // current.
            this.cvarCurrentCaseId = null;
            this.cvarCurrentWeight = 1;
            return null;
        }
        // Temporal only: readTemporal here must return null, either because the table ended or
        // because it held back the first row of the next case. A returned row means the caller did
        // not drain readTemporal for the previous case.
        if (this.cvarTemporalReader != null) {
            final TemporalReadInfo temporal = readTemporal();
            if (temporal != null) {
                throw new IllegalStateException("ReadCase must be called before ReadTemporal, and ReadTemporal must be called " +
                        "repeatedly until it returns false.");
            }
            // The held-back row starts a new case whose id is its temporal case id (null when
            // there is no case id column); the caller's next readTemporal call then returns that
            // same row, as it now matches.
            if (this.cvarHasPendingTemporal) {
                this.cvarCurrentCaseId = this.cvarTemporalCaseId;
                final ReadInfo result = new ReadInfo(this.cvarCurrentCaseId, this.cvarCurrentWeight, null);
                this.cvarWeightedCaseCount += this.cvarCurrentWeight;
                this.cvarCaseCount++;
                return result;
            }
            // No pending row means the temporal table is exhausted.
            return null;
        }
        // Single nested table with no case or temporal reader: the same held-back logic as the
        // temporal path, with the nested row's case id becoming the case id.
        if (this.cvarNestedReaders != null && this.cvarNestedReaders.length == 1) {
            final NestedReadInfo nested = readNested(0);
            if (nested != null) {
                throw new IllegalStateException("ReadCase must be called before ReadNested, and ReadNested must be called " +
                        "repeatedly until it returns false.");
            }
            if (this.cvarNestedPending[0]) {
                this.cvarCurrentCaseId = this.cvarNestedCurrentCaseIds[0];
                final ReadInfo result = new ReadInfo(this.cvarCurrentCaseId, this.cvarCurrentWeight, null);
                this.cvarWeightedCaseCount += this.cvarCurrentWeight;
                this.cvarCaseCount++;
                return result;
            }
            return null;
        }
        // Reached only when neither reader is set and there is not exactly one nested table.
        throw new IllegalStateException("Single nested reader expected.");
    }

    /** Get the number of nested tables being read.
     * @return The number of nested tables being read.
     */
    public final int getNestedTableCount() {
        if (this.cvarNestedReaders == null) {
            return 0;
        }
        return this.cvarNestedReaders.length;
    }

    /** Get the next nested data record for the specified nested table index.
     * <p>
     * If there is no more nested data for the current case (as determined by the case id), then this method returns null.
     * </p>
     * @param nestedTableIndex The nested table index to read next.
     * @return The nested information, or null if there is no more nested data for the current case (determined by the case id),
     * or null if data being read is not nested.
     */
    public final NestedReadInfo readNested(int nestedTableIndex) {
        // Returns null rather than throwing when no nested tables were given, so a loop over it
        // ends at once.
        if (this.cvarNestedReaders == null) {
            return null;
        }

        if (nestedTableIndex < 0 || nestedTableIndex >= this.cvarNestedReaders.length) {
            throw new IllegalArgumentException("nestedTable: Invald nested table index");
        }

        // A pending row is already read and is re-examined without advancing; otherwise the next
        // row is read and its case id validated.
        if (!this.cvarNestedPending[nestedTableIndex]) {
            if (!this.cvarNestedReaders[nestedTableIndex].getDataReader().read()) {
                this.cvarNestedPending[nestedTableIndex] = false;
                return null;
            }
            this.cvarNestedReadCounts[nestedTableIndex]++;
            final Object caseKey = this.cvarNestedReaders[nestedTableIndex].getDataReader().getObject(this.cvarNestedCaseIdColumnIndexes[nestedTableIndex]);
            if (caseKey == null) {
                throw new IllegalStateException("A nested case id column cannot contain null values.");
            }
            final Comparable key = (Comparable)(caseKey instanceof Comparable ? caseKey : null);
            if (key == null) {
                throw new IllegalStateException(String.format("Nested case value [%s] must implement the IComparable interface",
                        this.cvarNestedReaders[nestedTableIndex].getDataReader().getObject(this.cvarNestedCaseIdColumnIndexes[nestedTableIndex])));

            }
            // Unlike case ids, nested case ids may repeat, since several nested rows can belong to
            // one case; they must only not descend.
            if (this.cvarNestedCurrentCaseIds[nestedTableIndex] != null) {
                final int compare = this.cvarNestedCurrentCaseIds[nestedTableIndex].compareTo(key);
                if (compare > 0) {
                    throw new IllegalStateException("Data is not sorted by nested case id");
                }
            }
            this.cvarNestedCurrentCaseIds[nestedTableIndex] = key;
        }
        // An id below the current case can never be matched later and throws; an id above it is
        // held back as pending and null is returned. Example: with current case 5 and nested ids
        // 5, 5, 7, two rows are returned, then null with 7 pending until read() moves to case 7.
        if (this.cvarCurrentCaseId != null) {
            final int compare = this.cvarNestedCurrentCaseIds[nestedTableIndex].compareTo(this.cvarCurrentCaseId);
            if (compare < 0) {
                throw new IllegalStateException(
                        String.format("Either data sources are not sorted correctly, or nested case id [%s] has no matching non temporal case.",
                                this.cvarNestedCurrentCaseIds[nestedTableIndex]));
            }
            this.cvarNestedPending[nestedTableIndex] = compare != 0;
        }
        else {
            // With no current case the row is always held back; for a nested-only reader, read()
            // then adopts its id.
            this.cvarNestedPending[nestedTableIndex] = true;
        }
        if (this.cvarNestedPending[nestedTableIndex]) {
            return null;
        }
        if (this.cvarCaseReader != null && this.cvarCurrentCaseId == null) {
            throw new IllegalArgumentException(
                    String.format("Nested case id [%s] does not have a matching non temporal case id.", this.cvarNestedCurrentCaseIds[nestedTableIndex]));
        }
        // The returned info exposes the nested reader positioned on the matching row.
        return new NestedReadInfo(this.cvarNestedReaders[nestedTableIndex].getDataReader());
    }

    /** Read temporal, or progress until the next non temporal case.
     * @return The temporal information, or null if there is no more temporal data for the current case (if non temporal data present),
     * or no more temporal data (if temporal only).
     */
    public final TemporalReadInfo readTemporal() {
        if (this.cvarTemporalReader == null) {
            return null;
        }
        // A fresh row is read only when none is held back; a pending row keeps the id, time and
        // index set when it was read.
        if (!this.cvarHasPendingTemporal) {
            if (!this.cvarTemporalReader.read()) {
                this.cvarHasPendingTemporal = false;
                return null;
            }
            this.cvarTemporalReadCount++;
            Comparable newCaseId = null;
            // Without a temporal case id column, newCaseId stays null and all temporal rows form a
            // single case.
            if (this.cvarTemporalCaseIdColumnIndex == null) {
                if (this.cvarCurrentCaseId != null) {
                    throw new IllegalStateException("Temporal data requires a case column when non temporal data has a case column.");
                }
            }
            else {
                final Object caseKey = this.cvarTemporalReader.getObject(this.cvarTemporalCaseIdColumnIndex);
                if (caseKey == null) {
                    throw new IllegalStateException("When a temporal case id column is specified, it cannot contain null values.");
                }
                newCaseId = (Comparable)((caseKey instanceof Comparable) ? caseKey : null);

                if (newCaseId == null) {
                    throw new IllegalStateException(String.format("Temporal case value [%s] must implement the IComparable interface",
                            this.cvarTemporalReader.getObject(this.cvarTemporalCaseIdColumnIndex)));
                }
            }
            int nextTimeIndex = 0;

            boolean firstRecord;

            // A row starts a new case when its temporal case id differs from the previous row's;
            // ids may repeat but must not descend.
            if (this.cvarTemporalCaseIdColumnIndex != null) {
                if (this.cvarTemporalCaseId == null) {
                    firstRecord = true;
                }
                else {
                    final int compare = this.cvarTemporalCaseId.compareTo(newCaseId);
                    if (compare > 0) {
                        throw new IllegalStateException("Data is not sorted by temporal case id");
                    }
                    firstRecord = compare != 0;
                }
            }
            else {
                firstRecord = this.cvarCaseCount == 0;
                // if there has been at least one non temporal case read then
                // it is not the first record
            }
            if (this.cvarTimeColumnIndex == null) {
                throw new IllegalArgumentException("Temporal data requires a time column");
            }
            final Object timeKey = this.cvarTemporalReader.getObject(this.cvarTimeColumnIndex);
            if (timeKey == null) {
                throw new IllegalArgumentException("Null time value detected in temporal data.");
            }
            final Comparable time = (Comparable)((timeKey instanceof Comparable) ? timeKey : null);

            if (time == null) {
                throw new IllegalStateException(String.format("Time value [%s] must implement the IComparable interface",
                        this.cvarTemporalReader.getObject(this.cvarTimeColumnIndex)));
            }
            // Within a case, times must strictly ascend. At the first row of a case the comparison
            // is ignored, so a case may start at an earlier time than the previous case ended.
            if (this.cvarCurrentTime != null) {
                final int compare = this.cvarCurrentTime.compareTo(time);
                if (!firstRecord) {
                    if (compare == 0) {
                        throw new IllegalStateException(String.format("Duplicate time [%s] detected for case [%s].", time, this.cvarTemporalCaseId));
                    }
                    if (compare > 0) {
                        throw new IllegalStateException("Temporal data must be sorted by case, and then time.");
                    }
                }
            }

            // INDEX uses the time value as the index: a Number 4.0 gives index 4 via intValue, and
            // a negative value throws.
            if (this.cvarTimeValueType == TimeValueType.INDEX) {
                if (!(time instanceof Number)) {
                    throw new IllegalStateException(String.format("Failed to convert value [%s] to a zero based time index.", time));
                }
                nextTimeIndex = ((Number)time).intValue();

                if (nextTimeIndex < 0) {
                    throw new IllegalStateException(String.format("Negative time index [%d] is invalid.", nextTimeIndex));
                }
                // zero based index of time
            }
            else if (this.cvarTimeValueType == TimeValueType.VALUE) {
                // VALUE numbers rows by position within the case: times 10, 20, 35 for one case
                // give indexes 0, 1, 2, restarting at 0 for the next case.
                nextTimeIndex = firstRecord ? 0 : this.cvarCurrentTimeIndex + 1;
            }
            else {
                throw new UnsupportedOperationException(String.format("Value [%s] of [%s] not supported.", this.cvarTimeValueType,
                        TimeValueType.class.getName()));
            }

            // These fields are assigned only after all checks pass, so a row that throws leaves
            // the previous row's time, id and index in place.
            this.cvarCurrentTime = time;
            this.cvarTemporalCaseId = newCaseId;
            this.cvarCurrentTimeIndex = nextTimeIndex;
        }

        // Decides whether the current row belongs to the current case. Without a temporal case id
        // column it matches once any case has been read. With one, it never matches while no case
        // is current, and an id below the current case throws as having no match.
        final Comparable nonTemporal = this.cvarCurrentCaseId;
        final Comparable temporal = this.cvarTemporalCaseId;
        final boolean matchesCurrentCase;
        if (this.cvarTemporalCaseIdColumnIndex == null) {
            matchesCurrentCase = this.cvarCaseCount != 0;
        }
        else if (nonTemporal == null) {
            matchesCurrentCase = false;
        }
        else if (temporal == null) {
            matchesCurrentCase = true;
        }
        else {
            final int compare = temporal.compareTo(nonTemporal);
            if (compare < 0) {
                throw new IllegalStateException(
                        String.format("Either data sources are not sorted correctly, or temporal case id [%s] has no matching non temporal case.",
                                temporal));
            }
            matchesCurrentCase = compare == 0;
        }
        // A non-matching row becomes pending and null is returned, ending this case's temporal
        // rows; the row is reconsidered on the next call after read() advances.
        this.cvarHasPendingTemporal = !matchesCurrentCase;
        if (this.cvarHasPendingTemporal) {
            return null;
        }

        if (this.cvarCaseReader != null && this.cvarCurrentCaseId == null) {
            throw new IllegalArgumentException(
                    String.format("Temporal case id [%s] does not have a matching non temporal case id.", this.cvarTemporalCaseId));
        }
        return new TemporalReadInfo(this.cvarCurrentTimeIndex, this.cvarCurrentTime, this.cvarTemporalReader);
    }

    /** Get a value indicating whether temporal data is being read.
     * @return A value indicating whether temporal data is being read.
     */
    public final boolean getHasTemporalReader() {
        return this.cvarTemporalReader == null ? false : true;
    }
}
