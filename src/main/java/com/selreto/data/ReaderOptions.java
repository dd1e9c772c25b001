/*
 * Immutable pair of column names telling a reader where to find the case ID and the case weight.
 * Both names are stored exactly as passed, with no validation, so null and empty strings both
 * reach whatever reads these options. Every constructor chains to the two-argument one.
 */
package com.selreto.data;

/**
 * Provides options used when reading data. This class cannot be inherited.
 */
public final class ReaderOptions
{
/**
 /// Constructor.
   */
    /// <param name="caseIdColumn">
    /// The name of the column in the data source that contains the case ID.
    /// For all data that should be read into a common case in the network, the ID should be common.
    /// The ID can be any provider data type, such as an integer or a string, and the case ID column does
    /// not have to be a key column in the data source.
    /// If this parameter is null or empty then no case ID is used.
    /// </param>
    /// <param name="weightColumn">
    /// The name of the column in the data source that contains the case weight.
    /// If this parameter is null or empty then each case is given a weight of 1.
    /// </param>
    public ReaderOptions(String caseIdColumn, String weightColumn)
    {
        this.caseIdColumn = caseIdColumn;
        this.weightColumn = weightColumn;
    }

/**
 /// Constructor.
   */
    /// <param name="caseIdColumn">
    /// The name of the column in the data source that contains the case ID.
    /// For all data that should be read into a common case in the network, the ID should be common.
    /// The ID can be any provider data type, such as an integer or a string, and the case ID column does
    /// not have to be a key column in the data source.
    /// If this parameter is null or empty then no case ID is used.
    /// </param>
    public ReaderOptions(String caseIdColumn)
    {
        // Passing null as the weight column gives each case a weight of 1.
        this(caseIdColumn, null);
    }

    public ReaderOptions()
    {
        // Neither column is set, so no case ID is used and every case has unit weight.
        this(null,null);
    }

/**
 /// The name of the column in the data source that contains the case ID.
   */
    /// For all data that should be read into a common case in the network, the ID should be common.
   private
    String caseIdColumn;
    /**
     * May return null or an empty string; a caller must treat both as meaning no case ID column.
     */
    public final String getCaseIdColumn()
    {
        return caseIdColumn;
    }

/**
 /// The name of the column in the data source that contains the case weight.
   */
private
    String weightColumn;
    /**
     * May return null or an empty string; a caller must treat both as meaning unit weights.
     */
    public final String getWeightColumn()
    {
        return weightColumn;
    }
}
