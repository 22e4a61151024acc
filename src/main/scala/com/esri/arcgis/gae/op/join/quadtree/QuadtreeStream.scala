package com.esri.arcgis.gae.op.join.quadtree

private[gae] object QuadtreeStream {

  /**
   * Convenience method to make relation entry as pair of packed key code
   * and array whose 4 elements are the 2d bbox.
   */
  def mkEntry(keyCode: Long, depth: Int,
              xmin: Double, ymin: Double, xmax: Double, ymax: Double): (Long,Array[Long]) = {
    (PeanoPacked.pack(keyCode, depth), Array(chunk(xmin), chunk(ymin), chunk(xmax), chunk(ymax)))
  }

  /**
   * Convenience method to make relation entry as pair of packed key code
   * and array holding either the 1d morton code of the point or its 2d coordinates.
   */
  def mkEntry(keyCode: Long, depth: Int,
              xx: Double, yy: Double, bPad: Boolean,
              ptAsQuad: Boolean,  maxDepth: Int,
              absLeft: Double, absBottom: Double, absRight: Double, absTop: Double): (Long,Array[Long]) = {
    (PeanoPacked.pack(keyCode, depth),
      if (ptAsQuad) { //compute 1d morton code for point
        // The point becomes one Long, its Morton code at maxDepth on both axes within the absolute
        // extent, instead of two coordinate chunks.
        Array(MortonCode.encode(xx, yy, maxDepth, maxDepth, absLeft, absBottom, absRight, absTop))
      } else {
        Array(chunk(xx), chunk(yy))
      })
  }

  /**
   * Convenience method to make relation entry as array where 1st element is relation counts of feature row
   * and optionally pad the rest.
   */
  def mkEntry(keyCode: Long, depth: Int, count: Long, bPad: Boolean,
              isPoint: Boolean, ptAsQuad: Boolean): (Long,Array[Long]) = {
    (PeanoPacked.pack(keyCode, depth),
      if (bPad && (!isPoint || !ptAsQuad)) {
        // Padding applies unless the point is stored as a single Morton code. A padded entry has
        // the length of a point's coordinate pair or of a box's four bounds.
        if (isPoint) Array(count, 0L) else Array(count, 0L, 0L, 0L)
      } else Array(count))
  }

  def chunk(nn: Long): Long = nn

  /**
   * Keeps the exact IEEE-754 bits, so longBitsToDouble recovers the value. Every NaN collapses to
   * one canonical pattern.
   */
  def chunk(num: Double): Long = java.lang.Double.doubleToLongBits(num)
}
