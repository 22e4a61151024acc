package com.esri.arcgis.gae.time

/**
 * A time: an Instant or an Interval. Bounds are closed, and an Instant is treated as an interval
 * that starts and ends at itself.
 */
trait Time extends Serializable {

  /**
   * The first instant, or null when this time is empty.
   */
  def start: Instant

  /**
   * The last instant, or null when this time is empty.
   */
  def end: Instant

  def isEmpty(): Boolean

  def timeType: TimeType
}

/**
 * Relations between two times, after Allen's interval relations, with an instant as a
 * zero-length interval. Every relation is false when either time is null or empty.
 */
object Time {

  def isNullOrEmpty(time: Time): Boolean = time == null || time.isEmpty()

  private[time] def startMillis(time: Time): Long = time match {
    case i: Instant => i.milliseconds
    case i: Interval => i.startMillis
    case _ => time.start.milliseconds
  }

  private[time] def endMillis(time: Time): Long = time match {
    case i: Instant => i.milliseconds
    case i: Interval => i.endMillis
    case _ => time.end.milliseconds
  }

  /**
   * Applies the test to (start1, end1, start2, end2) when both times are defined.
   */
  @inline private def relate(t1: Time, t2: Time)(test: (Long, Long, Long, Long) => Boolean): Boolean =
    !isNullOrEmpty(t1) && !isNullOrEmpty(t2) && test(startMillis(t1), endMillis(t1), startMillis(t2), endMillis(t2))

  /** Same start and same end. */
  def equals(t1: Time, t2: Time): Boolean = relate(t1, t2)((s1, e1, s2, e2) => s1 == s2 && e1 == e2)

  /** The two share at least one instant; touching ends count. */
  def intersects(t1: Time, t2: Time): Boolean = relate(t1, t2)((s1, e1, s2, e2) => s1 <= e2 && s2 <= e1)

  /** t1 lies strictly inside t2. */
  def during(t1: Time, t2: Time): Boolean = relate(t1, t2)((s1, e1, s2, e2) => s2 < s1 && e1 < e2)

  /** t2 lies strictly inside t1. */
  def contains(t1: Time, t2: Time): Boolean = during(t2, t1)

  /** Same end, t1 starting later. */
  def finishes(t1: Time, t2: Time): Boolean = relate(t1, t2)((s1, e1, s2, e2) => e1 == e2 && s2 < s1)

  def finishedBy(t1: Time, t2: Time): Boolean = finishes(t2, t1)

  /** t1 ends where t2 starts. */
  def meets(t1: Time, t2: Time): Boolean = relate(t1, t2)((s1, e1, s2, e2) => e1 == s2)

  def metBy(t1: Time, t2: Time): Boolean = meets(t2, t1)

  /** t1 starts first and ends inside t2. */
  def overlaps(t1: Time, t2: Time): Boolean = relate(t1, t2)((s1, e1, s2, e2) => s1 < s2 && s2 < e1 && e1 < e2)

  def overlappedBy(t1: Time, t2: Time): Boolean = overlaps(t2, t1)

  /** Same start, t1 ending earlier. */
  def starts(t1: Time, t2: Time): Boolean = relate(t1, t2)((s1, e1, s2, e2) => s1 == s2 && e1 < e2)

  def startedBy(t1: Time, t2: Time): Boolean = starts(t2, t1)

  /**
   * t1 widened by the duration on both sides intersects t2.
   */
  def near(t1: Time, t2: Time, duration: Duration): Boolean = relate(t1, t2) { (s1, e1, s2, e2) =>
    s1 - duration.getOffsetMillis(s1) <= e2 && s2 <= e1 + duration.getOffsetMillis(e1)
  }
}
