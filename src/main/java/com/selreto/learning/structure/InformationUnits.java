/*
 * Converts nats to bits by multiplying by 1/ln 2, so ln 2 nats becomes 1 bit.
 */
package com.selreto.learning.structure;

final class InformationUnits
{
    private static final double inverseLn2;

    public static double toBits(double nats)
    {
        return nats * inverseLn2;
    }

    static
    {
        inverseLn2 = 1 / Math.log(2);
    }

}
