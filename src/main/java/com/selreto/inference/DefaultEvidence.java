/*
 * Keeps the evidence of one Network: a hard value, soft state likelihoods or a time series per
 * variable, plus an overall weight. Each variable owns a slot in variableEvidence addressed by its
 * index, and slots that hold evidence are linked into setIndices, which gives size() and the order
 * that getVariables and copyFrom walk. The many Node, State and Integer overloads funnel into a
 * few core routines (set with an intervention, setStates, copyStates, clear and clearIndex), which
 * validate with checkVariable, checkTime and checkValue before touching a slot. Package-level
 * adjust methods renumber slots and stored state indices when the network's variables or a
 * variable's states change. XML load and save delegate to EvidenceScope.
 */
package com.selreto.inference;

import com.selreto.CollectionAction;
import com.selreto.Network;
import com.selreto.NetworkVariableCollection;
import com.selreto.Node;
import com.selreto.NodeVariableCollection;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableKind;
import com.selreto.VariableValueType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;

/**
 * Default implementation of {@link Evidence}.
 */
public final class DefaultEvidence implements Evidence  {

    /**
     * Holds one list node per variable that currently has any evidence, and each node's value is
     * that variable's index. The code treats a node whose list is non-null as linked here. Its
     * count is what size() reports, and getVariables and copyFrom walk it.
     */
    private final CircularLinkedList<Integer> setIndices = new CircularLinkedList<Integer>();
    /**
     * One slot per network variable, addressed by Variable.getIndex(). After growth on insert it
     * may be longer than variableCount, so only the first variableCount entries are live. Every
     * live slot is non-null because initialize and the insert path always fill them.
     */
    private VariableQueryState[] variableEvidence;
    private Network network;
    /** Held here, as the network holds its monitors only weakly. */
    private EvidenceMonitor networkMonitor;
    /**
     * Nesting counter for beginUpdate and endUpdate pairs; the atomic type keeps concurrent
     * increments and decrements from overwriting each other.
     */
    private AtomicInteger updateDepth = new AtomicInteger();
    /**
     * Number of live slots in variableEvidence. It is taken from the network in initialize and
     * refreshed at the start of adjustForVariableChange, before the slot array is shifted.
     */
    private int variableCount;

    /**
     * Starts at 1.0 and is reset to 1.0 by clearAll; the plain and logarithmic getters and setters
     * all go through this one object.
     */
    private Weight weight = new Weight(1.0);

    /**
     * Initializes a new instance.
     *
     * @param network the owning network.
     */
    public DefaultEvidence(Network network) {
        // All constructors reach initialize, which builds one empty slot per network variable
        // before any copying indexes into the array.
        initialize(network);
    }

    /**
     * Initializes a new instance from the supplied {@link Evidence}.
     *
     * @param evidence the {@link Evidence} used for initialization.
     */
    public DefaultEvidence(Evidence evidence) {
        this(evidence.getNetwork());
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        // copy clears this instance first, then takes the slot-by-slot path for a DefaultEvidence
        // source or the per-variable getter path for any other implementation.
        copy(evidence);
    }

    /**
     * Initializes a new instance from the supplied {@link DefaultEvidence}.
     *
     * @param evidence the {@link DefaultEvidence} used for initialization.
     */
    public DefaultEvidence(DefaultEvidence evidence) {
        if (evidence == null) {
            throw new NullPointerException("evidence");
        }
        // Slots are laid out from the source's own network, so indices read from the source's
        // setIndices address matching slots here. The new instance is empty, so copyFrom can link
        // nodes without clearing first.
        initialize(evidence.network);
        copyFrom(evidence);
    }

    //
    // Properties
    //

    @Override
    public final int size() {
        // Counts variables with any evidence, not time points: a temporal variable with ten
        // observed times still adds one.
        return setIndices.count;
    }

    @Override
    public final Network getNetwork() {
        return network;
    }

    /**
     * Gets the weight of the evidence.
     */
    @Override
    public final double getWeight() {
        return weight.getWeight();
    }

    /**
     * Sets the weight of the evidence.
     */
    @Override
    public final void setWeight(double value) {
        // An unchanged value returns before the Weight object is touched.
        if (weight.getWeight() == value) {
            return;
        }
        weight.setWeight(value);
    }

    /**
     * Gets the logarithm of the weight of the evidence.
     */
    @Override
    public final double getLogWeight() {
        return weight.getLogWeight();
    }

    /**
     * Sets the logarithm of the weight of the evidence.
     */
    @Override
    public final void setLogWeight(double value) {
        // An unchanged logarithm returns before the Weight object is touched.
        if (weight.getLogWeight() == value) {
            return;
        }
        weight.setLogWeight(value);
    }

    //
    // Public methods
    //

    /**
     * Begins a block of updating operations, ended by a call to {@link DefaultEvidence#endUpdate()}.
     */
    @Override
    public final void beginUpdate() {
        // Each call raises the depth by one and endUpdate lowers it by one, so calls must be
        // paired; load shows the pattern, with endUpdate in a finally block.
        updateDepth.incrementAndGet();
    }

    /**
     * Clears evidence for a temporal variable at a point in time.
     *
     * @param variable the variable to clear the evidence.
     * @param time the point in time.
     */
    @Override
    public final void clear(Variable variable, Integer time) {
        // This is a read-style check (isSet false): the variable must be non-null and belong to
        // this network, and function variables are allowed.
        checkVariable(variable,false,null);

        // A null time resets the whole slot through clearIndex, including every time point of a
        // temporal series, because no time check runs on this path. Both clear(Variable) and
        // clear(Node) arrive on this branch.
        if (time == null) {
            clearIndex(variable.getIndex(),false);
            return;
        }

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];

