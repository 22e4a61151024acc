/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Geodesic computations are done with GeographicLib-Java (net.sf.geographiclib),
 * transformations with proj4j (org.locationtech.proj4j) and unions with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicLine;
import net.sf.geographiclib.GeodesicMask;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.operation.overlayng.OverlayNG;

/**
 * Builds geodesic buffers in longitude/latitude: the union of a geodesic circle around every
 * vertex and, along every segment, a band made of quadrilaterals whose corners lie the buffer
 * distance to the left and right of the geodesic between the vertices (at azimuth +/- 90
 * degrees). Areas are added to (or, for negative distances, reduced by) that band. The result is
 * transformed back to the spatial reference. Buffers reaching over a pole or across the
 * antimeridian are not handled specially.
 */
final class GeodesicBufferer {
	private GeodesicBufferer() {
	}

	private static final int MIN_CIRCLE_VERTICES = 16;
	private static final int MAX_CIRCLE_VERTICES = 1024;
	private static final int MAX_PIECES_PER_SEGMENT = 512;
	private static final double MAX_PIECE_METERS = 100_000;
	private static final int LL = GeodesicMask.LATITUDE | GeodesicMask.LONGITUDE | GeodesicMask.LONG_UNROLL;

	static Geometry buffer(Geometry geom, SpatialReference sr, int curveType, double meters, double maxDeviation) {
		Geodesy.checkCurveType(curveType);
		Geodesy.checkSpatialReference(sr);
		if (geom == null)
			return null;
		int dim = geom.getDimension();
		if (geom.isEmpty() || Double.isNaN(meters) || (meters <= 0 && dim < 2))
			return new Polygon();

		// Vertices in longitude/latitude, as a MultiVertexGeometry.
		MultiVertexGeometry ll = asMultiVertex(geom);
		double[] xy = Arrays.copyOf(ll.xy, 2 * ll.pointCount);
		Geodesy.toLonLat(xy, ll.pointCount, sr);
		ll.xy = xy;
		ll.touch();

		if (meters == 0)
			return back(JtsConverter.fix(JtsConverter.toJts(ll)), sr);

		double d = Math.abs(meters);
		double dev = (Double.isNaN(maxDeviation) || maxDeviation <= 0) ? d * 1e-3 : Math.min(maxDeviation, d);
		int circleVertices = (int) Math.max(MIN_CIRCLE_VERTICES,
				Math.min(MAX_CIRCLE_VERTICES, Math.ceil(Math.PI / Math.acos(1 - dev / d))));
		Geodesic g = Geodesy.geodesic(sr);
		// Straight lines in longitude/latitude stray from geodesics by about L^2 / (8 R) over a
		// length L, so pieces are kept short enough for the allowed deviation.
		double pieceMeters = Math.min(MAX_PIECE_METERS, Math.sqrt(8 * g.EquatorialRadius() * dev));

		List<org.locationtech.jts.geom.Geometry> parts = new ArrayList<>();
		if (ll instanceof MultiPoint) {
			for (int i = 0; i < ll.pointCount; i++)
				addCircle(parts, g, xy[2 * i], xy[2 * i + 1], d, circleVertices);
		} else {
			MultiPath mp = (MultiPath) ll;
			boolean closed = mp.isClosedPathImplicitly();
			for (int p = 0; p < mp.getPathCount(); p++) {
				int s = mp.getPathStart(p), e = mp.getPathEnd(p);
				for (int i = s; i < e; i++) {
					addCircle(parts, g, xy[2 * i], xy[2 * i + 1], d, circleVertices);
					int j = i + 1 < e ? i + 1 : (closed && e - s > 2 ? s : -1);
					if (j >= 0)
						addBand(parts, g, xy[2 * i], xy[2 * i + 1], xy[2 * j], xy[2 * j + 1], d, pieceMeters);
				}
			}
		}
		org.locationtech.jts.geom.Geometry band = OperatorUnion.union(parts);
		org.locationtech.jts.geom.Geometry result;
		if (dim < 2)
			result = band;
		else {
			org.locationtech.jts.geom.Geometry area = JtsConverter.fix(JtsConverter.toJts(ll));
			result = OperatorIntersection.overlay(area, band, meters > 0 ? OverlayNG.UNION : OverlayNG.DIFFERENCE);
		}
		return back(result, sr);
	}

