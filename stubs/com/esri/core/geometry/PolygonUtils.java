/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.operation.distance.DistanceOp;
import org.locationtech.jts.operation.overlayng.OverlayNG;

/** Helpers on pairs of geometries. */
public final class PolygonUtils {
	private PolygonUtils() {
	}

	/**
	 * A point common to both geometries, chosen deterministically: the smallest vertex (by x, then
	 * y) of their JTS intersection. When the intersection is empty (they only come within
	 * tolerance of each other) it is the midpoint of their closest points. Null when either is empty.
	 */
	public static Point2D uniqueIntersectionPointOfNonDisjointGeometries(Geometry geomA, Geometry geomB,
			SpatialReference sr) {
		if (geomA == null || geomB == null || geomA.isEmpty() || geomB.isEmpty())
			return null;
		org.locationtech.jts.geom.Geometry a = JtsConverter.toJts(geomA), b = JtsConverter.toJts(geomB);
		org.locationtech.jts.geom.Geometry i = OperatorIntersection.overlay(a, b, OverlayNG.INTERSECTION);
		if (i != null && !i.isEmpty()) {
			Coordinate best = null;
			for (Coordinate c : i.getCoordinates())
				if (best == null || c.x < best.x || (c.x == best.x && c.y < best.y))
					best = c;
			return new Point2D(best.x, best.y);
		}
		Coordinate[] near = DistanceOp.nearestPoints(a, b);
		return new Point2D((near[0].x + near[1].x) / 2, (near[0].y + near[1].y) / 2);
	}
}
