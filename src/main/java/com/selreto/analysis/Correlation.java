/*
 * Converts the covariance matrix of one parent configuration of a CLGaussian into a correlation
 * matrix. The index overload builds the covariance matrix C and a diagonal matrix S of reciprocal
 * standard deviations, then returns S times C times S through the private multiply. The State and
 * StateContext overloads turn parent states into that configuration index through the
 * distribution's table and delegate.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.State;
import com.selreto.StateContext;

/**
 * Class with methods to compute correlation matrices.
 * Correlation matrices help summarise dependencies between continuous variables.
 */
public final class Correlation {
    private Correlation() {
    }

    /**
     * Computes a correlation matrix from a covariance matrix for a particular parent configuration.
     * @param gaussian The CLGaussian distribution.
     * @param index 0 based index of the parent table configuration.
     * @return A square 2d array of doubles representing a correlation matrix.
     * The size will match the number of continuous head variables and the diagonal of the matrix will be 1.0.
     * The correlation matrix order will be the same as <code>gaussian.getSortedContinuousHead()</code>.
     */
    public static double[][] fromCovariance(CLGaussian gaussian, int index) {

        // σij = ρijσiσj
        // where σ is standard deviation, correlation = ρij
        // standard deviation is square root of diagonal

        // C = diag(C)1/2 Ω diag(C)1/2
        // C is covariance matrix, Ω is correlation matrix

        // inv(diag(C)1/2)*C*inv(diag(C)1/2) = Ω

        double[][] scaleMatrix;
        double[][] C;

        int size;

        // Matrix position i corresponds to entry i of the sorted continuous head.
        scaleMatrix = new double[size = gaussian.getSortedContinuousHead().size()][];
        C = new double[size][];

        for (int i1 = 0; i1 < size; i1++) {
            scaleMatrix[i1] = new double[size];
            C[i1] = new double[size];
            for (int i2 = 0; i2 < size; i2++) {
                C[i1][i2] = gaussian.getCovariance(index, i1, i2);
            }
            double v = C[i1][i1];
            // Only diagonal entries are set and Java zero-fills the rest, so scaleMatrix is
            // diagonal. A zero variance gives an infinite scale and non-finite entries in the
            // result.
            scaleMatrix[i1][i1] = 1.0 / Math.sqrt(v);
        }

        double[][] A = multiply(scaleMatrix, C);
        // Entry (i, j) becomes C[i][j] / (sd_i * sd_j). For variances 4 and 9 with covariance 3,
        // the off-diagonal entry is 3 * 0.5 * (1/3) = 0.5 and the first diagonal entry is 4 * 0.25
        // = 1.
        return multiply(A, scaleMatrix);
    }

    /**
     * Plain triple-loop matrix product. Both arguments need at least one row, because the column
     * counts are read from row 0.
     */
    private static double[][] multiply(double[][] a, double[][] b) {
        int aRows = a.length;
        int aColumns = a[0].length;
        int bRows = b.length;
        int bColumns = b[0].length;

        // Mismatched inner dimensions throw before any work is done.
        if (aColumns != bRows) {
            throw new IllegalStateException();
        }

        double[][] product = new double[aRows][];

        for (int i = 0; i < aRows; ++i) {
            product[i] = new double[bColumns];
            // each row of A
            for (int j = 0; j < bColumns; ++j) {
                // each column of B
                double value = 0.0;
                for (int k = 0; k < aColumns; ++k)
                    value += a[i][k] * b[k][j];
                product[i][j] = value;
            }
        }

        return product;
    }

    /**
     * Computes a correlation matrix from a covariance matrix for a particular parent configuration.
     * @param gaussian The CLGaussian distribution.
     * @param states The parent states that describe a particular configuration.
     * @return A square 2d array of doubles representing a correlation matrix.
     * The size will match the number of continuous head variables and the diagonal of the matrix will be 1.0.
     * The correlation matrix order will be the same as <code>gaussian.getSortedContinuousHead()</code>.
     */
    public static double[][] fromCovariance(CLGaussian gaussian, State... states) {

        // Resolves the states to the table's sorted configuration index.
        return fromCovariance(gaussian, gaussian.getTable().getSortedIndex(states));
    }

    /**
     * Computes a correlation matrix from a covariance matrix for a particular parent configuration.
     * @param gaussian The CLGaussian distribution.
     * @param stateContexts The parent state contexts that describe a particular configuration.
     * @return A square 2d array of doubles representing a correlation matrix.
     * The size will match the number of continuous head variables and the diagonal of the matrix will be 1.0.
     * The correlation matrix order will be the same as <code>gaussian.getSortedContinuousHead()</code>.
     */
    public static double[][] fromCovariance(CLGaussian gaussian, StateContext... stateContexts) {

        return fromCovariance(gaussian, gaussian.getTable().getSortedIndex(stateContexts));
    }
}
