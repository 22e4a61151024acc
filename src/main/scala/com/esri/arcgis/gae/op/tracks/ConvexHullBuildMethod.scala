/*
 * Builds a polygon track from raw feature geometries. Each geometry is normalized and hulled with
 * the one before it, and an incremental union merges the hull segments. finalizeTrack reads the
 * merged polygon, and hasValidTrack turns true once any feature has been added.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.{GeometryOperator, GeometryType}
import com.esri.arcgis.gae.op.tracks.TrackGeometryBuildMethod.Builder
import com.esri.core.geometry.{Unit => _, _}

class ConvexHullBuildMethod extends TrackGeometryBuildMethod {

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
      val g = feature.geometry
      trackNormalizer.normalize(g)
      // The first feature only sets lastGeometry. From the second feature on, features A, B and C
      // give the segments hull(A,B) and hull(B,C).
      if (lastGeometry != null) addToTrack(g)
      lastGeometry = g
    }

    private def addToTrack(g:Geometry):Unit = {
      val segment = opConvexHull.execute(
        Seq(lastGeometry, g).toGeometryCursor, true, null).next
      addSegment(segment)
    }

    private def addSegment(segment:Geometry):Unit = {
      inputCursor.tick(segment)
      outputUnionCursor.tock()
    }

    override def hasValidTrack:Boolean = lastGeometry != null

    override def finalizeTrack():Geometry = {
      // With a single feature no segment was ever ticked, so the union yields null and the lone
      // geometry is returned.
      val result = outputUnionCursor.next
      if (result != null) result else lastGeometry // Seems to occur when input segment(s) are the same points
    }
  }

}
