package com.esri.arcgis.gae

/**
 * The attribute part of a feature's metadata, in the terms of the expression language: the i-th
 * attribute describes the value a feature holds at index i.
 */
case class FeatureSchema(attributes: IndexedSeq[Attribute]) {

  /**
   * Index of the attribute with exactly this name, or -1 when there is none.
   */
  def attributeIndex(name: String): Int = attributes.indexWhere(_.name == name)
}

/**
 * One attribute of a FeatureSchema. When nullable is false, a null value is an error for the
 * expressions that read it.
 */
case class Attribute(name: String, dataType: AttributeDataType, nullable: Boolean)
