/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.io.Serializable;

/** Base class of all geometries: Point, Line, Envelope, MultiPoint, Polyline and Polygon. */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Geometry kinds. */
	public enum Type {
		Unknown, Point, Line, Envelope, MultiPoint, Polyline, Polygon
	}

	/** How much work an operator may spend to speed up repeated relational tests on a geometry. */
	public enum GeometryAccelerationDegree {
		enumMild, enumMedium, enumHot
	}

	/** Cached JTS form; rebuilt lazily, dropped by every mutator. */
	transient org.locationtech.jts.geom.Geometry jtsCache;

	/** Prepared JTS form set by Operator.accelerateGeometry. */
	transient org.locationtech.jts.geom.prep.PreparedGeometry prepared;

	/** The kind of this geometry. */
	public abstract Type getType();

	/** Topological dimension: 0 for points, 1 for lines, 2 for areas. */
	public abstract int getDimension();

	/** True when the geometry has no vertices. */
	public abstract boolean isEmpty();

	/** Writes the bounding box into env (empty when the geometry is empty). */
	public abstract void queryEnvelope2D(Envelope2D env);

	/** Writes the bounding box into env (empty when the geometry is empty). */
	public void queryEnvelope(Envelope env) {
		Envelope2D e = new Envelope2D();
		queryEnvelope2D(e);
		env.setCoords(e);
	}

	/** Planar area; 0 for non-areal geometries. */
	public double calculateArea2D() {
		return 0.0;
	}

	/** Planar length (perimeter for areas); 0 for points. */
	public double calculateLength2D() {
		return 0.0;
	}

	/** A new empty geometry of the same class. */
	public abstract Geometry createInstance();

	/** A deep copy. */
	public Geometry copy() {
		Geometry g = createInstance();
		copyTo(g);
		return g;
	}

	/** Copies this geometry into dst, which must be of the same class. */
	public abstract void copyTo(Geometry dst);

	/** Applies the affine transformation to every vertex, in place. */
	public abstract void applyTransformation(Transformation2D transform);

	/** Called by every mutator: drops the cached JTS forms. */
	void touch() {
		jtsCache = null;
		prepared = null;
	}

	void checkCopyTarget(Geometry dst) {
		if (dst == null || dst.getClass() != getClass())
			throw new IllegalArgumentException("copyTo needs a " + getClass().getSimpleName());
	}

	@Override
	public String toString() {
		return JtsConverter.toJts(this).toText();
	}
}
