/*
 * Converts natural-log values to base 2 by multiplying by 1/ln 2, so ln 4 gives 2.
 */
package com.selreto.statistics;

final class Base2Logs {
    
    private static final double inverseLnTwo = 1d / Math.log(2d);

    public static double toBase2(double ln) {
        return ln * inverseLnTwo;
    }
    
}
