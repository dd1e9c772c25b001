/*
 * A settable stop flag, where getStop returns whatever setStop stored last.
 */
package com.selreto.learning.parameters;

import com.selreto.Stop;

final class StopFlag implements Stop
{

    private boolean stop;

    @Override
    public final boolean getStop()
    {
        return stop;
    }

    @Override
    public final void setStop(boolean value)
    {
        stop = value;
    }
}
