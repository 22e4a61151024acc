/*
 * Turns a stream of point features into one polyline track: the first non-empty point starts a
 * path and each later non-empty point extends it with a straight segment, in arrival order. Each
 * builder keeps its own polyline, which stays null until a non-empty point arrives.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.GeometryType
import com.esri.core.geometry.Geometry.Type
import com.esri.core.geometry.{Point, Polyline}

/**
  * Builds a track as a single polyline that connects the track's non-empty points in the order
  * they are added.
  */
class SimpleLineBuildMethod extends TrackGeometryBuildMethod {

  override def trackGeometryType: Type = GeometryType.Polyline

  override def newBuilder(context: OpContext): TrackGeometryBuildMethod.Builder = {

    new TrackGeometryBuildMethod.Builder() {

      private val trackNormalizer = TrackNormalizer(context)
      private var polyline: Polyline = null
      private var lastPoint: Point = null

      def add(feature: Feature): Unit = {

        // A feature whose geometry is not a Point fails here with a ClassCastException.
        val point = feature.geometry.asInstanceOf[Point]
        trackNormalizer.normalize(point)
        if (!point.isEmpty) {
          if (polyline == null) {
            startTrack(point)
          } else {
            addToTrack(point)
          }
        }
      }

      private def startTrack(point: Point) = {

        polyline = new Polyline
        polyline.startPath(point)
      }

      private def addToTrack(point: Point) = polyline.lineTo(point)

      def hasValidTrack: Boolean = {

        // A single point gives a path with one vertex, which does not count as a valid track.
        polyline != null && polyline.getPointCount > 1
      }

      def finalizeTrack() = polyline
    }
  }
}
