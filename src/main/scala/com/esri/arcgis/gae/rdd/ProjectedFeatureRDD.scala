/*
 * Wraps a FeatureRDD and reprojects each feature geometry and each known partition extent from the
 * parent's spatial reference to toSref. The new metadata carries toSref. Partitions are
 * WrappedFeaturePartitions around the parent's, and compute unwraps them to read the parent rows.
 * Counts pass through unchanged because projecting keeps one row per row.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry._
import com.esri.core.geometry.{OperatorProject, ProjectionTransformation}
import org.apache.spark.{Partition, TaskContext}

import scala.annotation.meta.param

/**
  * FeatureRDD whose geometries and partition extents are projected to another spatial reference.
  */
private[gae] class ProjectedFeatureRDD(
    @(transient @param) prev: FeatureRDD,
    @(transient @param) toSref: SpatialReference
  ) extends WrappedFeatureRDD(prev, prev.metadata.copy(sref = Option(toSref))) {

  // These checks run at construction. The fromSref .get and the transformation below rely on them.
  require(prev.metadata.sref.isDefined, "Cannot project from null/empty spatial reference")
  require(toSref != null, "Cannot project to null/empty spatial reference")

  @transient val fromSref: SpatialReference = prev.metadata.sref.get

  val transformation = ProjectionTransformation.create(fromSref, toSref, null)

  override def fastCount: Option[Long] = prev.fastCount
  override def estimateCount: Option[Long] = prev.estimateCount

  override def getPartitions: Array[Partition] = {
    firstParent[Feature].partitions.map {
      // Only partitions with a known extent get a projected extent. The others are wrapped as they
      // are.
      case part @ FeaturePartition(Some(extent), _) =>
        WrappedFeaturePartition(part, extent = Some(Geometry.project(extent, transformation)))
      case part => WrappedFeaturePartition(part)
    }
  }

  override def compute(split: Partition, context: TaskContext): Iterator[Feature] = {
    // One local operator is used for each compute call. Features with a null geometry are passed
    // through untouched.
    val project = OperatorProject.local()
    firstParent[Feature].iterator(split.asInstanceOf[WrappedFeaturePartition].parent, context).map { f =>
      if (f.geometry == null) f
      else f.withGeometry(project.execute(f.geometry, transformation, null))
    }
  }

  override def toString = s"(${fromSref.getID} -> ${toSref.getID}) ${super.toString}"

}
