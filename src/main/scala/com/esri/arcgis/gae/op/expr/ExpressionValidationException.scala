/*
 * Wraps a failure found while validating an expression node, and keeps both the node and the
 * cause.
 */
package com.esri.arcgis.gae.op.expr

case class ExpressionValidationException(node: ExprNode, cause: Throwable) extends
  ExpressionException("Expression is not valid", cause)
