package com.esri.arcgis.gae.op.join.quadtree

import com.esri.arcgis.gae.geometry._

/**
  * QuadtreeNode parameters
  * @param maxDepth Max tree height
  * @param minDepth Min tree height
  * @param theta Node capacity
  */
case class QuadtreeMeta(maxDepth:Int, minDepth:Int, theta:Int, geomType:GeometryType)

/**
  * Same as above but allows None
  */
case class QuadtreeParams(maxDepth:Option[Int]=None, minDepth:Option[Int]=None, theta:Option[Int]=None)
