package com.esri.arcgis.gae.time

/**
 * Whether the features of a dataset carry instants or intervals.
 */
sealed trait TimeType extends Serializable

object TimeType {

  case object Instant extends TimeType

  case object Interval extends TimeType
}
