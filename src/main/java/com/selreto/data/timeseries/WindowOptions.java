/*
 * Describes a window: the time offsets of the rows returned for each window, and how many source
 * rows the window moves between windows. The convenience constructors build the contiguous offsets
 * -history to +future. The array constructor accepts any offsets, for irregular windows. Every
 * path goes through initialize, and so through the setters' checks.
 */
package com.selreto.data.timeseries;

/**
 * Details on how the data has been provided to a WindowDataReader.
 */
final public class WindowOptions
{

    private int[] times;
    /**
     * Defaults to 1, one source row per window step.
     */
    private int shift = 1;

    /**
     * Creates a new WindowOptions. Use when simple contiguous windows.
     * @param history Start at -history periods from the base window position.
     * @param future Stop at +future periods from the base window position.
     */
    public WindowOptions(int history, int future)
    {
        this(history, future, 1);
    }

    /**
     * Creates a new WindowOptions. Use when simple contiguous and evenly separated windows.
     * @param history Start at -history periods from the base window position.
     * @param future Stop at +future periods from the base window position.
     * @param shift The number of rows to shift the window by (in row units of the source).
     */
    public WindowOptions(int history, int future, int shift)
    {
        if (history < 0)
        {
            throw new IllegalArgumentException("history cannot be negative");
        }
        if (future < 0)
        {
            throw new IllegalArgumentException("future cannot be negative");
        }
        if (shift <= 0)
        {
            throw new IllegalArgumentException("shift must be at least 1");
        }
        // Fills the offsets in ascending order. For example, history 2 and future 1 gives
        // {-2,-1,0,1}: four entries, so a window spans 4 rows.
        int index = 0;
        int[] times = new int[history + future + 1];
        for (int i = -history; i < 0; i++)
        {
            times[index] = i;
            index++;
        }
        times[index] = 0;
        index++;
        for (int i = 1; i <= future; i++)
        {
            times[index] = i;
            index++;
        }
        initialize(times, shift);
    }

    /**
     * Creates a new WindowOptions. Use when times are irregularly separated.
     * @param times Time series offsets relative to the base position.
     * @param shift The number of rows to shift the window by (in row units of the source).
     */
    public WindowOptions(int[] times, int shift)
    {
        // The array is kept by reference, so later changes to its elements change the windows of
        // any reader using these options.
        initialize(times, shift);
    }

    /**
     * Initialises the class.
     * @param times Time series offsets relative to the base position.
     * @param shift The number of rows to shift the window by (in row units of the source).
     */
    private void initialize(int[] times, int shift)
    {
        // A null array throws NullPointerException here, before setTimes would throw
        // IllegalArgumentException for the same input.
        if (times == null)
        {
            throw new NullPointerException("times");
        }
        this.setTimes(times);
        this.setShift(shift);
    }


    /**
     * Gets the time series offsets relative to the base position.
     * @return The times.
     */
    public final int[] getTimes()
    {
        return times;
    }

    /**
     * Sets the time series offsets relative to the base position.
     * @param value The times.
     */
    public final void setTimes(int[] value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("times cannot be null");
        }
        // At least one offset is required, because WindowDataReader reads element 0 to find the
        // window span.
        if (value.length <= 0)
        {
            throw new IllegalArgumentException("times must contain at least one time");
        }
        times = value;
    }

    /**
     * Gets the number of rows to shift the window by (in row units of the source).
     * @return The number of rows to shift the window by.
     */
    public final int getShift()
    {
        return shift;
    }

    /**
     * Sets the number of rows to shift the window by (in row units of the source).
     * @param value The number of rows to shift the window by.
     */
    public final void setShift(int value)
    {
        // A shift of 0 would never move the window, so values below 1 are rejected.
        if (value <= 0)
        {
            throw new IllegalArgumentException("shift must be at least 1");
        }
        shift = value;
    }
}
