package com.selreto.inference;

/**
 * Determines the algorithm used for solving decision networks.
 */
public enum DecisionAlgorithm
{
    /**
     * Use a single policy iteration, performing a full update.
     */
    SINGLE_POLICY_UPDATING_FULL,

    /**
     * Do not solve the network.
     */
    NONE,

    /**
     * Use the default algorithm.
     */
    DEFAULT,

    /**
     * Use a single policy iteration, performing a light update.
     */
    SINGLE_POLICY_UPDATING_LIGHT;
}
