package com.selreto;

import java.math.BigInteger;
import java.util.HashMap;

/**
 * A Variable stores information relating to a single dimension that a potential can act over
 * e.g. a potential for a particular {@link Node} may cover
 * "HeartAttack", "BloodPressure-High" variables.
 */
public final class Variable implements Cloneable, Comparable<Variable> {
	
	static private UniqueIdSource idSource = new UniqueIdSource();

	// unique id used for ordering variables
	private BigInteger uniqueId;
	
	private int index = -1;

	private String name;
	private String expressionAlias;
	private String description;

	private Node node;

	/**
	 * States of the variable.
	 * <p> For {@link VariableValueType#DISCRETE} this is the list of discrete states.
	 * <p> For {@link VariableValueType#CONTINUOUS} and {@link VariableValueType#FUNCTION} the collection is created with a single state.
	 */
	private StateCollection states;

	private NamedRegistry<State> stateNames = new NamedRegistry<State>();

	/**
	 * Make state value retrieval faster.
	 */
	private StateTable stateCache = new StateTable();

	/**
	 * Invalidates the cached state lookup.
	 */
	final void clearStateCache() {
		stateCache.enabled = null;
		stateCache.states = null;
		stateCache.stateMap = null;
	}

	/**
	 * Find the variable state that matches this value
	 */
	public final State findStateByValue(Object value) {
		if (value == null) {
			return null;
		}
		prepareStateLookup();

		State ret = null;

		StateValueType t = getStateValueType();
		if (t == StateValueType.NONE) {
			throw new IllegalStateException(String.format(
					"This method cannot be called when the variable state value type is [%s].",
					t));
		} else if (t == StateValueType.DOUBLE_INTERVAL) {
			if (!(value instanceof Double)) {
				throw new IllegalArgumentException(String.format(
						"Value supplied should be a double, for state value type [%s]", t));
			}
			int n = binarySearchState(stateCache.states, value);
			if (n < 0)
				return null;
			ret = stateCache.states[n];
		} else if (t == StateValueType.INTEGER) {
			if (!(value instanceof Integer)) {
				throw new IllegalArgumentException(String.format(
						"Value supplied should be an integer, for state value type [%s]", t));
			}
			ret = stateCache.stateMap.get(value);
			if (ret == null)
				return null;
		} else if (t == StateValueType.BOOLEAN) {
			if (!(value instanceof Boolean)) {
				throw new IllegalArgumentException(String.format(
						"Value supplied should be an boolean, for state value type [%s]", t));
			}
			ret = stateCache.stateMap.get(value);
			if (ret == null)
				return null;
		} else {
			throw new UnsupportedOperationException(String.format(
					"State value type [%s] not supported", t));
		}
		return ret;
	}

	private static <T> int binarySearchState(State[] a,
			T value) {
		int lo = 0, hi = a.length - 1;
		while (lo <= hi) {
			// Key is in a[lo..hi] or not present.
			int mid = lo + ((hi - lo) >> 1);
			@SuppressWarnings("unchecked")
			Comparable<T> v = (Comparable<T>) a[mid].getValue();

			int rc = v.compareTo(value);
			if (rc == 0)
				return mid;
			else if (rc < 0)
				lo = mid + 1;
			else
				hi = mid - 1;
		}
		return ~lo; // Not found
	}



	/**
	 * Initializes a new discrete, probability variable.
	 */
	public Variable() {
		// sets up the default
		initialize(this.kind, this.valueType);
	}

	@Override
	public final int compareTo(Variable other) {
		if (other == null) {
			throw new NullPointerException("other");
		}
		return this.uniqueId.compareTo(other.uniqueId);
	}

	/** State value type */
	private StateValueType stateValueType = StateValueType.NONE;

	/** Type of value represented by the state. */
	public final StateValueType getStateValueType() {
		return this.stateValueType;
	}

