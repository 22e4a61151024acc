/*
 * Reuses the cause's own message as its message and keeps the cause attached.
 */
package com.esri.arcgis.gae.op.expr

case class UnhandledAstGenException(cause: Throwable) extends
  ExpressionException(cause.getMessage, cause)
