/*
 * Reports a reference to a value that lacks a qualifier, quoting the value.
 */
package com.esri.arcgis.gae.op.expr

class UnqualifiedSelectValue(value: String) extends ExpressionException(
  s"Unqualified reference to '$value'"
)
