package com.esri.arcgis.gae.op.join.quadtree

import com.esri.arcgis.gae.rdd.FeatureRDD
import org.apache.spark.rdd.RDD
import com.esri.arcgis.gae.geometry._

object QuadtreePartial {
  def apply(features:FeatureRDD, absLeft:Double, absBottom:Double, absRight:Double, absTop:Double, qtp:QuadtreeMeta, geomType:GeometryType):RDD[QuadtreeBuilder] =
    // The separate geomType argument is passed on; qtp.geomType is not used.
    QuadtreePartial(features, absLeft, absBottom, absRight, absTop, qtp.maxDepth, qtp.minDepth, qtp.theta, geomType)

  /**
    * Build partial quadtrees using existing RDD partitioning
    * @param absLeft Left/Min X
    * @param absRight Right/Max X
    * @param absBottom Bottom/Min Y
    * @param absTop Top/Max Y
    */
  def apply(
             features:FeatureRDD,
             absLeft:Double,
             absBottom:Double,
             absRight:Double,
             absTop:Double,
             maxDepth:Int,
             minDepth:Int,
             theta:Int,
             geomType:GeometryType
           ):RDD[QuadtreeBuilder] = {

    // One builder per partition over the existing partitioning, so no shuffle happens here.
    features.mapPartitions { iter =>
      // Every partition uses the same extent and limits, so the partial trees span identical
      // space.
      val quadtreeIndex = new QuadtreeBuilder(absLeft, absBottom, absRight, absTop, maxDepth, minDepth, theta, geomType)
      iter.foreach(ft => if (ft.geometry != null) quadtreeIndex.insert(ft.geometry))
      // Exactly one builder per partition; an empty partition still yields an empty builder.
      Iterator(quadtreeIndex)
    }
  }
}
