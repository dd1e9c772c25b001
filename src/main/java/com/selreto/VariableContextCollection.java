/*
 * Fixed-size list of variable contexts with two indexes into the same backing array: contexts
 * without a time are found by variable, and timed ones by time and then variable. Every lookup
 * goes through indexOf(variable, time), which also checks that only temporal variables carry a
 * time. The contains and containsAll forms build on it, and the context overloads also compare
 * head/tail unless told to ignore it. Copies can move every time by a fixed step, and set is
 * refused.
 */
package com.selreto;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VariableContextCollection extends AbstractList<VariableContext> {

    // index of each context that has no time, keyed by variable
    private Map<Variable, Integer> untimed;

    /**
     * Shared empties given to every copy of an empty collection; no method here adds to them.
     */
    private static Map<Variable, Integer> emptyUntimed = new HashMap<Variable, Integer>();

    // index of each context that has a time, keyed by time and then by variable
    private Map<Integer, Map<Variable, Integer>> timed;
    private static Map<Integer, Map<Variable, Integer>> emptyTimed = new HashMap<Integer, Map<Variable, Integer>>();

    /**
     * Both index maps store positions into this array.
     */
    private VariableContext[] contexts;
    private static VariableContext[] emptyContexts = new VariableContext[0];

    /**
     * Example: untimed A followed by B at time 3 prints "A, B(3)".
     */
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        int length = this.contexts.length;

        for (int i = 0; i < length; ++i) {
            if (i > 0) {
                builder.append(", ");
            }

            VariableContext this_context = this.contexts[i];

            builder.append(this_context.getVariable().getName());

            if (this_context.getTime() != null) {
                builder.append("(");
                builder.append(this_context.getTime().intValue());
                builder.append(")");
            }
        }
        return builder.toString();
    }

    /**
     * Moves every key of the timed index by stepDifference into a fresh map, so a shared map is
     * not altered; the contexts in the array keep their own times. With keys 0 and 1 and a step of
     * 2, lookups then succeed for times 2 and 3.
     */
    final void shiftTimes(int stepDifference) {
        if (this.timed == null) {
            return;
        }

        Map<Integer, Map<Variable, Integer>> newTimed = new HashMap<Integer, Map<Variable, Integer>>();

        for (Map.Entry<Integer, Map<Variable, Integer>> entry : this.timed.entrySet()) {
            newTimed.put(entry.getKey().intValue() + stepDifference, entry.getValue());
        }

        this.timed = newTimed;
    }

    /**
     * When timeAdjustment is null the contexts are duplicated as they are. Otherwise every timed
     * context and timed key moves by the adjustment, and untimed ones stay untimed. Example: a
     * context at time 3 copied with -1 is stored and indexed at time 2.
     */
    VariableContextCollection(VariableContextCollection collection, Integer timeAdjustment) {
        VariableContext[] inputContexts = collection.contexts;
        int size = inputContexts.length;

        if (size == 0) {
            this.untimed = emptyUntimed;
            this.timed = emptyTimed;
            this.contexts = emptyContexts;
        } else {
            this.contexts = new VariableContext[size];
            for (int i=0; i< size; i++) {
                VariableContext vc = inputContexts[i];
                if (timeAdjustment != null) {
                    Integer time = vc.getTime();
                    if (time != null) {
                        time = time.intValue() + timeAdjustment.intValue();
                    }
                    this.contexts[i] = new VariableContext(vc.getVariable(), time, vc.getHeadTail());
                } else {
                    this.contexts[i] = new VariableContext(vc);
                }
            }

            // Untimed positions do not depend on time, so this index is copied unchanged.
            this.untimed = new HashMap<Variable, Integer>(collection.untimed);

            // A source with no timed contexts has a null timed index, and the copy keeps it null.
            if (collection.timed != null) {
                this.timed = new HashMap<Integer, Map<Variable, Integer>>();

                for (Map.Entry<Integer, Map<Variable, Integer>> entry : collection.timed.entrySet()) {

                    int timestep = entry.getKey();
                    if (timeAdjustment != null) {
                        timestep +=  timeAdjustment;
                    }

                    this.timed.put(timestep, new HashMap<Variable, Integer>(entry.getValue()));
                }
            }
        }
    }

    /**
     * With copy false, the caller's array itself becomes the backing array. With copy true, a new
     * array is filled with duplicates while indexing.
     */
    VariableContextCollection(VariableContext[] contexts, boolean copy) {
        int size = contexts.length;
        this.contexts = copy ? new VariableContext[size] : contexts;

        this.buildIndex(contexts, size, copy);
    }

    /**
     * One pass fills both indexes and, when clone is set, the new array at matching positions. The
     * timed map is created only on the first timed context.
     */
    private void buildIndex(VariableContext[] inputContexts, int size, boolean clone) {
        this.untimed = new HashMap<Variable, Integer>(size);

        for (int i=0; i< size; i++) {
            VariableContext vc = inputContexts[i];
            Variable variable = vc.getVariable();

            Integer time = vc.getTime();

            if (clone) {
                this.contexts[i] = new VariableContext(vc);
            }

            // A variable that repeats without a time keeps only its last position: contexts A, A
            // index A at 1.
            if (time == null) {
                untimed.put(variable, i);
            } else {
                if (this.timed == null) {
                    this.timed = new HashMap<Integer, Map<Variable, Integer>>();
                }

                Map<Variable, Integer> valueMap;
                // Adds a map for each time the first time it is seen, so contexts X at 0, Y at 0
                // and Z at 2 give keys 0 and 2.
                if (timed.size() == 0 || (valueMap = timed.get(time.intValue())) == null) {
                    valueMap = new HashMap<Variable, Integer>();
                    timed.put(time.intValue(), valueMap);
                }

                valueMap.put(variable, i);
            }
        }
    }

    @Override
    public final int size() {
        return contexts.length;
    }

    /**
     * A null variable gives -1. Because the lookup is untimed, a variable whose node is temporal
     * throws IllegalArgumentException instead of returning -1.
     */
    public final int indexOf(Variable variable) {
        if (variable == null) {
            return -1;
        }

        return indexOf(variable, null);
    }

    /**
     * A present variable still yields -1 when the stored head/tail differs from the query's by ==,
     * unless ignoreHeadTail is set.
     */
    public final  int indexOf(VariableContext vc, boolean ignoreHeadTail) {
        int index = indexOf(vc.getVariable(), vc.getTime());
        if (index == -1) {
            return index;
        }

        if (ignoreHeadTail) {
            return index;
        }

        if (this.contexts[index].getHeadTail() == vc.getHeadTail())
            return index;

        return -1;
    }

    /**
     * With no time, the variable must not belong to a temporal node and is looked up in the
     * untimed index. With a time, it must belong to a temporal node and is looked up under that
     * time. A variable without a node passes either way. Breaking this pairing throws
     * IllegalArgumentException; a miss returns -1.
     */
    public final  int indexOf(Variable variable, Integer time) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }

        if (time == null) {
            TemporalType temporalType;
            if (variable.getNode() == null || (temporalType = variable.getNode().getTemporalType()) != TemporalType.TEMPORAL) {
                Integer index;
                if (untimed.size() > 0 && (index = untimed.get(variable)) != null) {
                    return index.intValue();
                }
                return  -1;
            }
            else {
                throw new IllegalArgumentException("Temporal nodes/variables must have a time specified.");
            }
        }
        else {
            TemporalType temporalType;
            if (variable.getNode() == null || (temporalType = variable.getNode().getTemporalType()) == TemporalType.TEMPORAL) {

                if (timed == null) {
                    return -1;
                }

                Map<Variable, Integer> valueMap;
                if (timed.size() == 0 || (valueMap = timed.get(time.intValue())) == null) {
                    return -1;
                }
                Integer index;
                if (valueMap.size() > 0 && (index = valueMap.get(variable)) != null) {
                    return index.intValue();
                }

                return -1;
            }
            else {
                throw new IllegalArgumentException("Only temporal nodes/variables can have times associated with them.");
            }
        }
    }

    /**
     * Can throw for a temporal variable, since the lookup is untimed.
     */
    public final  boolean contains(Variable variable) {
        if (variable == null) {
            return false;
        }
        if (indexOf(variable) != -1)
            return true;
        return false;
    }

    public final  boolean contains(VariableContext vc, boolean ignoreHeadTail) {
        int index = indexOf(vc.getVariable(), vc.getTime());
        if (index == -1) {
            return false;
        }

        if (ignoreHeadTail) {
            return true;
        }
        if (this.contexts[index].getHeadTail() == vc.getHeadTail())
            return true;
        return false;
    }



    /**
     * A null variable gives false, but a time paired with the wrong kind of node still throws.
     */
    public final boolean contains(Variable variable, Integer time) {
        if (variable == null) {
            return false;
        }

        if (indexOf(variable, time) != -1)
            return true;
        return false;
    }

    /**
     * Rejects at once when items outnumber this collection, so a list longer than the collection
     * that repeats a present variable still gives false. Otherwise every item must be found
     * untimed.
     */
    public final  boolean containsAll(List<Variable> items) {
        if (items == null) {
            throw new NullPointerException("items");
        }

        int length = items.size();

        if (this.size() < length) {
            return false;
        }

        for (int i=0; i < length; ++i) {
            if (this.indexOf(items.get(i)) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * times runs parallel to items. A null list looks up every item untimed, and a null entry does
     * so for that item alone. Example: A and B with times null and 4 need A untimed and B at time
     * 4.
     */
    public final  boolean containsAll(List<Variable> items, List<Integer> times) {
        if (items == null) {
            throw new NullPointerException("items");
        }

        int length = items.size();

        if (this.size() < length) {
            return false;
        }

        for (int i=0; i < length; ++i) {
            Integer time = null;

            if (times != null) {
                time = times.get(i);
            }

            if (this.indexOf(items.get(i), time) == -1) {
                return false;
            }
        }

        return true;
    }

    public final  boolean containsAll(List<VariableContext> items, boolean ignoreHeadTail) {
        if (items == null) {
            throw new NullPointerException("items");
        }

        int length = items.size();

        if (this.size() < length) {
            return false;
        }

        for (int i=0; i < length; ++i) {
            if (!this.contains(items.get(i), ignoreHeadTail)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks the other collection's array in order and stops at the first context not found here.
     */
    public final  boolean containsAll(VariableContextCollection collection, boolean ignoreHeadTail) {
        if (collection == null) {
            throw new NullPointerException("items");
        }

        VariableContext[] their_items = collection.contexts;

        if (their_items.length > this.contexts.length) {
            return false;
        }


        for (int i=0; i < their_items.length; ++i) {
            if (!this.contains(their_items[i], ignoreHeadTail)) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty items collection gives false.
     */
    public final  boolean containsAny(VariableContextCollection items, boolean ignoreHeadTail) {
        int count = items.contexts.length;

        for (int i = 0; i < count; ++i) {
            if (contains(items.contexts[i], ignoreHeadTail)) {
                return true;
            }
        }

        return false;
    }

    public final  boolean containsAny(List<Variable> items, List<Integer> times) {
        int length = items.size();

        for (int i = 0; i < length; i++) {
            Integer time = null;
            if (times != null) {
                time = times.get(i);
            }
            if (this.contains(items.get(i), time)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An index outside the array throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public final VariableContext get(int index) {
        return contexts[index];
    }

    /**
     * Always throws, keeping the array in step with the positions stored in the indexes;
     * AbstractList's inherited add and remove also throw.
     */
    @Override
    public final VariableContext set(int index, VariableContext value) {
        throw new UnsupportedOperationException();
    }

}
