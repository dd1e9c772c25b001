/*
 * Keeps running weighted means of x and y and their co-moment. These are updated one weighted
 * point at a time by add, or joined with another accumulator by merge, so partial results over
 * separate data can be combined. The co-moment is kept already divided by the total weight, so
 * getCovariance returns it directly, or null while no weight has been added.
 */
package com.selreto.learning.parameters;

/**
 * Provides covariance support.
 * 
 */
class Covariance
{

    private double weight;

    private double meanX;

    private double meanY;

    private double comoment;

    /**
     * Overwrites all four fields; covariance is stored as the co-moment, already normalized by
     * weight.
     */
    public void set(double weight, double meanX, double meanY, double covariance) { 
        this.weight = weight; 
        this.meanX = meanX; 
        this.meanY = meanY; 
        this.comoment = covariance; 
    }

    public void merge(Covariance value) { 
        // An empty other accumulator changes nothing. An empty receiver gets ratio1 0 and ratio2
        // 1, so it becomes a copy of value.
        if (value.weight == 0.0)
            return;

        double total = this.weight + value.weight; 
        double ratio2 = value.weight / total; 
        double ratio1 = this.weight / total; 
        double deltaX = value.meanX - this.meanX; 
        double deltaY = value.meanY - this.meanY; 
 
        this.meanX += ratio2 * deltaX; 
        this.meanY += ratio2 * deltaY; 
        this.comoment = ratio1 * (this.comoment + ratio2 * deltaX * deltaY) + ratio2 * value.comoment; 
        this.weight = total; 
    }

    public void add(double x, double y, double w) { 
        if (w < 0) 
            throw new IllegalArgumentException("weight cannot be negative"); 
 
        if (w == 0) 
            return; 
 
        // Starting empty, add(2, 4, 1) gives means 2 and 4 and co-moment 0. Then add(4, 8, 1) has
        // both ratios 0.5, moves the means to 3 and 6, and sets the co-moment to 0.5 * (0 + 0.5 *
        // 2 * 4) = 2.
        double ratio2 = w / (this.weight + w); 
        double ratio1 = this.weight / (this.weight + w); 
 
        double deltaX = (x - this.meanX); 
        this.meanX += ratio2 * deltaX; 
 
        double deltaY = (y - this.meanY); 
        this.meanY += ratio2 * deltaY; 
 
        this.comoment = ratio1 * (this.comoment + ratio2 * deltaX * deltaY); 
        this.weight += w; 
    }

    /**
     * The number of observations for this covariance
     */
    public double getWeight() { 
        return this.weight; 
    }

    /**
     * The mean of the x values of data points.
     */
    public double getMeanX() { 
        return this.meanX; 
    }

    /**
     * The mean of the y values of data points.
     */
    public double getMeanY() { 
        return this.meanY; 
    }

    /**
     * The accumulate covariance value of data points.
     */
    public double getComoment() {
        return this.comoment;
    }

    /**
     * The accumulate covariance value of data points, or null when no weight has been added.
     */
    public Double getCovariance() { 
        if (this.weight == 0.0)
            return null;

        return this.comoment; 
    }

}
