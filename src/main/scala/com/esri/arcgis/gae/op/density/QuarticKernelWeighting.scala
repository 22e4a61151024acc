/*
 * Weights a point feature by its geodesic distance from a bin's centre, using a quartic kernel
 * scaled by the precomputed constant; the weight falls to zero at the bandwidth.
 */
package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.binning.{Bin, Binner}
import com.esri.arcgis.gae.geometry.{Geometry, Point, SpatialReference}
import com.esri.arcgis.gae.stat.SummaryStatisticWeighting

class QuarticKernelWeighting(bandwidth: Double, sref: SpatialReference, binner: Binner) extends SummaryStatisticWeighting {
  val sqRadius = bandwidth * bandwidth
  /**
   * Normalising constant is 3/(pi*h^6). With bandwidth 2 it is 3/(64*pi), about 0.0149.
   */
  val parmConst = 3.0 / (math.Pi * sqRadius * sqRadius * sqRadius)
  /**
   * Any key that is not a Bin throws a MatchError, and the feature geometry must be a Point.
   */
  override def apply(key: Any, ft: Feature): Double = {
    key match {
      case bin: Bin => {
        val center = new Point
        binner.queryBinCenter(bin, center)
        val dist = Geometry.geodesicDistance(center, ft.geometry.asInstanceOf[Point], sref)
        // A feature beyond the bandwidth gets weight zero.
        val diffSquares = if (dist <= bandwidth) (bandwidth * bandwidth) - (dist * dist) else 0.0
        // With bandwidth 2 and distance 1: diffSquares is 3, raw is 9, and the weight is about
        // 0.134.
        val raw = diffSquares * diffSquares
        raw * parmConst
      }
    }
  }
}
