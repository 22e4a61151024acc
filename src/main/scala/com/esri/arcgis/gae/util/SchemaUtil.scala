package com.esri.arcgis.gae.util

import com.esri.arcgis.gae.{Attribute, AttributeDataType, FeatureSchema}
import com.esri.arcgis.gae.rdd.FeatureMetadata
import org.apache.spark.sql.types._

object SchemaUtil {

  /**
   * One attribute per field of the metadata's schema, in the same order, with the field's name and
   * nullability.
   */
  def featureMetadataToFeatureSchema(metadata: FeatureMetadata): FeatureSchema =
    FeatureSchema(metadata.schema.fields.map { field =>
      Attribute(field.name, attributeDataType(field.dataType), field.nullable)
    }.toIndexedSeq)

  /**
   * The attribute type for a Spark field type; types the expressions cannot use map to Other.
   */
  private def attributeDataType(dataType: DataType): AttributeDataType = dataType match {
    case BooleanType => AttributeDataType.Boolean
    case ByteType => AttributeDataType.Int8
    case ShortType => AttributeDataType.Int16
    case IntegerType => AttributeDataType.Int32
    case LongType => AttributeDataType.Int64
    case FloatType => AttributeDataType.Float32
    case DoubleType => AttributeDataType.Float64
    case StringType => AttributeDataType.String
    case TimestampType | DateType => AttributeDataType.Date
    case BinaryType => AttributeDataType.Binary
    case _ => AttributeDataType.Other
  }
}
