package com.selreto;

/**
 * Immutable representation of position (X and Y) and area (Width and Height).
 */
public final class Bounds {
	
	private double x;

	private double y;

	private double width;

	private double height;

	public Bounds(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	@Override
	public final boolean equals(Object obj) {
		boolean ret = false;
		if (obj instanceof Bounds) {
			Bounds other = (Bounds)obj;
			
			if (x == other.x && y == other.y && width == other.width && height == other.height) {
				ret = true;
			}
		}
		else {
			ret = false;
		}
		return ret;
	}
	
	@Override
	public final int hashCode() {
		long temp = Double.doubleToLongBits(x+y+width+height);
		return (int) (temp ^ (temp >>> 32));
	}
	
	/**
	 * Gets the X coordinate.
	 * 
	 */
	public final double getX() {
		return this.x;
	}

	/**
	 * Gets the Y coordinate.
	 * 
	 */
	public final double getY() {
		return this.y;
	}

	/**
	 * Gets the Width.
	 * 
	 */
	public final double getWidth() {
		return this.width;
	}

	/**
	 * Gets the Height.
	 * 
	 */
	public final double getHeight() {
		return this.height;
	}

}
