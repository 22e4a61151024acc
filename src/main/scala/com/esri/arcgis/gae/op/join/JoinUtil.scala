package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.geometry.Envelope
import com.esri.arcgis.gae.geometry.ImplicitEnvelopeOperations
import com.esri.arcgis.gae.time.Interval
import com.esri.arcgis.gae.time.TimeFilter

/**
 * Both helpers treat None as no limit, so a side without bounds never narrows the other.
 */
object JoinUtil {

  /**
   * Returns the overlap between the two envelopes or None.
   *
   * @param left Envelope or None
   * @param right Envelope or None
   * @return Intersection of the envelopes, the given envelope if only one is defined, or None if neither is.
   */
  def getCommonEnvelope(left: Option[Envelope], right: Option[Envelope]): Option[Envelope] = (left, right) match {
    case (None, None) => None
    case (Some(l), None) => Some(l)
    case (None, Some(r)) => Some(r)
    // Only when both sides are defined is the result their intersection.
    case (Some(l), Some(r)) => Some(l.getIntersected(r))
  }

  /**
   * Returns the overlap between the two intervals or None.
   *
   * @param left Interval or None
   * @param right Interval or None
   * @return Intersection of the intervals, the given interval if only one is defined, or None if neither is.
   */
  def getCommonInterval(left: Option[Interval], right: Option[Interval]): Option[Interval] = (left, right) match {
    case (None, None) => None
    case (Some(l), None) => Some(l)
    case (None, Some(r)) => Some(r)
    case (Some(l), Some(r)) => Some(l.getIntersected(r))
  }

  /**
   * Constrains left and right to intersecting extents.
   *
   * @param left       RDD of features.
   * @param right      RDD of features.
   * @param relationship Specifies spatial and/or temporal relationship.
   * @return A tuple of RDDs constrained to intersecting extents.
   */
  def constrainToIntersectingExtents(left: FeatureRDD, right: FeatureRDD, relationship: FeatureRelationship): (FeatureRDD, FeatureRDD) = {
    // Each step reassigns these, so the time filter applies on top of the spatial one.
    var leftConstrained = left
    var rightConstrained = right
    // Extents are narrowed only when the relationship has a spatial part.
    if (relationship.xy.isDefined) {
      val commonExtent = getCommonEnvelope(left.extentFromPartitions, right.extentFromPartitions)
      // Neither side reporting an extent leaves both inputs unfiltered.
      if (commonExtent.isDefined) {
        leftConstrained = leftConstrained.intersects(commonExtent.get)
        rightConstrained = rightConstrained.intersects(commonExtent.get)
      }
    }
    if (relationship.time.isDefined) {
      // Intervals come from the spatially constrained RDDs, so the spatial step must run first.
      val commonInterval = getCommonInterval(leftConstrained.timeIntervalFromPartitions, rightConstrained.timeIntervalFromPartitions)
      if (commonInterval.isDefined) {
        leftConstrained = leftConstrained.filter(TimeFilter(commonInterval.get))
        rightConstrained = rightConstrained.filter(TimeFilter(commonInterval.get))
      }
    }
    (leftConstrained, rightConstrained)
  }

}
