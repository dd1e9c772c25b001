/*
 * Computes the gamma density and its logarithm in shape-scale form. Both parameters must be
 * positive, and scale is converted to rate before a shared log-density routine runs; a negative x
 * is rejected.
 */
package com.selreto.inference;

@ExpressionTypePresent
final class Gamma {

	@ExpressionMemberPresent
	public static double Pdf(double x, double shape, double scale) {
		if (shape <= 0) {
			throw new IllegalArgumentException("shape: Gamma shape parameter must be positive.");
		}
		if (scale <= 0) {
			throw new IllegalArgumentException("scale: Gamma scale parameter must be positive.");
		}
		double rate = 1 / scale;

        return Math.exp(logPdfValue(x, shape, rate));
	}
	
	@ExpressionMemberPresent
	public static double LogPdf(double x, double shape, double scale) {
		if (shape <= 0) {
			throw new IllegalArgumentException("shape: Gamma shape parameter must be positive.");
		}
		if (scale <= 0) {
			throw new IllegalArgumentException("scale: Gamma scale parameter must be positive.");
		}
		double rate = 1 / scale;

		return logPdfValue(x, shape, rate);
	}
	private static double logPdfValue(double x, double shape, double rate) {
		if (x < 0) {
			throw new IllegalArgumentException("x: Gamma pdf value cannot be negative.");
		}

        // Only an infinite x passes this test; for a positive rate the log-density is then minus
        // infinity.
        if (x > Double.MAX_VALUE)
        {
            if (rate  > 0)
                return -x;
            else if (rate < 0)
                return x;
        }

        // For a shape above 1e10, an expansion around the mode (shape - 1) / rate replaces the
        // log-gamma call; zz is x relative to that mode.
        if (shape > 1e10 && arePositive(shape, rate))
        {
            // use Stirling approximation for large shape
            double zz = x / ((shape - 1)/ rate);
            if (zz > Double.MAX_VALUE)
            {
            	return Double.NEGATIVE_INFINITY;
            }
            return (shape - 1) * (Math.log(zz) + (1 - zz)) + (0.5 + 0.5 / shape) / shape + Math.log(rate) - (0.5) * Math.log(shape);
        }
        else
        {
            double lp = 0.0;
            // Skipping this term at shape 1 avoids computing 0 * log(0), which is NaN, when x is
            // 0; for shape 1 and x 0 the result reduces to log(rate) - logGamma(shape).
            if (shape != 1)
            {
            	lp += (shape - 1) * Math.log(x);
            }
            if (rate != 0 && x != 0)
            {
            	lp -= x * rate;
            }
            if (arePositive(shape, rate))
            {
            	lp += shape * Math.log(rate) - SpecialFunctions.logGamma(shape);
            }
            return lp;
        }
        
	}

	private static boolean arePositive(double shape, double rate) {
		if (shape > 0 && rate > 0) {
			return true;
		}
		return false;
	}
}
