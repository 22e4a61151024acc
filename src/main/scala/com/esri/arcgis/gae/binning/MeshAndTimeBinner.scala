/*
 * Assigns a geometry and a time to space-time bins by pairing mesh cells with time-cycle slices.
 * Center, extent and polygon queries read the bin's XY part from the mesh, and interval queries
 * read its T part from the cycle.
 */
package com.esri.arcgis.gae.binning

import com.esri.arcgis.gae.binning.mesh.{HasMesh, Mesh}
import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.time.{MutableInterval, Time, TimeCycle}

class MeshAndTimeBinner(val mesh: Mesh, cycle: TimeCycle, paddingXY: Option[PaddingXY] = None, paddingT: Option[PaddingT] = None)
    extends Binner with HasMesh {

  /**
   * Spatial binning for bins goes through this binner, so the XY padding takes effect there.
   */
  private val xyBinner = new MeshBinner(mesh, paddingXY)

  def hasT: Boolean = true

  def hasXY: Boolean = true

  def hasZ: Boolean = false

  def queryBinInterval(bin: Bin, interval: MutableInterval): Unit = cycle.queryInterval(bin.binT.t, interval)

  def queryBinCenter(bin: Bin, center: Point): Unit = mesh.queryBinCenter(bin.binXY, center)

  def queryBinCenter(bin: Bin, center: Point2D): Unit = mesh.queryBinCenter(bin.binXY, center)

  def queryBinExtent(bin: Bin, extent: Envelope): Unit = mesh.queryBinExtent(bin.binXY, extent)

  def queryBinExtent(bin: Bin, extent: Envelope2D): Unit = mesh.queryBinExtent(bin.binXY, extent)

  def mkPolygon(bin: Bin): Polygon = mesh.mkBinPolygon(bin.binXY)

  def bin1(geometry: Geometry, time: Time): Bin = {
    val binXY = mesh.bin1(geometry)
    // Only the first slice is kept, even when the time spans several.
    val binT = cycle.slices(time).head
    GenericBinXYT(binXY, binT)
  }

  def bins(geometry: Geometry, time: Time): TraversableOnce[Bin] = {
    // A null or empty geometry or time yields no bins.
    if (Geometry.isNullOrEmpty(geometry) || Time.isNullOrEmpty(time)) Nil
    else {
      // Break the time into bins.
      val padT = if (paddingT.isDefined) paddingT.get.getPadded(time) else time
      // The padded time is sliced, so padding can add slices at either end.
      val binsT = cycle.slices(padT)
      // Cross product with the spatial bins.
      xyBinner.bins(geometry, null).flatMap {
        // Every spatial bin is paired with every slice: 2 cells and 3 slices give 6 bins.
        case xy: BinXY ⇒ binsT.map(t => Bin.XYT(xy, t))
      }
    }
  }
}
