/*
 * Turns a source DataReader into a stream of overlapping windows, one output row per entry of the
 * window's time offsets. The constructor fixes the output layout: column 0 holds the window
 * number, column 1 holds the time offset, and source column i sits at i + 2. read() keeps a buffer
 * of source rows that spans one full window. It returns the buffered row at each offset in turn.
 * Once every offset has been returned, it drops shift rows from the front and starts the next
 * window. fillBuffer is the only place the source is advanced. The typed getters all read the row
 * chosen by the last successful read().
 */
package com.selreto.data.timeseries;

import com.selreto.data.DataReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A DataReader that returns the rows of a source reader as a sequence of time windows.
 * Each output row carries the window number and the time offset within the window,
 * followed by the source columns.
 */
public final class WindowDataReader implements DataReader
{
    private DataReader source;

    private WindowOptions options;

    private WindowDataReaderOptions readerOptions;

    /**
     * Buffered rows in output layout, oldest first. Index 0 is the row at offset minTime of the
     * current window, and read() only returns a row once windowLength rows are held.
     */
    private List<Object[]> buffer = new ArrayList<Object[]>();

    private Object[] currentRow;

    /**
     * Index into options.getTimes() of the next row to return. It starts at 0. When it equals the
     * length of times, the window is finished, and the next read() shifts the buffer.
     */
    private int timeStep;
    /**
     * Zero-based number of the current window, written into column 0 of each returned row.
     */
    private int cycleCount;

    /**
     * Smallest and largest time offsets. A time t is found at buffer index t - minTime.
     */
    private int minTime;
    private int maxTime;

    private int outputColumnCount;
    private int sourceColumnCount;

    /**
     * Number of source rows one window spans, maxTime - minTime + 1. For times {-2,-1,0} this is
     * 3. For {-3,0} it is 4, and the two middle rows are buffered but never returned.
     */
    private int windowLength;
    private int startIndex;
    private int windowTimeColumnIndex;

    /**
     * Source columns follow the window column and the window-time column, so source column i is
     * output column i + 2.
     */
    private int columnOffset;

    private String[] columnNames;

    private Class[] columnTypes;

    /**
     * Name to output index, used by getColumnIndex and filled once here.
     */
    private Map<String, Integer> columnIndexMap;

    /**
     * Creates a new WindowDataReader.
     * @param source The source data.
     * @param windowOptions Details non how the data has been provided.
     * @param readerOptions Output options.
     */
    public WindowDataReader(DataReader source, WindowOptions windowOptions, WindowDataReaderOptions readerOptions)
    {
        if (source == null)
        {
            throw new NullPointerException("source");
        }
        if (windowOptions == null)
        {
            throw new NullPointerException("windowOptions");
        }
        if (readerOptions == null)
        {
            throw new NullPointerException("readerOptions");
        }
        this.source = source;
        this.options = windowOptions;
        this.readerOptions = readerOptions;
        // WindowOptions.setTimes rejects an empty array, so element 0 is always there to seed the
        // min/max scan.
        this.minTime = windowOptions.getTimes()[0];
        this.maxTime = windowOptions.getTimes()[0];
        for (int i = 1; i < windowOptions.getTimes().length; i++)
        {
            this.minTime = Math.min(this.minTime, windowOptions.getTimes()[i]);
            this.maxTime = Math.max(this.maxTime, windowOptions.getTimes()[i]);
        }
        this.windowLength = this.maxTime - this.minTime + 1;
        this.startIndex = 0;
        this.windowTimeColumnIndex = 1;
        this.sourceColumnCount = source.getColumnCount();
        this.outputColumnCount = this.sourceColumnCount + 2;
        this.columnOffset = 2;

        this.columnIndexMap = new HashMap<String, Integer>();
        this.columnNames = new String[this.outputColumnCount];
        this.columnTypes = new Class[this.outputColumnCount];
        // The two window columns are registered before the source columns, so a source column with
        // either of these names is reported as a duplicate below.
        this.columnIndexMap.put(this.readerOptions.getWindowColumnName(), 0);
        this.columnNames[0] = this.readerOptions.getWindowColumnName();
        this.columnTypes[0] = Integer.TYPE;
        this.columnIndexMap.put(this.readerOptions.getWindowTimeColumnName(), this.windowTimeColumnIndex);
        this.columnNames[this.windowTimeColumnIndex] = this.readerOptions.getWindowTimeColumnName();
        this.columnTypes[this.windowTimeColumnIndex] = Integer.TYPE;
        for (int i = 0; i < this.sourceColumnCount; i++)
        {
            String columnName = source.getColumnName(i);
            // Names are compared exactly as HashMap keys, so the check is case-sensitive.
            if (this.columnIndexMap.containsKey(columnName))
            {
                throw new IllegalArgumentException("Duplicate column name detected.");
            }
            else
            {
                this.columnIndexMap.put(columnName, i + this.columnOffset);
                Class columnType = this.source.getColumnType(i);
                this.columnNames[i + this.columnOffset] = columnName;
                this.columnTypes[i + this.columnOffset] = columnType;
            }
        }
    }

