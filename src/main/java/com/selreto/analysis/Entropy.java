package com.selreto.analysis;

import com.selreto.Table;
import com.selreto.VariableContext;

import java.util.List;

/**
 * Calculates the information entropy associated with the potential (or probability distribution).
 */
public final class Entropy {

	/*
	 * Ensure we do not create instances of this class.
	 */
	private Entropy() {

	}

	/**
	 * Calculates the entropy. This method treats the table as a joint potential. To calculate
	 * {@code H(X|Y)} where {@code X} and {@code Y} are two sets of variables, pass in:
	 * 
	 * <ul>
	 * <li>joint potential of {@code X} and {@code Y}, and</li>
	 * <li>variable contexts for {@code Y}.</li>
	 * </ul>
	 * 
	 * @param joint         The joint potential where the orientation of variables in the
	 *                      table does not matter (i.e. not conditional on variables). This
	 *                      should be normalized.
	 * @param conditionOn   The variable contexts for conditional variables. For
	 *                      example, this might be {@code Y} where table is the joint
	 *                      potential of {@code X} and {@code Y}, and overall we calculate
	 *                      {@code H(X|Y)}.
	 * @param logarithmBase The base used to calculate the logarithm of a probability.
	 * @return The entropy of the potential.
	 */
	public static double calculate(Table joint, List<VariableContext> conditionOn, EntropyLogarithmBase logarithmBase) {
		boolean useTwo;
		switch (logarithmBase) {
		case NATURAL:
			useTwo = false;
			break;
		case TWO:
			useTwo = true;
			break;
		default:
			throw new IllegalArgumentException("logarithmBase");
		}
		return InformationMeasures.entropy(joint, conditionOn, useTwo);
	}

	/**
	 * Calculates the entropy.
	 * 
	 * @param table         The potential.
	 * @param logarithmBase The base used to calculate the logarithm of a probability.
	 * @return The entropy of the potential.
	 */
	public static double calculate(Table table, EntropyLogarithmBase logarithmBase) {
		return calculate(table, null, logarithmBase);
	}

}
