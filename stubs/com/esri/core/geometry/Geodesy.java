/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Geodesic computations are done with GeographicLib-Java (net.sf.geographiclib) and
 * transformations to longitude/latitude with proj4j (org.locationtech.proj4j).
 */
package com.esri.core.geometry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicMask;

import org.locationtech.proj4j.CoordinateTransformFactory;

/** Geodesic helpers shared by the geodesic operators. */
final class Geodesy {
	private Geodesy() {
	}

	/** Geodesic curve type: the shortest path on the ellipsoid (the only one supported). */
	static final int GEODESIC = 0;

	private static final Map<String, Geodesic> GEODESICS = new ConcurrentHashMap<>();

	/** The GeographicLib geodesic of the spatial reference's ellipsoid. */
	static Geodesic geodesic(SpatialReference sr) {
		double a = sr.getSemiMajorAxis(), f = sr.getFlattening();
		return GEODESICS.computeIfAbsent(a + "/" + f, k -> new Geodesic(a, f));
	}

	static void checkCurveType(int curveType) {
		if (curveType != GEODESIC)
			throw new IllegalArgumentException("Only the geodesic curve type (0) is supported, got " + curveType);
	}

	static void checkSpatialReference(SpatialReference sr) {
		if (sr == null)
			throw new IllegalArgumentException("A spatial reference is required for geodesic operations");
	}

	/** Transforms count points of xy (interleaved) in place, from sr to its longitude/latitude system. */
	static void toLonLat(double[] xy, int count, SpatialReference sr) {
		if (sr.isGeographic())
			return;
		ProjectionTransformation.transformPoints(
				new CoordinateTransformFactory().createTransform(sr.getCRS(), sr.getGeographicCRS()), xy, 0, count);
	}

	/** Transforms count points of xy (interleaved) in place, from longitude/latitude to sr. */
	static void fromLonLat(double[] xy, int count, SpatialReference sr) {
		if (sr.isGeographic())
			return;
		ProjectionTransformation.transformPoints(
				new CoordinateTransformFactory().createTransform(sr.getGeographicCRS(), sr.getCRS()), xy, 0, count);
	}

	/** Geodesic distance in metres between two longitude/latitude points. */
	static double distance(Geodesic g, double lon1, double lat1, double lon2, double lat2) {
		if (lon1 == lon2 && lat1 == lat2)
			return 0.0;
		return g.Inverse(lat1, lon1, lat2, lon2, GeodesicMask.DISTANCE).s12;
	}

	/** Geodetic length in metres (see OperatorGeodeticLength). */
	static double length(Geometry geom, SpatialReference sr, int curveType) {
		checkCurveType(curveType);
		checkSpatialReference(sr);
		if (geom == null || geom.isEmpty() || geom.getDimension() == 0)
			return 0.0;
		Geodesic g = geodesic(sr);
		if (geom instanceof Segment) {
			Segment s = (Segment) geom;
			double[] xy = { s.getStartX(), s.getStartY(), s.getEndX(), s.getEndY() };
			toLonLat(xy, 2, sr);
			return distance(g, xy[0], xy[1], xy[2], xy[3]);
		}
		if (geom instanceof Envelope) {
			Polygon p = new Polygon();
			p.addEnvelope((Envelope) geom, false);
			geom = p;
		}
		MultiPath m = (MultiPath) geom;
		double[] xy = java.util.Arrays.copyOf(m.xy, 2 * m.pointCount);
		toLonLat(xy, m.pointCount, sr);
		boolean closed = m.isClosedPathImplicitly();
		double sum = 0;
		for (int p = 0; p < m.getPathCount(); p++) {
			int s = m.getPathStart(p), e = m.getPathEnd(p);
			for (int i = s + 1; i < e; i++)
				sum += distance(g, xy[2 * i - 2], xy[2 * i - 1], xy[2 * i], xy[2 * i + 1]);
			if (closed && e - s > 2)
				sum += distance(g, xy[2 * e - 2], xy[2 * e - 1], xy[2 * s], xy[2 * s + 1]);
		}
		return sum;
	}
}
