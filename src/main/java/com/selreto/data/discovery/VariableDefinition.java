package com.selreto.data.discovery;

import com.selreto.StateValueType;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;
import com.selreto.data.EmptyStringAction;

public final class VariableDefinition
{
	private String name;
	private String dataColumn;
	private VariableValueType valueType;
	private StateValueType stateValueType;

	private VariableKind kind = VariableKind.PROBABILITY;

	private SortOrder sortOrder = SortOrder.ASCENDING;

	private DiscretizationMethod discretizationMethod = DiscretizationMethod.NONE;
	private DiscretizationOptions discretizationOptions = new DiscretizationOptions();

	private EmptyStringAction emptyStringAction = EmptyStringAction.THROW_EXCEPTION;

	public VariableDefinition()
	{
	}

	public VariableDefinition(String dataColumn, String name, VariableValueType valueType)
	{
		this(dataColumn, name, valueType, null);
	}

	public VariableDefinition(String dataColumn, String name, VariableValueType valueType, StateValueType stateValueType)
	{
		this(dataColumn, name, valueType, stateValueType, VariableKind.PROBABILITY);
	}

	public VariableDefinition(String dataColumn, String name, VariableValueType valueType, StateValueType stateValueType, VariableKind kind)
	{
		this.dataColumn = dataColumn;
		this.valueType = valueType;
		this.stateValueType = stateValueType;
		this.name = name;
		this.kind = kind;
	}

	/**
	 * Gets the action to take for empty string data values.
	 * @return The action to take for empty string data values.
	 */
	public final EmptyStringAction getEmptyStringAction()
	{
		return emptyStringAction;
	}

	/**
	 * Sets the action to take for empty string data values.
	 * @param value The action to take for empty string data values.
	 */
	public final void setEmptyStringAction(EmptyStringAction value)
	{
		if (emptyStringAction == value)
		{
			return;
		}
		emptyStringAction = value;
	}

	/**
	 * Gets the data discretization method.
	 * @return The data discretization method.
	 */
	public final DiscretizationMethod getDiscretizationMethod()
	{
		return discretizationMethod;
	}

	/**
	 * Sets the data discretization method.
	 * @param value The data discretization method.
	 */
	public final void setDiscretizationMethod(DiscretizationMethod value)
	{
		if (discretizationMethod == value)
		{
			return;
		}
		discretizationMethod = value;
	}

	/**
	 * Gets the data discretization options.
	 * @return The data discretization options.
	 */
	public final DiscretizationOptions getDiscretizationOptions()
	{
		return discretizationOptions;
	}

	/**
	 * Gets the sort order.
	 * @return The sort order.
	 */
	public final SortOrder getSortOrder()
	{
		return sortOrder;
	}

	/**
	 * Sets the sort order.
	 * @param value The sort order.
	 */
	public final void setSortOrder(SortOrder value)
	{
		if (sortOrder == value)
		{
			return;
		}
		sortOrder = value;
	}

	/**
	 * Gets the variable name to use in the network.
	 * @return The variable name to use in the network.
	 */
	public final String getName()
	{
		return name;
	}

	/**
	 * Sets the variable name to use in the network.
	 * @param value The variable name to use in the network.
	 */
	public final void setName(String value)
	{
		if (name == null ? value == null : name.equals(value))
		{
			return;
		}
		name = value;
	}

	/**
	 * Gets the value type.
	 * @return The value type.
	 */
	public final VariableValueType getValueType()
	{
		return valueType;
	}

	/**
	 * Sets the value type.
	 * @param value The value type.
	 */
	public final void setValueType(VariableValueType value)
	{
		if (valueType == null ? value == null : valueType.equals(value))
		{
			return;
		}
		valueType = value;
	}

	/**
	 * Gets the state value type.
	 * @return The state value type.
	 */
	public final StateValueType getStateValueType()
	{
		return stateValueType;
	}

	/**
	 * Sets the state value type.
	 * @param value The state value type.
	 */
	public final void setStateValueType(StateValueType value)
	{
		if (stateValueType == null ? value == null : stateValueType.equals(value))
		{
			return;
		}
		stateValueType = value;
	}

	/**
	 * Gets the Variable kind.
	 * @return The Variable kind.
	 */
	public final VariableKind getKind()
	{
		return kind;
	}

	/**
	 * Sets the Variable kind.
	 * @param value The Variable kind.
	 */
	public final void setKind(VariableKind value)
	{
		if (kind == value)
		{
			return;
		}
		kind = value;
	}

	/**
	 * Gets the data column name.
	 * @return The data column name.
	 */
	public final String getDataColumn()
	{
		return dataColumn;
	}

	/**
	 * Sets the data column name.
	 * @param value The data column name.
	 */
	public final void setDataColumn(String value)
	{
		if (dataColumn == null ? value == null : dataColumn.equals(value))
		{
			return;
		}
		dataColumn = value;
	}
}
