package com.esri.arcgis.gae.op

import com.esri.arcgis.gae.binning.mesh.GridMesh
import com.esri.arcgis.gae.geometry.{Distance, Geometry, SpatialReference}
import com.esri.arcgis.gae.time.{Duration, Instant, Interval, Time, TimeCycle}
import com.esri.arcgis.gae.binning.{Bin, Binner, MeshAndTimeBinner, MeshBinner, PaddingT, PaddingXY}
import com.esri.core.geometry.{Envelope, Point}

/**
 * Aggregation neighborhood. Presently supporting circle and rectangle shapes.
 */
trait Neighborhood extends Serializable {
  /**
   * Returns a binner for neighborhoods based on the cell side dimension and time cycle.
   */
  def getNbhdBinner(cellSide: Double, sref: SpatialReference, optCycle: Option[TimeCycle] = None): Binner
}
/**
 * Factory for getting an instance of Neighborhood.
 */
object Neighborhood extends Serializable {
  def apply(radiusOrWidth: Option[Distance], heightForRect: Option[Distance] = None) = {
    // A missing radiusOrWidth fails here. Supplying a height selects a rectangle, and omitting it
    // selects a circle.
    require(radiusOrWidth.isDefined)
    heightForRect.map {
      h => new RectangleNeighborhood(radiusOrWidth.get, h)
    } getOrElse {
      new CircleNeighborhood(radiusOrWidth.get)
    }
  }
  def circle(radius: Distance): CircleNeighborhood = new CircleNeighborhood(radius)
  def rectangle(width: Distance, height: Distance): RectangleNeighborhood = new RectangleNeighborhood(width, height)
}
/**
 * Circular neighborhood implementation.
 */
class CircleNeighborhood(radius: Distance) extends Neighborhood {
  def getNbhdBinner(cellSide: Double, sref: SpatialReference, optCycle: Option[TimeCycle] = None) = {
    require(sref != null, "Spatial reference is required.")

    // Circle radius + tolerance
    val rTot = Some(radius.convertTo(sref) + sref.getTolerance)
    // The cylinder gets no time window, so only the time cycle splits bins in time.
    optCycle.map(new CylinderBinner(cellSide, _, rTot, None)) getOrElse(new CircleBinner(cellSide, rTot))
  }
}
/**
 * Rectangular neighborhood implementation.
 */
