/*
 * Adapts a compiler into a two-feature Boolean function.
 */
package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.Feature

class JoinPredicate(compiler: FunctionalExpressionCompiler)
  extends Function2[Feature,Feature,Boolean]
    with GenericFunctionalExpression {

  /**
   * The compiled lambda is never serialized and is rebuilt on the first apply after
   * deserialization.
   */
  @transient
  private lazy val evalExpression = compiler.compileAsLambda[(Feature,Feature) => Boolean]()

  def apply(target: Feature, join: Feature) = evalExpression(target, join)
}
