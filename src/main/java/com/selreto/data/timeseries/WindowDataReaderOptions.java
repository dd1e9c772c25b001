/*
 * Names for the two columns WindowDataReader puts before the source columns. The window number
 * defaults to "Window" and the offset within the window defaults to "WindowTime". The names are
 * read when the reader is constructed, so later changes do not affect readers that already exist.
 */
package com.selreto.data.timeseries;

/**
 * Holds options associated with a WindowDataReader.
 */
final public class WindowDataReaderOptions
{
    private String windowColumnName = "Window";
    private String windowTimeColumnName = "WindowTime";

    /**
     * Gets the column name used for the sequence.
     * @return The column name used for the sequence.
     */
    public final String getWindowColumnName()
    {
        return windowColumnName;
    }

    /**
     * Sets the column name used for the sequence.
     * @param value The column name used for the sequence.
     */
    public final void setWindowColumnName(String value)
    {
        // Not validated here. A name equal to a source column name is rejected with
        // IllegalArgumentException when a WindowDataReader is constructed.
        windowColumnName = value;
    }

    /**
     * Gets the column name used for the time window.
     * @return The column name used for the time window.
     */
    public final String getWindowTimeColumnName()
    {
        return windowTimeColumnName;
    }

    /**
     * Sets the column name used for the time window.
     * @param value The column name used for the time window.
     */
    public final void setWindowTimeColumnName(String value)
    {
        windowTimeColumnName = value;
    }
}
