/*
 * Combines two untyped values into their max, min or difference while keeping the inputs' runtime
 * type. Each method matches the pair only against same-type cases. Nulls are skipped by max and
 * min but make subtraction return null. Mismatched types, such as Int with Long, raise an error.
 */
package com.esri.arcgis.gae.stat

private[gae] object SummaryUtil {

  def maxMaintainType(value1: Any, value2: Any): Any = {
    (value1, value2) match {
      // A null side is ignored, so the max of null and 5 is 5; only two nulls give null.
      case (null, null) => null
      case (null, b: Any) => b
      case (a: Any, null) => a
      // Char, Byte and Short widen to Int only for the comparison; the original boxed value is
      // returned, so its type is kept.
      case (a: Char, b: Char) => if (a < b) b else a
      case (a: Byte, b: Byte) => if (a < b) b else a
      case (a: Short, b: Short) => if (a < b) b else a
      case (a: Int, b: Int) => if (a < b) b else a
      case (a: Long, b: Long) => math.max(a, b)
      case (a: Float, b: Float) => math.max(a, b)
      case (a: Double, b: Double) => math.max(a, b)
      // Strings compare by code unit, so the max of "Zebra" and "apple" is "apple", because 'a'
      // sorts after 'Z'.
      case (a: String, b: String) => if (a > b) a else b
      case (a: java.math.BigDecimal, b: java.math.BigDecimal) => a.max(b)
      // Reached for mixed types such as Int 1 with Long 1L, because no widening across types is
      // tried.
      case _ => sys.error(s"Cannot find max of values '$value1: ${value1.getClass.getSimpleName}' " +
        s"and '$value2: ${value2.getClass.getSimpleName}'")
    }
  }

  def minMaintainType(value1: Any, value2: Any): Any = {
    (value1, value2) match {
      case (null, null) => null
      case (null, b: Any) => b
      case (a: Any, null) => a
      case (a: Char, b: Char) => if (a < b) a else b
      case (a: Byte, b: Byte) => if (a < b) a else b
      case (a: Short, b: Short) => if (a < b) a else b
      case (a: Int, b: Int) => math.min(a, b)
      case (a: Long, b: Long) => math.min(a, b)
      case (a: Float, b: Float) => math.min(a, b)
      case (a: Double, b: Double) => math.min(a, b)
      case (a: String, b: String) => if (a < b) a else b
      case (a: java.math.BigDecimal, b: java.math.BigDecimal) => a.min(b)
      case _ => sys.error(s"Cannot find min of values '$value1: ${value1.getClass.getSimpleName}' " +
        s"and '$value2: ${value2.getClass.getSimpleName}'")
    }
  }

  def subtractMaintainType(value1: Any, value2: Any): Any = {
    (value1, value2) match {
      case (null, _) => null
      case (_, null) => null
      case (a: Char, b: Char) => (a - b).toChar
      // The subtraction is done in Int and narrowed back, so it wraps on overflow: Byte 100 minus
      // Byte -100 is 200, which toByte turns into -56.
      case (a: Byte, b: Byte) => (a - b).toByte
      case (a: Short, b: Short) => (a - b).toShort
      case (a: Int, b: Int) => a - b
      case (a: Long, b: Long) => a - b
      case (a: Float, b: Float) => a - b
      case (a: Double, b: Double) => a - b
      case (a: java.math.BigDecimal, b: java.math.BigDecimal) => a.subtract(b)
      case _ => sys.error(s"Cannot subtract values '$value1: ${value1.getClass.getSimpleName}' " +
        s"and '$value2: ${value2.getClass.getSimpleName}'")
    }
  }

}
