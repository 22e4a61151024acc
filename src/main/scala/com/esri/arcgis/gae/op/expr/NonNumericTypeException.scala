/*
 * Reports a non-numeric attribute type where a numeric one was required, using the type's
 * typeName.
 */
package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.AttributeDataType

case class NonNumericTypeException(givenType: AttributeDataType) extends
  ExpressionException(s"Expected numeric type, but got ${givenType.typeName}")
