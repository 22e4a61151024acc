/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.operation.union.UnaryUnionOp;

/** Planar union, computed by JTS. */
public class OperatorUnion extends Operator {
	private static final long serialVersionUID = 1L;

	/** Pending inputs of one dimension are merged once there are this many. */
	private static final int COMPACT_THRESHOLD = 1000;

	public static OperatorUnion local() {
		return (OperatorUnion) OperatorFactoryLocal.getInstance().getOperator(Type.Union);
	}

	/**
	 * A streaming union of the input cursor. tock() absorbs whatever the input yields at that
	 * moment; next() absorbs the rest and returns the union, one geometry per input dimension
	 * (areas first, then lines, then points), then null. It returns null at once when there was
	 * no input.
	 */
	public GeometryCursor execute(GeometryCursor inputGeometries, SpatialReference sr,
			ProgressTracker progressTracker) {
		return new UnionCursor(inputGeometries);
	}

	/** The JTS union of the geometries; on failure, the union of their repaired copies. */
	static org.locationtech.jts.geom.Geometry union(List<org.locationtech.jts.geom.Geometry> geoms) {
		try {
			return UnaryUnionOp.union(geoms, JtsConverter.GF);
		} catch (RuntimeException e) {
			List<org.locationtech.jts.geom.Geometry> fixed = new ArrayList<>(geoms.size());
			for (org.locationtech.jts.geom.Geometry g : geoms)
				fixed.add(JtsConverter.fix(g));
			return UnaryUnionOp.union(fixed, JtsConverter.GF);
		}
	}

	private static final class UnionCursor extends GeometryCursor {
		private final GeometryCursor input;
		private final List<List<org.locationtech.jts.geom.Geometry>> pending = List.of(new ArrayList<>(),
				new ArrayList<>(), new ArrayList<>());
		private final boolean[] seen = new boolean[3];
		private List<Geometry> results;
		private int index = -1;

		UnionCursor(GeometryCursor input) {
			this.input = input;
		}

		private boolean absorb() {
			boolean any = false;
			for (Geometry g = input.next(); g != null; g = input.next()) {
				any = true;
				int d = g.getDimension();
				seen[d] = true;
				if (g.isEmpty())
					continue;
				pending.get(d).add(JtsConverter.toJts(g));
				if (pending.get(d).size() >= COMPACT_THRESHOLD)
					compact(d);
			}
			return any;
		}

		private void compact(int d) {
			if (pending.get(d).size() <= 1)
				return;
			org.locationtech.jts.geom.Geometry u = union(pending.get(d));
			pending.get(d).clear();
			pending.get(d).add(u);
		}

		@Override
		public boolean tock() {
			if (results != null)
				return false;
			return absorb();
		}

		@Override
		public Geometry next() {
			if (results == null) {
				absorb();
				results = new ArrayList<>();
				for (int d = 2; d >= 0; d--) {
					if (!seen[d])
						continue;
					org.locationtech.jts.geom.Geometry u = pending.get(d).isEmpty() ? null : union(pending.get(d));
					pending.get(d).clear();
					results.add(JtsConverter.fromJts(u, d));
				}
			}
			if (index + 1 >= results.size()) {
				index = results.size();
				return null;
			}
			return results.get(++index);
		}
	}
}
