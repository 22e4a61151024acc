package com.esri.arcgis.gae.time

/**
 * Passes the times that share at least one instant with the interval.
 *
 * A concrete class on purpose: were it a single-abstract-method type, a lambda given to
 * FeatureRDD.filter would match both filter overloads.
 */
case class TimeFilter(interval: Interval) {

  def test(time: Time): Boolean = Time.intersects(time, interval)
}
