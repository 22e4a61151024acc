/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** One or more open paths. */
public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	/** An empty polyline. */
	public Polyline() {
	}

	@Override
	boolean isClosedPathImplicitly() {
		return false;
	}

	@Override
	public Type getType() {
		return Type.Polyline;
	}

	@Override
	public int getDimension() {
		return 1;
	}

	@Override
	public Geometry createInstance() {
		return new Polyline();
	}
}
