/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.OverlayNGRobust;

/** The common part of two geometries, computed by JTS. */
public class OperatorIntersection extends Operator {
	private static final long serialVersionUID = 1L;

	public static OperatorIntersection local() {
		return (OperatorIntersection) OperatorFactoryLocal.getInstance().getOperator(Type.Intersection);
	}

	/**
	 * The intersection, of the lower of the two input dimensions (e.g. a polygon and a line give a
	 * Polyline); lower-dimensional by-products such as touching points are dropped. Points give a
	 * Point when either input is a Point, else a MultiPoint. The result may be empty.
	 */
	public Geometry execute(Geometry inputGeom, Geometry intersector, SpatialReference sr,
			ProgressTracker progressTracker) {
		int dim = Math.min(inputGeom.getDimension(), intersector.getDimension());
		org.locationtech.jts.geom.Geometry r = null;
		if (!inputGeom.isEmpty() && !intersector.isEmpty())
			r = overlay(JtsConverter.toJts(inputGeom), JtsConverter.toJts(intersector), OverlayNG.INTERSECTION);
		if (dim == 0 && (inputGeom instanceof Point || intersector instanceof Point))
			return JtsConverter.pointsFromJts(r);
		return JtsConverter.fromJts(r, dim);
	}

	/** A JTS overlay that repairs invalid inputs and retries when the first attempt fails. */
	static org.locationtech.jts.geom.Geometry overlay(org.locationtech.jts.geom.Geometry a,
			org.locationtech.jts.geom.Geometry b, int opCode) {
		try {
			return OverlayNGRobust.overlay(a, b, opCode);
		} catch (RuntimeException e) {
			return OverlayNGRobust.overlay(JtsConverter.fix(a), JtsConverter.fix(b), opCode);
		}
	}
}
