package com.selreto;

@ExpressionTypePresent
final class Beta {

	private double alpha;
	private double beta;
	
	/**
	 * Returns the log probability density of the Beta distribution at a value.
	 * @param x the value.
	 * @param alpha the alpha parameter.
	 * @param beta the beta parameter.
	 * @return the log probability density.
	 */
    @ExpressionMemberPresent
	public static double LogPdf(
	        double x,
	        double alpha, 
	        double beta) {

		Beta priorFunction = new Beta();
		priorFunction.alpha = alpha;
        priorFunction.beta = beta;

        double sum = 0d;
        if (NetworkUtils.isPositiveInfinity(priorFunction.beta))
        {
            if (x == priorFunction.alpha)
                return 0d;
            else
                return Double.NEGATIVE_INFINITY;
        }

        if (priorFunction.alpha != 1d)
        {
            sum += (priorFunction.alpha - 1d) * Math.log(x);
        }
        if (priorFunction.beta != 1d)
        {
            sum += (priorFunction.beta - 1d) * Math.log(1d - x);
        }

        // the normalizing constant requires positive counts
        if (priorFunction.alpha <= 0d)
        {
            throw new IllegalArgumentException("trueCount: True count must be positive.");
        }
        if (priorFunction.beta <= 0d)
        {
            throw new IllegalArgumentException("falseCount: False count must be positive.");
        }

        sum -= (SpecialFunctions.logGamma(priorFunction.alpha) + SpecialFunctions.logGamma(priorFunction.beta) - SpecialFunctions.logGamma(priorFunction.alpha + priorFunction.beta));

        return sum;			
	}

	/**
	 * Returns the probability density of the Beta distribution at a value.
	 * @param x the value, in the interval [0,1].
	 * @param alpha the alpha parameter.
	 * @param beta the beta parameter.
	 * @return the probability density.
	 */
    @ExpressionMemberPresent
	public static double Pdf(
	        double x,
	        double alpha, 
	        double beta) {
        if (x < 0 || x > 1)
        {
            throw new IllegalArgumentException("Beta pdf only accepts values in the interval [0,1].  Value given = " + x + ".");
        }
        return Math.exp(Beta.LogPdf(x, alpha, beta));
	}

	
}
