package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.binning.{GeodesicPadding, PaddingXY, PlanarPadding}
import com.esri.arcgis.gae.geometry.{Distance, Envelope}
import org.apache.spark.rdd.RDD

/** Assorted constants, helper funcs, that sort of thing.
  *
  */

object JoinCommon {

  def chooseCogroupPartitionCount(target:RDD[_], join:RDD[_]):Int = {
    val defaultParallelism = math.max(target.sparkContext.defaultParallelism,
      target.sparkContext.getConf.getInt("spark.cores.max", 2))
    val maxOfPartitions = math.max(target.partitions.length, join.partitions.length)
    // Never below the cluster parallelism, with spark.cores.max taken as 2 when unset, so the
    // result is at least 10. For example, parallelism 8 and inputs with 12 and 20 partitions give
    // max(8, 20) * 5 = 100.
    math.max(defaultParallelism, maxOfPartitions) * 5
  }

  /** @param leftData Left features.
    * @param rightData Right features.
    * @param xyPadding Padding distance; if positive, used as the cell size.
    * @param jParm Check for user-specified cell size.
    * @param bTime True if expiration values are present in both inputs.
    * @return Suitable cell size for a binning-based operation on the given inputs. */
  def chooseCellSize(leftData:FeatureRDD, rightData:FeatureRDD, xyPadding:Double,
                     jParm:JoinParams, bTime:Boolean):Double = {
    // Order of precedence: user cell size, then positive padding, then the time fallback, then an
    // explicit extent, then layer extents, and last a full pass.
    if (jParm.cellSide.isDefined)
      return jParm.cellSide.get
    if (xyPadding > 0)
      return xyPadding // a smaller value incurs unnecessary replication in the space dimension
    if (bTime) {
      // Fall back to using units of the left input's spatial reference
      return FallbackCellSizer.chooseCellSize(leftData.metadata)
    }
    if (jParm.extent.isDefined)
      return CommonExtentCellSizer.chooseCellSize(jParm.extent.get)
    // Use extent of features in each layer to choose cell size, if available
    val leftExtent = leftData.featureMetrics(forceComputeSize = false).map(_.extent)
      .orElse(leftData.extentFromPartitions)
    val rightExtent = rightData.featureMetrics(forceComputeSize = false).map(_.extent)
      .orElse(rightData.extentFromPartitions)
    if (leftExtent.isDefined && rightExtent.isDefined)
      return CommonExtentCellSizer.chooseCellSize(leftExtent.get, rightExtent.get)
    if (leftExtent.isDefined)
      return CommonExtentCellSizer.chooseCellSize(leftExtent.get)
    if (rightExtent.isDefined)
      return CommonExtentCellSizer.chooseCellSize(rightExtent.get)
    // Last resort, full pass over both inputs
    CommonExtentCellSizer.chooseCellSize(leftData, rightData)
  }

  /** @return Suitable cell size for a binning-based operation on the given inputs. */
  def chooseCellSize(leftData:FeatureRDD, rightData:FeatureRDD, xyPadding:Option[PaddingXY],
                     jParm:JoinParams, bTime:Boolean):Double = {
    xyPadding match {
      case Some(pxy:PlanarPadding) => chooseCellSize(leftData, rightData, pxy.paddingRadius, jParm, bTime)
      case Some(pxy:GeodesicPadding) =>
        val xDistance = pxy.paddingRadius
        // Geodesic padding is converted into the left input's spatial reference, the same
        // reference the time fallback uses.
        chooseCellSize(leftData, rightData, xDistance.convertTo(leftData.metadata.sref), jParm, bTime)
      // Passing 0.0 skips the padding branch, which only accepts positive values.
      case None => chooseCellSize(leftData, rightData, 0.0, jParm, bTime)
    }
  }

}

/**
 * Values rise with cost, grouped as the comments below describe.
 */
object CostSchedule {
  // Fast ops needing only metadata or geodesic padding
  val nearPad = 0
  val extFromParts = 1
  // Fast ops optionally using approximate count
  val estCount = 2
  val fastCount = 3
  // Medium cost ops requiring individual geoms and known extent
  val samplePolyCache = 5
  val countFromCache = 8
  val extFromCache = 13
  val samplePolyOneStep = 21
  val samplePolyNarrow = 34
  val extOneStep = 55
  val extNarrow = 89
  val fallbackTimeSpace = 144
  // Slow ops that might not need to scan all geoms
  val samplePolyWide = 233
  val extWide = 377
  val fallbackSpaceOnly = 9999
}

/** Uses extent of features to choose cell size.
  * Cell size is chosen as largest of (width/200, height/200), over the intersection of both layers' extents.
  */
object CommonExtentCellSizer {
  def chooseCellSize(leftData:FeatureRDD, rightData:FeatureRDD):Double = {
    val leftExtent = leftData.extent
    val rightExtent = rightData.extent
    chooseCellSize(leftExtent, rightExtent)
  }

  def chooseCellSize(leftExtent:Envelope, rightExtent:Envelope):Double = {
    // Merging into a new envelope means intersect changes this copy and not the caller's
    // leftExtent.
    val joinExtent = new Envelope()
    joinExtent.merge(leftExtent)
    joinExtent.intersect(rightExtent)
    chooseCellSize(joinExtent)
  }

  def chooseCellSize(joinExtent:Envelope):Double = {
    val extx = joinExtent.getWidth
    val exty = joinExtent.getHeight
    val ext1d = if (extx > exty) extx else exty
    // A zero-size extent, such as a single point, gets 1.0 so the cell size is never zero. For
    // example, a 1000 by 400 extent gives 1000 / 200 = 5.0.
    if (ext1d == 0) 1.0 else ext1d / 200.0 // should yield about 40K cells over the extent
  }
}

/** This may be a reasonable guess if no information about the feature location is available. */
object FallbackCellSizer {
  def chooseCellSize(metadata:FeatureMetadata):Double = {
    // Pick a cell size based on the unit of the spatial reference
    metadata.sref.map { sref =>
      sref.getUnit.getID match {
        case Distance.UnitCode.Meters => 100000.0
        case Distance.UnitCode.Feet => 300000.0
        case Distance.UnitCode.USSurveyFeet => 300000.0
        case Distance.UnitCode.USSurveyMiles => 60.0
        case Distance.UnitCode.Kilometers => 100.0
        case Distance.UnitCode.Yards => 100000.0
        case Distance.UnitCode.Degrees => 1.0
        case _ =>
          10.0      // A wild guess
      }
    }.getOrElse(10.0)
  }
}
