/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Converts between these geometry classes and JTS (org.locationtech.jts), which does
 * the spatial computations.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Location;
import org.locationtech.jts.geom.util.GeometryFixer;

/**
 * Conversion to and from JTS. Polygon rings are grouped as in this API: a clockwise ring starts a
 * new polygon part, the counter-clockwise rings after it are its holes (each hole goes to the
 * latest preceding exterior ring that contains it, else to the preceding one). From JTS,
 * exterior rings are written clockwise, each followed by its holes counter-clockwise, with the
 * closing vertex dropped.
 */
final class JtsConverter {
	static final GeometryFactory GF = new GeometryFactory();

	private JtsConverter() {
	}

	// ---------------------------------------------------------------------------------------
	// To JTS

	/** The JTS form of g (cached on g until it is modified). Null maps to null. */
	static org.locationtech.jts.geom.Geometry toJts(Geometry g) {
		if (g == null)
			return null;
		org.locationtech.jts.geom.Geometry j = g.jtsCache;
		if (j == null) {
			j = convert(g);
			g.jtsCache = j;
		}
		return j;
	}

	private static org.locationtech.jts.geom.Geometry convert(Geometry g) {
		if (g instanceof Point) {
			Point p = (Point) g;
			return p.isEmpty() ? GF.createPoint() : GF.createPoint(new Coordinate(p.getX(), p.getY()));
		}
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			if (e.isEmpty())
				return GF.createPolygon();
			return GF.toGeometry(new org.locationtech.jts.geom.Envelope(e.getXMin(), e.getXMax(), e.getYMin(),
					e.getYMax()));
		}
		if (g instanceof Segment) {
			Segment s = (Segment) g;
			if (s.isEmpty())
				return GF.createLineString();
			return GF.createLineString(new Coordinate[] { new Coordinate(s.getStartX(), s.getStartY()),
					new Coordinate(s.getEndX(), s.getEndY()) });
		}
		if (g instanceof MultiPoint) {
			MultiPoint m = (MultiPoint) g;
			Coordinate[] cs = new Coordinate[m.getPointCount()];
			for (int i = 0; i < cs.length; i++)
				cs[i] = new Coordinate(m.getX(i), m.getY(i));
			return GF.createMultiPointFromCoords(cs);
		}
		if (g instanceof Polygon)
			return polygonToJts((Polygon) g);
		if (g instanceof Polyline)
			return polylineToJts((Polyline) g);
		throw new IllegalArgumentException("Unsupported geometry " + g.getClass().getName());
	}

	/** Vertices of path p, with consecutive duplicates removed. */
	private static List<Coordinate> pathCoords(MultiPath m, int p) {
		List<Coordinate> cs = new ArrayList<>();
		for (int i = m.getPathStart(p), e = m.getPathEnd(p); i < e; i++) {
			double x = m.getX(i), y = m.getY(i);
			if (cs.isEmpty() || cs.get(cs.size() - 1).x != x || cs.get(cs.size() - 1).y != y)
				cs.add(new Coordinate(x, y));
		}
		return cs;
	}

	private static org.locationtech.jts.geom.Geometry polylineToJts(Polyline m) {
		List<LineString> lines = new ArrayList<>();
		for (int p = 0; p < m.getPathCount(); p++) {
			List<Coordinate> cs = pathCoords(m, p);
			if (cs.isEmpty())
				continue;
			if (cs.size() == 1)
				cs.add(cs.get(0).copy()); // a one-vertex path is a zero-length line
			lines.add(GF.createLineString(cs.toArray(new Coordinate[0])));
		}
		if (lines.size() == 1)
			return lines.get(0);
		return GF.createMultiLineString(lines.toArray(new LineString[0]));
	}

	private static org.locationtech.jts.geom.Geometry polygonToJts(Polygon m) {
		List<LinearRing> shells = new ArrayList<>();
		List<List<LinearRing>> holes = new ArrayList<>();
		for (int p = 0; p < m.getPathCount(); p++) {
			double area = m.calculateRingArea2D(p);
			if (area == 0.0 || Double.isNaN(area))
				continue; // degenerate ring
			List<Coordinate> cs = pathCoords(m, p);
			if (cs.size() > 1 && cs.get(0).equals2D(cs.get(cs.size() - 1)))
				cs.remove(cs.size() - 1);
			if (cs.size() < 3)
				continue;
			cs.add(cs.get(0).copy());
			Coordinate[] ring = cs.toArray(new Coordinate[0]);
			LinearRing lr = GF.createLinearRing(ring);
			if (area > 0 || shells.isEmpty()) {
				shells.add(lr);
				holes.add(new ArrayList<>());
			} else {
				int owner = shells.size() - 1;
				for (int s = shells.size() - 1; s >= 0; s--) {
					if (PointLocation.locateInRing(interiorProbe(ring), shells.get(s).getCoordinates()) != Location.EXTERIOR) {
						owner = s;
						break;
					}
				}
				holes.get(owner).add(lr);
			}
		}
		if (shells.isEmpty())
			return GF.createPolygon();
		org.locationtech.jts.geom.Polygon[] polys = new org.locationtech.jts.geom.Polygon[shells.size()];
		for (int s = 0; s < polys.length; s++)
			polys[s] = GF.createPolygon(shells.get(s), holes.get(s).toArray(new LinearRing[0]));
		if (polys.length == 1)
			return polys[0];
		return GF.createMultiPolygon(polys);
	}

	/** A point of the ring used to test which shell holds a hole: the midpoint of its first edge. */
	private static Coordinate interiorProbe(Coordinate[] ring) {
		return new Coordinate((ring[0].x + ring[1].x) / 2, (ring[0].y + ring[1].y) / 2);
	}

	// ---------------------------------------------------------------------------------------
	// From JTS

	/**
	 * The parts of j of the given dimension as a geometry of this API: MultiPoint (0), Polyline
	 * (1) or Polygon (2). Parts of other dimensions are dropped; the result may be empty.
	 */
	static Geometry fromJts(org.locationtech.jts.geom.Geometry j, int dimension) {
		switch (dimension) {
		case 0: {
			MultiPoint mp = new MultiPoint();
			if (j != null)
				addPoints(j, mp);
			return mp;
		}
		case 1: {
			Polyline pl = new Polyline();
			if (j != null)
				addLines(j, pl);
			return pl;
		}
		case 2: {
			Polygon pg = new Polygon();
			if (j != null)
				addPolygons(j, pg);
			return pg;
		}
		default:
			throw new IllegalArgumentException("dimension " + dimension);
		}
	}

	/** Like fromJts(j, 0), but a single point (or none) is returned as a Point. */
	static Geometry pointsFromJts(org.locationtech.jts.geom.Geometry j) {
		MultiPoint mp = (MultiPoint) fromJts(j, 0);
		if (mp.getPointCount() == 0)
			return new Point();
		if (mp.getPointCount() == 1)
			return mp.getPoint(0);
		return mp;
	}

	/** The highest dimension among the non-empty parts of j, or -1 if there are none. */
	static int highestDimension(org.locationtech.jts.geom.Geometry j) {
		if (j == null || j.isEmpty())
			return -1;
		int d = -1;
		for (int i = 0; i < j.getNumGeometries(); i++) {
			org.locationtech.jts.geom.Geometry part = j.getGeometryN(i);
			if (part == j) {
				if (!part.isEmpty())
					d = Math.max(d, part.getDimension());
			} else
				d = Math.max(d, highestDimension(part));
		}
		return d;
	}

	private static void addPoints(org.locationtech.jts.geom.Geometry j, MultiPoint mp) {
		for (int i = 0; i < j.getNumGeometries(); i++) {
			org.locationtech.jts.geom.Geometry part = j.getGeometryN(i);
			if (part != j)
				addPoints(part, mp);
			else if (part instanceof org.locationtech.jts.geom.Point && !part.isEmpty()) {
				Coordinate c = part.getCoordinate();
				mp.add(c.x, c.y);
			}
		}
	}

	private static void addLines(org.locationtech.jts.geom.Geometry j, Polyline pl) {
		for (int i = 0; i < j.getNumGeometries(); i++) {
			org.locationtech.jts.geom.Geometry part = j.getGeometryN(i);
			if (part != j)
				addLines(part, pl);
			else if (part instanceof LineString && !part.isEmpty()) {
				Coordinate[] cs = part.getCoordinates();
				pl.startPath(cs[0].x, cs[0].y);
				for (int k = 1; k < cs.length; k++)
					pl.lineTo(cs[k].x, cs[k].y);
			}
		}
	}

	private static void addPolygons(org.locationtech.jts.geom.Geometry j, Polygon pg) {
		for (int i = 0; i < j.getNumGeometries(); i++) {
			org.locationtech.jts.geom.Geometry part = j.getGeometryN(i);
			if (part != j)
				addPolygons(part, pg);
			else if (part instanceof org.locationtech.jts.geom.Polygon && !part.isEmpty()) {
				org.locationtech.jts.geom.Polygon p = (org.locationtech.jts.geom.Polygon) part;
				addRing(pg, p.getExteriorRing().getCoordinates(), true);
				for (int h = 0; h < p.getNumInteriorRing(); h++)
					addRing(pg, p.getInteriorRingN(h).getCoordinates(), false);
			}
		}
	}

	private static void addRing(Polygon pg, Coordinate[] ring, boolean exterior) {
		if (ring.length < 4)
			return;
		boolean ccw = Orientation.isCCW(ring);
		// exterior rings clockwise, holes counter-clockwise
		boolean reverse = exterior == ccw;
		int n = ring.length - 1; // drop the closing vertex
		for (int k = 0; k < n; k++) {
			Coordinate c = reverse ? ring[(n - k) % n] : ring[k];
			if (k == 0)
				pg.startPath(c.x, c.y);
			else
				pg.lineTo(c.x, c.y);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Robustness

	/** Repairs an invalid JTS geometry (self-intersecting rings and the like). */
	static org.locationtech.jts.geom.Geometry fix(org.locationtech.jts.geom.Geometry j) {
		return j.isValid() ? j : GeometryFixer.fix(j);
	}
}
