/*
 * Defines the spatial relationships available for joining two feature datasets in the XY plane,
 * and turns each one into a binning padding, a pairwise geometry test and a validation check. A
 * relationship wraps one Type: seven simple predicates, each backed by a geometry operator, or a
 * planar or geodesic "near" with a distance. getPadding and makeTest both take the optional
 * spatial reference. validate rejects geometry-type combinations that the predicates do not
 * support.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.SpatialReferenceRequiredException
import com.esri.arcgis.gae.op.join.Relationship.Dimension
import com.esri.arcgis.gae.op.join.Relationship.Dimension.SpaceXY
import com.esri.arcgis.gae.op.join.SpatialXYRelationship.Type.{Contains, Crosses, Equals, GeodesicNear, Overlaps, PlanarNear, Touches, Within}
import com.esri.arcgis.gae.op.join.SpatialXYRelationship.{SimpleRelationType, Type}
import com.esri.arcgis.gae.rdd.FeatureMetadata
import com.esri.arcgis.gae.binning.PaddingXY
import com.esri.arcgis.gae.geometry.GeometryType.{Point, Polygon, Polyline}
import com.esri.arcgis.gae.geometry.{Distance, Geometry, GeometryOperator, GeometryType, SpatialReference}
import com.esri.core.geometry.{Operator, Point => EsriPoint}

import scala.util.{Failure, Success, Try}

object SpatialXYRelationship {

  sealed trait Type extends Serializable

  object Type extends Serializable {

    case object Equals extends SimpleRelationType(GeometryOperator.Type.Equals)

    case object Intersects extends SimpleRelationType(GeometryOperator.Type.Intersects)

    case object Contains extends SimpleRelationType(GeometryOperator.Type.Contains)

    case object Within extends SimpleRelationType(GeometryOperator.Type.Within)

    case object Crosses extends SimpleRelationType(GeometryOperator.Type.Crosses)

    case object Touches extends SimpleRelationType(GeometryOperator.Type.Touches)

    case object Overlaps extends SimpleRelationType(GeometryOperator.Type.Overlaps)

    case class GeodesicNear(distance: Distance) extends Type

    case class PlanarNear(distance: Distance) extends Type

  }

  /**
   * The seven case objects share this class so that makeTest can handle all of them in one branch,
   * passing the stored operator type through.
   */
  class SimpleRelationType(val geometryOperator: GeometryOperator.Type) extends Type

  /**
   * Distance serves the near relationships; the other seven entries match the simple relation
   * objects.
   */
  val supportedOperators: Seq[Operator.Type] =
    Seq(
      GeometryOperator.Type.Distance,
      GeometryOperator.Type.Within,
      GeometryOperator.Type.Intersects,
      GeometryOperator.Type.Crosses,
      GeometryOperator.Type.Touches,
      GeometryOperator.Type.Contains,
      GeometryOperator.Type.Overlaps,
      GeometryOperator.Type.Equals
    )
}

