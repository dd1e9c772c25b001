/*
 * Draws one random discrete state from a distribution's probability table and, for a CLGaussian, a
 * random vector of continuous head values for that state, then reports the log of the draw under
 * this distribution and optionally under a parent. The constructor builds a one-level parent
 * sampler that shares the same Random. getGaussian lazily caches each state's single-state
 * Gaussian and Cholesky factor, which sample needs before it reads decompositions. The buffers
 * headValues and headSample are reused on every call.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;

import java.util.Random;

final class DistributionSampler
{
	private Random random;
    private Distribution distribution;
    private CLGaussian gaussian;
    private CLGaussian[] gaussianCache;
    private double[] headValues;
    private double[][][] decompositions;//sj,i,j
    private double[] headSample;
    private DistributionSampler parent;

    /**
     * Both tables must sum to 1 within 1e-6; the parent is checked by its own nested constructor,
     * and passing null as its parent keeps the chain to one level.
     */
    public DistributionSampler(Distribution distribution,Distribution parentDistribution,Random random)
    {
        if (distribution == null)
        {
            throw new NullPointerException();
        }

        if (Math.abs(distribution.getTable().sum() - 1.0) > 1e-6)
        {
            throw new IllegalArgumentException("Distribution is not normalized.  Table does not sum to 1");
        }

        this.random = random;
        this.distribution = distribution;
        this.parent = parentDistribution == null ? null : new DistributionSampler(parentDistribution, null, random);

        gaussian = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
        // One cache slot per discrete state, filled on first use by getGaussian.
        gaussianCache = new CLGaussian[distribution.getTable().size()];

        headValues = gaussian == null ? null : new double[gaussian.getSortedContinuousHead().size()];
        headSample = headValues == null ? null : new double[1];

        decompositions = (gaussian == null ? null : new double[gaussian.getTable().size()][][]);
    }

    public final void sample(double[] values)
    {
        Table table = distribution.getTable();

        int stateIndex;

        {
        /* Pick a random state based on our distribution. */
            double r = this.random.nextDouble();
            // Inverse-CDF selection: with table [0.2, 0.5, 0.3] and r = 0.6, cum reaches 0.2 and
            // then 0.7 > 0.6, so state 1 is chosen; if rounding keeps cum from exceeding r, the
            // loop ends on the last state.
            double cum = 0.0;
            stateIndex = 0;
            int size = table.size();
            for (int i = 0; i < size; i++) {
    			stateIndex = i;
    			cum += table.get(i);
    			if (cum > r) { break; }
    		}
        }

        double logValue = 0.0 + Math.log(distribution.getTable().get(stateIndex));
        // Stays null without a parent, which tells the end of sample not to write values[1].
        Double parentLogValue = null;
        if (parent != null)
        {
            parentLogValue = Math.log(parent.distribution.getTable().get(stateIndex));
        }



        if (gaussian != null)
        {
            /* Now choose head values. */
            CLGaussian dist = getGaussian(stateIndex);


            {
                /* Our algorithm:
                 *
                 * z is a vector whose components are independent normally distributed spherical unit variance.
                 * Vars are random variables.
                 * To generate an arbitrary Gaussian distribution with mean and covariance matrix C
                 * we simply let X = mean + (L * z) where
                 *
                 * C = L * transpose(L) ie the decomposition of C
                 *
                 * Note that X above is treated as a vector (and C a matrix)
                 *
                 */
            	
                int dim, col, row;
                double ran;


                dim = dist.getSortedContinuousHead().size();

                // initialize values as the means:
            	double[] z = headValues;
            	// decompositions[stateIndex] is filled only by the getGaussian call above, so that
            	// call must stay before this read.
            	double[][] l = decompositions[stateIndex];
                for (int i = 0; i < dim; i++) {
                    z[i] = dist.getMean(0, i);
                }

                {
                    /* Box Muller
                     * Generate Gaussian Distribution */

                    double spare = Double.NaN;
                    // Each pass of the rejection loop yields two independent standard normals; the
                    // second is kept as spare for the next dimension, so a new pair is drawn only
                    // every other dimension.
                    boolean hasSpare = false;

                	for (int j = 0; j < dim; j++) {
                        double result;
                        if (hasSpare) {
                            result = spare;
                            hasSpare = false;
                        } else {
                            Pair<Double,Double> part = new Pair<Double,Double>();
                            double u, v, s;
                            do {
                                u = random.nextDouble() * 2 - 1;
                                v = random.nextDouble() * 2 - 1;
                                s = u * u + v * v;
                            } while (s > 1 || s <= 0);

                            double fac;
                            double log = Math.log(s);

                            // s lies in (0, 1], so the log is at most 0; if it comes out as
                            // negative infinity, both draws are set to 0.
                            if (InformationMeasures.isNegativeInfinity(log))
                            {
                                part.first = 0.0;
                                part.second = 0.0;
                            }
                            else
                            {
                                fac = Math.sqrt(-2.0 * log / s);
                                part.first = u * fac;
                                part.second = v * fac;
                            }

                            result = part.first;
                            spare = part.second;
                            hasSpare = true;
                        }
                        ran = result;

                        // Adds the normal draw times column j of the lower-triangular factor,
                        // reading only rows at or below j; after every j, z equals mean + L * n.
                        row = j;
    					for (col = row; col < dim; col++) {
    						z[col] += ran * l[col][row];
    					}
                    }
                }



                // instantiateHead receives the sampled head values and writes one value to
                // headSample[0], which is then added to the state's log probability.
                dist.instantiateHead(headValues, headSample);

                logValue += headSample[0];

                if (parent != null)
                {
                    dist = parent.getGaussian(stateIndex);

                    // The same sampled head values are evaluated under the parent's Gaussian for
                    // this state and written to the parent's own buffer.
                    dist.instantiateHead(headValues,parent.headSample);
                    parentLogValue = parentLogValue + parent.headSample[0];
                }
            }
        }

        // values[1] is written only when a parent exists, so callers with a parent need an array
        // of length at least 2.
        values[0] = logValue;

        if (parentLogValue != null)
        {
            values[1] = parentLogValue;
        }
    }

    /**
     * Builds the state's single-state Gaussian and Cholesky factor on first request and caches
     * both; throws IllegalStateException when the factorization reports the covariance is not
     * positive definite.
     */
    private CLGaussian getGaussian(int index)
    {
        CLGaussian result = gaussianCache[index];
        if (result == null)
        {
            result = DistributionSampler.extractGaussian(gaussian,index);
            gaussianCache[index] = result;
        	ValueHolder<Boolean> pos = new ValueHolder<Boolean>();
        	decompositions[index] = DistributionSampler.decompose(gaussian, index, false, pos);
        	if (!pos.value)
        	{
        	    throw new IllegalStateException("Covariance matrix is not symmetric positive definite (SPD).");
        	}
        }
        return result;
    }


	/**
	 * Copies the positive-definite flag from InformationMeasures.choleskyFactor into the caller's
	 * holder and returns its factor.
	 */
	private static double[][] decompose(CLGaussian gaussian, int stateIndex, boolean allowMinorNonPositiveDefinite, ValueHolder<Boolean> positiveDefinite)
    {
        ValueHolder<Boolean> holder = new ValueHolder<Boolean>();
        double[][] factor = InformationMeasures.choleskyFactor(gaussian,stateIndex,holder);
        positiveDefinite.value = holder.value;

        return factor;

    }

    /**
     * Copies one state's means, variances and covariances for pairs i < j into a new CLGaussian
     * over the same continuous head whose only table entry is 1; distributions with continuous
     * tail variables are rejected.
     */
    private static CLGaussian extractGaussian(CLGaussian gaussian,int index)
    {
        if (gaussian.getSortedContinuousTail().size() > 0)
        {
            throw new IllegalStateException();
        }

        CLGaussian newGaussian = new CLGaussian(gaussian.getSortedContinuousHead());
        newGaussian.getTable().set(0,1.0);

        {
            int size = gaussian.getSortedContinuousHead().size();
            for (int i = 0; i < size; i++) {
    			newGaussian.setMean(0, i, gaussian.getMean(index, i));
    			newGaussian.setVariance(0, i, gaussian.getVariance(index, i));
    			for (int j = i+1; j < size; j++) {    				
                    newGaussian.setCovariance(0, i, j, gaussian.getCovariance(index, i, j));
    			}
			}
        }

        return newGaussian;
    }

}
