package com.selreto.inference;

import com.selreto.Network;
import com.selreto.Node;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.Variable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;

/**
 * Holds evidence.
 */
public interface Evidence
{
    /**
     * Gets the size of evidence required for this object.
     * @return The size of evidence required for this object.
     */
    int size();

    /**
     * Gets the associated network.
     * @return The associated network.
     */
    Network getNetwork();

    /**
     * Gets the weight of this instance.
     * @return The weight of this instance.
     */
    double getWeight();

    /**
     * Sets the weight of this instance.
     * @param value The weight of this instance.
     */
    void setWeight(double value);

    /**
     * Gets the log weight of this instance.
     * @return The log weight of this instance.
     */
    double getLogWeight();

    /**
     * Sets the log weight of this instance.
     * @param value The log weight of this instance.
     */
    void setLogWeight(double value);

    /**
     * Begins an update of the evidence.
     */
    void beginUpdate();

    /**
     * Clears all evidence.
     */
    void clear();

    /**
     * Clears all evidence on a variable.
     * @param variable The variable to index by.
     */
    void clear(Variable variable);

    /**
     * Clears a variable instance from the evidence.
     * @param variable The variable to index by.
     * @param time The time to index by.
     */
    void clear(Variable variable, Integer time);

    /**
     * Clears a variable instance from the evidence.
     * @param node The node to index by.
     * @param time The time to index by.
     */
    void clear(Node node, Integer time);

    /**
     * Clears all evidence on a node.
     * @param node The node to index by.
     */
    void clear(Node node);

    /**
     * Copies evidence from another instance that is on the same network.
     * @param evidence The source evidence.
     */
    void copy(Evidence evidence);

    /**
     * Copies a variable from another instance that is on the same network.
     * @param evidence The source evidence.
     * @param variable The variable to index by.
     */
    void copy(Evidence evidence, Variable variable);

    /**
     * Copies a variable instance from another instance that is on the same network.
     * @param evidence The source evidence.
     * @param variable The variable to index by.
     * @param time The time to index by.
     */
    void copy(Evidence evidence, Variable variable, Integer time);

    /**
     * Finishes updating of the evidence.
     */
    void endUpdate();

    /**
     * Gets the variables (a one dimensional array) associated with this object.
     * @param value An array that receives the variables.
     */
    void getVariables(Variable[] value);

    /**
     * Loads this instance from a stream.
     * @param stream A stream containing XML.
     */
    void load(InputStream stream) throws XMLStreamException;

    /**
     * Loads this instance from a file.
     * @param file A file name.
     */
    void load(String file) throws IOException, XMLStreamException;

    /**
     * Saves the specified instance to a stream.
     * @param stream A stream.
     */
    void save(OutputStream stream) throws XMLStreamException;

    /**
     * Saves the specified instance to a file.
     * @param file A file path.
     */
    void save(String file) throws IOException, XMLStreamException;

    /**
     * Returns the specified instance as a string.
     * @param encoding The encoding for the string.
     * @return XML associated with the instance.
     */
    String saveToString(String encoding) throws XMLStreamException;

    /**
     * Returns the specified instance as a string.
     * @return XML associated with the instance.
     */
    String saveToString() throws XMLStreamException;

    /**
     * Loads this instance from a string.
     * @param xml An XML string.
     * @param encoding The encoding for the string.
     */
    void loadFromString(String xml, String encoding) throws UnsupportedEncodingException, XMLStreamException;

    /**
     * Loads this instance from a string.
     * @param xml An XML string.
     */
    void loadFromString(String xml) throws UnsupportedEncodingException, XMLStreamException;

    /**
     * Gets the maximum time for the engine. Offsets must lie within this.
     * @param temporalNode The temporal node to index by.
     * @return The maximum time. Returns null if this algorithm does not support timeseries.
     */
    Integer getMaxTime(Variable temporalNode);

    /**
     * Gets the maximum time for the engine. Offsets must lie within this.
     * @return The maximum time. Returns null if this algorithm does not support timeseries.
     */
    Integer getMaxTime();

    /**
     * Gets the evidence type associated with a variable.
     * @param variable The variable to index by.
     * @return The evidence type associated with a variable.
     */
    EvidenceType getEvidenceType(Variable variable);

    /**
     * Gets the evidence type associated with a node.
     * @param node The node to index by.
     * @return The evidence type associated with a node.
     */
    EvidenceType getEvidenceType(Node node);

    /**
     * Gets the evidence type associated with a node.
     * @param node The node to index by.
     * @return The evidence type associated with a node.
     */
    EvidenceTypes getEvidenceTypes(Variable node);

    /**
     * Gets the evidence type associated with a node.
     * @param node The node to index by.
     * @return The evidence type associated with a node.
     */
    EvidenceTypes getEvidenceTypes(Node node);

