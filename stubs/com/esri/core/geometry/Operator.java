/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.io.Serializable;

import org.locationtech.jts.geom.prep.PreparedGeometryFactory;

/** Base of all operators. Operators are stateless and obtained from OperatorFactoryLocal. */
public abstract class Operator implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Operator kinds. */
	public enum Type {
		Project, Union, Intersection, Clip, Buffer, GeodesicBuffer, Distance, ConvexHull, GeodeticLength,
		Disjoint, Within, Contains, Touches, Crosses, Intersects, Overlaps, Equals
	}

	/**
	 * Prepares g so that later relational tests with it run faster: the JTS prepared form is
	 * kept on g until g is modified or deaccelerated. Returns true when g was prepared. Only
	 * relational operators accelerate; the others return false.
	 */
	public boolean accelerateGeometry(Geometry geometry, SpatialReference spatialReference,
			Geometry.GeometryAccelerationDegree accelDegree) {
		return false;
	}

	/** Drops the acceleration data of g. Returns true when there was some. */
	public static boolean deaccelerateGeometry(Geometry geometry) {
		if (geometry == null || geometry.prepared == null)
			return false;
		geometry.prepared = null;
		return true;
	}

	/** Builds the prepared JTS form of g; false for null or empty geometries. */
	static boolean prepare(Geometry geometry) {
		if (geometry == null || geometry.isEmpty())
			return false;
		if (geometry.prepared == null)
			geometry.prepared = PreparedGeometryFactory.prepare(JtsConverter.toJts(geometry));
		return true;
	}
}
