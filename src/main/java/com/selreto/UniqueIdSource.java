/*
 * Hands out the unique ids that order variables (Variable.compareTo sorts by them), and parses the
 * XML text of a variable kind. nextId is thread-safe and never repeats a value within a process.
 */
package com.selreto;

import java.math.BigInteger;

import javax.xml.stream.XMLStreamException;

/**
 * Source of unique, increasing ids.
 */
final class UniqueIdSource
{
	private BigInteger next = BigInteger.ZERO;

	/**
	 * Gets the next unique id.
	 * @return An id greater than every id returned before by this source.
	 */
	public synchronized BigInteger nextId()
	{
		BigInteger id = this.next;
		this.next = this.next.add(BigInteger.ONE);
		return id;
	}

	/**
	 * Parses the XML text of a variable kind, the inverse of the names the network writer uses.
	 * @param kind "probability", "utility", "decision" or "function".
	 * @return The variable kind.
	 * @throws XMLStreamException if the text is not recognized.
	 */
	static VariableKind parseVariableKind(String kind) throws XMLStreamException
	{
		switch (kind)
		{
			case "probability":
				return VariableKind.PROBABILITY;
			case "utility":
				return VariableKind.UTILITY;
			case "decision":
				return VariableKind.DECISION;
			case "function":
				return VariableKind.FUNCTION;
			default:
				throw new XMLStreamException(String.format("Variable kind [%s] not recognized.", kind));
		}
	}
}
