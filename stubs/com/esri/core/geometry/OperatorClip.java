/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import org.locationtech.jts.operation.overlayng.OverlayNG;

/** Cuts a geometry to an axis-aligned box. */
public class OperatorClip extends Operator {
	private static final long serialVersionUID = 1L;

	public static OperatorClip local() {
		return (OperatorClip) OperatorFactoryLocal.getInstance().getOperator(Type.Clip);
	}

	/**
	 * The part of geom inside the closed box, as a geometry of the same kind (a Point, MultiPoint,
	 * Envelope, Polyline or Polygon; a Line gives a Polyline), possibly empty.
	 */
	public Geometry execute(Geometry geom, Envelope2D envelope, SpatialReference sr, ProgressTracker progressTracker) {
		if (geom == null)
			return null;
		if (geom instanceof Point) {
			Point p = (Point) geom;
			if (!p.isEmpty() && envelope.contains(p.getX(), p.getY()))
				return new Point(p.getX(), p.getY());
			return new Point();
		}
		if (geom instanceof MultiPoint) {
			MultiPoint m = (MultiPoint) geom, r = new MultiPoint();
			for (int i = 0; i < m.getPointCount(); i++)
				if (envelope.contains(m.getX(i), m.getY(i)))
					r.add(m.getX(i), m.getY(i));
			return r;
		}
		if (geom instanceof Envelope) {
			Envelope2D e = new Envelope2D();
			geom.queryEnvelope2D(e);
			e.intersect(envelope);
			return new Envelope(e);
		}
		int dim = geom.getDimension();
		if (geom.isEmpty() || envelope.isEmpty())
			return JtsConverter.fromJts(null, dim);
		Envelope2D ge = new Envelope2D();
		geom.queryEnvelope2D(ge);
		if (envelope.contains(ge))
			return geom instanceof Segment ? JtsConverter.fromJts(JtsConverter.toJts(geom), 1) : geom.copy();
		org.locationtech.jts.geom.Geometry box = JtsConverter.GF.toGeometry(
				new org.locationtech.jts.geom.Envelope(envelope.xmin, envelope.xmax, envelope.ymin, envelope.ymax));
		org.locationtech.jts.geom.Geometry r = OperatorIntersection.overlay(JtsConverter.toJts(geom), box,
				OverlayNG.INTERSECTION);
		return JtsConverter.fromJts(r, dim);
	}
}
