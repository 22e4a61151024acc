package com.esri.arcgis.gae.op.join.quadtree

// Packs a Peano key code and a depth into one Long: the low bits hold the depth.
object PeanoPacked {

  /**
   * Five bits give depths 0 to 31; pack does not mask, so a larger depth spills into the code
   * bits.
   */
  private val depthBits = 5

  private val depthMask = ((1 << depthBits) - 1).toLong

  def getCode(nn: Long): Long = {
    nn >>> depthBits
  }

  def getDepth(nn: Long): Int = {
    (nn & depthMask).toInt
  }

  /**
   * Example: pack(3, 2) = (3 << 5) | 2 = 98, and getCode(98) = 3, getDepth(98) = 2.
   */
  def pack(keyCode: Long, depth: Int): Long = {
    (keyCode << depthBits) | depth
  }
}
