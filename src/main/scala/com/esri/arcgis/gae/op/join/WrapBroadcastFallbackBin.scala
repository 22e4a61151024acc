/*
 * Runs a join by trying the broadcast join manager first and, when it throws a non-fatal
 * exception, rerunning the same operation on the grid join manager. Both managers are lazy, so the
 * grid manager is only built once a fallback is needed. Each call to group or summarize retries
 * the broadcast join from the start.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.l10n.LocalizableLogger
import com.esri.arcgis.gae.rdd.{FeatureRDD, GroupJoinRDD}
import com.esri.arcgis.gae.stat.SummaryStatistic

import scala.util.control.NonFatal

// Tries a broadcast join first and falls back to a grid (bin) join when it fails.
class WrapBroadcastFallbackBin private (@transient targetFeatures: FeatureRDD, @transient joinFeatures: FeatureRDD,
                               @transient relationship: FeatureRelationship, @transient jParm: JoinParams = JoinParams()) extends FeatureJoin(targetFeatures, joinFeatures) with Serializable {

  @transient lazy val log = LocalizableLogger.forClass[WrapBroadcastFallbackBin]

  /**
   * Built on first use; if broadcast never fails, the grid manager below is never created.
   */
  @transient lazy val broadcastJoinManager = BroadcastJoin(targetFeatures, joinFeatures, relationship, jParm)

  @transient lazy val binJoinManager = GridJoin(targetFeatures, joinFeatures, relationship, jParm)

  override def group(): GroupJoinRDD = {
    try {
      log.debug("try BroadcastJoin.group")
      broadcastJoinManager.group()
    } catch {
      // NonFatal lets fatal throwables such as VirtualMachineError, InterruptedException and
      // LinkageError propagate with no fallback.
      case NonFatal(exc) =>
        log.debug(s"fallback to BinJoin.group per $exc")
        binJoinManager.group()
    }
  }

  /**
   * Filtering is a summarize with no statistics, so it shares the same broadcast-then-grid
   * fallback.
   */
  override def filter(): FeatureRDD = summarize(Seq.empty)

  override def summarize(statistics: Seq[SummaryStatistic]): FeatureRDD = {
    try {
      log.debug(s"try BroadcastJoin.summarize(${statistics.length} stat[s])")
      broadcastJoinManager.summarize(statistics)
    } catch {
      case NonFatal(exc) =>
        log.debug(s"fallback to BinJoin.summarize(${statistics.length} stat[s]) per $exc")
        binJoinManager.summarize(statistics)
    }
  }
}

object WrapBroadcastFallbackBin extends Serializable {
  def apply(left: FeatureRDD, right: FeatureRDD, relationship: FeatureRelationship, jParm: JoinParams = JoinParams()): WrapBroadcastFallbackBin = {
    new WrapBroadcastFallbackBin(left, right, relationship, jParm)
  }
}
