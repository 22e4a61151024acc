/*
 * Registers the geometry, spatial reference, time, feature, bin and aggregation classes with Kryo.
 * Esri geometry types get a GeometryKryoSerializer tagged with their GeometryType, the two
 * combiners get their own serializers, and the rest use Kryo's defaults. GAContext names this
 * class in spark.kryo.registrator, so Spark builds it by reflection and calls registerClasses on
 * each Kryo instance it creates.
 */
package com.esri.arcgis.gae

import com.esotericsoftware.kryo.Kryo
import com.esri.arcgis.gae.binning.mesh.{GridMesh, HexMesh}
import com.esri.arcgis.gae.binning.{GenericBinT, GenericBinXYT}
import com.esri.arcgis.gae.geometry.{Distance, GeometryKryoSerializer, GeometryType}
import com.esri.arcgis.gae.op.ConvexHull.{ConvexHullCombiner, ConvexHullCombinerSerializer}
import com.esri.arcgis.gae.op.Dissolve.{GeometryUnionCombiner, GeometryUnionCombinerSerializer}
import com.esri.arcgis.gae.op.join.quadtree.QuadtreeMesh.QuadBin
import com.esri.arcgis.gae.rdd.FeatureWithTransientID
import com.esri.arcgis.gae.stat.SummaryStatisticAccumulator
import com.esri.arcgis.gae.time._
import com.esri.core.geometry.{Unit => _, _}
import org.apache.spark.serializer.KryoRegistrator

class GAKryoRegistrator extends KryoRegistrator {
  /**
   * Kryo gives each class the next free ID in call order, so driver and executors agree on IDs
   * only because they all run this same sequence.
   */
  override def registerClasses(kryo: Kryo): Unit = {
    // Esri geometry classes
    kryo.register(classOf[Geometry], GeometryKryoSerializer(GeometryType.Unknown))
    kryo.register(classOf[Point], GeometryKryoSerializer(GeometryType.Point))
    kryo.register(classOf[MultiPoint], GeometryKryoSerializer(GeometryType.MultiPoint))
    // Unlike the other geometry types, Line has no custom serializer, so Kryo's default one
    // handles it.
    kryo.register(classOf[Line])
    kryo.register(classOf[Polyline], GeometryKryoSerializer(GeometryType.Polyline))
    kryo.register(classOf[Polygon], GeometryKryoSerializer(GeometryType.Polygon))
    kryo.register(classOf[Envelope], GeometryKryoSerializer(GeometryType.Envelope))
    kryo.register(classOf[Point2D])
    kryo.register(classOf[Envelope2D])

    // Spatial reference
    kryo.register(classOf[SpatialReference])

    // Distance
    kryo.register(classOf[Distance])

    // Time
    kryo.register(classOf[Time])
    kryo.register(classOf[Interval])
    kryo.register(classOf[Instant])
    kryo.register(classOf[Duration])

    // Features
    kryo.register(classOf[Feature])
    kryo.register(classOf[GenericFeature])

    // RDD
    kryo.register(classOf[FeatureWithTransientID])

    // Dissolve
    kryo.register(classOf[GeometryUnionCombiner], new GeometryUnionCombinerSerializer)

    // Grid mesh
    kryo.register(classOf[GridMesh.GridBin])

    // Hex mesh
    kryo.register(classOf[HexMesh.HexBin])

    kryo.register(classOf[GenericBinT])
    kryo.register(classOf[GenericBinXYT])

    kryo.register(classOf[QuadBin])

    // Array classes need their own registration, since registering an element class does not cover
    // arrays of it.
    kryo.register(classOf[Array[Any]])

    kryo.register(classOf[GenericInstant])
    kryo.register(classOf[GenericInterval])
    kryo.register(classOf[MutableGenericInstant])
    kryo.register(classOf[MutableGenericInterval])
    kryo.register(classOf[SummaryStatisticAccumulator])
    kryo.register(classOf[Array[SummaryStatisticAccumulator]])
    kryo.register(classOf[Array[Feature]])

    // Convex hull
    kryo.register(classOf[ConvexHullCombiner], new ConvexHullCombinerSerializer)
  }
}
