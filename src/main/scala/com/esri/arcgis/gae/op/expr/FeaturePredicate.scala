package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.Feature

/**
  * Generates a boolean from the contents of a [[com.esri.arcgis.gae.Feature]].
  */
class FeaturePredicate(compiler: FunctionalExpressionCompiler) extends (Feature => Boolean) with
  GenericFunctionalExpression {

  /**
   * The compiled lambda is not serialized; each deserialized copy compiles again on first use.
   */
  @transient private lazy val evalExpression = compiler.compileAsLambda[Feature => Boolean]()

  override def apply(feature: Feature): Boolean = evalExpression(feature)

}
