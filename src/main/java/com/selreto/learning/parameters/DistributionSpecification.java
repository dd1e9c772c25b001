package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
* Specifies how learning should be performed for a node distribution.
*/
	
public final class DistributionSpecification {

    final void copyTo(DistributionSpecification other) {
        other.initialize = initialize;
        other.discretePriorMethod = discretePriorMethod;
    }

    // Element "A" is the root, element "B" a specification.
    // Attributes: b = node, a = initialize, e = discrete prior method, c = order, d = related node.
    static void writeSpecifications(List<DistributionSpecification> specifications, OutputStream output) throws XMLStreamException {

        var factory = XMLOutputFactory.newInstance();
        var writer = factory.createXMLStreamWriter(output, "UTF-8");

        writer.writeStartElement("A");

        for (var specification : specifications) {

            writer.writeStartElement("B");

            var node = specification.getNode();

            writer.writeAttribute("b", node.getName());

            if (specification.getInitialize() != null) {
                writer.writeAttribute("a", XmlNumbers.formatBoolean(specification.getInitialize()));
            }

            if (specification.discretePriorMethod != null) {
                writer.writeAttribute("e", XmlNumbers.formatDiscretePriorMethod(specification.discretePriorMethod));
            }

            var key = specification.getKey();

            writer.writeAttribute("c", String.valueOf(key.getOrder()));
            if (key.getRelatedNode()!=null) {
                writer.writeAttribute("d", key.getRelatedNode().getName());
            }

            writer.writeEndElement();
        }

        writer.writeEndElement();
        writer.flush();
    }

    static List<DistributionSpecification> readSpecifications(Network network, InputStream input) throws XMLStreamException {

        var factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        var reader = factory.createXMLStreamReader(input, "UTF-8");

        List<DistributionSpecification> specifications = new ArrayList<DistributionSpecification>();

        while (reader.hasNext()) {
            int event;
            event = reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    var localName = reader.getLocalName();
                    if (localName != null) {
                        if (localName.equals("B")) {
                            var nodeStr = reader.getAttributeValue("", "b");
                            var node = network.getNodes().get(nodeStr);

                            var orderStr = reader.getAttributeValue("", "c");
                            int order = XmlNumbers.parseInt(orderStr);

                            Node other = null;
                            var otherStr = reader.getAttributeValue("", "d");
                            if (!XmlNumbers.isNullOrEmpty(otherStr)) {
                                other = network.getNodes().get(otherStr);
                            }

                            var distributionKey = new NodeDistributionKey(order, other);

                            var distributionSpecification = new DistributionSpecification(node, distributionKey);

                            var strInitialize = reader.getAttributeValue("", "a");
                            String strDiscretePriorMethod;
                            if(!XmlNumbers.isNullOrEmpty(strInitialize)){
                                distributionSpecification.setInitialize(XmlNumbers.parseBoolean(strInitialize));
                            }
                            if (!XmlNumbers.isNullOrEmpty(strDiscretePriorMethod = reader.getAttributeValue("", "e"))){
                                distributionSpecification.discretePriorMethod = XmlNumbers.parseDiscretePriorMethod(strDiscretePriorMethod);
                            }
                            specifications.add(distributionSpecification);
                        }
                    }
                    break;
            }

        }

        return specifications;

    }

    private Node node;

    private NodeDistributionKey key;

    private Boolean initialize;
    private DiscretePriorMethod discretePriorMethod;
    
    private TriConsumer<Node,NodeDistributionKey,Distribution> onDistributionUpdate;
    /**
    * Gets the callback that receives each updated distribution.
    */
    final TriConsumer<Node,NodeDistributionKey,Distribution> getOnDistributionUpdate(){
        return onDistributionUpdate;
    }
    final void setOnDistributionUpdate(TriConsumer<Node,NodeDistributionKey,Distribution> onDistributionUpdate){
        this.onDistributionUpdate=onDistributionUpdate;
    }
    
    /**
    * Create a new DistributionSpecification instance.
    *
    * @param node The node to which this specification applies.
    * @throws NullPointerException An argument is null.
    * @throws IllegalArgumentException A function node was provided.
    */
    public DistributionSpecification(Node node) {
        this(node, new NodeDistributionKey(0, null));
    }

    /**
    * Create a new DistributionSpecification instance.
    *
    * @param node The node to which this specification applies.
    * @param order The order of the distribution.
    * @throws NullPointerException An argument is null.
    * @throws IllegalArgumentException A function node was provided, or the order is negative.
    */
    public DistributionSpecification(Node node, int order) {
        this(node, new NodeDistributionKey(order));
    }
    
    public DistributionSpecification(Node node, NodeDistributionKey key) {
        if (node == null) throw new NullPointerException("node");
        if (XmlNumbers.isFunctionNode(node, false)) {
            throw new IllegalArgumentException("Cannot learn function node [" + node.getName() + "].");
        }
        if (key.getOrder()<0) {
            throw new IllegalArgumentException("order: Value cannot be negative.");
        }
        this.node = node;
        this.key = key;
    }
    
    /**
    * Returns whether distributions should be initialized prior to learning.
    * @return true if distributions should be initialized prior to learning.
    */
    public final Boolean getInitialize() {
        return initialize;
    }
    
    /**
    * Set whether distributions should be initialized prior to learning.
    * @param value true if distributions should be initialized prior to learning.
    */
    public final void setInitialize(Boolean value) {
        if (initialize == null) {
            if (value == null) {
                return;
            }
        } else if (initialize.equals(value)) {
            return;
        }
        initialize = value;
    }
    
    /**
    * Gets an option specifying the prior method for initializing discrete CPTs. The default
    * is null.
    * @return An option specifying the prior method for initializing discrete CPTs.
    */
    public final DiscretePriorMethod getDiscretePriorMethod(){
        return discretePriorMethod;
    }
    
    /**
    * Sets an option specifying the prior method for initializing discrete CPTs. The default
    * is null.
    * @param value An option specifying the prior method for initializing discrete CPTs.
    */
    public final void setDiscretePriorMethod(DiscretePriorMethod value){
        if (discretePriorMethod==null){
            if (value==null){
                return;
            }
        }else if (discretePriorMethod.equals(value)){
            return;
        }
        discretePriorMethod=value;
    }
    
    /**
    * Gets the node referenced by this distribution specification.
    * @return The node referenced by this distribution specification.
    */
    public final Node getNode(){
        return node;
    }
    /**
    * Gets the order (zero, one, two, etc) referenced by this distribution
    * specification.
    * @return The order referenced by this distribution specification.
    */
    public final int getOrder() {
        return key.getOrder();
    }

    public final NodeDistributionKey getKey() {
        return key;
    }
}
