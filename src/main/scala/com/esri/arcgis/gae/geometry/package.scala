package com.esri.arcgis.gae

import com.esri.core.geometry.{OperatorProject, ProjectionTransformation, SimpleGeometryCursor}

import scala.collection.JavaConverters._

/**
 * Geometry types and helpers for the analysis code.
 *
 * The types are the core geometry classes themselves, under the same names, so values pass between
 * code that imports this package and code that imports the core package without conversion. This
 * package adds Scala factories (`Point(x, y)`, `Envelope()`, `Polygon(p1, p2, p3)`, ...), helper
 * functions on `Geometry`, the stable values of `GeometryType`, and the implicit extensions below,
 * which are imported by name.
 *
 * No member is named `Unit` or after another `scala`/`Predef` name, because many files import this
 * package with a wildcard.
 */
package object geometry {

  type Geometry = com.esri.core.geometry.Geometry
  type Point = com.esri.core.geometry.Point
  type Point2D = com.esri.core.geometry.Point2D
  type MultiPoint = com.esri.core.geometry.MultiPoint
  type MultiPath = com.esri.core.geometry.MultiPath
  type Polyline = com.esri.core.geometry.Polyline
  type Polygon = com.esri.core.geometry.Polygon
  type Line = com.esri.core.geometry.Line
  type Envelope = com.esri.core.geometry.Envelope
  type Envelope2D = com.esri.core.geometry.Envelope2D
  type SpatialReference = com.esri.core.geometry.SpatialReference
  type Transformation2D = com.esri.core.geometry.Transformation2D
  type GeometryCursor = com.esri.core.geometry.GeometryCursor

  /**
   * The geometry kinds, the same type as the core `Geometry.Type`.
   */
  type GeometryType = com.esri.core.geometry.Geometry.Type

  /**
   * The geometry kinds as stable values, usable in patterns and imports.
   */
  object GeometryType {
    val Unknown: GeometryType = com.esri.core.geometry.Geometry.Type.Unknown
    val Point: GeometryType = com.esri.core.geometry.Geometry.Type.Point
    val Line: GeometryType = com.esri.core.geometry.Geometry.Type.Line
    val Envelope: GeometryType = com.esri.core.geometry.Geometry.Type.Envelope
    val MultiPoint: GeometryType = com.esri.core.geometry.Geometry.Type.MultiPoint
    val Polyline: GeometryType = com.esri.core.geometry.Geometry.Type.Polyline
    val Polygon: GeometryType = com.esri.core.geometry.Geometry.Type.Polygon
  }

  object Geometry {

    def isNullOrEmpty(geometry: Geometry): Boolean = geometry == null || geometry.isEmpty

    /**
     * Planar distance between the two geometries, in the units of their coordinates; 0 when they
     * intersect.
     */
    def distance(geometry1: Geometry, geometry2: Geometry): Double =
      GeometryOperator.distance.execute(geometry1, geometry2, null)

    /**
     * True when the planar distance between the geometries is at most distance.
     */
    def near(distance: Double)(geometry1: Geometry, geometry2: Geometry): Boolean =
      Geometry.distance(geometry1, geometry2) <= distance

    /**
     * As near(distance)(geometry1, geometry2). The implicit parameter list only tells the two
     * overloads apart, which otherwise have the same erased signature.
     */
    def near(distance: Double, geometry1: Geometry, geometry2: Geometry)(implicit d: DummyImplicit): Boolean =
      Geometry.distance(geometry1, geometry2) <= distance

    /**
     * Geodesic distance in meters between two points given in the spatial reference, along the
     * geodesic of its ellipsoid.
     */
    def geodesicDistance(point1: Point, point2: Point, sref: SpatialReference): Double = {
      require(sref != null, "A spatial reference is required for a geodesic distance")
      val line = new Polyline()
      line.startPath(point1)
      line.lineTo(point2)
      GeometryOperator.geodeticLength.execute(line, sref, 0, null)
    }

    /**
     * True when the geodesic distance between the points is at most distanceMeters.
     */
    def geodesicNear(distanceMeters: Double, point1: Point, point2: Point, sref: SpatialReference): Boolean =
      geodesicDistance(point1, point2, sref) <= distanceMeters

    /**
     * The envelope around the projected envelope. The sides are densified before projecting, so
     * the result encloses the curved image of the box, not only its projected corners.
     */
    def project(envelope: Envelope, transformation: ProjectionTransformation): Envelope = {
      val result = new Envelope()
      if (envelope != null && !envelope.isEmpty) {
        val projected = OperatorProject.local().execute(envelope, transformation, null)
        if (projected != null) projected.queryEnvelope(result)
      }
      result
    }
  }

  object Point {
    /** An empty point. */
    def apply(): Point = new Point()

    def apply(x: Double, y: Double): Point = new Point(x, y)
  }

  object Point2D {
    /** The point (0, 0). */
    def apply(): Point2D = new Point2D()

    def apply(x: Double, y: Double): Point2D = new Point2D(x, y)
  }

  object Envelope {
    /** An empty envelope. */
    def apply(): Envelope = new Envelope()

    def apply(xmin: Double, ymin: Double, xmax: Double, ymax: Double): Envelope = new Envelope(xmin, ymin, xmax, ymax)

    /** A copy of envelope. */
    def apply(envelope: Envelope): Envelope = {
      val copy = new Envelope()
      envelope.copyTo(copy)
      copy
    }
  }

  object Envelope2D {
    /** An empty envelope. */
    def apply(): Envelope2D = new Envelope2D()
  }

  object Polygon {
    /** An empty polygon. */
    def apply(): Polygon = new Polygon()

    /**
     * A polygon with one ring through the points; the ring is closed implicitly, so the first point
     * is not repeated at the end. The ring is made clockwise (exterior), reversing the given order
     * when it runs counter-clockwise.
     */
    def apply(points: Point*): Polygon = {
      val polygon = new Polygon()
      addPath(polygon, points)
      if (polygon.getPathCount > 0 && polygon.calculateRingArea2D(0) < 0) {
        polygon.setEmpty()
        addPath(polygon, points.reverse)
      }
      polygon
    }

    /**
     * The rectangle of the envelope as a polygon (clockwise from the lower-left corner); empty for an
     * empty envelope.
     */
    def apply(envelope: Envelope): Polygon = {
      val polygon = new Polygon()
      if (envelope != null && !envelope.isEmpty) polygon.addEnvelope(envelope, false)
      polygon
    }
  }

  object Polyline {
    /**
     * A polyline with one path through the points, in order.
     */
    def apply(points: Point*): Polyline = {
      val polyline = new Polyline()
      addPath(polyline, points)
      polyline
    }
  }

  /**
   * Appends a path through the points, in order.
   */
  private def addPath(path: MultiPath, points: Seq[Point]): scala.Unit =
    points.zipWithIndex.foreach {
      case (p, 0) => path.startPath(p)
      case (p, _) => path.lineTo(p)
    }

  object Transformation2D {
    /** The identity transformation. */
    def apply(): Transformation2D = new Transformation2D()
  }

  /**
   * A unitless distance: `convertTo` returns the value unchanged and `convertToMeters` takes it as
   * meters.
   */
  implicit def ImplicitDoubleToDistance(distance: Double): Distance = Distance(distance)

  implicit class ImplicitGeometryOps(val geometry: Geometry) extends AnyVal {

    /**
     * A new envelope around the geometry (empty for an empty geometry); the caller may change it.
     */
    def envelope: Envelope = {
      val env = new Envelope()
      geometry.queryEnvelope(env)
      env
    }

    /**
     * A new Envelope2D around the geometry (empty for an empty geometry).
     */
    def envelope2D: Envelope2D = {
      val env = new Envelope2D()
      geometry.queryEnvelope2D(env)
      env
    }

    /**
     * A box that contains the geometry, computed as cheaply as possible; it may be larger than the
     * tight envelope.
     */
    def looseEnvelope2D(): Envelope2D = envelope2D

    /**
     * The geodesic buffer of the geometry: the area within the distance along geodesics of the
     * spatial reference's ellipsoid. A distance without a unit is taken as meters.
     */
    def geodesicBuffer(distance: Distance, sref: SpatialReference): Geometry =
      GeometryOperator.geodesicBuffer.execute(geometry, sref, 0, distance.convertToMeters(), Double.NaN, false, null)
  }

  implicit class ImplicitEnvelopeOperations(val envelope: Envelope) extends AnyVal {

    def toEnvelope2D: Envelope2D = {
      val env = new Envelope2D()
      envelope.queryEnvelope2D(env)
      env
    }

    /**
     * The intersection of the two envelopes as a new envelope, empty when they are disjoint. Neither
     * envelope is changed.
     */
    def getIntersected(other: Envelope): Envelope = {
      val result = Envelope(envelope)
      result.intersect(other)
      result
    }
  }

  implicit class ImplicitEnvelope2DOps(val envelope: Envelope2D) extends AnyVal {

    /**
     * A new Envelope with the same coordinates (empty for an empty box).
     */
    def toEnvelope: Envelope = new Envelope(envelope)
  }

  implicit class ImplicitGeometryTraversableOps(val geometries: TraversableOnce[Geometry]) extends AnyVal {

    /**
     * A cursor over the geometries, in order.
     */
    def toGeometryCursor: GeometryCursor = new SimpleGeometryCursor(geometries.toSeq.asJava)
  }

  implicit class ImplicitGeometryCursorOps(val cursor: GeometryCursor) extends AnyVal {

    /**
     * The remaining geometries of the cursor, read lazily until next returns null.
     */
    def toIterator: Iterator[Geometry] = Iterator.continually(cursor.next()).takeWhile(_ != null)

    /**
     * Reads all remaining geometries of the cursor.
     */
    def toArray: Array[Geometry] = toIterator.toArray
  }

  implicit class ImplicitSpatialReferenceOps(val sref: SpatialReference) extends AnyVal {

    /** True for a projected coordinate system. */
    def isProjected: Boolean = sref.isProjected

    /** True for a geographic (longitude/latitude) coordinate system. */
    def isGeographic: Boolean = sref.isGeographic
  }
}
