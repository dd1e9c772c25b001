/*
 * Holds the settings for one parameter learning run and converts them to and from a compact XML
 * form. Most setters return early when the value is unchanged and validate before storing, so an
 * instance never holds a negative seed, tolerance or iteration count, or a concurrency of zero or
 * less. write emits element A with the scalar settings as attributes and nested B and C elements
 * filled by InitializationOptions and Priors, and read walks the same elements back. copy gives an
 * independent instance with its own nested options, stop and cancellation handles and no progress
 * listener.
 */
package com.selreto.learning.parameters;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.Stop;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/// <summary>
/// Options for parameter learning.
/// </summary>
public final class ParameterLearningOptions implements Cloneable
{
	/**
	 * Null means getToleranceOrDefault picks a value from convergenceMethod; null is also left out
	 * of the XML and read restores it as null.
	 */
	private Double tolerance = null;

	private int maximumIterations = 100;

	/**
	 * Null is allowed here; like tolerance and seed it is written only when set, and a missing or
	 * empty attribute reads back as null.
	 */
	private Integer maximumConcurrency = null;

	/**
	 * Starts null; setSeed accepts only zero or positive values.
	 */
	private Integer seed;

	private boolean monitorLogLikelihood;

	private boolean calculateStatistics = true;

	private boolean saveHyperparameters = false;

	private InitializationOptions initialization = new InitializationOptions();

	private Priors priors = new Priors();

	private ConvergenceMethod convergenceMethod = ConvergenceMethod.LOG_LIKELIHOOD;

	private TimeSeriesMode timeSeriesMode = TimeSeriesMode.NONE;

	private DecisionPostProcessingMethod decisionPostProcessing = DecisionPostProcessingMethod.NOT_APPLICABLE;

	/**
	 * Not written to XML and never carried into a copy.
	 */
	private ParameterLearningProgress progress = null;

	/**
	 * Never null: the constructor assigns one and setStopping rejects null, and the same holds for
	 * cancellation.
	 */
	private Stop stopping;

	private Cancellation cancellation;

	public ParameterLearningOptions()
	{
		stopping = new StopFlag();
		cancellation = new DefaultCancellation();
	}

	// Copies the options with fresh stop and cancellation handles and no progress.
	final ParameterLearningOptions copy()
	{
		ParameterLearningOptions o = null;
		try
		{
			// Object.clone copies fields shallowly, so the mutable members are replaced below to
			// keep the copy from sharing them with this instance.
			o = (ParameterLearningOptions)clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Not reached while the class implements Cloneable, since Object.clone throws this
			// only for classes that do not.
			throw new UnsupportedOperationException();
		}
		// With its own cancellation and stop flag, stopping or cancelling the copy's run leaves
		// this instance untouched, and the reverse.
		o.setCancellation(new DefaultCancellation());
		o.initialization = initialization.copy();
		o.priors = priors.copy();
		// The copy reports to no listener until one is set on it.
		o.progress = null;
		o.stopping = new StopFlag();

		return o;
	}

