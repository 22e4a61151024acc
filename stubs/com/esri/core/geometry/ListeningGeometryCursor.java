/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A plain queue; no library computation is needed.
 */
package com.esri.core.geometry;

import java.util.ArrayDeque;

/**
 * A cursor fed from outside: tick(g) queues a geometry, next() takes the oldest queued one or
 * returns null when the queue is empty (more may be ticked later).
 */
public final class ListeningGeometryCursor extends GeometryCursor {
	private final ArrayDeque<Geometry> queue = new ArrayDeque<>();

	public ListeningGeometryCursor() {
	}

	/** Queues a geometry (null is ignored). */
	public void tick(Geometry geometry) {
		if (geometry != null)
			queue.addLast(geometry);
	}

	@Override
	public Geometry next() {
		return queue.pollFirst();
	}
}
