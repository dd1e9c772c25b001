/*
 * Splits each numeric column into intervals holding roughly equal total weight. It counts weighted
 * values into ever finer equal-width bins, then groups consecutive bins. discretize first gets
 * each column's minimum, maximum and finite sum, lays 100 equal-width bins over each range and
 * counts every row into them with countValues. It then runs rounds: collectSplitCandidates turns
 * each heavy, wide, unvisited bin into 100 sub bins, countValues reads the whole data again to
 * fill them, and a parent is replaced by its non-empty sub bins. Once no candidate remains,
 * buildIntervals groups each column's bins into intervals near the suggested count.
 */
package com.selreto.data.discovery;

import com.selreto.Interval;
import com.selreto.IntervalEndPoint;
import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * Equal frequencies algorithm.
 */
public final class EqualFrequencies implements Discretize
{
	/**
	 * Optional receiver for the stage messages sent by reportProgress; null means no reporting.
	 */
	private DiscretizeProgress progress;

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
	 * 
	 * @param value An object for providing progress information, or a null reference if none.
	 */
	@Override
	public final void setProgress(DiscretizeProgress value)
	{
		progress = value;
	}

	/**
	 * Converts plain values into weighted values and hands them to discretizeWeighted, which
	 * null-checks options and dataColumn.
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

	/**
	 * Sends a message only when a receiver is set, so each stage can call this unconditionally.
	 */
	private void reportProgress(String message)
	{
		if (progress == null)
		{
			return;
		}

		progress.update(new MessageProgressInfo(message));
	}

	/**
	 * dataColumns, statistics, binColumns, averageWeights and the per-round lists are all indexed
	 * by the same columnNo, so their positions must stay aligned.
	 */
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

		reportProgress("Calculating univariate statistics");
		final DiscretizationColumnStats[] statistics = DiscretizationColumnStats.computeStatistics(dataReaderCommand, dataColumns, options);

		double[] averageWeights = new double[dataColumns.size()];

		List<List<Bin>> binColumns = new ArrayList<List<Bin>>();
		{

			for (int columnNo = 0; columnNo < dataColumns.size(); columnNo++)
			{
				final DiscretizationColumn c = dataColumns.get(columnNo);

				// start with 100 equal width bins between the column minimum and maximum

				Double min = statistics[columnNo].getMin();
				Double max = statistics[columnNo].getMax();

				{
					List<Bin> bins = createEqualWidthBins(min, max, 100);
					binColumns.add(bins);
				}

				// Target weight per final interval: a finite weight sum of 250 with a suggested
				// count of 5 gives 50.
				double averageWeightPerBin = averageWeightPerBin(c.getOptions().getSuggestedBinCount(), statistics[columnNo]);


				averageWeights[columnNo] = averageWeightPerBin;
			}
		}

