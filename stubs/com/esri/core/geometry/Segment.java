/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** A part of a path between two vertices. The only kind of segment here is the straight Line. */
public abstract class Segment extends Geometry {
	private static final long serialVersionUID = 1L;

	public abstract double getStartX();

	public abstract double getStartY();

	public abstract double getEndX();

	public abstract double getEndY();

	public abstract void setStartXY(double x, double y);

	public abstract void setEndXY(double x, double y);

	@Override
	public int getDimension() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(getStartX()) || Double.isNaN(getStartY()) || Double.isNaN(getEndX())
				|| Double.isNaN(getEndY());
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		if (isEmpty())
			env.setEmpty();
		else
			env.setCoords(getStartX(), getStartY(), getEndX(), getEndY());
	}

	@Override
	public double calculateLength2D() {
		return isEmpty() ? 0.0 : Math.hypot(getEndX() - getStartX(), getEndY() - getStartY());
	}

	@Override
	public void copyTo(Geometry dst) {
		checkCopyTarget(dst);
		Segment s = (Segment) dst;
		s.setStartXY(getStartX(), getStartY());
		s.setEndXY(getEndX(), getEndY());
	}

	@Override
	public void applyTransformation(Transformation2D transform) {
		if (isEmpty())
			return;
		double[] xy = { getStartX(), getStartY(), getEndX(), getEndY() };
		transform.transform(xy, 0, 2);
		setStartXY(xy[0], xy[1]);
		setEndXY(xy[2], xy[3]);
	}
}
