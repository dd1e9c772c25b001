package com.selreto.analysis;

final class NatsConverter {

    private static final double NATS_TO_BITS = 1 / Math.log(2);

    /// <summary>
    /// Convert from nats to bits
    /// </summary>
    public static double natsToBits(double nats) {
        return nats * NATS_TO_BITS;
    }
    
}
