/*
 * Wraps another evidence reader and rewrites each record so that evidence held by source variables
 * lands on their mapped target variables. Each read pulls a record into a private evidence buffer.
 * It then walks the configured variable list and looks up each variable's target in the map. It
 * copies hard, soft and per-time-slice evidence across and keeps the record weight. Targets in the
 * fixed set take hard values as states found by value rather than as raw values.
 */
package com.selreto.learning.structure;

import com.selreto.Variable;
import com.selreto.data.EvidenceReader;
import com.selreto.data.ReadOptions;
import com.selreto.inference.Evidence;
import com.selreto.inference.EvidenceType;
import com.selreto.inference.EvidenceTypes;
import com.selreto.inference.InterventionType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class MappingEvidenceReader implements EvidenceReader {

    /**
     * Source reader; its records go into the private buffer first, not straight into the caller's
     * evidence.
     */
    private EvidenceReader reader;
    /**
     * Maps each listed source variable to the variable that receives its evidence in the output.
     */
    private Map<Variable, Variable> variableMap;
    /**
     * Only these source variables are copied; evidence on any other variable in the buffer is
     * dropped.
     */
    private List<Variable> variables;
    /**
     * Scratch evidence owned by this reader and filled again on each read.
     */
    private Evidence evidence;
    /**
     * Target variables whose hard evidence is set as a state; may be null, which each check treats
     * as an empty set. Soft evidence on these targets is rejected.
     */
    private HashSet<Variable> fixedVariables;

    public MappingEvidenceReader(EvidenceReader reader, Evidence evidence, List<Variable> variables, Map<Variable, Variable> variableMap, HashSet<Variable> fixedVariables) {
        this.reader = reader;
        this.variables = variables;
        this.evidence = evidence;
        this.variableMap = variableMap;
        this.fixedVariables = fixedVariables;
    }

    @Override
    public final boolean read(Evidence evidence, ReadOptions readOptions) {

        if (!readOptions.getCleared()) {
            evidence.clear();            
        }

        if (readOptions.getCleared()) {
            this.evidence.clear();
        }
        // Reading into the private buffer lets the source variables be translated before the
        // caller sees them; the wrapped reader's result is returned as is.
        boolean ok = this.reader.read(this.evidence,readOptions);

        if (ok) {
            Evidence from = this.evidence;
            List<Variable> vars = this.variables;
            Map<Variable,Variable> variableDictionary = this.variableMap;
            HashSet<Variable> fixedVars = this.fixedVariables;
            Evidence to = evidence;

            // The target is cleared before copying, so no value from an earlier record survives
            // for a variable the current record lacks.
            to.clear();

            // The record weight carries over unchanged, so weighted sums downstream see the source
            // record's weight.
            to.setWeight(from.getWeight());

            for (Variable v : vars) {

                Variable virtual = variableDictionary.get(v);

                EvidenceTypes et = from.getEvidenceTypes(v);

                // The evidence type decides what moves: NONE copies nothing, HARD one value, SOFT
                // a state vector and TEMPORAL each time slice in turn.
                switch (et.getEvidenceType()) {

                    case NONE:
                        break;                        
                    case HARD:
                        {

                            Double val = from.get(v);
                            // Fixed targets get the state whose value matches via
                            // findStateByValue; other targets get the raw value. A null time marks
                            // non-temporal evidence.
                            if (fixedVars != null && fixedVars.contains(virtual)) {

                                // TODO: copy or set value?
                                to.setState(virtual.findStateByValue(val), null, et.getInterventionType());
                            }
                            else {
                                to.set(virtual, val, null, et.getInterventionType());
                            }
                            break;
                        }
                    case SOFT:
                        {
                            if (fixedVars != null && fixedVars.contains(virtual)) {

                                throw new UnsupportedOperationException();
                            }
                            else {

                                // Soft evidence under a do-intervention cannot be copied and stops
                                // the read with an exception.
                                if (et.getInterventionType() == InterventionType.DO) {
                                    throw new IllegalStateException("Copy soft evidence with interventions not implemented.");
                                }

                                // The vector is sized by the source variable's state count and
                                // passed to the target unchanged, so the target must have as many
                                // states, in the same order.
                                double[] states = new double[v.getStates().size()];

                                from.getStates(v, states);
                                to.setStates(virtual, states);

                            }
                            break;                              
                        }
                    case TEMPORAL:
                        {                            
                            // Slices run from 0 to the maximum time inclusive; NONE slices are
                            // skipped, and so are hard slices whose value is null.
                            int maxTimeSlices = from.getMaxTime(v);
                            
                            for (int t = 0; t <= maxTimeSlices; t++) {

                                EvidenceTypes et2 = from.getEvidenceTypes(v, t);

                                if (et2.getEvidenceType() == EvidenceType.HARD) {

                                    Double val = from.get(v, t);
                                    if (val != null) {
                                        if (fixedVars != null && fixedVars.contains(virtual)) {
                                            // TODO: copy or set value?
                                            to.setState(virtual.findStateByValue(val), t, et2.getInterventionType());
                                        }
                                        else {
                                            to.set(virtual, val, t, et2.getInterventionType());
                                        }
                                    }
                                }
                                else if (et2.getEvidenceType() == EvidenceType.SOFT) {

                                    if (et2.getInterventionType() == InterventionType.DO) {
                                        throw new IllegalStateException("Copy temporal soft evidence with interventions not implemented.");
                                    }

                                    if (fixedVars != null && fixedVars.contains(virtual)) {
                                        throw new UnsupportedOperationException();
                                    }
                                    else {
                                        // Per-slice state vector, sized from the source variable
                                        // and stored under the same slice index on the target.
                                        double[] loglikelihoods = new double[v.getStates().size()];

                                        from.getStates(v, loglikelihoods, t);

                                        to.setStates(virtual, loglikelihoods, t);
                                    }
                                }
                                else if (et2.getEvidenceType() != EvidenceType.NONE) {
                                    // Any slice type other than HARD, SOFT or NONE is rejected.
                                    throw new IllegalStateException();
                                }
                            }

                            break;
                        }

                    // Evidence types outside the four handled cases abort the read.
                    default:
                        throw new UnsupportedOperationException();
                
                }

            }
        }

        return ok;
    }

    @Override
    public final void close() {
        // Closing goes through to the wrapped reader.
        this.reader.close();
    }
    
}
