/*
 * Computes a point set's mean center, optionally weighted by a field: each located feature becomes
 * a one-point MeanPoint, these merge by adding sums, and the totals are divided once.
 */
package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.{GPUtil, NumberUtil}
import com.esri.arcgis.gae.geometry._

object MeanCenter {

  // Weighted running sums of coordinates, mergeable across partitions
  class MeanPoint(point: Point = null, weight: Double = 1.0) extends Serializable {
    var xsum = 0.0
    var ysum = 0.0
    var count = 0.0

    // A null point leaves the sums at zero, giving the empty accumulator used as the fold's zero.
    if (point != null) add(point, weight)

    def add(pt: Point, wt: Double = 1.0) = {
      count += wt
      xsum += (wt * pt.getX)
      ysum += (wt * pt.getY)
    }

    def getResult: Point =
      // Zero total weight, such as no located points, yields null instead of dividing by zero.
      if (count == 0) null
      else Point(xsum / count, ysum / count)

    def merge(other: MeanPoint) = {
      count += other.count
      xsum += other.xsum
      ysum += other.ysum
      // Returning this lets merge serve directly as the fold operator.
      this
    }
  }

  def apply(
             points: FeatureRDD,
             populationField: Option[String] = None): Point = {

    // The -9 fallback is never read, because the index is used only when populationField is set.
    val popIdx = populationField.map(GPUtil.fieldIndex(points.metadata.schema, _)).getOrElse(-9)
    points
      .filter(_.geometry != null)
      .map(ft => new MeanPoint(ft.geometry.asInstanceOf[Point], populationField.map(_ => NumberUtil.toDouble(ft(popIdx))).getOrElse(1.0)))
      .fold(new MeanPoint)(_ merge _)
      .getResult
  }
}
