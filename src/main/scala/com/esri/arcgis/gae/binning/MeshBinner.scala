package com.esri.arcgis.gae.binning

import com.esri.arcgis.gae.binning.mesh.{HasMesh, Mesh}
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.time.{MutableInterval, Time}

/**
  * Uses a mesh to spatially bin features. 
  *
  * @param mesh Mesh for spatial binning.
  * @param paddingXY Padding for spatial binning.
  */
class MeshBinner(val mesh: Mesh, paddingXY: Option[PaddingXY] = None) extends Binner with HasMesh {

  def hasT: Boolean = false

  def hasXY: Boolean = true

  def hasZ: Boolean = false

  /**
   * No time dimension here, so the interval is always set empty.
   */
  def queryBinInterval(bin: Bin, interval: MutableInterval): Unit = interval.setEmpty()

  def bin1(geometry: Geometry, time: Time): Bin = mesh.bin1(geometry)

  def queryBinCenter(bin: Bin, center: Point): Unit = mesh.queryBinCenter(bin.binXY, center)

  def queryBinCenter(bin: Bin, center: Point2D): Unit = mesh.queryBinCenter(bin.binXY, center)

  def queryBinExtent(bin: Bin, extent: Envelope): Unit = mesh.queryBinExtent(bin.binXY, extent)

  def queryBinExtent(bin: Bin, extent: Envelope2D): Unit = mesh.queryBinExtent(bin.binXY, extent)

  def mkPolygon(bin: Bin): Polygon = mesh.mkBinPolygon(bin.binXY)
  
  def bins(geometry: Geometry, time: Time): TraversableOnce[Bin] = getBinsImpl(geometry)

  // Multiplex on padding type and radius
  val getBinsImpl: Geometry => TraversableOnce[Bin] = paddingXY match {
    // Matched once at construction, so bins never re-matches per call. The zero-distance geodesic
    // case must precede the general one, which would otherwise buffer by zero.
    case Some(PlanarPadding(radius)) =>
      // Pad planar
      (geometry: Geometry) => mesh.bins(geometry, radius)
      // Check for zero geodesic radius
    case Some(GeodesicPadding(radiusDistance, _)) if radiusDistance.distance == 0 =>
      // Pads by zero radius, effectively no padding
      (geometry: Geometry) => mesh.bins(geometry, 0.0)
    // Buffered geodesically first, then binned with zero planar radius so padding is not applied
    // twice.
    case Some(GeodesicPadding(radiusDistance, spatialReference)) =>
      // Pad geodesic
      (geometry: Geometry) => mesh.bins(geometry.geodesicBuffer(radiusDistance, spatialReference), 0.0)
    case None =>
      // No padding
      (geometry: Geometry) => mesh.bins(geometry, 0.0)
  }
}
