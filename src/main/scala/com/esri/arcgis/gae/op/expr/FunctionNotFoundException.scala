/*
 * Raised for an unsupported function name, which is quoted in the message.
 */
package com.esri.arcgis.gae.op.expr

class FunctionNotFoundException(name: String) extends ExpressionException(s"'$name' is not a supported function")
