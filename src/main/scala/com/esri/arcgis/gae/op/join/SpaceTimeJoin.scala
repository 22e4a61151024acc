/*
 * Joins two feature RDDs on a spatial and/or temporal relationship by replicating features into
 * bins and matching pairs inside each bin. Bins are mesh cells (grid or quadtree) and time slices,
 * optionally combined with attribute keys. `run` first reprojects the join features into the
 * target's spatial reference and may trim both inputs to their shared extent. It then builds two
 * binners, cogroups the binned features, and runs a local join in every bin. Finally it drops
 * pairs produced more than once by replication. The binners, the local join and the deduplicator
 * are shipped to executors as Spark broadcasts.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.op.join.quadtree.QuadtreeMesh
import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae.binning
import com.esri.arcgis.gae.binning.PaddingT
import com.esri.arcgis.gae.binning.mesh.Mesh
import com.esri.arcgis.gae.time.{Duration, TimeCycle}
import com.esri.arcgis.gae.time.TimeType.Instant
import com.esri.arcgis.gae.binning.{Bin, Binner, PadAfter, PadBefore, PadBeforeAndAfter, PaddingXY, PlanarPadding}
import com.esri.arcgis.gae.geometry.Envelope
import com.esri.arcgis.gae.geometry.GeometryType.Point
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD

import scala.reflect.ClassTag

private[gae] object SpaceTimeJoin {

  /**
    * Join features from one dataset with features from another dataset.
    * @param targetFeatures Left FeatureRDD
    * @param joinFeatures Right FeatureRDD
    * @param relationship Spatial or space/time relationship to test
    * @param jParm Optional join control parameters.
    * @return Returns pairs of matching features.  First element of the pair
    *         is from the target features.  Second element of the pair is
    *         from the join features.
    */
  def run(targetFeatures: FeatureRDD,
          joinFeatures: FeatureRDD,
          relationship: FeatureRelationship,
          jParm: JoinParams = JoinParams()): RDD[(Feature, Feature)] = {
    // Builds a join and runs it once; no state survives between calls.
    SpaceTimeJoin(targetFeatures, joinFeatures, relationship, jParm).run()
  }

  def apply(targetFeatures: FeatureRDD,
            joinFeatures: FeatureRDD,
            relationship: FeatureRelationship,
            jParm: JoinParams = JoinParams()): SpaceTimeJoin = {
    new SpaceTimeJoin(targetFeatures, joinFeatures, relationship, jParm)
  }

}

