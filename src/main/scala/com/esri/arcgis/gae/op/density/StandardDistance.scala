package com.esri.arcgis.gae.op.density

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.util.{GPUtil, NumberUtil}
import com.esri.arcgis.gae.geometry._

object StandardDistance {

  def apply(
             points: FeatureRDD,
             meanCtr: Point,
             populationField: Option[String] = None): Double = {

    val popIdx = populationField.map(GPUtil.fieldIndex(points.metadata.schema, _)).getOrElse(-9)
    val meanX = meanCtr.getX
    val meanY = meanCtr.getY
    // Features without a geometry are skipped, as MeanCenter skips them. The divisor is the weight
    // sum when weighted, else the feature count.
    val located = points.filter(_.geometry != null)
    val denom = populationField
      .map(x => located.map(getAt(_, popIdx)).sum)
      .getOrElse(located.count.toDouble)
    val sqsd = located.map { ft =>
      val pt = ft.geometry.asInstanceOf[Point]
      val dx = pt.getX - meanX
      val dy = pt.getY - meanY
      ((dx * dx) + (dy * dy)) * populationField.map(_ => getAt(ft, popIdx)).getOrElse(1.0)
    }.sum
    // For points (0,0) and (2,0) with mean (1,0), this is sqrt(2/2) = 1.
    Math.sqrt(sqsd / denom)
  }

  private def getAt(ft: Feature, idx: Int) = NumberUtil.toDouble(ft(idx))
}
