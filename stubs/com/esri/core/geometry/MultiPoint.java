/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** An unordered collection of points. */
public class MultiPoint extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	/** An empty multipoint. */
	public MultiPoint() {
	}

	@Override
	public Type getType() {
		return Type.MultiPoint;
	}

	@Override
	public int getDimension() {
		return 0;
	}

	public void add(double x, double y) {
		appendXY(x, y);
	}

	/** Adds the point; an empty point is ignored. */
	public void add(Point pt) {
		if (!pt.isEmpty())
			appendXY(pt.getX(), pt.getY());
	}

	@Override
	public Geometry createInstance() {
		return new MultiPoint();
	}

	@Override
	public void copyTo(Geometry dst) {
		checkCopyTarget(dst);
		copyVerticesTo((MultiPoint) dst);
	}
}
