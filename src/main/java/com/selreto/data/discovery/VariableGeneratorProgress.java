/*
 * Callback that receives each progress update the variable generator reports, when one is set in
 * its options.
 */
package com.selreto.data.discovery;

public interface VariableGeneratorProgress {
	public void update(VariableGeneratorProgressInfo info);
}
