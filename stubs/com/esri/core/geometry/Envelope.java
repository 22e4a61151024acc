/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** A mutable axis-aligned box that is also a Geometry (an area). Empty when xmin is NaN. */
public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;

	/** The box; the methods below use it and drop the cached JTS forms when they change it. */
	private final Envelope2D env = new Envelope2D();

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
		return env.isEmpty();
	}

	public void setEmpty() {
		env.setEmpty();
		touch();
	}

	/** Sets the box; the corners are normalized so that min &lt;= max. */
	public void setCoords(double xmin, double ymin, double xmax, double ymax) {
		env.setCoords(xmin, ymin, xmax, ymax);
		touch();
	}

	public void setCoords(Envelope2D env) {
		if (env.isEmpty())
			setEmpty();
		else
			setCoords(env.xmin, env.ymin, env.xmax, env.ymax);
	}

	public double getXMin() {
		return env.xmin;
	}

	public double getYMin() {
		return env.ymin;
	}

	public double getXMax() {
		return env.xmax;
	}

	public double getYMax() {
		return env.ymax;
	}

	public void setXMax(double v) {
		env.xmax = v;
		touch();
	}

	public void setYMax(double v) {
		env.ymax = v;
		touch();
	}

	public double getWidth() {
		return env.getWidth();
	}

	public double getHeight() {
		return env.getHeight();
	}

	public double getCenterX() {
		return env.getCenterX();
	}

	public double getCenterY() {
		return env.getCenterY();
	}

	/** The centre as a Point (empty for an empty box). */
	public Point getCenter() {
		return isEmpty() ? new Point() : new Point(getCenterX(), getCenterY());
	}

	public Point getLowerLeft() {
		return isEmpty() ? new Point() : new Point(env.xmin, env.ymin);
	}

	public Point getUpperLeft() {
		return isEmpty() ? new Point() : new Point(env.xmin, env.ymax);
	}

	public Point getUpperRight() {
		return isEmpty() ? new Point() : new Point(env.xmax, env.ymax);
	}

	public Point getLowerRight() {
		return isEmpty() ? new Point() : new Point(env.xmax, env.ymin);
	}

	/** Moves the box; an empty box stays empty. */
	public void offset(double dx, double dy) {
		if (isEmpty())
			return;
		env.xmin += dx;
		env.xmax += dx;
		env.ymin += dy;
		env.ymax += dy;
		touch();
	}

	/** As Envelope2D.inflate. */
	public void inflate(double dx, double dy) {
		env.inflate(dx, dy);
		touch();
	}

	/** As Envelope2D.merge. */
	public void merge(Envelope other) {
		env.merge(other.env);
		touch();
	}

	/** As Envelope2D.intersect. */
	public boolean intersect(Envelope other) {
		boolean r = env.intersect(other.env);
		touch();
		return r;
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		if (isEmpty())
			env.setEmpty();
		else
			env.setCoords(getXMin(), getYMin(), getXMax(), getYMax());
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
		((Envelope) dst).setCoords(env);
	}

	/** Transforms the four corners and takes their bounding box. */
	@Override
	public void applyTransformation(Transformation2D transform) {
		if (isEmpty())
			return;
		double[] c = { env.xmin, env.ymin, env.xmin, env.ymax, env.xmax, env.ymax, env.xmax, env.ymin };
		transform.transform(c, 0, 4);
		Envelope2D e = new Envelope2D();
		for (int i = 0; i < 8; i += 2)
			e.merge(c[i], c[i + 1]);
		setCoords(e);
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof Envelope && env.equals(((Envelope) o).env);
	}

	@Override
	public int hashCode() {
		return env.hashCode();
	}
}
