package com.esri.arcgis.gae.util

object NumberUtil {

  /**
   * The value of a boxed number as a Double; NaN for null. Any other value is an error.
   */
  def toDouble(value: Any): Double = value match {
    case null => Double.NaN
    case n: java.lang.Number => n.doubleValue()
    case other => throw new IllegalArgumentException(s"Not a number: $other (${other.getClass.getName})")
  }
}
