/*
 * Builds windowed readers on demand. Each executeReader call runs the wrapped source command and
 * wraps the new DataReader in a WindowDataReader with the stored option objects. Repeated calls
 * therefore give independent readers over fresh source data, and all of them share the same option
 * instances.
 */
package com.selreto.data.timeseries;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

/**
 * Represents a simple timeseries data set.
 */
final public class WindowDataReaderCommand implements DataReaderCommand
{
    private DataReaderCommand source;

    private WindowOptions windowOptions;
    private WindowDataReaderOptions readerOptions;

    /**
     * Creates a new WindowDataReaderCommand.
     * @param source The source data.
     * @param windowOptions Details non how the data has been provided.
     * @param readerOptions Output options.
     */
    public WindowDataReaderCommand(DataReaderCommand source, WindowOptions windowOptions, WindowDataReaderOptions readerOptions)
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
        this.windowOptions = windowOptions;
        this.readerOptions = readerOptions;
    }

    /**
     * Executes a command and returns a DataReader.
     */
    @Override
    public final DataReader executeReader()
    {
        // A new source reader on each call. Closing the returned WindowDataReader closes it.
        DataReader source = this.source.executeReader();
        return new WindowDataReader(source, this.windowOptions, this.readerOptions);
    }
}
