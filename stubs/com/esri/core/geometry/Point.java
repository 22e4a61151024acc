/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** A single 2-D point. An empty point has NaN coordinates. */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;
	private double y = Double.NaN;

	/** An empty point. */
	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public Type getType() {
		return Type.Point;
	}

	@Override
	public int getDimension() {
		return 0;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	public void setEmpty() {
		x = Double.NaN;
		y = Double.NaN;
		touch();
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setXY(double x, double y) {
		this.x = x;
		this.y = y;
		touch();
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		if (isEmpty())
			env.setEmpty();
		else
			env.setCoords(x, y, x, y);
	}

	@Override
	public Geometry createInstance() {
		return new Point();
	}

	@Override
	public void copyTo(Geometry dst) {
		checkCopyTarget(dst);
		((Point) dst).setXY(x, y);
	}

	@Override
	public void applyTransformation(Transformation2D transform) {
		if (isEmpty())
			return;
		double[] xy = { x, y };
		transform.transform(xy, 0, 1);
		setXY(xy[0], xy[1]);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Point))
			return false;
		Point p = (Point) o;
		if (isEmpty() || p.isEmpty())
			return isEmpty() && p.isEmpty();
		return x == p.x && y == p.y;
	}

	@Override
	public int hashCode() {
		return isEmpty() ? 0 : 31 * Double.hashCode(x) + Double.hashCode(y);
	}
}
