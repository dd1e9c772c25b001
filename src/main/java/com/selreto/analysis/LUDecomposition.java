/*
 * Factors a matrix into lower and upper triangular parts with partial row pivoting, then uses the
 * factors to solve A X = B for several right-hand sides at once. The constructor copies the input
 * into lu, keeping L's multipliers below the diagonal (its unit diagonal is implied) and U on and
 * above it, and records the row order in pivot. solve permutes B by that order, then runs forward
 * and back substitution.
 */
package com.selreto.analysis;

final class LUDecomposition {
	public LUDecomposition(double[][] a) {

        /* Use a "left-looking", dot-product, Crout/Doolittle algorithm. */

        this.rowCount = a.length;
        this.columnCount = a[0].length;

        lu = new double[rowCount][];
        for (int i = 0; i < rowCount; i++) {
            lu[i] = new double[columnCount];
            for (int j = 0; j < columnCount; j++)
            lu[i][j] = a[i][j];
        }
        pivot = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
        	pivot[i] = i;
        }
        pivotSign = 1;
        double[] LUcolj = new double[rowCount];

        // Outer loop.

        for (int j = 0; j < columnCount; j++) {

            // Make a copy of the j-th column to localize references.

            for (int i = 0; i < rowCount; i++) {
               LUcolj[i] = lu[i][j];
            }

            // Apply previous transformations.

            for (int i = 0; i < rowCount; i++) {
                double[] LUrowi = lu[i];

                // Most of the time is spent in the following dot product.
                int kmax = Math.min(i,j);
                // With kmax = min(i, j), rows above the diagonal receive finished U entries, while
                // rows on or below it receive the value that becomes the pivot or, after division,
                // an L multiplier.
                double s = 0.0;
                for (int k = 0; k < kmax; k++) {
                    s += LUrowi[k]*LUcolj[k];
                }

                // Writing back into LUcolj as well lets later rows of this column use the already
                // updated entries.
                LUrowi[j] = LUcolj[i] -= s;
            }

            // Find pivot and exchange if necessary.

            int p = j;
            // Picks the row with the largest magnitude at or below the diagonal; for column values
            // [1, -3, 2] at j = 0, row 1 is swapped to the top.
            for (int i = j+1; i < rowCount; i++) {
                if (Math.abs(LUcolj[i]) > Math.abs(LUcolj[p])) {
                    p = i;
                }
            }
            if (p != j) {
                for (int k = 0; k < columnCount; k++) {
                    double t = lu[p][k]; lu[p][k] = lu[j][k]; lu[j][k] = t;
                }
                int ti = pivot[p]; pivot[p] = pivot[j]; pivot[j] = ti;
                pivotSign = -pivotSign;
            }

            // Compute multipliers.

            if (j < rowCount && lu[j][j] != 0.0) {
                for (int i = j+1; i < rowCount; i++) {
                    lu[i][j] /= lu[j][j];
                }
            }
        }	
	}

    private double[][] lu;

    private int[] pivot;
    private int pivotSign;
    private int rowCount;
    private int columnCount;
    

	/**
	 * Exact comparison against zero, so a tiny nonzero pivot still counts as nonsingular.
	 */
	private boolean isNonsingular() {
        for (int j=0; j < columnCount; j++) {
            if (lu[j][j] == 0)
                return false;
        }
        return true;
	}
	
    /**
     * Gathers b's rows in pivot order so they line up with the rows swapped in lu.
     */
    private static double[][] subMatrix(double[][] m,int[] rows,int colStart,int colEnd)
    {
        double[][] r = new double[rows.length][];

        for (int i = 0; i < rows.length; i++) {
            r[i] = new double[colEnd+1];
            for (int j = 0; j <= colEnd; j++) {
                r[i][j] = m[rows[i]][j];
            }
        }
                return r;
    }
    
    public final double[][] solve(double[][] b)
    {
        if (b.length != rowCount) {
            throw new IllegalArgumentException ("Matrix row dimensions must agree.");
        }
        if (!isNonsingular()) {
            throw new IllegalStateException("Matrix is singular.");
        }

        // Copy right hand side with pivoting
        int nx = b[0].length;
        double[][] x = subMatrix(b,pivot,0,nx-1);

        // Solve L*Y = B(piv,:)
        for (int k = 0; k < columnCount; k++) {
            // L has an implied unit diagonal, so forward substitution subtracts without dividing.
            for (int i = k+1; i < columnCount; i++) {
                for (int j = 0; j < nx; j++) {
                    x[i][j] -= x[k][j]*lu[i][k];
                }
            }
        }
        // Solve U*X = Y;
        for (int k = columnCount-1; k >= 0; k--) {
            // Back substitution divides by U's diagonal; for A = [[2,0],[0,4]] and B = [[2],[8]],
            // this yields X = [[1],[2]].
            for (int j = 0; j < nx; j++) {
                x[k][j] /= lu[k][k];
            }
            for (int i = 0; i < k; i++) {
                for (int j = 0; j < nx; j++) {
                    x[i][j] -= x[k][j]*lu[i][k];
                }
            }
        }
        return x;
    }
}
