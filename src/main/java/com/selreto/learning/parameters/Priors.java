/*
 * Stores the prior strengths used during learning: a simple variance, continuous and discrete
 * priors, a global covariance switch and a discrete prior method. The numeric setters reject
 * negative values and skip unchanged ones. write and read deal only in attributes on an element
 * the caller has already opened, which ParameterLearningOptions does as element C. copy is a
 * shallow clone, which is enough because every field is a primitive or an enum.
 */
package com.selreto.learning.parameters;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/// <summary>
/// Prior parameter values used in parameter learning.
/// </summary>
public final class Priors implements Cloneable
{
	private static final DiscretePriorMethod DEFAULT_DISCRETE_PRIOR_METHOD = DiscretePriorMethod.UNIFORM;

	private double simpleVariance = 0.0;

	private double continuous = 1.0;

	private double discrete = 1.0;

	private boolean includeGlobalCovariance = true;

	private DiscretePriorMethod discretePriorMethod = DEFAULT_DISCRETE_PRIOR_METHOD;

	/**
	 * Package-private, so only code in this package can create instances.
	 */
	Priors()
	{
	}

	final Priors copy()
	{
		try
		{
			return (Priors)clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Writes all five attributes every time, under full names instead of letters; it must be
	 * called while the writer is still on the open start element, before any child content.
	 */
	final void write(XMLStreamWriter xmlWriter) throws XMLStreamException
	{
		{
			double value = simpleVariance;
			xmlWriter.writeAttribute("simpleVariance", XmlNumbers.formatDouble(value));
		}

		{
			double value = continuous;
			xmlWriter.writeAttribute("continuous", XmlNumbers.formatDouble(value));
		}

		{
			double value = discrete;
			xmlWriter.writeAttribute("discrete", XmlNumbers.formatDouble(value));
		}

		{
			boolean value = includeGlobalCovariance;
			xmlWriter.writeAttribute("includeGlobalCovariance", XmlNumbers.formatBoolean(value));
		}

		{
			DiscretePriorMethod value = discretePriorMethod;
			xmlWriter.writeAttribute("discretePriorMethod", XmlNumbers.formatDiscretePriorMethod(value));
		}

	}

	/**
	 * Expects the reader on the start element that write filled; each attribute is parsed with no
	 * null check, since write always emits all five.
	 */
	final void read(XMLStreamReader xmlReader)
	{
		{
			String attributeValue = xmlReader.getAttributeValue("", "simpleVariance");
			simpleVariance = XmlNumbers.parseDouble(attributeValue);
		}

		{
			String attributeValue = xmlReader.getAttributeValue("", "continuous");
			continuous = XmlNumbers.parseDouble(attributeValue);
		}

		{
			String attributeValue = xmlReader.getAttributeValue("", "discrete");
			discrete = XmlNumbers.parseDouble(attributeValue);
		}

		{
			String attributeValue = xmlReader.getAttributeValue("", "includeGlobalCovariance");
			includeGlobalCovariance = XmlNumbers.parseBoolean(attributeValue);
		}

		{
			String attributeValue = xmlReader.getAttributeValue("", "discretePriorMethod");
			discretePriorMethod = XmlNumbers.parseDiscretePriorMethod(attributeValue);
		}

	}

	@Override
	public final String toString()
	{
		return "";
	}

	/// <summary>
	/// Sets the simple variance, continuous and discrete priors to 0.0
	/// </summary>
	public final void zeroAll()
	{
		// includeGlobalCovariance and discretePriorMethod keep their current values.
		simpleVariance = 0.0;
		continuous = 0.0;
		discrete = 0.0;
	}

	/// <summary>
	/// The simple variance prior.
	/// </summary>
	/// <remarks>
	/// This value must be non negative. Default is 0.0.
	/// </remarks>
	public final double getSimpleVariance()
	{
		return simpleVariance;
	}

	public final void setSimpleVariance(double value)
	{
		// An equal value returns early and a negative one throws before anything is stored, so 0.0
		// is accepted; setContinuous and setDiscrete follow the same rule.
		if (simpleVariance == value)
		{
			return;
		}
		else
		{
			if (value < 0.0)
			{
				throw new IllegalArgumentException("Value must be non negative.");
			}
			simpleVariance = value;
		}
	}

	/// <summary>
	/// The <see cref="DiscretePriorMethod" /> to use.
	/// </summary>
	/// <remarks>
	/// Default is <see cref="DiscretePriorMethod.UNIFORM" />
	/// </remarks>
	public final DiscretePriorMethod getDiscretePriorMethod()
	{
		return discretePriorMethod;
	}

	public final void setDiscretePriorMethod(DiscretePriorMethod value)
	{
		if (discretePriorMethod == value)
		{
			return;
		}
		else
		{
			discretePriorMethod = value;
		}
	}

	/// <summary>
	/// The continuous prior.
	/// </summary>
	/// <remarks>
	/// This value must be non negative. Default is 1.0.
	/// </remarks>
	public final double getContinuous()
	{
		return continuous;
	}

	public final void setContinuous(double value)
	{
		if (continuous == value)
		{
			return;
		}
		else
		{
			if (value < 0.0)
			{
				throw new IllegalArgumentException("Value cannot be negative.");
			}
			continuous = value;
		}
	}

	/// <summary>
	/// Whether to include global covariance.
	/// </summary>
	/// <remarks>
	/// Default is true.
	/// </remarks>
	public final boolean getIncludeGlobalCovariance()
	{
		return includeGlobalCovariance;
	}

	public final void setIncludeGlobalCovariance(boolean value)
	{
		if (includeGlobalCovariance == value)
		{
			return;
		}
		else
		{
			includeGlobalCovariance = value;
		}
	}

	/// <summary>
	/// The discrete prior.
	/// </summary>
	/// <remarks>
	/// This value must be non negative. Default is 1.0.
	/// </remarks>
	public final double getDiscrete()
	{
		return discrete;
	}

	public final void setDiscrete(double value)
	{
		if (discrete == value)
		{
			return;
		}
		else
		{
			if (value < 0.0)
			{
				throw new IllegalArgumentException("Value cannot be negative.");
			}
			discrete = value;
		}
	}
}
