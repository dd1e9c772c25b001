/*
 * Wraps another command. Each executeReader opens the wrapped reader, resets the shared tracker
 * and returns it inside a WeightingDataReader. Because of the reset, counts restart with every new
 * reader. One tracker is shared by all readers this command creates.
 */
package com.selreto.data.discovery;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

/** @exclude */
final class WeightingDataReaderCommand implements DataReaderCommand {

    private DataReaderCommand wrapped;
    private VariableGeneratorOptions options;
    private ProgressTracker helper;

    public WeightingDataReaderCommand(DataReaderCommand wrapped, ProgressTracker helper, VariableGeneratorOptions options) {
        if (wrapped == null) {
            throw new NullPointerException("wrapped");
        }
        if (options == null) {
            throw new NullPointerException("options");
        }
        this.wrapped = wrapped;
        this.helper = helper;
        this.options = options;
    }

    @Override
    public final DataReader executeReader() {
        DataReader reader = wrapped.executeReader();
        // If the reset or the wrapper's constructor throws, for example on an unknown weight
        // column, the freshly opened reader is closed before rethrowing so it is not left open.
        try {
            helper.reset();
            return new WeightingDataReader(reader, helper, options);
        } catch (RuntimeException e) {
            reader.close();
            throw e;
        }
    }


}
