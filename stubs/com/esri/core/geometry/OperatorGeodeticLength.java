/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Geodesic lengths are computed with GeographicLib-Java (net.sf.geographiclib) after
 * transforming to longitude/latitude with proj4j (org.locationtech.proj4j).
 */
package com.esri.core.geometry;

/** Length of a geometry measured along the ellipsoid, in metres. */
public class OperatorGeodeticLength extends Operator {
	private static final long serialVersionUID = 1L;

	/**
	 * The sum of the geodesic lengths of all segments (rings including their closing segment;
	 * boxes their four sides), in metres on the spatial reference's ellipsoid. Points give 0.
	 * curveType must be 0 (geodesic).
	 */
	public double execute(Geometry geom, SpatialReference sr, int geodeticCurveType, ProgressTracker progressTracker) {
		return Geodesy.length(geom, sr, geodeticCurveType);
	}
}
