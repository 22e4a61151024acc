package com.esri.arcgis.gae.op.expr

/**
  * Represents an error encountered in parsing an expression.
  */
abstract class ExpressionException(message: String, cause: Throwable = null)
    extends Exception(message, cause) {
}

/**
  * Represents an error encountered in abstract syntax tree generation for an expression.
  */
abstract class AstGenException(message: String, cause: Throwable = null)
  extends ExpressionException(message, cause) {}
