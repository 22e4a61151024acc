package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.AttributeDataType

import scala.reflect.runtime.universe._
import scala.util.control.NonFatal

/**
  * Expression tree node.
  *
  * @param children List of child primary expressions.
  */
abstract class ExprNode(val children: ExprNode*) extends Serializable {

  /**
    * States if this node can produce a null value, i.e. if any of its children can.
    */
  def canBeNull: Boolean = children.exists(_.canBeNull)

  /**
    * Abstract method that builds a Tree representation for this node.
    *
    * @param ctx Tree generation context.
    * @return Tree that represents this node.
    */
  def ast(ctx: AstGenContext): Tree

  /**
    * Returns node result return type.
    */
  def dataType: AttributeDataType

  /**
    * Override this method to perform node input checks.
    */
  protected def validateInputs(): Unit = {}

  /**
    * Create a copy of this node with new children. This method is used during tree transformations.
    *
    * @param children New children
    */
  protected def copy(children: Seq[ExprNode]): ExprNode

  /**
    * Run the checks for this node and all its children.
    */
  final def validate(): Unit = {
    // The node's own check runs before its children are validated, and it reads the children's
    // dataType. An unresolved child then throws UnsupportedOperationException, which gets wrapped
    // here. So resolve function references before validating.
    try {
      validateInputs()
    } catch {
      // Any non-fatal failure in the check is wrapped together with the failing node.
      case NonFatal(e) =>
        throw new ExpressionValidationException(this, e)
    }
    children.foreach(c => c.validate())
  }

  /**
    * Returns a copy of this node where the given tree transformation function has been recursively applied first to
    * all of its children and then itself. When the function does not apply to a given node it is left unchanged.
    *
    * @param function The tree transformation function
    */
  final def transform(function: PartialFunction[ExprNode, ExprNode]): ExprNode = {
    // Bottom-up: by the time the function sees a node, its children are already rewritten. Every
    // node is rebuilt through copy, even when nothing matches, while leaves return themselves.
    val afterRuleOnChildren = copy(children = children.map(_.transform(function)))
    function.applyOrElse(afterRuleOnChildren, identity[ExprNode])
  }

  /**
    * Runs the given partial function against this node and all its children.
    */
  final def walk(function: PartialFunction[ExprNode, Unit]): Unit = {
    // Post-order, so children are visited before their parent.
    children.foreach(_.walk(function))
    function.applyOrElse(this, (_: ExprNode) => ())
  }

  /**
    * Returns true if the partial function matches any node in the tree.
    */
  final def exists(function: PartialFunction[ExprNode, Boolean]): Boolean = {
    // Children are checked first, and the search stops at the first match.
    children.exists(_.exists(function)) || function.applyOrElse(this, (_: ExprNode) => false)
  }

  /**
    * Resolves expression [[ExprNode]] tree all function references.
    *
    * @param functionProvider Finds functions.
    * @return Returns resolved expression tree.
    */
  final def resolveFunctionReferences(functionProvider: FunctionProvider): ExprNode = {
    def resolveFunction(func: String, args: Seq[ExprNode]): ExprNode = {
      try {
        functionProvider.resolveFunction(func, args) match {
          case Some(f) => f
          case None => throw new FunctionNotFoundException(func)
        }
      } catch {
        // Rethrown unchanged so a missing function is not reported as an argument error.
        case e: FunctionNotFoundException => throw e
        // Any other non-fatal failure from the provider is reported as an argument problem for
        // func, and the original cause is not kept.
        case NonFatal(e) => throw new FunctionArgumentsException(func)
      }
    }

    // Because transform works bottom-up, a call's arguments, including nested calls, are resolved
    // before the call itself is looked up.
    transform {
      case UnresolvedFunctionReference(func, args) => resolveFunction(func, args)
    }
  }

}

/**
  * Some node that has to be resolved before it can build a tree or report its data type.
  */
sealed trait UnresolvedExprNode {

