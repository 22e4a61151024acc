/*
 * Maps a function name from an expression to an expression node built from the call's arguments.
 * The trait is Serializable, so a provider can be stored in serializable objects.
 */
package com.esri.arcgis.gae.op.expr

trait FunctionProvider extends Serializable {
  def resolveFunction(functionName: String, args: Seq[ExprNode]): Option[ExprNode]
}

object DefaultFunctionProvider extends FunctionProvider {
  /**
   * Names match exactly and are case-sensitive. Any name not listed gives None. Arguments go to
   * each node as given, with no count check here.
   */
  def resolveFunction(functionName: String, args: Seq[ExprNode]): Option[ExprNode] = {
    functionName match {
      // math fcns
      case "abs" => Some(Abs(args))
      case "log" => Some(Log(args))
      case "sin" => Some(Sin(args))
      case "cos" => Some(Cos(args))
      case "tan" => Some(Tan(args))
      case "sqrt" => Some(Sqrt(args))
      case "min" => Some(Min(args))
      case "max" => Some(Max(args))
      case "constrain" => Some(Constrain(args))
      // decision fcns
      case "iif" => Some(Iif(args))
      case "when" => Some(When(args))
      case "decode" => Some(Decode(args))
      // not found
      case _ => None
    }
  }
}
