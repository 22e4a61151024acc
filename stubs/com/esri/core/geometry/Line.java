/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. Spatial computations are done with JTS (org.locationtech.jts).
 */
package com.esri.core.geometry;

/**
 * A straight segment between two points. Fields are primitive so that a default field-by-field
 * serializer can write it.
 */
public final class Line extends Segment {
	private static final long serialVersionUID = 1L;

	private double startX = Double.NaN;
	private double startY = Double.NaN;
	private double endX = Double.NaN;
	private double endY = Double.NaN;

	/** An empty line. */
	public Line() {
	}

	public Line(double startX, double startY, double endX, double endY) {
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
	}

	@Override
	public Type getType() {
		return Type.Line;
	}

	@Override
	public double getStartX() {
		return startX;
	}

	@Override
	public double getStartY() {
		return startY;
	}

	@Override
	public double getEndX() {
		return endX;
	}

	@Override
	public double getEndY() {
		return endY;
	}

	@Override
	public void setStartXY(double x, double y) {
		startX = x;
		startY = y;
		touch();
	}

	@Override
	public void setEndXY(double x, double y) {
		endX = x;
		endY = y;
		touch();
	}

	@Override
	public Geometry createInstance() {
		return new Line();
	}
}
