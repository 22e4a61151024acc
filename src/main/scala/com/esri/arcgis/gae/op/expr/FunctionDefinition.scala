/*
 * Defines expression-tree function nodes that each turn their child nodes into a Scala syntax tree
 * with quasiquotes and report a result data type. Each node builds its tree by calling ast on its
 * children with the same context, then splicing the results into a Math call, an if/else or a
 * match expression. Iif, When and Decode also check argument counts and types in validateInputs.
 * copy lets generic tree rewriting rebuild a node of the same concrete class with new children.
 */
package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.AttributeDataType

import scala.reflect.runtime.universe
import scala.reflect.runtime.universe._

/**
 * The self-type and the bound on T make copy return the concrete subclass, so rebuilding an Abs
 * with new children yields an Abs rather than a plain ExprNode.
 */
abstract class FunctionDefinition[T <: FunctionDefinition[T]](args: Seq[ExprNode]) extends ExprNode(args: _*) { self: T =>
  override protected def copy(args: Seq[ExprNode]): T
}

// === Math Functions ===

case class Abs(args: Seq[ExprNode]) extends FunctionDefinition[Abs](args) {
  protected def copy(children: Seq[ExprNode]): Abs = Abs(children)

  /**
   * Every child tree is spliced in order, so the generated Math call receives as many arguments as
   * the node has children.
   */
  def ast(ctx: AstGenContext): universe.Tree = q"Math.abs(..${args.map(_.ast(ctx))})"

  /**
   * The type comes from the first argument only, so a node with no arguments fails on head.
   */
  def dataType: AttributeDataType = args.head.dataType
}

case class Log(args: Seq[ExprNode]) extends FunctionDefinition[Log](args) {
  protected def copy(children: Seq[ExprNode]): Log = Log(children)

  def ast(ctx: AstGenContext): universe.Tree = q"Math.log(..${args.map(_.ast(ctx))})"

  def dataType: AttributeDataType = args.head.dataType
}

case class Sin(args: Seq[ExprNode]) extends FunctionDefinition[Sin](args) {
  protected def copy(children: Seq[ExprNode]): Sin = Sin(children)

  def ast(ctx: AstGenContext): universe.Tree = q"Math.sin(..${args.map(_.ast(ctx))})"

  def dataType: AttributeDataType = args.head.dataType
}

case class Cos(args: Seq[ExprNode]) extends FunctionDefinition[Cos](args) {
  protected def copy(children: Seq[ExprNode]): Cos = Cos(children)

  def ast(ctx: AstGenContext): universe.Tree = q"Math.cos(..${args.map(_.ast(ctx))})"

  def dataType: AttributeDataType = args.head.dataType
}

case class Tan(args: Seq[ExprNode]) extends FunctionDefinition[Tan](args) {
  protected def copy(children: Seq[ExprNode]): Tan = Tan(children)

  def ast(ctx: AstGenContext): universe.Tree = q"Math.tan(..${args.map(_.ast(ctx))})"

  def dataType: AttributeDataType = args.head.dataType
}

case class Sqrt(args: Seq[ExprNode]) extends FunctionDefinition[Sqrt](args) {
  protected def copy(children: Seq[ExprNode]): Sqrt = Sqrt(children)

  def ast(ctx: AstGenContext): universe.Tree = q"Math.sqrt(..${args.map(_.ast(ctx))})"

  def dataType: AttributeDataType = args.head.dataType
}

case class Min(args: Seq[ExprNode]) extends FunctionDefinition[Min](args) {
  protected def copy(children: Seq[ExprNode]): Min = Min(children)

  def ast(ctx: AstGenContext): universe.Tree = q"Math.min(..${args.map(_.ast(ctx))})"

  /**
   * Unlike the single-argument functions, the result type weighs every argument through
   * highestNumericTypedNode.
   */
  def dataType: AttributeDataType = TypeUtil.highestNumericTypedNode(args)
}

case class Max(args: Seq[ExprNode]) extends FunctionDefinition[Max](args) {
  protected def copy(children: Seq[ExprNode]): Max = Max(children)

  def ast(ctx: AstGenContext): universe.Tree = q"Math.max(..${args.map(_.ast(ctx))})"

  def dataType: AttributeDataType = TypeUtil.highestNumericTypedNode(args)
}

