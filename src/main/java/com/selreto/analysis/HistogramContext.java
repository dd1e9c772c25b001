/*
 * Plain holder pairing a network with a histogram density.
 */
package com.selreto.analysis;

import com.selreto.Network;

final class HistogramContext {

    public Network network;
    public HistogramDensity histogram;
    
}