	public final void setStateValueType(StateValueType value) {
		if (this.stateValueType == value)
			return;
		if (this.valueType == VariableValueType.CONTINUOUS && value != StateValueType.NONE) {
			throw new IllegalArgumentException(String.format(
					"Continuous variables can only have %s = %s",
					StateValueType.class.getName(), StateValueType.NONE));
		}
		if (this.getKind() == VariableKind.UTILITY && value != StateValueType.NONE) {
			throw new IllegalArgumentException(String.format(
					"Utility variables can only have %s = %s",
					StateValueType.class.getName(), StateValueType.NONE));
		}
		this.stateValueType = value;
		for (State state : states) {
			if (value == StateValueType.NONE) {
				state.setValue(null);
			} else if (value == StateValueType.INTEGER) {
				state.setValue(0);
			} else if (value == StateValueType.BOOLEAN) {
				state.setValue(state.getIndex() == 1);
			} else if (value == StateValueType.DOUBLE_INTERVAL) {
				// assume empty interval i.e. (0,0]
				Interval<Double> interval = new Interval<Double>();
				interval.setMinimum(0.0);
				interval.setMaximum(0.0);
				state.setValue(interval);
			} else {
				throw new UnsupportedOperationException(
						"State value type not recognized");
			}
		}
		this.clearStateCache();
	}

	/**
	 * Prepares the state lookup cache if it is not already valid.
	 */
	final void prepareStateLookup() {
		if (this.stateCache.enabled != null && this.stateCache.enabled.booleanValue())
			return;

		this.stateCache.states = NetworkUtils.validateStates(this.getStates(),
				this.getStateValueType(), this.getName());

		// only for types that need key/value lookup, interval values are searched sorted.
		StateValueType t = this.stateValueType;
		if (t != StateValueType.NONE && t != StateValueType.DOUBLE_INTERVAL) {
			this.stateCache.stateMap = new HashMap<Object, State>();
			for (State state : this.stateCache.states) {
				this.stateCache.stateMap.put(state.getValue(), state);
			}
		}
		this.stateCache.enabled = true;
	}

	public final Variable copy() {
		Variable copy;
		try {
			copy = (Variable) this.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException();
		}
		copy.index = -1;
        copy.node = null;
        /* reset index, node, state names and the state cache */
        copy.stateNames = new NamedRegistry<State>();
        copy.stateCache = new StateTable();
        copy.initialize(copy.kind, copy.valueType);
        if (copy.uniqueId == null ? this.uniqueId == null : copy.uniqueId.equals(this.uniqueId)) {
        	throw new IllegalStateException();
        }
        
		// copy the states into the new collection
		if (copy.valueType == VariableValueType.DISCRETE) {
			int n = this.states.size();
			for (int i = 0;  i < n; ++i ) {
				State state = this.states.get(i).copy();
				copy.getStates().add(state);
			}
		}
		for (CustomProperty p : this.customProperties) {
			copy.customProperties.add(p.copy());
		}
		return copy;
	}

	private CustomPropertyCollection customProperties;

	/**
	 * Custom properties.
	 */
	public final CustomPropertyCollection getCustomProperties() {
		return this.customProperties;

	}

	private VariableValueType valueType = VariableValueType.DISCRETE;
	private VariableKind kind = VariableKind.PROBABILITY;
	private QueryExpression function;
	
	private void initialize(VariableKind kind, VariableValueType valueType) {
		this.initializeWithId(kind, valueType, idSource.nextId());
	}
	
	private void initializeWithId(VariableKind kind, VariableValueType valueType, BigInteger useId) {

		this.uniqueId = useId;

		// sets up the default
		switch (valueType) {
		case DISCRETE:
			if (kind == VariableKind.UTILITY) {
				throw new UnsupportedOperationException(
						"Discrete utility nodes not supported.");
			} else if (kind == VariableKind.FUNCTION) {
				throw new UnsupportedOperationException(
						"Function nodes/variables should have VariableValueType = ["
								+ VariableValueType.FUNCTION + "].");
			}
			this.states = new StateCollection(this, false);
			break;
		case CONTINUOUS:
			if (kind == VariableKind.FUNCTION) {
				throw new UnsupportedOperationException(
						"Function variable ["
								+ this.name
								+ "] should have VariableValueType = ["
								+ VariableValueType.FUNCTION + "].");
			} else if (kind == VariableKind.DECISION) {
				throw new UnsupportedOperationException(
						"Continuous decision nodes not supported.");
			}
			this.states = new StateCollection(this, true, new State("Continuous"));
			break;
		case FUNCTION:
			if (kind == VariableKind.FUNCTION) {
			} else {
				throw new UnsupportedOperationException(
						"Function node/variable must have VariableKind = ["
								+ VariableKind.FUNCTION + "].");
			}
			this.states = new StateCollection(this, true, new State("Function"));
			break;
		default:
			throw new IllegalArgumentException("Value type not supported.");
		}
		this.customProperties = new CustomPropertyCollection(this);
	}

