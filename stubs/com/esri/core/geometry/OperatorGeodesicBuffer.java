/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Geodesic computations are done with GeographicLib-Java (net.sf.geographiclib),
 * coordinate transformations with proj4j (org.locationtech.proj4j) and the union of the pieces
 * with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/** Buffers measured along the ellipsoid, in metres. */
public class OperatorGeodesicBuffer extends Operator {
	private static final long serialVersionUID = 1L;

	/**
	 * The area within distanceMeters of the geometry, measured along geodesics of the spatial
	 * reference's ellipsoid, as a Polygon in the spatial reference. curveType must be 0 (geodesic).
	 * maxDeviationMeters bounds how far the polygon edges may stray from the true curve (NaN for a
	 * default of a thousandth of the distance). bReserved is ignored.
	 */
	public Geometry execute(Geometry inputGeometry, SpatialReference sr, int curveType, double distanceMeters,
			double maxDeviationMeters, boolean bReserved, ProgressTracker progressTracker) {
		return GeodesicBufferer.buffer(inputGeometry, sr, curveType, distanceMeters, maxDeviationMeters);
	}

	/**
	 * Buffers each input by its distance (the last distance repeats). With bUnion the cursor yields
	 * one Polygon, the union of all buffers.
	 */
	public GeometryCursor execute(GeometryCursor inputGeometries, SpatialReference sr, int curveType,
			double[] distancesMeters, double maxDeviationMeters, boolean bReserved, boolean bUnion,
			ProgressTracker progressTracker) {
		GeometryCursor perGeometry = OperatorBuffer.eachBuffered(inputGeometries, distancesMeters,
				(g, d) -> execute(g, sr, curveType, d, maxDeviationMeters, bReserved, progressTracker));
		if (!bUnion)
			return perGeometry;
		List<Geometry> out = new ArrayList<>();
		Geometry u = OperatorUnion.local().execute(perGeometry, sr, progressTracker).next();
		if (u != null)
			out.add(u);
		return new SimpleGeometryCursor(out);
	}
}
