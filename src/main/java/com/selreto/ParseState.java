package com.selreto;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

class ParseState {

    public final Network network;

    public ParseState(Network network) {
        this.network = network;
        this.customProperties = network.getCustomProperties();
    }

    public Node node = null;
    public Distribution distribution = null;
    public DistributionExpression distributionExpression = null;
    public Boolean parsedBoolean = null;
    public NodeDistributionKey distributionKey = new NodeDistributionKey(0, null);
    public NodeDistributionKind distributionKind = NodeDistributionKind.PROBABILITY;
    public Variable variable = null;
    public StateCollection states = null;
    public State state = null;
    public CustomPropertyCollection customProperties;
    public Double doubleValue = null;
    public List<VariableContext> contextList = null;
    public List<VariableContext> tableContexts = null;
    public List<VariableContext> valueContexts = null;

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
            throw new XMLStreamException(String.format("Normalization [%s] not recognized", normalizationAttribute));
        }

        return result;
    }

}
