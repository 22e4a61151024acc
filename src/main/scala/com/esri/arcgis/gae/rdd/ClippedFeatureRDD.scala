/*
 * Restricts a feature RDD to an envelope: only parent partitions that intersect it are wrapped,
 * and each feature that meets the envelope is replaced by its clipped geometry.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry._
import com.esri.core.geometry.{Envelope2D, OperatorClip, OperatorIntersects}
import org.apache.spark.{Partition, TaskContext}

private[gae] class ClippedFeatureRDD(@transient prev: FeatureRDD, envelope: Envelope)
  extends WrappedFeatureRDD(prev, prev.metadata.copy()) {

  /**
   * Converted once so the clip operator can take it for every feature.
   */
  val envelope2D: Envelope2D = envelope.toEnvelope2D

  override def getPartitions: Array[Partition] = {

    PartitionUtil.wrapIntersects(firstParent[Feature].partitions, envelope, metadata.sref, clipTo = true)
  }

  override def compute(split: Partition, context: TaskContext) = {

    val clip = OperatorClip.local
    val intersect = OperatorIntersects.local
    // A missing spatial reference is passed to both operators as null.
    val sref = metadata.sref.getOrElse(null)
    // Features without geometry and disjoint features are dropped before clipping, and clip
    // results that come out empty are dropped after.
    firstParent[Feature].iterator(split.asInstanceOf[WrappedFeaturePartition].parent, context)
      .filter { f => f.geometry != null && intersect.execute(f.geometry, envelope, sref, null) }
      .map { f => f.withGeometry(clip.execute(f.geometry, envelope2D, sref, null)) }
      .filter { f => !f.geometry.isEmpty }
  }

  /**
   * Puts the envelope in front of the parent's description.
   */
  override def toString(): String = s"(${envelope}) " + super.toString
}
