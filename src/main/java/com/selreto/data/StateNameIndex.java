/*
 * Builds a hash map from state name to state once per variable, so names read from data resolve in
 * constant time. The constructor fails if two states share a name. findState looks up the name
 * and, when it is absent, applies the empty-string or state-not-found action to choose between
 * throwing and returning null.
 */
package com.selreto.data;

import com.selreto.State;
import com.selreto.Variable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
    /// Provides methods to match strings to states for fast performance.
   */
final
class StateNameIndex
{
    public StateNameIndex(Variable variable)
    {
        if (variable == null)
        {
            throw new NullPointerException();
        }
        this.variable = variable;

        // The state count only sets the map's initial capacity, and the map can still grow.
        int capacity = this.variable.getStates().size();
        stateByName = new HashMap<String, State>(capacity);
        indexStates(this.variable.getStates(), stateByName);
    }

    private Variable variable;
    private Map<String, State> stateByName;

    /**
    /// Method to efficiently match states.
   */
    public final State findState(String stateName, StateNotFoundAction stateNotFoundAction, EmptyStringAction emptyStringAction)
    {
        State foundState;

        // The lookup comes before the empty check, so a state actually named "" is returned
        // without applying the empty-string action. A null name finds nothing and reaches the
        // state-not-found branch, since "".equals(null) is false.
        foundState = stateByName.get(stateName);

        if (foundState != null)
        {
            return foundState;
        }
        else if ("".equals(stateName ))
        {
            switch (emptyStringAction)
            {
                case THROW_EXCEPTION:
                    throw new IllegalStateException(String.format("Empty string is invalid for variable [%s].  The 'Empty string action' is currently set to [%s] for this variable.", variable.getName(), emptyStringAction));
                case MISSING_VALUE:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }

        }
        else
        {
            // Any action other than THROW_EXCEPTION, including null, leads to a null result.
            if (stateNotFoundAction == StateNotFoundAction.THROW_EXCEPTION)
            {
                throw new IllegalStateException(String.format("State name [%s] is invalid for variable [%s].  Names are case sensitive.  The 'State not found action' is currently set to [%s] for this variable.", stateName, variable.getName(), stateNotFoundAction));
            }
            else
            {
                return null;
            }



        }
    }

    /**
    /// Method to efficiently index states.
   */
    private static void indexStates(List<State> states, Map<String, State> stateByName)
    {
        for (State state : states)
        {
            // Names are compared case-sensitively, so "High" and "high" are distinct and do not
            // clash.
            State existing = stateByName.get(state.getName());
            if (existing != null)
            {
                throw new IllegalStateException(String.format( "Duplicate state name [%s] detected", state.getName()));
            }
            else
            {
                stateByName.put(state.getName(), state);
            }
        }
    }


}
