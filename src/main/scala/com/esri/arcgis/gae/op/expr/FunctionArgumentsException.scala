package com.esri.arcgis.gae.op.expr

/**
  * A function was called with the wrong number or types of arguments.
  * @param name Name of function
  */
case class FunctionArgumentsException(name: String) extends
  ExpressionException(s"Wrong number or types of arguments in function '$name'")
