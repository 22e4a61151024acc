/*
 * Decides which grid bin reports each matched (target, join) feature pair, so a pair found in
 * several bins is kept only once. The factory picks a spatial, temporal, combined or pass-through
 * deduplicator from the relationship and whether points or instants are present. For each bin a
 * deduplicator builds a test from that bin's extent and/or interval. SpatialJoinUnique reduces a
 * pair to one representative point, and TimeJoinUnique reduces it to one representative instant.
 * The pair is kept only in the bin that contains that point or instant.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.l10n.LocalizableLogger

import com.esri.arcgis.gae.geometry._
import com.esri.arcgis.gae.geometry.GeometryType._
import com.esri.arcgis.gae.binning.{Bin, Binner, GeodesicPadding, PaddingT, PaddingXY, PlanarPadding}
import com.esri.arcgis.gae.time.{Interval, MutableInterval, Time}

import com.esri.core.geometry.{MultiPath, MultiPoint, PolygonUtils, SimpleGeometryCursor}

private[join] trait GridJoinDeduplicator {

  @transient protected val log = LocalizableLogger.forClass(getClass)

  log.debug(s"Initialized grid join deduplicator [${getClass.getSimpleName}]")

  /**
   * The bin's extent or interval is looked up once per call, and the returned function is then
   * applied to every candidate pair in that bin.
   */
  def makeTestForBin(bin: Bin): ((Feature, Feature) => Boolean)

}

private[join] object GridJoinDeduplicator {

  def apply(
    relationship: FeatureRelationship,
    binner: Binner,
    sref: SpatialReference,
    paddingXY: Option[PaddingXY],
    hasPoint: Boolean,
    paddingT: Option[PaddingT],
    hasInstant: Boolean
  ) = {
    // Point geometries and instant times skip their dimension's check. For example, a
    // spatiotemporal join with points but no instants gets only the time test from DeduplicatorT.
    if (!hasPoint && !hasInstant && relationship.xy.isDefined && relationship.time.isDefined) {
      new DeduplicatorXYT(binner, sref, paddingXY, paddingT)
    } else if (!hasPoint && relationship.xy.isDefined) {
      new DeduplicatorXY(binner, sref, paddingXY)
    } else if (!hasInstant && relationship.time.isDefined) {
      new DeduplicatorT(binner, paddingT)
    } else NoopDeduplicator
  }

}

class DeduplicatorXY(binner: Binner, sref: SpatialReference, paddingXY: Option[PaddingXY]) extends GridJoinDeduplicator {

  override def makeTestForBin(bin: Bin) = {
    val impl = {
      val binExtent = Envelope2D()
      binner.queryBinExtent(bin, binExtent)
      // The point flag is false because the factory already leaves out point inputs, so the
      // representative-point check always runs.
      new SpatialJoinUnique(binExtent, sref, paddingXY, false)
    }
    (targetFeature, joinFeature) => impl.isUnique(targetFeature.geometry, joinFeature.geometry)
  }

}

class DeduplicatorT(binner: Binner, paddingT: Option[PaddingT]) extends GridJoinDeduplicator {

  override def makeTestForBin(bin: Bin) = {
    val impl = {
      val binInterval = MutableInterval()
      binner.queryBinInterval(bin, binInterval)
      new TimeJoinUnique(binInterval, paddingT, false)
    }
    (targetFeature, joinFeature) => impl.isUnique(targetFeature.time, joinFeature.time)
  }

}

class DeduplicatorXYT(
  binner: Binner,
  sref: SpatialReference,
  paddingXY: Option[PaddingXY],
  paddingT: Option[PaddingT]) extends GridJoinDeduplicator {

  private val implXY = new DeduplicatorXY(binner, sref, paddingXY)

  private val implT = new DeduplicatorT(binner, paddingT)

  override def makeTestForBin(bin: Bin) = {
    val testXY = implXY.makeTestForBin(bin)
    val testT = implT.makeTestForBin(bin)

    (target: Feature, join: Feature) => {
      // The time test runs first, so the spatial test, which may buffer geometry, runs only for
      // pairs that pass it.
      testT(target, join) && testXY(target, join)
    }
  }

}

private[join] object NoopDeduplicator extends GridJoinDeduplicator {

  /**
   * Every pair is accepted, so no pair is removed.
   */
  override def makeTestForBin(bin: Bin) = {
    (_, _) => true
  }

}

