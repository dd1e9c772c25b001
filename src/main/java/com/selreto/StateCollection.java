package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A collection of states. States belong to a {@link Variable} and in turn a {@link Node}.
 */
public final class StateCollection extends AbstractList<State> {

	/**
	 * Constructor.
	 *
	 * @param variable The variable.
	 */
	StateCollection(Variable variable, boolean isReadOnly) {
		if (variable == null) {
			throw new NullPointerException();
		}
		this.variable = variable;
		readOnly = false; // Set false until after we populate!
		items = new ArrayList<State>();
	}

	/**
	 * Constructor.
	 *
	 * @param variable                 The variable.
	 * @param isReadOnly               Not used; the collection is always made read-only.
	 * @param singleState The single state, note this will be the only state in the collection.
	 */
	StateCollection(Variable variable, boolean isReadOnly, State singleState) {
		this(variable, false);
		add(singleState);
		readOnly = true;
	}

	@Override
	public int size() {
		return items.size();
	}

	private boolean readOnly;

	/**
	 * Return whether the collection is read only or not.
	 *
	 * @return Whether the collection is read only or not.
	 */
	public boolean getIsReadOnly() {
		return readOnly;
	}

	private final List<State> items;

	private final Variable variable;

	/**
	 * Gets the variable that this state collection belongs to.
	 *
	 * @return The variable.
	 */
	public Variable getVariable() {
		return variable;
	}

	private NamedRegistry<State> stateByName = new NamedRegistry<State>();

	/**
	 * Gets the state with the specified name or null if not found.
	 *
	 * @param name The name.
	 * @return The state or null if not found.
	 */
	public State get(String name) {
		return stateByName.get(name);
	}

	/**
	 * Gets the state with the specified name.
	 *
	 * @param name          The name.
	 * @param throwIfNotFound If <code>true</code> an <code>IllegalArgumentException</code> will be thrown if the name is not found.
	 * @return Returns the state with the specified name.
	 */
	public State get(String name, boolean throwIfNotFound) {
		State result = stateByName.get(name);
		if (throwIfNotFound) {
			if (result == null) {
				throw new IllegalArgumentException(String.format("State [%s] not found", name));
			}
		}
		return result;
	}

	/**
	 * Gets the state with the specified value.
	 *
	 * @param value The value, or null.
	 * @return Returns the state with this value.
	 */
	public State findByValue(Object value) {
		return variable.findStateByValue(value);
	}

	/**
	 * Gets the state at the specified position.
	 *
	 * @param index The index.
	 * @return The state.
	 */
	@Override
	public State get(int index) {
		return items.get(index);
	}

	/**
	 * Sets the state at the specified position.
	 *
	 * @param index The index.
	 * @param item  The state.
	 * @return The replaced state.
	 */
	@Override
	public State set(int index, State item) {
		if (readOnly) {
			throw new UnsupportedOperationException("Collection is read only");
		}
		validateNewState(item);
		State replacedItem = items.get(index);
		fireChanging(index, item, replacedItem, CollectionAction.REPLACE);
		detachState(replacedItem);
		attachState(item);
		items.set(index, item);
		item.setIndex(index);
		fireChanged(index, item, replacedItem, CollectionAction.REPLACE);
		return replacedItem;
	}

	/**
	 * Remove all states.
	 */
	@Override
	public void clear() {
		checkNotReadOnly();
		int count = items.size();
		if (count == 0) {
			return;
		}
		fireChanging(-1, null, null, CollectionAction.CLEAR);
		for (State item : this) {
			detachState(item);
		}
		items.clear();
		markNodeDirty(false);
		fireChanged(-1, null, null, CollectionAction.CLEAR);
		variable.clearStateCache();
	}

	/**
	 * Determines if the state is in the collection.
	 *
	 * @param o The state.
	 * @return True if in the collection, otherwise False.
	 */
	@Override
	public boolean contains(Object o) {
		if (o instanceof State == false) {
			return false;
		}
		State state = (State) o;
		if (o == null) {
			return false;
		}
		if (state.getStates() == null) {
			// Not attached
			return false;
		}
		return state.getStates().equals(this);
	}

