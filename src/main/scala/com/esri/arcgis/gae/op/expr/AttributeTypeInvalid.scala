/*
 * Reports a field whose value has an unsupported class, giving the fully qualified class name.
 */
package com.esri.arcgis.gae.op.expr

class AttributeTypeInvalid(name: String, foundType: Class[_]) extends ExpressionException (
  s"Invalid data type '${foundType.getName}' for field '$name'"
)
