/*
 * Computes information measures over discrete tables and conditional linear Gaussian
 * distributions: entropy and conditional entropy, mutual and conditional mutual information,
 * Kullback-Leibler divergence and Jensen-Shannon divergence. Closed forms are used when a
 * distribution has no continuous part or only one discrete state with non-zero probability.
 * Otherwise an instance of the class acts as a Monte Carlo sampler. It draws a discrete state and
 * a Gaussian point from one distribution and reports that draw's log density, optionally with the
 * log density of a paired distribution at the same point. The Gaussian paths rest on Cholesky
 * factors of each state's covariance, shared by the log determinant, inversion and normal sampling
 * helpers, which report a matrix that is not positive definite through a flag and leave callers to
 * decide whether to throw. Results are natural logs unless base2 is set, in which case they pass
 * through Base2Logs.toBase2.
 */
package com.selreto.statistics;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.NotInDomainException;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Static methods hold the measures. An instance is a sampler bound to one distribution, with
 * per-state Gaussians and Cholesky factors built lazily and an optional nested sampler for a
 * second distribution that shares the same Random.
 */
class InformationMeasures
{
    /**
     * Writes into values one draw from the multivariate normal held in state 0 of x, as mean plus
     * L times a vector of standard normals. choleskyFactor is the lower triangular L, and its row
     * j is read only up to column j. values needs at least as many entries as x has continuous
     * head variables. Standard normals come two at a time from the polar rejection method, and the
     * second one is cached for the next dimension. Always returns true.
     */
    public static boolean fillNormalSample(CLGaussian x, int state, double[][] choleskyFactor, double[] values, Random random)
    {
        final int dim = x.getSortedContinuousHead().size();

        for (int i = 0; i < dim; i++)
        {
            // Start from the mean; each dimension's normal below adds one column of L on top of
            // it.
            values[i] = x.getMean(0, i);
        }

        // cache says z2 still holds the unused second normal from the last accepted point.
        boolean cache = false;
        double z2 = Double.NaN;

        for (int i = 0; i < dim; i++)
        {
            double t;

            if (cache)
            {
                t = z2;
                cache = false;
            }
            else
            {
                // Box-Muller transform
                Pair<Double, Double> z2Capture = new Pair<Double, Double>();
                double z, z1, r2;
                do
                {
                    // Uniform point in [-1, 1) on each axis; the loop keeps it only if it lies
                    // inside the unit disc and is not the origin, so log(r2) below is at most 0.
                    z1 = random.nextDouble() * 2 - 1;
                    z2 = random.nextDouble() * 2 - 1;

                    r2 = z1 * z1 + z2 * z2;
                }
                while (!(r2 <= 1 && r2 > 0));

                double lnr2 = Math.log(r2);

                // A log of negative infinity would make the scale factor infinite, so in that case
                // both normals are set to 0.
                if (isNegativeInfinity(lnr2))
                {
                    z2Capture.first = 0d;
                    z2Capture.second = 0d;
                }
                else
                {
                    // The scale sqrt(-2 ln r2 / r2) turns the point into two independent standard
                    // normals. For example z1 = 0.6, z2 = 0 gives r2 = 0.36 and a scale of about
                    // 2.38, so z1 becomes about 1.43.
                    z = Math.sqrt(-2 * lnr2 / r2);

                    z1 *= z;
                    z2 *= z;

                    z2Capture.first = z1;
                    z2Capture.second = z2;
                }

                t = z2Capture.first;
                z2 = z2Capture.second;
                cache = true;
            }

            // Only rows j >= i are touched because L is lower triangular; across all i this adds L
            // times the normal vector to the mean.
            for (int j = i; j < dim; j++)
            {
                values[j] += t * choleskyFactor[j][i];
            }
        }

        return true;
    }

    /**
     * Lower triangular Cholesky factor of the covariance of state stateIdx, returned as full n by
     * n rows with zeros above the diagonal, and only covariance entries with j <= i are read. ok
     * ends false if any pivot is zero or negative; that diagonal is then set to 0 and later rows
     * divide by it. Example: covariance [[4, 2], [2, 5]] gives L = [[2, 0], [1, 2]].
     */
    static double[][] choleskyDecompose(CLGaussian x, int stateIdx, Holder<java.lang.Boolean> ok)
    {
        int n = x.getSortedContinuousHead().size();

        double[][] z = new double[n][];

        ok.value = Boolean.TRUE;

        for (int i = 0; i < n; i++)
        {
            z[i] = new double[n];
        }

        for (int i = 0; i < n; i++)
        {
            double[] ii = z[i];

            double sum = 0;

            for (int j = 0; j < i; j++)
            {
                double[] jj = z[j];

                double sum2 = 0;

                for (int k = 0; k < j; k++)
                {
                    sum2 += jj[k] * ii[k];
                }

                // L[i][j] is solved from the condition that row i of L dotted with finished row j
                // equals covariance (i, j); row j is complete because j < i.
                ii[j] = (x.getCovariance(stateIdx, i, j) - sum2) / z[j][j];

                sum += ii[j] * ii[j];
            }

            // temp is the squared diagonal left after removing row i's off-diagonal part; a
            // positive definite matrix keeps it positive.
            double temp = x.getCovariance(stateIdx, i, i) - sum;

            // Once any row fails, ok stays false for the rest of the factorization.
            ok.value = ok.value && temp > 0;

            z[i][i] = Math.sqrt(Math.max(temp, 0));

            // Keeps the upper triangle zero so the rows can be used as a full square matrix.
            for (int j = i + 1; j < n; j++)
            {
                z[i][j] = 0;
            }
        }

        return z;
    }

