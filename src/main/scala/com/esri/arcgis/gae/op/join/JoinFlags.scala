/*
 * Defines named single-bit masks, each a distinct power of two, so they can be combined with
 * bitwise OR into one Int of control flags.
 */
package com.esri.arcgis.gae.op.join

object JoinFlags {
  /**
   * The bits run from 1 << 0 to 1 << 17, so all of them fit in an Int; for example,
   * RepartitionLeft | RepartitionRight gives 2 + 4 = 6.
   */
  val FragmentGridCells = 1 << 0
  val RepartitionLeft = 1 << 1
  val RepartitionRight = 1 << 2
  val AlreadyCachedLeft = 1 << 3
  val AlreadyCachedRight = 1 << 4
  val DistinctActors = 1 << 5
  val NoPreAggregation = 1 << 6
  val ForcePreAggregation = 1 << 7
  val NoColFilterInSummary = 1 << 8
  val QuadtreeBinning = 1 << 9
  val ForceFilterByExtent = 1 << 10
  val NoFilterByExtent = 1 << 11
  val RegularGridBinning = 1 << 12
  val ForceBroadcastOnly = 1 << 13
  val TryBroadcastFallbackBin = 1 << 14
  val ForceMetricsOne = 1 << 15
  val ForceMetricsBoth = 1 << 16
  val NoBroadcast = 1 << 17
}
