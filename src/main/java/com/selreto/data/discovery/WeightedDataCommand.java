package com.selreto.data.discovery;

import com.selreto.data.DataReader;
import com.selreto.data.DataReaderCommand;

/** 
 * A DataReaderCommand over in-memory weighted values, exposing a value column and a weight column.
 * @exclude 
 */
final class WeightedDataCommand implements DataReaderCommand {

    private Iterable<WeightedValue> data;
    private String valueColumn;
    private String weightColumn;

    public WeightedDataCommand(Iterable<WeightedValue> data, String valueColumn, String weightColumn) {
        this.data = data;
        this.valueColumn = valueColumn;
        this.weightColumn = weightColumn;
    }

    @Override
    public final DataReader executeReader() {
        return new WeightedValueDataReader(data.iterator(), valueColumn, weightColumn);
    }
}
