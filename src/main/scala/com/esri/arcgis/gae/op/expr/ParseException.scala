/*
 * Wraps a parse failure, quoting the full expression text and keeping the underlying error.
 */
package com.esri.arcgis.gae.op.expr

case class ParseException(expression: String, e: Throwable) extends
  ExpressionException(s"Expression '$expression' is not valid", e)
