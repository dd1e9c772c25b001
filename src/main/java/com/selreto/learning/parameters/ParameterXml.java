package com.selreto.learning.parameters;

import com.selreto.NameValuesReader;
import com.selreto.NameValuesWriter;
import com.selreto.Variable;
import com.selreto.WriteStreamAction;

import java.io.IOException;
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

class ParameterXml {

	private double[] counts;
	private double total;


	/**
	 * One H element per variable, in list order, with its index and name; readGrid compares these
	 * names position by position.
	 */
	static void writeVariables(XMLStreamWriter writer, List<Variable> variables) throws XMLStreamException {

		for (int i = 0; i < variables.size(); i++) {

			writer.writeStartElement("H");

			writer.writeAttribute("i", String.valueOf(i));
			writer.writeAttribute("n", variables.get(i).getName());

			writer.writeEndElement();

		}

	}

	/**
	 * The source array is captured, not copied, and written whenever the writer runs the action;
	 * XML errors become RuntimeException.
	 */
	public static void writeDoubleArray(String key, NameValuesWriter writer, final double[] source) {

		writer.write(key, new WriteStreamAction() {

			private double[] values = source;


			@Override
			public void write(OutputStream stream) {

				try {

					writeDoubles(values, stream);

				} catch (XMLStreamException e) {

					throw new RuntimeException(e);

				}

			}

		});

	}

	private static double[] toDoubleArray(List<Double> values) {

		double[] items = new double[values.size()];
		for (int i = 0; i < items.length; i++) {

			items[i] = values.get(i);

		}

		return items;

	}

	public static void writeDoubles(double[] values, OutputStream stream) throws XMLStreamException {

		// Flushes but does not close, leaving the stream to the caller.
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, "UTF-8");

		writer.writeStartElement("I"); // items
		for (double item : values) {

			writer.writeStartElement("J"); // item
			writer.writeAttribute("v", XmlNumbers.formatDouble(item));
			writer.writeEndElement();

		}

		writer.writeEndElement();

