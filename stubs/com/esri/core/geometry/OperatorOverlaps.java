/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** The Overlaps relation, evaluated by JTS (see OperatorSimpleRelation). */
public class OperatorOverlaps extends OperatorSimpleRelation {
	private static final long serialVersionUID = 1L;

	@Override
	public Type getType() {
		return Type.Overlaps;
	}
}
