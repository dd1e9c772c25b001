/*
 * Callback that receives discretization progress updates.
 */
package com.selreto.data.discovery;

public interface DiscretizeProgress {
   void update(DiscretizeProgressInfo info);
}
