/*
 * Wraps Spark partitions as feature partitions that carry an optional spatial extent and an
 * optional time interval. The FeaturePartition extractor reads both values from any partition and
 * yields None for other kinds of partition. WrappedFeaturePartition.apply builds wrappers that
 * take their index, extent and interval from the parent unless the caller overrides them.
 * PartitionUtil uses these to wrap every partition, or to keep only those whose extent meets a
 * geometry. In that second case it renumbers the kept partitions from zero and can narrow their
 * extents to the geometry's bounding envelope.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.geometry.{Envelope, Geometry, GeometryOperator, ImplicitGeometryOps, SpatialReference}
import com.esri.arcgis.gae.time.Interval
import org.apache.spark.Partition

abstract class FeaturePartition extends Partition {
  def extent: Option[Envelope]
  def interval: Option[Interval]
}

object FeaturePartition extends Serializable {
  /**
   * Lets patterns such as FeaturePartition(Some(extent), _) match any Partition; a partition that
   * is not a FeaturePartition fails the match instead of throwing.
   */
  def unapply(p: Partition): Option[(Option[Envelope], Option[Interval])] = {
    p match {
      case fp: FeaturePartition =>
        Some(
          fp.extent,
          fp.interval
        )
      case _ =>
        None
    }
  }
}

trait WrappedFeaturePartition extends FeaturePartition {
  def parent: Partition
  def index: Int
  def extent: Option[Envelope]
  def interval: Option[Interval]
}

object WrappedFeaturePartition extends Serializable {
  /**
   * Each None argument falls back to the parent: index to parent.index, and extent and interval to
   * the parent's own values when it is a FeaturePartition, else None.
   */
  def apply(parent: Partition,
            index: Option[Int] = None,
            extent: Option[Envelope] = None,
            interval: Option[Interval] = None): WrappedFeaturePartition = {
    GenericWrappedFeaturePartition(
      parent,
      index.getOrElse(parent.index),
      extent.orElse(
        parent match {
          case fp: FeaturePartition =>
            fp.extent
          case _ =>
            None
        }
      ),
      interval.orElse(
        parent match {
          case fp: FeaturePartition =>
            fp.interval
          case _ =>
            None
        }
      )
    )
  }

  /**
   * Keeps the parent's index; each flag set to true replaces that dimension with None.
   */
  def dropDimensions(parent: FeaturePartition,
                     dropExtent: Boolean, dropTimeInterval: Boolean): WrappedFeaturePartition = {
    GenericWrappedFeaturePartition(
      parent,
      parent.index,
      if (dropExtent) None else parent.extent,
      if (dropTimeInterval) None else parent.interval
    )
  }
}

case class GenericWrappedFeaturePartition(parent: Partition,
                                          index: Int,
                                          extent: Option[Envelope],
                                          interval: Option[Interval]) extends WrappedFeaturePartition

/**
 * The var fields let extent and interval be replaced after the wrapper is built.
 */
case class MutableWrappedFeaturePartition(parent: Partition,
                                          index: Int,
                                          var extent: Option[Envelope],
                                          var interval: Option[Interval]) extends WrappedFeaturePartition

object PartitionUtil {
  def wrap(partitions: Array[Partition]): Array[Partition] = {
    partitions.map(WrappedFeaturePartition(_))
  }

  def wrapIntersects(partitions: Array[Partition],
                     intersectGeometry: Geometry, sref: Option[SpatialReference],
                     clipTo: Boolean = false): Array[Partition] = {
    val intersects = GeometryOperator.intersects
    val clipEnvelope = intersectGeometry.envelope
    // Partitions with no extent, including ones that are not FeaturePartitions, are kept because
    // they cannot be ruled out.
    val wrappedPartitions = partitions.filter {
      case FeaturePartition(Some(extent), _) =>
        intersects.execute(extent, intersectGeometry, sref.orNull, null)
      case _ =>
        true
    }.zipWithIndex.map {
      case (fp @ FeaturePartition(None, _), i) if clipTo =>
        // clip to intersecting geometry bbox
        WrappedFeaturePartition(fp, Some(i), Some(clipEnvelope))
      case (fp @ FeaturePartition(Some(extent), _), i) if clipTo =>
        // clip partition extent to intersecting geometry bbox
        val clippedExtent = extent.copy.asInstanceOf[Envelope]
        clippedExtent.intersect(clipEnvelope)
        WrappedFeaturePartition(fp, Some(i), Some(clippedExtent))
      // When clipTo is true, this case only sees partitions that are not FeaturePartitions.
      case (fp, i) =>
        // clip to intersecting geometry bbox; when not clipping, features may reach beyond it, so
        // the partition keeps its own extent
        WrappedFeaturePartition(fp, Some(i), if (clipTo) Some(clipEnvelope) else None)
    }
    // Scala arrays are invariant, so the array of wrappers is mapped to give the declared
    // Array[Partition] type.
    wrappedPartitions.map(_.asInstanceOf[Partition])  // nb- don't remove this
  }
}
