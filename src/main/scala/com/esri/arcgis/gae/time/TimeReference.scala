package com.esri.arcgis.gae.time

/**
 * How the times of a dataset are to be read: the time zone their values were recorded in, as a
 * java.time zone id.
 */
case class TimeReference(timeZone: String = "UTC")
