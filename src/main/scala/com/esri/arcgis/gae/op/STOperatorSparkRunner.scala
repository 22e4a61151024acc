/*
 * Runs a schema-aware batch feature operator over a FeatureRDD, either on each partition or on
 * each grouped track. Both paths return a new FeatureRDD on the same context, with metadata built
 * from the operator's transformed schema rather than from the input.
 */
package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.rdd.{FeatureMetadata, FeatureRDD}
import com.esri.arcgis.st.op.tracks.split.TrackSplitMethod
import com.esri.arcgis.st.operator.BatchFeatureOperatorWithSchema
import com.esri.arcgis.st.spark.tracks.TrackOperations

object STOperatorSparkRunner {

  def execute(features: FeatureRDD, operator: BatchFeatureOperatorWithSchema): FeatureRDD = {
    val bcOperator = features.sparkContext.broadcast(operator)
    val resultSchema = operator.transformedSchema
    // The operator is applied to each partition's iterator, so it sees one partition's features
    // per call.
    val resultFeatures = features.mapPartitions(bcOperator.value.execute)
    FeatureRDD(features.gaContext, resultFeatures, FeatureMetadata.fromFeatureSchema(resultSchema))
  }

  def executeTrackOperator(features: FeatureRDD, trackFields: Seq[String], splitMethod: Option[TrackSplitMethod], operator: BatchFeatureOperatorWithSchema): FeatureRDD = {
    // Features are grouped into tracks by the given fields, and each track is optionally split
    // with splitMethod.
    val grouped = TrackOperations.group(features, trackFields, splitMethod)
    val resultSchema = operator.transformedSchema
    // Each track's features are passed to the operator as one iterator, and all outputs are
    // flattened into a single RDD.
    val resultFeatures = grouped.flatMap(track => operator.execute(track.features.iterator))
    FeatureRDD(features.gaContext, resultFeatures, FeatureMetadata.fromFeatureSchema(resultSchema))
  }

}
