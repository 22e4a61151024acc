/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A plain 2-D affine matrix; no library computation is needed.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A 2-D affine transformation x' = xx*x + xy*y + xd, y' = yx*x + yy*y + yd. New identity on
 * construction. setShift replaces the transformation with a pure translation; scale applies
 * after the current transformation.
 */
public final class Transformation2D implements Serializable {
	private static final long serialVersionUID = 1L;

	private double xx = 1, xy = 0, xd = 0;
	private double yx = 0, yy = 1, yd = 0;

	/** The identity. */
	public Transformation2D() {
	}

	public void setIdentity() {
		xx = 1;
		xy = 0;
		xd = 0;
		yx = 0;
		yy = 1;
		yd = 0;
	}

	/** Sets every coefficient to zero (maps everything to the origin). */
	public void setZero() {
		xx = xy = xd = yx = yy = yd = 0;
	}

	/** Replaces this with a pure translation by (dx, dy). */
	public void setShift(double dx, double dy) {
		setIdentity();
		xd = dx;
		yd = dy;
	}

	/** Appends a scaling about the origin, applied after the current transformation. */
	public void scale(double sx, double sy) {
		xx *= sx;
		xy *= sx;
		xd *= sx;
		yx *= sy;
		yy *= sy;
		yd *= sy;
	}

	/** Determinant of the linear part. */
	public double getDeterminant() {
		return xx * yy - xy * yx;
	}

	/** Transforms a length: d times the square root of the absolute determinant. */
	public double transform(double d) {
		return d * Math.sqrt(Math.abs(getDeterminant()));
	}

	/**
	 * Transforms count points in place. xy holds interleaved x, y values; start is the index of the
	 * first point (so doubles 2*start and 2*start+1 hold its x and y).
	 */
	public void transform(double[] pts, int start, int count) {
		for (int i = start, e = start + count; i < e; i++) {
			double x = pts[2 * i], y = pts[2 * i + 1];
			pts[2 * i] = xx * x + xy * y + xd;
			pts[2 * i + 1] = yx * x + yy * y + yd;
		}
	}
}
