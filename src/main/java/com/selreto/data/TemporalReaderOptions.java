/*
 * Immutable settings for reading temporal data. The case ID column groups rows into cases, the
 * time column orders rows within a case, and the time value type says whether that column holds
 * indexes or general values. The constructor stores all three exactly as given, with no null or
 * emptiness checks.
 */
package com.selreto.data;

/**
 * Provides options used when reading temporal data.
 */
public final class TemporalReaderOptions
{
    /**
     * Constructor.
     *
     * @param caseIdColumn
     *            The name of the column in the data source that contains the case ID. For all data that should be read into a common case in the
     *            network, the ID should be common. The ID can be any provider data type, such as an integer or a string, and the case ID column does
     *            not have to be a key column in the data source. If this parameter is null or empty then no case ID is used.
     * @param timeColumn
     *            The name of the column that contains time ordering information.
     * @param timeValueType
     *            Indicates whether <paramref name="timeColumn"/> contains time indexes (positive integers) or time values.
     */
    public TemporalReaderOptions(String caseIdColumn, String timeColumn, TimeValueType timeValueType)
    {
        this.caseIdColumn = caseIdColumn;
        this.timeColumn = timeColumn;
        this.timeValueType = timeValueType;
    }

    ///     If this parameter is null or empty then no case ID is used.
    private String caseIdColumn;

    public final String getCaseIdColumn()
    {
        return caseIdColumn;
    }

    /**
     * Name of the column that gives the time order of rows; there is no default.
     */
    private String timeColumn;

    public final String getTimeColumn()
    {
        return timeColumn;
    }

    /**
     * Accepts INDEX, VALUE or null, since the constructor does not check it.
     */
    private TimeValueType timeValueType;

    public final TimeValueType getTimeValueType()
    {
        return timeValueType;
    }

}
