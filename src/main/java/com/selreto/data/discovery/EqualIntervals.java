/*
 * Splits each column's range into equally wide intervals, one per suggested bin. discretize gets
 * each column's minimum and maximum through DiscretizationColumnStats. It builds the intervals
 * from those values alone, without reading the data again, and passes them to
 * Clustering.Cluster.setEndPoints. The Iterable overloads wrap in-memory values as a single-column
 * reader command and return that column's intervals.
 */
package com.selreto.data.discovery;

import com.selreto.Interval;
import com.selreto.data.DataReaderCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Equal intervals algorithm.
 */
public final class EqualIntervals  implements Discretize
{
	/**
	 * Optional receiver for the statistics stage message; null means no reporting.
	 */
	private DiscretizeProgress progress;

	public EqualIntervals()
	{
	}

	/**
	 * Gets an optional instance of an object for providing progress information.
	 * @return An object for providing progress information, or a null reference if none.
	 */
	@Override
	public final DiscretizeProgress getProgress()
	{
		return progress;
	}

	/**
	 * Sets an optional instance of an object for providing progress information.
	 * @param value An object for providing progress information, or a null reference if none.
	 */
	@Override
	public final void setProgress(DiscretizeProgress value)
	{
		progress = value;
	}

	@Override
	public final List<DiscretizationInfo> discretize(DataReaderCommand dataReaderCommand, List<DiscretizationColumn> dataColumns, DiscretizationAlgoOptions options)
	{

		if (dataReaderCommand == null)
		{
			throw new NullPointerException("dataReaderCommand");
		}
		if (dataColumns == null)
		{
			throw new NullPointerException("dataColumns");
		}
		if (options == null)
		{
			throw new NullPointerException("options");
		}

		if (progress != null)
		{
			String message = "Calculating univariate statistics";
			this.progress.update(new MessageProgressInfo(message));
		}

		final DiscretizationColumnStats[] columnStats = DiscretizationColumnStats.computeStatistics(dataReaderCommand, dataColumns, options);

		final List<DiscretizationInfo> result = new ArrayList<DiscretizationInfo>();

		for (int i = 0; i < columnStats.length; i++)
		{
			final DiscretizationColumnStats stats = columnStats[i];

			final DiscretizationColumn c = dataColumns.get(i);
			final DiscretizationOptions o = c.getOptions();

			final List<Interval<Double>> intervals = new ArrayList<Interval<Double>>();

			// Equal bounds would give zero width and a run of identical intervals, hence this
			// special case.
			if (stats.getMin().doubleValue() == stats.getMax().doubleValue())
			{
				// a single interval when all values are equal
				Interval<Double> i2 = new Interval<>();
				i2.setMinimum(stats.getMin());
				i2.setMaximum(stats.getMax());
				intervals.add(i2);
			}
			else
			{

				// Minimum 0, maximum 10 and 4 suggested bins give width 2.5, with intervals
				// starting at 0, 2.5, 5 and 7.5; the last ends at 10 up to floating-point
				// rounding.
				final double width = (stats.getMax() - stats.getMin()) / o.getSuggestedBinCount();

				for (int bin = 0; bin < o.getSuggestedBinCount(); bin++)
				{
					double left = (stats.getMin() + bin * width);
					Interval<Double> i2 = new Interval<>();
					i2.setMinimum(left);
					i2.setMaximum(left + width);
					intervals.add(i2);
				}
			}

			Clustering.Cluster.setEndPoints(intervals, o);

			DiscretizationInfo output = new DiscretizationInfo(intervals);

			result.add(output);

		}

		// Cancellation is checked only after every column is built, so a cancel during building
		// still throws before any result is returned.
		if (options.getCancellation().getCancel())
		{
			throw new CancellationException();
		}

		return result;

	}

	/**
	 * Converts plain values into weighted values; discretizeWeighted performs the remaining null
	 * checks.
	 */
	@Override
	public final List<Interval<Double>> discretize(Iterable<Double> unsortedData, DiscretizationOptions options, String dataColumn) {

		if (unsortedData == null)
		{
			throw new NullPointerException("unsortedData");
		}

		Iterable<WeightedValue> weightedValues = WeightAccumulator.asWeightedValues(unsortedData);
		return discretizeWeighted(weightedValues, options, dataColumn);
	}

	@Override
	public final List<Interval<Double>> discretizeWeighted(Iterable<WeightedValue> unsortedData, DiscretizationOptions options, String dataColumn)
	{
		if (unsortedData == null)
		{
			throw new NullPointerException("unsortedData");
		}
		if (options == null)
		{
			throw new NullPointerException("options");
		}
		if (dataColumn == null)
		{
			throw new NullPointerException("dataColumn");
		}


		// The command and the algorithm options get the same column name so the statistics read
		// weights from it. Exactly one result is expected for the one column.
		String weightColumnName = "Weight";

		WeightedDataCommand cmd = new WeightedDataCommand(unsortedData, dataColumn, weightColumnName);


		ArrayList<DiscretizationColumn> columns = new ArrayList<>();
		columns.add(new DiscretizationColumn(dataColumn, options));

		DiscretizationAlgoOptions algoOptions = new DiscretizationAlgoOptions(weightColumnName);

		List<DiscretizationInfo> infoList = discretize(cmd, columns, algoOptions);
		if (infoList.size() != 1)
		{
			throw new IllegalStateException();
		}

		return infoList.get(0).getIntervals();

	}


}