	// Writes the options as XML: attributes on element A, initialization in B, priors in C.
	final void write(OutputStream outputStream) throws XMLStreamException
	{
		// The writer uses UTF-8 and writes no XML declaration; it is flushed at the end but not
		// closed, so the stream stays with the caller.
		XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
		xmlWriter.writeStartElement("A");

		// Optional values are written only when set, and read maps an absent attribute back to
		// null.
		if (tolerance != null)
		{
			xmlWriter.writeAttribute("a", XmlNumbers.formatDouble(tolerance));
		}

		{
			// Attribute names are single letters that read looks up verbatim, so renaming one here
			// stops existing documents from loading.
			int value = maximumIterations;
			xmlWriter.writeAttribute("b", String.valueOf(value));
		}

		if (maximumConcurrency != null)
		{
			int value = maximumConcurrency;
			xmlWriter.writeAttribute("c", String.valueOf(value));
		}

		if (seed != null)
		{
			int value = seed;
			xmlWriter.writeAttribute("d", String.valueOf(value));
		}

		{
			boolean value = monitorLogLikelihood;
			xmlWriter.writeAttribute("e", XmlNumbers.formatBoolean(value));
		}

		{
			boolean value = calculateStatistics;
			xmlWriter.writeAttribute("f", XmlNumbers.formatBoolean(value));
		}

		{
			boolean value = saveHyperparameters;
			xmlWriter.writeAttribute("i", XmlNumbers.formatBoolean(value));
		}

		{
			ConvergenceMethod value = convergenceMethod;
			String sValue;
			// Each enum is stored under a string name; a value with no case throws
			// IllegalStateException, so a new enum constant needs a case here and a matching
			// branch in read.
			switch (value)
			{
				case LOG_LIKELIHOOD:
					sValue = "logLikelihood";
					break;
				case PARAMETERS:
					sValue = "parameters";
					break;
				default:
					throw new IllegalStateException();
			}
			xmlWriter.writeAttribute("g", sValue);
		}

		{
			TimeSeriesMode value = timeSeriesMode;
			String sValue;
			switch (value)
			{
				case NONE:
					sValue = "none";
					break;
				case ROLLING:
					sValue = "rolling";
					break;
				case PINNED:
					// PINNED is stored as fixedStart, and read maps that name back to PINNED.
					sValue = "fixedStart";
					break;
				default:
					throw new IllegalStateException();
			}
			xmlWriter.writeAttribute("h", sValue);
		}

		{
			DecisionPostProcessingMethod value = decisionPostProcessing;
			String sValue;
			switch (value)
			{
				case NOT_APPLICABLE:
					sValue = "notApplicable";
					break;
				case UNIFORM:
					sValue = "uniform";
					break;
				case PROBABILITIES:
					sValue = "probabilities";
					break;
				default:
					throw new IllegalStateException();
			}
			xmlWriter.writeAttribute("j", sValue);
		}

		// B and C are children of A and must come before A's end element; every attribute of A has
		// to be written first, because StAX takes attributes only right after a start element.
		xmlWriter.writeStartElement("B");
		initialization.writeXml(xmlWriter);
		xmlWriter.writeEndElement();

		xmlWriter.writeStartElement("C");
		priors.write(xmlWriter);
		xmlWriter.writeEndElement();

		xmlWriter.writeEndElement();
		xmlWriter.flush();
	}

