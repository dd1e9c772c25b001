/*
 * G-test (likelihood-ratio chi-square test) of the conditional independence of two discrete
 * variables X and Y given a set of discrete conditioning variables Z. Within each configuration z
 * of Z (stratum) the expected count of cell (x, y) under independence is
 * E = n(x, z) n(y, z) / n(z), and G = 2 sum O ln(O / E) over all strata and cells with O > 0. Under
 * independence G is asymptotically chi-square distributed, with (r_z - 1)(c_z - 1) degrees of
 * freedom per stratum, where r_z and c_z count the X and Y states seen in stratum z (states with a
 * zero margin have no fitted cells, so they carry no degrees of freedom). The p-value is the
 * chi-square upper tail, and the conditional mutual information in nats is G / (2N).
 *
 * An instance only carries a value between calls: Combinations.optimize keeps the ridge it had to
 * add in ridge.
 */
package com.selreto.learning.structure;

final class IndependenceTest {

    /**
     * The ridge added to the covariance by Combinations.optimize (0 when none was needed).
     */
    public double ridge;

    /**
     * Tests X against Y given Z on the weighted counts of the table.
     *
     * @param statement the statement tested, returned with the result.
     * @param table the counts.
     * @param mutualInformation whether the result also carries the conditional mutual information
     *                          (otherwise it is null).
     * @return the result, whose p-value is null when the table holds no weight.
     */
    static IndependenceResult test(IndependenceStatement statement, ContingencyTable table, boolean mutualInformation) {
        int xStates = table.getXStates();
        int yStates = table.getYStates();
        double g = 0.0;
        double total = 0.0;
        long degreesOfFreedom = 0;

        for (int z = 0; z < table.getConfigurations(); z++) {
            double nz = table.getConfigTotal(z);
            if (!(nz > 0.0)) {
                continue;
            }
            total += nz;

            int rows = 0;
            for (int x = 0; x < xStates; x++) {
                if (table.getXCount(x, z) > 0.0) {
                    rows++;
                }
            }
            int columns = 0;
            for (int y = 0; y < yStates; y++) {
                if (table.getYCount(y, z) > 0.0) {
                    columns++;
                }
            }
            degreesOfFreedom += (long) (rows - 1) * (columns - 1);

            for (int x = 0; x < xStates; x++) {
                double nx = table.getXCount(x, z);
                for (int y = 0; y < yStates; y++) {
                    double observed = table.getCount(x, y, z);
                    if (observed > 0.0) {
                        double expected = nx * table.getYCount(y, z) / nz;
                        g += observed * Math.log(observed / expected);
                    }
                }
            }
        }

        if (!(total > 0.0)) {
            return new IndependenceResult(statement, null, null);
        }

        // rounding can leave a tiny negative sum when X and Y are independent in the sample
        g = Math.max(0.0, 2.0 * g);

        double pValue = degreesOfFreedom > 0 ? chiSquareSurvival(g, degreesOfFreedom) : 1.0;

        return new IndependenceResult(statement, pValue, mutualInformation ? g / (2.0 * total) : null);
    }

    /**
     * P(chi-square with df degrees of freedom >= g), the upper regularized gamma Q(df/2, g/2).
     */
    static double chiSquareSurvival(double g, double df) {
        return ErrorFunction.regularizedGammaQ(df / 2.0, g / 2.0);
    }
}