    /**
     * Shannon entropy of the table, minus the entropy of its marginal on variables when that list
     * is non-empty. The difference is the conditional entropy of the other variables given those.
     * Cells are divided by their total, so an unnormalized table works, and zero cells add
     * nothing. Example: four cells of 0.25 give ln 4, about 1.386 nats, or 2 bits. joint must be a
     * Table or the cast throws, and every variable must be a head variable.
     */
    public static double tableEntropy(Distribution joint, List<VariableContext> variables, boolean base2)
    {
        Table table = (Table)joint;

        if (joint == null)
        {
            throw new NullPointerException("joint");
        }

        for (VariableContext vc : table.getSortedVariables())
        {
            if (vc.getHeadTail() != HeadTail.HEAD)
            {
                throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");
            }
        }

        // we'll calculate the total because the input table might not be normalized
        double total = 0;
        // Summing first lets each cell become a probability below, so a table summing to 2 gives
        // the same entropy as its half.
        for (int i = 0; i < table.size(); i++)
        {
            total += table.get(i);
        }

        double sum = 0;
        for (int i = 0; i < table.size(); i++)
        {
            double value = table.get(i);

            // Zero cells are skipped because p log p tends to 0, while 0 times log(0) would give
            // NaN.
            if (value == 0)
            {
                continue;
            }

            value /= total;

            if (base2)
            {
                // Dividing the natural log by ln 2 gives bits.
                sum += value * Math.log(value) / Math.log(2);
            }
            else
            {
                sum += value * Math.log(value);
            }
        }
        double entropy = -sum;

        double z;

        if (variables == null || variables.size() <= 0)
        {
            z = 0;
        }
        else
        {
            // The marginal is measured by a recursive call with no variables, so the recursion
            // goes only one level.
            Table marginal = new Table(variables);
            marginal.marginalize(table);
            z = tableEntropy(marginal, null, base2);
        }

        return entropy - z;
    }

    /**
     * Differential entropy of a CLGaussian joint, minus the entropy of its marginal on variables
     * when that list is given. With no continuous heads the table entropy is used. With exactly
     * one discrete state of non-zero probability it uses the closed form 0.5 ln((2 pi e)^n det S).
     * Otherwise it uses a sampled estimate with a fixed seed of 0, so repeated calls return the
     * same value. A degenerate covariance whose log determinant is negative infinity yields
     * negative infinity rather than an exception.
     */
    public static double gaussianEntropy(CLGaussian joint, List<VariableContext> variables, boolean base2)
    {
        if (joint == null)
        {
            throw new NullPointerException("joint");
        }

        for (VariableContext vc : joint.getSortedVariables())
        {
            if (vc.getHeadTail() != HeadTail.HEAD)
            {
                throw new UnsupportedOperationException("Entropy, joint entropy & conditional entropy require the joint distribution which cannot have tail variables.");
            }
        }

        if (joint.getSortedContinuousHead().size() == 0)
        {
            // all discrete, so entropy calculation reduces to table

            return tableEntropy(joint.getTable(), variables, base2);
        }
        else
        {
            // A null state means probability is spread over several states, so the joint is a
            // mixture with no closed form here.
            Integer state = findSingleState(joint);

            double entropy;

            if (state == null)
            {
                //z is not constant, so we need to use estimation

                if (joint == null)
                {
                    throw new NullPointerException();
                }

                // The estimate is in nats, so any base2 conversion must follow it.
                entropy = estimateEntropy(joint, new Random(0/* deterministic behaviour*/));

                if (base2)
                {
                    entropy = Base2Logs.toBase2(entropy);
                }
            }
            else
            {
                // entropy doesn't involve discrete variables

                Holder<java.lang.Boolean> ok = new Holder<java.lang.Boolean>();
                double logdet = logDeterminantOfState(joint, state, false, ok);

                // Failure is accepted only when the log determinant is negative infinity, which
                // comes from a zero pivot; a finite or NaN value from a failed factor is rejected.
                if (!ok.value && !isNegativeInfinity(logdet))
                {
                    throw new IllegalStateException("Covariance matrix is not symmetric positive definite (SPD) and log(determinant) is not -Infinity");
                }

                // Example: one variable of variance 1 has logdet 0, giving 0.5 ln(2 pi e), about
                // 1.419 nats.
                entropy = 0.5 * Math.log(Math.pow(2 * Math.PI * Math.E, joint.getSortedContinuousHead().size()) * Math.exp(logdet));

                if (base2)
                {
                    entropy = Base2Logs.toBase2(entropy);
                }
            }

            double z;

            if (variables == null || variables.size() <= 0)
            {
                z = 0;
            }
            else
            {
                // Subtracting this marginal's entropy turns the joint entropy into entropy
                // conditioned on variables.
                CLGaussian marginal = new CLGaussian(variables);
                marginal.marginalize(joint);
                z = gaussianEntropy(marginal, null, base2);
            }

            return entropy - z;
        }
    }

    /**
     * Returns the index of the only discrete state with non-zero probability, or null if there is
     * none or more than one. A one-state table returns 0 without checking its probability. With
     * more states the joint must have continuous head variables and no continuous tail variables,
     * or it throws. Example: probabilities [0, 1, 0] return 1, and [0.5, 0.5] return null.
     */
    private static java.lang.Integer findSingleState(CLGaussian joint)
    {
        if (joint.getTable().size() == 1) // single state
        {
            return Integer.valueOf(0);
        }

        // make sure there are continuous head variables

        if (joint.getSortedContinuousHead().size() == 0)
        {
            throw new IllegalStateException();
        }

        // marginal tails are not applicable

        if (joint.getSortedContinuousTail().size() > 0)
        {
            throw new IllegalStateException();
        }

        int found = 0;

        java.lang.Integer foundIndex = null;

        for (int state = 0; state < joint.getTable().size(); state++)
        {
            double p = joint.getTable().get(state);

            if (p == 0)
            {
                continue;
            }

            foundIndex = Integer.valueOf(state);

            ++found;
        }

        return found == 1 ? foundIndex : null;
    }

