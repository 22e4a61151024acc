/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** The Disjoint relation, evaluated by JTS (see OperatorSimpleRelation). */
public class OperatorDisjoint extends OperatorSimpleRelation {
	private static final long serialVersionUID = 1L;

	/** The shared instance. */
	public static OperatorDisjoint local() {
		return (OperatorDisjoint) OperatorFactoryLocal.getInstance().getOperator(Type.Disjoint);
	}

	@Override
	public Type getType() {
		return Type.Disjoint;
	}
}
