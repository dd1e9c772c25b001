/*
 * Four integer step constants valued one through four.
 */
package com.selreto;

final class StepCodes
{
    public final static int first = 1;
    public final static int second = 2;
    private static int third = 3;
    public final static int fourth = 4;
}
