/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A plain 2-D affine matrix; no library computation is needed.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A 2-D affine transformation x' = xx*x + xy*y + xd, y' = yx*x + yy*y + yd. New identity on
 * construction. setShift replaces the transformation with a pure translation; scale and shift
 * apply after the current transformation.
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

	/** Replaces this with a pure scaling about the origin. */
	public void setScale(double sx, double sy) {
		setIdentity();
		xx = sx;
		yy = sy;
	}

	/** Appends a translation, applied after the current transformation. */
	public void shift(double dx, double dy) {
		xd += dx;
		yd += dy;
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

	/** Appends other, applied after this transformation. */
	public void multiply(Transformation2D other) {
		double nxx = other.xx * xx + other.xy * yx;
		double nxy = other.xx * xy + other.xy * yy;
		double nxd = other.xx * xd + other.xy * yd + other.xd;
		double nyx = other.yx * xx + other.yy * yx;
		double nyy = other.yx * xy + other.yy * yy;
		double nyd = other.yx * xd + other.yy * yd + other.yd;
		xx = nxx;
		xy = nxy;
		xd = nxd;
		yx = nyx;
		yy = nyy;
		yd = nyd;
	}

	public boolean isIdentity() {
		return xx == 1 && xy == 0 && xd == 0 && yx == 0 && yy == 1 && yd == 0;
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

	/** Transforms the point into a new Point2D. */
	public Point2D transform(Point2D p) {
		return new Point2D(xx * p.x + xy * p.y + xd, yx * p.x + yy * p.y + yd);
	}

	@Override
	public String toString() {
		return "Transformation2D[" + xx + ", " + xy + ", " + xd + "; " + yx + ", " + yy + ", " + yd + "]";
	}
}