	/** The geometry as a vertex geometry: boxes become polygons, lines polylines, a point a multipoint. */
	private static MultiVertexGeometry asMultiVertex(Geometry geom) {
		if (geom instanceof Point) {
			MultiPoint m = new MultiPoint();
			m.add((Point) geom);
			return m;
		}
		if (geom instanceof Envelope) {
			Polygon p = new Polygon();
			p.addEnvelope((Envelope) geom, false);
			return p;
		}
		if (geom instanceof Segment) {
			Segment s = (Segment) geom;
			Polyline p = new Polyline();
			p.startPath(s.getStartX(), s.getStartY());
			p.lineTo(s.getEndX(), s.getEndY());
			return p;
		}
		return (MultiVertexGeometry) geom.copy();
	}

	/** A polygon in longitude/latitude, transformed back to the spatial reference. */
	private static Geometry back(org.locationtech.jts.geom.Geometry lonLat, SpatialReference sr) {
		Polygon p = (Polygon) JtsConverter.fromJts(lonLat, 2);
		if (!sr.isGeographic()) {
			Geodesy.fromLonLat(p.xy, p.pointCount, sr);
			p.touch();
		}
		return p;
	}

	/** A geodesic circle (clockwise: azimuths increasing from north) around the point. */
	private static void addCircle(List<org.locationtech.jts.geom.Geometry> parts, Geodesic g, double lon, double lat,
			double d, int n) {
		if (Double.isNaN(lon) || Double.isNaN(lat))
			return;
		Coordinate[] ring = new Coordinate[n + 1];
		for (int k = 0; k < n; k++) {
			GeodesicData r = g.Direct(lat, lon, 360.0 * k / n, d, LL);
			ring[k] = new Coordinate(r.lon2, r.lat2);
		}
		ring[n] = ring[0].copy();
		parts.add(JtsConverter.GF.createPolygon(ring));
	}

	/** The band of half-width d along the geodesic from (lon1, lat1) to (lon2, lat2). */
	private static void addBand(List<org.locationtech.jts.geom.Geometry> parts, Geodesic g, double lon1, double lat1,
			double lon2, double lat2, double d, double pieceMeters) {
		if (Double.isNaN(lon1) || Double.isNaN(lat1) || Double.isNaN(lon2) || Double.isNaN(lat2))
			return;
		GeodesicLine line = g.InverseLine(lat1, lon1, lat2, lon2,
				GeodesicMask.LATITUDE | GeodesicMask.LONGITUDE | GeodesicMask.AZIMUTH | GeodesicMask.DISTANCE_IN);
		double length = line.Distance();
		if (!(length > 0))
			return;
		int pieces = (int) Math.max(1, Math.min(MAX_PIECES_PER_SEGMENT, Math.ceil(length / pieceMeters)));
		Coordinate[] left = new Coordinate[pieces + 1], right = new Coordinate[pieces + 1];
		for (int i = 0; i <= pieces; i++) {
			GeodesicData pos = line.Position(length * i / pieces, LL | GeodesicMask.AZIMUTH);
			GeodesicData l = g.Direct(pos.lat2, pos.lon2, pos.azi2 - 90, d, LL);
			GeodesicData r = g.Direct(pos.lat2, pos.lon2, pos.azi2 + 90, d, LL);
			left[i] = new Coordinate(l.lon2, l.lat2);
			right[i] = new Coordinate(r.lon2, r.lat2);
		}
		for (int i = 0; i < pieces; i++) {
			Coordinate[] quad = { left[i], left[i + 1], right[i + 1], right[i], left[i].copy() };
			org.locationtech.jts.geom.Polygon q = JtsConverter.GF.createPolygon(quad);
			parts.add(q.isValid() ? q : JtsConverter.fix(q));
		}
	}
}
