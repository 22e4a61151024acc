/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.util.Arrays;

/**
 * Base of Polyline and Polygon: a vertex list split into paths. Path p holds the vertices from
 * getPathStart(p) to getPathEnd(p) (exclusive). Polygon rings are implicitly closed: the closing
 * vertex is not stored and not counted.
 */
public abstract class MultiPath extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	/** Start vertex of each path. */
	int[] pathStarts = new int[2];
	int pathCount;

	/** True for polygons, whose paths are rings closed by an implicit segment. */
	abstract boolean isClosedPathImplicitly();

	@Override
	public void setEmpty() {
		pathCount = 0;
		super.setEmpty();
	}

	/** Starts a new path at the point. */
	public void startPath(double x, double y) {
		if (pathCount == pathStarts.length)
			pathStarts = Arrays.copyOf(pathStarts, 2 * pathStarts.length);
		pathStarts[pathCount++] = pointCount;
		appendXY(x, y);
	}

	public void startPath(Point pt) {
		startPath(pt.getX(), pt.getY());
	}

	/** Adds a vertex to the current path (starting a path if there is none). */
	public void lineTo(double x, double y) {
		if (pathCount == 0)
			startPath(x, y);
		else
			appendXY(x, y);
	}

	public void lineTo(Point pt) {
		lineTo(pt.getX(), pt.getY());
	}

	public int getPathCount() {
		return pathCount;
	}

	void checkPath(int p) {
		if (p < 0 || p >= pathCount)
			throw new IndexOutOfBoundsException("path " + p + " of " + pathCount);
	}

	/** Index of the first vertex of path p. */
	public int getPathStart(int p) {
		checkPath(p);
		return pathStarts[p];
	}

	/** Index one past the last vertex of path p. */
	public int getPathEnd(int p) {
		checkPath(p);
		return p + 1 < pathCount ? pathStarts[p + 1] : pointCount;
	}

	/** Number of vertices of path p. */
	public int getPathSize(int p) {
		return getPathEnd(p) - getPathStart(p);
	}

	/** Writes the bounding box of path p into env. */
	public void queryPathEnvelope2D(int p, Envelope2D env) {
		env.setEmpty();
		for (int i = getPathStart(p), e = getPathEnd(p); i < e; i++)
			env.merge(getX(i), getY(i));
	}

	/** Appends path pathIndex of src as a new path, in the same or the reverse vertex order. */
	public void addPath(MultiPath src, int pathIndex, boolean forward) {
		int s = src.getPathStart(pathIndex), e = src.getPathEnd(pathIndex);
		if (e == s)
			return;
		// Copy first, src may be this.
		double[] pts = Arrays.copyOfRange(src.xy, 2 * s, 2 * e);
		int n = e - s;
		for (int k = 0; k < n; k++) {
			int i = forward ? k : n - 1 - k;
			if (k == 0)
				startPath(pts[2 * i], pts[2 * i + 1]);
			else
				lineTo(pts[2 * i], pts[2 * i + 1]);
		}
	}

	/**
	 * Appends the box as a new path: lower-left, upper-left, upper-right, lower-right (clockwise),
	 * or the reverse order when reverse is true. A polyline path repeats the first corner to close.
	 */
	public void addEnvelope(Envelope env, boolean reverse) {
		if (env.isEmpty())
			return;
		double[] c = { env.getXMin(), env.getYMin(), env.getXMin(), env.getYMax(), env.getXMax(), env.getYMax(),
				env.getXMax(), env.getYMin() };
		for (int k = 0; k < 4; k++) {
			int i = reverse ? (4 - k) % 4 : k;
			if (k == 0)
				startPath(c[2 * i], c[2 * i + 1]);
			else
				lineTo(c[2 * i], c[2 * i + 1]);
		}
		if (!isClosedPathImplicitly())
			lineTo(c[0], c[1]);
	}

	/** Iterates over the segments, path by path. */
	public SegmentIterator querySegmentIterator() {
		return new SegmentIterator(this);
	}

	@Override
	public double calculateLength2D() {
		double len = 0;
		for (int p = 0; p < pathCount; p++) {
			int s = getPathStart(p), e = getPathEnd(p);
			for (int i = s + 1; i < e; i++)
				len += Math.hypot(getX(i) - getX(i - 1), getY(i) - getY(i - 1));
			if (isClosedPathImplicitly() && e - s > 2)
				len += Math.hypot(getX(s) - getX(e - 1), getY(s) - getY(e - 1));
		}
		return len;
	}

	@Override
	public void copyTo(Geometry dst) {
		checkCopyTarget(dst);
		MultiPath m = (MultiPath) dst;
		copyVerticesTo(m);
		m.pathStarts = Arrays.copyOf(pathStarts, Math.max(2, pathCount));
		m.pathCount = pathCount;
	}
}
