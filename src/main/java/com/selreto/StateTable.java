/*
 * Plain holder for a State array, a lookup map and a nullable Boolean flag.
 */
package com.selreto;

import java.util.Map;

final class StateTable {
    public State[] states;
    public Map<Object, State> stateMap;
    public Boolean enabled;
}
