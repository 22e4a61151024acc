/*
 * Defines a spatial grid that maps geometries and coordinates to BinXY cells and reports each
 * cell's extent, center and outline polygon. binExtent and binCenter allocate a fresh object and
 * fill it through the matching query method that implementers supply. bin1 reduces a geometry to
 * one coordinate pair before delegating to bin1(x, y).
 */
package com.esri.arcgis.gae.binning.mesh

import com.esri.arcgis.gae.binning.BinXY
import com.esri.arcgis.gae.geometry.Envelope
import com.esri.arcgis.gae.geometry.Envelope2D
import com.esri.arcgis.gae.geometry.Geometry
import com.esri.arcgis.gae.geometry.Geometry.isNullOrEmpty
import com.esri.arcgis.gae.geometry.Point
import com.esri.arcgis.gae.geometry.Point2D
import com.esri.arcgis.gae.geometry.Polygon
import com.esri.core.geometry.Line
import com.esri.core.geometry.MultiPath
import com.esri.core.geometry.MultiPoint

trait Mesh extends Serializable {

  def binExtent(bin: BinXY): Envelope = {
    val env = Envelope()
    queryBinExtent(bin, env)
    env
  }

  def queryBinExtent(bin: BinXY, extent: Envelope): Unit

  def queryBinExtent(bin: BinXY, extent: Envelope2D): Unit

  def binCenter(bin: BinXY): Point = {
    val point = Point()
    queryBinCenter(bin, point)
    point
  }

  def queryBinCenter(bin: BinXY, point: Point): Unit

  def queryBinCenter(bin: BinXY, point: Point2D): Unit

  def mkBinPolygon(bin: BinXY): Polygon

  // Bins a geometry by one representative vertex; falls back to the first of all its bins
  def bin1(geometry: Geometry): BinXY = {
    // A null or empty geometry throws IllegalArgumentException before any vertex is read.
    require(!isNullOrEmpty(geometry))
    geometry match {
      case pt: Point => bin1(pt)
      case mpt: MultiPoint => bin1(mpt.getPoint(0))
      case path: MultiPath => bin1(path.getPoint(0))
      case line: Line => bin1(line.getStartX, line.getStartY)
      // An envelope is binned by its lower-left corner, (xMin, yMin).
      case env: Envelope => bin1(env.getXMin, env.getYMin)
      case _ => bins(geometry).toSeq.head
    }
  }

  def bin1(point: Point): BinXY = bin1(point.getX, point.getY)

  def bin1(x: Double, y: Double): BinXY

  /**
   * paddingRadius defaults to zero, which is what the fallback in bin1 relies on when it passes
   * only the geometry.
   */
  def bins(geometry: Geometry, paddingRadius: Double = .0): TraversableOnce[BinXY]

  def binType: Class[_ <: BinXY]

  def neighborhoodSearch(neighborhood: MeshNeighborhood, includeSelf: Boolean): Option[MeshNeighborhoodSearch]
}
