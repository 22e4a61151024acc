/*
 * Builds a polygon track by buffering each feature and joining consecutive buffers into
 * convex-hull segments, which an incremental union merges. Each builder keeps the previous buffer,
 * a listening cursor that feeds the union, and a normalizer applied to each buffer. A feature that
 * fails to buffer adds no geometry and only records its message code when an aggregator is given.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.{GeometryOperator, GeometryType}
import com.esri.arcgis.gae.op.GeometricBufferer
import com.esri.arcgis.gae.op.tracks.TrackGeometryBuildMethod.Builder
import com.esri.arcgis.gae.util.MessageAggregator.AccumulableType
import com.esri.core.geometry.{Unit => _, _}

import scala.util.{Left, Right}

class BufferConvexHullBuildMethod(bufferer:GeometricBufferer,
                                  aggregateErrorMessages:Option[AccumulableType] = None
                                 ) extends TrackGeometryBuildMethod {

  override def trackGeometryType:GeometryType = GeometryType.Polygon

  override def newBuilder(context:OpContext):Builder = new Builder {

    import com.esri.arcgis.gae.geometry.ImplicitGeometryTraversableOps

    private var lastGeometry:Geometry = null
    private var inputCursor = new ListeningGeometryCursor
    private val outputUnionCursor = GeometryOperator.union.execute(
      inputCursor, context.featureMetadata.sref.orNull, null)
    private val opConvexHull = GeometryOperator(GeometryOperator.Type.ConvexHull).asInstanceOf[OperatorConvexHull]
    private val trackNormalizer = TrackNormalizer(context)

    override def add(feature:Feature):Unit = {
      // A Right result leaves lastGeometry as it was, so the next successful buffer is hulled with
      // the last successful one.
      bufferer.execute(feature) match {
        case Left(buffered) =>
          val g = buffered.geometry
          trackNormalizer.normalize(g)
          if (lastGeometry != null) addToTrack(g)
          lastGeometry = g
        case Right(code) => addCode(code)
      }
    }

    private def addToTrack(g:Geometry):Unit = {
      // For buffers A, B and C this gives hull(A,B) and then hull(B,C), and the union of these
      // covers the path between the buffers.
      val segment = opConvexHull.execute(
        Seq(lastGeometry, g).toGeometryCursor, true, null).next
      addSegment(segment)
    }

    private def addSegment(segment:Geometry):Unit = {
      // tick passes the segment into the union's input and tock makes the union take it in at
      // once, instead of holding every segment until finalizeTrack.
      inputCursor.tick(segment)
      outputUnionCursor.tock()
    }

    private def addCode(code:GeometricBufferer.MessageCode):Unit = {
      aggregateErrorMessages foreach { agg =>
        agg += (code -> "")
      }
    }

    override def hasValidTrack:Boolean = lastGeometry != null

    override def finalizeTrack():Geometry = {
      val result = outputUnionCursor.next
      if (result != null) result else lastGeometry // Seems to occur when input segment(s) are the same points
    }
  }

}