  /**
   * Calling ast or dataType on a node that is still unresolved always throws.
   */
  def ast(ctx: AstGenContext): Tree = throw new UnsupportedOperationException
  def dataType = throw new UnsupportedOperationException
}

// Operators //

sealed abstract class BinaryLogicalOperator(left: ExprNode, right: ExprNode) extends ExprNode(left, right) {

  override def validateInputs(): Unit = {
    // Both operands must be Boolean, and the error names this operator rather than the operand.
    if (left.dataType != AttributeDataType.Boolean || right.dataType != AttributeDataType.Boolean)
      throw new OperatorTypeException(this)
  }

  def dataType = AttributeDataType.Boolean
}

case class Or(left: ExprNode, right: ExprNode) extends BinaryLogicalOperator(left, right) {

  /**
   * The list must hold at least two children, left then right, or indexing throws.
   */
  def copy(children: Seq[ExprNode]) = Or(children(0), children(1))

  /**
   * The generated || and && short-circuit, so the right side may not be evaluated.
   */
  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} || ${right.ast(ctx)}"

}

case class And(left: ExprNode, right: ExprNode) extends BinaryLogicalOperator(left, right) {

  def copy(children: Seq[ExprNode]) = And(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} && ${right.ast(ctx)}"

}

sealed abstract class BinaryRelationalOperator(left: ExprNode, right: ExprNode) extends ExprNode(left, right) {

  /**
   * No operand type check is made here, so any two types reach the generated comparison.
   */
  def dataType = AttributeDataType.Boolean
}

case class Equal(left: ExprNode, right: ExprNode) extends BinaryRelationalOperator(left, right) {

  def copy(children: Seq[ExprNode]) = Equal(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} == ${right.ast(ctx)}"
}

case class NotEqual(left: ExprNode, right: ExprNode) extends BinaryRelationalOperator(left, right) {

  def copy(children: Seq[ExprNode]) = NotEqual(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} != ${right.ast(ctx)}"
}

case class LessThan(left: ExprNode, right: ExprNode) extends BinaryRelationalOperator(left, right) {

  def copy(children: Seq[ExprNode]) = LessThan(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} < ${right.ast(ctx)}"
}

case class LessThanOrEqual(left: ExprNode, right: ExprNode) extends BinaryRelationalOperator(left, right) {

  def copy(children: Seq[ExprNode]) = LessThanOrEqual(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} <= ${right.ast(ctx)}"

}

case class GreaterThan(left: ExprNode, right: ExprNode) extends BinaryRelationalOperator(left, right) {

  def copy(children: Seq[ExprNode]) = GreaterThan(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} > ${right.ast(ctx)}"

}

case class GreaterThanOrEqual(left: ExprNode, right: ExprNode) extends BinaryRelationalOperator(left, right) {

  def copy(children: Seq[ExprNode]) = GreaterThanOrEqual(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} >= ${right.ast(ctx)}"

}

sealed abstract class BinaryArithmeticOperator(left: ExprNode, right: ExprNode) extends ExprNode(left, right) {

  override def validateInputs(): Unit = {
    if (!TypeUtil.isNumeric(left.dataType) || !TypeUtil.isNumeric(right.dataType))
      throw new OperatorTypeException(this)
  }

  /**
   * The result type is the highest numeric type of the two operands.
   */
  def dataType = TypeUtil.highestNumericType(Seq(left.dataType, right.dataType))
}

case class Add(left: ExprNode, right: ExprNode) extends BinaryArithmeticOperator(left, right) {

  def copy(children: Seq[ExprNode]) = Add(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} + ${right.ast(ctx)}"
}

case class Subtract(left: ExprNode, right: ExprNode) extends BinaryArithmeticOperator(left, right) {

  def copy(children: Seq[ExprNode]) = Subtract(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} - ${right.ast(ctx)}"
}

case class Multiply(left: ExprNode, right: ExprNode) extends BinaryArithmeticOperator(left, right) {

  def copy(children: Seq[ExprNode]) = Multiply(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} * ${right.ast(ctx)}"
}