private[gae] class SpaceTimeJoin(targetFeatures: FeatureRDD,
                                 joinFeatures: FeatureRDD,
                                 relationship: FeatureRelationship,
                                 jParm: JoinParams = JoinParams()) {

  @transient private val log = LocalizableLogger.forClass[SpaceTimeJoin]

  def run(): RDD[(Feature, Feature)] = {
    // Both inputs must either have a spatial reference or both lack one; a mismatch fails the
    // assertion.
    assert(targetFeatures.metadata.sref.isDefined == joinFeatures.metadata.sref.isDefined)

    val sref = targetFeatures.metadata.sref
    // A missing control value means every flag below is off.
    val ctrl = jParm.ctrl.getOrElse(0)
    val useQt = (ctrl & JoinFlags.QuadtreeBinning) > 0

    // From here on, extents, padding and mesh cells are all in the target's coordinates.
    val joinProjected = GPUtil.projectIfPossible(joinFeatures, targetFeatures.metadata.sref)

    // Only attribute tests that can be expressed as key equality are kept; their keys are added to
    // each bin key to split cogroups further.
    val keyByTests = relationship.attributes
      .map { attribute =>
        attribute.makeTest(FeatureMetadata.toFeatureSchema(targetFeatures.metadata),
          FeatureMetadata.toFeatureSchema(joinProjected.metadata))
      }
      .filter(_.canUseKeyBy)

    // spatial predicate parameters
    val xyPadding = relationship.xy.flatMap(_.getPadding(sref))
    // True only when a spatial relationship exists and its `getPadding` yields `None`.
    val couldFilterByExtent = relationship.xy.exists(_ => xyPadding.isEmpty)
    // Forcing needs the flag, a relationship that allows filtering, and no explicit extent in the
    // parameters.
    val forceFilterByExtent = (ctrl & JoinFlags.ForceFilterByExtent) > 0 && couldFilterByExtent && jParm.extent.isEmpty
    val noFilterByExtent = (ctrl & JoinFlags.NoFilterByExtent) > 0 || jParm.extent.isDefined

    // choose whether to use filterByExtent
    // filterByExtent worth it if extent was provided in metadata or is cheaply obtained from RDD partitioner
    def getExtentOpt(frdd: FeatureRDD) = {
      // Uses the extent from feature metrics when available, otherwise an extent derived from the
      // RDD partitions.
      frdd.featureMetrics(forceFilterByExtent).map(_.extent).orElse(frdd.extentFromPartitions)
    }
    val targExtentOpt = getExtentOpt(targetFeatures)
    val joinExtentOpt = getExtentOpt(joinProjected)
    val cheapExtTarg = targExtentOpt.isDefined || (relationship.xy.isDefined && relationship.time.isEmpty &&
      jParm.cellSide.isEmpty && joinExtentOpt.isEmpty)
    val cheapExtJoin = joinExtentOpt.isDefined || (relationship.xy.nonEmpty &&
      (useQt || (relationship.time.isEmpty && jParm.cellSide.isEmpty && targExtentOpt.isEmpty)))
    // Unless forced, extent filtering is skipped for quadtree binning, for time relationships, and
    // when neither extent is cheap to obtain.
    val useFilterByExtent = couldFilterByExtent &&
      (forceFilterByExtent || (!noFilterByExtent && !useQt && relationship.time.isEmpty && (cheapExtTarg || cheapExtJoin)))

    // The envelope starts empty, so merging the target extent and intersecting with the join
    // extent leaves just their overlap.
    var commonExtent = Envelope()
    val targetExtent = if (useFilterByExtent) targetFeatures.extent() else null
    val joinExtent = if (useFilterByExtent) joinProjected.extent() else null
    if (useFilterByExtent) {
      xyPadding match {
        case None =>
          commonExtent.merge(targetExtent)
          commonExtent.intersect(joinExtent)
        case Some(PlanarPadding(padding)) =>
          // If the padding is 10 and there is no spatial reference, the extent is inflated by 10 +
          // 10 × 1e-6 = 10.00001.
          val inflation = padding + sref.map(_.getTolerance).getOrElse(padding * 1.0e-6)
          commonExtent.merge(targetExtent)
          commonExtent.inflate(inflation, inflation)
          commonExtent.intersect(joinExtent)
        case _ =>
      }
    }
    // The -9999 value is never compared, because every test below checks `useFilterByExtent`
    // first.
    val commonArea = if (useFilterByExtent) commonExtent.calculateArea2D else -9999.0

    // Filtering happens only when this side's area is at least 1.2 times the common area. For
    // example, an area of 100 against a common area of 50 gets filtered, since 100 < 60 is false.
    // An empty overlap discards everything.
    val targetData = if (!useFilterByExtent || targetExtent.calculateArea2D < 1.2*commonArea) {
      targetFeatures
    } else if (commonExtent.isEmpty) {
      targetFeatures.filter(_ => false)
    } else {
      targetFeatures.intersects(joinExtent)
    }

    val joinData = if (!useFilterByExtent || joinExtent.calculateArea2D < 1.2*commonArea) {
      joinProjected
    } else if (commonExtent.isEmpty) {
      joinProjected.filter(_ => false)
    } else {
      joinProjected.intersects(commonExtent)
    }

    val (binnerMesh, binnerPaddingXY) = relationship.xy match {
      case Some(_) =>
        val xyPaddingWithTolerance = xyPadding match {
          case Some(padding) => Some(padding.withTolerance(sref.orNull))
          // Without explicit padding but with a spatial reference, the tolerance alone serves as
          // planar padding.
          case None => if (sref.isDefined) Some(PaddingXY.planar(sref.get.getTolerance)) else None
        }
        val mesh: Mesh = if (useQt) {
          log.debug("Building QuadtreeMesh for join")
          QuadtreeMesh(joinProjected, targetFeatures, jParm.qtParm)
        } else {
          val cellSide = jParm.cellSide.getOrElse {
              JoinCommon.chooseCellSize(targetFeatures, joinProjected, xyPadding, jParm, relationship.time.isDefined)
            } * (if (keyByTests.nonEmpty) 3.0 else 1.0)
          log.debug(s"Using GridMesh with cell size $cellSide")
          binning.mesh.GridMesh(cellSide)
        }
        (Some(mesh), xyPaddingWithTolerance)
      case None => (None, None)
    }

    val (binnerTimeCycle, binnerTimePadding) = relationship.time match {
      case Some(timeRelationship) =>
        val padding = timeRelationship.getPadding
        val sliceSize = jParm.timeSliceLength.getOrElse {
          chooseTimeSlice(targetFeatures, joinProjected, padding, jParm)
        }
        (Some(TimeCycle(sliceSize)), padding)
      case None => (None, None)
    }

    // Only the target side carries padding, so target features are replicated into every bin
    // within reach. Join features go only into the bins they fall in.
    val binnerLeft = broadcast(Binner(
      binnerMesh,
      binnerTimeCycle,
      binnerPaddingXY,
      binnerTimePadding
    ))

    val binnerRight = broadcast(Binner(
      binnerMesh,
      binnerTimeCycle
    ))

    // use explicitly requested number of cogroup partitions
    // otherwise choose one from the input RDDs
    val cogroupPartitionCount = jParm.numParts.getOrElse {
      // Used only when the parameters do not give an explicit partition count.
      JoinCommon.chooseCogroupPartitionCount(targetFeatures, joinProjected)
    }
    log.debug(s"Using $cogroupPartitionCount partitions for cogroup stage")

    // arrange for each feature to appear in as many bins as needed for correct results
    // any duplicate results will be removed after join, below
    val cogrouped = if (keyByTests.isEmpty) {
      // Ids are assigned before replication, so all copies of a target feature carry the same id.
      val leftWithCells = targetData
        .assignIds()
        .flatMap { feat =>
          binnerLeft.value.bins(feat).map { bin => (bin, feat) }
        }
      val rightWithCells = joinData
        .flatMap { feat =>
          binnerRight.value.bins(feat).map { bin => (bin, feat) }
        }
      leftWithCells.cogroup(rightWithCells, cogroupPartitionCount)
    }
    else {
      // Keying by (attribute key, bin) ensures that only features with equal attribute keys meet
      // in a cogroup.
      val leftWithCells = targetData
        .assignIds()
        .flatMap { feat =>
          val attributeKey = keyByTests.map { _.targetKey(feat) }
          binnerLeft.value.bins(feat).map {
            bin => ((attributeKey, bin), feat)
          }
        }
      val rightWithCells = joinData
        .flatMap { feat =>
          val attributeKey = keyByTests.map { _.joinKey(feat) }
          binnerRight.value.bins(feat).map {
            bin => ((attributeKey, bin), feat)
          }
        }
      leftWithCells
        .cogroup(rightWithCells, cogroupPartitionCount)
        .map { case ((_, bin), iterators) => (bin, iterators) }
    }

    val binLocalFeatureJoin = broadcast(
      LocalFeatureJoin(relationship, targetFeatures.metadata, joinProjected.metadata)
    )

    // The point and instant flags tell the deduplicator which geometry and time types are
    // involved. Each flag is true when the join side has that type, or when the target side does
    // and the matching padding is absent.
    val deduplicator = broadcast(
      GridJoinDeduplicator(relationship, binnerLeft.value, sref.orNull,
        binnerPaddingXY, joinProjected.metadata.geometryType.contains(Point) || (binnerPaddingXY.isEmpty && targetFeatures.metadata.geometryType.contains(Point)),
        binnerTimePadding, joinProjected.metadata.timeType.contains(Instant) || (relationship.time.exists(_.getPadding.isEmpty) && targetFeatures.metadata.timeType.contains(Instant))
      )
    )

    cogrouped
      .flatMap { case (bin, (targetIterator, joinIterator)) =>
        // remove duplicates associated with replication in target and join layers
        val binDeduplicatorTest = deduplicator.value.makeTestForBin(bin)
        binLocalFeatureJoin.value
          .join(targetIterator, joinIterator)
          .filter { case (target, join) => binDeduplicatorTest(target, join) }
      }
  }

  /**
   * An explicit slice length wins. Otherwise the slice is three times the padding duration, so 20
   * minutes of padding gives a 60-minute slice. With no padding the slice is one hour.
   */
  private def chooseTimeSlice(leftData: FeatureRDD,
                              rightData: FeatureRDD,
                              timePadding: Option[PaddingT],
                              jParm: JoinParams): Duration = {
    val duration = timePadding.map {
      case PadBeforeAndAfter(duration) => duration
      case PadBefore(duration) => duration
      case PadAfter(duration) => duration
    }
    jParm.timeSliceLength.getOrElse {
      duration.map(_*3) getOrElse Duration.hours(1)
    }
  }

  /**
   * Broadcasts through the target RDD's Spark context.
   */
  private def broadcast[T : ClassTag](value: T): Broadcast[T] =
    targetFeatures.gaContext.sparkContext.broadcast[T](value)

}
