/*
 * Holds the parts of an inference setup and provides absorbSubsetFactors, which merges factors
 * into larger ones. A factor is merged when another factor's variables contain all of its own.
 * Factors are visited from the smallest table upward. Each absorbed factor is multiplied into the
 * first larger match in that order, and its array slot is set to null.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Variable;
import com.selreto.VariableContextCollection;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class FactorSet
    {
        public Inference inference;
        public NetworkMirror model;

        public List<Distribution> decisionDistributions;
        public List<Variable> utilities;
        public List<Variable> decisions;
        public DefaultEvidence evidence;
        public int decisionCount;
        public int utilityCount;
        public Variable commonUtility;

        /**
         * Returns how many non-null factors remain among the first count entries. It changes
         * distributions in place: absorbed entries become null and read-only hosts are replaced. A
         * count of 0 or 1 is returned unchanged.
         */
        public static int absorbSubsetFactors(
            final Distribution[] distributions,
            final int count,
            final boolean merge)
        {
            if (count <= 1)
            {
                return count;
            }
            int next = count;
            Integer[] order = new Integer[count];
            for (int j = 0; j < count; j++)
            {
                order[j] = j;
            }
            // Sorts indices by ascending table size, so every later candidate has a table at least
            // as large; ties keep index order because object sorts are stable.
            Arrays.sort(order, new Comparator()
            {
				public final int compare(Object x, Object y)
			    {
							return Integer.valueOf(source[(Integer) x].getTable().size()).compareTo(
									Integer.valueOf(source[(Integer) y].getTable().size()));
						
			      
			    }
				
				private Distribution[] source;
				{
				
				     source = distributions;
				}
            });

            for (int i = 0; i < count - 1; i++)
            {
                final int instIndex = order[i];
                final Distribution smallInstance = distributions[instIndex];
                if (smallInstance instanceof CLGaussian)
                {
                    // A CLGaussian whose own variable count differs from its table's variable
                    // count is never absorbed.
                    if (!(smallInstance.getSortedVariables().size() == smallInstance.getTable().getSortedVariables().size()))
                    {
                        continue;
                    }
                }
                final VariableContextCollection smallDims = smallInstance.getSortedVariables();
                for (int k = i + 1; k < count; k++)
                {
                    final int largeIndex = order[k];
                    Distribution largeInstance = distributions[largeIndex];
                    // With factors over {A} and {A,B}, the {A} factor is multiplied into the {A,B}
                    // one and a count of 2 returns 1.
                    if (largeInstance.getSortedVariables().containsAll(smallDims, true))
                    {
                        if (largeInstance.isReadOnly())
                        {
                            // A read-only host is replaced in the array by its table's copy()
                            // before multiplyInPlace writes into it.
                            distributions[largeIndex] = largeInstance = largeInstance.getTable().copy();
                        }
                        largeInstance.getTable().multiplyInPlace(smallInstance.getTable(), false);
                        distributions[instIndex] = null;
                        next--;
                        // Each small factor is absorbed at most once, by the first host found.
                        break;
                    }
                }
            }
            return next;
        }
    }
