/*
 * Collects Invocation records while working over a TextWindow opened on a resource name. The list
 * of pending invocations is created only on the first add; clear restarts the window and drops the
 * list, and takeInvocations copies whatever has been gathered into a new array. Positioned
 * invocations have their start made relative to the window start before they are stored.
 */
package com.selreto;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

class ByteCodeWriter implements Closeable {

    protected ByteCodeWriter(String resourceName) {
        this.writer = new TextWindow(resourceName);
    }

    @Override
    public void close() {
        writer.close();
    }

    /**
     * Returns null, not an empty array, when nothing has been added since construction or the last
     * clear.
     */
    protected final Invocation[] takeInvocations() {
        if (pending != null) {
            Invocation[] invocations = new Invocation[pending.size()];
            pending.toArray(invocations);
            return invocations;
        }
        return null;
    }

    protected final void clear() {
        writer.start();
        pending = null;
    }

    protected final void addWithOffset(int position, int endPosition, DiagnosticCode code) {
        addInvocation(createInvocation(position, endPosition, code));
    }

    protected final void addCode(DiagnosticCode code) {
        addInvocation(createInvocation(code));
    }

    protected final void addCode(DiagnosticCode code, Object... values) {
        addInvocation(new Invocation(code, values));
    }

    /**
     * A null invocation is ignored and does not create the list.
     */
    protected final void addInvocation(Invocation invocation) {
        if (invocation != null) {
            if (pending == null) {
                pending = new ArrayList<Invocation>(8);
            }
            pending.add(invocation);
        }
    }

    /**
     * Only the start is adjusted; endPosition is passed through as given. With the window starting
     * at 100, position 130 becomes 30, while position 40 stays 40.
     */
    protected final Invocation createInvocation(int position, int endPosition, DiagnosticCode code) {
        int adjustedPosition = relativeIndex(position);
        return new Invocation(adjustedPosition, endPosition, code);
    }

    // positions at or after the window start are made relative to it
    private int relativeIndex(int position) {
        if (position >= writer.getStartPosition()) {
            return position - writer.getStartPosition();
        } else {
            return position;
        }
    }

    protected static Invocation createInvocation(DiagnosticCode code) {
        return new Invocation(code);
    }


    final TextWindow writer;

    private List<Invocation> pending;
}
