/*
 * Describes a feature dataset by its Spark schema plus an optional spatial reference, actor id
 * field, geometry type, time type and time reference, each absent by default.
 */
package com.esri.arcgis.gae.rdd

import com.esri.arcgis.gae.FeatureSchema
import com.esri.arcgis.gae.geometry.{GeometryType, SpatialReference}
import com.esri.arcgis.gae.time.{TimeReference, TimeType}
import com.esri.arcgis.gae.util.SchemaUtil
import org.apache.spark.sql.types.StructType

import scala.language.implicitConversions

case class FeatureMetadata(schema: StructType,
                           sref: Option[SpatialReference] = None,
                           actorIdField: Option[String] = None,
                           geometryType: Option[GeometryType] = None,
                           timeType: Option[TimeType] = None,
                           timeReference: Option[TimeReference] = None)

object FeatureMetadata {

  /**
   * Because this is implicit and in scope, a FeatureMetadata can be passed wherever a
   * FeatureSchema is expected; SchemaUtil does the conversion.
   */
  implicit def toFeatureSchema(featureMetadata: FeatureMetadata): FeatureSchema =
    SchemaUtil.featureMetadataToFeatureSchema(featureMetadata)
}
