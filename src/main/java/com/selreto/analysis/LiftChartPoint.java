package com.selreto.analysis;

/** A point in a lift chart with X,Y coordinates. */
public final class LiftChartPoint {
    private double x;

    /** X coordinate. */
    public final double getX() {
        return x;
    }

    final void setX(double value) {
        x = value;
    }

    private double y;

    /** Y coordinate. */
    public final double getY() {
        return y;
    }

    final void setY(double value) {
        y = value;
    }
}
