/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.util.EnumMap;
import java.util.Map;

/** Hands out the single instance of each operator. */
public final class OperatorFactoryLocal {
	private static final OperatorFactoryLocal INSTANCE = new OperatorFactoryLocal();

	private final Map<Operator.Type, Operator> operators = new EnumMap<>(Operator.Type.class);

	private OperatorFactoryLocal() {
		operators.put(Operator.Type.Project, new OperatorProject());
		operators.put(Operator.Type.Union, new OperatorUnion());
		operators.put(Operator.Type.Intersection, new OperatorIntersection());
		operators.put(Operator.Type.Clip, new OperatorClip());
		operators.put(Operator.Type.Buffer, new OperatorBuffer());
		operators.put(Operator.Type.GeodesicBuffer, new OperatorGeodesicBuffer());
		operators.put(Operator.Type.Distance, new OperatorDistance());
		operators.put(Operator.Type.ConvexHull, new OperatorConvexHull());
		operators.put(Operator.Type.GeodeticLength, new OperatorGeodeticLength());
		operators.put(Operator.Type.Disjoint, new OperatorDisjoint());
		operators.put(Operator.Type.Within, new OperatorWithin());
		operators.put(Operator.Type.Contains, new OperatorContains());
		operators.put(Operator.Type.Touches, new OperatorTouches());
		operators.put(Operator.Type.Crosses, new OperatorCrosses());
		operators.put(Operator.Type.Intersects, new OperatorIntersects());
		operators.put(Operator.Type.Overlaps, new OperatorOverlaps());
		operators.put(Operator.Type.Equals, new OperatorEquals());
	}

	public static OperatorFactoryLocal getInstance() {
		return INSTANCE;
	}

	/** The operator of this kind. */
	public Operator getOperator(Operator.Type type) {
		Operator op = operators.get(type);
		if (op == null)
			throw new IllegalArgumentException("Unsupported operator " + type);
		return op;
	}
}
