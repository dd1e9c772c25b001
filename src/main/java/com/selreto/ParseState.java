/*
 * Mutable state for reading a network from XML. The network is fixed at construction, and the
 * current node, distribution, variable, states, version and sorted variable lists are public
 * fields that a reader sets as it walks the stream. The key starts at zero, and the kind starts as
 * PROBABILITY. The static readNormalization helper turns the normalization attribute of the
 * current element into a TableExpressionNormalization.
 */
package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class ParseState {

    public final Network network;

    /**
     * Properties start out as the collection returned by the network's getCustomProperties at
     * construction.
     */
    public ParseState(Network network) {
        this.network = network;
        this.properties = network.getCustomProperties();
    }

    public Node node = null;
    public Distribution distribution = null;
    public DistributionExpression expression = null;
    public Boolean expressionState = null;
    public NodeDistributionKey key = new NodeDistributionKey(0, null);
    public NodeDistributionKind kind = NodeDistributionKind.PROBABILITY;
    public Variable variable = null;
    public StateCollection states = null;
    public State state = null;
    public CustomPropertyCollection properties;
    public Double version = null;
    public List<VariableContext> sortedVariables = null;
    public List<VariableContext> sortedContinuousHead = null;
    public List<VariableContext> sortedContinuousTail = null;

    /**
     * Reads the attribute with an empty namespace. A missing or empty value gives NONE. The exact
     * strings "default", "none" and "unifyZeroSum" give NORMALIZE, NONE and
     * NORMALIZE_UNIFY_ZERO_SUM, matched case-sensitively.
     */
    static TableExpressionNormalization readNormalization(XMLStreamReader reader) throws XMLStreamException {
        String normalizationAttribute = reader.getAttributeValue("", "normalization");

        if (NetworkUtils.isNullOrEmpty(normalizationAttribute)) {
            return TableExpressionNormalization.NONE;
        }

        TableExpressionNormalization result;

        if (normalizationAttribute != null && normalizationAttribute.equals("default")) {
            result = TableExpressionNormalization.NORMALIZE;
        }
        else if (normalizationAttribute != null && normalizationAttribute.equals("none")) {
            result = TableExpressionNormalization.NONE;
        }
        else if (normalizationAttribute != null && normalizationAttribute.equals("unifyZeroSum")) {
            result = TableExpressionNormalization.NORMALIZE_UNIFY_ZERO_SUM;
        }
        else {
            // Any other value, such as "Default" with a capital letter, stops the read with an
            // XMLStreamException that names the value.
            throw new XMLStreamException(String.format("Normalization [%s] not recognized", normalizationAttribute));
        }

        return result;
    }

}
