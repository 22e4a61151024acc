/*
 * Checks the arity and argument types of a function node's children through chained calls, each
 * returning the same validator. Every failed check throws FunctionArgumentsException carrying the
 * function's lower-case simple class name.
 */
package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae.AttributeDataType

class InputValidator(func: FunctionDefinition[_]) {
  // Simple class name of the function, in lower case
  private val functionName =
    // For a class named com.x.Concat this gives concat.
    func.getClass.getName.substring(func.getClass.getName.lastIndexOf('.') + 1).toLowerCase

  def check(condition: Boolean): Unit = {
    if (!condition) {
      throw new FunctionArgumentsException(functionName)
    }
  }

  def requireArgsLength(exactLength: Option[Int] = None,
                        minLength: Option[Int] = None,
                        maxLength: Option[Int] = None,
                        even: Option[Boolean] = None): InputValidator = {
    if (exactLength.isDefined) check(func.children.length == exactLength.get)
    if (minLength.isDefined) check(func.children.length >= minLength.get)
    if (maxLength.isDefined) check(func.children.length <= maxLength.get)
    // even = Some(true) demands an even child count and Some(false) an odd one, so three children
    // pass only with Some(false).
    if (even.isDefined && even.get) check(func.children.length % 2 == 0)
    if (even.isDefined && !even.get) check(func.children.length % 2 != 0)
    this
  }

  def requireDataType(dataType: AttributeDataType, forArgs: Seq[Int]): InputValidator = {
    forArgs.foreach(requireDataType(dataType, _))
    this
  }

  def requireDataType(dataType: AttributeDataType, forArg: Int): InputValidator = {
    // forArg indexes func.children and must be in range; the child's type must equal dataType
    // exactly.
    check(func.children(forArg).dataType == dataType)
    this
  }

  def requireCommonReturnType(forArgs: Seq[Int]): InputValidator = {
    // The listed children are passed to TypeUtil as nodes, not as types, and TypeUtil decides
    // whether they share a supertype.
    check(TypeUtil.shareCommonSuperType(forArgs.map(idx => func.children(idx))))
    this
  }

  def requireNumericType(forArgs: Seq[Int]): InputValidator = {
    forArgs.foreach(requireNumericType(_))
    this
  }

  def requireNumericType(forArg: Int): InputValidator = {
    check(TypeUtil.isNumeric(func.children(forArg).dataType))
    this
  }
}

object InputValidator {
  def apply(node: FunctionDefinition[_]): InputValidator = new InputValidator(node)
}
