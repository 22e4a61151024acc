package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.geometry.Distance
import com.esri.arcgis.gae.op.expr.AstGenContext
import com.esri.arcgis.gae.op.expr.DefaultFunctionProvider
import com.esri.arcgis.gae.op.expr.ExprNode
import com.esri.arcgis.gae.op.expr.FeatureArgument
import com.esri.arcgis.gae.op.expr.FunctionDefinition
import com.esri.arcgis.gae.op.expr.FunctionProvider
import com.esri.arcgis.gae.op.expr.FunctionalExpressionCompiler
import com.esri.arcgis.gae.op.expr.FunctionalExpressionParser
import com.esri.arcgis.gae.op.expr.NonNumericTypeException
import com.esri.arcgis.gae.AttributeDataType
import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.FeatureSchema
import com.esri.arcgis.gae.NumericDataType
import scala.reflect.runtime.universe
import scala.reflect.runtime.universe._
import scala.util.control.NonFatal

class BufferDistanceExpression private (compiler: FunctionalExpressionCompiler) extends Serializable {

  /**
   * Being transient and lazy, the compiled lambda is not serialized; after deserialization it is
   * rebuilt from the compiler on first use.
   */
  @transient private lazy val evalExpression = compiler.compileAsLambda[Feature => Any]()

  // Compile eagerly so that invalid expressions fail at construction
  evalExpression

  def evaluate(feature: Feature): Double = {
    try {
      val result = evalExpression(feature)
      if (result == null) Double.NaN else result.asInstanceOf[Double]
    } catch {
      case NonFatal(ex) =>
        // Do not crash and burn for non-fatal errors
        Double.NaN
    }
  }

}

object BufferDistanceExpression extends Serializable {

  def apply(schema: FeatureSchema, expression: String): BufferDistanceExpression = {
    val parsedExpression = ToDouble(FunctionalExpressionParser.parseExpression(expression))
    val args = Seq(new FeatureArgument("feature", schema))
    val compiler = FunctionalExpressionCompiler(parsedExpression, args, functions, Some(args.head))
    new BufferDistanceExpression(compiler)
  }

  case class ToDouble(expr: ExprNode) extends ExprNode(expr) {

    override def ast(ctx: AstGenContext): universe.Tree =
      q"${expr.ast(ctx)}.toDouble"

    override def validateInputs(): Unit = expr.dataType match {
      case _: NumericDataType =>
      case other =>
        throw new NonNumericTypeException(other)
    }

    override protected def copy(children: Seq[ExprNode]): ExprNode = {
      ToDouble(children.head)
    }

    override def dataType: AttributeDataType = AttributeDataType.Float64
  }

  object functions extends FunctionProvider {

    def toMeters(in: String): Double =
      Distance(in).convertToMeters()

    /**
     * A unit inside the string wins and defaultUnit is ignored; only a unitless value is rebuilt
     * with defaultUnit before conversion.
     */
    def toMeters(in: String, defaultUnit: String): Double = {
      val dist = Distance(in)
      if (dist.unit.isDefined)
        dist.convertToMeters()
      else
        Distance(dist.distance, defaultUnit).convertToMeters()
    }

    /**
     * With no unit given, a number is taken to be meters already and returned unchanged; the
     * generic overload below does the same for Scala numeric values.
     */
    def toMeters(javaNumber: java.lang.Number): Double =
      javaNumber.doubleValue()

    def toMeters(javaNumber: java.lang.Number, defaultUnit: String): Double =
      Distance(javaNumber.doubleValue(), defaultUnit).convertToMeters()

    def toMeters[T <: AnyVal](in: T)(implicit num: Numeric[T]): Double =
      num.toDouble(in)

    def toMeters[T <: AnyVal](in: T, defaultUnit: String)(implicit num: Numeric[T]): Double =
      Distance(num.toDouble(in), defaultUnit).convertToMeters()

    override def resolveFunction(functionName: String, args: Seq[ExprNode]): Option[ExprNode] =
      // Default functions are tried first, so a default with the same name would hide these;
      // unknown names give None.
      DefaultFunctionProvider.resolveFunction(functionName, args) orElse {
        functionName match {
          case "as_distance" =>
            Some(AsDistance(args))
          case "as_feet" =>
            Some(AsDistanceUnit(args, "feet"))
          case "as_yards" =>
            Some(AsDistanceUnit(args, "yards"))
          case "as_miles" =>
            Some(AsDistanceUnit(args, "miles"))
          case "as_meters" =>
            Some(AsDistanceUnit(args, "meters"))
          case "as_kilometers" =>
            Some(AsDistanceUnit(args, "kilometers"))
          case "as_nautical_miles" =>
            Some(AsDistanceUnit(args, "nautical miles"))
          case _ =>
            None
        }
      }

    case class AsDistance(args: Seq[ExprNode]) extends FunctionDefinition[AsDistance](args) {

      override def ast(ctx: AstGenContext): universe.Tree =
        // Arguments are passed through unchanged, so as_distance(x) calls a one-argument toMeters
        // and as_distance(x, u) calls a two-argument one, with the overload chosen when the lambda
        // is compiled.
        q"com.esri.arcgis.gae.op.BufferDistanceExpression.functions.toMeters(..${args.map(_.ast(ctx))})"

      override def dataType: AttributeDataType = AttributeDataType.Float64

      override protected def copy(args: Seq[ExprNode]): AsDistance =
        AsDistance(args)
    }

    case class AsDistanceUnit(args: Seq[ExprNode], unit: String) extends FunctionDefinition[AsDistanceUnit](args) {

      override def ast(ctx: AstGenContext): universe.Tree =
        // The unit is appended as a string literal, so as_feet(x) becomes toMeters(x, "feet") and
        // always uses a two-argument overload.
        q"com.esri.arcgis.gae.op.BufferDistanceExpression.functions.toMeters(..${args.map(_.ast(ctx)).toList ++ List(q"$unit")})"

      override def dataType: AttributeDataType = AttributeDataType.Float64

      override protected def copy(args: Seq[ExprNode]): AsDistanceUnit =
        AsDistanceUnit(args, unit)
    }

  }

}
