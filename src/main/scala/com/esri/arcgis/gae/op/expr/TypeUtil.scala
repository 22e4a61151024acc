package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.AttributeDataType
import com.esri.arcgis.gae.AttributeDataType._

/**
  * Utility class with functions related to determining type compatibilities
  */
object TypeUtil {

  /**
   * Order is the widening rank. Both highest* methods pick the largest index, so Int32 with
   * Float32 gives Float32.
   */
  private val numericTypes = Array(
    Int8, Int16, Int32, Int64, Float32, Float64
  )

  def isNumeric(dataType:AttributeDataType):Boolean = numericTypes contains dataType

  def highestNumericType(dataTypes:Seq[AttributeDataType]):AttributeDataType = {
    // A non-numeric type ranks -1. An empty sequence throws.
    dataTypes.maxBy(numericTypes.indexOf(_))
  }

  def highestNumericTypedNode(nodes:Seq[ExprNode]):AttributeDataType = {
    nodes.maxBy(t => numericTypes.indexOf(t.dataType)).dataType
  }

  def shareCommonSuperType(nodes:Seq[ExprNode]):Boolean = {
    nodes.map(_.dataType).forall(isNumeric) || nodes.map(_.dataType).distinct.length == 1
  }

  // Answers the supertype of the given nodes or None if they do not share a supertype
  def commonSuperType(nodes:Seq[ExprNode]):Option[AttributeDataType] = {
    // This check runs first so that mixed numeric types widen instead of giving None. Empty nodes
    // pass it and then throw.
    if (nodes.map(_.dataType).forall(isNumeric)) {
      Some(highestNumericTypedNode(nodes))
    } else if (nodes.map(_.dataType).distinct.length == 1) {
      Some(nodes.map(_.dataType).distinct.head)
    } else {
      None
    }
  }

}