		writer.flush();

	}

	public static double[] readDoubles(InputStream stream) {

		try {

			XMLInputFactory factory = XMLInputFactory.newInstance();
			// DTDs and external entities are turned off, so the parser resolves no external
			// content.
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			XMLStreamReader reader = factory.createXMLStreamReader(stream, "UTF-8");

			List<Double> values = new ArrayList<Double>();

			while (reader.hasNext()) {

				int event = reader.next();

				switch (event) {

					case XMLStreamConstants.START_ELEMENT: {

						String localName = reader.getLocalName();

						// Any J element is read wherever it sits, in document order, and other
						// elements are ignored. Its v attribute is parsed with no missing-value
						// check.
						if (localName != null && localName.equals("J")) {

							double value = XmlNumbers.parseDouble(reader.getAttributeValue("", "v"));

							values.add(value);

						}

						break;

					}

				}

			}

			return toDoubleArray(values);

		} catch (XMLStreamException e) {

			throw new RuntimeException(e);

		}

	}


	/**
	 * Parses in one pass, then validates names and builds the result. creator turns an item's
	 * entries and weight into one value, arrayFactory makes a row of the given length, and
	 * rowFactory makes the outer array of groups.length rows.
	 */
	private static <T> T[][] readGrid(NamedVariableGroup[] groups, Combiner<Double[], Double, T> creator, InputStream stream, ArrayFactory<Integer, T[]> arrayFactory, ArrayFactory<Integer, T[][]> rowFactory) {

		try {

			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

			XMLStreamReader reader = factory.createXMLStreamReader(stream, "UTF-8");

			List<List<List<Double>>> allItems = new ArrayList<List<List<Double>>>(groups.length);
			List<List<Double>> weights = new ArrayList<List<Double>>(groups.length);
			List<List<String>> continuousNames = new ArrayList<List<String>>(groups.length);
			List<List<String>> discreteNames = new ArrayList<List<String>>(groups.length);

			for (int i = 0; i < groups.length; i++) {

				allItems.add(new ArrayList<List<Double>>());
				weights.add(new ArrayList<Double>());
				continuousNames.add(new ArrayList<String>());
				discreteNames.add(new ArrayList<String>());

			}

			List<String> groupNames = new ArrayList<String>(groups.length);

			// currentAttributes is the name list opened by the last F or G, and currentGroup and
			// currentItem hold the indexes from the last B and D. An H, D or E that comes before
			// its parent fails on the null or -1.
			List<String> currentAttributes = null;
			int currentGroup = -1;
			int currentItem = -1;

			while (reader.hasNext()) {

				int event = reader.next();

				switch (event) {

					case XMLStreamConstants.START_ELEMENT: {

						String localName = reader.getLocalName();

						if (localName != null && localName.equals("G")) {

							discreteNames.set(currentGroup, new ArrayList<String>());
							currentAttributes = discreteNames.get(currentGroup);

						} else if (localName != null && localName.equals("F")) {

							continuousNames.set(currentGroup, new ArrayList<String>());
							currentAttributes = continuousNames.get(currentGroup);

						} else if (localName != null && localName.equals("H")) {

							String value = reader.getAttributeValue("", "n");

							currentAttributes.add(value);

						} else if (localName != null && localName.equals("B")) {

							// Items are placed by this i attribute, but groupNames grows in
							// document order, so the name check below lines up only when groups
							// appear in index order.
							currentGroup = XmlNumbers.parseInt(reader.getAttributeValue("", "i"));

							List<List<Double>> groupTarget = new ArrayList<List<Double>>();

							allItems.set(currentGroup, groupTarget);
							weights.set(currentGroup, new ArrayList<Double>());

							groupNames.add(reader.getAttributeValue("", "l"));

						} else if (localName != null && localName.equals("D")) {

							// Items are appended in document order and the i attribute is only
							// used to look the item up later, so D elements must appear in index
							// order.
							currentItem = XmlNumbers.parseInt(reader.getAttributeValue("", "i"));

							allItems.get(currentGroup).add(new ArrayList<Double>());

							String w = reader.getAttributeValue("", "w");

							Double weight = null;
							// A missing w gives a null weight.
							if (!XmlNumbers.isMissing(w)) {

								weight = XmlNumbers.parseDouble(w);

							}

							weights.get(currentGroup).add(weight);

						} else if (localName != null && localName.equals("E")) {

							int itemIndex = XmlNumbers.parseInt(reader.getAttributeValue("", "i"));

							String sv = reader.getAttributeValue("", "v");

							Double value = null;
							if (!XmlNumbers.isMissing(sv)) {

								value = XmlNumbers.parseDouble(sv);

							}

							List<Double> itemTarget = allItems.get(currentGroup).get(currentItem);

							// Entries must arrive in index order with no gaps: an E whose i
							// differs from the number of entries already read throws
							// IllegalStateException.
							if (itemTarget.size() != itemIndex) {

								throw new IllegalStateException();

							}

							itemTarget.add(value);

						}

						break;

					}

				}

			}

			T[][] target = rowFactory.create(groups.length);

			for (int groupIndex = 0; groupIndex < target.length; groupIndex++) {

				List<List<Double>> groupSource = allItems.get(groupIndex);

				NamedVariableGroup group = groups[groupIndex];

				target[groupIndex] = arrayFactory.create(groupSource.size());

				// The stored group label must equal the group variable's name; two nulls count as
				// equal.
				if (groupNames.get(groupIndex) != null ? !groupNames.get(groupIndex).equals(group.variable.getName()) : group.variable.getName() != null) {

					throw new IllegalStateException();

				}

				// Names are checked in order up to the group's own count; fewer stored names throw
				// IndexOutOfBoundsException.
				for (int i = 0; i < group.continuous.size(); i++) {

					if (group.continuous.get(i).getName() != null ? !group.continuous.get(i).getName().equals(continuousNames.get(groupIndex).get(i)) : continuousNames.get(groupIndex).get(i) != null) {

						throw new IllegalStateException();

					}

				}

				for (int i = 0; i < group.discrete.size(); i++) {

					if (group.discrete.get(i).getName() != null ? !group.discrete.get(i).getName().equals(discreteNames.get(groupIndex).get(i)) : discreteNames.get(groupIndex).get(i) != null) {

						throw new IllegalStateException();

					}

				}

				for (int i = 0; i < groupSource.size(); i++) {

					List<Double> itemItems = groupSource.get(i);

					Double[] values = itemItems.toArray(new Double[itemItems.size()]);

					Double weight = weights.get(groupIndex).get(i);

					target[groupIndex][i] = creator.combine(values, weight);

				}

			}

			return target;

		} catch (XMLStreamException e) {

			throw new RuntimeException(e);

		}

	}


	public static void writeWeightedVectors(String key, DoubleVector[][] source, NameValuesWriter writer, NamedVariableGroup[] variables) {

		writer.write(key, new WeightedVectorWriteAction(variables, source));

	}

	public static void writeDoubleTensor(String key, Double[][][] source, NameValuesWriter writer, NamedVariableGroup[] variables) {

		writer.write(key, new DoubleTensorWriteAction(variables, source));

	}

	public static Double[][][] readDoubleTensor(String key, NameValuesReader reader, NamedVariableGroup[] variables) {

		InputStream stream = reader.read(key);

		try {

			// The weight is dropped, and each item is its entry array as read.
			return readGrid(
				variables,
				new Combiner<Double[], Double, Double[]>() {

					@Override
					public Double[] combine(Double[] data, Double weight) {
						return data;
					}

				},
				stream,
				new ArrayFactory<Integer, Double[][]>() {

					@Override
					public Double[][] create(Integer size) {
						return new Double[size][];
					}

				},
				new ArrayFactory<Integer, Double[][][]>() {

					@Override
					public Double[][][] create(Integer size) {
						return new Double[size][][];
					}

				}
			);

		} finally {

			// The stream is closed even when reading fails; an IOException from close is rethrown
			// unchecked.
			try {

				stream.close();

			} catch (IOException e) {

				throw new RuntimeException(e);

			}

		}

	}


	public static DoubleVector[][] readWeightedVectors(String key, NameValuesReader reader, NamedVariableGroup[] variables) {

		InputStream stream = reader.read(key);

		try {

			// Each item becomes a WeightedVector over its entries and stored weight.
			return readGrid(variables, new Combiner<Double[], Double, DoubleVector>() {

				@Override
				public DoubleVector combine(Double[] data, Double weight) {
					return new WeightedVector(data, weight);
				}

			}, stream, new ArrayFactory<Integer, DoubleVector[]>() {

				@Override
				public DoubleVector[] create(Integer size) {
					return new DoubleVector[size];
				}

			},
			new ArrayFactory<Integer, DoubleVector[][]>() {

				@Override
				public DoubleVector[][] create(Integer size) {
					return new DoubleVector[size][];
				}

			});

		} finally {

			try {

				stream.close();

			} catch (IOException e) {

				throw new RuntimeException(e);

			}

		}

	}

	public static double[] readDoubleArrayFrom(String key, NameValuesReader reader) {

		InputStream stream = reader.read(key);

		try {

			return ParameterXml.readDoubles(stream);

		} finally {

			try {

				stream.close();

			} catch (IOException e) {

				throw new RuntimeException(e);

			}

		}

	}

	/**
	 * Copies the counts after checking them: there must be at least one, none may be negative, and
	 * their sum must be finite.
	 */
	public ParameterXml(double[] values) {

		if (values.length == 0) {

			throw new UnsupportedOperationException("Zero dimensional distributions not supported");

		}

		counts = new double[values.length];

		for (int i = 0; i < values.length; i++) {

			double value = values[i];
			if (value < 0) {

				throw new IllegalArgumentException("Counts cannot be negative");

			}

			counts[i] = value;
			total += value;

		}

		if (Double.isInfinite(total)) {

			throw new UnsupportedOperationException("Infinite counts not supported");

		}

	}

	public double probability(int index) {

		// All-zero counts give no defined proportions.
		if (total == 0) {

			throw new IllegalStateException();

		}

		// Example: counts [1, 3] give a total of 4 and probability(1) = 0.75.
		return counts[index] / total;

	}

	public double variance(int index) {

		double p = probability(index);

		// The variance of one component of a Dirichlet distribution with these counts as
		// parameters; for counts [1, 3], index 1 gives 0.75 × 0.25 / 5 = 0.0375.
		return (p * (1 - p)) / (1 + total);

	}

}