case class Constrain(args: Seq[ExprNode]) extends FunctionDefinition[Constrain](args) {
  /**
   * args(0) is the value, args(1) the lower bound and args(2) the upper bound: with 15, 0, 10 the
   * min gives 10 and the max keeps 10, while with -3, 0, 10 the min gives -3 and the max raises it
   * to 0.
   */
  def ast(ctx: AstGenContext): universe.Tree = q"Math.max(${args(1).ast(ctx)}, Math.min(${args(0).ast(ctx)}, ${args(2).ast(ctx)}))"

  protected def copy(children: Seq[ExprNode]): Constrain = Constrain(children)

  def dataType: AttributeDataType = TypeUtil.highestNumericTypedNode(args)
}

// === Logical Functions ===

case class Iif(args: Seq[ExprNode]) extends FunctionDefinition[Iif](args) {
  /**
   * Exactly three arguments are required: a Boolean condition, then two branches that must share a
   * return type.
   */
  override def validateInputs(): Unit = InputValidator(this)
    .requireArgsLength(Some(3))
    .requireDataType(AttributeDataType.Boolean, 0)
    .requireCommonReturnType(Seq(1, 2))

  protected def copy(children: Seq[ExprNode]): Iif = Iif(children)

  def ast(ctx: AstGenContext): universe.Tree = q"if (${args(0).ast(ctx)}) { ${args(1).ast(ctx)} } else { ${args(2).ast(ctx)} }"

  def dataType: AttributeDataType = TypeUtil.highestNumericTypedNode(args)
}

case class When(args: Seq[ExprNode]) extends FunctionDefinition[When](args) {
  /**
   * Maps each condition index to the result index after it; with five arguments Range(0, 4, 2)
   * yields {0 -> 1, 2 -> 3}, and index 4 is the default.
   */
  private def cases = Range(0, args.length - 1, 2).map(x => x -> (x + 1)).toMap

  private def default = args.length - 1

  /**
   * An odd length of at least three guarantees whole condition/result pairs plus a trailing
   * default.
   */
  override def validateInputs(): Unit = InputValidator(this)
    .requireArgsLength(minLength = Some(3), even = Some(false))
    .requireDataType(AttributeDataType.Boolean, cases.keys.toSeq)
    .requireCommonReturnType(cases.values.toSeq :+ default)

  protected def copy(children: Seq[ExprNode]): When = When(children)

  def ast(ctx: AstGenContext): universe.Tree = {
    // each (condition, result) pair becomes a guarded wildcard case
    val branches = args.dropRight(1).sliding(2, 2).toSeq.map {
      // Each two-element chunk after the default is removed becomes one guarded case, and the
      // cases keep argument order, so the first true condition wins.
      case expr :: res :: Nil => cq"_ if ${expr.ast(ctx)} => ${res.ast(ctx)}"
    }.toList
    // The literal 1 is only a scrutinee for the wildcard cases, and the guards alone choose the
    // branch.
    q"""
    1 match {
      case ..$branches
      case _ => ${args.last.ast(ctx)}
    }
    """
  }

  def dataType: AttributeDataType = TypeUtil.highestNumericTypedNode(args)

}

// === Other Functions ===

case class Decode(args: Seq[ExprNode]) extends FunctionDefinition[Decode](args) {
  private def target = 0

  /**
   * Index 0 is the value being decoded, so pairs start at 1; with six arguments this yields {1 ->
   * 2, 3 -> 4}, and index 5 is the default.
   */
  private def cases: Map[Int,Int] = Range(1, args.length - 1, 2).map(x => x -> (x + 1)).toMap

  private def default = args.length - 1

  override def validateInputs(): Unit = InputValidator(this)
    .requireArgsLength(minLength = Some(4), even = Some(true))
    .requireCommonReturnType(cases.values.toSeq :+ default)

  protected def copy(children: Seq[ExprNode]): Decode = Decode(children)

  def ast(ctx: AstGenContext): universe.Tree = {
    // each (search value, result) pair becomes a case comparing the target against the value
    val branches = args.drop(1).dropRight(1).sliding(2, 2).toSeq.map {
      // The decoded value is bound to x and compared with == against each search value in order.
      case expr :: res :: Nil => cq"x if x == ${expr.ast(ctx)} => ${res.ast(ctx)}"
    }.toList
    q"""
    ${args.head.ast(ctx)} match {
      case ..$branches
      case _ => ${args.last.ast(ctx)}
    }
    """
  }

  /**
   * Only the result and default arguments decide the type, and get throws when commonSuperType
   * finds no common type.
   */
  def dataType: AttributeDataType = TypeUtil.commonSuperType(cases.values.toSeq.:+(default).map(args(_))).get
}
