/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Coordinates are transformed with proj4j (org.locationtech.proj4j).
 */
package com.esri.core.geometry;

import java.io.Serializable;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * A transformation from one spatial reference to another. Only the two spatial references are
 * serialized; the proj4j transform is rebuilt lazily, one per thread.
 */
public final class ProjectionTransformation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final SpatialReference from;
	private final SpatialReference to;

	private transient ThreadLocal<CoordinateTransform> transform;

	private ProjectionTransformation(SpatialReference from, SpatialReference to) {
		if (from == null || to == null)
			throw new IllegalArgumentException("Both spatial references are required");
		this.from = from;
		this.to = to;
	}

	/** The transformation from one system to the other; the area of interest may be null. */
	public static ProjectionTransformation create(SpatialReference from, SpatialReference to,
			Envelope areaOfInterest) {
		return new ProjectionTransformation(from, to);
	}

	/** True when both ends are the same system, so coordinates do not change. */
	boolean isIdentity() {
		return from.equals(to);
	}

	private CoordinateTransform transform() {
		ThreadLocal<CoordinateTransform> t = transform;
		if (t == null) {
			t = ThreadLocal.withInitial(
					() -> new CoordinateTransformFactory().createTransform(from.getCRS(), to.getCRS()));
			transform = t;
		}
		return t.get();
	}

	/**
	 * Transforms count points of the interleaved array in place, starting at point start. Points
	 * that cannot be transformed become NaN.
	 */
	void transform(double[] xy, int start, int count) {
		if (!isIdentity())
			transformPoints(transform(), xy, start, count);
	}

	/**
	 * Transforms count points of the interleaved array in place with t, starting at point start.
	 * Points that cannot be transformed become NaN.
	 */
	static void transformPoints(CoordinateTransform t, double[] xy, int start, int count) {
		ProjCoordinate src = new ProjCoordinate(), dst = new ProjCoordinate();
		for (int i = start, e = start + count; i < e; i++) {
			src.x = xy[2 * i];
			src.y = xy[2 * i + 1];
			try {
				t.transform(src, dst);
				xy[2 * i] = dst.x;
				xy[2 * i + 1] = dst.y;
			} catch (RuntimeException ex) {
				xy[2 * i] = Double.NaN;
				xy[2 * i + 1] = Double.NaN;
			}
		}
	}
}
