/*
 * Maps one network variable to a data column, recording how the column's values are typed and what
 * to do with unknown state names or empty strings. Every constructor chains to the five-argument
 * one, which rejects a null variable but accepts any other argument, including null. There are no
 * setters, so copy is the only way to get a reference for another variable while keeping this
 * one's column and actions.
 */
package com.selreto.data;

import com.selreto.Variable;

/**
 * Provides information about how the data should be mapped to the variable.
 */
public final class VariableReference implements Cloneable
{

    /**
     * Constructor.
     *
     * @param variable Variable.
     * @param columnValueType Column value type of data.
     * @param column Name of column in data source.
     * @param stateNotFoundAction Action to take when the given state name is not found.
     */
    public VariableReference(Variable variable, ColumnValueType columnValueType, String column, StateNotFoundAction stateNotFoundAction)
    {
        // Empty strings default to THROW_EXCEPTION when no action is given.
        this(variable, columnValueType, column, stateNotFoundAction, EmptyStringAction.THROW_EXCEPTION);
    }

    /**
     * Constructor.
     *
     * @param variable Variable.
     * @param columnValueType Column value type of data.
     * @param column Name of column in data source.
     * @param emptyStringAction Action to take when reading an empty string.
     * @param stateNotFoundAction Action to take when the given state name is not found.
     */
    public VariableReference(Variable variable, ColumnValueType columnValueType, String column, StateNotFoundAction stateNotFoundAction, EmptyStringAction emptyStringAction)
    {
        if (variable == null)
        {
            throw new NullPointerException("variable");
        }
        this.variable = variable;
        this.columnValueType = columnValueType;
        this.column = column;
        this.stateNotFoundAction = stateNotFoundAction;
        this.emptyStringAction = emptyStringAction;
    }

    /**
     * Constructor.
     *
     * @param variable Variable.
     * @param columnValueType Column value type of data.
     * @param column Name of column in data source.
     */
    public VariableReference(Variable variable, ColumnValueType columnValueType, String column)
    {
        // Both actions default to THROW_EXCEPTION, so the strict behaviour applies unless a caller
        // chooses otherwise.
        this(variable, columnValueType, column, StateNotFoundAction.THROW_EXCEPTION);
    }

    /**
     /// The variable property.
   */
    private Variable variable;
    private ColumnValueType columnValueType;
    private String column;
    /**
     * Every constructor ends in the five-argument one, so this initializer is always overwritten
     * by the passed value, even when that value is null.
     */
    private StateNotFoundAction stateNotFoundAction = StateNotFoundAction.THROW_EXCEPTION;
    private EmptyStringAction emptyStringAction = EmptyStringAction.THROW_EXCEPTION;

    /**
     * Copy <see cref="VariableReference"/> while replacing the variable property.
     * @param newVariable The variable used by the copy.
     */
    public final VariableReference copy(Variable newVariable)
    {
        VariableReference copy;

        // Checked before cloning, so a copy never holds a null variable.
        if (newVariable == null)
        {
            throw new NullPointerException("newVariable");
        }
        try
        {
            // Object.clone copies every field as it is, so the copy shares the column name and the
            // action values with this instance; only the variable is then replaced.
            copy = (VariableReference)clone();
        }
        catch (CloneNotSupportedException ex)
        {
            // Not reached in practice: the class implements Cloneable, and Object.clone throws
            // CloneNotSupportedException only for classes that do not.
            throw new UnsupportedOperationException();
        }
        copy.variable = newVariable;
        return copy;
    }


    /**
     * Represents the action to take when a state of type String is not found.
     */
    public final StateNotFoundAction getStateNotFoundAction()
    {
        return stateNotFoundAction;
    }

    /**
     * Represents the action to take when an empty string is found.
     */
    public final EmptyStringAction getEmptyStringAction()
    {
        return emptyStringAction;
    }

    /**
     * The name of the column in the data source.
     */
    public final String getColumn()
    {
        return column;
    }

    /**
     * The column value type of the data.
     */
    public final ColumnValueType getColumnValueType()
    {
        return columnValueType;
    }


    /**
     * The variable property.
     */
    public final Variable getVariable()
    {
        return variable;
    }
}
