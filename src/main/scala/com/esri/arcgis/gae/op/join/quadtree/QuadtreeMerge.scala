/*
 * Rebuilds a quadtree from packed entries one partition at a time. Each entry goes into a fresh
 * QuadtreeBuilder, and the resulting nodes are emitted again as linear (key, Array[Long]) pairs.
 * Entries in different partitions are never merged with each other.
 */
package com.esri.arcgis.gae.op.join.quadtree

import com.esri.arcgis.gae.geometry.GeometryType
import com.esri.core.geometry.{Unit => _, _}
import org.apache.spark.rdd.RDD

object QuadtreeMerge {

  def apply(qtEntries: RDD[(Long, Array[Long])], absLeft: Double, absBottom: Double, absRight: Double, absTop: Double,
            qtParm: QuadtreeMeta): RDD[(Long, Array[Long])] = {

    qtEntries.mapPartitions(iter => merge(iter, absLeft, absBottom, absRight, absTop, qtParm))
  }

  def merge(entries: Iterator[(Long, Array[Long])], absLeft: Double, absBottom: Double, absRight: Double, absTop: Double,
            qtParm: QuadtreeMeta): Iterator[(Long, Array[Long])] = {

    val quadtreeIndex: QuadtreeBuilder = new QuadtreeBuilder(absLeft, absBottom, absRight, absTop, qtParm.maxDepth, qtParm.minDepth, qtParm.theta, qtParm.geomType)
    // envp and pt2d are reused for every entry, and each entry overwrites their coordinates before
    // its merge call.
    val envp: Envelope2D = new Envelope2D
    val pt2d: Point2D = new Point2D

    entries.foreach { curEnt =>
      val curKey = curEnt._1
      // The key splits into code and depth. For example, key 195 gives code 6 and depth 3.
      val keyCode = PeanoPacked.getCode(curKey)
      val curDepth = PeanoPacked.getDepth(curKey)
      // At maxDepth, the array's first element is a count, and no envelope is passed.
      if (curDepth == qtParm.maxDepth) {
        val count = curEnt._2(0).toInt
        quadtreeIndex.mergeEntry(keyCode, null, curDepth, count)
      } else {
        qtParm.geomType match {
          case GeometryType.Point =>
            // For point data, a shallower entry holds one quad code at maxDepth, and its bin
            // center becomes a zero-size envelope.
            val quad = curEnt._2(0)
            quadtreeIndex.queryBinCenter(new QuadtreeMesh.QuadBin(quad, qtParm.maxDepth), pt2d)
            envp.setCoords(pt2d.x, pt2d.y, pt2d.x, pt2d.y)
            quadtreeIndex.mergeEntry(keyCode, envp, curDepth)

          case _ =>
            // Other geometry types carry four raw double bit patterns in the order left, bottom,
            // right, top.
            val lhx: Double = mkdbl(curEnt._2(0))
            val bot: Double = mkdbl(curEnt._2(1))
            val rhx: Double = mkdbl(curEnt._2(2))
            val top: Double = mkdbl(curEnt._2(3))
            envp.setCoords(lhx, bot, rhx, top)
            quadtreeIndex.mergeEntry(keyCode, envp, curDepth)
        }
      }
    }

    val qtnp: Iterator[(Long, QuadtreeNode)] = QuadtreeBuilder.nodePairs(quadtreeIndex)

    QuadtreeBuilder.linearEntries(qtnp, qtParm.geomType, absLeft, absBottom, absRight, absTop, qtParm.maxDepth)
  }

  private def mkdbl(nn: Long): Double = {
    java.lang.Double.longBitsToDouble(nn)
  }
}
