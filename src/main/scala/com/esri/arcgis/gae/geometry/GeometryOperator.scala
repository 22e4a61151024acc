package com.esri.arcgis.gae.geometry

import com.esri.core.geometry.{Operator, OperatorBuffer, OperatorDistance, OperatorFactoryLocal, OperatorGeodesicBuffer,
  OperatorGeodeticLength, OperatorIntersection, OperatorIntersects, OperatorProject, OperatorSimpleRelation, OperatorUnion}

/**
 * Access to the geometry operators. Each member returns the shared, stateless operator instance of
 * its kind, so the results can be kept in fields or obtained anew on every call.
 */
object GeometryOperator {

  /**
   * The operator kinds, the same type as the core `Operator.Type`.
   */
  type Type = Operator.Type

  /**
   * The operator kinds as stable values, usable in patterns and imports.
   */
  object Type {
    val Project: Type = Operator.Type.Project
    val Union: Type = Operator.Type.Union
    val Intersection: Type = Operator.Type.Intersection
    val Buffer: Type = Operator.Type.Buffer
    val GeodesicBuffer: Type = Operator.Type.GeodesicBuffer
    val Distance: Type = Operator.Type.Distance
    val ConvexHull: Type = Operator.Type.ConvexHull
    val GeodeticLength: Type = Operator.Type.GeodeticLength
    val Within: Type = Operator.Type.Within
    val Contains: Type = Operator.Type.Contains
    val Touches: Type = Operator.Type.Touches
    val Crosses: Type = Operator.Type.Crosses
    val Intersects: Type = Operator.Type.Intersects
    val Overlaps: Type = Operator.Type.Overlaps
    val Equals: Type = Operator.Type.Equals
  }

  private def factory: OperatorFactoryLocal = OperatorFactoryLocal.getInstance()

  /**
   * The operator of the given kind; callers cast it to the matching operator class.
   *
   * @throws IllegalArgumentException when the kind is not supported
   */
  def apply(operatorType: Type): Operator = factory.getOperator(operatorType)

  /**
   * The relational operator (Disjoint, Within, Contains, Touches, Crosses, Intersects, Overlaps or
   * Equals) of the given kind.
   *
   * @throws IllegalArgumentException when the kind is not a relation
   */
  def simpleRelation(operatorType: Type): OperatorSimpleRelation = apply(operatorType) match {
    case relation: OperatorSimpleRelation => relation
    case other => throw new IllegalArgumentException(s"$operatorType is not a relational operator")
  }

  def intersects: OperatorIntersects = apply(Type.Intersects).asInstanceOf[OperatorIntersects]

  def intersection: OperatorIntersection = apply(Type.Intersection).asInstanceOf[OperatorIntersection]

  def union: OperatorUnion = apply(Type.Union).asInstanceOf[OperatorUnion]

  /**
   * Planar buffer; distances are in the units of the spatial reference.
   */
  def buffer: OperatorBuffer = apply(Type.Buffer).asInstanceOf[OperatorBuffer]

  /**
   * Geodesic buffer; distances are in meters.
   */
  def geodesicBuffer: OperatorGeodesicBuffer = apply(Type.GeodesicBuffer).asInstanceOf[OperatorGeodesicBuffer]

  /**
   * Planar distance between two geometries.
   */
  def distance: OperatorDistance = apply(Type.Distance).asInstanceOf[OperatorDistance]

  /**
   * Geodesic length in meters.
   */
  def geodeticLength: OperatorGeodeticLength = apply(Type.GeodeticLength).asInstanceOf[OperatorGeodeticLength]

  def project: OperatorProject = apply(Type.Project).asInstanceOf[OperatorProject]
}
