/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Coordinates are transformed with proj4j (org.locationtech.proj4j); the split at the
 * wrap line uses JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/** Moves geometries from one spatial reference to another. */
public class OperatorProject extends Operator {
	private static final long serialVersionUID = 1L;

	/** Points along each side of a box when a box is projected. */
	private static final int ENVELOPE_SIDE_POINTS = 16;

	public static OperatorProject local() {
		return (OperatorProject) OperatorFactoryLocal.getInstance().getOperator(Type.Project);
	}

	/**
	 * A projected copy of the geometry, vertex by vertex (vertices that cannot be projected become
	 * NaN). A box is densified, projected, and replaced by the box around the result.
	 */
	public Geometry execute(Geometry geometry, ProjectionTransformation projection, ProgressTracker progressTracker) {
		if (geometry == null)
			return null;
		if (geometry.isEmpty() || projection.isIdentity())
			return geometry.copy();
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			double[] xy = { p.getX(), p.getY() };
			projection.transform(xy, 0, 1);
			return new Point(xy[0], xy[1]);
		}
		if (geometry instanceof Segment) {
			Segment s = (Segment) geometry;
			double[] xy = { s.getStartX(), s.getStartY(), s.getEndX(), s.getEndY() };
			projection.transform(xy, 0, 2);
			return new Line(xy[0], xy[1], xy[2], xy[3]);
		}
		if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			int n = ENVELOPE_SIDE_POINTS;
			double[] xy = new double[8 * n];
			int k = 0;
			for (int i = 0; i < n; i++) {
				double t = (double) i / n;
				double x = e.getXMin() + t * e.getWidth(), y = e.getYMin() + t * e.getHeight();
				xy[k++] = x;
				xy[k++] = e.getYMin();
				xy[k++] = e.getXMax();
				xy[k++] = y;
				xy[k++] = e.getXMax() - t * e.getWidth();
				xy[k++] = e.getYMax();
				xy[k++] = e.getXMin();
				xy[k++] = e.getYMax() - t * e.getHeight();
			}
			projection.transform(xy, 0, 4 * n);
			Envelope2D r = new Envelope2D();
			for (int i = 0; i < 4 * n; i++)
				r.merge(xy[2 * i], xy[2 * i + 1]);
			return new Envelope(r);
		}
		MultiVertexGeometry m = (MultiVertexGeometry) geometry.copy();
		projection.transform(m.xy, 0, m.pointCount);
		m.touch();
		return m;
	}

	/**
	 * For a pannable spatial reference (geographic or web mercator), a copy of the geometry shifted
	 * by whole world widths so that the centre of its box lies in [-w/2, w/2); lines and areas
	 * still crossing the wrap line are cut there and the outer part is shifted back by one width.
	 * Other spatial references (or null) return the geometry unchanged.
	 */
	public Geometry foldInto360Range(Geometry geometry, SpatialReference sr) {
		if (geometry == null || sr == null || !sr.isPannable() || geometry.isEmpty())
			return geometry;
		Envelope world = sr.getPannableExtent();
		double w = world.getWidth(), half = w / 2, left = world.getXMin(), right = world.getXMax();
		Envelope2D e = new Envelope2D();
		geometry.queryEnvelope2D(e);
		double k = Math.floor((e.getCenterX() - left) / w);
		Geometry g = geometry.copy();
		if (k != 0) {
			Transformation2D t = new Transformation2D();
			t.setShift(-k * w, 0);
			g.applyTransformation(t);
			g.queryEnvelope2D(e);
		}
		if (e.xmin >= left && e.xmax <= right)
			return g;
		if (g instanceof Point || g instanceof MultiPoint || g instanceof Envelope || g instanceof Segment
				|| e.getWidth() >= w)
			return g; // nothing sensible to cut
		// Keep the part inside the world box, and bring the part beyond either edge back inside.
		double big = Math.max(Math.abs(e.ymin), Math.abs(e.ymax)) + 1;
		OperatorClip clip = OperatorClip.local();
		Geometry inside = clip.execute(g, new Envelope2D(left, -big, right, big), sr, null);
		Geometry beyondRight = clip.execute(g, new Envelope2D(right, -big, right + w, big), sr, null);
		Geometry beyondLeft = clip.execute(g, new Envelope2D(left - w, -big, left, big), sr, null);
		Transformation2D back = new Transformation2D();
		back.setShift(-w, 0);
		beyondRight.applyTransformation(back);
		back.setShift(w, 0);
		beyondLeft.applyTransformation(back);
		// The three parts do not overlap, so they are appended as they are.
		MultiPath out = (MultiPath) g.createInstance();
		for (Geometry part : new Geometry[] { inside, beyondRight, beyondLeft }) {
			MultiPath mp = (MultiPath) part;
			for (int p = 0; p < mp.getPathCount(); p++)
				out.addPath(mp, p, true);
		}
		return out;
	}
}