    /**
     * Advances the reader to the next record.
     * @return <c>true</c> if there are more rows; otherwise, <c>false</c>.
     */
    @Override
    public final boolean read()
    {
        // Cleared first, so that after a false return no row from an earlier window can still be
        // read.
        this.currentRow = null;
        // Every offset of this window has been returned. Start the next window and drop shift rows
        // from the front. With times {-2,-1,0} and shift 1, rows r0,r1,r2 are returned, then the
        // buffer becomes r1,r2, and the next window starts at r1.
        if (this.timeStep == this.options.getTimes().length)
        {
            this.timeStep = 0;
            this.cycleCount++;
            // shift
            for (int i = 0; i < this.options.getShift(); i++)
            {
                boolean hasData;
                // If shift is larger than the number of buffered rows, a row is read from the
                // source only to be dropped, so the source still moves on by exactly shift rows.
                // Running out of source rows here ends the reader.
                if (this.buffer.size() == 0)
                {
                    hasData = this.fillBuffer();
                    if (!hasData)
                    {
                        return false;
                    }
                }
                this.buffer.remove(0);
            }
        }
        // Tops the buffer up to a full window. If the source ends before the window is complete,
        // the reader ends, so a partial final window is never returned.
        while (this.buffer.size() < this.windowLength)
        {
            boolean hasData;
            hasData = this.fillBuffer();
            if (!hasData)
            {
                return false;
            }
        }
        int currentTime = this.options.getTimes()[this.timeStep];
        // With minTime -2, time -1 maps to buffer index 1 and time 0 to index 2.
        this.currentRow = this.buffer.get(currentTime - this.minTime);
        // The buffered array itself is returned, and overlapping windows share rows. Columns 0 and
        // 1 are therefore rewritten on every read to match the window now being returned.
        this.currentRow[0] = this.cycleCount;
        this.currentRow[this.windowTimeColumnIndex] = currentTime;
        this.timeStep++;
        return true;
    }

    /**
     * Attempts to add a single record to the end of the buffer. Returns true if successful.
     */
    private boolean fillBuffer()
    {
        boolean hasMore;
        hasMore = this.source.read();
        if (hasMore)
        {
            // Slots 0 and 1 stay null here; read() fills them when the row is returned.
            Object[] rowData = new Object[this.outputColumnCount];
            for (int i = 0; i < this.sourceColumnCount; i++)
            {
                Object value = source.getObject(i);
                rowData[i + this.columnOffset] = value;
            }
            if (rowData[0] != null)
            {
                throw new IllegalStateException();
            }
            if (rowData[this.windowTimeColumnIndex] != null)
            {
                throw new IllegalStateException();
            }
            this.buffer.add(rowData);
        }
        return hasMore;
    }

    /**
     * Returns the number of columns.
     */
    @Override
    public final int getColumnCount()
    {
        return this.outputColumnCount;
    }

    /**
     * Closes the source reader.
     */
    @Override
    public final void close()
    {
        this.source.close();
    }

    /**
     * Returns the name of the column at the specified index.
     * @param columnIndex
     * @return
     */
    @Override
    public final String getColumnName(int columnIndex)
    {
        return this.columnNames[columnIndex];
    }

    /**
     * Returns the type of data for the column at the specified index.
     * @param columnIndex
     */
    @Override
    public final Class getColumnType(int columnIndex)
    {
        return this.columnTypes[columnIndex];
    }

    /**
     * Gets the object stored in the specified column for the current row.
     * @param columnIndex
     */
    @Override
    public final Object getObject(int columnIndex)
    {
        // Reads the row chosen by the last successful read(); no other state is involved.
        return this.currentRow[columnIndex];
    }

    /**
     * Gets the column index for the specified column name.
     * @param columnName
     */
    @Override
    public final int getColumnIndex(String columnName)
    {
        // An unknown name gives null from the map, and unboxing that to int throws
        // NullPointerException.
        return columnIndexMap.get(columnName);
    }

    /**
     * Gets the value stored in the specified column as a boolean.
     * @param columnIndex
     */
    @Override
    public final boolean getBoolean(int columnIndex)
    {
        // The typed getters cast the boxed value. The window columns hold Integer, so they work
        // with getInt, and a type that does not match throws ClassCastException.
        return (Boolean) getObject(columnIndex);
    }

    /**
     * Gets the value stored in the specified column as an int.
     * @param columnIndex
     */
    @Override
    public final int getInt(int columnIndex)
    {
        return (Integer) getObject(columnIndex);
    }

    /**
     * Gets the value stored in the specified column as a long.
     * @param columnIndex
     */
    @Override
    public final long getLong(int columnIndex)
    {
        return (Long) getObject(columnIndex);
    }

    /**
     * Gets the value stored in the specified column as a float.
     * @param columnIndex 
     */
    @Override
    public final float getFloat(int columnIndex)
    {
        return (Float) getObject(columnIndex);
    }

    /**
     * Gets the value stored in the specified column as a double.
     * @param columnIndex
     */
    @Override
    public final double getDouble(int columnIndex)
    {
        return (Double) getObject(columnIndex);
    }

    /**
     * Gets the value stored in the specified column as a String.
     * @param columnIndex
     */
    @Override
    public final String getString(int columnIndex)
    {
        return (String) getObject(columnIndex);
    }

    /**
     * Determines whether the value stored in the specified column is null.
     * @param columnIndex
     */
    @Override
    public final boolean isNull(int columnIndex)
    {
        // True when the source supplied null for that column. The window columns are never null on
        // a returned row.
        if (getObject(columnIndex) == null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
