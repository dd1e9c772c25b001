/*
 * Answers expression queries about which state each table variable is in for the table row
 * currently being evaluated. The constructor groups the table's sorted variable contexts by
 * variable and keys one VariableState per variable by its proxy from the proxy factory. Before
 * CurrentState is queried, updateStates must be called with the state indices of the current row,
 * indexed by sorted-variable position; it rebuilds each variable's time-to-state map. findState
 * then reads that map, treating a missing time as 0. Variable and Node lookups go straight to the
 * proxy factory.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ExpressionTypePresent
final class TableExpressionContext implements IExpressionContext {

    /**
     * Per-variable record: the proxy, every sorted position at which the variable appears in the
     * table (one per time for a temporal variable), and the state proxies last written by
     * updateStates.
     */
    static final class VariableState {
        public Variable variable;
        public VariableProxy proxy;
        public List<ContextIndex> contexts;
        /**
         * Keyed by time, with 0 used for contexts that carry no time; this matches the key
         * findState uses when called without a time.
         */
        public Map<Integer,StateProxy> statesByTime = new HashMap<Integer,StateProxy>();
        public VariableState(Variable variable, VariableProxy proxy, List<ContextIndex> contexts) {
            this.variable = variable;
            this.proxy = proxy;
            this.contexts = contexts;
        }
    }

    private ProxyFactory proxies;
    /**
     * findState looks up the proxy passed by the caller, so it must match the instance created
     * from proxies.variableProxy in the constructor.
     */
    private Map<VariableProxy,VariableState> proxyStates = new HashMap<VariableProxy,VariableState>();

    TableExpressionContext(Network network, Table table, ProxyFactory proxies) {
        this.proxies = proxies;

        Map<Variable,List<ContextIndex>> map = new HashMap<Variable,List<ContextIndex>>();
        // Each sorted position becomes a ContextIndex holding its position i; sorted variables
        // [A@0, B, A@1] give A -> [(A@0, 0), (A@1, 2)] and B -> [(B, 1)].
        for(int i = 0; i < table.getSortedVariables().size(); i++) {
            VariableContext context = table.getSortedVariables().get(i);
            List<ContextIndex> list = map.get(context.getVariable());
            if( list == null ) {
                list = new ArrayList<ContextIndex>();
                map.put(context.getVariable(), list);
            }
            list.add(new ContextIndex(context, i));
        }

        for(Map.Entry<Variable, List<ContextIndex>> mapkv : map.entrySet()) {
            Variable variable = mapkv.getKey();
            VariableProxy vproxy = proxies.variableProxy(variable);
            proxyStates.put(vproxy, new VariableState(variable, vproxy, mapkv.getValue()));
        }
    }

    @Override
    @ExpressionMemberPresent
    public final VariableProxy Variable(String name, boolean throwIfNotFound) {
        return proxies.variable(name, throwIfNotFound);
    }
    @Override
    @ExpressionMemberPresent
    public final NodeProxy Node(String name, boolean throwIfNotFound) {
        return proxies.node(name, throwIfNotFound);
    }

    @ExpressionMemberPresent
    public final StateProxy CurrentState(VariableProxy variable) {
        return this.findState(variable, null);
    }

    @ExpressionMemberPresent
    public final StateProxy CurrentState(VariableProxy variable, int time) {
        return this.findState(variable, time);
    }

    private StateProxy findState(VariableProxy variable, Integer time) {
        VariableState state;
        // A variable that does not occur in this table has no entry and is rejected.
        if( (state =  proxyStates.get(variable)) == null ) {
            throw new IllegalArgumentException(String.format("Variable [%s] not found in table.", variable.Name));
        }

        // These two checks require a time argument for exactly the TEMPORAL variables, so each key
        // in statesByTime is reached by only one overload.
        if( time != null && state.variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
            throw new IllegalArgumentException("For non temporal variables use method [CurrentState ] without a time argument.");
        }
        if( time == null && state.variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
            throw new IllegalArgumentException("For temporal variables use method [CurrentState] that accepts a time argument.");
        }

        // A null time uses key 0, the same default updateStates stores for contexts without a
        // time.
        StateProxy stateProxy = state.statesByTime.get(time == null ? 0 : time);

        if(stateProxy != null) {
            return stateProxy;
        }

        // Also thrown when the table has no context at the requested time, or when updateStates
        // has not yet filled the map.
        throw new IllegalArgumentException(String.format("Variable [%s] at time [%d] not found in table.", variable.Name, time));
    }



    final void updateStates(int[] states) {
        for(Map.Entry<VariableProxy, VariableState> proxyState : proxyStates.entrySet()) {
            VariableState state = proxyState.getValue();
            // Cleared first so that states from the previous row never survive into the current
            // one.
            state.statesByTime.clear();
            for(ContextIndex context : state.contexts) {
                // states follows the table's sorted order, so a ContextIndex position selects this
                // context's state; with positions A@0=0 and A@1=2 and states {1, 0, 2}, A gets
                // state 1 at time 0 and state 2 at time 1.
                int stateIndex = states[context.getIndex()];
                Integer time;
                if((time = context.getContext().getTime()) == null) {
                    time = 0;
                }
                state.statesByTime.put(time, state.proxy.States.Get(stateIndex));
            }
        }
    }

}
