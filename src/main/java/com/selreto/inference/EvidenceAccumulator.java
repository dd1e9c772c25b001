/*
 * Collects weighted evidence samples into per-row log weights for a distribution's table. For a
 * CLGaussian it also collects per-row moments of the continuous head variables. Each addEvidence
 * call maps the sample's discrete states to a table row through a TableAccessor and adds its log
 * weight there with logSumExp. normalize passes the weights through EvidenceScope.logNormalize and
 * writes them into the table. For a CLGaussian it then hands each row's moments to
 * EvidenceScope.updateGaussianStats. It throws InconsistentEvidenceException when the table fails
 * to normalize.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;
import com.selreto.TableAccessor;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;

/** 
 A helper class for accumulating evidence values.
 */
final class EvidenceAccumulator
    {
        private Distribution distribution;

        private Table table;
        private TableAccessor accessor;

        /**
         * One Moments per table row, each sized to the continuous head; null unless the
         * distribution is a CLGaussian.
         */
        private Moments[] gaussianMoments;
        /**
         * Scratch array that addEvidence reuses for one sample's continuous values, in sorted
         * continuous-head order.
         */
        private double[] gaussianValues;

        /**
         * Scratch array of discrete states, one per sorted table variable, that addEvidence
         * reuses.
         */
        private int[] states;

        /* Accumulated log weight per table row. */
        private double[] weights;

        /** 
         Creates a new instance of <see cref="EvidenceAccumulator"/>.
         @param distribution The <see cref="Distribution"/> associated with this <see cref="EvidenceAccumulator"/>.
         */
        public EvidenceAccumulator(Distribution distribution)
        {
            if (distribution == null)
            {
                throw new NullPointerException();
            }
            this.distribution = distribution;
            table = distribution.getTable();
            weights = new double[table.size()];
            for (int i = 0; i < table.size(); i++)
            {
                // Negative infinity is log 0, the weight of a row that has received no evidence
                // yet.
                weights[i] = Double.NEGATIVE_INFINITY;
            }
            accessor = new TableAccessor(table, table.getSortedVariables());

            states = new int[table.getSortedVariables().size()];

            CLGaussian gaussian=distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
            if (gaussian != null)
            {
                gaussianMoments = new Moments[table.size()];
                gaussianValues = new double[gaussian.getSortedContinuousHead().size()];
                for (int i = 0; i < table.size(); i++)
                {
                    gaussianMoments[i] = new Moments(gaussian.getSortedContinuousHead().size());
                }
            }
        }

        /** 
         Adds an evidence value to this evidence accumulator.
         @param evidence The <see cref="Evidence"/> to add.
         */
        public final void addEvidence(Evidence evidence)
        {
            int evidenceCount;
            {
                // States are gathered in the table's sorted variable order, the same order the
                // accessor was built with.
                VariableContextCollection columns = distribution.getTable().getSortedVariables();
                evidenceCount = columns.size();
                for (int e = 0; e < evidenceCount; e++)
                {
                    VariableContext vc = columns.get(e);
                    int state = evidence.getState(vc.getVariable(), vc.getTime());
                    states[e] = state;
                }
            }

            int row = accessor.getRow(states);
            // Samples landing in the same row combine their weights in log space rather than
            // replacing each other.
            weights[row] = EvidenceScope.logSumExp(weights[row], evidence.getLogWeight());

            if (gaussianMoments != null)
            {
                CLGaussian gaussian=(CLGaussian)(distribution);

                for (int i = 0; i < gaussianValues.length; i++)
                {
                    VariableContext vc = gaussian.getSortedContinuousHead().get(i);
                    double value = evidence.get(vc.getVariable(), vc.getTime());
                    gaussianValues[i] = value;
                }
                // Uses the same log weight as the row, so each row's moments and table weight come
                // from the same samples.
                gaussianMoments[row].add(gaussianValues, evidence.getLogWeight());

            }

        }

        /**
         * Turns the accumulated weights into table values and, for a CLGaussian, pushes each row's
         * moments into the distribution row by row.
         */
        final void normalize(boolean parallel) throws InconsistentEvidenceException
        {
            Table table = this.table;
            CLGaussian distributionAsCLGaussian=distribution instanceof CLGaussian ? (CLGaussian)distribution : null;

            Pair<Double,Double> scale = new Pair<>(); // ignored
            EvidenceScope.logNormalize(this.weights, 1.0, scale);

            for (int i = 0; i < table.size(); i++)
            {
                double w = this.weights[i];
                table.set(i, w);

                if (distributionAsCLGaussian != null)
                {
                    // A row whose value after logNormalize is exactly 0.0 stops the conversion
                    // with UnsupportedOperationException.
                    if (w == 0.0d)
                    {
                        throw new UnsupportedOperationException("Zero support Gaussian conversion");
                    }
                    Moments moments = gaussianMoments[i];

                    Options options = new Options();
                    options.value = 0.0d;

                    // The executor and combiner passed here return 0.0 whatever their input.
                    EvidenceScope.updateGaussianStats(
                        moments,
                        moments,
                        distributionAsCLGaussian,
                        i,
                        0.0d,
                        0.0d,
                        false,
                        options,
                        0.0d,
                        true,
                        new Executor()
                        {
                            public final Object execute(Object state)
                            {
								return 0.0;
                                
                            }
                        },
                        new Combiner()
                        {
							public final Object apply(Object state, Object item)
                            {
								return 0.0; 
                            }
                        });



                }


            }

            // A failed table.normalize is reported as InconsistentEvidenceException after all rows
            // have already been written.
            if (!table.normalize())
            {
                throw new InconsistentEvidenceException();
            }
        }



    }
