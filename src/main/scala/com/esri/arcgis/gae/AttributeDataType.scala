package com.esri.arcgis.gae

/**
 * Type of an attribute as the expression language sees it. javaType is the class of the values a
 * feature holds for it, primitive for numbers and booleans.
 */
sealed abstract class AttributeDataType(val typeName: String, val javaType: Class[_]) extends Serializable

/**
 * Marks the numeric types, so that a match on `_: NumericDataType` accepts any of them.
 */
sealed trait NumericDataType extends AttributeDataType

object AttributeDataType {

  // Boolean and String below shadow the scala names inside this object, hence the full names.

  case object Boolean extends AttributeDataType("boolean", classOf[scala.Boolean])

  case object Int8 extends AttributeDataType("int8", classOf[scala.Byte]) with NumericDataType

  case object Int16 extends AttributeDataType("int16", classOf[scala.Short]) with NumericDataType

  case object Int32 extends AttributeDataType("int32", classOf[scala.Int]) with NumericDataType

  case object Int64 extends AttributeDataType("int64", classOf[scala.Long]) with NumericDataType

  case object Float32 extends AttributeDataType("float32", classOf[scala.Float]) with NumericDataType

  case object Float64 extends AttributeDataType("float64", classOf[scala.Double]) with NumericDataType

  case object String extends AttributeDataType("string", classOf[java.lang.String])

  /**
   * Timestamps and dates; the values are java.util.Date or one of its subclasses.
   */
  case object Date extends AttributeDataType("date", classOf[java.util.Date])

  case object Binary extends AttributeDataType("binary", classOf[Array[scala.Byte]])

  /**
   * Any other kind of value; it can be selected and compared with null but takes part in no
   * typed operation.
   */
  case object Other extends AttributeDataType("other", classOf[AnyRef])

  /**
   * The type of values of class c, primitive or boxed, or None when no type describes them.
   */
  def fromJavaType(c: Class[_]): Option[AttributeDataType] = c match {
    case java.lang.Boolean.TYPE | BoxedBoolean => Some(Boolean)
    case java.lang.Byte.TYPE | BoxedByte => Some(Int8)
    case java.lang.Short.TYPE | BoxedShort => Some(Int16)
    case java.lang.Integer.TYPE | BoxedInteger => Some(Int32)
    case java.lang.Long.TYPE | BoxedLong => Some(Int64)
    case java.lang.Float.TYPE | BoxedFloat => Some(Float32)
    case java.lang.Double.TYPE | BoxedDouble => Some(Float64)
    case StringClass => Some(String)
    case ByteArrayClass => Some(Binary)
    case _ if c != null && classOf[java.util.Date].isAssignableFrom(c) => Some(Date)
    case _ => None
  }

  private val BoxedBoolean = classOf[java.lang.Boolean]
  private val BoxedByte = classOf[java.lang.Byte]
  private val BoxedShort = classOf[java.lang.Short]
  private val BoxedInteger = classOf[java.lang.Integer]
  private val BoxedLong = classOf[java.lang.Long]
  private val BoxedFloat = classOf[java.lang.Float]
  private val BoxedDouble = classOf[java.lang.Double]
  private val StringClass = classOf[java.lang.String]
  private val ByteArrayClass = classOf[Array[scala.Byte]]
}
