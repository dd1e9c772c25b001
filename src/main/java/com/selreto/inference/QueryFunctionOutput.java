/*
 * Binds a variable of kind FUNCTION to a slot that holds the function's result as an untyped
 * Object, which stays null until setValue is called.
 */
package com.selreto.inference;

import com.selreto.Variable;
import com.selreto.VariableKind;

/**
 The output for a function query.
*/
public final class QueryFunctionOutput
{
    private Variable variable;
    private Object value;

    public QueryFunctionOutput(Variable variable)
    {
        if (variable == null)
            throw new NullPointerException("variable");

        // Any other variable kind is rejected here, so getVariable always returns a FUNCTION
        // variable.
        if (variable.getKind() != VariableKind.FUNCTION)
            throw new IllegalArgumentException("Variable [" + variable.getName() + " does not have kind [Function].");

        this.variable = variable;
    }

    /**
     Gets the value of the function.
     @return The value of the function.
    */
    public final Object getValue()
    {
        return value;
    }

    public final void setValue(Object value)
    {
        // No type check is made: any object, or null, is stored as it is.
        this.value = value;
    }

    /**
     Gets the function variable.
     @return The instance of the function variable. 
    */
    public final Variable getVariable()
    {
        return variable;
    }
}