    /**
     * Monte Carlo estimate of the KL divergence from p to the mixture pWeight p + qWeight q. Each
     * of 50000 draws from p contributes log p(x) minus the log of the mixture density at x. Draws
     * where p's log density is negative infinity are skipped, and fewer than 12500 kept draws
     * throws. p and q must index their discrete states alike, since the paired sampler reads q at
     * p's sampled state index.
     */
    private static double estimateMixtureDivergence(Distribution p, Distribution q, double pWeight, double qWeight, Random random)
    {
        InformationMeasures sampler = new InformationMeasures(p, q, random);

        double totalP = 0;

        int success = 0;

        final int N = 50000; // TODO: move to constant somewhere

        double[] summary = new double[2];

        for (int j = 0; j < N; j++)
        {
            sampler.sample(summary);

            double logPdfP = summary[0];
            double logPdfQ = summary[1];

            if (isNegativeInfinity(logPdfP))
            {
                continue;
            }

            ++success;

            // Densities are exponentiated so they can be mixed, then the log of the mixture is
            // taken.
            double navg = Math.exp(logPdfP) * pWeight + Math.exp(logPdfQ) * qWeight;

            totalP += logPdfP - Math.log(navg);
        }

        if (success < N / 4) // TODO: read from constant
        {
            throw new IllegalStateException("Large proportion of samples were inconsistent.");
        }

        // Averages over kept draws only, not over N.
        return totalP / success;
    }

    /**
     * Jensen-Shannon divergence as the mean of two mixture divergences, x and y each measured
     * against their equal-weight mixture. Only weights of exactly 0.5 each pass the check. Both
     * estimates draw from the same Random one after the other, so a seeded Random gives a
     * repeatable result.
     */
    public static double jensenShannon(Distribution x, Distribution y, double w0, double w1, Random random, boolean base2)
    {
        if (w0 != 0.5 || w1 != 0.5)
        {
            throw new UnsupportedOperationException("Non uniform weights not yet supported");
        }

        double result = 0.5 * estimateMixtureDivergence(x, y, w0, w1, random) +
                0.5 * estimateMixtureDivergence(y, x, w1, w0, random);

        if (base2)
        {
            result = Base2Logs.toBase2(result);
        }

        return result;
    }

    /**
     * Estimates the differential entropy of p in nats as minus the mean of log p over 100000 draws
     * from p. Draws whose log density is negative infinity are skipped. Fewer than 25000 kept
     * draws throws, which also keeps a still-null mean from being unboxed at the return.
     */
    private static double estimateEntropy(Distribution p, Random random)
    {
        Summary summary = new Summary();

        InformationMeasures sampler = new InformationMeasures(p, null, random);

        double[] summaryOut = new double[1];

        final int N = 100000; // TODO: move to constant somewhere

        for (int j = 1; j <= N; j++)
        {
            sampler.sample(summaryOut);

            double logPdfP = summaryOut[0];

            if (isNegativeInfinity(logPdfP))
            {
                continue;
            }

            if (summary.mean == null)
            {
                summary.mean = logPdfP;
                summary.variance = 0d;
            }
            else
            {
                // Running update: with n earlier draws, the mean moves by delta divided by n + 1,
                // and the variance is updated the same way. Example: draws -1 then -3 give a mean
                // of -2, so the returned entropy is 2.
                double n1 = summary.total + 1;
                double n2 = 1 / n1;
                double n3 = summary.total / n1;
                double delta = logPdfP - summary.mean;
                summary.mean += delta * n2;
                summary.variance = n3 * (summary.variance + delta * n2 * delta);
            }

            summary.total += 1;
        }

        if (summary.total < N / 4) // TODO: read from constant
        {
            throw new IllegalStateException("Large proportion of samples were inconsistent.");
        }

        return -summary.mean;
    }

    public static boolean isNegativeInfinity(double d)
    {
        return Double.NEGATIVE_INFINITY == d;
    }

    /**
     * KL divergence of posteriorP from priorQ: the sum of p log(p / q) over states, or its
     * Gaussian closed form. Both must be normalized and hold only head variables of probability
     * kind. After simplify turns purely discrete CLGaussians into tables, both must hold the same
     * variables. A pair that is Gaussian on one side only throws. Example: P = [0.5, 0.5] and Q =
     * [0.25, 0.75] give about 0.144 nats.
     */
    public static double kullbackLeibler(Distribution priorQ, Distribution posteriorP, boolean base2)
    {
        if (priorQ == null)
        {
            throw new NullPointerException("priorQ");
        }

        if (posteriorP == null)
        {
            throw new NullPointerException("posteriorP");
        }

        checkKullbackLeiblerVariables(priorQ);

        checkKullbackLeiblerVariables(posteriorP);

        // simplify runs before the variable and type checks, so a CLGaussian with only discrete
        // variables is compared as a table.
        priorQ = simplify(priorQ);

        posteriorP = simplify(posteriorP);

        // Equal sizes plus containment mean the two variable sets are the same.
        if (priorQ.getSortedVariables().size() != posteriorP.getSortedVariables().size() || !priorQ.getSortedVariables().containsAll(posteriorP.getSortedVariables(),false))
        {
            throw new IllegalArgumentException("The variables in q and p do not match");
        }

        checkNormalized(priorQ);

        checkNormalized(posteriorP);

        double result;

        if (priorQ instanceof CLGaussian && posteriorP instanceof CLGaussian)
        {
            result = gaussianKullbackLeibler((CLGaussian)priorQ, (CLGaussian)posteriorP);
        }
        else if (priorQ instanceof CLGaussian)
        {
            throw new IllegalStateException();
        }
        else if (posteriorP instanceof CLGaussian)
        {
            throw new IllegalStateException();
        }
        else
        {
            result = discreteKullbackLeibler(priorQ.getTable(), posteriorP.getTable());
        }

        if (base2)
        {
            result = Base2Logs.toBase2(result);
        }

        return result;
    }

