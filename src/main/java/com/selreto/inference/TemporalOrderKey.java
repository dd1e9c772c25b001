/*
 * Sort key ordered first by time, with null read as 0, and then by order. For example, (null,3)
 * sorts after (0,2) and before (1,0).
 */
package com.selreto.inference;

final class TemporalOrderKey implements Comparable
{
	/**
	 * The no-argument constructor leaves time null and order 0, which compares like (0,0).
	 */
	public TemporalOrderKey()
	{
	}
	
	public TemporalOrderKey(Integer time, int order)
	{
		this.time = time;
		this.order = order;			
	}
	
    private Integer time;
    private int order;

    public final int compareWith(TemporalOrderKey other)
    {
        int time1 = time == null ? 0 : time;
        int time2 = other.time == null ? 0 : other.time;

        if (time1 == time2)
        {
            return Integer.valueOf(order).compareTo(other.order);
        }
        else
        {
            return Integer.valueOf(time1).compareTo(time2);
        }
    }

	@Override
	public final int compareTo(Object o)
	{
		// Casts the argument, so comparing with anything other than a TemporalOrderKey throws
		// ClassCastException.
		return compareWith((TemporalOrderKey)o);
	}
}
