/*
 * A list of query functions whose extra add overload wraps a QueryFunctionOutput and returns the
 * new QueryFunction rather than List.add's boolean.
 */
package com.selreto.inference;

import java.util.List;

public interface QueryFunctionCollection
    extends List<QueryFunction>
{
    /**
     Adds a new query function for the specified function output.
     @param output The function output to add to this query.
     @return The new query function.
    */
    QueryFunction add(QueryFunctionOutput output);
}
