/*
 * Serializable contract pairing a mesh neighborhood with lookup of bins near a given bin.
 */
package com.esri.arcgis.gae.binning.mesh

import com.esri.arcgis.gae.binning.BinXY
import scala.collection.TraversableOnce

trait MeshNeighborhoodSearch extends Serializable {
  def neighborhood:MeshNeighborhood
  /**
   * Result may be single-pass, so traverse it only once.
   */
  def neighbors(bin:BinXY):TraversableOnce[BinXY]
}
