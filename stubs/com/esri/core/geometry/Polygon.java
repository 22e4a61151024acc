/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/**
 * One or more rings. Rings are implicitly closed (the closing vertex is neither stored nor
 * counted). Exterior rings run clockwise; holes run counter-clockwise and follow their exterior
 * ring.
 */
public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	/** An empty polygon. */
	public Polygon() {
	}

	@Override
	boolean isClosedPathImplicitly() {
		return true;
	}

	@Override
	public Type getType() {
		return Type.Polygon;
	}

	@Override
	public int getDimension() {
		return 2;
	}

	/** Signed area of ring p: positive for a clockwise ring, negative for a counter-clockwise one. */
	public double calculateRingArea2D(int p) {
		int s = getPathStart(p), e = getPathEnd(p);
		if (e - s < 3)
			return 0.0;
		// Shoelace around the first vertex (for accuracy far from the origin); counter-clockwise
		// gives a positive sum, so the sign is flipped.
		double x0 = getX(s), y0 = getY(s), sum = 0;
		for (int i = s + 1; i < e - 1; i++)
			sum += (getX(i) - x0) * (getY(i + 1) - y0) - (getX(i + 1) - x0) * (getY(i) - y0);
		return -sum / 2;
	}

	/** True when ring p is an exterior ring (clockwise, positive area). */
	public boolean isExteriorRing(int p) {
		return calculateRingArea2D(p) > 0;
	}

	/** Number of exterior rings. */
	public int getExteriorRingCount() {
		int n = 0;
		for (int p = 0; p < pathCount; p++)
			if (isExteriorRing(p))
				n++;
		return n;
	}

	/** Net planar area: exterior rings count positive, holes negative. */
	@Override
	public double calculateArea2D() {
		double a = 0;
		for (int p = 0; p < pathCount; p++)
			a += calculateRingArea2D(p);
		return a;
	}

	@Override
	public Geometry createInstance() {
		return new Polygon();
	}
}
