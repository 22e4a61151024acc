/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import org.locationtech.jts.geom.prep.PreparedGeometry;

/**
 * Base of the relational predicates (Disjoint, Intersects, Within, Contains, Touches, Crosses,
 * Overlaps, Equals), evaluated exactly by JTS. The spatial reference's tolerance is not applied.
 * A prepared (accelerated) argument is used when there is one.
 */
public abstract class OperatorSimpleRelation extends Operator {
	private static final long serialVersionUID = 1L;

	/** The relation this operator tests. */
	public abstract Type getType();

	/** The relation between the two geometries. The spatial reference may be null. */
	public boolean execute(Geometry inputGeom1, Geometry inputGeom2, SpatialReference sr,
			ProgressTracker progressTracker) {
		if (inputGeom1 == null || inputGeom2 == null)
			throw new IllegalArgumentException("null geometry");
		try {
			return evaluate(inputGeom1, inputGeom2);
		} catch (RuntimeException e) {
			// Invalid input (e.g. self-intersecting rings): retry on repaired copies.
			org.locationtech.jts.geom.Geometry a = JtsConverter.fix(JtsConverter.toJts(inputGeom1));
			org.locationtech.jts.geom.Geometry b = JtsConverter.fix(JtsConverter.toJts(inputGeom2));
			return relate(a, b);
		}
	}

	private boolean evaluate(Geometry g1, Geometry g2) {
		PreparedGeometry p1 = g1.prepared, p2 = g2.prepared;
		if (p1 != null && getType() != Type.Equals)
			return relatePrepared(p1, JtsConverter.toJts(g2), false);
		if (p2 != null && getType() != Type.Equals)
			return relatePrepared(p2, JtsConverter.toJts(g1), true);
		return relate(JtsConverter.toJts(g1), JtsConverter.toJts(g2));
	}

	private boolean relate(org.locationtech.jts.geom.Geometry a, org.locationtech.jts.geom.Geometry b) {
		switch (getType()) {
		case Disjoint:
			return a.disjoint(b);
		case Intersects:
			return a.intersects(b);
		case Within:
			return a.within(b);
		case Contains:
			return a.contains(b);
		case Touches:
			return a.touches(b);
		case Crosses:
			return a.crosses(b);
		case Overlaps:
			return a.overlaps(b);
		case Equals:
			if (a.isEmpty() || b.isEmpty())
				return a.isEmpty() && b.isEmpty();
			return a.equalsTopo(b);
		default:
			throw new IllegalStateException(getType().toString());
		}
	}

	/** p relation other; when swapped, the prepared geometry is the second argument. */
	private boolean relatePrepared(PreparedGeometry p, org.locationtech.jts.geom.Geometry other, boolean swapped) {
		switch (getType()) {
		case Disjoint:
			return p.disjoint(other);
		case Intersects:
			return p.intersects(other);
		case Within:
			return swapped ? p.contains(other) : p.within(other);
		case Contains:
			return swapped ? p.within(other) : p.contains(other);
		case Touches:
			return p.touches(other);
		case Crosses:
			return p.crosses(other);
		case Overlaps:
			return p.overlaps(other);
		default:
			throw new IllegalStateException(getType().toString());
		}
	}

	@Override
	public boolean accelerateGeometry(Geometry geometry, SpatialReference spatialReference,
			Geometry.GeometryAccelerationDegree accelDegree) {
		return prepare(geometry);
	}
}
