package com.esri.arcgis.gae.op.expr

import com.esri.arcgis.gae._

import scala.reflect.runtime.{universe => u}
import u._
import scala.util.{Success, Try}

trait ExpressionArgument extends Serializable {
  def argumentName: String

  def argumentClass: Class[_]

  def resolve(value: String): ResolvedExpressionArgument
}

trait ResolvedExpressionArgument extends Serializable {
  def isNullAST: u.Tree

  def selectAST: u.Tree

  def selectDataType: AttributeDataType

  def canBeNull: Boolean
}

case class FeatureArgument(argumentName: String, featureSchema: FeatureSchema) extends ExpressionArgument {
  def argumentClass = classOf[Feature]

  def resolve(fieldName: String): ResolvedExpressionArgument = {
    // A lookup that throws and one that returns a negative index are both reported as this one
    // missing field.
    val index = Try(featureSchema.attributeIndex(fieldName)) match {
      case Success(index) if index >= 0 => index
      case _ => throw new MissingFieldsException(Seq(fieldName))
    }
    val attribute = featureSchema.attributes(index)
    ResolvedFeatureSelect(this, index, attribute)
  }
}

case class ResolvedFeatureSelect(argument: FeatureArgument, fieldIndex: Int, attribute: Attribute) extends ResolvedExpressionArgument {

  private def rewriteNullableNumericType(givenType: Class[_]): Class[_] = {
    // Instead of referencing the java primitive type, box it to avoid null being cast to a default value
    givenType match {
      case java.lang.Byte.TYPE => classOf[java.lang.Byte]
      case java.lang.Short.TYPE => classOf[java.lang.Short]
      case java.lang.Integer.TYPE => classOf[java.lang.Integer]
      case java.lang.Long.TYPE => classOf[java.lang.Long]
      case java.lang.Float.TYPE => classOf[java.lang.Float]
      case java.lang.Double.TYPE => classOf[java.lang.Double]
      case _ => givenType
    }
  }

  def isNullAST = {
    // The generated code expects a value named argumentName to be in scope where this tree is
    // spliced.
    q"${TermName(argument.argumentName)}.isNullAt($fieldIndex)"
  }

  def selectAST = {
    // Create fully qualified terms for every value in the match
    val runtimeMirror = u.runtimeMirror(getClass.getClassLoader)
    // For a nullable attribute, a null value yields a typed null of the boxed class; a null number
    // throws NullPointerException instead, which makes the expression null, since Scala would
    // unbox it to 0. For a non-nullable one, the generated code throws only when it meets a null
    // at run time.
    val (classSymbol, nullResult) = if (attribute.nullable) {
      val nullableType = rewriteNullableNumericType(attribute.dataType.javaType)
      val nullableSymbol = runtimeMirror.classSymbol(nullableType)
      (nullableSymbol, if (nullableType ne attribute.dataType.javaType) q"throw new NullPointerException" else q"null.asInstanceOf[$nullableSymbol]")
    } else {
      (runtimeMirror.classSymbol(attribute.dataType.javaType), q"""throw new com.esri.arcgis.gae.op.expr.NonNullableAttributeIsNull(${attribute.name})""")
    }

    // TODO: DateTimeType (automatically converted) and BinaryType?
    q"""
        ${TermName(argument.argumentName)}($fieldIndex) match {
            case null => $nullResult
            case x: $classSymbol => x
            case x => throw new com.esri.arcgis.gae.op.expr.AttributeTypeInvalid(${attribute.name}, x.getClass)
        }
      """
  }

  def selectDataType = attribute.dataType

  def canBeNull = attribute.nullable
}
