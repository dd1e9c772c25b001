package com.selreto.analysis;

/**
 * An action that is called when enumerating combinations.
 */
public interface CombinationAction {
    /**
     * Called when enumerating combinations.
     * @param indexCombination A combination of discrete state indexes.
     */
    void execute(Integer[] indexCombination);
}
