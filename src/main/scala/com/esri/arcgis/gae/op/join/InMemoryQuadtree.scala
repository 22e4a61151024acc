/*
 * Collects a feature RDD to the driver and answers envelope queries through a quadtree over each
 * feature's envelope, built lazily on first query.
 */
package com.esri.arcgis.gae.op.join

import com.esri.arcgis.gae.Feature
import com.esri.arcgis.gae.rdd.FeatureRDD
import com.esri.arcgis.gae.geometry.{Envelope2D, QuadtreeIndex}
import com.esri.arcgis.gae.geometry.ImplicitGeometryOps
import com.esri.core.geometry.QuadTree

class InMemoryQuadtree(val features: Array[Feature], val extent: Envelope2D, val tolerance: Double, afterLazyCreate: Option[() => Any] = None) extends Serializable {

  // built on first use; each element is keyed by the feature's index in features
  lazy val impl = {
    val tree = new QuadTree(extent, QuadtreeIndex.DefaultDepth)
    features.zipWithIndex.foreach { case (feature, index) =>
      tree.insert(index, feature.geometry.envelope2D)
    }
    afterLazyCreate.foreach(f => f())
    tree
  }

  def query(envelope: Envelope2D): TraversableOnce[Feature] = {
    queryIndexes(envelope).map(features(_))
  }

  def queryIndexes(envelope: Envelope2D): TraversableOnce[Int] = {
    val iterator = impl.getIterator(envelope, tolerance)
    // The iterator returns -1 once exhausted, so takeWhile ends there; getElement turns each
    // handle back into the feature index stored at insert.
    Iterator.continually(iterator.next()).takeWhile(_ != -1).map(impl.getElement)
  }
}

object InMemoryQuadtree extends Serializable {
  def apply(features: FeatureRDD, afterLazyCreate: Option[() => Any] = None): InMemoryQuadtree = {
    val collected = features.collect()

    // Starts from an empty envelope; merge mutates the accumulator, which is then returned.
    val extent = collected.map(_.geometry.envelope2D).fold(new Envelope2D()) { case (a,b) =>a.merge(b); a }

    // Without a spatial reference, tolerance falls back to 0.0.
    val tolerance = features.metadata.sref.map(_.getTolerance).getOrElse(0.0)

    new InMemoryQuadtree(collected, extent, tolerance, afterLazyCreate)
  }
}