class RectangleNeighborhood(width: Distance, height: Distance) extends Neighborhood {
  def getNbhdBinner(cellSide: Double, sref: SpatialReference, optCycle: Option[TimeCycle] = None) = {
    require(sref != null, "Spatial reference is required.")
    val tolerance = sref.getTolerance
    val ww = width.convertTo(sref)
    val hh = height.convertTo(sref)
    // The rectangle extends half of the excess over one cell on each side. For example, width 10
    // and cellSide 2 give xdelta 8, so xPad is 4 plus tolerance. A width below one cell pads by
    // tolerance only.
    val xdelta = if (ww < cellSide) 0.0 else ww - cellSide
    val ydelta = if (hh < cellSide) 0.0 else hh - cellSide
    val xPad = Some(xdelta/2 + tolerance)
    val yPad = Some(ydelta/2 + tolerance)
    // The cuboid pads space only through RectangleMesh and passes None as PaddingXY.
    optCycle.map(new CuboidBinner(cellSide, _, xPad, yPad, None)) getOrElse(new RectangleBinner(cellSide, xPad, yPad))
  }
}
class CircleMesh(cellSize: Double) extends GridMesh(cellSize, cellSize) {
  /**
   * Returns all bins that are within the buffer/padding distance from the input geometry.
   */
  override def bins(geometry: Geometry, paddingRadius: Double) = if (Geometry.isNullOrEmpty(geometry)) Nil else {
    // Keeps only the bins whose centers lie within the padding radius.
    super.bins(geometry, paddingRadius).filter {
      bin =>
        // An Envelope is measured from its center, so its extent does not widen the circle. Any
        // other geometry type throws.
        val point = geometry match {
          case p: Point => p
          case e: Envelope => e.getCenter
          case _ => throw new Exception(s"not supported: ${geometry.getType}")
        }
        val nbrCtr = binCenter(bin)
        // A bin is kept only if its center is within paddingRadius of the point. Bins whose
        // centers lie outside are dropped even if they overlap the circle.
        Geometry.near(paddingRadius, point, nbrCtr)
    }
  }
}
class RectangleMesh(cellSize: Double, xPad: Option[Double], yPad: Option[Double]) extends GridMesh(cellSize, cellSize) {
  /**
   * Returns all bins that are within the buffer/padding distance from the envelope of the input geometry.
   */
  override def bins(geometry: Geometry, paddingRadius: Double) = if (Geometry.isNullOrEmpty(geometry)) Nil else {
    val xflate = xPad.getOrElse(0.0)
    val yflate = yPad.getOrElse(0.0)

    val env = geometry match {
      case p: Point =>
        new Envelope(p.getX - xflate, p.getY - yflate, p.getX + xflate, p.getY + yflate)
      case e: Envelope =>
        new Envelope(e.getXMin - xflate, e.getYMin - yflate, e.getXMax + xflate, e.getYMax + yflate)
      case _ => throw new Exception("not supported")
    }
    // The padding comes from xPad/yPad through the inflated envelope, and paddingRadius is
    // ignored. That is why RectangleBinner passes no PaddingXY.
    super.bins(env)
  }
}
class CircleBinner(cellSize: Double, radius: Option[Double]) extends MeshBinner(new CircleMesh(cellSize), radius map(PaddingXY.planar(_)))
class RectangleBinner(cellSize: Double, xPad: Option[Double], yPad: Option[Double]) extends
  MeshBinner(new RectangleMesh(cellSize, xPad, yPad), None)

class CylinderBinner(cellSize: Double, timeCycle: TimeCycle, radius: Option[Double], window: Option[Duration]) extends
  MeshAndTimeBinner(
    new CircleMesh(cellSize),
    timeCycle,
    radius map(PaddingXY.planar(_)),
    window map(PaddingT.beforeAndAfter(_))
  ) {
  /**
   * Calculates all bins that the input geometry intersects; or the neighboring bins
   * within the padding distance from the input geometry.
   */
  override def bins(geometry: Geometry, time: Time) = if (geometry == null || geometry.isEmpty || time == null) Seq.empty else {
    // An Interval is reduced to one instant, so the geometry lands in the time bin of that instant
    // only.
    val instant = time match {
      case t: Instant => t
      case t: Interval =>
        // time middle point
        Instant((t.end.milliseconds + t.start.milliseconds) / 2)
      case _ => throw new Exception(s"not supported: ${time.timeType}")
    }
    super.bins(geometry, instant)
  }
  /** Not supported for this binner; raises an exception if called.
    */
  override def bin1(geometry: Geometry, time: Time): Bin = throw new Exception("internal error")
}
class CuboidBinner(cellSize: Double, timeCycle: TimeCycle, xPad: Option[Double], yPad: Option[Double], window: Option[Duration]) extends
  MeshAndTimeBinner(
      new RectangleMesh(cellSize, xPad, yPad),
      timeCycle,
      None,
      window map(PaddingT.beforeAndAfter(_))
  ) {
  /**
   * Calculates all bins that the input geometry intersects; or the neighboring bins
   * within the padding distance from the input geometry.
   */
  override def bins(geometry: Geometry, time: Time) = if (geometry == null || geometry.isEmpty || time == null) Seq.empty else {
    val instant = time match {
      case t: Instant => t
      case t: Interval =>
        // time middle point
        Instant((t.end.milliseconds + t.start.milliseconds) / 2)
      case _ => throw new Exception(s"not supported: ${time.timeType}")
    }
    super.bins(geometry, instant)
  }
  /** Not supported for this binner; raises an exception if called.
    */
  override def bin1(geometry: Geometry, time: Time): Bin = throw new Exception("internal error")
}
