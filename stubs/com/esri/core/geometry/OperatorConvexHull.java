/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.ConvexHull;
import org.locationtech.jts.geom.Coordinate;

/** Convex hulls, computed by JTS. */
public class OperatorConvexHull extends Operator {
	private static final long serialVersionUID = 1L;

	/**
	 * With merge, one hull of all the input geometries (the cursor yields it once, or nothing when
	 * the input is empty); without, one hull per input geometry, in order.
	 */
	public GeometryCursor execute(GeometryCursor geoms, boolean bMerge, ProgressTracker progressTracker) {
		if (!bMerge) {
			return new GeometryCursor() {
				@Override
				public Geometry next() {
					Geometry g = geoms.next();
					if (g == null)
						return null;
					return execute(g, progressTracker);
				}
			};
		}
		List<Coordinate> coords = new ArrayList<>();
		boolean any = false;
		for (Geometry g = geoms.next(); g != null; g = geoms.next()) {
			any = true;
			if (!g.isEmpty())
				for (Coordinate c : JtsConverter.toJts(g).getCoordinates())
					coords.add(c);
		}
		List<Geometry> out = new ArrayList<>();
		if (any)
			out.add(hull(coords.toArray(new Coordinate[0])));
		return new SimpleGeometryCursor(out);
	}

	/**
	 * The hull of one geometry: a Polygon, or a Polyline of two points when the vertices are
	 * collinear, or a Point when they coincide; an empty input gives an empty Polygon.
	 */
	public Geometry execute(Geometry geom, ProgressTracker progressTracker) {
		if (geom.isEmpty())
			return new Polygon();
		return hull(JtsConverter.toJts(geom).getCoordinates());
	}

	private static Geometry hull(Coordinate[] coords) {
		if (coords.length == 0)
			return new Polygon();
		org.locationtech.jts.geom.Geometry h = new ConvexHull(coords, JtsConverter.GF).getConvexHull();
		int d = JtsConverter.highestDimension(h);
		if (d == 0)
			return JtsConverter.pointsFromJts(h);
		return JtsConverter.fromJts(h, d);
	}
}
