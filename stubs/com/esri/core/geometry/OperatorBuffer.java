/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.locationtech.jts.operation.union.UnaryUnionOp;

/** Planar buffers, computed by JTS. */
public class OperatorBuffer extends Operator {
	private static final long serialVersionUID = 1L;

	/** Segments per quarter circle when no accuracy is asked for. */
	static final int DEFAULT_QUADRANT_SEGMENTS = 24;

	/**
	 * The area within distance of the geometry, as a Polygon. A negative distance shrinks areas;
	 * on points and lines it (and zero) gives an empty polygon.
	 */
	public Geometry execute(Geometry inputGeometry, SpatialReference sr, double distance,
			ProgressTracker progressTracker) {
		return buffer(inputGeometry, distance, DEFAULT_QUADRANT_SEGMENTS);
	}

	/**
	 * Buffers each input by its distance (the last distance repeats for the remaining inputs). The
	 * arcs are approximated so that they deviate from the true circle by at most maxDeviation
	 * (ignored when NaN or not positive) and use at most maxVerticesInFullCircle vertices per full
	 * circle. With bUnion the cursor yields one Polygon, the union of all buffers.
	 */
	public GeometryCursor execute(GeometryCursor inputGeometries, SpatialReference sr, double[] distances,
			double maxDeviation, int maxVerticesInFullCircle, boolean bUnion, ProgressTracker progressTracker) {
		GeometryCursor perGeometry = eachBuffered(inputGeometries, distances,
				(g, d) -> buffer(g, d, quadrantSegments(Math.abs(d), maxDeviation, maxVerticesInFullCircle)));
		if (!bUnion)
			return perGeometry;
		List<org.locationtech.jts.geom.Geometry> parts = new ArrayList<>();
		for (Geometry g = perGeometry.next(); g != null; g = perGeometry.next())
			if (!g.isEmpty())
				parts.add(JtsConverter.toJts(g));
		List<Geometry> out = new ArrayList<>();
		out.add(JtsConverter.fromJts(parts.isEmpty() ? null : UnaryUnionOp.union(parts, JtsConverter.GF), 2));
		return new SimpleGeometryCursor(out);
	}

	/**
	 * A cursor over buffer(g, d) for each input g and its distance d; the last distance repeats for
	 * the remaining inputs.
	 */
	static GeometryCursor eachBuffered(GeometryCursor inputs, double[] distances,
			BiFunction<Geometry, Double, Geometry> buffer) {
		return new GeometryCursor() {
			private int id = -1;

			@Override
			public Geometry next() {
				Geometry g = inputs.next();
				if (g == null)
					return null;
				id++;
				return buffer.apply(g, distances[Math.min(id, distances.length - 1)]);
			}
		};
	}

	/**
	 * Segments per quarter circle so that a chord deviates from an arc of the given radius by at
	 * most maxDeviation, capped by maxVerticesInFullCircle / 4 (when positive), at least 1.
	 */
	static int quadrantSegments(double radius, double maxDeviation, int maxVerticesInFullCircle) {
		int q = DEFAULT_QUADRANT_SEGMENTS;
		if (maxDeviation > 0 && radius > 0 && !Double.isNaN(maxDeviation)) {
			if (maxDeviation >= radius)
				q = 1;
			else {
				double step = 2 * Math.acos(1 - maxDeviation / radius); // angle per chord
				q = (int) Math.min(1 << 20, Math.ceil((Math.PI / 2) / step));
			}
		}
		if (maxVerticesInFullCircle > 0)
			q = Math.min(q, Math.max(1, maxVerticesInFullCircle / 4));
		return Math.max(1, q);
	}

	static Geometry buffer(Geometry g, double distance, int quadrantSegments) {
		if (g == null)
			return null;
		if (g.isEmpty() || Double.isNaN(distance) || (distance <= 0 && g.getDimension() < 2))
			return new Polygon();
		if (distance == 0)
			return JtsConverter.fromJts(JtsConverter.fix(JtsConverter.toJts(g)), 2);
		org.locationtech.jts.geom.Geometry j = JtsConverter.toJts(g);
		BufferParameters params = new BufferParameters(quadrantSegments);
		org.locationtech.jts.geom.Geometry r;
		try {
			r = BufferOp.bufferOp(j, distance, params);
		} catch (RuntimeException e) {
			r = BufferOp.bufferOp(JtsConverter.fix(j), distance, params);
		}
		return JtsConverter.fromJts(r, 2);
	}
}
