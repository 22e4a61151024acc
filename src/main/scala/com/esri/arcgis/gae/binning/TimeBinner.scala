/*
 * Assigns records to time-only bins drawn from a TimeCycle, so the geometry argument is ignored
 * and every spatial query leaves its output empty or NaN. bins widens the time by the optional
 * padding before slicing it, while bin1 takes the first slice of the unpadded time.
 */
package com.esri.arcgis.gae.binning

import com.esri.arcgis.gae.geometry.{Envelope, Envelope2D, Geometry, Point, Point2D, Polygon}
import com.esri.arcgis.gae.time.{MutableInterval, Time, TimeCycle}

class TimeBinner(cycle: TimeCycle,
                 paddingT: Option[PaddingT] = None
                ) extends Binner {

  def hasT = true

  def hasZ = false

  def hasXY = false

  def queryBinInterval(bin: Bin, interval: MutableInterval): Unit =
    cycle.queryInterval(bin.binT.t, interval)

  def queryBinCenter(bin: Bin, center: Point): Unit =
    center.setEmpty()

  def queryBinCenter(bin: Bin, center: Point2D): Unit =
    center.setNaN()

  def queryBinExtent(bin: Bin, extent: Envelope): Unit =
    extent.setEmpty()

  def queryBinExtent(bin: Bin, extent: Envelope2D): Unit =
    extent.setEmpty()

  def mkPolygon(bin: Bin): Polygon = Polygon()

  def bins(geometry: Geometry, time: Time): TraversableOnce[Bin] = {
    // A null or empty time yields no bins instead of failing, unlike bin1.
    if (Time.isNullOrEmpty(time)) Nil
    else {
      val maybePadded = if (paddingT.isDefined) paddingT.get.getPadded(time) else time
      cycle.slices(maybePadded).map { t => Bin.T(t) }
    }
  }

  def bin1(geometry: Geometry, time: Time): Bin = {
    require(!Time.isNullOrEmpty(time))
    Bin.T(cycle.slices(time).head)
  }
  
}
