package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.{FeatureRDD, GroupJoinRDD}
import com.esri.arcgis.gae.stat.SummaryStatistic
import com.esri.core.geometry.Geometry.GeometryAccelerationDegree.enumMedium

abstract class FeatureJoin(@transient private val leftFeatures: FeatureRDD, @transient private val rightFeatures: FeatureRDD) {

  /**
    * Groups join features by target features.
    *
    * @return Grouped join features.
    */
  def group(): GroupJoinRDD

  /**
    * Filters target features.
    *
    * @return Matching target features.
    */
  def filter(): FeatureRDD

  /**
    * Summarizes join features by target features.
    *
    * @param summaries Statistics to summarize attributes.
    * @return Target features with summary attributes.
    */
  def summarize(summaries: Seq[SummaryStatistic]): FeatureRDD

  /**
    * Summarizes join features by target features.
    *
    * @return Target features with summary attributes.
    */
  def summarizeAll(): FeatureRDD = summarize(SummaryStatistic.getDefaults(rightFeatures.metadata.schema.fields))
}

object FeatureJoin {

  val log = LocalizableLogger.forClass(classOf[FeatureJoin])

  def apply(leftFeatures: FeatureRDD, rightFeatures: FeatureRDD, relationship: FeatureRelationship, jParm: JoinParams = JoinParams()): FeatureJoin = {
    val (targetFeatures, joinFeatures) = (leftFeatures, rightFeatures)

    // add acceleration parm
    val geomAccel = Some(enumMedium)

    // Only a purely attribute-based relationship takes this path; a null relationship falls
    // through to the spatial joins below.
    if (relationship != null && relationship.xy.isEmpty && relationship.time.isEmpty && relationship.attributes.nonEmpty) AttributesFirstJoin(targetFeatures, joinFeatures, relationship)
    else {
      // An absent ctrl means no flags are set.
      val ctrl = jParm.ctrl.getOrElse(0)
      // ForceBroadcastOnly is checked first, so it wins over NoBroadcast.
      val useBc = (ctrl & JoinFlags.ForceBroadcastOnly) > 0
      // the caller's parameters are carried over, with the medium acceleration degree by default
      val parmWithAccel = jParm.copy(geometryAcceleration = jParm.geometryAcceleration.orElse(geomAccel))
      if (useBc) {
        log.debug(s"[$ctrl] BroadcastJoin(target, join, $relationship, $parmWithAccel)")
        BroadcastJoin(targetFeatures, joinFeatures, relationship, parmWithAccel)
      }
      else {
        // && binds tighter than ||, so TryBroadcastFallbackBin applies even when NoBroadcast is
        // set. Each side's count comes from the estimate, else from metrics; an unknown count
        // never triggers broadcast.
        val useFb = (ctrl & JoinFlags.TryBroadcastFallbackBin) > 0 ||
          (ctrl & JoinFlags.NoBroadcast) == 0 && (
          targetFeatures.estimateCount.orElse(targetFeatures.featureMetrics((ctrl & JoinFlags.ForceMetricsOne) > 0).map(_.count)).exists(_ < jParm.broadcastCountLimit) ||
            joinFeatures.estimateCount.orElse(joinFeatures.featureMetrics((ctrl & JoinFlags.ForceMetricsBoth) > 0).map(_.count)).exists(_ < jParm.broadcastCountLimit)
          )
        if (useFb) {
          log.debug(s"WrapBroadcastFallbackBin(target, join, $relationship, $parmWithAccel)")
          WrapBroadcastFallbackBin(targetFeatures, joinFeatures, relationship, parmWithAccel)
        }
        else {
          log.debug(s"BinJoin(target, join, $relationship, $jParm)")
          // Gets jParm unchanged, so the medium acceleration default is not applied here.
          GridJoin(targetFeatures, joinFeatures, relationship, jParm)
        }
      }

    }
  }
}
