/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. The project always passes null; operators here never call it.
 */
package com.esri.core.geometry;

/** The type of the operators' progress argument. The operators here do not report progress. */
public abstract class ProgressTracker {
}
