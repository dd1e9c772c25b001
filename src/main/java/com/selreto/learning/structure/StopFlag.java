/*
 * Implements Stop with one boolean: setStop stores the value and getStop returns it.
 */
package com.selreto.learning.structure;

import com.selreto.Stop;

final class StopFlag implements Stop {
    private boolean stop;

    @Override
    public boolean getStop() {
        return this.stop;
    }

    @Override
    public void setStop(boolean value) {
        this.stop = value;
    }
}
