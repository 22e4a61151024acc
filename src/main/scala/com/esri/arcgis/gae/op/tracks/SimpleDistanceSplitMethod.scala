/*
 * Decides, feature by feature, whether a track breaks before the incoming feature. It splits when
 * the duration test rejects the gap from the previous time, or when the previous and next
 * geometries' envelope centers lie farther apart than the distance threshold. Each splitter from
 * newSplitter keeps the previous geometry and time, so features must be fed to it in track order.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.{Distance, Geometry, GeometryOperator, ImplicitGeometryOps, Point, Polyline}
import com.esri.arcgis.gae.time.{Duration, Time}

class SimpleDistanceSplitMethod(splitDuration: Option[Duration] = None, splitDistance: Option[Distance] = None) extends TrackSplitMethod {

  override def newSplitter(context: OpContext): TrackSplitMethod.Splitter = new TrackSplitMethod.Splitter {

    // Converted once into the units of distanceOp results: meters when geodesic, otherwise the
    // units of the feature spatial reference.
    private val splitDistanceDouble = splitDistance.map(d => if (context.geodesic) d.convertToMeters else d.convertTo(context.featureMetadata.sref))

    private val sref = context.featureMetadata.sref.orNull

    private val geodesic = context.geodesic

    private var lastGeometry: Geometry = _

    private var lastTime: Time = _

    private val distanceOp: (Point, Point) => Double = {
      if (geodesic) {
        // One polyline is reused for every call, and its two vertices are overwritten before each
        // geodetic length is measured.
        val testLine = Polyline(Point(0.0, 0.0), Point(0.0, 0.0))
        val opLength = GeometryOperator.geodeticLength
        (p1, p2) => {
          testLine.setPoint(0, p1)
          testLine.setPoint(1, p2)
          opLength.execute(testLine, sref, 0, null)
        }
      } else {
        val opDistance = GeometryOperator.distance
        (p1, p2) => opDistance.execute(p1, p2, null)
      }
    }

    // Measures between envelope centers, not nearest points; for two points the centers are the
    // points themselves.
    private def calcDistance(g1: Geometry, g2: Geometry): Double = {
      val env1 = g1.envelope2D
      val env2 = g2.envelope2D
      distanceOp(Point(env1.getCenterX, env1.getCenterY), Point(env2.getCenterX, env2.getCenterY))
    }

    override def splitBefore(nextFeature: Feature): Boolean = {
      val doSplit = {
        (splitDuration.isDefined && lastTime != null && !splitDuration.get.test(lastTime, nextFeature.time)) ||
          (splitDistance.isDefined && lastGeometry != null && calcDistance(lastGeometry, nextFeature.geometry) > splitDistanceDouble.get)
      }
      // Updated even after a split, so the next feature is compared with this one; the first
      // feature never splits because both values are still null.
      lastGeometry = nextFeature.geometry
      lastTime = nextFeature.time
      doSplit
    }
  }

}
