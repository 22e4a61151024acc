/*
 * Immutable value record holding five named statistics, each a Double.
 */
package com.esri.arcgis.gae.op

case class SummaryStatsDescription(
  RecordCount: Double,
  Mean: Double,
  PopulationStandardDeviation: Double,
  Min: Double,
  Max: Double
)
