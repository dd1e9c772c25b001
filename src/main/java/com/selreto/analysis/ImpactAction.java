/*
 * Callback that receives each impact item as calculateStreamed produces it.
 */
package com.selreto.analysis;

public interface ImpactAction {
    void execute(ImpactOutputItem output);
}
