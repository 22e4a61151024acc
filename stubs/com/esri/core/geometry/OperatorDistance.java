/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import org.locationtech.jts.operation.distance.DistanceOp;

/** Planar distance between two geometries, computed by JTS. */
public class OperatorDistance extends Operator {
	private static final long serialVersionUID = 1L;

	/** The shortest planar distance; 0 when they intersect, NaN when either is empty. */
	public double execute(Geometry geom1, Geometry geom2, ProgressTracker progressTracker) {
		if (geom1 == null || geom2 == null || geom1.isEmpty() || geom2.isEmpty())
			return Double.NaN;
		return DistanceOp.distance(JtsConverter.toJts(geom1), JtsConverter.toJts(geom2));
	}
}
