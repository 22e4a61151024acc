/*
 * Turns a parsed expression tree into a compiled Scala function. The companion's apply rewrites
 * the tree: each unresolved select is bound to a named or default argument, and each unresolved
 * function call is replaced by one from the function provider. It then builds the compiler, whose
 * constructor validates the result. compileAsLambda validates again, generates the body AST, wraps
 * it in a lambda whose parameters follow the order of args, and hands it to ScalaCompiler.
 */
package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.util.ScalaCompiler
import com.esri.arcgis.gae.{Attribute, AttributeDataType}

import scala.util.control.NonFatal

object FunctionalExpressionCompiler extends Serializable {
  class AttributeExpressionContext extends AstGenContext {
    import scala.reflect.runtime.universe._
    def attributeReference(index: Int, attribute: Attribute, source: String) = null
    override def select(select: SelectValue): Tree = select.from.selectAST
  }

  def apply(expression: ExprNode,
            args: Seq[ExpressionArgument],
            functionProvider: FunctionProvider,
            defaultArg: Option[ExpressionArgument] = None): FunctionalExpressionCompiler = {
    // Resolve UnresolvedFunctionReference through the function provider
    // Resolve argument for SelectValue
    val transformed = expression.transform({
      case s: UnresolvedSelectValue =>
        val from = s.from
        val value = s.value
        val argument = from match {
          case Some(x) =>
            // Argument names match case-insensitively; a qualifier that names no argument makes
            // get throw NoSuchElementException.
            args.find(_.argumentName.equalsIgnoreCase(x)).get
          case None =>

            // An unqualified select falls back to the default argument and fails with
            // UnqualifiedSelectValue when none was given.
            defaultArg.getOrElse(
              throw new UnqualifiedSelectValue(value))
        }
        val resolvedArg = argument.resolve(value)
        SelectValue(resolvedArg, value)
      case u: UnresolvedFunctionReference =>
        // Check if the function can be resolved
        val name = u.func
        val functionArgs = u.args
        try
          functionProvider.resolveFunction(name, functionArgs) match {
            case Some(function) => function
            case _ => throw new FunctionNotFoundException(name)
          }
        catch {
          // The not-found error thrown inside the try is rethrown unchanged, so the NonFatal case
          // below only rewraps other provider failures as argument errors.
          case e: FunctionNotFoundException =>
            throw e
          case NonFatal(_) =>
            throw new FunctionArgumentsException(name)
        }
    })
    new FunctionalExpressionCompiler(transformed, args, functionProvider)
  }
}

class FunctionalExpressionCompiler(expression: ExprNode, args: Seq[ExpressionArgument], functions: FunctionProvider) extends Serializable {

  import scala.reflect.runtime.universe._

  private def lambdaSignatureAST: Tree = {
    val mirror = runtimeMirror(getClass.getClassLoader)
    val parameters = args map { arg =>
      // Each parameter becomes name: Class, so an argument named a with class java.lang.Double
      // gives a: Double; the order of args fixes the lambda's parameter order, and T must match
      // it.
      Typed(Ident(TermName(arg.argumentName)), Ident(mirror.classSymbol(arg.argumentClass)))
    }
    q"{..$parameters}"
  }

  /**
    * Validates expressions argument structure only.
    */
  def validate(): Unit = expression.validate()

  /**
    * Compiles the expression to a lambda.
    */
  def compileAsLambda[T](): T = {
    expression.validate()
    val ctx = new FunctionalExpressionCompiler.AttributeExpressionContext()
    val exprAST = try
      expression.ast(ctx)
    catch {
      case t: Throwable =>
        throw new UnhandledAstGenException(t)
    }

    // A NullPointerException anywhere in the body makes the lambda return null instead of failing.
    val fn = q"""{ ..$lambdaSignatureAST =>
                      try { ..$exprAST }
                      catch { case _: NullPointerException => null}
            }"""

    ScalaCompiler.compileTo[T](fn)
  }

  def resultType: AttributeDataType = expression.dataType

  // The expression structure is checked on construction
  validate()
}
