package com.selreto;

/**
 * An instance of a state for a node.
 */
public final class State implements Cloneable {

	/**
	 * Construct a state with a name.
	 *
	 * @param name The name.
	 */
	public State(String name) {
		this(name, null);
	}

	/**
	 * Construct a state with default values and no name.
	 */
	public State() {
		this(null, null);
	}

	/**
	 * Construct a state with a name and a value.
	 *
	 * @param name  The name.
	 * @param value  The state value.
	 */
	public State(String name, Object value) {
		customProperties = new CustomPropertyCollection(this);

		this.name = name;
		setValue(value);
	}

	private CustomPropertyCollection customProperties;

	/**
	 * Gets the {@link CustomPropertyCollection} that can be used to set custom/key-value pair properties.
	 *
	 * @return The {@link CustomPropertyCollection}.
	 */
	public CustomPropertyCollection getCustomProperties() {
		return customProperties;
	}

	private String description;

	/**
	 * Gets the description of the state.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the description of the state.
	 *
	 * @param value The description.
	 */
	public void setDescription(String value) {
		checkModifiable();
		if (description == null) {
			if (value == null) {
				return;
			}
		} else {
			if (description.equals(value)) {
				return;
			}
		}
		description = value;
		notifyChanged();
	}

	private int index = -1;

	/**
	 * Gets the index of this state in the collection.
	 *
	 * @return The index.
	 */
	public int getIndex() {
		return index;
	}

	final void setIndex(int index) {
		this.index = index;
	}

	private String name;

	/**
	 * Gets the name of the state.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the state.
	 *
	 * @param value The name.
	 */
	public void setName(String value) {
		checkModifiable();
		if (name == null) {
			if (value == null) {
				return;
			}
		} else {
			if (name.equals(value)) {
				return;
			}
		}
		if (states != null) {
			states.onNameChanged(value);
		}
		if (states != null) {
			states.onStateRenamed(this, name, value);
		}
		name = value;
		notifyChanged();
	}

	private StateCollection states;

	/**
	 * Gets the states that this state belongs to.
	 *
	 * @return The states
	 */
	public StateCollection getStates() {
		return states;
	}

	final void setStates(StateCollection value) {
		states = value;
	}

	private Object value;

	/**
	 * The value of a state. The type of value must be consistent with {@link com.selreto.StateValueType}.
	 *
	 * @return The value.
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * The value of a state.  The type of value must be consistent with {@link com.selreto.StateValueType}.
	 *
	 * @param value The value.
	 */
	public void setValue(Object value) {
		if (this.value == null) {
			if (value == null) {
				return;
			}
		} else {
			if (this.value.equals(value)) {
				return;
			}
		}
		validateValue(value, variable == null ? null : variable.getStateValueType());
		this.value = value;
		notifyChanged();
	}

	private Variable variable;

	/**
	 * Gets the variable this state belongs to.
	 *
	 * @return The variable.
	 */
	public Variable getVariable() {
		return variable;
	}

	final void setVariable(Variable variable) {
		this.variable = variable;
	}

	/**
	 * Creates a copy of this state.
	 *
	 * @return The new copy.
	 */
	public State copy() {
		State instance;
		try {
			instance = (State) this.clone();
		} catch (CloneNotSupportedException ex) {
			throw new UnsupportedOperationException();
		}
		instance.index = -1;
		instance.states = null;
		instance.customProperties = new CustomPropertyCollection(instance);
		for (CustomProperty customProperty : this.customProperties) {
			instance.customProperties.add(customProperty.copy());
		}
		return instance;
	}

	@Override
	public String toString() {
		if (name == null) {
			return "";
		}
		return name;
	}

	static void validateValue(Object value, StateValueType stateValueType) {
		checkValue(value);
		if (stateValueType == null) {
			// We don't know the variable yet
			return;
		}
		if (stateValueType == StateValueType.NONE) {
			if (value != null) {
				throw new IllegalStateException(String.format("State value must be null, for %s = %s", StateValueType.class.getName(), StateValueType.NONE));
			}
		} else if (stateValueType == StateValueType.INTEGER) {
			if (!(value instanceof Integer)) {
				throw new IllegalStateException(String.format("State value must be of type integer, for %s = %s", StateValueType.class.getName(), StateValueType.INTEGER));
			}
		} else if (stateValueType == StateValueType.BOOLEAN) {
			if (!(value instanceof Boolean)) {
				throw new IllegalStateException(String.format("State value must be of type boolean, for %s = %s", StateValueType.class.getName(), StateValueType.BOOLEAN));
			}
		} else if (stateValueType == StateValueType.DOUBLE_INTERVAL) {
			if (!(value instanceof Interval)) {
				throw new IllegalStateException(String.format("State value must be of type Interval<double>, for %s = %s", StateValueType.class.getName(), stateValueType));
			}
		} else {
			throw new IllegalStateException(String.format("Invalid state value [%s] for [%s] = [%s].", value, StateValueType.class.getName(), stateValueType));
		}

	}

	private static void checkValue(Object value) {
		if (value == null) {
			// We can always use null as a value
			return;
		}
		if (value instanceof Double) {
			return;
		}
		if (value instanceof Boolean) {
			return;
		}
		if (value instanceof Integer) {
			return;
		}
		if (value instanceof String) {
			return;
		}
		if (value instanceof Interval) {
			Interval interval = (Interval) value;
			checkValue(interval.getMinimum());
			checkValue(interval.getMaximum());
			if ((double) (Double) interval.getMinimum() > (double) (Double) interval.getMaximum()) {
				throw new IllegalStateException(String.format("Interval minimum [%f] is greater than the interval maximum [%f].", interval.getMinimum(), interval.getMaximum()));
			}
			return;
		}
		throw new UnsupportedOperationException(String.format("State value type [%s] not supported.", value.getClass().getName()));
	}

	private void checkModifiable() {
		if (states == null) {
			// Not attached
			return;
		}
		if (variable == null) {
			// Not attached
			return;
		}
		if (variable.getValueType() == VariableValueType.CONTINUOUS) {
			throw new IllegalStateException("The continuous state cannot be modified.");
		}
	}

	private void notifyChanged() {
		if (states != null) {
			states.notifyChanged();
		}
	}
}