    /**
     * Gets the evidence types associated with a node at a time.
     * @param node The node to index by.
     * @param time The time to index by.
     * @return The evidence types associated with a node at a time.
     */
    EvidenceTypes getEvidenceTypes(Node node, Integer time);

    /**
     * Gets the evidence types associated with a variable at a time.
     * @param node The variable to index by.
     * @param time The time to index by.
     * @return The evidence types associated with a variable at a time.
     */
    EvidenceTypes getEvidenceTypes(Variable node, Integer time);

    /**
     * Gets the evidence type associated with a node at a time.
     * @param node The node to index by.
     * @param time The time to index by.
     * @return The evidence type associated with a node at a time.
     */
    EvidenceType getEvidenceType(Node node, Integer time);

    /**
     * Gets the evidence type associated with a variable at a time.
     * @param variable The variable to index by.
     * @param time The time to index by.
     * @return The evidence type associated with a variable at a time.
     */
    EvidenceType getEvidenceType(Variable variable, Integer time);

    /**
     * Gets the state of a variable.
     * @param variable The variable to index by.
     * @return The state, or null if evidence was not found.
     */
    Integer getState(Variable variable);

    /**
     * Gets the state of a variable.
     * @param variable The variable to index by.
     * @param time The time to index by.
     * @return The state, or null if evidence was not found.
     */
    Integer getState(Variable variable, Integer time);

    /**
     * Gets the hard evidence state for a specified node. If the node state is unknown it will return null.
     * @param node The node to index by.
     * @return The hard evidence state for a specified node. If the node state is unknown it will return null.
     */
    Integer getState(Node node);

    /**
     * Gets the hard evidence state for a specified node at a time. If the node state is unknown it will return null.
     * @param node The node to index by.
     * @param time The time to index by.
     * @return The hard evidence state for a specified node. If the node state is unknown it will return null.
     */
    Integer getState(Node node, Integer time);

    /**
     * Sets the hard evidence state for a specified node.
     * @param node The node to index by.
     * @param state The state to set.
     */
    void setState(Variable node, Integer state);

    /**
     * Sets the hard evidence state for a specified node at a time.
     * @param node The node to index by.
     * @param state The state to set.
     * @param time The time to index by.
     */
    void setState(Variable node, Integer state, Integer time);

    /**
     * Sets a hard evidence.
     * @param state The state to set.
     */
    void setState(State state);

    /**
     * Sets a hard, soft, or temporal evidence.
     * @param state An instance.
     * @param time The value for the time.
     * @param interventionType The type of intervention.
     */
    void setState(State state, Integer time, InterventionType interventionType);

    /**
     * Sets true soft evidence.
     * @param node The variable.
     * @param value The value between 0-1.
     * @param time The time. Can be null in the case of a time invariant node.
     * @param interventionType The type of intervention.
     */
    void set(Variable node, Double value, Integer time, InterventionType interventionType);

    /**
     * Sets the hard evidence state for a specified node.
     * @param node The node to index by.
     * @param state The state to set.
     */
    void setState(State node, Integer state);

    /**
     * Sets the hard evidence state for a specified node.
     * @param node The node to index by.
     * @param state The state to set.
     */
    void setState(Node node, Integer state);

    /**
     * Sets the hard evidence state for a specified node.
     * @param node The node to index by.
     * @param state The state to set.
     * @param time The specified time.
     */
    void setState(Node node, Integer state, Integer time);

    /**
     * Gets the soft evidence that this variable is in the true state. If the node state is unknown it will return null.
     * @param node The variable to index by.
     * @return The soft evidence that this variable is in the true state. If the node state is unknown it will return null.
     */
    Double get(Variable node);

    /**
     * Gets the soft evidence for a specified node instance. If the node state is unknown it will return null.
     * @param node The node to index by.
     * @param time The time to index by.
     * @return The soft evidence for a specified node instance. If the node state is unknown it will return null.
     */
    Double get(Variable node, Integer time);

    /**
     * Gets the soft evidence for a specified node instances. If the node state is unknown it will return null.
     * @param node The node to index by.
     * @param value An array indicating the values of the evidence. If the soft evidence is unknown returns null.
     * @param time The start time.
     * @param count The number of times required.
     * @param delta The change in time between times.
     */
    void get(Variable node, Double[] value, int time, int count, int delta);

    /**
     * Gets the soft evidence for a specified node instances. If the node state is unknown it will return null.
     * @param node The node to index by.
     * @param value An array indicating the values of the evidence. If the soft evidence is unknown returns null.
     * @param time The start time.
     * @param count The number of times required.
     * @param delta The change in time between times.
     */
    void get(Node node, Double[] value, int time, int count, int delta);

    /**
     * Gets the soft evidence that this variable is in the true state. If the node state is unknown it will return null.
     * @param node The node to index by.
     * @return The soft evidence that this variable is in the true state. If the node state is unknown it will return null.
     */
    Double get(Node node);

