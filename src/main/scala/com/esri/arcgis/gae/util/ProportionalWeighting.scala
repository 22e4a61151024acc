package com.esri.arcgis.gae.util

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.binning.{Bin, Binner}
import com.esri.arcgis.gae.geometry.{Geometry, GeometryType, SpatialReference}
import com.esri.arcgis.gae.stat.SummaryStatisticWeighting
import com.esri.core.geometry.{Envelope2D, OperatorIntersection}

/**
 * Weights a feature by the share of its length (polylines) or area (polygons, envelopes) that lies
 * within the geometry of the group key, a number from 0 to 1. Points, and lines or polygons whose
 * measure is 0, weigh 1; a feature without geometry weighs 0. With Type.XY the measures are planar.
 *
 * @tparam PWT type of the group keys whose geometry is measured against
 */
sealed abstract class ProportionalWeighting[PWT] extends SummaryStatisticWeighting {

  /**
   * Spatial reference of the features and keys; may be null.
   */
  def sref: SpatialReference

  /**
   * The geometry the key stands for.
   */
  protected def keyGeometry(key: PWT): Geometry

  override def apply(key: Any, ft: Feature): Double = {
    val geometry = ft.geometry
    if (Geometry.isNullOrEmpty(geometry)) 0.0
    else geometry.getType match {
      case GeometryType.Polyline => share(geometry, key, g => math.abs(g.calculateLength2D()))
      // Ring orientation signs the area, so only its size is used
      case GeometryType.Polygon | GeometryType.Envelope => share(geometry, key, g => math.abs(g.calculateArea2D()))
      case _ => 1.0
    }
  }

  private def share(geometry: Geometry, key: Any, measure: Geometry => Double): Double = {
    val whole = measure(geometry)
    if (!(whole > 0.0)) 1.0
    else {
      val within = keyGeometry(key.asInstanceOf[PWT])
      if (Geometry.isNullOrEmpty(within)) 0.0
      else if (disjointEnvelopes(geometry, within)) 0.0
      else {
        val part = OperatorIntersection.local().execute(geometry, within, sref, null)
        val inside = if (Geometry.isNullOrEmpty(part)) 0.0 else measure(part)
        math.max(0.0, math.min(1.0, inside / whole))
      }
    }
  }

  private def disjointEnvelopes(g1: Geometry, g2: Geometry): Boolean = {
    val e1 = new Envelope2D()
    val e2 = new Envelope2D()
    g1.queryEnvelope2D(e1)
    g2.queryEnvelope2D(e2)
    !e1.isIntersecting(e2)
  }
}

object ProportionalWeighting {

  object Type extends Enumeration {
    /** Planar length and area in the XY plane */
    val XY = Value
  }

  type Type = Type.Value

  /**
   * Weighting against features as keys, measuring against each key feature's geometry.
   */
  def apply(weightingType: Type, sref: SpatialReference): ProportionalWeighting[Feature] =
    ByFeature(weightingType, sref)

  /**
   * Weighting against bins of the binner as keys, measuring against each bin's polygon.
   */
  def apply(weightingType: Type, binner: Binner, sref: SpatialReference): ProportionalWeighting[Bin] =
    ByBin(weightingType, binner, sref)

  private case class ByFeature(weightingType: Type, sref: SpatialReference) extends ProportionalWeighting[Feature] {
    override protected def keyGeometry(key: Feature): Geometry = key.geometry
  }

  private case class ByBin(weightingType: Type, binner: Binner, sref: SpatialReference) extends ProportionalWeighting[Bin] {
    override protected def keyGeometry(key: Bin): Geometry = binner.mkPolygon(key)
  }
}

/**
 * The inner weighting multiplied by a constant factor.
 */
case class ScaledWeighting(inner: SummaryStatisticWeighting, factor: Double) extends SummaryStatisticWeighting {

  override def apply(key: Any, ft: Feature): Double = inner(key, ft) * factor
}