	/**
	 * Initializes a new discrete variable with the specified name.
	 * Value type is {@link VariableValueType#DISCRETE} and kind is {@link VariableKind#PROBABILITY}.
	 */
	public Variable(String name) {
		this.valueType = VariableValueType.DISCRETE;
		// sets up the default
		this.initialize(this.kind, this.valueType);
		this.name = name;
	}

	/**
	 * Represents a variable
	 * 
	 * @param name
	 *            Variable name
	 * @param valueType
	 *            Variable value type
	 * @param kind
	 *            Variable kind
	 */
	public Variable(String name, VariableValueType valueType, VariableKind kind) {
		this.name = name;
		this.valueType = valueType;
		this.kind = kind;
		// sets up the default
		this.initialize(this.kind, this.valueType);
	}

	/**
	 * Represents a variable
	 * 
	 * @param name
	 *            Variable name
	 * @param valueType
	 *            Variable value type
	 */
	public Variable(String name, VariableValueType valueType) {
		this.name = name;
		this.valueType = valueType;
		if (valueType == VariableValueType.FUNCTION) {
			this.kind = VariableKind.FUNCTION;
		}
		// sets up the default
		this.initialize(this.kind, this.valueType);
	}

	/**
	 * Initialize a new instance of the discrete Variable class
	 * with the specified name and number of states.
	 * 
	 * @param name
	 *            A name for this Variable instance.
	 * @param states
	 *            The number of states to create, named State1, State2, ...
	 */
	public Variable(String name, int states) {
		if (states < 0)
			throw new IllegalArgumentException("states");

		this.initialize(this.kind, this.valueType);
		this.name = name;
		for (int i = 0; i < states; i++) {
			this.states.add(new State("State" + (i + 1)));
		}
	}

	/**
	 * Initialize a new instance of the discrete Variable class
	 * with the specified name and state values.
	 * 
	 * @param name
	 *            A name for this Variable instance.
	 * @param states
	 *            An array of strings, each naming the
	 *            corresponding state of this discrete Variable
	 *            instance.
	 */
	public Variable(String name, String[] states) {
		if (states == null)
			throw new NullPointerException("states");

		this.initialize(this.kind, this.valueType);
		this.name = name;
		for (String state : states) {
			this.states.add(new State(state));
		}
	}

	/**
	 * Initializes a new instance of the discrete Variable class with the
	 * specified name and states.
	 * 
	 * @param name
	 *            A name for this Variable instance.
	 * @param states
	 *            The states of the new instance.
	 */
	public Variable(String name, State... states) {
		if (states == null)
			throw new NullPointerException("states");

		this.initialize(this.kind, this.valueType);
		this.name = name;
		for (State state : states) {
			this.states.add(state);
		}
	}

	/** Gets or sets the description of this variable. */
	public final String getDescription() {
		return this.description;
	}

	public final void setDescription(String value) {
		if (value == null) {
			if (this.description == null)
				return;
		} else if (value.equals(this.description)) {
			return;
		}
		this.description = value;
		this.clearStateCache();
	}

	/**
	 * The function (applicable to {@link Variable#getKind()} = {@link VariableKind#FUNCTION} only). 
	 */
	public final QueryExpression getFunction() {
		return this.function;
	}
	public final void setFunction(QueryExpression value)
	{
		if (value == null) {
			if (this.function == null)
				return;
		} else if (value.equals(this.function)) {
			return;
		}
		if (value != null) {
			if (this.kind != VariableKind.FUNCTION) {
				throw new IllegalArgumentException("Function can only be assigned to variables with VariableKind = Function.");
			}
			if (NetworkUtils.isNullOrEmpty(value.getText())) {
				throw new IllegalArgumentException("Function expression text cannot be null or empty.");
			}
		}		
		QueryExpression oldValue = this.function;
		
		if (value != null && value.getOwner() != null) {
			throw new IllegalArgumentException("Expression already assigned to another variable.  You can create a copy if required.");
		}
		
		this.function = value;

		if (oldValue != null) {
			bindExpression(oldValue, null);
		}
		if (value != null) {
			bindExpression(value, this);
		}
		this.clearStateCache();
	}
	
