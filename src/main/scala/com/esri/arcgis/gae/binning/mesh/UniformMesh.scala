package com.esri.arcgis.gae.binning.mesh

/** A mesh with uniformly shaped and sized polygons. */
trait UniformMesh extends Mesh {
  /** Area of each bin, in the same spatial/attribute space as the initial points. */
  def binArea: Double
}
