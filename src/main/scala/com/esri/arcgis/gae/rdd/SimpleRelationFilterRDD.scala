/*
 * Keeps only the features of a parent feature RDD whose geometry passes one spatial relation test
 * against a fixed, non-empty geometry. For relations that need the two shapes to meet,
 * getPartitions drops parent partitions that cannot intersect the geometry. compute accelerates
 * the geometry per task and filters the matching parent partition's iterator.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.Geometry
import com.esri.core.geometry.Geometry.GeometryAccelerationDegree
import com.esri.core.geometry.Operator.Type
import com.esri.core.geometry.{Operator, OperatorDistance, OperatorFactoryLocal, OperatorSimpleRelation}
import org.apache.spark.{Partition, Partitioner, TaskContext}

private[gae] class SimpleRelationFilterRDD(@transient prev: FeatureRDD,
                                           geometry: Geometry,
                                           testType: Type)
  extends WrappedFeatureRDD(prev, prev.metadata.copy()) {

  require(!Geometry.isNullOrEmpty(geometry), "geometry cannot be null or empty")

  val acceleration = GeometryAccelerationDegree.enumHot
  val sref = metadata.sref.orNull

  // The parent's partitioning holds only while no partition is pruned.
  override val partitioner: Option[Partitioner] = firstParent[Feature].partitioner.filter(_.numPartitions == partitions.length)

  override def getPartitions: Array[Partition] = {
    // These relations can only hold where the feature meets the geometry, so partitions that miss
    // it cannot hold matches.
    val prunableTypes = Type.Within :: Type.Intersects :: Type.Crosses :: Type.Overlaps :: Type.Touches :: Nil
    if (prunableTypes.contains(testType)) {
      // Within alone passes clipTo as true.
      val clipTo = testType == Type.Within
      val intersecting = PartitionUtil.wrapIntersects(firstParent[Feature].partitions, geometry, metadata.sref, clipTo)
      if (intersecting.length == 0) logWarning("No partitions intersect the given geometry - result will be empty")
      intersecting
    } else PartitionUtil.wrap(firstParent[Feature].partitions)
  }

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    val op = OperatorFactoryLocal.getInstance().getOperator(testType)
    // Deacceleration is registered only when acceleration took effect, and the listener runs when
    // the task ends, whether or not it fails.
    if (acceleration != null && op.accelerateGeometry(geometry, sref, acceleration))
      context.addTaskCompletionListener { _ => Operator.deaccelerateGeometry(geometry) }
    val iterator = firstParent[Feature].iterator(split.asInstanceOf[WrappedFeaturePartition].parent, context)
    // only simple relation operators produce a filtered iterator
    op match {
      case ost: OperatorSimpleRelation =>
        // Features with null or empty geometry are dropped before the operator runs, and the
        // feature geometry is the first argument.
        iterator.filter { f => !Geometry.isNullOrEmpty(f.geometry) && ost.execute(f.geometry, geometry, sref, null) }
      case _: OperatorDistance => null
      case _ => null
    }
  }

  override def toString(): String = s"($testType) " + super.toString
}
