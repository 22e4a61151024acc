/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A plain iterator protocol; no library computation is needed.
 */
package com.esri.core.geometry;

/**
 * A stream of geometries. next() returns each geometry in turn, then null. Streaming operators
 * (the union cursor) also take tock() as a hint to absorb the inputs queued so far.
 */
public abstract class GeometryCursor {
	/** The next geometry, or null when there are no more. */
	public abstract Geometry next();

	/** Lets a streaming cursor process the inputs queued so far. Returns true when it did work. */
	public boolean tock() {
		return false;
	}
}