case class SpatialXYRelationship(relationshipType: Type) extends Relationship {
  val dimension: Dimension.Value = SpaceXY

  /**
   * Only the near types need padding, and every other type returns None. The planar distance is
   * converted into the reference's units, while the geodesic distance is passed unconverted
   * together with the reference.
   */
  def getPadding(sref: Option[SpatialReference]): Option[PaddingXY] = relationshipType match {
    case t: PlanarNear => Some(PaddingXY.planar(t.distance.convertTo(sref)))
    case t: GeodesicNear =>
      // A geodesic padding cannot be computed without a reference, so this throws instead of
      // returning a Failure.
      if (sref.isEmpty) throw SpatialReferenceRequiredException()
      Some(PaddingXY.geodesic(t.distance, sref.get))
    case _ => None
  }

  def makeTest(sref: Option[SpatialReference]): (Geometry, Geometry) => Boolean = {
    relationshipType match {
      case t: SimpleRelationType =>
        // Because op is lazy and captured by the closure, the operator is built on the first call
        // of the returned function, not when makeTest runs.
        lazy val op = GeometryOperator.simpleRelation(t.geometryOperator)
        // Unwrapped once here, so each call passes null when no reference was given.
        val srefOrNull = sref.orNull
        (g1: Geometry, g2: Geometry) => op.execute(g1, g2, srefOrNull, null)

      case t: PlanarNear =>
        lazy val op = GeometryOperator.distance
        // Converted once, so the comparison uses the same units as the planar distance from the
        // operator. The test uses <=, so a pair exactly at the distance matches: with a distance
        // of 5, a pair 5 units apart passes.
        val dist = t.distance.convertTo(sref)
        (g1: Geometry, g2: Geometry) => op.execute(g1, g2, null) <= dist

      case t: GeodesicNear =>
        val srefOrNull = sref.orNull
        // The geodesic test works in meters. The casts fail for anything that is not a point,
        // which is why validate accepts GeodesicNear only for point pairs.
        val dist = t.distance.convertToMeters()
        (g1: Geometry, g2: Geometry) => Geometry.geodesicNear(dist, g1.asInstanceOf[EsriPoint], g2.asInstanceOf[EsriPoint], srefOrNull)
    }
  }

  /**
   * Returns Success(this) when both datasets declare a geometry type and the pair is allowed for
   * this relationship type. Otherwise it returns a Failure without throwing.
   */
  override def validate(targetMetadata: FeatureMetadata, joinMetadata: FeatureMetadata): Try[Relationship] = {
    if (targetMetadata.geometryType.isEmpty || joinMetadata.geometryType.isEmpty) {
      return Failure(new IllegalArgumentException("geometry type is required for both datasets"))
    }
    val targetType = targetMetadata.geometryType.get
    val joinType = joinMetadata.geometryType.get
    if (!isValidRelationship(targetType, joinType, relationshipType)) {
      return Failure(InvalidRelationshipException(SpaceXY, relationshipType.toString, targetType.toString, joinType.toString))
    }
    Success(this)
  }

  // Rejects combinations of geometry types and operator that are not supported
  private def isValidRelationship(targetType: GeometryType, joinType: GeometryType, operatorType: Type): Boolean = {

    if (targetType == Point && operatorType == Equals && (joinType == Polyline || joinType == Polygon)) {
      return false
    }

    if (targetType == Polyline && operatorType == Equals && (joinType == Point || joinType == Polygon)) {
      return false
    }

    if (targetType == Polygon && operatorType == Equals && (joinType == Point || joinType == Polyline)) {
      return false
    }

    if (targetType == Point && operatorType == Contains && (joinType == Polygon || joinType == Polyline)) {
      return false
    }

    if (targetType == Polyline && operatorType == Contains && joinType == Polygon) {
      return false
    }

    if (targetType == Polyline && operatorType == Within && joinType == Point) {
      return false
    }

    if (targetType == Polygon && operatorType == Within && (joinType == Point || joinType == Polyline)) {
      return false
    }

    if (targetType == Point && operatorType == Touches && joinType == Point) {
      return false
    }

    if (targetType == Point && operatorType == Crosses && (joinType == Point || joinType == Polyline || joinType == Polygon)) {
      return false
    }

    if ((targetType == Polyline || targetType == Polygon) && operatorType == Crosses && joinType == Point) {
      return false
    }

    if (targetType == Polygon && operatorType == Crosses && joinType == Polygon) {
      return false
    }

    if (targetType == Point && operatorType == Overlaps && (joinType == Point || joinType == Polyline || joinType == Polygon)) {
      return false
    }

    if (targetType == Polyline && operatorType == Overlaps && (joinType == Point || joinType == Polygon)) {
      return false
    }

    if (targetType == Polygon && operatorType == Overlaps && (joinType == Point || joinType == Polyline)) {
      return false
    }

    // Keeps the point-only casts in the geodesic test from failing at join time.
    operatorType match {
      case t: GeodesicNear =>
        if (targetType != Point || joinType != Point) {
          return false
        }
      case _ =>
    }

    true
  }
}
