/*
 * Defines a sealed set of serializable neighborhood shapes for mesh bins (circles measured
 * center-to-center or center-to-nearest, rectangles, and queen contiguity by order), which the
 * factory methods build.
 */
package com.esri.arcgis.gae.binning.mesh

import com.esri.arcgis.gae.binning.mesh.MeshCircleNeighborhood.{CenterToCenter, CenterToNearest, Method}

sealed trait MeshNeighborhood extends Serializable

object MeshNeighborhood extends Serializable {

  def circleCenterToCenter(radius: Double) = MeshCircleNeighborhood(radius, CenterToCenter)

  def circleCenterToNearest(radius: Double) = MeshCircleNeighborhood(radius, CenterToNearest)

  def rectangle(width: Double, height: Double) = MeshRectangleNeighborhood(width, height)

  def queenContiguity(order: Int) = MeshQueenContiguityNeighborhood(order)
}

case class MeshCircleNeighborhood(radius: Double, method: Method) extends MeshNeighborhood {
  // A zero radius passes, but a negative one throws IllegalArgumentException when the instance is
  // built.
  require(radius >= 0)
}

object MeshCircleNeighborhood {

  sealed trait Method

  case object CenterToCenter extends Method
  case object CenterToNearest extends Method
}

case class MeshRectangleNeighborhood(width: Double, height: Double) extends MeshNeighborhood

case class MeshQueenContiguityNeighborhood(order: Int) extends MeshNeighborhood {
  // Order must be at least 1, so queenContiguity(0) throws IllegalArgumentException.
  require(order > 0)
}
