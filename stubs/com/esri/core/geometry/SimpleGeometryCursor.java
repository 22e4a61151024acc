/*
 * Replacement of the geometry API used by this project, written for it from the way the project
 * calls it. A plain iterator; no library computation is needed.
 */
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

/** A cursor over a fixed list of geometries. */
public final class SimpleGeometryCursor extends GeometryCursor {
	private final List<Geometry> geometries;
	private int index = -1;

	public SimpleGeometryCursor(Geometry geometry) {
		geometries = new ArrayList<>(1);
		geometries.add(geometry);
	}

	public SimpleGeometryCursor(List<? extends Geometry> geometries) {
		this.geometries = new ArrayList<>(geometries);
	}

	@Override
	public Geometry next() {
		if (index + 1 >= geometries.size()) {
			index = geometries.size();
			return null;
		}
		return geometries.get(++index);
	}
}
