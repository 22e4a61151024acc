package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd._
import com.esri.arcgis.gae.util.GPUtil
import com.esri.arcgis.gae.geometry
import com.esri.arcgis.gae.binning.{GeodesicPadding, PlanarPadding}
import com.esri.arcgis.gae.geometry.{GeometryOperator, ImplicitEnvelopeOperations, ImplicitGeometryOps, QuadtreeIndex}
import com.esri.arcgis.gae.stat._
import com.esri.core.geometry.Envelope

import scala.annotation.meta.param

/**
  * Finds pair-wise matches of features in an input data set with features in a join data set.
  * @param targetFeatures Target features
  * @param joinFeatures Join features
  * @param relationship Relationship test to apply
  */
class BroadcastJoin private(@(transient @param) private val targetFeatures: FeatureRDD,
                            @(transient @param) private val joinFeatures: FeatureRDD,
                            private val relationship: FeatureRelationship,
                            @(transient @param) private val jParm: JoinParams = JoinParams()
                           ) extends FeatureJoin(targetFeatures, joinFeatures) with Serializable {

  /**
    * Groups matching pairs together in a GroupJoinRDD.
    * @return GroupJoinRDD
    */
  override def group(): GroupJoinRDD = {
    val leftBroadcast = isLeftBroadcast

    val (broadcast,distribute) = if (leftBroadcast)
      (targetFeatures.assignIds(),joinFeatures.assignIds())
    else
      (joinFeatures.assignIds(),targetFeatures.assignIds())

    val relationshipTest = relationship.createTest(targetFeatures.metadata,joinFeatures.metadata)

    // The test is always called as (broadcast, distributed), so this swaps the arguments back and
    // relationshipTest always receives (target, join).
    val test = if (leftBroadcast)
      (leftFeature: Feature, rightFeature: Feature) => relationshipTest(leftFeature,rightFeature)
    else
      (rightFeature: Feature, leftFeature: Feature) => relationshipTest(leftFeature,rightFeature)

    // Optionally use a quadtree index to speed things up
    val preFilter = targetFeatures.gaContext.sparkContext.broadcast(
      if (relationship.xy.isDefined)
        new QuadtreeIndexPreFilter(broadcast.filter(f => !geometry.Geometry.isNullOrEmpty(f.geometry)).collect)
      else
        new NoopPreFilter(broadcast.collect)
    )

    // Distributed features far from the broadcast extent are dropped before the per-partition
    // index lookups.
    val joined = preFilter.value.filterRDD(distribute).mapPartitions(
      distFeatures => preFilter.value.joinFilter(distFeatures,test) map {
        case (broadcastFeature,distFeature) =>
          // Pairs come out as (broadcast, distributed); this restores (target, join) order for
          // GroupJoinRDD whichever side was broadcast.
          if (leftBroadcast)
            (broadcastFeature, distFeature)
          else
            (distFeature, broadcastFeature)
      })

    new GroupJoinRDD(targetFeatures.gaContext,joined,
      targetFeatures.metadata,
      joinFeatures.metadata)
  }

  /**
    * Groups matching pairs then summarizes the resulting groups of matches.
    *
    * @param statistics Statistics to calculate
    *
    * @return FeatureRDD of target features with appended statistics fields.
    */
  override def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD = {
    group().summarize(statistics)
  }

  /**
    * Returns only features in the target data set that match.
    *
    * @return FeatureRDD of target features that match.
    */
  override def filter(): FeatureRDD = {
    // Summarizing with no statistics leaves only the target features that matched.
    summarize(Nil)
  }

  /**
    * Either the target data set or the join data set will be broadcast depending on the hint.
    * If no hint was specified, the data set with the smallest count will be broadcast.
    * @return true if left hand data set will be broadcast
    */
  private def isLeftBroadcast = jParm.broadcastDirection match {
    case JoinParams.Direction.Default =>
      // An unknown count counts as Long.MaxValue, and a tie broadcasts the target, so the target
      // is also broadcast when neither count is known.
      targetFeatures.estimateCount.getOrElse(Long.MaxValue) <= joinFeatures.estimateCount.getOrElse(Long.MaxValue)
    case JoinParams.Direction.Target => true
    case JoinParams.Direction.Join => false
  }

  /**
    * The broadcast data set is not optimized. It's up to the relationship test to
    * eliminate non-matches.
    * @param collected Broadcast features
    */
  class NoopPreFilter(collected: Array[Feature]) extends BroadcastPreFilter {
    /**
     * Every distributed feature is kept, and each one is tested against every broadcast feature,
     * so the work is the product of both counts.
     */
    override def filterRDD(distribute: FeatureRDD): FeatureRDD = distribute

    override def joinFilter(distFeatures: Iterator[Feature], test: (Feature,Feature) => Boolean): Iterator[(Feature,Feature)] = {
      distFeatures flatMap(distFeature =>
        collected filter(f => {
          test(f,distFeature)
        }) map(f =>
          (f, distFeature)
          ))
    }
  }

  trait BroadcastPreFilter {
    def filterRDD(distribute: FeatureRDD): FeatureRDD
    def joinFilter(distFeatures: Iterator[Feature], test: (Feature, Feature) => Boolean): Iterator[(Feature, Feature)]
  }

  /**
    * As long as the relationship has an XY component, broadcast features are indexed to speed up the query.
    * @param collected Broadcast features
    */
  class QuadtreeIndexPreFilter(collected: Array[Feature]) extends BroadcastPreFilter {
    val sref = targetFeatures.metadata.sref.orNull

    /**
     * Merge mutates the accumulator, so a fresh Envelope starts the fold. With no collected
     * features the extent stays empty.
     */
    val broadcastExtent = collected.map(_.geometry.envelope).fold(new Envelope)((a,b) => {
      a.merge(b); a
    })

    val xyPadding = relationship.xy flatMap(_.getPadding(targetFeatures.metadata.sref))

    val index = {
      QuadtreeIndex[Feature](
        collected,
        Option(broadcastExtent.toEnvelope2D),
        Option(QuadtreeIndex.DefaultDepth),
        targetFeatures.metadata.sref)
    }

    /**
     * Marked transient and lazy, so it runs at most once for each deserialized copy of the
     * broadcast, on the first joinFilter call, not on the driver. It changes the collected
     * geometries in place.
     */
    @transient lazy val accelerate = {
      (jParm.geometryAcceleration,relationship.xy.map(_.relationshipType)) match {
        case (Some(degree), Some(simpleType: SpatialXYRelationship.SimpleRelationType)) => {
          val op = GeometryOperator.simpleRelation(simpleType.geometryOperator)
          var i = 0
          while (i < collected.length) {
            op.accelerateGeometry(collected(i).geometry, sref, degree)
            i += 1
          }
        }
        case _ => // noop
      }
    }

    /**
      * Keeps only the distributed features that have any chance of joining with broadcast features.
      * @param distribute Features to distribute
      * @return Distributed features near the envelope of broadcast features.
      */
    override def filterRDD(distribute: FeatureRDD): FeatureRDD = {
      xyPadding match {
        case _ if broadcastExtent.isEmpty => distribute.filter(_ => false)
        case Some(planar: PlanarPadding) =>
          val padding = planar.paddingRadius
          val tempExtent = geometry.Envelope(broadcastExtent)
          // Grows the extent by the padding radius on both axes, so features within the padding
          // distance but outside the raw extent are kept.
          tempExtent.inflate(padding,padding)
          // planar indexes use planar distance
          distribute.intersects(tempExtent)

        case None =>
          // no padding is required
          distribute.intersects(broadcastExtent)

        // Any other padding, such as geodesic, skips the extent prefilter, so every distributed
        // feature reaches joinFilter.
        case _ => distribute // noop
      }
    }

    override def joinFilter(distFeatures: Iterator[Feature],  test: (Feature,Feature) => Boolean): Iterator[(Feature,Feature)] = {
      // Also accelerates the geometries if directed
      accelerate

      // One envelope is overwritten for every distributed feature rather than being allocated per
      // feature.
      val queryEnvelope = geometry.Envelope()
      // Pair up non-null geometries
      distFeatures flatMap(distFeature => {
        val queryGeometry = xyPadding match {
          case Some(planar: PlanarPadding) => {
            val padding = planar.paddingRadius
            distFeature.geometry.queryEnvelope(queryEnvelope)
            queryEnvelope.inflate(padding, padding)
            queryEnvelope
          }
          case Some(geodesic: GeodesicPadding) => {
            // Geodesic padding queries with a buffered geometry instead of an inflated envelope.
            distFeature.geometry.geodesicBuffer(geodesic.paddingRadius, geodesic.spatialReference)
          }
          case _ =>
            distFeature.geometry.queryEnvelope(queryEnvelope)
            queryEnvelope
        }
        index.queryIntersects(queryGeometry) filter(f => {
          test(f,distFeature)
        }) map(f =>
          (f,distFeature)
          )
      })
    }
  }

}

object BroadcastJoin extends Serializable {

  def apply(targetFeatures: FeatureRDD,
            joinFeatures: FeatureRDD,
            relationship: FeatureRelationship,
            jParm: JoinParams = JoinParams()): BroadcastJoin = {
    // Join features are projected to the target's spatial reference where possible, because the
    // index, extent and padding all use the target's sref.
    new BroadcastJoin(
      targetFeatures,
      GPUtil.projectIfPossible(joinFeatures,targetFeatures.metadata.sref),
      relationship,
      jParm
    )
  }

}
