/*
 * Wraps a feature RDD so that each non-empty feature is buffered on the executors by a broadcast
 * bufferer. Partitions are rebuilt so the bufferer can adjust a fresh wrapper and extent copy for
 * each feature partition. Features the bufferer rejects are dropped, and their message codes are
 * added to the aggregator when one is given.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.{Envelope, Geometry}
import com.esri.arcgis.gae.op.GeometricBufferer
import com.esri.arcgis.gae.op.GeometricBufferer.MessageCode
import com.esri.arcgis.gae.util.MessageAggregator
import org.apache.spark.{Partition, TaskContext}

class BufferedFeatureRDD(@transient prev: FeatureRDD, bufferer: GeometricBufferer,
                         aggregateErrorMessages: Option[MessageAggregator.AccumulableType] = None)
  extends WrappedFeatureRDD(prev, bufferer.resultMetadata) {

  val broadcastBufferer = gaContext.sparkContext.broadcast(bufferer)

  /**
   * Buffering can drop features, so an exact count is not known without computing.
   */
  override def fastCount: Option[Long] = None

  override def estimateCount: Option[Long] = prev.estimateCount

  override def getPartitions: Array[Partition] = {

    firstParent[Feature].partitions.map { partition =>
      partition match {
        case p: FeaturePartition =>
          // modifyPartition acts on a new wrapper and a copy of the extent, not on the parent's partition.
          val mutablePartition = new MutableWrappedFeaturePartition(p, p.index, p.extent.map(Envelope(_)), p.interval)
          bufferer.modifyPartition(mutablePartition)
          mutablePartition
        case _ => WrappedFeaturePartition(partition)
      }
    }
  }

  private def addCode(code: MessageCode): Unit = {

    // Codes are recorded with an empty message text.
    if (aggregateErrorMessages.isDefined) aggregateErrorMessages.get += ((code, ""))
  }

  override def compute(split: Partition, context: TaskContext) = {

    val partition = split.asInstanceOf[WrappedFeaturePartition].parent
    val localbufferer = broadcastBufferer.value
    firstParent[Feature].iterator(partition, context)
      .filter { f => !Geometry.isNullOrEmpty(f.geometry) }
      .map { f => localbufferer.execute(f) }
      .map {
        case Left(feature) => feature
        // The null marks a rejected feature and is removed by the filter that follows.
        case Right(code) => addCode(code); null
      }
      .filter { _ != null }
  }
}
