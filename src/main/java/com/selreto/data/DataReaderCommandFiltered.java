package com.selreto.data;

/**
 * A DataReaderCommand wrapped with a DataReaderFilter.
 */
public final class DataReaderCommandFiltered implements DataReaderCommand {

    /**
     * Create a filtered DataReader command.
     * @param inner The inner command to wrap.
     * @param filter The filter.
     */
    public DataReaderCommandFiltered(DataReaderCommand inner, DataReaderFilter filter) {
        if (inner == null) {
            throw new NullPointerException("inner");
        }
        if (filter == null) {
            throw new NullPointerException("filter");
        }
        this.inner = inner;
        this.filter = filter;
    }

    private DataReaderCommand inner;
    private DataReaderFilter filter;

    @Override
    public final DataReader executeReader() {
        DataReader dr = inner.executeReader();
        return new DataReaderFiltered(dr, filter);
    }
}
