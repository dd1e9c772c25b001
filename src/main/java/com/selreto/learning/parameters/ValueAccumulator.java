/*
 * Holds one running double that merge adds partial totals into. It round-trips through a
 * one-element XML document, so a total built in one place can be rebuilt in another.
 */
package com.selreto.learning.parameters;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Calculates the values sum in such a way that it can be re-created after distribution.
 * 
 */
final class ValueAccumulator {

    /**
     * The current accumulated value.
     */
    private double value;

    /**
     * Gets the value of this accumulator.
     */
    public final double getValue() {
        return this.value;
    }

    /**
     * Sets the value for this accumulator to an initial value.
     */
    public final void setValue(double value) {
        this.value = value;
    }

    //
    // merges another instance of the accumulator.
    //
    public final void merge(ValueAccumulator other) {
        // Plain addition, so merging in any order gives the same total up to floating-point
        // rounding.
        value += other.value;
    }

    private static final String ElementA = "A";
    private static final String AttributeA = "a";

    // 
    // writes out the accumulated values.
    //
    public final void writeXml(OutputStream stream) throws XMLStreamException {
        // Writes a single element that carries the value as one attribute, formatted by XmlNumbers
        // so that readXml can parse it back.
        XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");
        xml.writeStartElement(ElementA);
        xml.writeAttribute(AttributeA, XmlNumbers.format(value));
        xml.writeEndElement();
        // Flushes but does not close the writer, leaving the stream open for the caller.
        xml.flush();
    }

    // 
    // reads in the values used during recalculation.
    //
    public final void readXml(InputStream stream) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // the accumulator format uses no DTD or external entities
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xml = factory.createXMLStreamReader(stream, "UTF-8");
        // Scans the whole document. If several matching elements appear, the last one wins; a
        // document with none leaves the value unchanged.
        while (xml.hasNext()) {
            switch (xml.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    String name;
                    if ((name = xml.getLocalName()) != null && name.equals(ElementA)) {
                        this.value = XmlNumbers.parse(xml.getAttributeValue("", AttributeA));
                    }
                    break;
            }
        }
    }
}