    /**
     * Gets the soft evidence that this node instance is in the true state. If the node state is unknown it will return null.
     * @param node The node to index by.
     * @param time The time. Can be null in the case of a time invariant node.
     * @return The soft evidence that this variable is in the true state. If the node state is unknown it will return null.
     */
    Double get(Node node, Integer time);

    /**
     * Sets the soft evidence for a specified node for all time instances.
     * @param node The node to index by.
     * @param value A single probability (in the interval [0,1]) of being in the True state (with the False state being 1 - probability). To reset remove evidence or set to null.
     */
    void set(Variable node, Double value);

    /**
     * Sets the soft evidence for a specified node instance.
     * @param node The node to index by.
     * @param value A single probability (in the interval [0,1]) of being in the True state (with the False state being 1 - probability). To reset remove evidence or set to null.
     * @param time The time. Can be null in the case of a time invariant node.
     */
    void set(Variable node, Double value, Integer time);

    /**
     * Sets the soft evidence for a specified node instance.
     * @param node The node to index by.
     * @param value A single probability (in the interval [0,1]) of being in the True state (with the False state being 1 - probability). To reset remove evidence or set to null.
     * @param time The time. Can be null in the case of a time invariant node.
     */
    void set(Node node, Double value, Integer time);

    /**
     * Sets the soft evidence for a specified node instances.
     * @param node The node to index by.
     * @param value An array indicating the probabilities of true selected or null to reset.
     */
    void set(Variable node, Double[] value, int time, int count, int delta);

    /**
     * Sets the soft evidence for a specified node instances.
     * @param node The node to index by.
     * @param value An array indicating the probabilities of true selected or null to reset.
     */
    void set(Node node, Double[] value, int time, int count, int delta);

    /**
     * Sets the soft evidence for a specified node for all time instances.
     * @param node The node to index by.
     * @param value A single probability (in the interval [0,1]) of being in the True state (with the False state being 1 - probability). The entire time series for this node are set. To reset evidence, for all time steps, call this method for each time step with a value of null.
     */
    void set(Node node, Double value);

    /**
     * Gets the state evidence for the given node.
     * @param node The node to index by.
     * @param states The values. Values should be set to 0 if the state is incompatible with evidence, otherwise they should be unchanged.
     */
    void getStates(Variable node, double[] states);

    /**
     * Gets the state evidence for the given node.
     * @param node The node to index by.
     * @param states The values. Values should be set to 0 if the state is incompatible with evidence, otherwise they should be unchanged.
     */
    void getStates(Node node, double[] states);

    /**
     * Gets the state evidence for the given node instance.
     * @param node The node to index by.
     * @param time The time. Can be null in the case of a time invariant node.
     * @param states The values. Values should be set to 0 if the state is incompatible with evidence, otherwise they should be unchanged.
     */
    void getStates(Variable node, double[] states, Integer time);

    /**
     * Gets the state evidence for the given node instance.
     * @param node The node to index by.
     * @param time The time. Can be null in the case of a time invariant node.
     * @param states The values. Values should be set to 0 if the state is incompatible with evidence, otherwise they should be unchanged.
     */
    void getStates(Node node, double[] states, Integer time);

    /**
     * Gets the table of compatibilities indicating which rows are incompatible with evidence. Rows that are incompatible with the evidence are set to 0, otherwise they are unchanged.
     * @param table The table instance.
     */
    void getStates(Table table);

    /**
     * Sets the state evidence for the given node for all time instances.
     * @param node The node to index by.
     * @param states The values. Values should be set to 0 if the state is incompatible with evidence, otherwise they should be unchanged. To reset evidence, set these values to null.
     * Values should be only 1 or 0 (or remain unset).
     */
    void setStates(Variable node, double[] states);

    /**
     * Sets the state evidence for the given node for all time instances.
     * @param node The node to index by.
     * @param states The values. Values should be set to 0 if the state is incompatible with evidence, otherwise they should be unchanged. To reset evidence, set these values to null.
     * Values should be only 1 or 0 (or remain unset).
     */
    void setStates(Node node, double[] states);

    /**
     * Sets the state evidence for the given node instance.
     * @param node The node to index by.
     * @param time The time. Can be null in the case of a time invariant node.
     * @param states The values. Values should be set to 0 if the state is incompatible with evidence, otherwise they should be unchanged. To reset evidence, set these values to null.
     * Values should be only 1 or 0 (or remain unset).
     */
    void setStates(Variable node, double[] states, Integer time);

    /**
     * Sets the state evidence for the given node instance.
     * @param node The node to index by.
     * @param time The time. Can be null in the case of a time invariant node.
     * @param states The values. Values should be set to 0 if the state is incompatible with evidence, otherwise they should be unchanged. To reset evidence, set these values to null.
     * Values should be only 1 or 0 (or remain unset).
     */
    void setStates(Node node, double[] states, Integer time);

}