private[join] class SpatialJoinUnique(envCell: Envelope2D, sref: SpatialReference, paddingXY: Option[PaddingXY], hasPointType: Boolean) {

  /**
   * A geodesic radius is converted into the spatial reference's units. No padding yields 0.0,
   * which getRepPt treats as unpadded.
   */
  val padding = paddingXY match {
    case Some(xy: PlanarPadding) => xy.paddingRadius
    case Some(xy: GeodesicPadding) => xy.paddingRadius.convertTo(sref)
    case None => 0.0
  }

  val (cellLeft, cellBot, cellRight, cellTop) = (envCell.xmin, envCell.ymin, envCell.xmax, envCell.ymax)

  val intersectck = GeometryOperator.intersects

  val intersector = GeometryOperator.intersection

  val geoBuffer = GeometryOperator.geodesicBuffer

  val planeBuffer = GeometryOperator.buffer

  def isUnique(targGeom: Geometry, joinGeom: Geometry) = {
    if (hasPointType) true
    else {
      val repPoint = getRepPt(targGeom, joinGeom)
      val (xrep, yrep) = (repPoint.x, repPoint.y)
      // The cell is half-open, with left and bottom edges inside and right and top edges outside.
      // A point on a shared edge therefore belongs to exactly one cell.
      xrep >= cellLeft && yrep >= cellBot && xrep < cellRight && yrep < cellTop
    }
  }

  /* Get the representative point used to test for uniqueness.
   */
  private def getRepPt(targGeom: Geometry, joinGeom: Geometry) = {
    // When the geometries are disjoint but within the padding distance, they have no common point.
    // The target is then buffered by padding plus tolerance so that the buffer meets the join
    // geometry.
    if (padding != 0.0 && !intersectck.execute(targGeom, joinGeom, sref, null)) {
      val tolerance = {
        if (sref == null) {
          1.0e-6 * padding
        } else sref.getTolerance
      }
      // Chooses enough circle vertices for the buffer's chord error to stay within the tolerance.
      // With no spatial reference, tolerance/padding is 1e-6, acos(1-1e-6)≈0.001414, and
      // π/0.001414 rounds up to 2222.
      val circlePoints = math.ceil(math.Pi / math.acos(1 - tolerance / padding)).toInt

      val cursor = paddingXY match {
        case Some(xy: PlanarPadding) => planeBuffer.execute(mkCursor(targGeom), sref, Array(padding + tolerance), tolerance, circlePoints, false, null)

        case Some(xy: GeodesicPadding) =>
          val radiusMeters = xy.paddingRadius.convertToMeters
          val tolMeters = Distance(tolerance, sref.getUnit).convertToMeters
          geoBuffer.execute(mkCursor(targGeom), sref, 0, Array(radiusMeters + tolMeters), tolMeters, false, false, null)

        case _ => null
      }
      isectPt(cursor.next, joinGeom)
    } else {
      isectPt(targGeom, joinGeom)
    }
  }

  private def isectPt(leftGeom: Geometry, rightGeom: Geometry) = {
    PolygonUtils.uniqueIntersectionPointOfNonDisjointGeometries(leftGeom, rightGeom, sref)
  }

  private def nearPt(leftGeom: Geometry, rightGeom: Geometry, ix: Int): Point = {
    val thePt = getOnePoint(rightGeom, ix)
    if (Geometry.near(padding, leftGeom, thePt)) thePt
    else nearPt(leftGeom, rightGeom, ix + 1)
  }

  private def getOnePoint(geom: Geometry, ix: Int = 0) = {
    val pt = new Point
    geom.getType match {
      case GeometryType.Point => geom.asInstanceOf[Point].copyTo(pt)
      case GeometryType.MultiPoint => geom.asInstanceOf[MultiPoint].getPoint(ix, pt)
      case GeometryType.Polyline | GeometryType.Polygon => geom.asInstanceOf[MultiPath].getPoint(ix, pt)
      case _ => throw new RuntimeException("Internal error")
    }
    pt
  }

  private def mkCursor(geom: Geometry): GeometryCursor = new SimpleGeometryCursor(geom)

  class SpatialJoinInternalException(msg: String) extends RuntimeException(msg)
}

private[join] class TimeJoinUnique(binSlice: Interval, timePadding: Option[PaddingT], hasInstant: Boolean) {

  def isUnique(targTime: Time, joinTime: Time) = {
    if (hasInstant) true
    else {
      val repInst = getRepInstant(targTime, joinTime)
      // The slice is half-open the other way, (start, end]. An instant equal to a boundary belongs
      // only to the earlier slice.
      repInst > binSlice.start && repInst <= binSlice.end
    }
  }

  private def getRepInstant(targTime: Time, joinTime: Time) = {
    // The representative instant is the later of the padded target start and the join start. For
    // example, with a padded start of 10, a join start of 5 gives 10 and a join start of 12 gives
    // 12.
    val leftTime = timePadding.map(_.getPadded(targTime)).getOrElse(targTime)
    if (joinTime.start.before(leftTime.start)) {
      leftTime.start
    } else joinTime.start
  }
}