	// Reads the options from XML written by write.
	final void read(InputStream inputStream) throws XMLStreamException
	{
		// Every START_ELEMENT is dispatched by local name, and the switch skips other events such
		// as end elements and text. Any element other than A, B or C aborts with an
		// XMLStreamException carrying its name.
		XMLStreamReader xmlReader = XMLInputFactory.newInstance().createXMLStreamReader(inputStream, "UTF-8");
		while (xmlReader.hasNext())
		{
			int event = xmlReader.next();
			switch (event)
			{
				case XMLStreamReader.START_ELEMENT:
					String localName = xmlReader.getLocalName();
					// Attributes are read with an empty namespace, matching the unprefixed
					// attributes that write produces.
					if (localName != null && localName.equals("A"))
					{
						{
							String attributeValue = xmlReader.getAttributeValue("", "a");
							// An absent or empty attribute restores the null default.
							if (XmlNumbers.isNullOrEmpty(attributeValue))
							{
								tolerance = null;
							}
							else
							{
								tolerance = XmlNumbers.parseDouble(attributeValue);
							}
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "b");
							// write always emits b, so it is parsed with no null check.
							maximumIterations = XmlNumbers.parseInt(attributeValue);
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "c");
							if (XmlNumbers.isNullOrEmpty(attributeValue))
							{
								maximumConcurrency = null;
							}
							else
							{
								maximumConcurrency = XmlNumbers.parseInt(attributeValue);
							}
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "d");
							if (XmlNumbers.isNullOrEmpty(attributeValue))
							{
								seed = null;
							}
							else
							{
								seed = XmlNumbers.parseInt(attributeValue);
							}
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "e");
							monitorLogLikelihood = XmlNumbers.parseBoolean(attributeValue);
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "f");
							calculateStatistics = XmlNumbers.parseBoolean(attributeValue);
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "i");
							saveHyperparameters = XmlNumbers.parseBoolean(attributeValue);
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "g");
							ConvergenceMethod enumValue;
							// Names must match write's spelling exactly; a missing or unknown name
							// throws IllegalStateException instead of keeping the current value,
							// and the same holds for h and j below.
							if (attributeValue != null && attributeValue.equals("logLikelihood"))
							{
								enumValue = ConvergenceMethod.LOG_LIKELIHOOD;
							}
							else if (attributeValue != null && attributeValue.equals("parameters"))
							{
								enumValue = ConvergenceMethod.PARAMETERS;
							}
							else
							{
								throw new IllegalStateException();
							}
							convergenceMethod = enumValue;
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "h");
							TimeSeriesMode enumValue;
							if (attributeValue != null && attributeValue.equals("none"))
							{
								enumValue = TimeSeriesMode.NONE;
							}
							else if (attributeValue != null && attributeValue.equals("rolling"))
							{
								enumValue = TimeSeriesMode.ROLLING;
							}
							else if (attributeValue != null && attributeValue.equals("fixedStart"))
							{
								enumValue = TimeSeriesMode.PINNED;
							}
							else
							{
								throw new IllegalStateException();
							}
							timeSeriesMode = enumValue;
						}

						{
							String attributeValue = xmlReader.getAttributeValue("", "j");
							DecisionPostProcessingMethod enumValue;
							if (attributeValue != null && attributeValue.equals("notApplicable"))
							{
								enumValue = DecisionPostProcessingMethod.NOT_APPLICABLE;
							}
							else if (attributeValue != null && attributeValue.equals("uniform"))
							{
								enumValue = DecisionPostProcessingMethod.UNIFORM;
							}
							else if (attributeValue != null && attributeValue.equals("probabilities"))
							{
								enumValue = DecisionPostProcessingMethod.PROBABILITIES;
							}
							else
							{
								throw new IllegalStateException();
							}
							decisionPostProcessing = enumValue;
						}

					}
					else if (localName != null && localName.equals("B"))
					{
						// The reader, still on the B start element, is handed to
						// InitializationOptions; likewise C goes to Priors, which reads only that
						// element's attributes.
						initialization.readXml(xmlReader);
					}
					else if (localName != null && localName.equals("C"))
					{
						priors.read(xmlReader);
					}
					else
					{
						throw new XMLStreamException(localName);
					}
					break;
			}
		}
	}

	/// <summary>
	/// The maximum concurrency. Any non null value must be greater than zero.
	/// </summary>
	public final Integer getMaximumConcurrency()
	{
		return maximumConcurrency;
	}

	public final void setMaximumConcurrency(Integer value)
	{
		// Equal values, including both null, return before validation, so setting the current
		// value is a no-op.
		if (maximumConcurrency == null ? value == null : maximumConcurrency.equals(value))
		{
			return;
		}
		else
		{
			// Zero and negatives throw, while null clears the setting; for example 4 is stored and
			// 0 throws.
			if (value != null && !(value > 0))
			{
				throw new IllegalArgumentException("Value must be either greater than zero, or null.");
			}
			maximumConcurrency = value;
		}
	}

	/// <summary>
	/// The convergence method. Default is <see cref="ConvergenceMethod.LOG_LIKELIHOOD" />.
	/// </summary>
	public final ConvergenceMethod getConvergenceMethod()
	{
		return convergenceMethod;
	}

	public final void setConvergenceMethod(ConvergenceMethod value)
	{
		// Null is not rejected here; write and getToleranceOrDefault then throw, because none of
		// their cases match.
		if (convergenceMethod == value)
		{
			return;
		}
		else
		{
			convergenceMethod = value;
		}
	}

	/// <summary>
	/// Whether statistics are calculated. Default is true.
	/// </summary>
	public final boolean getCalculateStatistics()
	{
		return calculateStatistics;
	}

	public final void setCalculateStatistics(boolean value)
	{
		if (calculateStatistics == value)
		{
			return;
		}
		else
		{
			calculateStatistics = value;
		}
	}

	/// <summary>
	/// Whether hyperparameters are saved. Default is false.
	/// </summary>
	public final boolean getSaveHyperparameters()
	{
		return saveHyperparameters;
	}

	public final void setSaveHyperparameters(boolean value)
	{
		if (saveHyperparameters == value)
		{
			return;
		}
		else
		{
			saveHyperparameters = value;
		}
	}

	/// <summary>
	/// Whether the log likelihood is monitored. Default is false.
	/// </summary>
	public final boolean getMonitorLogLikelihood()
	{
		return monitorLogLikelihood;
	}

	public final void setMonitorLogLikelihood(boolean value)
	{
		if (monitorLogLikelihood == value)
		{
			return;
		}
		else
		{
			monitorLogLikelihood = value;
		}
	}

	/// <summary>
	/// Gets the priors object.
	/// </summary>
	public final Priors getPriors()
	{
		// Returns the live Priors instance, so changes made through it apply to these options
		// directly; getInitialization behaves the same way.
		return priors;
	}

	/// <summary>
	/// The seed used during randomization. Non null values must be greater
	/// than or equal to zero.
	/// </summary>
	public final Integer getSeed()
	{
		return seed;
	}

	public final void setSeed(Integer value)
	{
		if (seed == null ? value == null : seed.equals(value))
		{
			return;
		}
		else
		{
			// Zero is a valid seed; only negative values throw.
			if (value != null && value < 0)
			{
				throw new IllegalArgumentException("Value cannot be negative.");
			}
			seed = value;
		}
	}

	/// <summary>
	/// The <see cref="InitializationOptions" /> used in parameter learning.
	/// </summary>
	public final InitializationOptions getInitialization()
	{
		return initialization;
	}

	/// <summary>
	/// Gets or sets the decision post processing method.
	/// Default is <see cref="DecisionPostProcessingMethod.NOT_APPLICABLE" />.
	/// </summary>
	public final DecisionPostProcessingMethod getDecisionPostProcessing()
	{
		return decisionPostProcessing;
	}

	public final void setDecisionPostProcessing(DecisionPostProcessingMethod value)
	{
		if (decisionPostProcessing == value)
		{
			return;
		}
		else
		{
			decisionPostProcessing = value;
		}
	}

	/// <summary>
	/// Gets or sets the time series mode.
	/// Default is <see cref="TimeSeriesMode.NONE" />.
	/// </summary>
	public final TimeSeriesMode getTimeSeriesMode()
	{
		return timeSeriesMode;
	}

	public final void setTimeSeriesMode(TimeSeriesMode value)
	{
		if (timeSeriesMode == value)
		{
			return;
		}
		else
		{
			timeSeriesMode = value;
		}
	}

	/// <summary>
	/// The maximum number of iterations. Default is 100.
	/// </summary>
	public final int getMaximumIterations()
	{
		return maximumIterations;
	}

	public final void setMaximumIterations(int value)
	{
		if (maximumIterations == value)
		{
			return;
		}
		else
		{
			// Zero passes; only negative values throw.
			if (!(value >= 0))
			{
				throw new IllegalArgumentException("Value cannot be negative.");
			}
			maximumIterations = value;
		}
	}

	/// <summary>
	/// The <see cref="Stop" /> handle used for stopping parameter learning.
	/// </summary>
	public final Stop getStopping()
	{
		return stopping;
	}

	public final void setStopping(Stop value)
	{
		if (stopping == value)
		{
			return;
		}
		else
		{
			if (value == null)
			{
				throw new NullPointerException("value");
			}
			stopping = value;
		}
	}

	/// <summary>
	/// The <see cref="Cancellation" /> handle used for cancelling parameter learning.
	/// </summary>
	public final Cancellation getCancellation()
	{
		return cancellation;
	}

	public final void setCancellation(Cancellation value)
	{
		if (cancellation == value)
		{
			return;
		}
		else
		{
			if (value == null)
			{
				throw new NullPointerException("value");
			}
			cancellation = value;
		}
	}

	/// <summary>
	/// The optional <see cref="ParameterLearningProgress" /> instance used to monitor progress.
	/// </summary>
	public final ParameterLearningProgress getProgress()
	{
		return progress;
	}

	/**
	 * Null is allowed and means no progress listener.
	 */
	public final void setProgress(ParameterLearningProgress value)
	{
		if (progress == value)
		{
			return;
		}
		else
		{
			progress = value;
		}
	}

	/// <summary>
	/// The tolerance, or when null the default for the convergence method.
	/// </summary>
	public final double getToleranceOrDefault()
	{
		// An explicit tolerance wins; otherwise the default follows convergenceMethod. For
		// example, a null tolerance with PARAMETERS gives 0.001 and with LOG_LIKELIHOOD gives
		// 0.00001, while any other method value, including null, throws IllegalStateException.
		if (tolerance != null)
		{
			return tolerance;
		}
		else
		{
			if (convergenceMethod == ConvergenceMethod.LOG_LIKELIHOOD)
			{
				return 0.00001;
			}
			else if (convergenceMethod == ConvergenceMethod.PARAMETERS)
			{
				return 0.001;
			}
			else
			{
				throw new IllegalStateException();
			}
		}
	}

	/// <summary>
	/// The convergence threshold. If null a default value is chosen based on the
	/// <see cref="ConvergenceMethod" />.
	/// <para>
	/// If the convergence method is <see cref="ConvergenceMethod.LOG_LIKELIHOOD" />
	/// then the default tolerance is 1.0E-05, for <see cref="ConvergenceMethod.PARAMETERS" /> it is 0.001.
	/// </para>
	/// </summary>
	public final Double getTolerance()
	{
		return tolerance;
	}

	public final void setTolerance(Double value)
	{
		if (tolerance == null ? value == null : tolerance.equals(value))
		{
			return;
		}
		else
		{
			// Zero is accepted, and null returns to the default for the convergence method.
			if (value != null && value < 0.0)
			{
				throw new IllegalArgumentException("Value cannot be negative.");
			}
			tolerance = value;
		}
	}
}
