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
   * The spatial reference is ignored and this padding is returned unchanged.
   */
  def withTolerance(spatialReference: SpatialReference) = this
}

/**
 * A geodesic circular padding area with a given radius.
 * @param paddingRadius The radius about the geometry's centroid that defines its geodesic buffer.
 * @param spatialReference The spatial reference in which the centroid is defined.
 */
case class GeodesicPadding(paddingRadius: Distance, spatialReference: SpatialReference) extends PaddingXY {

  /**
   * The argument is ignored, so the padding keeps the spatial reference it was built with.
   */
  def withTolerance(spatialReference: SpatialReference) = this
}
