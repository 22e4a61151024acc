/*
 * Widens a Time into an Interval for temporal binning: the factory methods pick one of three
 * sealed cases, which move the start earlier, the end later, or both by the given duration, while
 * null or empty times pass through unchanged.
 */
package com.esri.arcgis.gae.binning

import com.esri.arcgis.gae.time.{Duration, Interval, Time}

object PaddingT {
  def before(durationBefore: Duration): PaddingT = PadBefore(durationBefore)
  def after(durationAfter: Duration): PaddingT = PadAfter(durationAfter)
  def beforeAndAfter(duration: Duration): PaddingT = PadBeforeAndAfter(duration)
}

/**
  * temporal padding for binning
  */
sealed trait PaddingT {
  /**
    * Returns a padded copy of the given Time.
    */
  def getPadded(time: Time): Time
}

case class PadBeforeAndAfter(duration: Duration) extends PaddingT {
  def getPadded(time: Time): Time = {
    if (Time.isNullOrEmpty(time)) {
      time
    } else {
      // For example, an instant t padded by duration d becomes the interval from t - d to t + d.
      Interval(time.start - duration, time.end + duration)
    }
  }
}

case class PadBefore(duration: Duration) extends PaddingT {
  def getPadded(time: Time): Time = {
    if (Time.isNullOrEmpty(time)) {
      time
    } else {
      Interval(time.start - duration, time.end)
    }
  }
}

case class PadAfter(duration: Duration) extends PaddingT {
  def getPadded(time: Time): Time = {
    if (Time.isNullOrEmpty(time)) {
      time
    } else {
      Interval(time.start, time.end + duration)
    }
  }
}