    /**
     * Throws unless the table sums to 1 within 1e-6; for a CLGaussian this checks its discrete
     * table.
     */
    private static void checkNormalized(Distribution z)
    {
        double sum = z.getTable().sum();

        final double NormalizedTolerance = 1e-6;

        if (Math.abs(sum - 1) > NormalizedTolerance)
        {
            throw new IllegalArgumentException("Discrete distributions must be normalized (sum to 1).  This includes continuous distributions, e.g. a CLGaussian distribution x should have x.Table[0] == 1.");
        }
    }

    /**
     * Walks both tables with one index, so they must share size and state order. States where P is
     * zero add nothing. A state where Q is zero and P is not makes the divergence infinite, and
     * that case is raised as NotInDomainException.
     */
    private static double discreteKullbackLeibler(Table priorQ, Table posteriorP)
    {
        double result = 0;

        for (int i = 0; i < priorQ.size(); i++)
        {
            double q = priorQ.get(i);

            double p = posteriorP.get(i);

            if (p == 0)
            {
                continue;
            }

            if (q == 0 && p != 0)
            {
                throw new NotInDomainException(String.format("Posterior value P(i) must be zero if the prior value Q(i) is also zero.  P(i) = %f, Q(i) = %f", p, q));
            }

            result += p * (Math.log(p) - Math.log(q));
        }

        return result;
    }

    /**
     * Full n by n covariance read from state 0, which is the only state when there are no discrete
     * variables, as gaussianKullbackLeibler requires.
     */
    private static double[][] copyCovariance(CLGaussian gaussian, int gaussianState)
    {
        int n = gaussian.getSortedContinuousHead().size();

        double[][] result = new double[n][];

        for (int i = 0; i < n; i++)
        {
            result[i] = new double[n];

            for (int j = 0; j < n; j++)
            {
                result[i][j] = gaussian.getCovariance(0, i, j);
            }
        }

        return result;
    }

    /**
     * Means of state 0 as an n by 1 column, so they can go through the matrix helpers.
     */
    private static double[][] copyMeans(CLGaussian gaussian, int gaussianState)
    {
        int n = gaussian.getSortedContinuousHead().size();

        double[][] result = new double[n][];

        for (int i = 0; i < n; i++)
        {
            result[i] = new double[1];

            result[i][0] = gaussian.getMean(0, i);
        }

        return result;
    }

