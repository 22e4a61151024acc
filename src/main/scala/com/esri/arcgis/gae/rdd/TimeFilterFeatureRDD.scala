package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.time.TimeFilter
import org.apache.spark.{Partition, Partitioner, TaskContext}

class TimeFilterFeatureRDD(@transient prev: FeatureRDD,
                           filter: TimeFilter)
  extends WrappedFeatureRDD(prev, prev.metadata.copy()) {

  name = filter.toString

  /**
   * Filtering drops records without moving any, so the parent's partitioning still holds while no
   * partition is dropped.
   */
  override val partitioner: Option[Partitioner] = firstParent[Feature].partitioner.filter(_.numPartitions == partitions.length)

  override def getPartitions: Array[Partition] = {
    // keep partitions without a known interval; drop those whose interval fails the filter
    firstParent[Feature].partitions.filter { case FeaturePartition(_, Some(interval)) =>
      filter.test(interval)
      case _ => true
    }.zipWithIndex.map { case (p, i) => WrappedFeaturePartition(p, Some(i)): Partition }
  }

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    firstParent[Feature].iterator(split.asInstanceOf[WrappedFeaturePartition].parent, context).filter { f =>
      // Unlike partitions, features with no time are dropped.
      f.time != null && filter.test(f.time)
    }
  }

  override def toString(): String = s"($filter) " + super.toString
}
