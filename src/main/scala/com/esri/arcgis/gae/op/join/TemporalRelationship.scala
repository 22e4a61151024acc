/*
 * Decides which temporal join tests are allowed and builds them. A TemporalRelationship wraps one
 * Type, and validate checks that Type against the time types in the target and join feature
 * metadata. makeTest turns the Type into a predicate over two Time values, and getPadding returns
 * the padding implied by the three Near variants or None for the rest. Type lists twelve named
 * relations as case objects and three Near variants that each carry a Duration.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.op.join.Relationship.Dimension
import com.esri.arcgis.gae.op.join.TemporalRelationship.Type
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.binning.PaddingT
import com.esri.arcgis.gae.time.{Duration, Time, TimeType}

import scala.util.{Failure, Success, Try}

/**
  * Temporal relationship.
  *
  * @param relationshipType Relationship type.
  */
case class TemporalRelationship(relationshipType: Type) extends Relationship {

  val dimension = Dimension.Time

  override def validate(targetMetadata: FeatureMetadata, joinMetadata: FeatureMetadata): Try[Relationship] = {
    // If either side has no time type, the relationship is invalid straight away. For example, an
    // Instant target with During against an Interval join passes, while During against an Instant
    // join falls through to the last case and fails. Any type is accepted when both sides are
    // Interval.
    val isValid = if (targetMetadata.timeType.isEmpty || joinMetadata.timeType.isEmpty) {
      false
    } else {
      (targetMetadata.timeType.get, relationshipType, joinMetadata.timeType.get) match {
        case (TimeType.Instant, Type.Equals | Type.Intersects | _:Type.Near, TimeType.Instant) => true
        case (TimeType.Instant, Type.During | Type.Finishes | Type.Starts | Type.Intersects | _:Type.Near, TimeType.Interval) => true
        case (TimeType.Interval, Type.Contains | Type.FinishedBy | Type.StartedBy | Type.Intersects | _:Type.Near, TimeType.Instant) => true
        case (TimeType.Interval, _, TimeType.Interval) => true
        case _ => false
      }
    }
    if (isValid) {
      Success(this)
    } else {
      // The failure message uses lower-cased names, and "none" for a side that has no time type.
      Failure(new InvalidRelationshipException(Dimension.Time,
        relationshipType.toString.toLowerCase,
        targetMetadata.timeType.map(_.toString.toLowerCase).getOrElse("none"),
        joinMetadata.timeType.map(_.toString.toLowerCase).getOrElse("none")))
    }
  }

  /**
   * Near pads both before and after by a single duration, while NearBefore and NearAfter pad only
   * one side.
   */
  def getPadding: Option[PaddingT] = relationshipType match {
    case Type.Near(duration) => Some(PaddingT.beforeAndAfter(duration))
    case Type.NearBefore(durationBefore) => Some(PaddingT.before(durationBefore))
    case Type.NearAfter(durationAfter) => Some(PaddingT.after(durationAfter))
    case _ => None
  }

  def makeTest(): (Time, Time) => Boolean = relationshipType match {
    case Type.Equals => Time.equals
    case Type.Intersects => Time.intersects
    case Type.During => Time.during
    case Type.Contains => Time.contains
    case Type.Finishes => Time.finishes
    case Type.FinishedBy => Time.finishedBy
    case Type.Meets => Time.meets
    case Type.MetBy => Time.metBy
    case Type.Overlaps => Time.overlaps
    case Type.OverlappedBy => Time.overlappedBy
    case Type.Starts => Time.starts
    case Type.StartedBy => Time.startedBy
    case Type.Near(duration) => (x, y) => Time.near(x, y, duration)
    // The padding is built once, outside the returned closure. Each call then pads only the first
    // argument and tests it for intersection with the second.
    case Type.NearBefore(durationBefore) =>
      val padding = PaddingT.before(durationBefore)
      (t1, t2) => Time.intersects(padding.getPadded(t1), t2)
    case Type.NearAfter(durationAfter) =>
      val padding = PaddingT.after(durationAfter)
      (t1, t2) => Time.intersects(padding.getPadded(t1), t2)
  }

}

object TemporalRelationship {

  /**
    * Temporal relationship type.
    */
  sealed trait Type extends Serializable

  object Type extends Serializable {
    case object Equals extends Type
    case object Intersects extends Type
    case object During extends Type
    case object Contains extends Type
    case object Finishes extends Type
    case object FinishedBy extends Type
    case object Meets extends Type
    case object MetBy extends Type
    case object Overlaps extends Type
    case object OverlappedBy extends Type
    case object Starts extends Type
    case object StartedBy extends Type
    case class Near(duration: Duration) extends Type
    case class NearBefore(durationBefore: Duration) extends Type
    case class NearAfter(durationAfter: Duration) extends Type
  }

}
