/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A plain value class; no library computation is needed.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A mutable axis-aligned box (not a Geometry). Fields are public and primitive. The box is empty
 * when xmin is NaN; every operation keeps all four fields NaN in that case.
 */
public final class Envelope2D implements Serializable {
	private static final long serialVersionUID = 1L;

	public double xmin = Double.NaN;
	public double ymin = Double.NaN;
	public double xmax = Double.NaN;
	public double ymax = Double.NaN;

	/** An empty box. */
	public Envelope2D() {
	}

	public Envelope2D(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	/** Sets the box; the corners are normalized so that min &lt;= max. */
	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		if (Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax)) {
			setEmpty();
			return;
		}
		this.xmin = Math.min(xmin, xmax);
		this.xmax = Math.max(xmin, xmax);
		this.ymin = Math.min(ymin, ymax);
		this.ymax = Math.max(ymin, ymax);
	}

	public void setCoords(Envelope2D other) {
		xmin = other.xmin;
		ymin = other.ymin;
		xmax = other.xmax;
		ymax = other.ymax;
	}

	public void setEmpty() {
		xmin = Double.NaN;
		ymin = Double.NaN;
		xmax = Double.NaN;
		ymax = Double.NaN;
	}

	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	public double getWidth() {
		return isEmpty() ? 0.0 : xmax - xmin;
	}

	public double getHeight() {
		return isEmpty() ? 0.0 : ymax - ymin;
	}

	public double getCenterX() {
		return (xmin + xmax) / 2;
	}

	public double getCenterY() {
		return (ymin + ymax) / 2;
	}

	/**
	 * Grows the box by dx on the left and right and dy at the bottom and top. Negative values
	 * shrink it; a box shrunk past zero size becomes empty. An empty box stays empty.
	 */
	public void inflate(double dx, double dy) {
		if (isEmpty())
			return;
		double nxmin = xmin - dx, nxmax = xmax + dx, nymin = ymin - dy, nymax = ymax + dy;
		if (nxmin > nxmax || nymin > nymax)
			setEmpty();
		else
			setCoords(nxmin, nymin, nxmax, nymax);
	}

	/** Grows this box to cover other. An empty box takes the other box; an empty other is ignored. */
	public void merge(Envelope2D other) {
		if (other.isEmpty())
			return;
		if (isEmpty()) {
			setCoords(other);
			return;
		}
		xmin = Math.min(xmin, other.xmin);
		ymin = Math.min(ymin, other.ymin);
		xmax = Math.max(xmax, other.xmax);
		ymax = Math.max(ymax, other.ymax);
	}

	/** Grows this box to cover the point. */
	public void merge(double x, double y) {
		if (Double.isNaN(x) || Double.isNaN(y))
			return;
		if (isEmpty()) {
			setCoords(x, y, x, y);
			return;
		}
		xmin = Math.min(xmin, x);
		ymin = Math.min(ymin, y);
		xmax = Math.max(xmax, x);
		ymax = Math.max(ymax, y);
	}

	/**
	 * Shrinks this box to its intersection with other. When they are disjoint (or either is empty)
	 * this box becomes empty and false is returned. Boxes sharing only an edge intersect.
	 */
	public boolean intersect(Envelope2D other) {
		if (isEmpty() || other.isEmpty()) {
			setEmpty();
			return false;
		}
		double nxmin = Math.max(xmin, other.xmin), nymin = Math.max(ymin, other.ymin);
		double nxmax = Math.min(xmax, other.xmax), nymax = Math.min(ymax, other.ymax);
		if (nxmin > nxmax || nymin > nymax) {
			setEmpty();
			return false;
		}
		xmin = nxmin;
		ymin = nymin;
		xmax = nxmax;
		ymax = nymax;
		return true;
	}

	/** True when the closed boxes share at least one point. */
	public boolean isIntersecting(Envelope2D other) {
		if (isEmpty() || other.isEmpty())
			return false;
		return xmin <= other.xmax && other.xmin <= xmax && ymin <= other.ymax && other.ymin <= ymax;
	}

	/** True when the closed box contains the point. */
	public boolean contains(double x, double y) {
		return !isEmpty() && x >= xmin && x <= xmax && y >= ymin && y <= ymax;
	}

	/** True when other lies inside this closed box. */
	public boolean contains(Envelope2D other) {
		return !isEmpty() && !other.isEmpty() && other.xmin >= xmin && other.xmax <= xmax
				&& other.ymin >= ymin && other.ymax <= ymax;
	}

	/** Euclidean distance from the point to the box; 0 inside. NaN for an empty box. */
	public double distance(Point2D pt) {
		if (isEmpty())
			return Double.NaN;
		double dx = Math.max(0.0, Math.max(xmin - pt.x, pt.x - xmax));
		double dy = Math.max(0.0, Math.max(ymin - pt.y, pt.y - ymax));
		return Math.hypot(dx, dy);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Envelope2D))
			return false;
		Envelope2D e = (Envelope2D) o;
		if (isEmpty() || e.isEmpty())
			return isEmpty() && e.isEmpty();
		return xmin == e.xmin && ymin == e.ymin && xmax == e.xmax && ymax == e.ymax;
	}

	@Override
	public int hashCode() {
		if (isEmpty())
			return 0;
		int h = Double.hashCode(xmin);
		h = 31 * h + Double.hashCode(ymin);
		h = 31 * h + Double.hashCode(xmax);
		return 31 * h + Double.hashCode(ymax);
	}

	@Override
	public String toString() {
		return isEmpty() ? "Envelope2D[empty]" : "Envelope2D[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]";
	}
}
