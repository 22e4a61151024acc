package com.esri.arcgis.gae.time

/**
 * Cuts time into consecutive slices of equal length, counted from 1970-01-01T00:00:00Z: slice i
 * is (i * length, (i + 1) * length] in milliseconds. Slices are open at the start and closed at
 * the end, so an instant on a boundary belongs to the earlier slice only.
 */
case class TimeCycle(sliceLength: Duration) {

  private val sliceMillis: Long = sliceLength.getOffsetMillis(0L)
  require(sliceMillis > 0, s"a time slice must be longer than 0 ms: $sliceLength")

  private def sliceOf(millis: Long): Int = Math.toIntExact(Math.floorDiv(millis - 1, sliceMillis))

  private def sliceStart(slice: Int): Long = slice.toLong * sliceMillis

  /**
   * Indexes of the slices the time shares an instant with, in increasing order; none for a null or
   * empty time.
   */
  def slices(time: Time): Seq[Int] =
    if (Time.isNullOrEmpty(time)) Nil
    else Range.inclusive(sliceOf(time.start.milliseconds), sliceOf(time.end.milliseconds))

  /**
   * The bounds of the slice, as an interval from its start to its end.
   */
  def sliceInterval(slice: Int): Interval = Interval.ofMillis(sliceStart(slice), sliceStart(slice) + sliceMillis)

  /**
   * Sets the interval to the bounds of the slice.
   */
  def queryInterval(slice: Int, interval: MutableInterval): Unit =
    interval.setMillis(sliceStart(slice), sliceStart(slice) + sliceMillis)

  /**
   * The instant halfway through the slice.
   */
  def sliceMiddle(slice: Int): Instant = Instant(sliceStart(slice) + sliceMillis / 2)
}
