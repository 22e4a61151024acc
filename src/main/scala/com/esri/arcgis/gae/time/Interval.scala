package com.esri.arcgis.gae.time

/**
 * A closed interval of time [start, end]. An interval whose end precedes its start is empty; an
 * empty interval has null start and end. Intervals are equal by their bounds, whatever their class,
 * and all empty intervals are equal.
 */
trait Interval extends Time {

  private[time] def startMillis: Long

  private[time] def endMillis: Long

  override def isEmpty(): Boolean = startMillis > endMillis

  override def start: Instant = if (isEmpty()) null else Instant(startMillis)

  override def end: Instant = if (isEmpty()) null else Instant(endMillis)

  override def timeType: TimeType = TimeType.Interval

  /**
   * end - start in milliseconds; 0 for an empty interval.
   */
  def durationMilliseconds: Long = if (isEmpty()) 0L else endMillis - startMillis

  /**
   * The instants both intervals hold, as a new interval; empty when they share none.
   */
  def getIntersected(other: Interval): Interval =
    if (isEmpty() || other == null || other.isEmpty()) Interval()
    else Interval.ofMillis(math.max(startMillis, other.startMillis), math.min(endMillis, other.endMillis))

  override def equals(other: Any): Boolean = other match {
    case that: Interval =>
      if (isEmpty()) that.isEmpty()
      else startMillis == that.startMillis && endMillis == that.endMillis
    case _ => false
  }

  override def hashCode(): Int =
    if (isEmpty()) 0 else 31 * java.lang.Long.hashCode(startMillis) + java.lang.Long.hashCode(endMillis)

  override def toString: String =
    if (isEmpty()) "Interval(empty)" else s"Interval($start,$end)"
}

object Interval {

  /**
   * The empty interval.
   */
  def apply(): Interval = new GenericInterval(Long.MaxValue, Long.MinValue)

  /**
   * The interval [start, end]; empty when end is before start.
   */
  def apply(start: Instant, end: Instant): Interval = {
    require(start != null && end != null, "an interval needs a start and an end")
    ofMillis(start.milliseconds, end.milliseconds)
  }

  private[time] def ofMillis(startMillis: Long, endMillis: Long): Interval =
    if (startMillis > endMillis) apply() else new GenericInterval(startMillis, endMillis)
}

/**
 * An interval that is changed in place: it grows by merging times into it, and is reset by
 * setEmpty.
 */
trait MutableInterval extends Interval {

  /**
   * Grows this interval to cover the time as well; a null or empty time changes nothing.
   */
  def merge(time: Time): Unit

  def setEmpty(): Unit

  private[time] def setMillis(startMillis: Long, endMillis: Long): Unit
}

object MutableInterval {

  /**
   * A new empty interval.
   */
  def apply(): MutableInterval = new MutableGenericInterval(Long.MaxValue, Long.MinValue)
}

final class GenericInterval private[time](private[time] val startMillis: Long,
                                          private[time] val endMillis: Long) extends Interval

final class MutableGenericInterval private[time](private[time] var startMillis: Long,
                                                 private[time] var endMillis: Long) extends MutableInterval {

  override def merge(time: Time): Unit = {
    if (!Time.isNullOrEmpty(time)) include(Time.startMillis(time), Time.endMillis(time))
  }

  private def include(otherStart: Long, otherEnd: Long): Unit = {
    if (isEmpty()) {
      startMillis = otherStart
      endMillis = otherEnd
    } else {
      startMillis = math.min(startMillis, otherStart)
      endMillis = math.max(endMillis, otherEnd)
    }
  }

  override def setEmpty(): Unit = {
    startMillis = Long.MaxValue
    endMillis = Long.MinValue
  }

  override private[time] def setMillis(startMillis: Long, endMillis: Long): Unit = {
    if (startMillis > endMillis) setEmpty()
    else {
      this.startMillis = startMillis
      this.endMillis = endMillis
    }
  }
}
