/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.util.Arrays;

/** Base of geometries made of a vertex list: MultiPoint, Polyline and Polygon. */
public abstract class MultiVertexGeometry extends Geometry {
	private static final long serialVersionUID = 1L;

	/** Interleaved x, y of every vertex. */
	double[] xy = new double[8];
	/** Number of vertices in use. */
	int pointCount;

	@Override
	public boolean isEmpty() {
		return pointCount == 0;
	}

	public void setEmpty() {
		pointCount = 0;
		touch();
	}

	/** Number of vertices (closing vertices of rings are not stored, so not counted). */
	public int getPointCount() {
		return pointCount;
	}

	double getX(int i) {
		return xy[2 * i];
	}

	double getY(int i) {
		return xy[2 * i + 1];
	}

	void checkIndex(int i) {
		if (i < 0 || i >= pointCount)
			throw new IndexOutOfBoundsException("vertex " + i + " of " + pointCount);
	}

	void ensureCapacity(int points) {
		if (2 * points > xy.length)
			xy = Arrays.copyOf(xy, Math.max(2 * points, 2 * xy.length));
	}

	void appendXY(double x, double y) {
		ensureCapacity(pointCount + 1);
		xy[2 * pointCount] = x;
		xy[2 * pointCount + 1] = y;
		pointCount++;
		touch();
	}

	/** Vertex i as a new Point. */
	public Point getPoint(int i) {
		checkIndex(i);
		return new Point(getX(i), getY(i));
	}

	/** Writes vertex i into dst. */
	public void getPoint(int i, Point dst) {
		checkIndex(i);
		dst.setXY(getX(i), getY(i));
	}

	/** Writes vertex i into dst. */
	public void getXY(int i, Point2D dst) {
		checkIndex(i);
		dst.x = getX(i);
		dst.y = getY(i);
	}

	public void setXY(int i, double x, double y) {
		checkIndex(i);
		xy[2 * i] = x;
		xy[2 * i + 1] = y;
		touch();
	}

	/** Moves vertex i to the point. */
	public void setPoint(int i, Point pt) {
		setXY(i, pt.getX(), pt.getY());
	}

	@Override
	public void queryEnvelope2D(Envelope2D env) {
		env.setEmpty();
		for (int i = 0; i < pointCount; i++)
			env.merge(getX(i), getY(i));
	}

	@Override
	public void applyTransformation(Transformation2D transform) {
		transform.transform(xy, 0, pointCount);
		touch();
	}

	void copyVerticesTo(MultiVertexGeometry dst) {
		dst.xy = Arrays.copyOf(xy, Math.max(8, 2 * pointCount));
		dst.pointCount = pointCount;
		dst.touch();
	}
}
