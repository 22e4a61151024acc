/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A plain iterator; no library computation is needed.
 */
package com.esri.core.geometry;

/**
 * Walks the segments of a MultiPath path by path: call nextPath() to move to the next path, then
 * hasNextSegment()/nextSegment() for its segments. Polygon rings include their closing segment.
 */
public final class SegmentIterator {
	private final MultiPath path;
	private int pathIndex = -1;
	private int segIndex;
	private int segCount;

	SegmentIterator(MultiPath path) {
		this.path = path;
	}

	/** Moves to the next path; false when there is none. */
	public boolean nextPath() {
		if (pathIndex + 1 >= path.getPathCount()) {
			pathIndex = path.getPathCount();
			segCount = 0;
			segIndex = 0;
			return false;
		}
		pathIndex++;
		segIndex = 0;
		int n = path.getPathSize(pathIndex);
		if (path.isClosedPathImplicitly())
			segCount = n >= 2 ? n : 0;
		else
			segCount = n >= 2 ? n - 1 : 0;
		return true;
	}

	public boolean hasNextSegment() {
		return pathIndex >= 0 && segIndex < segCount;
	}

	/** The next segment of the current path, as a new Line. */
	public Segment nextSegment() {
		if (!hasNextSegment())
			throw new java.util.NoSuchElementException();
		int start = path.getPathStart(pathIndex);
		int n = path.getPathSize(pathIndex);
		int a = start + segIndex;
		int b = start + (segIndex + 1) % n;
		segIndex++;
		return new Line(path.getX(a), path.getY(a), path.getX(b), path.getY(b));
	}
}
