/*
 * Instant is a point in time held as epoch milliseconds, and as a Time its start and end are
 * itself. Adding or subtracting a Duration builds a new GenericInstant. Equality, hashing and
 * ordering use only the milliseconds, so a GenericInstant and a MutableGenericInstant of equal
 * value compare equal.
 */
package com.esri.arcgis.gae.time

/**
 * A point in time, in milliseconds since 1970-01-01T00:00:00Z. Instants are ordered and equal by
 * their milliseconds, whatever their class.
 */
trait Instant extends Time with Ordered[Instant] {

  def milliseconds: Long

  override def start: Instant = this

  override def end: Instant = this

  override def isEmpty(): Boolean = false

  override def timeType: TimeType = TimeType.Instant

  /**
   * For example, Instant(1000) + Duration.hours(1) gives Instant(3601000).
   */
  def +(duration: Duration): Instant = Instant(milliseconds + duration.getOffsetMillis(milliseconds))

  def -(duration: Duration): Instant = Instant(milliseconds - duration.getOffsetMillis(milliseconds))

  def before(other: Instant): Boolean = milliseconds < other.milliseconds

  override def compare(that: Instant): Int = java.lang.Long.compare(milliseconds, that.milliseconds)

  override def equals(other: Any): Boolean = other match {
    case that: Instant => milliseconds == that.milliseconds
    case _ => false
  }

  override def hashCode(): Int = java.lang.Long.hashCode(milliseconds)

  /**
   * For example, 1000 ms prints as 1970-01-01T00:00:01Z.
   */
  override def toString: String = java.time.Instant.ofEpochMilli(milliseconds).toString
}

object Instant {

  def apply(milliseconds: Long): Instant = new GenericInstant(milliseconds)
}

final class GenericInstant(val milliseconds: Long) extends Instant

final class MutableGenericInstant(var milliseconds: Long) extends Instant
