/*
 * Combines static helpers that convert raw data values and match them to variable states with
 * per-instance counters of cases and temporal rows used to raise progress events. The conversions
 * accept only Number or Boolean inputs and otherwise throw IllegalStateException naming the
 * variable. A new counter starts reset, and addCase and incrementTemporalCount advance it. From
 * the counts and the interval, reportProgress decides whether to send a DataProgressEventArgs to
 * the callback.
 */
package com.selreto.data;

import com.selreto.State;
import com.selreto.StateValueType;
import com.selreto.Variable;

/**
    /// Provides utility methods when reading data.
   */
class ReadCounter
{

    /**
    /// Converts input object to a floating point.
   */
    public static double toDouble(Object o, Variable variable)
    {
            // Strings are not parsed, so "1.5" throws, while any Number, integral or not, is
            // widened with doubleValue.
            if (o instanceof Number)
            {
                return ((Number)o).doubleValue();
            }

            throw new IllegalStateException(String.format("Failed to convert value [%s] to a double precision floating point value, for variable [%s]", o, variable.getName()));
    }



    /**
    /// Converts input object as an integer.
   */
    private static int toInt(Object o, Variable variable)
    {
        if (o instanceof Number)
        {
            // intValue truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            return ((Number)o).intValue();
        }
        throw new IllegalStateException(String.format("Failed to convert value [%s] to an integer value, for variable [%s]", o, variable.getName()));
    }

    /**
    /// Converts input object to a boolean.
   */
    private static boolean toBoolean(Object o, Variable variable)
    {
        if (o instanceof Boolean)
        {
            return ((Boolean)o).booleanValue();
        }

        if (o instanceof Number)
        {
            // A number is true when its int part is non-zero, so 0.5 truncates to 0 and gives
            // false.
            return ((Number)o).intValue() != 0;
        }

        throw new IllegalStateException(String.format("Failed to convert value [%s] to an boolean value, for variable [%s]", o, variable.getName()));
    }

    /**
     * Finds the state whose value equals the data value after converting the value to the type the
     * variable's states use; returns null only when nothing matches and the action is
     * MISSING_VALUE.
     */
    public static State matchState(Object value, Variable variable, StateNotFoundAction stateNotFoundAction)
    {
        StateValueType inputType;
        State foundState;

        inputType = variable.getStateValueType();

        // Variables whose states carry no values cannot be matched by value; any other unsupported
        // type reaches the final else.
        if (inputType == StateValueType.NONE)
        {
            throw new IllegalStateException(String.format("Cannot match value to variable [%s] because the variable's %s = %s.", variable.getName(), StateValueType.class.getName(), inputType));
        }
        if (inputType == StateValueType.DOUBLE_INTERVAL)
        {
            foundState = variable.findStateByValue(toDouble(value, variable));
        }
        else if (inputType == StateValueType.INTEGER)
        {
            foundState = variable.findStateByValue(toInt(value, variable));
        }
        else if (inputType == StateValueType.BOOLEAN)
        {
            foundState = variable.findStateByValue(toBoolean(value, variable));
        }
        else
        {
            throw new UnsupportedOperationException(String.format("[%s.%s] not supported.", StateValueType.class.getName(), variable.getStateValueType()));
        }

        if (foundState == null)
        {
            switch (stateNotFoundAction)
            {
                case THROW_EXCEPTION:
                    throw new IllegalStateException(String.format("Value [%s] could not be matched to any state value of variable [%s].  The 'State not found action' is currently set to [%s] for this variable.", value, variable.getName(), stateNotFoundAction));
                case MISSING_VALUE:
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        return foundState;
    }

    /**
     * Validates a zero-based state index; with 3 states, indexes 0 to 2 pass, while 3 and -1
     * throw.
     */
    public static int toStateIndex(Object value, Variable variable)
    {
        if (value instanceof Number)
        {
            // Non-integral numbers are truncated first, so 1.7 selects index 1.
            int index = ((Number)value).intValue();

            if (index < 0)
            {
                throw new IllegalStateException(String.format("Negative state index [%d] invalid for variable [%s].", index, variable.getName()));
            }
            if (index >= variable.getStates().size())
            {
                throw new IllegalStateException(String.format("State index [%d] is invalid for variable [%s].  State indexes are zero based.", index, variable.getName()));
            }
            return index;
        }
        throw new IllegalStateException(String.format("Failed to convert value [%s] to an index for variable [%s]", value, variable.getName()));
    }

    public ReadCounter()
    {
        reset();
    }

    private long unweightedCaseCount;
    private double weightedCaseCount;
    private Long unweightedTemporalCount;
    private boolean endReportPending;
    /**
     * The default interval is 1000 records, and reset leaves it unchanged.
     */
    private int progressInterval = 1000;

    public void addCase(double weight)
    {
        unweightedCaseCount++;
        weightedCaseCount += weight;
    }

    public void incrementTemporalCount()
    {
        if (unweightedTemporalCount != null)
        {
            unweightedTemporalCount = unweightedTemporalCount + 1;
        }
        else
        {
            // Stays null until the first temporal row, so a purely non-temporal read reports a
            // null temporal count.
            unweightedTemporalCount = 1L;
        }
    }

    public void reset()
    {
        unweightedCaseCount = 0;
        weightedCaseCount = 0;
        unweightedTemporalCount = null;
        // Re-arms the single report that reportProgress allows when rowRead is false.
        endReportPending = true;
    }


    /**
     * With rowRead true (a case or temporal row was just read), it reports whenever the case count
     * or the temporal count is a multiple of the interval. With rowRead false (the end of the
     * data), it reports at most once after each reset, and only if neither count is at a multiple.
     * For example, with interval 1000, reading the 2000th case reports; 1500 cases on the first
     * end-of-data call reports, and later end-of-data calls return early.
     */
    public void reportProgress(boolean rowRead, DataProgress dataProgress)
    {
        if (dataProgress == null)
        {
            return;
        }

        if (!rowRead)
        {
            if (!endReportPending)
            {
                return;
            }
            // The flag is cleared even when no report follows, for example when the count is 0.
            endReportPending = false;
        }
        // A count of 0 is a multiple of any interval, so atInterval starts true; the interval must
        // be non-zero, or the remainder throws ArithmeticException.
        boolean atInterval = (unweightedCaseCount % progressInterval) == 0;

        if (unweightedTemporalCount != null)
        {
            // Either count reaching a multiple is enough to set atInterval.
            atInterval = atInterval || ((unweightedTemporalCount % progressInterval) == 0);
        }

        if ((rowRead && atInterval) || (!rowRead && !atInterval))
        {
            DataProgressEventArgs eventArgs = new DataProgressEventArgs();
            eventArgs.setUnweightedCaseCount(unweightedCaseCount);
            eventArgs.setWeightedCaseCount(weightedCaseCount);
            eventArgs.setUnweightedTemporalCount(unweightedTemporalCount);

            dataProgress.execute(eventArgs);
        }
    }

    /**
     * The number of records read before triggering the DataReader.DataProgress event.
     */
    public int getProgressInterval()
    {
        return progressInterval;
    }

    /**
     * The number of records read before triggering the DataReader.DataProgress event.
     */
    public void setProgressInterval(int value)
    {
        progressInterval = value;
    }

    public long getUnweightedCaseCount()
    {
        return unweightedCaseCount;
    }

    public double getWeightedCaseCount()
    {
        return weightedCaseCount;
    }

    /**
     * True for null and "", but false for whitespace such as " ".
     */
    public static boolean isNullOrEmpty(String s)
    {
        if (s == null || s.isEmpty())
        {
            return true;
        }
        return false;
    }

}
