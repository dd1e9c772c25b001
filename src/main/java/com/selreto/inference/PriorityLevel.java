/*
 * Integer level constants; 1, 2 and 4 are public and final, while THIRD is private.
 */
package com.selreto.inference;

final class PriorityLevel
{
    public static final int FIRST = 1, SECOND = 2;
    private static int THIRD = 3;
    public static final int FOURTH = 4;
}