	/**
	 * Returns the index of a given state.
	 *
	 * @param o The state.
	 * @return The index, otherwise -1.
	 */
	@Override
	public int indexOf(Object o) {
		if (o instanceof State == false) {
			return -1;
		}
		State state = (State) o;
		if (o == null) {
			return -1;
		}
		if (state.getStates() == null) {
			// Not attached
			return -1;
		}
		if (!state.getStates().equals(this)) {
			return -1;
		}
		return state.getIndex();
	}

	/**
	 * Insert a state at the specified index.
	 *
	 * @param index The index.
	 * @param item  The state.
	 */
	@Override
	public void add(int index, State item) {
		checkNotReadOnly();
		validateNewState(item);
		fireChanging(index, item, null, CollectionAction.INSERT);
		attachState(item);
		items.add(index, item);
		int count = items.size();
		for (int idx = index; idx < count; idx++) {
			State newItem = items.get(idx);
			newItem.setIndex(idx);
		}
		markNodeDirty(false);
		fireChanged(index, item, null, CollectionAction.INSERT);
	}

	/**
	 * Removes the state at the given index.
	 *
	 * @param index The index.
	 * @return The removed state.
	 */
	@Override
	public State remove(int index) {
		checkNotReadOnly();
		State item = items.get(index);
		fireChanging(index, null, item, CollectionAction.REMOVE);
		detachState(item);
		items.remove(index);
		int count = items.size();
		for (int idx = index; idx < count; idx++) {
			State oldItem = items.get(idx);
			oldItem.setIndex(idx);
		}
		markNodeDirty(false);
		fireChanged(index, null, item, CollectionAction.REMOVE);
		return item;
	}

	final void onStateRenamed(State state, String oldName, String newName) {
		stateByName.remove(oldName);
		stateByName.add(newName, state, false);
		variable.renameState(state, oldName, newName);
	}

	final void onNameChanged(String newName) {
		variable.checkStateNameAvailable(newName);
	}

	private void checkNotReadOnly() {
		if (readOnly) {
			throw new UnsupportedOperationException("The collection is read only");
		}
	}

	private void attachState(State state) {
		state.setStates(this);
		state.setVariable(variable);
		stateByName.add(state.getName(), state, false);
		variable.addState(state);
		variable.clearStateCache();
	}

	private static void removeStateName(State state, Variable variable) {
		variable.removeStateName(state.getName());
	}

	private void fireChanged(int index, State newState, State oldState, CollectionAction action) {
		Node node = variable.getNode();
		if (node != null) {
			node.notifyCollectionChange(this, index, newState, oldState, action, true);
		}
	}

	private void fireChanging(int index, State newState, State oldState, CollectionAction action) {
		Node node = variable.getNode();
		if (node != null) {
			node.notifyCollectionChange(this, index, newState, oldState, action, false);
		}
	}

	private void detachState(State state) {
		state.setStates(null);
		state.setVariable(null);
		state.setIndex(-1);
		stateByName.remove(state.getName());
		removeStateName(state, variable);
		variable.clearStateCache();
	}

	private void markNodeDirty(boolean isValuesChange) {
		Variable v = variable instanceof Variable ? variable : null;
		if (v == null) {
			return;
		}
		Node node = v.getNode();
		if (node == null) {
			return;
		}
		node.resetDistributions(false);
	}

	/**
	 * Clear cached properties.
	 */
	final void notifyChanged() {
		variable.clearStateCache();
	}

	private void validateNewState(State state) {
		if (state == null) {
			throw new NullPointerException("item");
		}
		if (state.getStates() != null) {
			throw new IllegalStateException("Item already belongs to this or another states collection.");
		}

		variable.checkStateNameAvailable(state.getName());

		State.validateValue(state.getValue(), variable.getStateValueType());
	}
}
