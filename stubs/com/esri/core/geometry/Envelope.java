/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** A mutable axis-aligned box that is also a Geometry (an area). Empty when xmin is NaN. */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	private double xmin = Double.NaN;
	private double ymin = Double.NaN;
	private double xmax = Double.NaN;
	private double ymax = Double.NaN;

	/** An empty box. */
	public Envelope() {
	}

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		setCoords(xmin, ymin, xmax, ymax);
	}

	public Envelope(Envelope2D env) {
		setCoords(env);
	}

	@Override
	public Type getType() {
		return Type.Envelope;
	}

	@Override
	public int getDimension() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(xmin) || Double.isNaN(ymin) || Double.isNaN(xmax) || Double.isNaN(ymax);
	}

	public void setEmpty() {
		xmin = ymin = xmax = ymax = Double.NaN;
		touch();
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
		touch();
	}

	public void setCoords(Envelope2D env) {
		if (env.isEmpty())
			setEmpty();
		else
			setCoords(env.xmin, env.ymin, env.xmax, env.ymax);
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public void setXMax(double v) {
		xmax = v;
		touch();
	}

	public void setYMax(double v) {
		ymax = v;
		touch();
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

	/** The centre as a Point (empty for an empty box). */
	public Point getCenter() {
		return isEmpty() ? new Point() : new Point(getCenterX(), getCenterY());
	}

	public Point getLowerLeft() {
		return isEmpty() ? new Point() : new Point(xmin, ymin);
	}

	public Point getUpperLeft() {
		return isEmpty() ? new Point() : new Point(xmin, ymax);
	}

	public Point getUpperRight() {
		return isEmpty() ? new Point() : new Point(xmax, ymax);
	}

	public Point getLowerRight() {
		return isEmpty() ? new Point() : new Point(xmax, ymin);
	}

	/** Moves the box; an empty box stays empty. */
	public void offset(double dx, double dy) {
		if (isEmpty())
			return;
		xmin += dx;
		xmax += dx;
		ymin += dy;
		ymax += dy;
		touch();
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
	public void merge(Envelope other) {
		if (other.isEmpty())
			return;
		if (isEmpty())
			setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
		else
			setCoords(Math.min(xmin, other.xmin), Math.min(ymin, other.ymin), Math.max(xmax, other.xmax),
					Math.max(ymax, other.ymax));
	}

	/**
	 * Shrinks this box to its intersection with other. When they are disjoint (or either is empty)
	 * this box becomes empty and false is returned. Boxes sharing only an edge intersect.
	 */
	public boolean intersect(Envelope other) {
		Envelope2D a = new Envelope2D(), b = new Envelope2D();
		queryEnvelope2D(a);
		other.queryEnvelope2D(b);
		boolean r = a.intersect(b);
		setCoords(a);
		return r;
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		if (isEmpty())
			env.setEmpty();
		else
			env.setCoords(xmin, ymin, xmax, ymax);
	}

	@Override
	public double calculateArea2D() {
		return getWidth() * getHeight();
	}

	@Override
	public double calculateLength2D() {
		return 2 * (getWidth() + getHeight());
	}

	@Override
	public Geometry createInstance() {
		return new Envelope();
	}

	@Override
	public void copyTo(Geometry dst) {
		checkCopyTarget(dst);
		Envelope e = (Envelope) dst;
		if (isEmpty())
			e.setEmpty();
		else
			e.setCoords(xmin, ymin, xmax, ymax);
	}

	/** Transforms the four corners and takes their bounding box. */
	@Override
	public void applyTransformation(Transformation2D transform) {
		if (isEmpty())
			return;
		double[] c = { xmin, ymin, xmin, ymax, xmax, ymax, xmax, ymin };
		transform.transform(c, 0, 4);
		Envelope2D e = new Envelope2D();
		for (int i = 0; i < 8; i += 2)
			e.merge(c[i], c[i + 1]);
		setCoords(e);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Envelope))
			return false;
		Envelope e = (Envelope) o;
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
}