		{
			reportProgress("Calculating initial bin supports");

			// This first pass throws when a value falls in no bin, because the 100 bins span the
			// column's full minimum to maximum.
			countValues(dataReaderCommand, dataColumns, binColumns, options, true);


			{
				for (int i = 0; i < dataColumns.size(); i++)
				{
					// Empty bins are dropped so every remaining bin has observed lower and upper
					// values, which the split width test reads.
					List<Bin> newBins = filterNonEmpty(binColumns.get(i));
					binColumns.set(i, newBins);
				}
			}

			// repeatedly split bins with enough weight into finer bins and count their support,
			// until no bin is left to split

			HashSet<Bin> allSplits = new HashSet<Bin>();


			// Every bin examined goes into allSplits, and Bin keeps Object identity, so each bin
			// object is examined once. Only freshly inserted sub bins feed later rounds, which is
			// what ends the loop.
			while (true)
			{
				List<List<List<Bin>>> splitBinColumns = new ArrayList<List<List<Bin>>>();
				List<List<Integer>> removeColumnPositions = new ArrayList<List<Integer>>();

				List<List<Bin>> availableSplits = new ArrayList<List<Bin>>();

				int newSplits = 0;
				{

					// for each column
					for (int columnNo = 0; columnNo < dataColumns.size(); columnNo++)
					{
						List<Bin> bins = binColumns.get(columnNo);

						double averageWeight = averageWeights[columnNo];

						// Only bins heavier than 1% of the target weight are refined; a target of
						// 50 gives a threshold of 0.5.
						double splitThreshold = averageWeight / 100; // say 1%

						List<List<Bin>> newBins = new ArrayList<List<Bin>>();
						List<Integer> removePositions = new ArrayList<Integer>();

						collectSplitCandidates(bins, 100, splitThreshold, newBins, removePositions, allSplits);

						splitBinColumns.add(newBins);
						removeColumnPositions.add(removePositions);


						List<Bin> flatAvailableSplits = new ArrayList<Bin>();

						for (List<Bin> x : newBins)
						{
							flatAvailableSplits.addAll(x);
						}

						availableSplits.add(flatAvailableSplits);
					}

					// if no new candidate bins in this iteration, then stop
					for (List<Bin> l : availableSplits)
					{
						newSplits += l.size();
					}

					if (newSplits == 0)
					{
						break;
					}
				}

				reportProgress(String.format("Evaluating [%d] new candidate intervals", newSplits));

				// Sub bins cover only parts of each range, so values outside every candidate are
				// skipped instead of throwing.
				countValues(dataReaderCommand, dataColumns, availableSplits, options, false);

				// replace each split bin by its non-empty sub bins, when there is more than one
				for (int columnNo = 0; columnNo < dataColumns.size(); columnNo++)
				{

					List<List<Bin>> newBins = splitBinColumns.get(columnNo);


					List<Integer> removePositions = removeColumnPositions.get(columnNo);

					// Walking backwards keeps earlier removePositions valid, because replacing one
					// bin with several shifts only later positions.
					for (int i = newBins.size() - 1; i >= 0; i--)
					{
						List<Bin> newBin = newBins.get(i);

						List<Bin> e = filterNonEmpty(newBin);

						// With at most one non-empty sub bin the parent stays; it is already in
						// allSplits, so it is not split again.
						if (e.size() > 1)
						{
							int removePosition = removePositions.get(i);
							binColumns.get(columnNo).remove(removePosition);
							binColumns.get(columnNo).addAll(removePosition, e);
						}
					}
				}


			}

		}

		List<DiscretizationInfo> outputColumns = new ArrayList<DiscretizationInfo>();

		reportProgress("Constructing intervals");

		for (int columnNo = 0; columnNo < dataColumns.size(); columnNo++)
		{
			// Cancellation is checked once per column here and once per row inside countValues.
			checkCancelled(options);

			DiscretizationColumn c = dataColumns.get(columnNo);

			List<Bin> bins = binColumns.get(columnNo);


			double averageWeight = averageWeights[columnNo];

			final List<Interval<Double>> intervals = buildIntervals(c, bins, statistics[columnNo], averageWeight);

			DiscretizationInfo result = new DiscretizationInfo(intervals);

			outputColumns.add(result);

		}


		checkCancelled(options);

