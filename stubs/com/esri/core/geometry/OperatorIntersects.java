/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** The Intersects relation, evaluated by JTS (see OperatorSimpleRelation). */
public class OperatorIntersects extends OperatorSimpleRelation {
	private static final long serialVersionUID = 1L;

	/** The shared instance. */
	public static OperatorIntersects local() {
		return (OperatorIntersects) OperatorFactoryLocal.getInstance().getOperator(Type.Intersects);
	}

	@Override
	public Type getType() {
		return Type.Intersects;
	}
}
