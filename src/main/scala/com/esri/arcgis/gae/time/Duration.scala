package com.esri.arcgis.gae.time

/**
 * A length of time. Its length in milliseconds does not depend on where it is applied, so
 * getOffsetMillis gives the same value from any instant.
 */
final class Duration private(private val millis: Long) extends Serializable {

  def *(factor: Int): Duration = new Duration(Math.multiplyExact(millis, factor.toLong))

  /**
   * The length in milliseconds when this duration is applied from the given instant.
   */
  def getOffsetMillis(fromMillis: Long): Long = millis

  /**
   * True when t2 starts no later than this duration after t1 ends, as for consecutive track
   * points; false when either time is null or empty.
   */
  def test(t1: Time, t2: Time): Boolean = {
    if (Time.isNullOrEmpty(t1) || Time.isNullOrEmpty(t2)) false
    else {
      val end1 = t1.end.milliseconds
      t2.start.milliseconds - end1 <= getOffsetMillis(end1)
    }
  }

  override def equals(other: Any): Boolean = other match {
    case that: Duration => millis == that.millis
    case _ => false
  }

  override def hashCode(): Int = java.lang.Long.hashCode(millis)

  override def toString: String = s"Duration(${millis}ms)"
}

object Duration {

  def milliseconds(count: Long): Duration = new Duration(count)

  def hours(count: Long): Duration = new Duration(Math.multiplyExact(count, 3600000L))
}
