package com.esri.arcgis.gae.binning

import com.esri.arcgis.gae.geometry.{Distance, SpatialReference}

/**
 * Sealed, so the planar and geodesic case classes in this file are the only paddings.
 */
sealed trait PaddingXY extends Serializable {
  def withTolerance(spatialReference: SpatialReference): PaddingXY
}

object PaddingXY extends Serializable {
  def planar(paddingRadius: Double): PaddingXY =
    new PlanarPadding(paddingRadius)

  def geodesic(paddingRadius: Distance, spatialReference: SpatialReference): PaddingXY =
    new GeodesicPadding(paddingRadius, spatialReference)
}

/**
 * A planar circular padding area with a given radius.
 * @param paddingRadius The radius about the geometry's centroid that defines its circular buffer.
 */
case class PlanarPadding(paddingRadius: Double) extends PaddingXY {

  /**
   * This padding grown by the tolerance of the spatial reference, or by a millionth of itself for a
   * null one.
   */
  def withTolerance(spatialReference: SpatialReference) =
    PlanarPadding(paddingRadius + Option(spatialReference).map(_.getTolerance).getOrElse(paddingRadius * 1e-6))
}

/**
 * A geodesic circular padding area with a given radius.
 * @param paddingRadius The radius about the geometry's centroid that defines its geodesic buffer.
 * @param spatialReference The spatial reference in which the centroid is defined.
 */
case class GeodesicPadding(paddingRadius: Distance, spatialReference: SpatialReference) extends PaddingXY {

  /**
   * This padding grown by the tolerance of the given spatial reference, in meters; it keeps the
   * spatial reference it was built with. Unchanged for a null one.
   */
  def withTolerance(spatialReference: SpatialReference) =
    if (spatialReference == null) this
    else GeodesicPadding(Distance(paddingRadius.convertToMeters() +
      Distance(spatialReference.getTolerance, spatialReference.getUnit).convertToMeters(), "meters"), this.spatialReference)
}
