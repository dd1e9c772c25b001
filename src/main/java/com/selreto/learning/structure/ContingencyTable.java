/*
 * Three-way table of weighted counts: X states by Y states within each configuration of the
 * conditioning variables, with the per-configuration margins.
 */
package com.selreto.learning.structure;

interface ContingencyTable {

    int getXStates();

    int getYStates();

    int getConfigurations();

    double getCount(int xIndex, int yIndex, int configIndex);

    double getXCount(int xIndex, int configIndex);

    double getYCount(int yIndex, int configIndex);

    double getConfigTotal(int configIndex);
}