    /**
     * Exact equality of p and q, compared state by state at the same index: every table entry,
     * mean, variance and covariance above the diagonal. Mismatched variable counts, mismatched
     * continuous head counts or any continuous tail throws instead of returning false. Because the
     * comparison is exact, values that differ only by rounding count as different.
     */
    private static boolean isSameDistribution(CLGaussian p, CLGaussian q)
    {
        if (p.getSortedVariables().size() != q.getSortedVariables().size())
        {
            throw new IllegalStateException();
        }

        if (p.getSortedContinuousHead().size() != q.getSortedContinuousHead().size())
        {
            throw new IllegalStateException();
        }

        if (p.getSortedContinuousTail().size() > 0 || q.getSortedContinuousTail().size() > 0)
        {
            throw new IllegalStateException();
        }

        int n = p.getSortedContinuousHead().size();

        for (int state = 0; state < p.getTable().size(); state++)
        {
            if (p.getTable().get(state) != q.getTable().get(state))
            {
                return false;
            }

            for (int i = 0; i < n; i++)
            {
                if (p.getMean(state, i) != q.getMean(state, i))
                {
                    return false;
                }

                if (p.getVariance(state, i) != q.getVariance(state, i))
                {
                    return false;
                }

                for (int j = i + 1; j < n; j++)
                {
                    if (p.getCovariance(state, i, j) != q.getCovariance(state, i, j))
                    {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Closed-form divergence of P from Q for purely continuous Gaussians: 0.5 (tr(SQ^-1 SP) + (mQ
     * - mP)' SQ^-1 (mQ - mP) - n + ln det SQ - ln det SP). Identical inputs return 0 without any
     * factorization. If either covariance fails the Cholesky check the result is positive
     * infinity. Example: Q = N(0, 1) and P = N(1, 1) give 0.5 (1 + 1 - 1 + 0) = 0.5.
     */
    private static double gaussianKullbackLeibler(CLGaussian priorQ, CLGaussian posteriorP)
    {
        if (priorQ.getSortedContinuousHead().size() == 0)
        {
            throw new IllegalStateException();
        }

        if (priorQ.getSortedContinuousTail().size() != 0)
        {
            throw new IllegalStateException();
        }

        if (priorQ.getTable().getSortedVariables().size() > 0)
        {
            throw new UnsupportedOperationException("KL divergence not currently supported for distributions with both continuous and discrete variables");
        }

        boolean same = isSameDistribution(priorQ, posteriorP);

        if (same)
        {
            return 0;
        }
        else
        {
            int gaussianState = 0;
            int n = priorQ.getSortedContinuousHead().size();

            double[][] m0 = copyMeans(priorQ, gaussianState);
            double[][] m1 = copyMeans(posteriorP, gaussianState);

            double[][] sigma0 = copyCovariance(priorQ, gaussianState);
            double[][] sigma1 = copyCovariance(posteriorP, gaussianState);

            Pair<java.lang.Boolean, double[][]> info0 = new Pair<java.lang.Boolean, double[][]>();
            double[][] sigma0Inverse = invertSpd(sigma0, info0);
            boolean success0 = info0.first;
            double[][] L0 = info0.second;

            Pair<java.lang.Boolean, double[][]> info1 = new Pair<java.lang.Boolean, double[][]>();
            // Only the factor of P's covariance is kept here, for its log determinant; P's inverse
            // is not needed.
            invertSpd(sigma1, info1);
            boolean success1 = info1.first;
            double[][] L1 = info1.second;

            if (success0 && success1)
            {
                double[][] Term1 = multiply(sigma0Inverse, sigma1);

                double trace = 0;
                for (int i = 0; i < n; i++)
                {
                    trace += Term1[i][i];
                }

                double[][] md = subtract(m0, m1);

                // A 1 by n row times an n by n matrix times an n by 1 column gives the 1 by 1
                // Mahalanobis term, which the checks below confirm.
                double[][] Term2 = multiply(multiply(transpose(md), sigma0Inverse), md);

                if (Term2.length != 1)
                {
                    throw new IllegalStateException();
                }
                if (Term2[0].length != 1)
                {
                    throw new IllegalStateException();
                }

                // Both log determinants come from the Cholesky factors returned by invertSpd, so
                // no second factorization is needed.
                double logDeterminant0 = logDeterminant(L0);
                double logDeterminant1 = logDeterminant(L1);

                double ln2det = logDeterminant0 - logDeterminant1;

                return 0.5d * (trace + Term2[0][0] - n + ln2det);
            }
            else
            {
                if (same)
                {
                    throw new IllegalStateException();
                }

                return Double.POSITIVE_INFINITY;
            }
        }
    }

    /**
     * Throws for any tail variable and for any variable whose kind is not PROBABILITY.
     */
    private static void checkKullbackLeiblerVariables(Distribution x)
    {
        for (VariableContext vc : x.getSortedVariables())
        {
            if (vc.isTail())
            {
                throw new UnsupportedOperationException("Tail (conditional) variables not supported");
            }

            if (vc.getVariable().getKind() != VariableKind.PROBABILITY)
            {
                throw new UnsupportedOperationException("Kullback Leibler divergence not supported for decision or utility nodes");
            }
        }
    }

    /// <summary>
    /// Convert a CLGaussian without continuous variables to its discrete table
    /// </summary>
    private static Distribution simplify(Distribution x)
    {
        // Only a CLGaussian with neither continuous heads nor continuous tails is replaced by its
        // table; any other distribution is returned as passed.
        CLGaussian z;
        if (x instanceof CLGaussian)
        {
            z = (CLGaussian)x;
        }
        else
        {
            z = null;
        }

        if (z == null)
        {
            return x;
        }
        else
        {
            if (z.getSortedContinuousHead().size() == 0 && z.getSortedContinuousTail().size() == 0)
            {
                return z.getTable(); // discrete distribution
            }
            else
            {
                return x;
            }
        }
    }

    public static double logDeterminant(double[][] L)
    {
        return logDetFromCholesky(L);
    }

    /**
     * Log determinant of the covariance of state stateIdx, taken through a Cholesky factor.
     * okCapture receives whether the matrix passed the positive definite check. Continuous tail
     * variables make it throw.
     */
    public static double logDeterminantOfState(CLGaussian x, int stateIdx, boolean raw, Holder<java.lang.Boolean> okCapture)
    {
        if (x.getSortedContinuousTail().size() > 0)
        {
            throw new IllegalStateException();
        }

        int n = x.getSortedContinuousHead().size();

        double[][] y = new double[n][];

        for (int i = 0; i < n; i++)
        {
            y[i] = new double[n];

            for (int j = 0; j < n; j++)
            {
                y[i][j] = x.getCovariance(stateIdx, i, j);
            }
        }

        Holder<java.lang.Boolean> ok = new Holder<java.lang.Boolean>();

        double res = logDeterminantCholesky(y, ok);

        okCapture.value = ok.value;

        return res;
    }

    /**
     * Shared with the paired sampler, so both draw from one random stream.
     */
    private Random random;
    private Distribution distribution;
    /**
     * Null when the distribution is a plain table; sampling then draws only a discrete state.
     */
    private CLGaussian gaussian;
    /**
     * Single-state Gaussians indexed by table state, filled lazily by getStateGaussian.
     */
    private CLGaussian[] gaussians;
    /**
     * Buffer for the continuous point of the current draw, overwritten on each sample call.
     */
    private double[] headValues;
    /**
     * Cholesky factors of the original covariance for each state, filled together with gaussians.
     */
    private double[][][] stateCholesky;
    /**
     * One-element buffer that receives instantiateHead's value, which sample adds to the log
     * density.
     */
    private double[] headOutput;
    /**
     * Sampler for a second distribution, evaluated at each point this one draws; null when no
     * second distribution was given.
     */
    private InformationMeasures pairSampler;

    /**
     * Binds a sampler to x, whose table must sum to 1 within 1e-6. Caches and buffers are sized
     * from x's table and its continuous head count. When y is given, a nested sampler for y shares
     * random and provides y's state probabilities, per-state Gaussians and output buffer.
     */
    public InformationMeasures(Distribution x, Distribution y, Random random)
    {
        if (x == null)
        {
            throw new NullPointerException();
        }

        double sum = x.getTable().sum();

        if (Math.abs(sum - 1) > 1e-6)
        {
            throw new IllegalArgumentException("Distribution is not normalized.  Table does not sum to 1");
        }

        this.random = random;
        distribution = x;
        gaussian = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
        gaussians = new CLGaussian[x.getTable().size()];
        headValues = gaussian == null ? null : new double[gaussian.getSortedContinuousHead().size()];
        headOutput = headValues == null ? null : new double[1];
        stateCholesky = gaussian == null ? null : new double[x.getTable().size()][][];

        if (y != null)
        {
            pairSampler = new InformationMeasures(y, null, random);
        }
    }

    /**
     * Draws one state and, for a CLGaussian, one continuous point. It writes the draw's log
     * density to output[0] and, with a paired sampler, the paired log density at the same state
     * index and point to output[1]; without a pair, output must have length 1. The state comes
     * from inverse cumulative sampling: with probabilities [0.2, 0.5, 0.3] and a uniform draw of
     * 0.65, the running sum first passes it at 0.7, selecting state 1.
     */
    public void sample(double[] output)
    {
        Table tab = distribution.getTable();

        //random number i.e. between 0 and 1
        double probability = random.nextDouble();

        // handle state (falls back to the last state if the cumulative sum never exceeds the random number)
        double sum = 0;
        int state = 0;
        for (int i = 0, ni = tab.size(); i < ni; i++)
        {
            state = i;

            sum += tab.get(i);

            if (sum > probability)
            {
                break;
            }
        }

        // A zero-probability state gives negative infinity here, and the estimators skip such
        // draws.
        double partialLogPdf = Math.log(distribution.getTable().get(state));
        Double pairLogPdf = null;

        if (pairSampler != null)
        {
            // The pair is read at the same state index, so both tables must share their state
            // layout.
            pairLogPdf = Math.log(pairSampler.distribution.getTable().get(state));
        }
        else if (output.length != 1)
        {
            throw new IllegalStateException();
        }

        if (gaussian == null)
        {
            // we're done
        }
        else // handle gaussian head
        {
            // getStateGaussian must run first because it fills stateCholesky[state]. The cached
            // Gaussian holds this state's mean in its own state 0, which is what fillNormalSample
            // reads.
            CLGaussian before = getStateGaussian(state);

            fillNormalSample(before, 0, stateCholesky[state], headValues, random);

            before.instantiateHead(headValues, headOutput);

            partialLogPdf += headOutput[0];

            if (pairSampler != null)
            {
                CLGaussian after = pairSampler.getStateGaussian(state);

                // The same point is evaluated under the paired distribution's Gaussian for this
                // state; this call also builds and checks the pair's factor for that state.
                after.instantiateHead(headValues, pairSampler.headOutput);

                pairLogPdf += pairSampler.headOutput[0];
            }
        }

        output[0] = partialLogPdf;

        if (pairLogPdf != null)
        {
            output[1] = pairLogPdf.doubleValue();
        }
    }

    /**
     * Returns the single-state Gaussian for state, building it and the Cholesky factor of the
     * original covariance on first use. A covariance that fails the positive definite check
     * throws.
     */
    private CLGaussian getStateGaussian(int state)
    {
        CLGaussian result = gaussians[state];

        if (result == null)
        {
            result = extractStateGaussian(gaussian, state);

            gaussians[state] = result;

            Holder<java.lang.Boolean> ok = new Holder<java.lang.Boolean>();

            stateCholesky[state] = choleskyOfState(gaussian, state, false, ok);

            if (!ok.value)
            {
                throw new IllegalStateException("Covariance matrix is not symmetric positive definite (SPD).");
            }
        }

        return result;
    }

    private static double[][] choleskyOfState(CLGaussian z, int state, boolean forceTriangle, Holder<java.lang.Boolean> okCapture)
    {
        Holder<java.lang.Boolean> ok = new Holder<java.lang.Boolean>();

        double[][] L = choleskyDecompose(z, state, ok);

        okCapture.value = ok.value;

        return L;
    }

    /**
     * Copies the mean, variance and upper covariances of one state into a new CLGaussian over the
     * continuous heads only, and sets its single table entry to probability 1. Continuous tails
     * make it throw.
     */
    private static CLGaussian extractStateGaussian(CLGaussian r, int state)
    {
        if (r.getSortedContinuousTail().size() > 0)
        {
            throw new IllegalStateException();
        }

        CLGaussian result = new CLGaussian(r.getSortedContinuousHead());

        result.getTable().set(0, 1);

        int n = r.getSortedContinuousHead().size();

        for (int i = 0; i < n; i++)
        {
            result.setMean(0, i, r.getMean(state, i));

            result.setVariance(0, i, r.getVariance(state, i));

            for (int j = i + 1; j < n; j++)
            {
                result.setCovariance(0, i, j, r.getCovariance(state, i, j));
            }
        }

        return result;
    }

    /**
     * Returns the p by n transpose of an n by p matrix. x needs at least one row, and the column
     * count is taken from the first row.
     */
    public static double[][] transpose(double[][] x)
    {
        final int n = x.length;
        final int p = x[0].length;

        double[][] result = new double[p][];

        for (int i = 0; i < p; i++)
        {
            result[i] = new double[n];
        }

        for (int i = 0; i < n; i++)
        {
            for (int j = 0; j < p; j++)
            {
                result[j][i] = x[i][j];
            }
        }

        return result;
    }

    /**
     * Element-wise x minus y. Throws if the row counts or the first-row lengths differ.
     */
    public static double[][] subtract(double[][] x, double[][] y)
    {
        int Mx = x.length;
        int Nx = x[0].length;

        int My = y.length;
        int Ny = y[0].length;

        if (Mx != My)
        {
            throw new IllegalStateException();
        }

        if (Nx != Ny)
        {
            throw new IllegalStateException();
        }

        double[][] result = new double[Mx][];

        for (int m = 0; m < Mx; m++)
        {
            result[m] = new double[Nx];

            for (int n = 0; n < Nx; n++)
            {
                result[m][n] = x[m][n] - y[m][n];
            }
        }

        return result;
    }

    /**
     * Triple-loop product of an Mx by Nx matrix with an My by Ny matrix. Nx must equal My or it
     * throws, and row lengths are taken from each matrix's first row.
     */
    public static double[][] multiply(double[][] x, double[][] y)
    {
        final int Mx = x.length;
        final int Nx = x[0].length;

        final int My = y.length;
        final int Ny = y[0].length;

        if (Nx != My)
        {
            throw new IllegalStateException();
        }

        double[][] result = new double[Mx][];

        for (int m = 0; m < Mx; m++)
        {
            result[m] = new double[Ny];

            for (int n = 0; n < Ny; n++)
            {
                double z = 0;

                for (int z1 = 0; z1 < Nx; z1++)
                {
                    z += x[m][z1] * y[z1][n];
                }

                result[m][n] = z;
            }
        }

        return result;
    }

    /**
     * Conditional mutual information I(X;Y | Z), or plain mutual information when z is null or
     * empty, sent to the Gaussian or table form by the joint's type. A joint that is neither a
     * CLGaussian nor a Table fails the cast. Negative results, which rounding or sampled entropies
     * can produce, are clamped to 0.
     */
    public static double conditionalMutualInformation(Distribution joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean base2)
    {
        CLGaussian jointGaussian = joint instanceof CLGaussian ? (CLGaussian)joint : null;

        double result;

        if (jointGaussian != null)
        {
            result = gaussianCmi(jointGaussian, x, y, z, base2);
        }
        else
        {
            Table jointTable = (Table)joint;

            result = tableCmi(jointTable, x, y, z, base2);
        }

        return Math.max(0, result);
    }

    /**
     * Builds mutual information from entropies of marginals of the table. The whole joint's
     * entropy stands for H(X,Y,Z), or H(X,Y) without z, so the result is that measure when the
     * joint holds exactly the listed variables. Example: two fair bits that are always equal give
     * 1 + 1 - 1 = 1 bit, and two independent fair bits give 1 + 1 - 2 = 0.
     */
    private static double tableCmi(Table joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean base2)
    {
        checkMutualInformationArgs(joint, x, y, z);

        double result;

        if (z != null && z.size() > 0)
        {
            // I(X;Y | Z) = H(X,Z) + H(Y,Z) - H(X,Y,Z) - H(Z).

            double hxyz = InformationMeasures.tableEntropy(joint, null, base2);

            List<VariableContext> xz = new ArrayList<VariableContext>();
            xz.addAll(z);
            xz.addAll(x);

            // Each marginal is a new table over the listed variables, filled from joint by
            // marginalize.
            Table marginal = new Table(xz);
            marginal.marginalize(joint);

            Double hxz = InformationMeasures.tableEntropy(marginal, null, base2);

            List<VariableContext> yz = new ArrayList<VariableContext>();
            yz.addAll(z);
            yz.addAll(y);

            marginal = new Table(yz);
            marginal.marginalize(joint);

            Double hyz = InformationMeasures.tableEntropy(marginal, null, base2);

            marginal = new Table(z);
            marginal.marginalize(joint);

            Double hz = InformationMeasures.tableEntropy(marginal, null, base2);

            result = hxz + hyz - hxyz - hz;
        }
        else
        {
            if (z != null && z.size() > 0)
            {
                throw new IllegalStateException();
            }

            Table marginalX = new Table(x);
            marginalX.marginalize(joint);

            Table marginalY = new Table(y);
            marginalY.marginalize(joint);

            double hx = InformationMeasures.tableEntropy(marginalX, null, base2);

            double hy = InformationMeasures.tableEntropy(marginalY, null, base2);

            double hxy = InformationMeasures.tableEntropy(joint, null, base2);

            result = hx + hy - hxy;
        }
        return result;
    }

    /**
     * Same entropy decomposition as tableCmi, applied to CLGaussian marginals, where a marginal
     * with several weighted states is entropied by sampling. Without z, a marginal whose entropy
     * is negative infinity, as for a degenerate covariance, makes the result 0 and skips the
     * remaining entropy calls.
     */
    private static double gaussianCmi(CLGaussian joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z, boolean base2)
    {
        checkMutualInformationArgs(joint, x, y, z);

        double result;

        if (z != null && z.size() > 0)
        {
            // I(X;Y | Z) = H(X,Z) + H(Y,Z) - H(X,Y,Z) - H(Z).

            double hxyz = InformationMeasures.gaussianEntropy(joint, null, base2);

            List<VariableContext> xz = new ArrayList<VariableContext>();
            xz.addAll(z);
            xz.addAll(x);

            CLGaussian marginal = new CLGaussian(xz);
            marginal.marginalize(joint);

            Double hxz = InformationMeasures.gaussianEntropy(marginal, null, base2);

            List<VariableContext> yz = new ArrayList<VariableContext>();
            yz.addAll(z);
            yz.addAll(y);

            marginal = new CLGaussian(yz);
            marginal.marginalize(joint);

            Double hyz = InformationMeasures.gaussianEntropy(marginal, null, base2);

            marginal = new CLGaussian(z);
            marginal.marginalize(joint);

            Double hz = InformationMeasures.gaussianEntropy(marginal, null, base2);

            result = hxz + hyz - hxyz - hz;
        }
        else
        {
            if (z != null && z.size() > 0)
            {
                throw new IllegalStateException();
            }

            CLGaussian marginalX = new CLGaussian(x);
            marginalX.marginalize(joint);

            CLGaussian marginalY = new CLGaussian(y);
            marginalY.marginalize(joint);

            double hx = InformationMeasures.gaussianEntropy(marginalX, null, base2);
            if (isNegativeInfinity(hx))
            {
                result = 0;
            }
            else
            {
                double hy = InformationMeasures.gaussianEntropy(marginalY, null, base2);
                if (isNegativeInfinity(hy))
                {
                    result = 0;
                }
                else
                {
                    double hxy = InformationMeasures.gaussianEntropy(joint, null, base2);

                    result = hx + hy - hxy;
                }
            }
        }

        return result;
    }

    /**
     * x and y must be non-null and non-empty, while z is optional. Every variable of joint must be
     * a probability head variable, every listed variable must be found in joint, and the three
     * lists must share no variable. Membership in joint uses indexOf with a false flag, while
     * overlap between lists uses List.contains.
     */
    private static void checkMutualInformationArgs(Distribution joint, List<VariableContext> x, List<VariableContext> y, List<VariableContext> z)
    {
        if (joint == null)
        {
            throw new NullPointerException("joint");
        }

        if (x == null)
        {
            throw new NullPointerException("x");
        }

        if (y == null)
        {
            throw new NullPointerException("y");
        }

        if (x.size() == 0)
        {
            throw new IllegalArgumentException("x cannot be empty");
        }

        if (y.size() == 0)
        {
            throw new IllegalArgumentException("y cannot be empty");
        }

        for (VariableContext vc : joint.getSortedVariables())
        {
            if (vc.getHeadTail() != HeadTail.HEAD)
            {
                throw new UnsupportedOperationException("Mutual information & conditional mutual information require the joint distribution which cannot have tail variables.");
            }

            if (vc.getVariable().getKind() != VariableKind.PROBABILITY)
            {
                throw new UnsupportedOperationException("Mutual information not supported for decision or utility nodes");
            }
        }

        for (VariableContext vc : x)
        {
            if (joint.getSortedVariables().indexOf(vc, false) < 0)
            {
                throw new IllegalArgumentException("x was not found in joint");
            }
        }

        for (VariableContext vc : y)
        {
            if (joint.getSortedVariables().indexOf(vc, false) < 0)
            {
                throw new IllegalArgumentException("y was not found in joint");
            }

            if (x.contains(vc))
            {
                throw new IllegalArgumentException(("x and y must be distinct"));
            }
        }

        if (z != null)
        {
            for (VariableContext vc : z)
            {
                if (joint.getSortedVariables().indexOf(vc, false) < 0)
                {
                    throw new IllegalArgumentException("z was not found in joint");
                }

                if (x.contains(vc) || y.contains(vc))
                {
                    throw new IllegalArgumentException("x, y and z must be distinct");
                }
            }
        }
    }

    /**
     * Log determinant of L L' as twice the sum of the logs of L's diagonal. Only L[i][i] is read,
     * so both square and jagged factors work. Example: L = [[2, 0], [1, 2]] gives 2 (ln 2 + ln 2)
     * = ln 16, the determinant of [[4, 2], [2, 5]]. A zero diagonal makes the result negative
     * infinity.
     */
    static double logDetFromCholesky(double[][] L)
    {
        double sum = 0;
        for (int i = 0; i < L.length; i++)
        {
            sum += Math.log(L[i][i]);
        }
        return 2 * sum;
    }

    /// <summary>
    /// Log determinant of C computed from its Cholesky factor.
    /// okCapture is set to false if the matrix is not symmetric positive definite (SPD).
    /// </summary>
    static double logDeterminantCholesky(double[][] C, Holder<java.lang.Boolean> okCapture)
    {
        // okCapture is set by cholesky before the logs are taken, so a failed factor still returns
        // a value.
        double[][] triangle = cholesky(C, okCapture);

        return logDetFromCholesky(triangle);
    }

    static double[][] invertSpd(double[][] original, Pair<java.lang.Boolean, double[][]> result)
    {
        Holder<java.lang.Boolean> okCapture = new Holder<java.lang.Boolean>();

        double[][] L = cholesky(original, okCapture);

        result.first = okCapture.value;
        result.second = L;

        double[][] identity = new double[L.length][];

        for (int i = 0; i < identity.length; i++)
        {
            identity[i] = new double[identity.length];
            identity[i][i] = 1;
        }

        double[][] A = identity;
        double[][] B = L;

        int n = A.length;
        for (int i = 0; i < n; i++)
        {
            double[] Ai = A[i];
            double[] Bi = B[i];
            double diag = Bi[i];

            for (int j = 0; j < n; j++)
            {
                for (int k = 0; k < i; k++)
                {
                    Ai[j] -= A[k][j] * Bi[k];
                }
                Ai[j] /= diag;
            }
        }
        // Back pass runs from the last row up. It uses B[k][i] with k > i, the entries of column i
        // of L below the diagonal, which form row i of L'. Row k has k + 1 entries, so that index
        // is in range.
        for (int i = n - 1; i >= 0; i--)
        {
            double[] Ai = A[i];
            double diag = B[i][i];

            for (int j = 0; j < n; j++)
            {
                for (int k = i + 1; k < n; k++)
                {
                    Ai[j] -= A[k][j] * B[k][i];
                }
                Ai[j] /= diag;
            }
        }

        return identity;
    }

    /**
     * @return the lower triangular Cholesky factor of X; okCapture is set to false
     *         if the matrix is not symmetric positive definite (SPD)
     */
    private static double[][] cholesky(double[][] X, Holder<java.lang.Boolean> okCapture)
    {
        int n = X.length;

        double[][] z = new double[n][];

        for (int i = 0; i < n; i++)
        {
            // Rows are jagged, with row i holding only columns 0 to i, which is all a lower
            // triangle needs.
            z[i] = new double[i + 1];
        }

        boolean ok = true;

        for (int i = 0; i < n; i++)
        {
            double[] t = z[i];
            double[] pivot = X[i];

            double sum = 0;

            for (int j = 0; j < i; j++)
            {
                double[] L_j = z[j];

                double sum2 = 0;

                for (int k = 0; k < j; k++)
                {
                    sum2 += L_j[k] * t[k];
                }

                // Same recurrence as choleskyDecompose, reading only X's lower triangle and
                // diagonal.
                t[j] = (pivot[j] - sum2) / L_j[j];

                sum += t[j] * t[j];
            }

            double b2 = X[i][i] - sum;

            // A non-positive pivot clears ok and leaves a zero diagonal; later rows then divide by
            // it and can hold infinite or NaN entries.
            if (b2 > 0)
            {
                t[i] = Math.sqrt(b2);
            }
            else
            {
                ok = false;

                t[i] = 0;
            }
        }

        okCapture.value = ok;

        return z;
    }
}
