/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. The project always passes null; operators here never call it.
 */
package com.esri.core.geometry;

/** Receives progress reports from long operations. The operators here do not report progress. */
public abstract class ProgressTracker {
	/** Returns false to ask the operation to stop. */
	public abstract boolean progress(int step, int totalExpectedSteps);
}
