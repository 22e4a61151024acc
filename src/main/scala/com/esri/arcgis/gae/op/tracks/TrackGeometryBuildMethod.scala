/*
 * Picks how a track's geometry is built from the input's geometry type and defines the builder
 * contract: features are added one at a time, then hasValidTrack and finalizeTrack give the
 * result.
 */
package com.esri.arcgis.gae.op.tracks

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.geometry.{Geometry, GeometryType}
import com.esri.core.geometry.Geometry.Type

object TrackGeometryBuildMethod extends Serializable {

  def default(context: OpContext): TrackGeometryBuildMethod = {

    context.featureMetadata.geometryType match {
      case Some(GeometryType.Point) => new SimpleLineBuildMethod
      case Some(GeometryType.Polygon) => new ConvexHullBuildMethod
      // Any other geometry type, or an unknown one, fails at once.
      case _ => sys.error("Geometry type not supported")
    }
  }

  trait Builder {

    def add(feature: Feature): Unit

    def hasValidTrack: Boolean

    def finalizeTrack(): Geometry
  }
}

trait TrackGeometryBuildMethod extends Serializable {

  def trackGeometryType: Type

  def newBuilder(context: OpContext): TrackGeometryBuildMethod.Builder
}