        // Only a linked slot can hold evidence, so for an unlinked one there is nothing to remove
        // and the call does nothing.
        if (vqs.indexedValues.list != null) {

            // remove from time series anyway
            vqs.variableInfo.removeEvidence(time);

            // The variable stays linked while any other time point still holds evidence. Once the
            // last one goes, for example removing time 3 from a series holding only time 3, it is
            // unlinked and reported as NONE.
            if (vqs.variableInfo.getCount() == 0) {
                this.setIndices.remove(vqs.indexedValues);
                vqs.evidenceType = EvidenceType.NONE;
            }
        }

    }

    /**
     * Clears evidence for a temporal variable belonging to a node at a point in time.
     * <p>
     * The node must only have a single variable.
     *
     * @param node the node whose variable to clear the evidence.
     * @param time the point in time.
     */
    @Override
    public final void clear(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        // Like every single-variable node overload here, this only forwards to the variable form
        // after checking that the node has exactly one variable.
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with one variable.");
        }
        clear(node.getVariables().get(0), time);
    }

    /**
     * Clears evidence for a non-temporal variable.
     *
     * @param variable the variable to clear the evidence.
     */
    @Override
    public final void clear(Variable variable) {
       // Passes a null time, so the slot is reset through clearIndex.
       clear(variable,null);
    }

    /**
     * Clear evidence for the non-temporal variables belonging to a node.
     *
     * @param node the node whose variables to clear the evidence.
     */
    @Override
    public final void clear(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        NodeVariableCollection variables = node.getVariables();
        // Clears each variable of the node in turn; a temporal variable loses all its time points,
        // because the null-time path resets the whole slot.
        for (int i = 0, size = variables.size(); i < size; i++) {
            clear(variables.get(i));
        }
    }

    /** Clear all evidence from the {@link DefaultEvidence} object. */
    @Override
    public final void clear() {
        // Also resets the weight to 1.0, even when no variable holds evidence (see clearAll).
        clearAll(true);
    }

    /**
     * Replaces the contents with those from the specified {@link Evidence}.
     *
     * @param evidence the {@link Evidence} to be copied.
     */
    @Override
    public final void copy(Evidence evidence) {

        if (evidence == null) {
            throw new NullPointerException("evidence");
        }

        // Clearing first makes variables that are absent from the source end with no evidence; the
        // weight is reset here and then overwritten from the source.
        clearAll(false);

        // A DefaultEvidence source is copied slot by slot through copyFrom; any other
        // implementation is read through its public getters, one variable at a time.
        DefaultEvidence defaultImpl = evidence instanceof DefaultEvidence ? (DefaultEvidence)evidence : null;
        if (defaultImpl != null) {
            copyFrom(defaultImpl);
        } else { // from other
            this.weight.setLogWeight(evidence.getLogWeight());
            // The buffer is sized by evidence.size(), which meets the rule in getVariables that
            // the buffer hold at least that many entries.
            Variable[] copy = new Variable[evidence.size()];
            evidence.getVariables(copy);
            for (int i = 0; i < copy.length; i++) {
                // Each variable is re-applied through the public setters, so the usual validation
                // and conversions run; for example, soft evidence of all ones arrives as no
                // evidence.
                copyVariable(evidence, copy[i], false);
            }
        }


    }

    /**
     * Copies the evidence for a non-temporal variable from another instance of {@link Evidence}.
     *
     * @param evidence the source.
     * @param variable the variable to copy.
     */
    @Override
    public final void copy(Evidence evidence, Variable variable) {
        // Copies whatever type the source reports: a hard value, soft likelihoods, or the full
        // time series of a temporal variable.
        copyVariable(evidence, variable, true);
    }

    /**
     * Copies the evidence for a temporal variable at a point in time from another instance of {@link Evidence}.
     *
     * @param evidence the source.
     * @param variable the variable to copy.
     * @param time     the point in time.
     */
    @Override
    public final void copy(Evidence evidence, Variable variable, Integer time) {
        // A null time means the whole variable, including every time point of a temporal one, goes
        // through copyVariable.
        if (time == null) {
            copyVariable(evidence, variable, true);
        } else {
            // The source is asked for the type at that one time, which this code expects to be
            // HARD or SOFT rather than TEMPORAL.
            EvidenceType evidenceType = evidence.getEvidenceType(variable, time);

            if (evidenceType == EvidenceType.HARD) {
                set(variable, evidence.get(variable, time), time);
            } else if (evidenceType == EvidenceType.SOFT) {
                // The buffer holds one likelihood per state, because getStates fills one entry for
                // each state.
                double[] arr = new double[variable.getStates().size()];
                evidence.getStates(variable, arr, time);
                setStates(variable,arr,time);
            } else if (evidenceType == EvidenceType.TEMPORAL) {
                // should never happen
                throw new IllegalStateException("Evidence type is temporal but a time was specified");
            } else {
                // Any other type, including NONE at that time, raises an exception instead of
                // clearing the target.
                throw new UnsupportedOperationException("Evidence type not recognized.");
            }
        }
    }

    /**
     * Ends a block of updating operations started by {@link DefaultEvidence#beginUpdate()}.
     */
    @Override
    public final void endUpdate() {
        // Must follow a matching beginUpdate so that the depth returns to its earlier value.
        updateDepth.decrementAndGet();
    }

    /**
     * Returns a {@link Double} object representing the state (discrete) or value (continuous) for a non-temporal variable.
     *
     * @param variable the variable for which to retrieve the state or value.
     * @return {@link Double} object representing the state (discrete) or value (continuous) for the variable.
     */
    @Override
    public final Double get(Variable variable) {
        // The cast makes the choice of the Variable, Integer overload explicit for a null time.
        return get(variable,(Integer)null);
    }

    /**
     * Returns a {@link Double} object representing the state (discrete) or value (continuous) for a temporal variable at a point in time.
     *
     * @param variable the variable for which to retrieve the state or value.
     * @param time    the point in time.
     * @return {@link Double} object representing the state or value for the variable at the given point in time.
     */
    @Override
    public final Double get(Variable variable, Integer time) {

        // checkTime requires a time exactly when the node is temporal, so the branch taken below
        // always matches the variable's kind.
        checkVariable(variable, false, null);
        checkTime(variable, time);

        final VariableQueryState instantiatedValueForVar = this.variableEvidence[variable.getIndex()];

        // Non-temporal: the stored number is returned only for HARD evidence, and soft evidence
        // yields null rather than a likely state.
        if (time == null) {
            EvidenceType evidenceType = getEvidenceType(variable);
            if (evidenceType != EvidenceType.HARD) {
                return null;
            }
            return instantiatedValueForVar.numericValue;
        } else {
            // Temporal: the value comes from the series' hard evidence at that time.
            return instantiatedValueForVar.variableInfo.getHardEvidence(time);
        }
    }

    /**
     * Returns a {@link Double} representing the state (discrete) or value (continuous) for a temporal variable belonging to a
     * node at a point in time.
     * <p/>The node must only have a single variable.
     *
     * @param node the node.
     * @param time the point in time.
     * @return the state or value.
     */
    @Override
    public final Double get(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with one variable");
        }

        return get(node.getVariables().get(0), time);
    }

    /**
     * Gets a sequence of time indexed variable states or numeric values for a temporal variable.
     * <p/>In the case of a discrete variable, a sequence of states can be retrieved. In the case of a continuous variable, a sequence of values can be retrieved.
     *
     * @param variable the variable for which to retrieve the sequence.
     * @param destination a supplied buffer into which values or states will be copied.
     * @param destinationStart the start offset in the buffer at which values or states will be copied.
     * @param startTime the time at which to start retrieving variable states or values.
     * @param count the maximum number of variable states or values to retrieve.
     */
    @Override
    public final void get(Variable variable, Double[] destination, int destinationStart, int startTime, int count) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }

        // Only temporal variables keep a time series in their slot's variableInfo, so other nodes
        // are rejected.
        if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
            throw new IllegalArgumentException("Method can only be called for temporal nodes/variables.");
        }

        TemporalEvidence seq = this.variableEvidence[variable.getIndex()].variableInfo;
        // Copies up to count entries, starting at startTime, into destination from
        // destinationStart; the series decides what a time without hard evidence produces.
        seq.getHardEvidenceRange(destination, destinationStart, startTime, count);
    }

    /**
     * Gets a sequence of time indexed variable states or numeric values for a temporal variable belonging to a node.
     * <p/>In the case of a discrete variable, a sequence of states can be retrieved. In the case of a continuous variable, a sequence of values can be retrieved.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node.
     * @param destination a supplied buffer into which states or values will be copied.
     * @param destinationStart the offset within the buffer.
     * @param startTime the point in time at which to start retrieving.
     * @param count the number of states or values to retrieve.
     */
    @Override
    public final void get(Node node, Double[] destination, int destinationStart, int startTime, int count) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        get(node.getVariables().get(0), destination, destinationStart, startTime, count);
    }

    /**
     * Gets a {@link Double} representing the state (discrete) or value (continuous) for a non-temporal variable belonging to a
     * node.
     * <p/>The node must only have a single variable.
     *
     * @param node the node.
     * @return the state or value.
     */
    @Override
    public final Double get(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        return get(node.getVariables().get(0));
    }

    /**
     * Gets the evidence type for a non-temporal variable.
     *
     * @param variable the variable.
     * @return an {@link EvidenceType} enumeration representing hard, soft or no evidence on the variable.
     */
    @Override
    public final EvidenceType getEvidenceType(Variable variable) {

        if (variable == null) {
            throw new NullPointerException("variable");
        }

        // Returns the slot's overall type. For a temporal variable this is TEMPORAL while any time
        // point holds evidence and NONE otherwise; other variables report HARD, SOFT or NONE.
        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];
        return vqs.evidenceType;
    }

    /**
     * Gets the evidence type for a non-temporal variable belonging to a node.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node.
     * @return an {@link EvidenceType} enumeration representing hard, soft or no evidence on the variable.
     */
    @Override
    public final EvidenceType getEvidenceType(Node node) {

        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with a single variable.  See overloads.");
        }

        return getEvidenceType(node.getVariables().get(0));

    }

    /**
     * Gets the evidence type for a temporal variable belonging to a node at a point in time.
     * <p/>The node must only have a single variable.
     *
     * @param node the node.
     * @param time the point in time.
     * @return an {@link EvidenceType} enumeration representing hard, soft or no evidence on the variable at the point in time.
     */
    @Override
    public final EvidenceType getEvidenceType(Node node, Integer time) {

        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with a single variable.  See overloads.");
        }

        return getEvidenceType(node.getVariables().get(0), time);
    }

    /**
     * Gets the evidence type for a temporal variable at a point in time.
     *
     * @param variable the variable.
     * @param time the point in time.
     * @return an {@link EvidenceType} enumeration representing hard, soft or no evidence on the variable at the point in time.
     */
    @Override
    public final EvidenceType getEvidenceType(Variable variable, Integer time) {
        
        checkVariable(variable, false, null);

        // A null time falls back to the slot's overall type, so a temporal variable asked without
        // a time gets TEMPORAL or NONE instead of failing the time check.
        if (time == null) {
            return getEvidenceType(variable);
        }

        checkTime(variable, time);

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];
        // Per-time types, HARD or SOFT, are kept by the series itself.
        return vqs.variableInfo.getEvidenceType(time);
    }

    /**
     * Gets an {@link EvidenceTypes} object that describes all evidence types for a non-temporal variable.
     * <p/>All non-temporal variables will have type {@link InterventionType#NONE} or {@link InterventionType#DO} - {@link InterventionType#NOT_APPLICABLE} will never be returned.
     *
     * @param variable the variable.
     * @return an {@link EvidenceTypes} object that describes the {@link EvidenceType} and {@link InterventionType}.
     */
    @Override
    public final EvidenceTypes getEvidenceTypes(Variable variable) {

        if (variable == null) {
            throw new NullPointerException("variable");
        }

        // evidenceType is the slot's overall type. Temporal variables report NOT_APPLICABLE
        // whatever the slot holds, because their interventions are stored per time in the series
        // by setHardEvidence.
        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];
        EvidenceTypes result = new EvidenceTypes();
        result.setEvidenceType(vqs.evidenceType);
        if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
            result.setInterventionType(InterventionType.NOT_APPLICABLE);
        } else {
            result.setInterventionType(vqs.interventionType);
        }
        return result;
    }

    /**
     * Gets an {@link EvidenceTypes} object that describes all evidence types for a non-temporal variable.
     * <p/>All non-temporal variables will have type {@link InterventionType#NONE} or {@link InterventionType#DO} - {@link InterventionType#NOT_APPLICABLE} will never be returned.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node.
     * @return an {@link EvidenceTypes} object that describes the {@link EvidenceType} and {@link InterventionType}.
     */
    @Override
    public final EvidenceTypes getEvidenceTypes(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with a single variable.  See overloads.");
        }

        return getEvidenceTypes(node.getVariables().get(0));
    }

    /**
     * Gets an {@link EvidenceTypes} object that describes all evidence types for a temporal variable belonging to node at a point in time.
     * <p/>All non-temporal variables will have type {@link InterventionType#NONE} or {@link InterventionType#DO} - {@link InterventionType#NOT_APPLICABLE} will never be returned.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node.
     * @param time the point in time.
     * @return an {@link EvidenceTypes} object that describes the {@link EvidenceType} and {@link InterventionType}.
     */
    @Override
    public final EvidenceTypes getEvidenceTypes(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with a single variable.  See overloads.");
        }

        return getEvidenceTypes(node.getVariables().get(0), time);
    }

    /**
     * Gets an {@link EvidenceTypes} object that describes all evidence types for a temporal variable at a point in time.
     * <p/>All non-temporal variables will have type {@link InterventionType#NONE} or {@link InterventionType#DO} - {@link InterventionType#NOT_APPLICABLE} will never be returned.
     *
     * @param variable the variable.
     * @param time the point in time.
     * @return an {@link EvidenceTypes} object that describes the {@link EvidenceType} and {@link InterventionType}.
     */
    @Override
    public final EvidenceTypes getEvidenceTypes(Variable variable, Integer time) {

        checkVariable(variable, false, null);

        // A null time falls back to the non-temporal form, which gives a temporal variable its
        // overall type with NOT_APPLICABLE.
        if (time == null) {
            return getEvidenceTypes(variable);
        }

        checkTime(variable, time);

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];
        TemporalEvidence seq = vqs.variableInfo;
        // The series builds both the per-time evidence type and the intervention recorded for that
        // time.
        return seq.getEvidenceTypes(time);
    }

    /**
     * Gets the time of the last evidence for a temporal variable.
     *
     * @param variable the variable.
     * @return the time of last evidence or <code>null</code> if no evidence exists, or if the variable is not temporal.
     */
    @Override
    public final Integer getMaxTime(Variable variable) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }

        // A variable detached from any node is an argument error here, while a non-temporal
        // variable simply has no max time.
        if (variable.getNode() == null) {
            throw new IllegalArgumentException("variable does not belong to a node.");
        }

        if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
            return null;
        }

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];
        // The series tracks the last time at which it holds evidence.
        return vqs.variableInfo.getLastIndex();
    }

    /**
     * Gets the time of the last evidence for all temporal variables in the network.
     *
     * @return the time of last evidence or <code>null</code> if no evidence exists.
     */
    @Override
    public final Integer getMaxTime() {
        // Stays null until some temporal variable reports a time, so a network without temporal
        // evidence returns null. For example, series ending at times 3 and 7 give 7.
        Integer maxLength = null;

        NetworkVariableCollection variables = this.network.getVariables();
        for (int i = 0; i < variables.size(); i++) {
            Variable v = variables.get(i);
            Integer last = getMaxTime(v);
            if (last != null) {
                if (maxLength == null) {
                    maxLength = last;
                } else {
                    maxLength = Math.max(maxLength, last);
                }
            }
        }
        return maxLength;
    }

    /**
     * Gets the index of the evidence/state for a discrete, non-temporal variable.
     *
     * @param variable the variable.
     * @return the index of the state or <code>null</code>.
     */
    @Override
    public final Integer getState(Variable variable) {
        return getState(variable, null);
    }

    /**
     * Gets the index of the evidence/state for a discrete, temporal variable at a point in time.
     *
     * @param variable the variable.
     * @param time the point in time.
     * @return the index of the state or <code>null</code>.
     */
    @Override
    public final Integer getState(Variable variable, Integer time) {

        checkVariable(variable, false, null);
        checkTime(variable, time);

        // Continuous variables have no state index, so they are rejected before the slot is read.
        if (variable.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("variable is not discrete.");
        }

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];

        if (time != null) { // temporal

            Double value = vqs.variableInfo.getHardEvidence(time);
            if (value != null) {
                // The stored double is truncated to an int, so 2.0 gives state 2; checkValue
                // admits only values in the range from 0 up to the state count.
                return (int)value.doubleValue();
            }

            return null;
        } else {
            // Soft evidence has no single state, so null is returned rather than the most likely
            // one.
            if (vqs.evidenceType != EvidenceType.HARD) {
                return null;
            }
            return (int)vqs.numericValue.doubleValue();
        }
    }

    /**
     * Gets the index of the evidence/state for a discrete, non-temporal variable belonging to node.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node.
     * @return the index of the state or <code>null</code>.
     */
    @Override
    public final Integer getState(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        return getState(node.getVariables().get(0));
    }

    /**
     * Gets the index of the evidence/state for a discrete, temporal variable at a point in time belonging to node.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node.
     * @param time the point in time.
     * @return the index of the state or <code>null</code>.
     */
    @Override
    public final Integer getState(Node node, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        return getState(node.getVariables().get(0), time);
    }

    /**
     * Gets the state probabilities implied by the evidence for a discrete, non-temporal variable.
     *
     * @param variable the variable.
     * @param buffer the supplied buffer to fill with state probabilities.
     */
    @Override
    public final void getStates(Variable variable, double[] buffer) {
        copyStates(variable, buffer, null);
    }

    /**
     * Gets the state probabilities implied by the evidence for a discrete, non-temporal variable belonging to a node.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node.
     * @param buffer the supplied buffer to fill with state probabilities.
     */
    @Override
    public final void getStates(Node node, double[] buffer) {

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }
        // Forwards to the variable overload, which validates the variable, the buffer and the
        // time.
        getStates(node.getVariables().get(0), buffer);
    }

    @Override
    public final void getStates(Table table) {
        // The table must be over exactly one variable, and that variable's own time, null or not,
        // selects which evidence is read. The temporary array has table.size() entries and is
        // copied into the table whole.
        if (table.getSortedVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable table");
        }
        double[] temp = new double[table.size()];
        copyStates(table.getSortedVariables().get(0).getVariable(), temp, table.getSortedVariables().get(0).getTime());
        table.copyFrom(temp);
    }

    /**
     * Gets the state probabilities implied by the evidence for a discrete, temporal variable at a point in time and belonging to a node.
     *
     * @param node the node.
     * @param buffer the supplied buffer to fill with state probabilities.
     * @param time the point in time.
     */
    @Override
    public final void getStates(Node node, double[] buffer, Integer time) {

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        copyStates(node.getVariables().get(0), buffer, time);
    }

    /**
     * Gets the state probabilities implied by the evidence for a discrete, temporal variable at a point in time.
     *
     * @param variable the variable.
     * @param buffer the supplied buffer to fill with state probabilities.
     * @param time the point in time.
     */
    @Override
    public final void getStates(Variable variable, double[] buffer, Integer time) {
        copyStates(variable, buffer, time);
    }

    /**
     * Shared by every getStates overload. For temporal variables the series fills the buffer;
     * otherwise it gets the stored soft weights, a one-hot vector for hard evidence, or all ones
     * when there is none. The buffer needs at least one entry per state, since writes go to every
     * index below the state count.
     */
    private void copyStates(Variable variable, double[] buffer, Integer time) {

        checkVariable(variable, false, null);
        checkTime(variable, time);

        if (buffer == null) {
            throw new NullPointerException("buffer");
        }

        if (variable.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("variable is not discrete");
        }

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];

        if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {

            vqs.variableInfo.fillEvidence(buffer, time);

        } else {

            EvidenceType evidenceType = vqs.evidenceType;

            if (evidenceType == EvidenceType.SOFT) {

                // Only state-count entries are copied, so a weights array left longer by setStates
                // contributes just its prefix.
                System.arraycopy(vqs.weights, 0, buffer, 0, variable.getStates().size());

            } else if (evidenceType == EvidenceType.HARD) {

                // For example, 3 states with hard state 1 fill the buffer with [0, 1, 0].
                int observed = (int)vqs.numericValue.doubleValue();
                for (int i = 0, size = variable.getStates().size(); i < size; i++) {
                    buffer[i] = i == observed ? 1d : 0d;
                }

            } else {

                // no evidence: every state equally likely
                for (int i = 0, size = variable.getStates().size(); i < size; i++) {
                    // For example, 3 states give [1, 1, 1], the same vector that setStates treats
                    // as no evidence at all.
                    buffer[i] = 1.0;
                }
            }
        }

    }

    /**
     * Gets all variables for which evidence has been set.
     *
     * @param buffer a supplied array of variables to fill.
     */
    @Override
    public final void getVariables(Variable[] buffer) {

        // Entries past the count are left untouched; a buffer exactly size() long is enough.
        if (buffer.length < setIndices.count) {
            throw new IllegalArgumentException("buffer must have length of at least count.");
        }

        // Walks from head, following getPrevious until it reaches null, and writes each linked
        // variable once; copyFrom walks the list the same way.
        CircularLinkedListNode node = setIndices.head;
        int counter = 0;
        while (node != null) {
            // Node values are variable indices, resolved against the network's current variable
            // list.
            int index = (Integer)node.value;
            buffer[counter++] = network.getVariables().get(index);
            node = node.getPrevious();
        }
    }

    /**
     * Loads evidence from an XML format expected to be compatible with {@link DefaultEvidence#save(OutputStream)} from an {@link InputStream}.
     *
     * @param input the stream containing the XML.
     */
    @Override
    public final void load(InputStream input) throws XMLStreamException {

        try {

            // Because endUpdate sits in the finally block, the update depth stays balanced even
            // when EvidenceScope throws while reading.
            this.beginUpdate();

            EvidenceScope.readEvidenceXml(this, input);

        } finally {

            this.endUpdate();

        }
     }

    /**
     * Loads evidence from an XML document.
     *
     * @param fileName the full path of the XML file containing the evidence.
     */
    @Override
    public final void load(String fileName) throws IOException, XMLStreamException {
        // The stream starts as null so the finally block can tell whether opening succeeded; a
        // missing file throws before anything is loaded.
        InputStream inputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(fileName));
            load(inputStream);
        } finally {
            if (inputStream != null) {
                // Closing in finally releases the file even when parsing throws; a failure while
                // closing propagates as an IOException.
                inputStream.close();
            }
        }
    }

    /**
     * Saves the evidence as XML to an {@link OutputStream}.
     *
     * @param output the stream to which to write the XML.
     */
    @Override
    public final void save(OutputStream output) throws XMLStreamException {
        if (output == null) {
            throw new NullPointerException("output");
        }
        EvidenceScope.writeEvidenceXml(this,output);
    }

    /**
     * Saves the evidence to an XML document.
     *
     * @param fileName the full path of the XML file to which to save the evidence.
     */
    @Override
    public final void save(String fileName) throws IOException, XMLStreamException {
        OutputStream outputStream = null;
        try {
            // Buffered so that XML writing does not reach the file in small pieces; closing in
            // finally flushes the buffer and releases the file.
            outputStream = new BufferedOutputStream(new FileOutputStream(fileName));
            save(outputStream);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Saves the evidence to a {@link String}.
     *
     * @param charSetName encoding name.
     * @return the evidence as an XML document.
     */
    @Override
    public final String saveToString(String charSetName) throws XMLStreamException {
        // The XML is first written to memory in full, then decoded with the named character set by
        // EvidenceScope.readStream.
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        save(byteOutputStream);
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(byteOutputStream.toByteArray());
        return EvidenceScope.readStream(byteInputStream, charSetName);
    }

    /**
     * Saves the evidence to an {@link String} using UTF-8 character set.
     *
     * @return the evidence as an XML document.
     */
    @Override
    public final String saveToString() throws XMLStreamException {
        // Same default character set as loadFromString(String).
        return saveToString("UTF-8"); // NOI18N
    }


    /**
     * Loads evidence from a string containing XML.
     *
     * @param value the XML string containing the evidence.
     * @param charSetName encoding name.
     */
    @Override
    public final void loadFromString(String value, String charSetName) throws UnsupportedEncodingException, XMLStreamException {
        // getBytes throws UnsupportedEncodingException for an unknown charset name before any
        // loading happens, and a null value throws NullPointerException.
        InputStream inputStream = new ByteArrayInputStream(value.getBytes(charSetName));
        load(inputStream);
    }

    /**
     * Loads evidence from a string containing XML.
     *
     * @param value the XML string containing the evidence.
     */
    @Override
    public final void loadFromString(String value) throws UnsupportedEncodingException, XMLStreamException {
        // Same default character set as saveToString().
        loadFromString(value, "UTF-8"); // NOI18N
    }

    /**
     * Sets a sequence of time indexed variable states or numeric values for a temporal variable.
     *
     * @param variable the variable on which to set evidence.
     * @param source the states or values to be set on the variable.
     * @param sourceStart the offset in the supplied buffer at which to start.
     * @param startTime the time index at which to start setting evidence.
     * @param count the number of samples to use.
     */
    @Override
    public final void set(Variable variable, Double[] source, int sourceStart, int startTime, int count) {
        if (variable == null) {
            throw new NullPointerException("variable");
        }

        if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
            throw new IllegalArgumentException("Method can only be called for temporal nodes/variables.");
        }

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];

        // Writes count entries from source, starting at sourceStart, into consecutive times
        // beginning at startTime.
        vqs.variableInfo.setHardEvidenceRange(source, sourceStart, startTime,count);

        // The overall type follows the series: TEMPORAL while it holds any evidence, NONE once it
        // is empty. The slot is then linked or unlinked to match, so size() counts it only while
        // the series is non-empty.
        vqs.evidenceType = vqs.variableInfo.getCount() > 0 ? EvidenceType.TEMPORAL : EvidenceType.NONE;

        updateIndex(variable.getIndex(),vqs.variableInfo.getCount() > 0);
    }

    /**
     * Sets a sequence of time indexed variable states or numeric values for a temporal variable belonging to node.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node on which to set evidence.
     * @param source the states or values to be set on the variable.
     * @param sourceStart the offset in the supplied buffer at which to start.
     * @param startTime the time index at which to start setting evidence.
     * @param count the number of samples to use.
     */
    @Override
    public final void set(Node node, Double[] source, int sourceStart, int startTime, int count) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        set(node.getVariables().get(0), source, sourceStart, startTime, count);
    }

    /**
     * Sets evidence for a non-temporal variable. Value for a discrete variable represents the state. For example 1 indicates the state with index one.
     *
     * @param variable the variable to which to set evidence.
     * @param value the state or value to set as evidence on the variable.
     */
    @Override
    public final void set(Variable variable, Double value) {
        set(variable,value,(Integer)null);
    }

    /**
     * Sets evidence for a temporal variable belonging to a node. Value for a discrete variable represents the state. For example 1 indicates the state with index one.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node to which to set evidence.
     * @param value the state or value to set as evidence on the variable.
     * @param time the time at which to set evidence.
     */
    @Override
    public final void set(Node node, Double value, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("Method only supports nodes with a single variable.");
        }

        set(node.getVariables().get(0), value, time);
    }

    /**
     * Sets evidence for a temporal variable at a point in time. Value for a discrete variable represents the state. For example 1 indicates the state with index one.
     *
     * @param variable the variable to which to set evidence.
     * @param value the state or value to set as evidence on the variable.
     * @param time the time at which to set evidence.
     */
    @Override
    public final void set(Variable variable, Double value, Integer time) {
        set(variable,value,time, InterventionType.NONE);
    }

    /**
     * Sets evidence for a temporal variable at a point in time. Value for a discrete variable represents the state. For example 1 indicates the state with index one.
     *
     * @param variable the variable to which to set evidence.
     * @param value the state or value to set as evidence on the variable.
     * @param time the time at which to set evidence.
     * @param interventionType  the intervention type.
     */
    @Override
    public final void set(Variable variable, Double value, Integer time, InterventionType interventionType) {

        // Write check: function variables are refused, and a DO intervention is allowed only on
        // probability variables. checkValue then rejects NaN and discrete values outside the state
        // range.
        checkVariable(variable,true,interventionType);
        checkTime(variable,time);
        checkValue(variable,value);

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];

        if (time == null) {

            CircularLinkedListNode indexValue = vqs.indexedValues;

            // A null value on a non-temporal variable clears the slot, and interventionType is
            // ignored.
            if (value == null) {
                clear(variable);
            } else {

                // An unlinked slot holds no evidence, so it is linked now; an already linked slot
                // may currently hold soft evidence.
                if (indexValue.list == null) { // we're inserting
                    if (time == null) {
                        vqs.numericValue = value;
                        this.setIndices.addLast(indexValue);
                    } else {
                        throw new UnsupportedOperationException();
                    }
                } else { // we're updating - already exists
                    if (time == null) {
                        vqs.numericValue = value;
                        // Dropping the weights turns existing soft evidence into hard evidence, so
                        // copyStates and getEvidenceType see only the new value.
                        vqs.weights = null;
                    } else {
                        throw new UnsupportedOperationException();
                    }
                }
                // Both insert and update end here: the type becomes HARD, and the given
                // intervention replaces any earlier one.
                vqs.evidenceType = EvidenceType.HARD;
                vqs.interventionType = interventionType;
            }
        } else {

            // Temporal: the series stores the value, null included, with its intervention at that
            // time. The overall type and the link are then recomputed from the series' count.
            vqs.variableInfo.setHardEvidence(value, time, interventionType);

            vqs.evidenceType = vqs.variableInfo.getCount() > 0 ? EvidenceType.TEMPORAL : EvidenceType.NONE;

            // Linking follows the recomputed type, as in the range setter: a populated series is
            // linked and an empty one unlinked.
            updateIndex(variable.getIndex(),vqs.evidenceType != EvidenceType.NONE);

        }
    }

    /**
     * Sets evidence for a non-temporal variable belonging to a node.
     * <p/>The node must only have a single variable.
     *
     * @param node the node to which to set evidence.
     * @param value the state or value.
     */
    @Override
    public final void set(Node node, Double value) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        set(node.getVariables().get(0), value);
    }

    /**
     * Sets hard evidence for a discrete, non-temporal variable from a state index.
     *
     * @param variable the variable to which to set evidence.
     * @param state    the state index.
     */
    @Override
    public final void setState(Variable variable, Integer state) {
        set(variable, state == null ? (Double)null : Double.valueOf(state.intValue()));
    }

    /**
     * Sets hard evidence for a discrete, temporal variable from a state index at a point in time.
     *
     * @param variable the variable to which to set evidence.
     * @param state the state index.
     * @param time the time at which to set evidence.
     */
    @Override
    public final void setState(Variable variable, Integer state, Integer time) {
        set(variable, state == null ? (Double)null : Double.valueOf(state.intValue()),time);
    }

    /**
     * Sets hard evidence for a discrete, non-temporal variable from a state.
     *
     * @param state the state from which to set evidence.
     */
    @Override
    public final void setState(State state) {
        if (state == null) {
            throw new NullPointerException("state");
        }

        if (state.getVariable() == null) {
            throw new IllegalArgumentException("state does not belong to a variable");
        }

        // The state's index becomes a Double through setState, so it passes the same range check
        // as a raw value.
        setState(state.getVariable(),state.getIndex());
    }

    /**
     * Sets hard evidence for a discrete, temporal variable from a state at a point in time.
     *
     * @param state    the state from which to set evidence.
     * @param time     the time at which to set evidence.
     * @param interventionType  the intervention type.
     */
    @Override
    public final void setState(State state, Integer time, InterventionType interventionType) {
        if (state == null) {
            throw new NullPointerException("state");
        }

        if (state.getVariable() == null) {
            throw new IllegalArgumentException("state does not belong to a variable");
        }

        set(state.getVariable(), Double.valueOf(state.getIndex()), time,interventionType);
    }

    /**
     * Sets hard evidence for a discrete, temporal variable from a state at a point in time.
     *
     * @param state    the state from which to set evidence.
     * @param time     the time at which to set evidence.
     */
    @Override
    public final void setState(State state, Integer time) {
        if (state == null) {
            throw new NullPointerException("state");
        }

        if (state.getVariable() == null) {
            throw new IllegalArgumentException("state does not belong to a variable");
        }

        setState(state.getVariable(),state.getIndex(),time);
    }

    /**
     * Sets hard evidence for a discrete, non-temporal variable from a state index that belongs to a node.
     * <p/>The node must only have a single variable.
     *
     * @param node the node.
     * @param state the state index.
     */
    @Override
    public final void setState(Node node, Integer state) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        setState(node.getVariables().get(0), state);
    }

    /**
     * Sets hard evidence for a discrete, temporal variable from a state index at a point in time that belongs to a node.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node to which to set evidence.
     * @param state the state index.
     * @param time the time at which to set evidence.
     */
    @Override
    public final void setState(Node node, Integer state, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        setState(node.getVariables().get(0),state, time);
    }

    /**
     * Sets soft evidence for a discrete, non-temporal variable.
     *
     * @param variable the variable to which to set evidence.
     * @param values an array of state likelihoods.
     */
    @Override
    public final void setStates(Variable variable, double[] values) {
        setStates(variable, values, null);
    }

    /**
     * Sets soft evidence for a discrete, non-temporal variable belonging to a node.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node to which to set soft evidence.
     * @param values the state likelihoods to set as evidence.
     */
    @Override
    public final void setStates(Node node, double[] values) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        setStates(node.getVariables().get(0), values);
    }

    /**
     * Sets soft evidence for a discrete, temporal variable belonging to a node at a point in time.
     * <p/>The node must also only have a single variable.
     *
     * @param node the node to which to set soft evidence.
     * @param values an array of state likelihoods.
     * @param time the time at which to set evidence.
     */
    @Override
    public final void setStates(Node node, double[] values, Integer time) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        if (node.getVariables().size() != 1) {
            throw new IllegalArgumentException("This method can only be called with a single variable node");
        }

        setStates(node.getVariables().get(0), values, time);
    }

    /**
     * Sets soft evidence for a discrete, temporal variable at a point in time.
     *
     * @param variable the variable to which to set soft evidence.
     * @param values an array of state likelihoods.
     * @param time     the time at which to set evidence.
     */
    @Override
    public final void setStates(Variable variable, double[] values, Integer time) {

        // Same write check as set; soft evidence carries no intervention, so none is checked.
        checkVariable(variable, true, null);
        checkTime(variable,time);

        if (variable.getValueType() != VariableValueType.DISCRETE) {
            throw new IllegalArgumentException("variable is not discrete.");
        }

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];

        // A null array clears the evidence at that time, or the whole slot when the time is null.
        if (values != null) {

            // Exactly one likelihood per state is required; for example, a 3-state variable needs
            // 3 values.
            if (values.length != variable.getStates().size()) {
                throw new IllegalArgumentException("values length must match variable state count.");
            }

            // One pass classifies the vector: all1 stays true only if every entry is 1, only1Index
            // records the first non-zero entry, and only1 becomes false at a second non-zero
            // entry.
            boolean all1 = true;
            boolean only1 = true;
            double v;
            Integer only1Index = null;

            for (int i = 0, length = values.length; i < length; i++) {

                v = values[i];

                // Negative values are rejected during the scan, before any stored state changes.
                if (v < 0) {
                    throw new IllegalArgumentException("Soft evidence cannot be negative.");
                }
                if (v != 1) {
                    all1 = false;
                }
                if (v != 0) {
                    if (only1Index != null) {
                        only1 = false;
                    } else {
                        only1Index = i;
                    }
                }
            }

            // With no non-zero entry every value is zero, which would rule out every state.
            if (only1Index == null) {
                throw new IllegalArgumentException("Soft evidence cannot contain all zeros.");
            }

            // all ones carry no information, so clear the evidence
            if (all1) {
                set(variable, (Double)null, time);
                // For example, [1, 1, 1] clears through a null set rather than storing uniform
                // weights, which matches the all-ones vector copyStates reports for no evidence.
                return;
            }
            // a single non-zero value of one is hard evidence
            if (only1 && values[only1Index] == 1.0) {
                // For example, [0, 1, 0] becomes hard evidence on state 1. [0, 0.5, 0] has a
                // single non-zero entry that is not 1.0, so it stays soft, as does [0.2, 0, 0.3].
                setState(variable, only1Index, time);
                return;
            }

            // From here on the vector is stored as soft evidence.
            CircularLinkedListNode indexValue = vqs.indexedValues;

            if (indexValue.list == null) { // we're inserting

                if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                    vqs.variableInfo.setSoftEvidence(values, time);
                } else {
                    // The values are copied into a new array, so later changes to the caller's
                    // array do not alter the stored evidence.
                    vqs.weights = new double[values.length];
                    System.arraycopy(values, 0, vqs.weights, 0, values.length);
                }

                // Linking happens once per slot; the update branch below leaves the existing link
                // alone.
                this.setIndices.addLast(indexValue);

            } else { // we're updating - already exists

                if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                    vqs.variableInfo.setSoftEvidence(values, time);
                } else {
                    // Clearing numericValue removes a former hard value, and get and getState also
                    // check the type before reading it.
                    vqs.numericValue = null;

                    // An existing buffer that is at least as long is reused; copyStates reads only
                    // state-count entries, so a longer leftover tail is ignored.
                    if (vqs.weights == null || vqs.weights.length < values.length) {
                        vqs.weights = new double[values.length];
                    }

                    System.arraycopy(values, 0, vqs.weights, 0, values.length);
                }
            }

            // Non-temporal slots become SOFT with no intervention. Temporal slots stay TEMPORAL
            // overall, while the per-time SOFT type is kept in the series.
            if (variable.getNode().getTemporalType() != TemporalType.TEMPORAL) {
                vqs.evidenceType = EvidenceType.SOFT;
                vqs.interventionType = InterventionType.NONE;
            } else {
                vqs.evidenceType = EvidenceType.TEMPORAL;
                vqs.interventionType = InterventionType.NOT_APPLICABLE;
            }
        } else {
            // A null array behaves exactly like clear(variable, time).
            this.clear(variable, time);
        }
    }

    //
    // Private methods
    //

    static void checkValue(Variable variable, Double value) {

        // A null value means clear, so there is nothing to range-check.
        if (value == null) {
            return;
        }

        // NaN fails every comparison, so it is rejected explicitly rather than slipping past the
        // range test below.
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException(String.format("Evidence cannot be set to NaN on variable [%s].", variable.getName()));
        }

        if (variable.getValueType() == VariableValueType.DISCRETE) {
            // Discrete values must be at least 0 and below the state count; with 3 states, both
            // 3.0 and -1.0 fail. Continuous values get only the NaN check, so infinities pass.
            if ( (value < 0 || value >= variable.getStates().size())) {
                throw new IllegalArgumentException(String.format("Evidence value [%f] is invalid for discrete variable [%s].", value, variable.getName()));
            }
        }
    }

    /**
     * Adjusts hard and soft evidence on a discrete variable after its states have changed.
     *
     * @param variable the variable whose states changed.
     * @param index the index of the state change.
     * @param collectionAction the state action giving rise to the call.
     * @param internalChange whether any adjustment is made.
     */
    final void adjustForStateCount(Variable variable, int index, CollectionAction collectionAction, boolean internalChange) {

        // When internalChange is false, nothing is adjusted.
        if (!internalChange) {
            return;
        }

        if (variable.getValueType() != VariableValueType.DISCRETE) { // should never happen
            throw new IllegalStateException("State count change on continuous variable not allowed");
        }

        // Uses the slot's overall type, so temporal variables go to the per-time loop below.
        EvidenceType et = getEvidenceType(variable);
        if (et == EvidenceType.NONE) {
            return;
        }

        // When the state list is cleared or replaced, all of this variable's evidence is dropped
        // instead of remapping indices.
        if (collectionAction == CollectionAction.CLEAR || collectionAction == CollectionAction.REPLACE) {
            clear(variable); // this clears both soft and hard states
            return;
        }

        // Only INSERT and REMOVE reach the helpers, which remap stored indices.
        if (et == EvidenceType.HARD) {

            adjustHardState(variable, index, collectionAction, null);

        } else if (et == EvidenceType.SOFT) {

            adjustSoftStates(variable, index, collectionAction, null);

        } else if (et == EvidenceType.TEMPORAL) {

            // Walks every time from 0 to the last one with evidence, and remaps each hard or soft
            // entry using its own time.
            Integer lim = getMaxTime(variable);
            if (lim != null) {
                for (int i = 0; i <= lim; i++) {

                    EvidenceType et2 = getEvidenceType(variable, i);

                    if (et2 == EvidenceType.HARD) {

                        adjustHardState(variable, index, collectionAction, i);

                    } else if (et2 == EvidenceType.SOFT) {

                        adjustSoftStates(variable, index, collectionAction, i);
                    }
                }
            }
        }
    }

    /**
     * Keeps variableEvidence aligned with the network's variable list after one variable is
     * inserted, removed or replaced at index, or after the list is cleared. Indices stored in
     * setIndices nodes are rewritten in place, so existing links survive the shift.
     */
    final void adjustForVariableChange(int index, Variable variable, CollectionAction collectionAction, boolean internalChange) {

        if (!internalChange) {
            return;
        }

        // variableCount already includes the change: for example 6 after inserting into 5
        // variables, or 4 after removing one of 5.
        this.variableCount = this.network.getVariables().size();

        switch (collectionAction) {

            case INSERT:

                if (this.variableEvidence.length < this.variableCount) {
                    // Grows to 4 slots from empty and otherwise doubles: 4 slots holding 5
                    // variables grow to 8.
                    int newCount = this.variableEvidence.length == 0 ? 4 : (this.variableEvidence.length << 1); // 4 or double
                    VariableQueryState[] expanded = new VariableQueryState[newCount];
                    System.arraycopy(this.variableEvidence, 0, expanded, 0, this.variableEvidence.length);
                    this.variableEvidence = expanded;
                }

                // insert

                for (int i = this.variableCount - 1; i > index; i--) {
                    // Shifts the slots above index up by one, working from the top down so that
                    // none is overwritten. Each node's value is rewritten so setIndices entries
                    // still point at their moved variable. For example, inserting at 1 among 5
                    // variables moves slots 4..1 to 5..2.
                    this.variableEvidence[i] = this.variableEvidence[i - 1];
                    this.variableEvidence[i].indexedValues.value = i;
                }

                // The new slot's node value must equal index; the check below throws if the
                // variable reports a different index.
                VariableQueryState vqs = new VariableQueryState(variable);

                this.variableEvidence[index] = vqs;

                if (vqs.indexedValues.value != index) {
                    throw new IllegalStateException("Index mismatch");
                }

                break;

            case REMOVE:

                // The removed variable's node is unlinked before its slot is overwritten, so
                // setIndices never keeps a node whose slot is gone.
                clearIndex(index,true);

                // For example, removing index 1 from 5 variables leaves variableCount at 4. Slots
                // 2..4 move down to 1..3 with their node values renumbered, and slot 4 is then
                // nulled.
                for (int i = index + 1; i <= this.variableCount; i++) {
                    this.variableEvidence[i - 1] = this.variableEvidence[i];
                    this.variableEvidence[i - 1].indexedValues.value = i - 1;
                }

                this.variableEvidence[this.variableCount] = null;

                break;

            case REPLACE:

                // Old evidence is cleared and the slot is rebuilt for the new variable at the same
                // index, so no renumbering is needed.
                clearIndex(index,true);

                vqs = new VariableQueryState(variable);

                this.variableEvidence[index] = vqs;

                break;

            case CLEAR:

                // Clearing the variable list removes all evidence and also resets the weight.
                this.clear();
                break;
        }
    }

    /**
     * A time must be given exactly when the node is temporal: get(v, 3) on a non-temporal v and
     * get(v, null) on a temporal v both throw. Callers run checkVariable first, which guarantees
     * the node is non-null.
     */
    private static void checkTime(Variable variable, Integer time) {
        Node n = variable.getNode();
        if (time != null) {
            if (n.getTemporalType() != TemporalType.TEMPORAL) {
                throw new IllegalArgumentException("Only temporal nodes/variables can have associated times.");
            }
        } else {
            if (n.getTemporalType() == TemporalType.TEMPORAL) {
                throw new IllegalArgumentException("Temporal nodes/variables must have associated times.");
            }
        }
    }

    /**
     * Remaps a stored hard state index after the variable's state list changed at index; only
     * INSERT and REMOVE change anything.
     */
    private void adjustHardState(Variable variable, int index, CollectionAction stateAction, Integer time) {

        if (variable.getValueType() == VariableValueType.CONTINUOUS) {
            return;
        }

        // getState reads the value stored before the change, so the comparisons below use the old
        // index.
        Integer currentIndex = getState(variable,time);
        if (currentIndex == null) {
            return;
        }
        InterventionType interventionType = getEvidenceTypes(variable, time).getInterventionType();

        switch (stateAction) {

            case INSERT:
                // For example, hard state 2 becomes 3 when a state is inserted at 1 or 2, and
                // stays 2 when one is inserted at 3.
                if (index <= currentIndex) {
                    set(variable, Double.valueOf(currentIndex + 1), time, interventionType);
                }
                break;

            case REMOVE:
                // For example, hard state 2 is cleared when state 2 is removed, becomes 1 when
                // state 0 or 1 is removed, and stays 2 when state 3 is removed.
                if (index == currentIndex) {

                    clear(variable, time);

                } else if (index < currentIndex) {

                    set(variable, Double.valueOf(currentIndex - 1), time, interventionType);
                }
                break;
        }
    }

    /**
     * Rebuilds soft likelihoods after a state was inserted or removed at index. The variable's
     * state list already reflects the change, so the stored vector has one entry fewer or one more
     * than getStates().size().
     */
    private void adjustSoftStates(Variable variable, int index, CollectionAction stateAction, Integer time) {

        if (variable.getValueType() == VariableValueType.CONTINUOUS) {
            return;
        }

        VariableQueryState vqs = this.variableEvidence[variable.getIndex()];

        if (stateAction == CollectionAction.INSERT) {

            // old set, with one state less

            double[] old = new double[variable.getStates().size() - 1];
            // Temporal soft values come from the series' per-time arrays, indexed directly by
            // time.
            if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                double[] arr = vqs.variableInfo.getSoftEvidence()[time];
                System.arraycopy(arr, 0, old, 0, variable.getStates().size() - 1);
            } else {
                System.arraycopy(vqs.weights, 0, old, 0, variable.getStates().size() - 1);
            }

            // For example, old weights [0.2, 0.5, 0.3] with a state inserted at 1 become [0.2, 0,
            // 0.5, 0.3]; the new state gets likelihood 0.
            double[] state = new double[old.length + 1];
            int j = 0;
            boolean nonZeroFound = false;

            for (int i = 0; i < state.length; i++) {

                if (i == index) {
                    continue;
                }

                double lk = old[j++];
                state[i] = lk;
                if (lk != 0.0) {
                    nonZeroFound = true;
                }
            }

            // If no old value was non-zero the evidence is cleared, since setStates would reject
            // an all-zero vector.
            if (!nonZeroFound) {
                clear(variable, time);
                return;
            }

            // Re-applied through setStates so its usual conversions apply; its length check
            // allocates a longer weights buffer when needed.
            setStates(variable, state, time);

        } else if (stateAction == CollectionAction.REMOVE) {

            // old set, with one state more

            double[] old = new double[variable.getStates().size() + 1];

            if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL) {
                double[] arr = vqs.variableInfo.getSoftEvidence()[time];
                System.arraycopy(arr, 0, old, 0, variable.getStates().size() + 1);
            } else {
                System.arraycopy(vqs.weights, 0, old, 0, variable.getStates().size() + 1);
            }

            // For example, old [0.2, 0.5, 0.3] with state 1 removed become [0.2, 0.3]. Old [0, 1,
            // 0.4] with state 2 removed become [0, 1], which setStates turns into hard evidence on
            // state 1.
            double[] state = new double[old.length - 1];
            int j = 0;
            boolean nonZeroFound = false;

            for (int i = 0, length = old.length; i < length; i++) {

                if (i == index) {
                    continue; // will not transfer the current state being removed
                }

                double lk = old[i];
                state[j++] = lk;
                if (lk != 0.0) {
                    nonZeroFound = true;
                }
            }

            // Removing the only non-zero entry, for example state 0 of [0.7, 0, 0], leaves all
            // zeros, so the evidence is cleared instead of being rejected by setStates.
            if (nonZeroFound) {
                setStates(variable, state, time);
            } else {
                clear(variable, time);
            }
        }
    }

    /**
     * Resets one slot to no evidence and no intervention, and unlinks it; a slot that is already
     * unlinked is left unchanged.
     */
    private void clearIndex(int index, boolean sendUpdated) {

        VariableQueryState vqs = this.variableEvidence[index];

        if (vqs.indexedValues.list != null) {

                this.setIndices.remove(vqs.indexedValues);

                vqs.numericValue = null;
                vqs.weights = null;

                if (vqs.variableInfo != null) {
                    // The series is emptied in place, so the slot keeps the same TemporalEvidence
                    // object.
                    vqs.variableInfo.clear();
                }

                vqs.evidenceType = EvidenceType.NONE;
                vqs.interventionType = InterventionType.NONE;
        }
    }

    /**
     * Links the slot's node when setIsPopulated is true and unlinks it otherwise. It does nothing
     * when the node is already in the wanted state, so repeated calls never add a node twice.
     */
    private void updateIndex(int index,boolean setIsPopulated) {

        VariableQueryState vqs = this.variableEvidence[index];

        if (setIsPopulated) {
            if (vqs.indexedValues.list == null) { // we're inserting - wasn't already there
                this.setIndices.addLast(vqs.indexedValues);
            }
        } else {
            if (vqs.indexedValues.list != null) {
                this.setIndices.remove(vqs.indexedValues);
            }
        }
    }

    private void clearAll(boolean sendUpdated) {

        // The weight is reset to 1.0 first, even when there is no evidence; the method then
        // returns early when nothing is linked.
        this.weight.setWeight(1.0);

        if (this.size() == 0) {
            return;
        }

        // The list is emptied in one step, and then every live slot is reset, not only those that
        // were linked.
        this.setIndices.clear();

        for (int i = 0; i < this.variableCount; i++) {

            VariableQueryState vqs = this.variableEvidence[i];

            vqs.numericValue = null;
            vqs.weights = null;

            if (vqs.variableInfo != null) {
                vqs.variableInfo.clear();
            }

            vqs.evidenceType = EvidenceType.NONE;
            vqs.interventionType = InterventionType.NONE;
        }

    }

    /**
     * Expects a source with the same slot layout and an empty destination. It walks the source's
     * linked nodes and copies each slot, so the destination ends with the same linked set.
     */
    private void copyFrom(DefaultEvidence defaultEvidence) {

        this.weight.setLogWeight(defaultEvidence.getLogWeight());

        CircularLinkedList<Integer> indexedValues = defaultEvidence.setIndices;
        CircularLinkedListNode node = indexedValues.head;

        while (node != null) {

            int index = (Integer)node.value;

            VariableQueryState destv = this.variableEvidence[index];
            VariableQueryState sourcev = defaultEvidence.variableEvidence[index];

            destv.evidenceType = sourcev.evidenceType;
            // numericValue is a boxed Double, which cannot change, so sharing the reference is
            // enough. The weights, by contrast, are copied into a new array so the two instances
            // never share likelihoods.
            destv.numericValue = sourcev.numericValue;
            destv.interventionType = sourcev.interventionType;

            if (sourcev.weights != null) {
                double[] weights =  new double[sourcev.weights.length];
                System.arraycopy(sourcev.weights,0,weights,0,sourcev.weights.length);
                destv.weights = weights;
            }

            destv.variableInfo = sourcev.variableInfo.copy();

            // The destination links its own node, so the two lists stay independent.
            this.setIndices.addLast(destv.indexedValues);

            node = node.getPrevious();
        }

    }

    /**
     * Re-applies one variable's evidence from any Evidence implementation through this class's
     * public setters, so validation and conversions run as they would for direct calls.
     */
    private void copyVariable(Evidence evidence, Variable variable, boolean sendUpdated) {

        // The overall type decides the path: HARD goes through set, and SOFT goes through
        // setStates with a buffer of one value per state.
        EvidenceType evidenceType = evidence.getEvidenceType(variable);

        if (evidenceType == EvidenceType.HARD) {
            set(variable, evidence.get(variable));
        } else if (evidenceType == EvidenceType.SOFT) {
            double[] arr = new double[variable.getStates().size()];
            evidence.getStates(variable, arr);
            setStates(variable, arr);
        } else if (evidenceType == EvidenceType.TEMPORAL) {

            Integer lim = evidence.getMaxTime(variable);
            // For example, a last time of 4 gives 5 entries for times 0..4, and no last time gives
            // an empty range.
            int count = lim == null ? 0 : (lim + 1);
            Double[] arr = new Double[count];

            evidence.get(variable, arr, 0, 0, arr.length);
            set(variable, arr, 0,0,arr.length);
            for (int t = 0; t < count; t++) {
                EvidenceTypes types = evidence.getEvidenceTypes(variable, t);
                if (types.getEvidenceType() == EvidenceType.SOFT) {
                    double[] states = new double[variable.getStates().size()];
                    evidence.getStates(variable, states, t);
                    setStates(variable, states, t);
                } else if (types.getEvidenceType() == EvidenceType.HARD && types.getInterventionType() == InterventionType.DO) {
                    set(variable, evidence.get(variable, t), t, InterventionType.DO);
                }
            }
        } else
        {
            // NONE also lands here, so callers pass only variables that hold evidence, as
            // copy(Evidence) does through getVariables.
            throw new UnsupportedOperationException("Evidence type not recognized.");
        }
    }


    /**
     * Builds one empty slot per current network variable, so variableEvidence.length equals
     * variableCount until adjustForVariableChange grows it.
     */
    private void initialize(Network network) {

        if (network == null) {
            throw new NullPointerException("network");
        }

        this.variableCount = network.getVariables().size();

        this.network = network;

        // The monitor is created with the network and this instance.
        this.networkMonitor = new EvidenceMonitor(network,this);

        this.variableEvidence = new VariableQueryState[this.variableCount];

        for (int i = 0; i < this.variableCount; i++) {
            this.variableEvidence[i] = new VariableQueryState(network.getVariables().get(i));
        }

    }

    /**
     * Validation shared by readers (isSet false) and writers (isSet true): readers may inspect
     * function variables, but writers may not set them.
     */
    private void checkVariable(Variable variable,boolean isSet,InterventionType interventionType) {

        if (variable == null) {
            throw new NullPointerException("variable");
        }

        // set check
        if (isSet && variable.getKind() == VariableKind.FUNCTION) {
            throw new IllegalArgumentException("Evidence cannot be set on a function node.");
        }

        Node n = variable.getNode();
        // Network membership is compared by reference, so a variable from another Network instance
        // is rejected even if that network looks identical, since its index would address the
        // wrong slot.
        if (n == null || n.getNetwork() != this.network) {
            throw new IllegalArgumentException("variable does not belong to the correct network.");
        }

        // A DO intervention is limited to probability variables; NONE and every other intervention
        // type pass this check.
        if (interventionType != null && isSet && interventionType == InterventionType.DO)
        {
            if (variable.getKind() != VariableKind.PROBABILITY) {
                throw new UnsupportedOperationException("Intervention (do-operator) not currently supported on decision or utility variables");
            }
        }
    }



}
