/*
 * Immutable pairing of a data reader with the name of its case ID column; both values are stored
 * as given, with no null check, and can only be read back through getters.
 */
package com.selreto.data;

/**
 * Represents a data reader for a nested model.  Nested models can be used within other models.
 */
public final class NestedDataReader
{
/**
 /// Constructor.
   */
    public NestedDataReader(DataReader dataReader, String caseIdColumn)
    {
        this.dataReader = dataReader;
        this.caseIdColumn = caseIdColumn;
    }

/**
 /// Data reader.
   */
private
    DataReader dataReader;
    public final DataReader getDataReader()
    {
        return dataReader;
    }

/**
 /// The name of the column in the data source that contains the case ID.  The value for each case
   */
    /// should be common for all readers nested within the same top-level model.
   private
    String caseIdColumn;
    public final String getCaseIdColumn()
    {
        return caseIdColumn;
    }

}
