/*
 * Serializes a three-level array of nullable doubles as XML to a stream, with one row of vectors
 * per variable group. Each group is labelled with its variable's name and the names of its
 * continuous and discrete variables. The layout is the one WeightedVectorWriteAction writes, and
 * ParameterXml.readDoubleTensor reads it back through readGrid. Vector weights are never written
 * here, because the weight factory always yields null.
 */
package com.selreto.learning.parameters;

import com.selreto.WriteStreamAction;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

final class DoubleTensorWriteAction implements WriteStreamAction {

    DoubleTensorWriteAction(NamedVariableGroup[] groups, Double[][][] tensor) {

        this.groups = groups;
        this.tensor = tensor;

    }


    private NamedVariableGroup[] groups;
    private Double[][][] tensor;


    @Override
    public final void write(OutputStream stream) {

        try {

            // Each row is written as stored, without copying.
            ArrayFactory<Double[], Double[]> valuesFactory = new ArrayFactory<Double[], Double[]>() {

                @Override
                public Double[] create(Double[] object) {

                    return object;

                }

            };

            // Always null, so no D element gets a w attribute and a reader sees a missing weight.
            ArrayFactory<Double[], Double> weightsFactory = new ArrayFactory<Double[], Double>() {

                @Override
                public Double create(Double[] object) {

                    return null;

                }

            };

            // No document start or end is written here.
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");

            writer.writeStartElement("A"); // array

            int groupCount = tensor.length;
            // Groups and rows pair by index, so their counts must match; otherwise
            // IllegalStateException.
            if (groups.length != groupCount) {

                throw new IllegalStateException();

            }

            for (int i = 0; i < groupCount; i++) {

                Double[][] groupTarget = tensor[i];

                NamedVariableGroup group = groups[i];

                writer.writeStartElement("B"); // group

                // readGrid uses this i attribute to decide which group's list the following items
                // go into.
                writer.writeAttribute("i", String.valueOf(i));
                writer.writeAttribute("l", group.variable.getName());

                writer.writeStartElement("F"); // continuous variables
                ParameterXml.writeVariables(writer, group.continuous);
                writer.writeEndElement();

                writer.writeStartElement("G"); // discrete variables
                ParameterXml.writeVariables(writer, group.discrete);
                writer.writeEndElement();

                for (int j = 0; j < groupTarget.length; j++) {

                    Double[] d = groupTarget[j];

                    writer.writeStartElement("D"); // data

                    writer.writeAttribute("i", String.valueOf(j));

                    Double weight = weightsFactory.create(d);
                    if (weight != null) {

                        writer.writeAttribute("w", XmlNumbers.formatDouble(weight));

                    }

                    Double[] values = valuesFactory.create(d);

                    // A null entry still gets an E element with its index but no v attribute, so
                    // its position survives and readGrid restores it as null.
                    for (int k = 0; k < values.length; k++) {

                        writer.writeStartElement("E"); // element

                        writer.writeAttribute("i", String.valueOf(k));

                        Double value = values[k];
                        if (value != null) {

                            writer.writeAttribute("v", XmlNumbers.formatDouble(value));

                        }

                        writer.writeEndElement();

                    }

                    writer.writeEndElement();

                }

                writer.writeEndElement();

            }

            writer.writeEndElement();

            // Flushes but does not close; the caller owns the stream.
            writer.flush();

        } catch (XMLStreamException e) {

            throw new RuntimeException(e);

        }

    }

}
