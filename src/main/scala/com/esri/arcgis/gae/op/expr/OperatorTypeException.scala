package com.esri.arcgis.gae.op.expr

/**
  * User attempted an expression with an operator and types that fail to match any allowed signature of the operator.
  * @param node AST node
  */
case class OperatorTypeException(node: ExprNode) extends
  ExpressionException(s"Operator '${node.getClass.getSimpleName}' for types [${node.children.map(_.dataType.typeName).mkString(",")}]")
