/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A plain value class; no library computation is needed.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/** A mutable pair of planar coordinates (not a Geometry). Fields are public and primitive. */
public final class Point2D implements Serializable {
	private static final long serialVersionUID = 1L;

	public double x;
	public double y;

	public Point2D() {
	}

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setCoords(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setNaN() {
		x = Double.NaN;
		y = Double.NaN;
	}

	public boolean isNaN() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Point2D))
			return false;
		Point2D p = (Point2D) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ")";
	}
}