case class Divide(left: ExprNode, right: ExprNode) extends BinaryArithmeticOperator(left, right) {

  def copy(children: Seq[ExprNode]) = Divide(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${left.ast(ctx)} / ${right.ast(ctx)}"
}

case class Modulus(x: ExprNode, mod: ExprNode) extends ExprNode(x, mod) {

  def copy(children: Seq[ExprNode]) = Modulus(children(0), children(1))

  def ast(ctx: AstGenContext) = q"${x.ast(ctx)} % ${mod.ast(ctx)}"

  /**
   * No input check is made. The result type is the highest numeric type of the two operands.
   */
  def dataType = TypeUtil.highestNumericType(Seq(x.dataType, mod.dataType))
}

case class Exponent(x: ExprNode, exp: ExprNode) extends ExprNode(x, exp) {

  def copy(children: Seq[ExprNode]) = Exponent(children(0), children(1))

  def ast(ctx: AstGenContext) = q"Math.pow(${x.ast(ctx)}, ${exp.ast(ctx)})"

  /**
   * Math.pow always yields a double.
   */
  def dataType = AttributeDataType.Float64
}

case class UnaryMinus(x: ExprNode) extends ExprNode(x) {

  def copy(children: Seq[ExprNode]) = UnaryMinus(children.head)

  def ast(ctx: AstGenContext) = q"${x.ast(ctx)}.unary_-"

  def dataType = x.dataType
}

case class UnaryPlus(x: ExprNode) extends ExprNode(x) {

  def copy(children: Seq[ExprNode]) = UnaryPlus(children.head)

  def ast(ctx: AstGenContext) = q"${x.ast(ctx)}.unary_+"

  def dataType = x.dataType
}

case class UnaryNot(t: ExprNode) extends ExprNode(t) {

  def copy(children: Seq[ExprNode]) = UnaryNot(children.head)

  def ast(ctx: AstGenContext) = q"${t.ast(ctx)}.unary_!"

  def dataType = AttributeDataType.Boolean
}

// Expr values //

case class LiteralValue(value: Any) extends ExprNode() {

  /**
   * A literal has no children, so the node itself is kept.
   */
  protected def copy(children: Seq[ExprNode]) = this

  // Only primitive and string literals can be lifted into a tree
  def ast(ctx: AstGenContext) = value match {
    // Any other value type has no case, including null, and throws MatchError.
    case b: Boolean => q"$b"
    case b: Byte => q"$b"
    case s: Short => q"$s"
    case i: Int => q"$i"
    case l: Long => q"$l"
    case f: Float => q"$f"
    case d: Double => q"$d"
    case s: String => q"$s"
  }

  /**
   * A null value throws on getClass, and a class that fromJavaType does not map throws on get.
   */
  def dataType = AttributeDataType.fromJavaType(value.getClass).get
}

// Functions //

case class UnresolvedFunctionReference(func: String, args: Seq[ExprNode]) extends ExprNode(args:_*) with UnresolvedExprNode {

  /**
   * The function name is kept, and only the argument nodes are replaced.
   */
  def copy(children: Seq[ExprNode]) = UnresolvedFunctionReference(func, children)

}

// Select //

/** Selects value from argument. */
case class SelectValue(from: ResolvedExpressionArgument, value: String) extends ExprNode() {

  def copy(children: Seq[ExprNode]) = this

  /**
   * Code generation for a select is left entirely to the context.
   */
  def ast(ctx: AstGenContext) = ctx.select(this)

  def dataType = from.selectDataType

  /**
   * A leaf has no children, so the inherited check would always be false. Nullability comes from
   * the selected argument instead.
   */
  override def canBeNull = from.canBeNull
}

/** Selects value from arguments. */
case class UnresolvedSelectValue(from: Option[String], value: String) extends ExprNode() with UnresolvedExprNode {

  /**
   * A leaf with no children, so transforms leave it as is.
   */
  def copy(children: Seq[ExprNode]) = this
}
