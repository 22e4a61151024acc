package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.geometry.{Geometry, Polygon, SpatialReference, Transformation2D}

sealed trait TrackNormalizer {

  def normalize(geometry: Geometry): Unit

}

object TrackNormalizer {

  /**
   * The geodesic normalizer is used only when geodesic is set and the spatial reference exists and
   * is pannable; anything else leaves geometries unchanged.
   */
  def apply(context: OpContext): TrackNormalizer = {
    if (context.geodesic && context.featureMetadata.sref.isDefined && context.featureMetadata.sref.get.isPannable) {
      new GeodesicTrackNormalizer(context.featureMetadata.sref.get)
    } else {
      new NoopTrackNormalizer
    }
  }

}

/**
 * Holds state from the last geometry it saw, so use one instance per track and feed geometries in
 * order.
 */
class GeodesicTrackNormalizer(sref: SpatialReference) extends TrackNormalizer {

  val clipExtent = sref.getPannableExtent

  val width = clipExtent.getWidth

  val halfWidth = width / 2

  private val _shift = Transformation2D()

  private val _lastEnvelope = com.esri.arcgis.gae.geometry.Envelope()

  private val _currentEnvelope = com.esri.arcgis.gae.geometry.Envelope()

  private var _lastGeometry: Geometry = _

  /** Makes sure the input geometry is in the shortest direction from the last geometry in a series of geometries that
    * wrap around the globe. Because this is a stateful model the series of geometries need to be normalized in
    * the same order that they were generated in. */
  def normalize(geometry: Geometry): Unit = {

    // A null geometry is skipped and does not change the remembered last geometry.
    if (geometry == null) return

    geometry.queryEnvelope(_currentEnvelope)

    geometry match {
      // A wide multi-ring polygon seen first has nothing to follow, so its rings are pulled toward
      // the first ring's center.
      case polygon: Polygon if _lastGeometry == null && _currentEnvelope.getWidth > halfWidth && polygon.getExteriorRingCount >= 2 =>
        // Start by normalizing parts relative to the exterior ring.
        val pathEnvelope = com.esri.arcgis.gae.geometry.Envelope2D()
        polygon.queryPathEnvelope2D(0, pathEnvelope)
        normalizeIndividualRings(polygon, pathEnvelope.getCenterX)
        _lastGeometry = geometry
        // The envelope is taken after the shift, so the next geometry is compared with the moved
        // position.
        geometry.queryEnvelope(_lastEnvelope)
        return
      case _ =>
    }

    geometry match {
      case polygon: Polygon if _currentEnvelope.getWidth > halfWidth && polygon.getExteriorRingCount >= 2 =>
        // Shift each ring on its own toward the last geometry.
        normalizeIndividualRings(polygon)
      case _ =>
        // Perform simple translation across the boundary of the clipping envelope.
        normalizeGeneric(geometry)
    }

    _lastGeometry = geometry
    geometry.queryEnvelope(_lastEnvelope)

  }

  /** Shifts each ring by whole extent widths so that its center lies within half a width of xNormal. */
  def normalizeIndividualRings(polygon: Polygon, xNormal: Double = _lastEnvelope.getCenterX): Unit = {
    val pathEnvelope = com.esri.arcgis.gae.geometry.Envelope2D()
    for (p <- 0 until polygon.getPathCount) {
      polygon.queryPathEnvelope2D(p, pathEnvelope)
      val dx = pathEnvelope.getCenterX - xNormal
      if (math.abs(dx) > halfWidth) {
        // With width 360 and dx 600, floor(420/360) = 1, plus 1 gives 2 rotations, a shift of -720
        // and a new dx of -120. With dx 200 the shift is one rotation, -360.
        val shiftRotations = (math.floor((math.abs(dx) - halfWidth) / width).toInt * math.signum(dx)) + math.signum(dx)
        _shift.setShift(shiftRotations * -width, 0.0)
        val xy = Array(0.0, 0.0)
        val pt2d = com.esri.arcgis.gae.geometry.Point2D()
        // Path end is exclusive, so only this ring's vertices move.
        for (i <- polygon.getPathStart(p) until polygon.getPathEnd(p)) {
          polygon.getXY(i, pt2d)
          xy(0) = pt2d.x
          xy(1) = pt2d.y
          _shift.transform(xy, 0, 1)
          polygon.setXY(i, xy(0), xy(1))
        }
      }
    }
  }

  def normalizeGeneric(geometry: Geometry): Unit = {
    // _currentEnvelope was taken in normalize before any shift.
    val dx = _currentEnvelope.getCenterX - _lastEnvelope.getCenterX
    if (math.abs(dx) > halfWidth) {
      val shiftRotations = (math.floor((math.abs(dx) - halfWidth) / width).toInt * math.signum(dx)) + math.signum(dx)
      _shift.setShift(shiftRotations * -width, 0.0)
      geometry.applyTransformation(_shift)
    }
  }

}

class NoopTrackNormalizer extends TrackNormalizer {

  override def normalize(geometry: Geometry): Unit = {}

}
