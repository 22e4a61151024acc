/*
 * Reports a null value found in a field that does not allow nulls.
 */
package com.esri.arcgis.gae.op.expr

class NonNullableAttributeIsNull(name: String) extends ExpressionException(
  s"Null value found in non-nullable field '$name'."
)
