/*
 * Holds one quadtree cell's contents. Below the depth limit it stores each inserted envelope as
 * coordinates: two for points, four otherwise. At maxDepth, or when created with a preset count,
 * it only tallies inserts.
 */
package com.esri.arcgis.gae.op.join.quadtree

import scala.collection.mutable
import com.esri.arcgis.gae.geometry._

private[join] class QuadtreeNode(val currentDepth:Int, theta:Int, maxDepth:Int, preCount:Int = 0) extends Serializable {
  // A node with no capacity must start as a counter, because entries stays null and insert would
  // otherwise append to it.
  require(theta > 0 || preCount > 0)
  val entries =
    if (theta > 0)
      new mutable.ArrayBuffer[Array[Double]](1 + theta)
    else
      null
  var count = preCount

  def getEntries():Iterator[Array[Double]] = entries.toIterator

  def insert(mbr:Envelope2D, geomType:GeometryType):Unit = {
    // At the terminal node, or once counting has started, only count; otherwise keep the entry
    if (currentDepth == maxDepth || count > 0)
      count += 1
    else {
      geomType match {
        case GeometryType.Point =>
          entries += Array(mbr.xmin, mbr.ymin)
        case _ =>
          entries += Array(mbr.xmin, mbr.ymin, mbr.xmax, mbr.ymax)
      }
    }
  }

  /**
   * At maxDepth, a node given three inserts reports 3 even though entries holds nothing.
   */
  def numEntries():Int = if (count > 0 || currentDepth == maxDepth) count else entries.size

  override def toString():String = {
    val ins = if (entries == null) null else entries.map(_.mkString(",")).mkString(";")
    s"QTN:$currentDepth,${numEntries()}:$ins"
  }
}
