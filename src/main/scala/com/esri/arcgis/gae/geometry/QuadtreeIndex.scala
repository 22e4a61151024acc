package com.esri.arcgis.gae.geometry

import com.esri.arcgis.gae.Feature
import com.esri.core.geometry.QuadTree

/**
 * An in-memory spatial index of features by the envelopes of their geometries.
 *
 * Queries are envelope-level: they return every feature whose envelope meets the envelope of the
 * query geometry (grown by the tolerance of the spatial reference), so callers still test the exact
 * relationship on the candidates. Features with a null or empty geometry are never returned.
 *
 * The index is serializable and can be broadcast; the tree itself is not serialized but built on
 * the first query, once for each deserialized copy.
 *
 * @param items the indexed features
 * @param extent the extent of the tree; by default an empty one
 * @param depth the depth of the tree; 8 by default
 * @param sref the spatial reference of the geometries, whose tolerance grows each query
 */
class QuadtreeIndex[T <: Feature](val items: Array[T],
                                  extent: Option[Envelope2D] = None,
                                  depth: Option[Int] = None,
                                  sref: Option[SpatialReference] = None) extends Serializable {

  private val tolerance: Double = sref.map(_.getTolerance).getOrElse(0.0)

  @transient private lazy val tree: QuadTree = {
    val envelopes = items.map { item =>
      val env = new Envelope2D()
      if (item != null && !Geometry.isNullOrEmpty(item.geometry)) item.geometry.queryEnvelope2D(env)
      env
    }
    val quadTree = new QuadTree(extent.getOrElse(new Envelope2D()), depth.getOrElse(QuadtreeIndex.DefaultDepth))
    var i = 0
    while (i < envelopes.length) {
      if (!envelopes(i).isEmpty) quadTree.insert(i, envelopes(i))
      i += 1
    }
    quadTree
  }

  /**
   * The features whose envelopes meet the envelope of the geometry; none for a null or empty
   * geometry. The query envelope is read at once, so the geometry may be changed afterwards.
   */
  def queryIntersects(geometry: Geometry): Iterator[T] = {
    if (Geometry.isNullOrEmpty(geometry)) {
      Iterator.empty
    } else {
      val env = new Envelope2D()
      geometry.queryEnvelope2D(env)
      val iterator = tree.getIterator(env, tolerance)
      val found = Iterator.continually(iterator.next()).takeWhile(_ >= 0).map(tree.getElement).toArray
      found.iterator.map(items(_))
    }
  }
}

object QuadtreeIndex extends Serializable {

  val DefaultDepth = 8

  def apply[T <: Feature](items: Array[T],
                          extent: Option[Envelope2D] = None,
                          depth: Option[Int] = None,
                          sref: Option[SpatialReference] = None): QuadtreeIndex[T] =
    new QuadtreeIndex[T](items, extent, depth, sref)
}
