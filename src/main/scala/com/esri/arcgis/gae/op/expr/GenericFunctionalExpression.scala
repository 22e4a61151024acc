/*
 * Builds Boolean predicates over features from expression text. Each one parses the string and
 * binds named feature arguments to their schemas. It then wraps a compiler holding these in a
 * serializable function object.
 */
package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.{Feature, FeatureSchema}

trait GenericFunctionalExpression extends Serializable

object GenericFunctionalExpression extends Serializable {

  def featurePredicate(featureSchema: FeatureSchema, expressionString: String): (Feature) => Boolean = {
    val expression = FunctionalExpressionParser.parseExpression(expressionString)
    val arg = FeatureArgument("feature", featureSchema)
    // Unlike joinPredicate, the single argument is also passed as the compiler's optional fourth
    // parameter.
    val compiler = FunctionalExpressionCompiler(expression, Seq(arg), DefaultFunctionProvider, Some(arg))
    new FeaturePredicate(compiler)
  }

  def joinPredicate(targetSchema: FeatureSchema, joinSchema: FeatureSchema, expressionString: String): (Feature, Feature) => Boolean = {
    val expression = FunctionalExpressionParser.parseExpression(expressionString)
    val targetArg = FeatureArgument("target", targetSchema)
    val joinArg = FeatureArgument("join", joinSchema)
    // The argument order is target then join, which matches the order JoinPredicate.apply passes
    // them.
    val compiler = FunctionalExpressionCompiler(expression, Seq(targetArg, joinArg), DefaultFunctionProvider)
    new JoinPredicate(compiler)
  }
}
