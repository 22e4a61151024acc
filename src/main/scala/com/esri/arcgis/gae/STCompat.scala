/*
 * Re-exports the feature, schema, attribute, time, geometry and exception types from
 * com.esri.arcgis.st so that code mixing in this trait can use them by short name. Most entries
 * bind both the type alias and its companion value, so construction and pattern matching also work
 * through the short name.
 */
package com.esri.arcgis.gae

trait STCompat {
  type Feature = com.esri.arcgis.st.Feature
  val Feature = com.esri.arcgis.st.Feature

  type GenericFeature = com.esri.arcgis.st.GenericFeature
  val GenericFeature = com.esri.arcgis.st.GenericFeature

  type FeatureWithID = com.esri.arcgis.st.FeatureWithID
  val FeatureWithID = com.esri.arcgis.st.FeatureWithID
  /**
   * No new type: FeatureWithTransientID is just another name for FeatureWithID.
   */
  type FeatureWithTransientID = FeatureWithID

  type FeatureSchema = com.esri.arcgis.st.FeatureSchema
  val FeatureSchema = com.esri.arcgis.st.FeatureSchema

  /**
   * Only the type is aliased here; no companion value is re-exported.
   */
  type HasFeatureSchema = com.esri.arcgis.st.HasFeatureSchema

  type Attribute = com.esri.arcgis.st.Attribute
  val Attribute = com.esri.arcgis.st.Attribute

  type AttributeDataType = com.esri.arcgis.st.AttributeDataType
  val AttributeDataType = com.esri.arcgis.st.AttributeDataType

  type TimeInfo = com.esri.arcgis.st.TimeInfo
  val TimeInfo = com.esri.arcgis.st.TimeInfo

  type GeometryInfo = com.esri.arcgis.st.GeometryInfo
  val GeometryInfo = com.esri.arcgis.st.GeometryInfo

  type MissingFieldsException = com.esri.arcgis.st.MissingFieldsException
  val MissingFieldsException = com.esri.arcgis.st.MissingFieldsException

  type SpatialReferenceRequiredException = com.esri.arcgis.st.SpatialReferenceRequiredException
  val SpatialReferenceRequiredException = com.esri.arcgis.st.SpatialReferenceRequiredException
}
