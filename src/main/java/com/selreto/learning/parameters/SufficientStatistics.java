/*
 * Read-only access to accumulated values, squared values and cross values by index, plus a total
 * and a size.
 */
package com.selreto.learning.parameters;

/*package*/interface SufficientStatistics
{
	double valueAt(int index);

	double squaredValueAt(int index);

	double crossValueAt(int index, int offset);

	double total();

	boolean isEmpty();

	int size();
}
