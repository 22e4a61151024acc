/*
 * Projects each feature of a parent FeatureRDD onto the named fields, in the given order, keeping
 * geometry and time; partitions, partitioner and counts come straight from the parent because rows
 * map one to one.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.util.GPUtil
import org.apache.spark.sql.types.StructType
import org.apache.spark.{Partition, Partitioner, TaskContext}

class SelectFeatureRDD(@transient private[this] val prev: FeatureRDD,
                       fields: Seq[String]
                      ) extends WrappedFeatureRDD(prev,
  prev.metadata.copy(schema = StructType(GPUtil.fieldIndexes(prev.metadata.schema, fields).map(prev.metadata.schema(_))))) {

  // Pairs of (index in the source feature, index in the selected feature)
  val indexes = fields.map(prev.metadata.schema.fieldNames.indexOf(_)).zipWithIndex

  /**
   * Selecting columns neither drops nor adds rows, so the parent's counts hold unchanged.
   */
  override def fastCount: Option[Long] = prev.fastCount

  override def estimateCount: Option[Long] = prev.estimateCount

  override def getPartitions: Array[Partition] = firstParent[Feature].partitions

  override val partitioner: Option[Partitioner] = firstParent[Feature].partitioner

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    firstParent[Feature].iterator(split, context).map { f =>
      // For fields ("b", "a") over schema (a, b, c), indexes is ((1,0), (0,1)), so subset becomes
      // (f(1), f(0)).
      val subset = new Array[Any](indexes.size)
      indexes.foreach { case (i, j) =>
        subset(j) = f(i)
      }
      Feature(subset, f.geometry, f.time)
    }
  }
}
