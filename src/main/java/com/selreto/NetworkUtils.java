package com.selreto;

import com.selreto.inference.CharSource;
import com.selreto.inference.ExpressionParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

@SuppressWarnings({"CharsetObjectCanBeUsed", "DuplicateThrows", "unchecked", "rawtypes", "Convert2Diamond", "ForLoopReplaceableByForEach", "TypeParameterHidesVisibleType", "MismatchedReadAndWriteOfArray", "UnnecessaryUnicodeEscape", "Convert2MethodRef"})
public class NetworkUtils {

    private Map<String, Object> values;
    private int depth;
    private NetworkUtils parent;

    public static void writeNetwork(Network network, XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartDocument("utf-8", "1.0");
        writer.writeStartElement("Network");
        double version = 9.0;
        String versionText = formatDouble(version);
        writer.writeAttribute("version", versionText);
        if (!isNullOrEmpty(network.getName())) {
            writer.writeAttribute("name", network.getName());
        }
        if (!isNullOrEmpty(network.getDescription())) {
            writer.writeAttribute("description", network.getDescription());
        }
        int nodeCount = network.getNodes().size();
        writer.writeAttribute("nodeCount", String.valueOf(nodeCount));
        int linkCount = network.getLinks().size();
        writer.writeAttribute("linkCount", String.valueOf(linkCount));
        int variableCount = network.getVariables().size();
        writer.writeAttribute("variableCount", String.valueOf(variableCount));
        writeCustomProperties(writer, network.getCustomProperties());

        NetworkNodeGroupCollection groups = network.getNodeGroups();
        if (groups.size() != 0) {
            writer.writeStartElement("NetworkNodeGroups");
            for (NodeGroup group : groups) {
                writer.writeStartElement("NetworkNodeGroup");
                writer.writeAttribute("name", group.getName());
                if (group.getDescription() != null) {
                    writer.writeAttribute("description", group.getDescription());
                }
                writeCustomProperties(writer, group.getCustomProperties());
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }

        writer.writeStartElement("Nodes");
        int nodesCount = network.getNodes().size();
        writer.writeAttribute("count", String.valueOf(nodesCount));
        for (Node node : network.getNodes()) {
            writer.writeStartElement("Node");
            int nodeId = node.getIndex();
            writer.writeAttribute("id", String.valueOf(nodeId));

            int linksInCount = node.getLinksIn().size();
            writer.writeAttribute("in", String.valueOf(linksInCount));
            int linksOutCount = node.getLinksOut().size();
            writer.writeAttribute("out", String.valueOf(linksOutCount));
            int nodeVariableCount = node.getVariables().size();
            writer.writeAttribute("variableCount", String.valueOf(nodeVariableCount));
            if (!isNullOrEmpty(node.getName())) {
                writer.writeAttribute("name", node.getName());
            }
            if (!isNullOrEmpty(node.getDescription())) {
                writer.writeAttribute("description", node.getDescription());
            }
            switch (node.getTemporalType()) {
                case TEMPORAL:
                    writer.writeAttribute("temporalType", "temporal");
                    break;
                case INITIAL:
                    writer.writeAttribute("temporalType", "initial");
                    break;
                case TERMINAL:
                    writer.writeAttribute("temporalType", "terminal");
                    break;
                default:
                    break;
            }

            Bounds bounds = node.getBounds();
            if (bounds.getX() != 0.0) {
                writer.writeAttribute("x", formatDouble(bounds.getX()));
            }
            if (bounds.getY() != 0.0) {
                writer.writeAttribute("y", formatDouble(bounds.getY()));
            }
            if (bounds.getWidth() != 0.0) {
                writer.writeAttribute("width", formatDouble(bounds.getWidth()));
            }
            if (bounds.getHeight() != 0.0) {
                writer.writeAttribute("height", formatDouble(bounds.getHeight()));
            }

            writeCustomProperties(writer, node.getCustomProperties());

            NodeGroupCollection nodeGroups = node.getGroups();
            if (nodeGroups.size() != 0) {
                writer.writeStartElement("NodeGroups");
                for (String group : nodeGroups) {
                    writer.writeStartElement("NodeGroup");
                    writer.writeAttribute("name", group);
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }

            writer.writeEmptyElement("NodeDistributionOptions");
            boolean hasZeroIntercepts = node.getDistributionOptions().getHasZeroIntercepts();
            if (hasZeroIntercepts) {
                writer.writeAttribute("hasZeroIntercepts", formatBoolean(node.getDistributionOptions().getHasZeroIntercepts()));
            }
            NoisyType noisyType = node.getDistributionOptions().getNoisyType();
            if (noisyType != NoisyType.NONE) {
                if (noisyType == NoisyType.NOISY_OR_MAX) {
                    writer.writeAttribute("noisyType", "noisyOrMax");
                } else {
                    throw new UnsupportedOperationException(String.format("Noisy node type [%s] not recognized.", node.getDistributionOptions().getNoisyType()));
                }
            }

            for (Variable variable : node.getVariables()) {
                writer.writeStartElement("Variable");
                int variableId = variable.getIndex();
                writer.writeAttribute("id", String.valueOf(variableId));
                if (!isNullOrEmpty(variable.getName())) {
                    writer.writeAttribute("name", variable.getName());
                }
                if (!isNullOrEmpty(variable.getExpressionAlias())) {
                    writer.writeAttribute("alias", variable.getExpressionAlias());
                }
                if (!isNullOrEmpty(variable.getDescription())) {
                    writer.writeAttribute("description", variable.getDescription());
                }
                switch (variable.getValueType()) {
                    case DISCRETE:
                        writer.writeAttribute("valueType", "discrete");
                        break;
                    case CONTINUOUS:
                        writer.writeAttribute("valueType", "continuous");
                        break;
                    case FUNCTION:
                        writer.writeAttribute("valueType", "function");
                        break;
                    default:
                        throw new UnsupportedOperationException(
                            new StringBuilder()
                                .append("Variable value type [")
                                .append(variable.getValueType())
                                .append("] not recognized.")
                                .toString()
                        );
                }
                if (variable.getKind() != VariableKind.PROBABILITY) {
                    final VariableKind kind = variable.getKind();
                    String variableKind;
                    switch (kind) {
                        case PROBABILITY:
                            variableKind = "probability";
                            break;
                        case UTILITY:
                            variableKind = "utility";
                            break;
                        case DECISION:
                            variableKind = "decision";
                            break;
                        case FUNCTION:
                            variableKind = "function";
                            break;
                        default:
                            throw new UnsupportedOperationException();
                    }
                    writer.writeAttribute("kind", variableKind);
                }
                if (variable.getStateValueType() != StateValueType.NONE) {
                    switch (variable.getStateValueType()) {
                        case NONE:
                            break;
                        case DOUBLE_INTERVAL:
                            writer.writeAttribute("stateValueType", "doubleInterval");
                            break;
                        case INTEGER:
                            writer.writeAttribute("stateValueType", "integer");
                            break;
                        case BOOLEAN:
                            writer.writeAttribute("stateValueType", "boolean");
                            break;
                        default:
                            throw new UnsupportedOperationException("State value type not recognized");
                    }
                }
                if (variable.getValueType() == VariableValueType.DISCRETE) {
                    int stateCount = variable.getStates().size();
                    writer.writeAttribute("states", String.valueOf(stateCount));
                }

                writeCustomProperties(writer, variable.getCustomProperties());
                if (variable.getValueType() == VariableValueType.DISCRETE) {
                    StateCollection states = variable.getStates();
                    writer.writeStartElement("States");
                    int statesCount = states.size();
                    writer.writeAttribute("count", String.valueOf(statesCount));
                    for (State state : states) {
                        writer.writeStartElement("State");
                        if (!isNullOrEmpty(state.getName())) {
                            writer.writeAttribute("name", state.getName());
                        }
                        if (!isNullOrEmpty(state.getDescription())) {
                            writer.writeAttribute("description", state.getDescription());
                        }

                        if (state.getValue() != null) {
                            if (state.getValue() != null) {
                                Object value = state.getValue();
                                writer.writeStartElement("Value");
                                if (value instanceof Interval) {
                                    Interval interval = (Interval) value;
                                    writer.writeStartElement("Interval");
                                    double min = (double) interval.getMinimum();
                                    writer.writeAttribute("min", formatDouble(min));
                                    double max = (double) interval.getMaximum();
                                    writer.writeAttribute("max", formatDouble(max));
                                    String minEndPoint = interval.getMinimumEndPoint() == IntervalEndPoint.OPEN ? "open" : "closed";
                                    writer.writeAttribute("minEndPoint", minEndPoint);
                                    String maxEndPoint = interval.getMaximumEndPoint() == IntervalEndPoint.OPEN ? "open" : "closed";
                                    writer.writeAttribute("maxEndPoint", maxEndPoint);
                                    writer.writeEndElement();
                                } else if (value instanceof Double) {
                                    writer.writeCharacters(formatDouble((Double) value));
                                } else if (value instanceof Integer) {
                                    writer.writeCharacters(String.valueOf((int) (Integer) value));
                                } else if (value instanceof Boolean) {
                                    writer.writeCharacters(formatBoolean((Boolean) value));
                                } else if (value instanceof String) {
                                    writer.writeCharacters((String) value);
                                } else {
                                    throw new XMLStreamException(
                                        String.format(
                                            "State value [%s] could not be saved",
                                            value
                                        )
                                    );
                                }
                                writer.writeEndElement();
                            }
                        }

                        writeCustomProperties(writer, state.getCustomProperties());
                        writer.writeEndElement();
                    }
                    writer.writeEndElement();
                }
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();

        writer.writeStartElement("Links");
        NetworkLinkCollection links = network.getLinks();
        int linkTotal = links.size();
        writer.writeAttribute("count", String.valueOf(linkTotal));
        for (Link link : links) {
            writer.writeStartElement("Link");
            int linkId = link.getIndex();
            writer.writeAttribute("id", String.valueOf(linkId));
            int fromId = link.getFrom().getIndex();
            writer.writeAttribute("from", String.valueOf(fromId));
            int toId = link.getTo().getIndex();
            writer.writeAttribute("to", String.valueOf(toId));
            int order = link.getTemporalOrder();
            if (order != 0) {
                writer.writeAttribute("temporalOrder", String.valueOf(link.getTemporalOrder()));
            }
            if (!isNullOrEmpty(link.getDescription())) {
                writer.writeAttribute("description", link.getDescription());
            }

            switch (link.getNoisyOrder()) {

                case ASCENDING:
                    break;
                case DESCENDING:
                    writer.writeAttribute("noisyOrder", "descending");
                    break;
                default:
                    throw new XMLStreamException("NoisyOrder not supported");

            }

            writeCustomProperties(writer, link.getCustomProperties());
            writer.writeEndElement();
        }
        writer.writeEndElement();

        writer.writeStartElement("Distributions");
        for (Node node : network.getNodes()) {
            for (Map.Entry<NodeDistributionKey, ?> pair : node.getDistributions().entrySet()) {
                if (!node.getDistributions().canUpdate(pair.getKey())) {
                    continue;
                }
                writeDistribution(
                    writer,
                    node.getIndex(),
                    node.getDistributions().get(pair.getKey(), NodeDistributionKind.PROBABILITY),
                    node.getDistributions().getExpressions().get(pair.getKey(), NodeDistributionKind.PROBABILITY),
                    pair.getKey(),
                    NodeDistributionKind.PROBABILITY
                );

                writeDistribution(
                    writer,
                    node.getIndex(),
                    node.getDistributions().get(pair.getKey(), NodeDistributionKind.EXPERIENCE),
                    node.getDistributions().getExpressions().get(pair.getKey(), NodeDistributionKind.EXPERIENCE),
                    pair.getKey(),
                    NodeDistributionKind.EXPERIENCE
                );

                writeDistribution(
                    writer,
                    node.getIndex(),
                    node.getDistributions().get(pair.getKey(), NodeDistributionKind.FADING),
                    node.getDistributions().getExpressions().get(pair.getKey(), NodeDistributionKind.FADING),
                    pair.getKey(),
                    NodeDistributionKind.FADING
                );
            }
        }
        writer.writeEndElement();

        writer.writeStartElement("QueryExpressions");
        for (Variable variable : network.getVariables()) {
            if (variable.getFunction() != null) {
                writer.writeStartElement("QueryExpression");
                if (variable.getFunction() instanceof FunctionVariableExpression) {
                    FunctionVariableExpression func = (FunctionVariableExpression) variable.getFunction();
                    int queryExpressionVariableId = variable.getIndex();
                    writer.writeAttribute("variableId", String.valueOf(queryExpressionVariableId));
                    writer.writeAttribute("text", func.getText());

                    String returnType;
                    ExpressionReturnType funcReturnType = func.getReturnType();
                    if (funcReturnType == ExpressionReturnType.DOUBLE) {
                        returnType = "double";
                    } else if (funcReturnType == ExpressionReturnType.INT) {
                        returnType = "int";
                    } else if (funcReturnType == ExpressionReturnType.STRING) {
                        returnType = "string";
                    } else if (funcReturnType == ExpressionReturnType.BOOL) {
                        returnType = "bool";
                    } else {
                        throw new UnsupportedOperationException(
                            new StringBuilder()
                                .append("Return type [")
                                .append(funcReturnType)
                                .append("] not supported.")
                                .toString()
                        );
                    }
                    writer.writeAttribute("returnType", returnType);
                } else {
                    throw new UnsupportedOperationException(
                        new StringBuilder()
                            .append("Not supported for type [")
                            .append(variable.getFunction())
                            .append("].")
                            .toString()
                    );
                }

                writer.writeEndElement();
            }
        }
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndDocument();
    }

    private static void writeCustomProperties(XMLStreamWriter writer, CustomPropertyCollection properties) throws XMLStreamException {
        if (properties.size() == 0) {
            return;
        }
        writer.writeStartElement("CustomProperties");

        for (CustomProperty property : properties) {
            writer.writeStartElement("CustomProperty");
            writer.writeAttribute("name", property.getName());
            if (property.getValue() != null) {
                writer.writeAttribute("value", property.getValue());
            }
            if (property.getDescription() != null) {
                writer.writeAttribute("description", property.getDescription());
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private static void writeDistribution(
        XMLStreamWriter writer,
        int nodeId,
        Distribution distribution,
        DistributionExpression expression,
        NodeDistributionKey nodeDistributionKey,
        NodeDistributionKind kind
    ) throws XMLStreamException {
        if (distribution == null && expression == null) {
            return;
        }

        writer.writeStartElement("Distribution");
        writer.writeAttribute("nodeId", String.valueOf(nodeId));
        switch (kind) {
            case PROBABILITY:
                break;
            case EXPERIENCE:
                writer.writeAttribute("kind", "experience");
                break;
            case FADING:
                writer.writeAttribute("kind", "fading");
                break;
            default:
                throw new XMLStreamException(String.format("Kind [%s] not recognized", kind));
        }

        int temporalOrder = nodeDistributionKey.getOrder();
        if (temporalOrder != 0) {
            writer.writeAttribute("temporalOrder", String.valueOf(temporalOrder));
        }
        if (nodeDistributionKey.getRelatedNode() != null) {
            int relatedNodeId = nodeDistributionKey.getRelatedNode().getIndex();
            writer.writeAttribute("relatedNodeId", String.valueOf(relatedNodeId));
        }

        if (expression != null) {
            TableExpression tableExpression = expression instanceof TableExpression ? (TableExpression) expression : null;
            // first deal with distribution null or not
            if (distribution == null) {
                writer.writeAttribute("status", "null");
            } else {
                writer.writeAttribute("status", "generated");
            }

            // now deal with expression
            if (tableExpression != null) {
                writer.writeStartElement("TableExpression");

                writer.writeAttribute("text", tableExpression.getText());
                TableExpressionNormalization normalization = tableExpression.getNormalization();
                switch (normalization) {
                    case NONE:
                        writer.writeAttribute("normalization", "none");
                        break;
                    case NORMALIZE:
                        writer.writeAttribute("normalization", "default");
                        break;
                    case NORMALIZE_UNIFY_ZERO_SUM:
                        writer.writeAttribute("normalization", "unifyZeroSum");
                        break;
                    default:
                        throw new XMLStreamException(String.format("Normalization [%s] not recognized", normalization));
                }
                writer.writeEndElement();
            } else {
                throw new UnsupportedOperationException(
                    new StringBuilder()
                        .append("Save/Load not supported for expressions of type [")
                        .append(expression)
                        .append("].")
                        .toString()
                );
            }
        } else {
            CLGaussian gaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;
            Table table = distribution.getTable();
            if (gaussian != null) {
                writer.writeAttribute("type", "clgaussian");
            } else {
                writer.writeAttribute("type", "table");
            }

            writeSortedVariables(writer, distribution.getSortedVariables());
            if (table.getSortedVariables().size() > 0 || kind != NodeDistributionKind.PROBABILITY) {
                writer.writeStartElement("Table");
                int count = table.size();
                writer.writeAttribute("count", String.valueOf(count));
                for (int i = 0; i < count; i++) {
                    if (i != 0) {
                        writer.writeCharacters(" ");
                    }
                    double value = table.get(i);
                    writer.writeCharacters(formatDouble(value));
                }
                writer.writeEndElement();
            }

            if (gaussian != null) {
                int cHeadCount = gaussian.getSortedContinuousHead().size();
                int cTailCount = gaussian.getSortedContinuousTail().size();
                int count = gaussian.getTable().size();

                {
                    writer.writeStartElement("Mean");
                    boolean first = true;
                    for (int i = 0; i < count; i++) {
                        for (int c = 0; c < cHeadCount; c++) {
                            if (first) {
                                first = false;
                            } else {
                                writer.writeCharacters(" ");
                            }
                            double value = gaussian.getMean(i, c);
                            writer.writeCharacters(formatDouble(value));
                        }
                    }
                    writer.writeEndElement();
                }

                {
                    writer.writeStartElement("Covariance");
                    boolean first = true;
                    for (int i = 0; i < count; i++) {
                        for (int c = 0; c < cHeadCount; c++) {
                            for (int c2 = c; c2 < cHeadCount; c2++) {
                                if (first) {
                                    first = false;
                                } else {
                                    writer.writeCharacters(" ");
                                }
                                double value = gaussian.getCovariance(i, c, c2);
                                writer.writeCharacters(formatDouble(value));
                            }
                        }
                    }
                    writer.writeEndElement();
                }

                if (cTailCount > 0) {
                    writer.writeStartElement("Weight");
                    boolean first = true;
                    for (int i = 0; i < count; i++) {
                        for (int c = 0; c < cHeadCount; c++) {
                            for (int d = 0; d < cTailCount; d++) {
                                if (first) {
                                    first = false;
                                } else {
                                    writer.writeCharacters(" ");
                                }
                                double value = gaussian.getWeight(i, c, d);
                                writer.writeCharacters(formatDouble(value));
                            }
                        }
                    }
                    writer.writeEndElement();
                }
            }
        }

        writer.writeEndElement();
    }

    private static void writeSortedVariables(XMLStreamWriter writer, VariableContextCollection items) throws XMLStreamException {
        writer.writeStartElement("SortedVariables");
        for (int i = 0; i < items.size(); i++) {
            VariableContext variableContext = items.get(i);
            Integer time = variableContext.getTime();
            writer.writeEmptyElement("VariableContext");
            int variableId = variableContext.getVariable().getIndex();
            writer.writeAttribute("variableId", String.valueOf(variableId));
            writer.writeAttribute("headTail", variableContext.isHead() ? "head" : "tail");

            if (time != null) {
                writer.writeAttribute("time", String.valueOf(time));
            }
        }
        writer.writeEndElement();
    }

    public NetworkUtils(String name, int depth, NetworkUtils parent) {
        this.values = new HashMap<String, Object>();
        this.depth = depth;
        this.parent = parent;
    }

    public Object lookup(String key, boolean throwOnUndefined) {
        NetworkUtils environment = this;
        while (environment != null) {
            if (environment.values.containsKey(key)) {
                return environment.values.get(key);
            }
            environment = environment.getParent();
        }

        if (!throwOnUndefined) {
            return null;
        }

        throw new IllegalStateException(
            new StringBuilder()
                .append("Call stack does not contain a value for key [")
                .append(key)
                .append("].  Have you assigned a value to [")
                .append(key)
                .append("]?")
                .toString()
        );
    }

    public void define(String key, Object value) {
        values.put(key, value);
    }

    public void assign(String key, Object value) {
        NetworkUtils environment = this;
        while (environment != null) {
            if (environment.values.containsKey(key)) {
                environment.values.put(key, value);
                return;
            }
            environment = environment.getParent();
        }

        throw new IllegalStateException(
            new StringBuilder()
                .append("Call stack does not contain a value for key [")
                .append(key)
                .append("].  Have you defined a variable named [")
                .append(key)
                .append("]?")
                .toString()
        );
    }

    public int getDepth() {
        return this.depth;
    }

    public NetworkUtils getParent() {
        return this.parent;
    }

    public static void readTokens(XMLStreamReader reader, CovarianceSink sink) throws XMLStreamException {
        int bufferLen = 1024;
        char[] buffer = new char[bufferLen];
        int charCount = 0;
        Integer tokenStartIndex = null;
        while (reader.next() == XMLEvent.CHARACTERS) {
            int offset = 0;
            int charsCopied;
            while ((charsCopied = reader.getTextCharacters(offset, buffer, charCount, bufferLen - charCount)) > 0) {
                offset += charsCopied;
                int charEnd = charCount + charsCopied;
                for (int i = charCount; i < charEnd; i++) {
                    if (Character.isWhitespace(buffer[i])) {
                        if (tokenStartIndex != null) {
                            String text = new String(buffer, tokenStartIndex, i - tokenStartIndex);
                            double value = parseDouble(text);
                            sink.addCovariance(value);
                            tokenStartIndex = null;
                        }
                    } else {
                        if (tokenStartIndex == null) {
                            tokenStartIndex = i;
                        }
                    }
                }

                charCount = 0;

                // keep the unfinished token at the start of the buffer
                if (tokenStartIndex != null) {
                    for (int i = tokenStartIndex; i < charEnd; i++) {
                        buffer[charCount++] = buffer[i];
                    }
                    tokenStartIndex = 0;
                }
            }
        }

        if (tokenStartIndex != null) {
            String text = new String(buffer, tokenStartIndex, charCount);
            double value = parseDouble(text);
            sink.addCovariance(value);
        }
    }

    public static void readNetwork(Network network, XMLStreamReader reader) throws XMLStreamException {
        ParseState readContext = new ParseState(network);
        while (reader.hasNext()) {
            switch (reader.next()) {
                case XMLEvent.START_ELEMENT: {
                    String elementName = reader.getLocalName();
                    XMLStreamReader xml = reader;
                    ParseState rc = readContext;
                    Network nw = rc.network;
                    if (elementName != null && elementName.equals("Network")) {
                        readNetworkHeader(rc, xml);
                    } else if (elementName != null && elementName.equals("Nodes")) {

                    } else if (elementName != null && elementName.equals("States")) {
                        rc.states = rc.variable.getStates();
                    } else if (elementName != null && elementName.equals("CustomProperty")) {
                        String name = xml.getAttributeValue("", "name");
                        CustomProperty property = new CustomProperty(name);
                        property.setValue(xml.getAttributeValue("", "value"));
                        property.setDescription(xml.getAttributeValue("", "description"));
                        rc.properties.add(property);
                    } else if (elementName != null && elementName.equals("NetworkNodeGroup")) {
                        String nodeGroupName = xml.getAttributeValue("", "name");
                        NodeGroup nodeGroup = new NodeGroup(nodeGroupName);
                        nodeGroup.setDescription(xml.getAttributeValue("", "description"));
                        nw.getNodeGroups().add(nodeGroup);
                        rc.properties = nodeGroup.getCustomProperties();
                    } else if (elementName != null && elementName.equals("NetworkNodeGroups") || elementName != null && elementName.equals("NodeGroups")) {

                    } else if (elementName != null && elementName.equals("NodeGroup")) {
                        String nodeGroupName = xml.getAttributeValue("", "name");
                        rc.node.getGroups().add(nodeGroupName);
                    } else if (elementName != null && elementName.equals("CustomProperties")) {

                    } else if (elementName != null && elementName.equals("State")) {
                        rc.state = new State(xml.getAttributeValue("", "name"));
                        rc.state.setDescription(xml.getAttributeValue("", "description"));
                        if (isNullOrEmpty(rc.state.getName())) {
                            rc.state.setName(UUID.randomUUID().toString());
                        }
                        rc.properties = rc.state.getCustomProperties();
                    } else if (elementName != null && elementName.equals("Interval")) {
                        rc.variable.getStateValueType();
                        rc.state.setValue(readInterval(xml));
                    } else if (elementName != null && elementName.equals("Value")) {
                        if (rc.variable.getStateValueType() != StateValueType.DOUBLE_INTERVAL) {
                            readStateValue(xml, rc.state, rc.variable.getStateValueType());
                        }
                    } else if (elementName != null && elementName.equals("NodeDistributionOptions")) {
                        String hasZeroIntercepts = xml.getAttributeValue("", "hasZeroIntercepts");
                        if (!isNullOrEmpty(hasZeroIntercepts)) {
                            rc.node.getDistributionOptions().setHasZeroIntercepts(parseBoolean(hasZeroIntercepts));
                        }
                        String noisyType = xml.getAttributeValue("", "noisyType");
                        if (!isNullOrEmpty(noisyType)) {
                            if (noisyType != null && (noisyType.equals("none") || noisyType.equals("node"))) {
                                rc.node.getDistributionOptions().setNoisyType(NoisyType.NONE);
                            } else if (noisyType != null && noisyType.equals("noisyOrMax")) {
                                rc.node.getDistributionOptions().setNoisyType(NoisyType.NOISY_OR_MAX);
                            } else {
                                throw new XMLStreamException(String.format("Noisy type [%s] not recognized.", noisyType));
                            }
                        }
                    } else if (elementName != null && elementName.equals("Variable")) {
                        String valueTypeStr = xml.getAttributeValue("", "valueType");
                        String kindString = xml.getAttributeValue("", "kind");
                        VariableKind kind = VariableKind.PROBABILITY;
                        if (!isNullOrEmpty(kindString)) {
                            kind = UniqueIdSource.parseVariableKind(kindString);
                        }
                        String variableName = xml.getAttributeValue("", "name");
                        if (isNullOrEmpty(variableName) && rc.node.getVariables().size() == 0) {
                            variableName = rc.node.getName();
                        }
                        if (valueTypeStr != null && valueTypeStr.equals("continuous")) {
                            rc.variable = new Variable(variableName, VariableValueType.CONTINUOUS, kind);
                        } else if (valueTypeStr != null && valueTypeStr.equals("function")) {
                            rc.variable = new Variable(variableName, VariableValueType.FUNCTION, kind);
                        } else {
                            rc.variable = new Variable(variableName, VariableValueType.DISCRETE, kind);
                        }
                        String str = xml.getAttributeValue("", "stateValueType");
                        StateValueType valueType = StateValueType.NONE;
                        if (!isNullOrEmpty(str)) {
                            if (str != null && str.equals("doubleInterval")) {
                                valueType = StateValueType.DOUBLE_INTERVAL;
                            } else if (str != null && str.equals("integer")) {
                                valueType = StateValueType.INTEGER;
                            } else if (str != null && str.equals("boolean")) {
                                valueType = StateValueType.BOOLEAN;
                            } else {
                                throw new XMLStreamException(String.format("StateValueType [%s] not recognized", str));
                            }
                        }

                        rc.variable.setStateValueType(valueType);
                        rc.properties = rc.variable.getCustomProperties();
                        String descr = xml.getAttributeValue("", "description");
                        if (!isNullOrEmpty(descr)) {
                            rc.variable.setDescription(descr);
                        }
                        String alias = xml.getAttributeValue("", "alias");
                        if (!isNullOrEmpty(alias)) {
                            rc.variable.setExpressionAlias(alias);
                        }

                        rc.node.getVariables().add(rc.variable);
                    } else if (elementName != null && elementName.equals("Node")) {
                        String temporalTypeStr = xml.getAttributeValue("", "temporalType");
                        TemporalType temporalType = parseTemporalType(temporalTypeStr);
                        if (rc.version >= 2.0) {
                            String variableCountStr = xml.getAttributeValue("", "variableCount");
                            if (!isNullOrEmpty(variableCountStr)) {
                                parseInteger(variableCountStr);
                            }
                            rc.node = new Node();
                        } else {
                            rc.variable = new Variable();
                            rc.node = new Node(rc.variable);
                        }
                        rc.node.setTemporalType(temporalType);
                        rc.properties = rc.node.getCustomProperties();
                        rc.node.setName(xml.getAttributeValue("", "name"));
                        rc.node.setDescription(xml.getAttributeValue("", "description"));
                        if (rc.node.getVariables().size() == 1) {
                            rc.node.getVariables().get(0).setName(rc.node.getName());
                            rc.node.getVariables().get(0).setDescription(rc.node.getDescription());
                        }

                        rc.node.setBounds(readBounds(xml));

                        nw.getNodes().add(rc.node);
                    } else if (elementName != null && elementName.equals("Links")) {

                    } else if (elementName != null && elementName.equals("Link")) {

                        String fromStr = xml.getAttributeValue("", "from");
                        int fromId = parseInteger(fromStr);
                        String toStr = xml.getAttributeValue("", "to");
                        int toId = parseInteger(toStr);
                        int order = 0;
                        String orderStr = xml.getAttributeValue("", "temporalOrder");
                        if (!isNullOrEmpty(orderStr)) {
                            order = parseInteger(orderStr);
                        }
                        Link link = new Link(nw.getNodes().get(fromId), nw.getNodes().get(toId), order);
                        link.setDescription(xml.getAttributeValue("", "description"));
                        String noisyOrderStr = xml.getAttributeValue("", "noisyOrder");
                        if (!isNullOrEmpty(noisyOrderStr)) {

                            if (noisyOrderStr != null && noisyOrderStr.equals("ascending")) {
                                link.setNoisyOrder(NoisyOrder.ASCENDING);
                            } else if (noisyOrderStr != null && noisyOrderStr.equals("descending")) {
                                link.setNoisyOrder(NoisyOrder.DESCENDING);
                            } else {
                                throw new XMLStreamException("Noisy order not recognised");
                            }
                        }
                        nw.getLinks().add(link);
                        rc.properties = link.getCustomProperties();
                    } else if (elementName != null && elementName.equals("QueryExpressions") || elementName != null && elementName.equals("Distributions")) {

                    } else if (elementName != null && elementName.equals("Distribution")) {
                        rc.distribution = null;
                        rc.expression = null;
                        rc.expressionState = null;

                        String nodeIndexStr = xml.getAttributeValue("", "nodeId");
                        int nodeIndex = parseInteger(nodeIndexStr);
                        int temporalOrder = 0;
                        Node related = null;
                        String temporalOrderStr = xml.getAttributeValue("", "temporalOrder");
                        if (!isNullOrEmpty(temporalOrderStr)) {
                            temporalOrder = parseInteger(temporalOrderStr);
                        }
                        String relatedNodeId = xml.getAttributeValue("", "relatedNodeId");
                        if (!isNullOrEmpty(relatedNodeId)) {
                            int relatedNodeIndex = parseInteger(relatedNodeId);
                            related = nw.getNodes().get(relatedNodeIndex);
                        }
                        String status = xml.getAttributeValue("", "status");
                        rc.expressionState = null;
                        if (!isNullOrEmpty(status)) {
                            if (status != null && status.equals("generated")) {
                                rc.expressionState = true;
                            } else if (status != null && status.equals("null")) {
                                rc.expressionState = false;
                            } else {
                                throw new UnsupportedOperationException(
                                    new StringBuilder()
                                        .append("Expression distribution state [")
                                        .append(status)
                                        .append("] not recognized.")
                                        .toString()
                                );
                            }
                        }

                        rc.kind = DistributionXmlReader.parseKind(xml);

                        rc.node = nw.getNodes().get(nodeIndex);
                        rc.key = new NodeDistributionKey(temporalOrder, related);
                        rc.distribution = rc.node.newDistribution(rc.key, rc.kind);
                    } else if (elementName != null && elementName.equals("Data")) {
                        readTable(xml, rc);
                    } else if (elementName != null && elementName.equals("Table")) {
                        readTable(xml, rc);
                    } else if (elementName != null && elementName.equals("TableExpression")) {
                        readTableExpression(xml, rc);
                    } else if (elementName != null && elementName.equals("QueryExpression")) {
                        readQueryExpression(xml, rc);
                    } else if (elementName != null && elementName.equals("Mean")) {
                        CLGaussian dist = (CLGaussian) rc.distribution;
                        List<VariableContext> continuousHeadVars = rc.sortedContinuousHead == null ? dist.getSortedContinuousHead() : rc.sortedContinuousHead;
                        List<VariableContext> sortedVariables = rc.sortedVariables == null ? dist.getTable().getSortedVariables() : rc.sortedVariables;

                        MeanReader meanReader = new MeanReader(dist, continuousHeadVars, sortedVariables);
                        meanReader.read(xml, rc.node);
                    } else if (elementName != null && elementName.equals("Covariance")) {
                        CLGaussian dist = (CLGaussian) rc.distribution;
                        List<VariableContext> continuousHeadVars = rc.sortedContinuousHead == null ? dist.getSortedContinuousHead() : rc.sortedContinuousHead;
                        List<VariableContext> sortedVariables = rc.sortedVariables == null ? dist.getTable().getSortedVariables() : rc.sortedVariables;

                        CovarianceWriter covarianceReader = new CovarianceWriter(dist, continuousHeadVars, sortedVariables);
                        covarianceReader.readCovariance(xml, rc.node);
                    } else if (elementName != null && elementName.equals("Weight")) {
                        CLGaussian dist = (CLGaussian) rc.distribution;
                        List<VariableContext> continuousHeadVars = rc.sortedContinuousHead == null ? dist.getSortedContinuousHead() : rc.sortedContinuousHead;
                        List<VariableContext> continuousTailVars = rc.sortedContinuousTail == null ? dist.getSortedContinuousTail() : rc.sortedContinuousTail;
                        List<VariableContext> sortedVariables = rc.sortedVariables == null ? dist.getTable().getSortedVariables() : rc.sortedVariables;

                        WeightReader weightReader = new WeightReader(dist, continuousHeadVars, continuousTailVars, sortedVariables);
                        weightReader.read(xml, rc.node);
                    } else if (elementName != null && elementName.equals("SortedVariables")) {
                        rc.sortedVariables = new ArrayList<VariableContext>();
                        rc.sortedContinuousHead = new ArrayList<VariableContext>();
                        rc.sortedContinuousTail = new ArrayList<VariableContext>();
                    } else if (elementName != null && elementName.equals("VariableOrder")) {
                        rc.sortedVariables = null;
                        rc.sortedContinuousHead = null;
                        rc.sortedContinuousTail = null;
                    } else if (elementName != null && elementName.equals("VariableContext")) {
                        String variableIndexStr = xml.getAttributeValue("", "variableId");
                        int variableIndex = parseInteger(variableIndexStr);
                        Variable variable = nw.getVariables().get(variableIndex);
                        HeadTail headTail = HeadTail.HEAD;
                        String headTailStr = xml.getAttributeValue("", "headTail");
                        if (headTailStr != null && headTailStr.equals("head")) {
                            headTail = HeadTail.HEAD;
                        } else if (headTailStr != null && headTailStr.equals("tail")) {
                            headTail = HeadTail.TAIL;
                        } else {
                            throw new XMLStreamException("HeadTail type not recognized");
                        }

                        String timeStr = xml.getAttributeValue("", "time");
                        Integer time = null;
                        if (!isNullOrEmpty(timeStr)) {
                            time = parseInteger(timeStr);
                        }

                        VariableContext context = new VariableContext(variable, time, headTail);

                        if (variable.getValueType() == VariableValueType.DISCRETE) {
                            rc.sortedVariables.add(context);
                        } else {
                            if (headTail == HeadTail.HEAD) {
                                rc.sortedContinuousHead.add(context);
                            } else {
                                rc.sortedContinuousTail.add(context);
                            }
                        }
                    } else {
                        if (elementName != null) {
                            elementName.equals("OrderItem");
                        }
                    }
                    break;
                }
                case XMLEvent.END_ELEMENT: {
                    String elementName = reader.getLocalName();
                    ParseState rc = readContext;
                    Network nw = rc.network;
                    if (elementName != null && elementName.equals("State")) {
                        addCurrentState(rc);
                    } else if (elementName != null && elementName.equals("States")) {
                        rc.states = null;
                    } else if (elementName != null && elementName.equals("Distribution")) {
                        NodeDistributionKey key = rc.key;
                        NodeDistributionKind kind = rc.kind;
                        if (rc.expression != null) {
                            // no status attribute (foreign files): build the distribution, as for "generated"
                            Boolean state = rc.expressionState;
                            rc.node.getDistributions().getExpressions().setExpression(key, kind, rc.expression, state == null || state);
                            rc.expressionState = null;
                        } else {
                            rc.node.getDistributions().set(key, kind, rc.distribution);
                            rc.sortedVariables = null;
                            rc.sortedContinuousHead = null;
                            rc.sortedContinuousTail = null;
                            rc.kind = NodeDistributionKind.PROBABILITY;
                        }

                    } else if (elementName != null && elementName.equals("CustomProperties")) {
                        if (rc.properties.getOwner() instanceof State) {
                            rc.properties = rc.states.getVariable().getCustomProperties();
                        } else if (rc.properties.getOwner() instanceof Variable) {
                            rc.properties = rc.node.getCustomProperties();
                        } else if (rc.properties.getOwner() instanceof Node) {
                            rc.properties = nw.getCustomProperties();
                        } else if (rc.properties.getOwner() instanceof Link) {
                            rc.properties = nw.getCustomProperties();
                        } else if (rc.properties.getOwner() instanceof NodeGroup) {
                            rc.properties = nw.getCustomProperties();
                        } else if (rc.properties.getOwner() instanceof Network) {

                        } else {
                            throw new IllegalStateException("Unexpected custom properties owner");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void readTableExpression(XMLStreamReader reader, ParseState readContext) throws XMLStreamException {
        String text = reader.getAttributeValue("", "text");
        TableExpression tableExpression = new TableExpression(text, ExpressionReturnType.DOUBLE);
        tableExpression.setNormalization(ParseState.readNormalization(reader));
        readContext.expression = tableExpression;
    }

    private static void readQueryExpression(XMLStreamReader reader, ParseState readContext) throws XMLStreamException {
        String variableId = reader.getAttributeValue("", "variableId");
        int id = parseInteger(variableId);
        Variable variable = readContext.network.getVariables().get(id);
        String text = reader.getAttributeValue("", "text");
        if (isNullOrEmpty(text)) {
            throw new XMLStreamException(
                String.format(
                    "[%s] attribute expected", "text"
                )
            );
        }
        String returnTypeStr = reader.getAttributeValue("", "returnType");
        if (isNullOrEmpty(returnTypeStr)) {
            throw new XMLStreamException(String.format(
                "[%s] attribute expected", "returnType"
            ));
        }
        variable.setFunction(new FunctionVariableExpression(text, parseReturnType(returnTypeStr)));
    }

    private static Bounds readBounds(XMLStreamReader reader) {
        double x = 0;
        double y = 0;
        double width = 0;
        double height = 0;
        String xStr = reader.getAttributeValue("", "x");
        if (!isNullOrEmpty(xStr)) {
            x = parseDouble(xStr);
        }
        String yStr = reader.getAttributeValue("", "y");
        if (!isNullOrEmpty(yStr)) {
            y = parseDouble(yStr);
        }
        String widthStr = reader.getAttributeValue("", "width");
        if (!isNullOrEmpty(widthStr)) {
            width = parseDouble(widthStr);
        }
        String heightStr = reader.getAttributeValue("", "height");
        if (!isNullOrEmpty(heightStr)) {
            height = parseDouble(heightStr);
        }
        return new Bounds(x, y, width, height);
    }

    private static void readNetworkHeader(ParseState readContext, XMLStreamReader reader) {
        Network network = readContext.network;
        String versionAttribute = reader.getAttributeValue("", "version");
        readContext.version = parseDouble(versionAttribute);
        if (readContext.version > 9.0) {
            throw new IllegalStateException(String.format("This version of Graphwise Engine only supports networks created with version [%f] or earlier, please check for newer versions of the software.", 9.0));
        }
        String name = reader.getAttributeValue("", "name");
        network.setName(name);
        String description = reader.getAttributeValue("", "description");
        network.setDescription(description);
    }

    private static void addCurrentState(ParseState readContext) {
        readContext.states.add(readContext.state);
        readContext.state = null;
    }

    private static Interval<Double> readInterval(XMLStreamReader reader) throws XMLStreamException {
        Interval<Double> interval = new Interval<Double>();
        interval.setMinimum(readDoubleAttribute(reader, "min"));
        interval.setMaximum(readDoubleAttribute(reader, "max"));

        interval.setMinimumEndPoint(readEndPoint(reader, "minEndPoint"));
        interval.setMaximumEndPoint(readEndPoint(reader, "maxEndPoint"));

        return interval;
    }

    private static double readDoubleAttribute(XMLStreamReader reader, String name) throws XMLStreamException {
        String value = reader.getAttributeValue("", name);
        if (isNullOrEmpty(value)) {
            throw new XMLStreamException(
                String.format(
                    "[%s] attribute expected", name
                )
            );
        }
        return parseDouble(value);
    }

    private static void readTable(XMLStreamReader reader, ParseState readContext) throws XMLStreamException {
        readTableValues(reader, readContext);
    }

    private static void readTableValues(XMLStreamReader reader, ParseState readContext) throws XMLStreamException {
        Node node = readContext.node;
        Table table = readContext.distribution.getTable();
        List<VariableContext> sortedVariables = readContext.sortedVariables;

        String countStr = reader.getAttributeValue("", "count");
        int count = parseInteger(countStr);
        if (table.size() != count) {
            throw new XMLStreamException(
                new StringBuilder()
                    .append("Invalid number of table values for node [")
                    .append(node.getName())
                    .append("]")
                    .toString()
            );
        }

        if (count > 0) {
            TableIterator tableIterator = new TableIterator(table, sortedVariables == null ? table.getSortedVariables() : sortedVariables);
            TableValueReader valueReader = new TableValueReader(tableIterator);
            valueReader.read(reader, node);
        }
    }

    static UnicodeCategory getUnicodeCategory(char ch) {
        int i = Character.getType(ch);
        switch (i) {
            case Character.UNASSIGNED:
                return UnicodeCategory.OTHER_NOT_ASSIGNED;
            case Character.UPPERCASE_LETTER:
                return UnicodeCategory.UPPERCASE_LETTER;
            case Character.LOWERCASE_LETTER:
                return UnicodeCategory.LOWERCASE_LETTER;
            case Character.TITLECASE_LETTER:
                return UnicodeCategory.TITLECASE_LETTER;
            case Character.MODIFIER_LETTER:
                return UnicodeCategory.MODIFIER_LETTER;
            case Character.OTHER_LETTER:
                return UnicodeCategory.OTHER_LETTER;
            case Character.NON_SPACING_MARK:
                return UnicodeCategory.NON_SPACING_MARK;
            case Character.ENCLOSING_MARK:
                return UnicodeCategory.ENCLOSING_MARK;
            case Character.COMBINING_SPACING_MARK:
                return UnicodeCategory.SPACING_COMBINING_MARK;
            case Character.DECIMAL_DIGIT_NUMBER:
                return UnicodeCategory.DECIMAL_DIGIT_NUMBER;
            case Character.LETTER_NUMBER:
                return UnicodeCategory.LETTER_NUMBER;
            case Character.OTHER_NUMBER:
                return UnicodeCategory.OTHER_NUMBER;
            case Character.SPACE_SEPARATOR:
                return UnicodeCategory.SPACE_SEPARATOR;
            case Character.LINE_SEPARATOR:
                return UnicodeCategory.LINE_SEPARATOR;
            case Character.PARAGRAPH_SEPARATOR:
                return UnicodeCategory.PARAGRAPH_SEPARATOR;
            case Character.CONTROL:
                return UnicodeCategory.CONTROL;
            case Character.FORMAT:
                return UnicodeCategory.FORMAT;
            case Character.PRIVATE_USE:
                return UnicodeCategory.PRIVATE_USE;
            case Character.SURROGATE:
                return UnicodeCategory.SURROGATE;
            case Character.DASH_PUNCTUATION:
                return UnicodeCategory.DASH_PUNCTUATION;
            case Character.START_PUNCTUATION:
                return UnicodeCategory.OPEN_PUNCTUATION;
            case Character.END_PUNCTUATION:
                return UnicodeCategory.CLOSE_PUNCTUATION;
            case Character.CONNECTOR_PUNCTUATION:
                return UnicodeCategory.CONNECTOR_PUNCTUATION;
            case Character.OTHER_PUNCTUATION:
                return UnicodeCategory.OTHER_PUNCTUATION;
            case Character.MATH_SYMBOL:
                return UnicodeCategory.MATH_SYMBOL;
            case Character.CURRENCY_SYMBOL:
                return UnicodeCategory.CURRENCY_SYMBOL;
            case Character.MODIFIER_SYMBOL:
                return UnicodeCategory.MODIFIER_SYMBOL;
            case Character.OTHER_SYMBOL:
                return UnicodeCategory.OTHER_SYMBOL;
            case Character.INITIAL_QUOTE_PUNCTUATION:
                return UnicodeCategory.INITIAL_QUOTE_PUNCTUATION;
            case Character.FINAL_QUOTE_PUNCTUATION:
                return UnicodeCategory.FINAL_QUOTE_PUNCTUATION;
            default:
                throw new IllegalStateException();
        }
    }

    public static Object promoteNumeric(Object original, Object toPromote) {
        if (original == null) {
            return original;
        }
        if (original instanceof Integer && toPromote instanceof Double) {
            int intValue = (int) original;
            return (double) intValue;
        }
        if (original instanceof Integer && toPromote instanceof Float) {
            int intValue = (int) original;
            return (float) intValue;
        }

        if (original instanceof Float && toPromote instanceof Double) {
            float floatValue = (float) original;
            return (double) floatValue;
        }
        return original;
    }

    public static boolean valuesEqual(Object v1, Object v2) {
        v1 = promoteNumeric(v1, v2);
        v2 = promoteNumeric(v2, v1);

        if (v1 instanceof Integer && v2 instanceof Integer) {
            int i1 = (int) v1;
            int i2 = (int) v2;
            return i1 == i2;
        }

        if (v1 instanceof Double && v2 instanceof Double) {
            double d1 = (double) v1;
            double d2 = (double) v2;
            return d1 == d2;
        }
        if (v1 instanceof Float && v2 instanceof Float) {
            float f1 = (float) v1;
            float f2 = (float) v2;
            return f1 == f2;
        }

        if (v1 instanceof String && v2 instanceof String) {
            String s1 = (String) v1;
            String s2 = (String) v2;

            if (s1 == null) {
                return s2 == null;
            }
            return s1.equals(s2);
        }

        if (v1 instanceof Boolean && v2 instanceof Boolean) {
            boolean b1 = (boolean) v1;
            boolean b2 = (boolean) v2;
            return b1 == b2;
        }
        throw new ExpressionException(
            new StringBuilder()
                .append("Comparison of types [")
                .append(typeNameOf(v1))
                .append("] and [")
                .append(typeNameOf(v2))
                .append("] not supported.")
                .toString()
        );
    }

    private static String typeNameOf(Object o) {
        if (o == null) {
            return "null";
        } else {
            return o.getClass().getName();
        }
    }

    public static String describeSignature(Distribution distribution, boolean asMarkdown) {

        List<VariableContext> vars = distribution.getSortedVariables();

        StringBuilder builder = new StringBuilder();
        int headCount = appendContexts(builder, vars, HeadTail.HEAD);
        if (headCount == 0) {
            builder.append(" -");
        }

        int tailCount = vars.size() - headCount;
        boolean alwaysShowTail = false;
        if (alwaysShowTail || tailCount > 0) {
            builder.append(" | ");
            appendContexts(builder, vars, HeadTail.TAIL);
            if (tailCount == 0) {
                builder.append("- ");
            }
        }
        return builder.toString();
    }

    private static int appendContexts(StringBuilder builder, List<VariableContext> vars, HeadTail headTail) {
        int count = 0;
        boolean first = true;
        for (int i = 0; i < vars.size(); i++) {
            VariableContext context = vars.get(i);
            if (context.getHeadTail() != headTail) {
                continue;
            }
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }

            Variable variable = context.getVariable();
            Integer time = context.getTime();

            if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                builder.append("(");
            }
            builder.append(variable.getName());
            if (variable.getValueType() == VariableValueType.CONTINUOUS) {
                builder.append(")");
            }

            if (time != null) {
                builder.append("[");
                builder.append((int) time);
                builder.append("]");
            }
            count++;
        }
        return count;
    }

    public static boolean isFunctionNode(Node node, boolean isSoleVariable) {
        if (isSoleVariable) {
            return node.getVariables().size() == 1 && node.getVariables().get(0).getKind() == VariableKind.FUNCTION;
        }
        int count = 0;
        for (Variable v : node.getVariables()) {
            if (v.getKind() == VariableKind.FUNCTION) {
                count++;
            }
        }
        if (count > 0) {
            if (count != node.getVariables().size()) {
                throw new IllegalStateException();
            }
            return true;
        } else {
            return false;
        }
    }

    public static long lcm(long a, long b) {
        long t = a;
        long u = b;

        while (u != 0) {
            long num = t % u;
            t = u;
            u = num;
        }
        long g = t;
        return a / g * b;
    }

    static IntervalEndPoint readEndPoint(XMLStreamReader reader, String key) throws XMLStreamException {
        String name = reader.getAttributeValue("", key);
        if (name != null && name.equals("open")) {
            return IntervalEndPoint.OPEN;
        } else if (name != null && name.equals("closed")) {
            return IntervalEndPoint.CLOSED;
        } else {
            throw new XMLStreamException("End point missing or incorrectly specified for interval");
        }
    }

    public static double[] toDoubleArray(List<Double> values) {
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static int[] toIntArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    public static String readStream(InputStream stream, String charset) {
        Scanner s = new Scanner(stream, charset).useDelimiter("\\A");
        String result = s.hasNext() ? s.next() : "";
        try {
            stream.close();
        } catch (IOException x) {
            throw new RuntimeException(x);
        }
        return result;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isPositiveInfinity(double value) {
        if (Double.POSITIVE_INFINITY == value) {
            return true;
        }
        return false;
    }

    public static boolean isNegativeInfinity(double value) {
        if (Double.NEGATIVE_INFINITY == value) {
            return true;
        }
        return false;
    }

    NetworkUtils() {
    }

    public static int variableIndex(Variable variable, Integer time, int nodeCount) {
        int index = variable.getIndex();
        if (time != null) {
            index = index + time * nodeCount;
        }
        return index;
    }

    public static int nodeIndex(Node node, Integer time, int nodeCount) {
        int index = node.getIndex();
        if (time != null) {
            index = index + time * nodeCount;
        }
        return index;

    }

    public static double[][] multiplyMatrices(double[][] matrix1, double[][] matrix2) {
        int matrix1Rows = matrix1.length;
        int matrix1Cols = matrix1[0].length;
        int matrix2Rows = matrix2.length;
        int matrix2Cols = matrix2[0].length;

        if (matrix1Cols != matrix2Rows) {
            throw new IllegalStateException();
        }

        double[][] result = new double[matrix1Rows][];

        for (int rowIndex = 0; rowIndex < matrix1Rows; rowIndex++) {
            result[rowIndex] = new double[matrix2Cols];

            for (int columnIndex = 0; columnIndex < matrix2Cols; columnIndex++) {
                double tempTotal = 0.0;

                for (int commonIndex = 0; commonIndex < matrix1Cols; ++commonIndex) {
                    tempTotal += matrix1[rowIndex][commonIndex] * matrix2[commonIndex][columnIndex];
                }
                result[rowIndex][columnIndex] = tempTotal;
            }
        }
        return result;
    }

    public static int parseInteger(CharSequence s) {
        int numLen = s.length();
        boolean negative = false;
        int result = 0;
        for (int i = 0; i < numLen; i++) {
            char c = s.charAt(i);
            if (isXmlWhitespace(c)) {

            } else if ('0' <= c && c <= '9') {
                result = result * 10 + (c - '0');
            } else if (c == '-') {
                negative = true;
            } else if (c == '+') {

            } else {
                throw new NumberFormatException("Not a number: " + s);
            }
        }
        if (negative) {
            result = -result;
        }
        return result;
    }

    private static CharSequence trimWhitespace(CharSequence cs) {
        int start = 0;
        int end = cs.length();
        while (start < end && isXmlWhitespace(cs.charAt(start))) {
            ++start;
        }
        while (end > start && isXmlWhitespace(cs.charAt(end - 1))) {
            --end;
        }
        if (start > 0 || end < cs.length()) {
            return cs.subSequence(start, end);
        }
        return cs;
    }

    private static boolean isXmlWhitespace(char ch) {
        if (ch > 0x20) {
            return false;
        }
        return (ch == '\t' || ch == '\n' || ch == '\r' || ch == ' ');
    }

    public static double parseDouble(CharSequence s) {
        String str = trimWhitespace(s).toString();
        if (str.equals("NaN")) {
            return Double.NaN;
        } else if (str.equals("INF")) {
            return Double.POSITIVE_INFINITY;
        } else if (str.equals("-INF")) {
            return Double.NEGATIVE_INFINITY;
        } else if (str.length() == 0 || !isNumericChar(str.charAt(0)) || !isNumericChar(str.charAt(str.length() - 1))) {
            throw new NumberFormatException(str);
        } else {
            return Double.parseDouble(str);
        }
    }

    public static boolean parseBoolean(String s) {
        Boolean b = parseBooleanOrNull(s);
        return b == null ? false : b;
    }

    public static Boolean parseBooleanOrNull(CharSequence s) {
        if (s == null) {
            return null;
        }

        int pos = 0;
        int len = s.length();

        boolean result = false;
        if (s.length() <= 0) {
            return null;
        }

        char c = s.charAt(pos++);
        if (isXmlWhitespace(c)) { // eat preceding whitespace
            while (pos < len && isXmlWhitespace(c = s.charAt(pos++))) {
            }
        }

        switch (c) {
            case '0':
                result = false;
                break;
            case '1':
                result = true;
                break;
            case 'f':
                String restOfFalse = "alse";
                int cmp = 0;
                do {
                    c = s.charAt(pos++);
                } while (restOfFalse.charAt(cmp++) == c && pos < len && cmp < 4);

                if (cmp == 4 && c == 'e') {
                    result = false;
                } else {
                    return null;
                }
                break;
            case 't':
                String restOfTrue = "rue";
                cmp = 0;
                do {
                    c = s.charAt(pos++);
                } while (restOfTrue.charAt(cmp++) == c && pos < len && cmp < 3);

                if (cmp == 3 && c == 'e') {
                    result = true;
                } else {
                    return null;
                }
                break;
            default:
                break;
        }

        if (pos < len) {
            if (isXmlWhitespace(c = s.charAt(pos++))) {
                while (pos < len && isXmlWhitespace(c = s.charAt(pos++))) {
                }
            }
        }

        return pos == len
            ? Boolean.valueOf(result)
            : null;
    }

    public static String formatBoolean(boolean value) {
        return value ? "true" : "false";
    }

    public static String formatDouble(double value) {
        if (Double.isNaN(value)) {
            return "NaN";
        } else if (value == Double.POSITIVE_INFINITY) {
            return "INF";
        } else if (value == Double.NEGATIVE_INFINITY) {
            return "-INF";
        } else {
            return String.valueOf(value);
        }
    }

    private static boolean isNumericChar(char c) {
        // [0-9].-+
        if ('0' <= c && c <= '9') {
            return true;
        } else if (c == '+' || c == '-' || c == '.') {
            return true;
        } else {
            return false;
        }
    }

    public static void checkDistribution(Node node, Distribution distribution, NodeDistributionKind kind) {
        checkDistributionWithIntercepts(node, distribution, kind, node.getDistributionOptions().getHasZeroIntercepts());
    }

    public static void checkDistributionWithIntercepts(Node node, Distribution distribution, NodeDistributionKind kind, boolean hasZeroIntercepts) {
        checkTable(node, distribution.getTable(), kind, true, null);

        CLGaussian clgaussian = distribution instanceof CLGaussian ? (CLGaussian) distribution : null;

        // check each head
        if (clgaussian != null) {
            checkGaussian(node.getName(), clgaussian, hasZeroIntercepts);
        }
    }

    private static void checkGaussian(String nodeName, CLGaussian clgaussian, boolean hasZeroIntercepts) {
        int count = clgaussian.getTable().size();

        for (int i = 0; i < count; i++) {
            checkGaussianIntercepts(nodeName, clgaussian, i, hasZeroIntercepts);
        }
    }

    private static void checkGaussianIntercepts(String nodeName, CLGaussian clgaussian, int i, boolean hasZeroIntercepts) {

        int headCount = clgaussian.getSortedContinuousHead().size();
        int tailCount = clgaussian.getSortedContinuousTail().size();

        boolean doZeroInterceptCheck = hasZeroIntercepts && tailCount > 0;
        if (doZeroInterceptCheck) {
            for (int head = 0; head < headCount; head++) {
                double mean = clgaussian.getMean(i, head);
                if (mean != 0.0f) {
                    throw new InvalidNetworkException(
                        String.format(
                            "Distribution is invalid for node [%s]. Non zero intercept detected for node with HasZeroIntercepts set to true.",
                            nodeName
                        )
                    );
                }
            }
        }

        // covariance matrix check
        checkCovariance(clgaussian, i, nodeName, true);
    }

    private static boolean checkSumToOne(double sum, String nodeName, boolean throwOnError) {
        double tolerance = 0.00001;
        if (Math.abs(1.0f - sum) > tolerance) {
            if (throwOnError) {
                throw new InvalidNetworkException(
                    String.format(
                        "Distribution is invalid for node [%s].  Each set of conditional values must sum to 1; found sum equal to %f.",
                        nodeName, sum
                    )
                );
            }
            return false;
        }
        return true;
    }

    private static boolean checkProbability(double probability, boolean throwOnError) {
        double error = 0.00001;
        if (probability < -error || probability > 1.00001) {
            if (throwOnError) {
                throw new InvalidNetworkException("Probability values must be in the range [0,1]");
            }
            return false;
        }
        if (Double.isNaN(probability)) {
            if (throwOnError) {
                throw new InvalidNetworkException("Probability values cannot be Not a Number (NaN)");
            }
            return false;
        }
        return true;
    }

    static void checkTable(Node node, Table table, NodeDistributionKind kind, boolean checkSums, IdNameTable idNameTable) {
        if (kind == NodeDistributionKind.EXPERIENCE || kind == NodeDistributionKind.FADING) {
            for (int index = 0; index < table.size(); index++) {
                double value = table.get(index);
                if (kind == NodeDistributionKind.EXPERIENCE) {
                    if (value < 0.0f) {
                        throw new InvalidNetworkException("Experience tables cannot contain negative values");
                    }
                } else if (kind == NodeDistributionKind.FADING) {
                    if (value <= 0.0f || value > 1.0f) {
                        throw new InvalidNetworkException("Fading table values must be positive and less than or equal to 1");
                    }
                } else {
                    throw new IllegalStateException();
                }
            }
            return;
        }
        if (table.size() == 1) {
            checkSumToOne(table.get(0), node.getName(), true);
            return;
        }

        List<Variable> discreteNodeVars = new ArrayList<Variable>();
        for (Variable variable : node.getVariables()) {
            if (variable.getValueType() == VariableValueType.DISCRETE) {
                discreteNodeVars.add(variable);
            }
        }
        int rowCount = table.size();
        boolean isNoisy = node.getDistributionOptions().getNoisyType() != NoisyType.NONE;
        if (discreteNodeVars.size() == 0) {
            for (int row = 0; row < rowCount; row++) {
                double value = table.get(row);
                checkProbability(value, true);

                checkSumToOne(value, node.getName(), true);
            }
        } else if (discreteNodeVars.size() == 1 && !isNoisy) {
            Variable variable = discreteNodeVars.get(0);
            Integer time = getDefaultTime(variable);
            int sortedIndex = table.getSortedVariables().indexOf(variable, time);
            int states = variable.getStates().size();
            int skip = table.stateRepeat(sortedIndex);

            int setCountMaxF = rowCount / states;
            int setCountMax = setCountMaxF / skip;

            // go through sets of values and check each
            int row = 0;
            for (int set = 0; set < setCountMax; set++) {
                for (int setOffset = 0; setOffset < skip; setOffset++) {
                    double sum = 0.0f;
                    int sumIndex = row;
                    for (int state = 0; state < states; state++) {
                        double val = table.get(sumIndex);
                        checkProbability(val, true);
                        sum += val;
                        sumIndex += skip;
                    }
                    checkSumToOne(sum, node.getName(), true);
                    row++;
                }
                row += skip * (states - 1);
            }
            return;
        } else {

            List<VariableContext> sortedVariables = getUnmatchedContexts(node, table);

            int stateProduct = 1;
            for (Variable other : node.getVariables()) {
                if (other.getValueType() == VariableValueType.DISCRETE) {
                    int t = other.getStates().size();
                    stateProduct *= t;
                    VariableContext variableContext = new VariableContext(other, getDefaultTime(other), HeadTail.HEAD);
                    sortedVariables.add(variableContext);
                }
            }
            int maxSumsTotal = table.size() / stateProduct;
            TableIterator iterator = new TableIterator(table, sortedVariables);
            for (int sumStart = 0; sumStart < maxSumsTotal; sumStart++) {
                double sum = 0.0f;
                for (int state = 0; state < stateProduct; state++) {
                    double val = iterator.getValue();
                    checkProbability(val, true);

                    sum += val;

                    iterator.increment();
                }
                checkSumToOne(sum, node.getName(), true);
            }

            if (isNoisy) {
                if (maxSumsTotal > 1) {
                    CovarianceWriter.checkNoisyValues(table, node, sortedVariables, true, null);
                }
            }
        }
    }

    private static List<VariableContext> getUnmatchedContexts(Node node, Table table) {
        List<VariableContext> result = new ArrayList<VariableContext>();
        for (int i = 0; i < table.getSortedVariables().size(); i++) {
            VariableContext tableContext = table.getSortedVariables().get(i);
            Variable tableVar = tableContext.getVariable();
            if (tableVar.getValueType() == VariableValueType.DISCRETE) {
                Integer tableTime = tableContext.getTime();
                boolean match = node.getVariables().contains(tableVar);
                boolean timeOk = tableTime == null || tableTime == 0;
                if (!match || !timeOk) {
                    result.add(tableContext);
                }
            }
        }
        return result;
    }

    /**
     * Parses expression text as the block {text}; the result is for TableExpressionContext.evaluate.
     * @throws ExpressionException When the text is not a valid statement block.
     */
    static Object parseExpression(String expression) {
        ExpressionParser parser = new ExpressionParser(new CharSource("{\r\n" + expression + "\r\n}"));
        return parser.parse(true);
    }

    public static boolean checkCovariance(CLGaussian clgaussian, int i, String nodeName, boolean throwOnError) {
        int headCount = clgaussian.getSortedContinuousHead().size();
        clgaussian.getSortedContinuousTail().size();

        // check 0 variance nodes
        boolean[] zeroVarianceFlags = null;
        int zeroVarianceCount = 0;
        for (int head = 0; head < headCount; head++) {
            double variance = clgaussian.getVariance(i, head);
            if (variance < 0) {
                throw new InvalidNetworkException(
                    String.format("Distribution is invalid for node [%s].  Negative variance found equal to %f.", nodeName, variance)
                );
            }
            if (variance == 0) {
                if (zeroVarianceFlags == null) {
                    zeroVarianceFlags = new boolean[headCount];
                }
                zeroVarianceFlags[head] = true;
                zeroVarianceCount++;

                for (int other = 0; other < headCount; other++) {
                    if (head != other) {
                        double covariance = clgaussian.getCovariance(i, head, other);
                        if (covariance != 0.0f) {
                            throw new InvalidNetworkException(
                                String.format(
                                    "Distribution is invalid for node [%s]. Non zero covariance [%f] detected that corresponds to a variable with zero variance (point mass).",
                                    nodeName, covariance
                                )
                            );
                        }
                    }

                }
            }
        }

        int nonPMCount = headCount - zeroVarianceCount;

        // covariance matrix check
        if (nonPMCount != 0) {
            boolean spd = checkPositiveDefinite(clgaussian, i, zeroVarianceFlags, zeroVarianceCount);
            if (!spd) {
                throw new InvalidNetworkException(
                    String.format("Distribution is invalid for node [%s]. Covariance matrix for non point mass entries is not SPD.", nodeName)
                );
            }
        }
        return true;
    }

    private static boolean checkPositiveDefinite(CLGaussian clgaussian, int i, boolean[] zeroVarianceFlags, int zeroVarianceCount) {

        int headCount = clgaussian.getSortedContinuousHead().size();
        int nonZeroCount = headCount - zeroVarianceCount;

        double[][] lowerTriangular = new double[nonZeroCount][];

        if (zeroVarianceCount == 0) {
            for (int n = 0; n < nonZeroCount; n++) {
                lowerTriangular[n] = new double[n + 1];

                for (int m = 0; m <= n; m++) {
                    lowerTriangular[n][m] = clgaussian.getCovariance(i, n, m);
                }
            }
        } else {
            // subset
            int r = -1;
            for (int n = 0; n < headCount; n++) {
                if (!zeroVarianceFlags[n]) {
                    r++;
                    lowerTriangular[r] = new double[r + 1];

                    int s = -1;
                    for (int m = 0; m <= n; m++) {
                        if (!zeroVarianceFlags[m]) {
                            s++;
                            lowerTriangular[r][s] = clgaussian.getCovariance(i, n, m);
                        }
                    }
                }
            }
        }

        MutableHolder<Boolean> isPD = new MutableHolder<Boolean>();
        cholesky(lowerTriangular, isPD);
        return isPD.value;
    }

    static ExpressionReturnType parseReturnType(String returnType) {
        ExpressionReturnType type;
        if (returnType != null && returnType.equals("double")) {
            type = ExpressionReturnType.DOUBLE;
        } else if (returnType != null && returnType.equals("int")) {
            type = ExpressionReturnType.INT;
        } else if (returnType != null && returnType.equals("string")) {
            type = ExpressionReturnType.STRING;
        } else if (returnType != null && returnType.equals("bool")) {
            type = ExpressionReturnType.BOOL;
        } else {
            throw new UnsupportedOperationException(
                new StringBuilder()
                    .append("Return type [")
                    .append(returnType)
                    .append("] not supported.")
                    .toString()
            );
        }
        return type;
    }

    public static void copyDistribution(Distribution source, Distribution destination, Map<Variable, Variable> variableMap) {
        int[] sourceToDestination = mapContextIndices(source.getTable().getSortedVariables(), destination.getTable().getSortedVariables(), variableMap);
        VariableContext[] newContexts = new VariableContext[destination.getTable().getSortedVariables().size()];
        for (int i = 0; i < newContexts.length; i++) {
            newContexts[i] = destination.getTable().getSortedVariables().get(sourceToDestination[i]);
        }

        TableIterator iterator = new TableIterator(destination.getTable(), Arrays.asList(newContexts));

        int[] sourceHeadToDestination = null;
        int[] sourceTailToDestination = null;

        CLGaussian sourceAsGaussian = source instanceof CLGaussian ? (CLGaussian) source : null;
        CLGaussian destinationAsGaussian = destination instanceof CLGaussian ? (CLGaussian) destination : null;

        if (sourceAsGaussian != null) {
            sourceHeadToDestination = mapContextIndices(sourceAsGaussian.getSortedContinuousHead(), destinationAsGaussian.getSortedContinuousHead(), variableMap);
            sourceTailToDestination = mapContextIndices(sourceAsGaussian.getSortedContinuousTail(), destinationAsGaussian.getSortedContinuousTail(), variableMap);
        }

        for (int i = 0; i < source.getTable().size(); i++) {
            iterator.setValue(source.getTable().get(i));

            if (sourceAsGaussian != null) {
                // the destination row of source row i (the copy's variables may sort in another order)
                int row = iterator.getTableRow();
                for (int sourceHeadIndex = 0; sourceHeadIndex < sourceHeadToDestination.length; sourceHeadIndex++) {
                    int destinationHeadIndex = sourceHeadToDestination[sourceHeadIndex];

                    {
                        destinationAsGaussian.setMean(row, destinationHeadIndex, sourceAsGaussian.getMean(i, sourceHeadIndex));
                    }
                    for (int sourceHeadIndex2 = sourceHeadIndex; sourceHeadIndex2 < sourceHeadToDestination.length; sourceHeadIndex2++) {
                        int destinationHeadIndex2 = sourceHeadToDestination[sourceHeadIndex2];
                        double value = sourceAsGaussian.getCovariance(i, sourceHeadIndex, sourceHeadIndex2);
                        destinationAsGaussian.setCovariance(row, destinationHeadIndex, destinationHeadIndex2, value);
                    }
                    for (int sourceTailIndex = 0; sourceTailIndex < sourceTailToDestination.length; sourceTailIndex++) {
                        int destinationTailIndex = sourceTailToDestination[sourceTailIndex];
                        double value = sourceAsGaussian.getWeight(i, sourceHeadIndex, sourceTailIndex);
                        destinationAsGaussian.setWeight(row, destinationHeadIndex, destinationTailIndex, value);
                    }
                }
            }

            iterator.increment();
        }
    }

    private static int[] mapContextIndices(VariableContextCollection source, VariableContextCollection destination, Map<Variable, Variable> variableMap) {
        if (source.size() != destination.size()) {
            throw new IllegalStateException();
        }
        int[] result = new int[source.size()];
        for (int i = 0; i < source.size(); i++) {
            VariableContext variableContext = source.get(i);
            result[i] = destination.indexOf(variableMap.get(variableContext.getVariable()), variableContext.getTime());
        }
        return result;
    }

    public static void readStateValue(XMLStreamReader reader, State destination, StateValueType type) throws XMLStreamException {
        if (type == StateValueType.NONE) {
            return;
        } else if (type == StateValueType.DOUBLE_INTERVAL) {
            throw new IllegalStateException();
        } else if (type == StateValueType.INTEGER) {
            int i = parseInteger(reader.getElementText());
            destination.setValue(i);
        } else if (type == StateValueType.BOOLEAN) {
            boolean b = parseBoolean(reader.getElementText());
            destination.setValue(b);
        } else {
            throw new XMLStreamException("Failed to read state value");
        }
    }

    static State[] validateStates(List<State> source, StateValueType stateValueType, String variableName) {
        if (source == null) {
            throw new NullPointerException("states");
        }
        if (stateValueType == StateValueType.BOOLEAN) {
            if (source.size() != 2) {
                throw new InvalidNetworkException("Variables with boolean state value type, must have exactly 2 states.");
            }
        }
        List<State> states = new ArrayList<State>();
        boolean checkDuplicateStateValues = stateValueType != StateValueType.NONE && stateValueType != StateValueType.DOUBLE_INTERVAL;
        Set<Object> observed = checkDuplicateStateValues ? new HashSet<Object>() : null;
        for (State state : source) {
            Object sv = state.getValue();
            if (stateValueType == StateValueType.NONE) {
                if (sv != null) {
                    throw new InvalidNetworkException("State value must be null, when state value type is [None].");
                }
            } else {
                if (sv == null) {
                    throw new InvalidNetworkException(
                        String.format(
                            "Value for state [%s] cannot be null, unless state value type is [None].", state.getName()
                        )
                    );
                }
            }

            if (stateValueType == StateValueType.DOUBLE_INTERVAL) {
                Interval<Double> current = (Interval<Double>) sv;
                if (states.size() > 0) {
                    Interval<Double> previous = (Interval<Double>) states.get(states.size() - 1).getValue();
                    if (previous.getMaximum() > current.getMinimum()) {
                        throw new InvalidNetworkException(String.format("State value intervals for variable [%s] are not sorted or overlap.", variableName));
                    } else {
                        if (previous.getMaximum().doubleValue() == current.getMinimum().doubleValue() && (previous.getMaximumEndPoint() == IntervalEndPoint.CLOSED && current.getMinimumEndPoint() == IntervalEndPoint.CLOSED)) {
                            throw new InvalidNetworkException(String.format("State value intervals for variable [%s] overlap due to two closed end points.", variableName));
                        }
                    }
                }
            } else {
                if (stateValueType != StateValueType.NONE) {
                    if (!observed.add(sv)) {
                        throw new InvalidNetworkException(String.format("Duplicate state value [%s] found for variable [%s].", sv, variableName));
                    }
                }
            }

            states.add(state);
        }
        return states.toArray(new State[states.size()]);
    }

    static boolean allCharsMatch(String text, CharPredicate<Character, Boolean> predicate) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean match = predicate.execute(c);
            if (!match) {
                return false;
            }
        }
        return true;
    }

    static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }

    static int hexValue(char x) {
        int y;
        if (x >= '0' && x <= '9') {
            y = x - '0';
        } else {
            char z = (char) (x & 0xdf);
            y = z - 'A' + 10;
        }
        return y;
    }

    public static boolean isSpaceChar(char ch) {
        if (ch == ' ' || ch == '\t' || ch == '\u000B' || ch == '\u000C' || ch == '\u00A0' || ch == '\uFEFF' || ch == '\u001A') {
            return true;
        }
        if (ch <= 255) {
            return false;
        }
        return getUnicodeCategory(ch) == UnicodeCategory.SPACE_SEPARATOR;
    }

    public static boolean isNewlineChar(char ch) {
        return ch == '\r'
            || (ch == '\n'
            || ch == '\u0085'
            || ch == '\u2028'
            || ch == '\u2029');
    }

    public static TemporalType parseTemporalType(String text) throws XMLStreamException {
        TemporalType temporalType = TemporalType.CONTEMPORAL;
        if (!isNullOrEmpty(text)) {
            if (text != null && text.equals("initial")) {
                temporalType = TemporalType.INITIAL;
            } else if (text != null && text.equals("contemporal")) {
                temporalType = TemporalType.CONTEMPORAL;
            } else if (text != null && text.equals("terminal")) {
                temporalType = TemporalType.TERMINAL;
            } else if (text != null && text.equals("temporal")) {
                temporalType = TemporalType.TEMPORAL;
            } else {
                throw new XMLStreamException("Temporal type not recognized");
            }
        }
        return temporalType;
    }

    public static Integer getDefaultTime(Variable variable) {
        Integer time;
        TemporalType temporalType = variable.getNode().getTemporalType();
        if (temporalType == TemporalType.TEMPORAL) {
            time = 0;
        } else {
            time = null;
        }
        return time;
    }

    public static Integer getTemporalTime(Variable variable, int offset) {
        Integer time;
        TemporalType temporalType = variable.getNode().getTemporalType();
        if (temporalType == TemporalType.TEMPORAL) {
            time = offset;
        } else {
            time = null;
        }
        return time;
    }

    static boolean isSchedulable(List<Node> nodes, int nodeCount) {

        Integer max = null;
        Set<Integer> orders = new HashSet<Integer>();
        boolean hasTemporal = false;
        {
            for (Node node : nodes) {
                if (node.getTemporalType() == TemporalType.TEMPORAL) {
                    hasTemporal = true;
                    for (Link link : node.getLinks()) {
                        if (link.getTemporalOrder() != 0) {
                            orders.add(link.getTemporalOrder());
                        }
                    }
                }
            }

            for (int order : orders) {
                if (max == null) {
                    max = order;
                } else {
                    max = (int) lcm(max, order);
                }
            }

            if (hasTemporal) {
                if (max == null) {
                    max = 0;
                }
                if (max <= 0) {
                    max = 1;
                }
            }
        }

        if (nodes == null) {
            throw new NullPointerException("nodes");
        }

        Map<Integer, Integer> nodeCounts = new HashMap<Integer, Integer>(nodeCount);
        Set<Integer> visited = new HashSet<Integer>();
        Queue<NodeCount> queue = new LinkedList<NodeCount>();
        int expectedCount = 0;
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node.getTemporalType() == TemporalType.TERMINAL) {
                throw new UnsupportedOperationException("Not supported for terminal nodes");
            }
            int maxCount = node.getTemporalType() == TemporalType.TEMPORAL ? max : 0;
            for (int slice = 0; slice <= maxCount; slice++) {
                Integer time = node.getTemporalType() == TemporalType.TEMPORAL ? slice : null;
                expectedCount++;

                {
                    int nIndex = nodeIndex(node, time, nodeCount);
                    {
                        int countPendingLinks = countPendingLinks(node, time, max);
                        nodeCounts.put(nIndex, countPendingLinks);

                        if (countPendingLinks == 0) {
                            if (!visited.add(nIndex)) {
                                throw new IllegalStateException("Unexpected error");
                            }
                        } else if (countPendingLinks == 1) {
                            queue.add(new NodeCount(node, time));
                        }
                    }
                }
            }
        }

        while (queue.size() > 0) {
            NodeCount queued = queue.remove();
            Node node = queued.node;
            Integer time = queued.count;
            int nIndex = nodeIndex(node, time, nodeCount);
            if (!visited.add(nodeIndex(node, time, nodeCount))) {
                throw new IllegalStateException();
            }
            {
                Integer pendingCount = nodeCounts.get(nIndex);
                if (pendingCount == null) {
                    pendingCount = countPendingLinks(node, time, max);
                    nodeCounts.put(nIndex, pendingCount);
                }
                if (pendingCount != 0) {
                    {
                        nodeCounts.put(nIndex, nodeCounts.get(nIndex) - 1);

                        for (Link link : node.getLinksIn()) {
                            Node parent = link.getFrom();
                            Integer parentTime = null;
                            if (parent.getTemporalType() == TemporalType.TEMPORAL) {
                                parentTime = -link.getTemporalOrder();
                                if (time != null) {
                                    parentTime += time;
                                }
                                if (parentTime < 0) {
                                    continue;
                                }
                            }

                            if (node.getTemporalType() == TemporalType.TEMPORAL && parent.getTemporalType() == TemporalType.INITIAL) {
                                if (time > 0) {
                                    continue;
                                }
                            }
                            int parentIndex = nodeIndex(parent, parentTime, nodeCount);
                            if (!visited.contains(parentIndex)) {

                                Integer parentCount = nodeCounts.get(parentIndex);
                                if (parentCount == null) {
                                    parentCount = countPendingLinks(parent, parentTime, max);
                                    nodeCounts.put(parentIndex, parentCount);
                                }
                                nodeCounts.put(parentIndex, nodeCounts.get(parentIndex) - 1);
                                if (nodeCounts.get(parentIndex) == 1) {
                                    queue.add(new NodeCount(parent, parentTime));
                                }
                            }
                        }
                    }
                    {
                        for (Link link : node.getLinksOut()) {
                            Node child = link.getTo();
                            Integer childTime = null;
                            if (child.getTemporalType() == TemporalType.TEMPORAL) {
                                childTime = link.getTemporalOrder();
                                if (time != null) {
                                    childTime += time;
                                }
                                if (childTime < 0) {
                                    continue;
                                }
                            }

                            if (childTime != null && childTime > max) {
                                continue;
                            }

                            int childIndex = nodeIndex(child, childTime, nodeCount);
                            if (!visited.contains(childIndex)) {
                                Integer childCount = nodeCounts.get(childIndex);
                                if (childCount == null) {
                                    childCount = countPendingLinks(child, childTime, max);
                                    nodeCounts.put(childIndex, childCount);
                                }
                                nodeCounts.put(childIndex, nodeCounts.get(childIndex) - 1);
                                if (nodeCounts.get(childIndex) == 1) {
                                    queue.add(new NodeCount(child, childTime));
                                }
                            }
                        }
                    }
                }
            }
        }
        if (visited.size() == expectedCount) {
            return true;
        }
        return false;
    }

    private static int countPendingLinks(Node node, Integer time, Integer max) {
        int linkCount = 0;

        {
            for (Link link : node.getLinksIn()) {
                Node parent = link.getFrom();
                if (parent.getTemporalType() == TemporalType.INITIAL && time != null) {
                    if (time > 0) {
                        continue;
                    }
                }
                if (parent.getTemporalType() == TemporalType.TERMINAL) {
                    throw new UnsupportedOperationException("Not supported for terminal nodes.");
                }
                if (parent.getTemporalType() == TemporalType.TEMPORAL) {
                    if (link.getTemporalOrder() > 0 && (time - link.getTemporalOrder()) < 0) {
                        continue;
                    }
                }
                linkCount++;
            }
        }
        {
            for (Link link : node.getLinksOut()) {
                Node child = link.getTo();
                if (child.getTemporalType() == TemporalType.TERMINAL) {
                    throw new UnsupportedOperationException("Not supported for terminal nodes.");
                }
                if (link.getTemporalOrder() > 0) {
                    if (time + link.getTemporalOrder() > max) {
                        continue;
                    }
                }
                if (node.getTemporalType() == TemporalType.CONTEMPORAL && child.getTemporalType() == TemporalType.TEMPORAL) {
                    linkCount = linkCount + (max + 1);
                } else {
                    linkCount++;
                }
            }
        }
        return linkCount;
    }

    static double[][] invertCholesky(double[][] nonZeroSubset, MutablePair<Boolean, double[][]> choleskyPair) {
        MutableHolder<Boolean> pdHolder = new MutableHolder<Boolean>();
        choleskyPair.second = cholesky(nonZeroSubset, pdHolder);
        choleskyPair.first = pdHolder.value;
        double[][] chol = choleskyPair.second;

        int len = chol.length;
        double[][] inv = new double[len][];
        for (int i = 0; i < len; i++) {
            inv[i] = new double[len];
            inv[i][i] = 1;
        }

        double[][] A = chol;

        int n = inv.length;

        for (int j = 0; j < n; j++) {
            double[] row = inv[j];
            double[] Aj = A[j];
            double t = Aj[j];

            for (int k = 0; k < n; k++) {
                for (int i = 0; i < j; i++) {
                    row[k] -= inv[i][k] * Aj[i];
                }
                row[k] /= t;
            }
        }

        for (int j = n - 1; j >= 0; j--) {
            double[] invRow = inv[j];
            double t = A[j][j];

            for (int k = 0; k < n; k++) {
                for (int i = j + 1; i < n; i++) {
                    invRow[k] -= inv[i][k] * A[i][j];
                }
                invRow[k] /= t;
            }
        }
        return inv;
    }

    static double[][] cholesky(double[][] invLtL, MutableHolder<Boolean> positiveDef) {
        double[][] l = new double[invLtL.length][];
        for (int i = 0; i < l.length; i++) {
            l[i] = new double[i + 1];
        }

        positiveDef.value = true;
        int N = l.length;

        for (int i = 0; i < N; i++) {

            double sum2 = 0.0;
            double[] newl = l[i];
            double[] thisInvLtL = invLtL[i];

            for (int j = 0; j < i; j++) {

                double sum = 0.0;
                double[] thisl = l[j];

                for (int k = 0; k < j; k++) {
                    sum = sum + thisl[k] * newl[k];
                }

                newl[j] = (thisInvLtL[j] - sum) / thisl[j];
                sum2 += newl[j] * newl[j];
            }

            double check = invLtL[i][i] - sum2;

            if (check > 0.0) {
                newl[i] = Math.sqrt(check);
            } else {
                positiveDef.value = false;
                newl[i] = 0;
            }
        }
        return l;
    }

}