	private static void bindExpression(QueryExpression expr, Variable var) {
		FunctionVariableExpression fv = expr instanceof FunctionVariableExpression ? (FunctionVariableExpression)expr : null;
		if (fv != null) {
			fv.setOwner(var);
		} else {
			throw new UnsupportedOperationException("Not supported for " + expr.getClass());
		}
	}

	/** Returns the type of this variable, such as {@link VariableKind#DECISION}. */
	public final VariableKind getKind() {
		return this.kind;
	}

	/**
	 * The type of the values represented by this variable.
	 */
	public final VariableValueType getValueType() {
		return this.valueType;
	}

	/**
	 * Returns a collection of the states of this variable.
	 */
	public final StateCollection getStates() {
		return this.states;
	}

	@Override
	public final String toString() {
		if (this.name == null) {
			return "";
		} else {
			return name;
		}
	}


	/** Gets the node that owns this variable. Can be null. */
	public final Node getNode() {
		return this.node;
	}

	final void setNode(Node value) {
		this.node = value;
	}

	/**
	 * Optional alias for this variable.
	 * <p> An expression alias can only contain letters, digits or underscores, and cannot start with a digit.
	 */
	public final String getExpressionAlias()
	{
		return this.expressionAlias;
	}
	public final void setExpressionAlias(String value)
	{
		if (this.expressionAlias == null) {
			if (value == null)
				return;
		} else if (this.expressionAlias.equals(value)) {
			return;
		}
		
		if (value != null) {
			if (NetworkUtils.isNullOrEmpty(value)) {
				throw new IllegalArgumentException("Expression alias cannot be an empty string or whitespace");
			}
			String message = "An expression alias can only contain letters, digits or underscores, and cannot start with a digit.";
			if (!MaxPropagator.isIdentifier(value)) {
				throw new IllegalArgumentException(message);
			}
		}

		if (this.node != null && this.node.getNetwork() != null) {
			this.node.getNetwork().getVariables().checkAliasAvailable(value);
		}
		if (this.node != null && this.node.getNetwork() != null) {
			this.node.getNetwork().getVariables().rekeyVariableAlias(this, expressionAlias, value);
		}	
		
		this.expressionAlias = value;
		
		this.clearStateCache();
	}

	/** Gets or sets the name of this variable. */
	public final String getName() {
		return this.name;
	}

	public final void setName(String value) {
		if (this.name == null) {
			if (value == null)
				return;
		} else if (this.name.equals(value)) {
			return;
		}
		if (this.node != null) {
			this.node.getVariables().checkNameAvailable(value);
			if (this.node != null && this.node.getNetwork() != null) {
				this.node.getNetwork().getVariables().checkNameAvailable(value);
			}
		}
		if (this.node != null) {
			this.node.getVariables().reindexVariable(this, name, value);
			if (this.node != null && this.node.getNetwork() != null) {
				this.node.getNetwork().getVariables().rekeyVariable(this, name, value);
			}
		}
		this.name = value;
		this.clearStateCache();
	}

	/** Gets the index associated with this variable */
	public final int getIndex() {
		return this.index;
	}

	final void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Checks that a state name can be added.
	 * 
	 * @param stateName
	 *            State name being added
	 */	
	final void checkStateNameAvailable(String stateName) {
		this.stateNames.checkNameAvailable(stateName, false);
	}

	/** Adds a state to this variable */
	final void addState(State state) {
		this.stateNames.add(state.getName(), state, false);
	}
	
	/** Removes a state from this variable */
	final void removeStateName(String stateName) {
		this.stateNames.remove(stateName);
	}

	/**
	 * Rename a state to this variable
	 * @param state The state
	 * @param oldStateName The old name
	 * @param newStateName The new name
	 */
	final void renameState(State state, String oldStateName, String newStateName) {
		this.stateNames.rename(state, oldStateName, newStateName);
	}
}