		return outputColumns;

	}

	private static void checkCancelled(DiscretizationAlgoOptions options)
	{
		if (options.getCancellation().getCancel())
		{
			throw new CancellationException();
		}
	}

	/**
	 * For each selected bin, appends its 100-bin sub list to result and its index in bins to
	 * removeColumnPositions, so the two lists stay paired by position. Each visited bin is marked
	 * in alreadySplit before the tests, so a bin rejected for low weight or narrow width is not
	 * reconsidered.
	 */
	private static void collectSplitCandidates(List<Bin> bins, int desiredBinCount, double splitThreshold, List<List<Bin>> result, List<Integer> removeColumnPositions, HashSet<Bin> alreadySplit)
	{
		// split every bin not considered before, whose weight exceeds the threshold
		// and whose values span more than a tiny width


		for (int i = 0; i < bins.size(); i++)
		{
			Bin b = bins.get(i);

			if (alreadySplit.contains(b))
			{
				// we already used this bin before - ignore
				continue;
			}

			alreadySplit.add(b);

			if (b.weight.getSum() == 0)
			{
				continue;
			}
			if (b.weight.getSum() <= splitThreshold)
			{
				continue;
			}
			{
				final double widthSplit = 1e-6;
				// Width comes from the observed lower and upper values, not the bin's interval. A
				// heavy bin whose values all lie within 1e-6 of each other is left whole, which
				// stops endless refinement of one repeated value.
				final double width = Math.abs(b.upper.doubleValue() - b.lower.doubleValue());

				if (width < widthSplit)
				{
					continue;
				}
			}

			{
				// Sub bins span the parent's interval bounds rather than its observed values, so
				// together they cover the same span as the parent.
				List<Bin> newBins = createEqualWidthBins(b.interval.getMinimum(), b.interval.getMaximum(), desiredBinCount);
				// the last sub bin ends as its parent does, so a value on an open maximum stays in the next bin
				newBins.get(newBins.size() - 1).interval.setMaximumEndPoint(b.interval.getMaximumEndPoint());

				result.add(newBins);
				removeColumnPositions.add(i);

			}
		}


	}

	/**
	 * Groups a column's bins at the given target weight. If that gives fewer intervals than
	 * suggested, it retries with targets for suggested+1 up to suggested+100 bins. It keeps the
	 * result whose count is nearest the suggestion and stops once the count is reached. With
	 * suggested 5 and a first result of 4, the target 250/6 is tried next.
	 */
	private static List<Interval<Double>> buildIntervals(DiscretizationColumn c, List<Bin> bins, DiscretizationColumnStats stats, double averageWeight)
	{
		DiscretizationOptions options = c.getOptions();

		List<Interval<Double>> merged = groupBinsByWeight(bins, averageWeight);

		// if there are too few intervals, retry with a larger target bin count
		// and keep the result closest to the suggested bin count
		if (merged.size() < options.getSuggestedBinCount())
		{

			int iterations = 100;

			for (int i = 1; i <= iterations; i++)
			{
				int desiredCount = options.getSuggestedBinCount() + i;

				averageWeight = averageWeightPerBin(desiredCount, stats);

				List<Interval<Double>> moreMerged = groupBinsByWeight(bins, averageWeight);

				int beforeDiff = Math.abs(merged.size() - options.getSuggestedBinCount());
				int afterDiff = Math.abs(moreMerged.size() - options.getSuggestedBinCount());

				if (afterDiff < beforeDiff)
				{
					merged = moreMerged;
				}

				if (moreMerged.size() >= options.getSuggestedBinCount())
				{
					break;
				}
			}

		}


		// use the global min and max for the outer intervals
		if (merged.size() > 0)
		{
			{
				Interval<Double> v = merged.get(0);

				// Grouped intervals start and end at observed bin values, so the outer bounds are
				// reset to the column's overall minimum and maximum.
				v.setMinimum(stats.getMin().doubleValue());

				merged.set(0, v);


			}
			{
				Interval<Double> v = merged.get(merged.size() - 1);

				v.setMaximum(stats.getMax().doubleValue());

				merged.set(merged.size() - 1, v);

			}

		}


		Clustering.Cluster.setEndPoints(merged, options);

		return merged;
	}

	/**
	 * Presents in-memory weighted values as a one-column reader command whose weights sit in a
	 * column named Weight. The same name goes to the algorithm options so countValues reads
	 * weights from it. Exactly one result is expected for the single column.
	 */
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

	/**
	 * Divides the column's finite weight sum by the wanted interval count. A zero result becomes
	 * 1, so grouping and the 1% split threshold still get a positive target.
	 */
	private static double averageWeightPerBin(int desiredBinCount, DiscretizationColumnStats statistics)
	{
		double averageWeightPerBin = statistics.getFinite().getSum() / desiredBinCount;

		if (averageWeightPerBin == 0)
		{
			averageWeightPerBin = 1;
		}

		return averageWeightPerBin;
	}

	/**
	 * Builds a new list, so callers replace a column's list instead of changing it; the result is
	 * empty when no weight was counted.
	 */
	private static List<Bin> filterNonEmpty(List<Bin> bins)
	{
		// strip out empty bins here
		// note could have zero bins here
		List<Bin> nonEmptyBins = new ArrayList<Bin>();
		for (Bin b : bins)
		{
			if (b.weight.getSum() > 0)
			{
				nonEmptyBins.add(b);
			}
		}

		return nonEmptyBins;
	}

	/**
	 * Bins must be ascending and non-overlapping; a bin starting below its predecessor's maximum
	 * throws IllegalStateException. A group starts at the first non-empty bin's observed lower
	 * value. It ends at the observed upper value of the bin that brings the running weight to at
	 * least averageWeight. With target 10 and weights 4, 0, 7, 3, 8, this gives two groups of 11,
	 * and the zero bin adds nothing.
	 */
	private static List<Interval<Double>> groupBinsByWeight(List<Bin> bins, double averageWeight)
	{


		// join consecutive non-empty bins until each group reaches the average weight
		List<Interval<Double>> merged = new ArrayList<Interval<Double>>();
		{

			Double min = null;
			Double max = null;
			double work = 0;

			for (int i = 0; i < bins.size(); i++)
			{
				Bin b = bins.get(i);

				if (i > 0)
				{
					Bin prev = bins.get(i - 1);
					if (b.interval.getMinimum() < prev.interval.getMaximum())
					{
						// note we do allow a difference of 0
						throw new IllegalStateException();
					}
				}

				if (b.weight.getSum() != 0)
				{
					if (min == null)
					{
						min = b.lower;
					}
					work += b.weight.getSum();
					max = b.upper;

					if (work >= averageWeight)
					{
						Interval<Double> newInterval = new Interval<Double>(min, max, IntervalEndPoint.CLOSED, IntervalEndPoint.OPEN);

						merged.add(newInterval);


						min = null;
						max = null;
						work = 0;
					}
				}
			}


			// Leftover weight below the target still forms a final, lighter interval.
			if (work > 0)
			{
				// add remaining
				Interval<Double> newInterval = new Interval<Double>(min, max, IntervalEndPoint.CLOSED, IntervalEndPoint.OPEN);

				merged.add(newInterval);
			}

			// the last interval has a closed maximum
			if (merged.size() > 0)
			{
				Interval<Double> v = merged.get(merged.size() - 1);
				v.setMaximumEndPoint(IntervalEndPoint.CLOSED);
				merged.set(merged.size() - 1, v);
			}

			// close the gaps between neighbouring intervals
			for (int i = 0; i < merged.size(); i++)
			{
				if (i == 0)
				{
					continue;
				}

				Interval<Double> current = merged.get(i);
				Interval<Double> prev = merged.get(i - 1);

				// Neighbouring groups end and begin at observed values, so gaps are common. A
				// previous maximum of 4.2 and a next minimum of 5.0 both become 4.6, making the
				// intervals contiguous.
				if (prev.getMaximum() != current.getMinimum())
				{
					// split to halfway between them
					double newBoundary = (prev.getMaximum() + current.getMinimum()) / 2;

					prev.setMaximum(newBoundary);
					current.setMinimum(newBoundary);

					merged.set(i, current);
					merged.set(i - 1, prev);
				}
			}

		}
		return merged;
	}

	/**
	 * A counting cell. interval decides membership during the search, weight sums the row weights
	 * counted into it, and lower and upper hold the smallest and largest counted value, staying
	 * null while it is empty. No equals or hashCode is defined, so allSplits treats each instance
	 * as distinct.
	 */
	static final class Bin implements Comparable
	{
		public WeightAccumulator weight;
		public Double lower;
		public Double upper;
		public Interval<Double> interval;

		private Bin()
		{
			weight = new WeightAccumulator();
		}

		/**
		 * Arrays.binarySearch on an Object array calls compareTo on each probed element with the
		 * search key. The argument is therefore the Double being placed, and the sign of
		 * Interval.compareTo steers the search.
		 */
		@Override
		public int compareTo(Object value)
		{
			return interval.compareTo((Double)value);
		}
	}

	/**
	 * Each bin starts at the previous bin's maximum so boundaries are shared exactly. The last bin
	 * ends at max with a closed end, so the maximum itself is counted. Min 0, max 10 and 100 bins
	 * give width 0.1: [0, 0.1), [0.1, 0.2), and so on up to a closed last bin ending at 10.
	 */
	private static List<Bin> createEqualWidthBins(Double min, Double max, int bins)
	{
		final double range = max - min;

		double width = range / bins;

		List<Bin> result = new ArrayList<Bin>(bins);

		for (int bin = 0; bin < bins; bin++)
		{

			Bin newBin = new Bin();

			Interval<Double> newInterval = new Interval<Double>();

			newInterval.setMinimumEndPoint(IntervalEndPoint.CLOSED);
			newInterval.setMaximumEndPoint(IntervalEndPoint.OPEN);

			if (bin == 0)
			{
				newInterval.setMinimum(min);
			}
			else
			{
				newInterval.setMinimum(result.get(bin - 1).interval.getMaximum());
			}

			if (bin == bins - 1)
			{
				newInterval.setMaximum(max);
				newInterval.setMaximumEndPoint(IntervalEndPoint.CLOSED);
			}
			else
			{
				newInterval.setMaximum(newInterval.getMinimum() + width);
			}


			newBin.interval = newInterval;

			result.add(newBin);
		}

		return result;
	}

	/**
	 * Reads the whole data once, adding each row's weight to the bin holding each column's value
	 * and widening that bin's observed lower and upper values. Bins must be sorted and
	 * non-overlapping for the binary search. Null, infinite and NaN values are skipped. With
	 * throwIfNoMatch set, a value in no bin throws; otherwise it is ignored. The finally block
	 * closes the reader even when cancellation or an exception ends the scan.
	 */
	private static void countValues(DataReaderCommand dataReaderCommand, List<DiscretizationColumn> dataColumns, List<List<Bin>> binColumns, DiscretizationAlgoOptions options, boolean throwIfNoMatch)
	{
		// now count up values

		final DiscretizationColumn[] columns = dataColumns.toArray(new DiscretizationColumn[dataColumns.size()]);
		// Arrays.binarySearch needs arrays; they hold the same Bin objects, so counts land in the
		// callers' lists.
		final Bin[][] localBinColumns = new Bin[binColumns.size()][];
		for (int i = 0; i < localBinColumns.length; i++)
		{
			localBinColumns[i] = binColumns.get(i).toArray(new Bin[binColumns.get(i).size()]);
		}

		// assume sorted min, max


		DataReader reader = null;

		try
		{


			reader = dataReaderCommand.executeReader();

			// Column indexes are resolved once per reader rather than once per row.
			final int[] dataOffsets = new int[columns.length];
			for (int i = 0; i < dataOffsets.length; i++)
			{
				final DiscretizationColumn c = columns[i];
				dataOffsets[i] = reader.getColumnIndex(c.getColumnName());
			}

			Integer weightColumn = null;
			if (options.getWeightColumn() != null)
			{
				weightColumn = reader.getColumnIndex(options.getWeightColumn());
			}

			while (reader.read())
			{
				checkCancelled(options);

				// Treat each column independently

				final double weight = Clustering.Cluster.readWeight(weightColumn, reader);

				for (int i = 0; i < dataOffsets.length; i++)
				{
					final int rawDataOffset = dataOffsets[i];
					Double value = null;

					final Bin[] bins = localBinColumns[i];

					if (!reader.isNull(rawDataOffset))
					{
						Object o = reader.getObject(rawDataOffset);

						value = Clustering.Cluster.toDouble(o);
					}

					if (value == null || Double.isInfinite(value) || Double.isNaN(value))
					{
						continue;
					}

					{
						final int index = Arrays.binarySearch(bins, value); // note uses boxing here!!
						if (index < 0)
						{
							if (throwIfNoMatch)
							{
								throw new IllegalStateException("No match found");
							}
							// values outside the candidate bins are skipped
							continue;
						}

						Bin bin = bins[index];
						bin.weight.add(weight);

						if (bin.upper != null)
						{
							bin.upper = Math.max(bin.upper, value);
						}
						else
						{
							bin.upper = value;
						}
						if (bin.lower != null)
						{
							bin.lower = Math.min(bin.lower, value);
						}
						else
						{
							bin.lower = value;
						}
					}
				}
			}
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
	}
}
